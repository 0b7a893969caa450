// Stand-in for the styled-dialogs library's SimpleDialogFragment and SimpleDialogBuilder,
// which no registry serves. Title, message and a positive button come from the builder's
// arguments; the positive button and cancelling reach the target fragment or host activity.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

import java.util.ArrayList;
import java.util.List;

public class SimpleDialogFragment extends BaseDialogFragment {
    private static final String ARG_TITLE = "title", ARG_MESSAGE = "message", ARG_POSITIVE = "positive_button";

    /** The request code: the target's, or the one given to the builder. */
    protected int mRequestCode;

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mRequestCode = getTargetFragment() != null ? getTargetRequestCode()
                : args != null ? args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0) : 0;
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args == null) return builder;
        // Only a title, a message and a positive button are read, each as a resource id where 0
        // means unset. The library's SimpleDialogFragment also offers negative and neutral buttons
        // and plain-text values, which this stub lacks.
        if (args.getInt(ARG_TITLE) != 0) builder.setTitle(args.getInt(ARG_TITLE));
        if (args.getInt(ARG_MESSAGE) != 0) builder.setMessage(getText(args.getInt(ARG_MESSAGE)));
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) listener.onPositiveButtonClicked(mRequestCode);
                    dismiss();
                }
            });
        }
        return builder;
    }

    /** The positive-button listeners: the target fragment and the host activity that implement it. */
    protected List<IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
        return listeners(IPositiveButtonDialogListener.class);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (ISimpleDialogCancelListener listener : listeners(ISimpleDialogCancelListener.class)) {
            listener.onCancelled(mRequestCode);
        }
    }

    private <T> List<T> listeners(Class<T> type) {
        List<T> list = new ArrayList<>(2);
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) list.add(type.cast(target));
        if (type.isInstance(getActivity())) list.add(type.cast(getActivity()));
        return list;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder {
        private int title, message, positive;

        public SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleId) {
            title = titleId;
            return self();
        }

        public SimpleDialogBuilder setMessage(int messageId) {
            message = messageId;
            return self();
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            positive = textId;
            return self();
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_MESSAGE, message);
            args.putInt(ARG_POSITIVE, positive);
            return args;
        }
    }
}
