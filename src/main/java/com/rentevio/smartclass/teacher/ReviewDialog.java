/*
 * Shows a dialog in which a teacher picks one review option for a group of students and sends it
 * over the remote service. Two tabs switch the list between positive and negative options. Each
 * option is built from static score and icon arrays plus a string-array resource, paired by index.
 * The students travel from the builder through the fragment arguments under the "students" key.
 * build() reads them back into the students field, and sendReview later uses that field to collect
 * ids. Tapping an option sends one MsgReview for all students, notifies the positive-button
 * listeners and dismisses the dialog.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.msg.MsgReview;
import com.flyco.tablayout.SegmentTabLayout;

public class ReviewDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {

    /**
     * Paired by index with positiveScores and the positive_review_options labels.
     * createPositiveOptions loops over this array's length, so the other two must have at least as
     * many entries.
     */
    private static final int[] positiveIcons = {
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01,
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01
    };

    private static final int[] negativeIcons = {
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01,
            R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01, R.mipmap.ic_review_01
    };

    /**
     * Score for each positive option by index; for example, the option at index 5 carries a score
     * of 3.
     */
    private static final int[] positiveScores = {1, 1, 1, 1, 2, 3, 4, 5};

    /**
     * Negative counterpart of positiveScores; for example, index 7 carries -5.
     */
    private static final int[] negativeScores = {-1, -1, -1, -1, -2, -3, -4, -5};

    /**
     * Filled in build() from the arguments bundle; it stays null when none were passed, and
     * sendReview then sends nothing.
     */
    private Student[] students;
    /**
     * Assigned in build(); the tab listener reads it only when a tab is selected later, so it is
     * set by then.
     */
    private ListView listView;

    /**
     * Immutable score, icon and label for one list row; the label doubles as the message's
     * optionTag.
     */
    private static final class ReviewOption {
        private final int score;
        private final int iconRes;
        private final String label;

        ReviewOption(int score, int iconRes, String label) {
            this.score = score;
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    /**
     * Builds a new array on every call, which gives each tab switch a fresh adapter, e.g. entry i
     * = (positiveScores[i], positiveIcons[i], labels[i]).
     */
    private ReviewOption[] createPositiveOptions(Context context) {
        final String[] labels = context.getResources().getStringArray(R.array.positive_review_options);
        final ReviewOption[] options = new ReviewOption[positiveIcons.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = new ReviewOption(positiveScores[i], positiveIcons[i], labels[i]);
        }
        return options;
    }

    /**
     * Same pairing as createPositiveOptions over the negative arrays and the
     * negative_review_options labels.
     */
    private ReviewOption[] createNegativeOptions(Context context) {
        final String[] labels = context.getResources().getStringArray(R.array.negative_review_options);
        final ReviewOption[] options = new ReviewOption[negativeIcons.length];
        for (int i = 0; i < options.length; i++) {
            options[i] = new ReviewOption(negativeScores[i], negativeIcons[i], labels[i]);
        }
        return options;
    }

    /**
     * Plain list adapter over a fixed option array; item ids are simply positions.
     */
    private static final class OptionAdapter extends BaseAdapter {
        private final ReviewOption[] options;

        OptionAdapter(ReviewOption[] options) {
            this.options = options;
        }

        public ReviewOption getOption(int position) {
            return options[position];
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and only their icon and text are rebound
            // below.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.review_option_item, null);
            }
            final ReviewOption option = getOption(position);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(option.iconRes);
            ((TextView) convertView.findViewById(R.id.text)).setText(option.label);
            return convertView;
        }
    }

    /**
     * Silently sends nothing when no remote service is available or no students were passed in.
     */
    private void sendReview(int category, int optionIndex, ReviewOption option) {
        TeacherButtonListener listener = App.getRemoteService();
        if (listener == null || students == null) return;
        // The ids keep the same order as the students array.
        final String[] studentIds = new String[students.length];
        for (int i = 0; i < students.length; i++) {
            studentIds[i] = students[i].getId();
        }
        MsgReview msg = new MsgReview();
        // The tab index is reduced to two categories: 0 stays 0, and any other index becomes 1.
        msg.category = category != 0 ? 1 : 0;
        msg.optionIndex = optionIndex;
        msg.optionScore = option.score;
        msg.optionTag = option.label;
        msg.studentIds = studentIds;
        listener.send(null, msg);
    }

    /**
     * Adds the students array to the argument bundle that the base dialog builder prepares.
     */
    public static final class ReviewDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
        private Student[] students;

        /**
         * Private; callers obtain it through newBuilder, which fixes the dialog class to
         * ReviewDialog.
         */
        private ReviewDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends ReviewDialog> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        public ReviewDialogBuilder setStudents(Student[] students) {
            this.students = students;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle b = super.prepareArguments();
            // The key must match the one read back in build(...). A null students array is stored as
            // null, and the dialog then has nobody to review.
            b.putParcelableArray("students", students);
            return b;
        }
    }

    public static ReviewDialogBuilder newBuilder(Context context, FragmentManager fragmentManager) {
        return new ReviewDialogBuilder(context, fragmentManager, ReviewDialog.class);
    }

    @Override
    protected Builder build(Builder baseBuilder) {
        // The listeners below only run after build() returns, so they see the students field
        // filled in further down.
        Builder builder = super.build(baseBuilder);

        final View content = builder.getLayoutInflater().inflate(R.layout.view_review, null);

        final SegmentTabLayout tabLayout = (SegmentTabLayout) content.findViewById(R.id.tabLayout);
        // Tab positions index into review_categorys; only positions 0 and 1 change the list below,
        // and any other tab leaves it unchanged.
        tabLayout.setTabData(content.getResources().getStringArray(R.array.review_categorys));
        tabLayout.setOnTabSelectListener(new com.flyco.tablayout.listener.OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                switch (position) {
                    case 0:
                        listView.setAdapter(new OptionAdapter(createPositiveOptions(listView.getContext())));
                        break;
                    case 1:
                        listView.setAdapter(new OptionAdapter(createNegativeOptions(listView.getContext())));
                        break;
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        listView = (ListView) content.findViewById(R.id.listView);
        // The positive list is shown before any tab selection happens.
        listView.setAdapter(new OptionAdapter(createPositiveOptions(content.getContext())));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Adapter adapter = adapterView.getAdapter();
                // Rows are only meaningful from an OptionAdapter, because the position is used to
                // look up its ReviewOption.
                if (adapter == null || !(adapter instanceof OptionAdapter)) return;
                ReviewOption option = ((OptionAdapter) adapter).getOption(position);
                // The current tab becomes the message category, and the row position becomes
                // optionIndex.
                sendReview(tabLayout.getCurrentTab(), position, option);
                // The review is sent first; only then does each positive-button listener get the request code, and
                // dismiss() is called last.
                for (com.avast.android.dialogs.iface.IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                    listener.onPositiveButtonClicked(mRequestCode);
                }
                dismiss();
            }
        });

        builder.setView(content);

        // 解析Bundle
        Bundle b = getArguments();
        if (b != null) {
            // Each stored Parcelable must be a Student, since every element is cast below.
            Parcelable[] students = b.getParcelableArray("students");
            if (students != null) {
                this.students = new Student[students.length];
                for (int i = 0; i < students.length; i++) {
                    this.students[i] = (Student) students[i];
                }
            }
        }

        String leftText = getString(R.string.review_title_s1);
        String rightText = getString(R.string.review_title_s2);
        // Names are joined with "、", for example left + "A、B" + right, and only that middle part
        // is colored.
        if (this.students != null && this.students.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.students.length; i++) {
                sb.append(this.students[i].getName());
                if (i < this.students.length - 1) {
                    sb.append("、");
                }
            }
            String text = leftText + sb.toString() + rightText;
            SpannableString ss = new SpannableString(text);
            // The span runs from leftText.length() to text.length() - rightText.length(), which
            // covers exactly the joined names.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), leftText.length(), text.length() - rightText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(ss);
        } else {
            // With no students the title is plain text, with nothing between the two parts.
            builder.setTitle(leftText + rightText);
        }

        return builder;
    }
}
