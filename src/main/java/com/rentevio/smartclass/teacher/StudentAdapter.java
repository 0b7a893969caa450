/*
 * Shows a list of students in a RecyclerView and supports a multi-select mode. The adapter works
 * directly on the list it was given, changing it in place on replace, add and update. Selected
 * students are kept in a separate list that mirrors each Student's selected flag. Each bound row
 * stores its position in its tag, and the click handlers read that tag back. In normal mode a tap
 * goes to the item listener, a long press starts select mode with the pressed row selected, and
 * taps in select mode toggle rows. The Activity and the RecyclerView are held through weak
 * references.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.image.PhotoMaskTransform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The caller's list object itself, so replaceStudents and addStudent also change it for the
     * caller.
     */
    private final List<Student> students;
    /**
     * Kept in tap order; getSelectedStudents hands out this live list rather than a copy.
     */
    private final List<Student> selectedStudents;

    /**
     * Weak, so the adapter does not keep the Activity alive; photo loading is skipped once it is
     * gone.
     */
    private WeakReference<Activity> activityRef;
    private boolean selectMode;

    /**
     * Present only while attached; setSelectMode uses it to update rows that are already on
     * screen.
     */
    private WeakReference<RecyclerView> recyclerViewRef;
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;

    StudentAdapter(Activity activity, List<Student> students) {
        activityRef = new WeakReference<>(activity);
        this.students = students;
        this.selectedStudents = new ArrayList<>();
    }

    private RecyclerView getRecyclerView() {
        return recyclerViewRef != null ? recyclerViewRef.get() : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerViewRef = null;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Keeps the same list object and refreshes the whole view.
     */
    void replaceStudents(List<Student> students) {
        this.students.clear();
        this.students.addAll(students);
        notifyDataSetChanged();
    }

    /**
     * Replaces an equal student found by indexOf (equals) in place, otherwise appends it and
     * notifies only the new last position.
     */
    void addStudent(Student s) {
        if (!updateStudent(s)) {
            students.add(s);
            notifyItemInserted(students.size() - 1);
        }
    }

    boolean updateStudent(Student s) {
        final int index = students.indexOf(s);
        if (index >= 0 && index < students.size()) {
            students.set(index, s);
            notifyItemChanged(index);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the mode actually changes. Both entering and leaving clear every
     * selection before the listener is told.
     */
    boolean setSelectMode(boolean selectMode) {
        boolean result = false;
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            selectedStudents.clear();
            for (Student s : students) {
                s.selected = false;
            }
            if (selectionListener != null) {
                if (selectMode) {
                    selectionListener.onSelectionStart();
                } else {
                    selectionListener.onSelectionEnd();
                }
            }
            // Visible rows are updated directly, because the mode change itself triggers no
            // rebind.
            final RecyclerView recyclerView = getRecyclerView();
            if (recyclerView != null) {
                final int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View itemView = recyclerView.getChildAt(i);
                    final CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                    checkBox.setChecked(false);
                    // INVISIBLE keeps the checkbox's space, so rows do not shift when the mode
                    // changes.
                    checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
                }
            }
            result = true;
        }
        return result;
    }

    boolean isSelectMode() {
        return selectMode;
    }

    List<Student> getSelectedStudents() {
        return selectedStudents;
    }

    @Override
    public StudentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = View.inflate(parent.getContext(), R.layout.student_item, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new StudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StudentViewHolder holder, int position) {
        final Student student = students.get(position);
        // Rebinding refreshes the tag, so the click handlers read the row's current position.
        holder.itemView.setTag(position);
        holder.nameView.setText(student.getName());
        holder.checkBox.setChecked(student.selected);
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        final Activity activity = activityRef.get();
        if (activity != null) {
            String url = student.getPhotoUrl();
            RequestOptions options;
            if (student.online) {
                options = new RequestOptions().dontAnimate().placeholder(R.mipmap.ic_user_photo_online).error(R.mipmap.ic_user_photo_online)
                        .transform(new PhotoMaskTransform(holder.avatar.getContext(), R.mipmap.ic_user_photo_mask, false));
            } else {
                // Offline photos request a gray version by adding a query parameter. "a.jpg"
                // becomes "a.jpg?gray=true", "a.jpg?s=1" becomes "a.jpg?s=1&gray=true", and null
                // stays null.
                url = url != null ? url + (url.contains("?") ? "&gray=true" : "?gray=true") : url;
                options = new RequestOptions().dontAnimate().placeholder(R.mipmap.ic_user_photo_offline).error(R.mipmap.ic_user_photo_offline)
                        .transform(new PhotoMaskTransform(holder.avatar.getContext(), R.mipmap.ic_user_photo_mask, true));
            }
            // The load is tied to the Activity's lifecycle, so Glide stops it when the Activity is
            // destroyed.
            Glide.with(activity).load(url).apply(options).into(holder.avatar);
        }
    }

    static class StudentViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nameView;
        CheckBox checkBox;

        StudentViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof Integer) {
            int position = (Integer) tag;
            // Positions outside the list, for example after a tag went stale following removals,
            // are ignored.
            if (position >= 0 && position < students.size()) {
                Student student = students.get(position);
                if (selectMode) {
                    // The flag and the selected list always change together, and the listener then
                    // receives the whole list.
                    if (student.selected) {
                        student.selected = false;
                        selectedStudents.remove(student);
                    } else {
                        student.selected = true;
                        selectedStudents.add(student);
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedStudents);
                    }
                    notifyItemChanged(position);
                } else if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, student);
                }
            }
        }
    }

    /**
     * Only acts in normal mode. In select mode setSelectMode(true) returns false, so the long
     * press goes unconsumed and the normal tap handling applies.
     */
    @Override
    public boolean onLongClick(View v) {
        final Object tag = v.getTag();
        if (tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < students.size()) {
                Student student = students.get(position);
                // Entering clears any earlier selection and fires onSelectionStart, and only then
                // is the pressed student added as the first selection.
                if (setSelectMode(true)) {
                    student.selected = true;
                    selectedStudents.add(student);
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedStudents);
                    }
                    notifyItemChanged(position);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives taps outside select mode, with the clicked row view and its student.
     */
    interface ItemClickListener {
        void onItemClick(View view, Student student);
    }

    /**
     * Start and end fire on mode changes, and each change to the selection passes the live
     * selected list.
     */
    interface SelectionListener {
        void onSelectionStart();

        void onSelectionChanged(List<Student> students);

        void onSelectionEnd();
    }
}
