// Stand-in for the styled-dialogs library's SimpleDialogFragment and SimpleDialogBuilder,
// which no registry serves. Title, message and a positive button come from the builder's
// arguments; the positive button and cancelling reach the target fragment or host activity.
package com.avast.android.dialogs.b;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends com.avast.android.dialogs.a.b_2 {
    private static final String ARG_TITLE = "title", ARG_MESSAGE = "message", ARG_POSITIVE = "positive_button";

    /** The request code: the target's, or the one given to the builder. */
    protected int ae;

    /** createBuilder(Context, FragmentManager) */
    public static a_3 a(Context context, FragmentManager fragmentManager) {
        return new a_3(context, fragmentManager, com.avast.android.dialogs.b.a_2.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        ae = getTargetFragment() != null ? getTargetRequestCode()
                : args != null ? args.getInt(com.avast.android.dialogs.a.a_2.ARG_REQUEST_CODE, 0) : 0;
    }

    @Override
    protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 builder) {
        Bundle args = getArguments();
        if (args == null) return builder;
        if (args.getInt(ARG_TITLE) != 0) builder.a(args.getInt(ARG_TITLE));
        if (args.getInt(ARG_MESSAGE) != 0) builder.setMessage(getText(args.getInt(ARG_MESSAGE)));
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.a(args.getInt(ARG_POSITIVE), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (com.avast.android.dialogs.c.c_2 listener : ap()) listener.c(ae);
                    dismiss();
                }
            });
        }
        return builder;
    }

    /** The positive-button listeners: the target fragment and the host activity that implement it. */
    protected List<com.avast.android.dialogs.c.c_2> ap() {
        return listeners(com.avast.android.dialogs.c.c_2.class);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (com.avast.android.dialogs.c.d_2 listener : listeners(com.avast.android.dialogs.c.d_2.class)) {
            listener.d(ae);
        }
    }

    private <T> List<T> listeners(Class<T> type) {
        List<T> list = new ArrayList<>(2);
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) list.add(type.cast(target));
        if (type.isInstance(getActivity())) list.add(type.cast(getActivity()));
        return list;
    }

    /** SimpleDialogBuilder */
    public static class a_3 extends com.avast.android.dialogs.a.a_2 {
        private int title, message, positive;

        public a_3(Context context, FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.b.a_2> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        @Override
        protected com.avast.android.dialogs.a.a_2 a() {
            return this;
        }

        /** self(), typed */
        protected a_3 d() {
            return this;
        }

        /** setTitle(int) */
        public a_3 b(int titleId) {
            title = titleId;
            return d();
        }

        /** setMessage(int) */
        public a_3 c(int messageId) {
            message = messageId;
            return d();
        }

        /** setPositiveButtonText(int) */
        public a_3 d(int textId) {
            positive = textId;
            return d();
        }

        @Override
        protected Bundle b() {
            Bundle args = new Bundle();
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_MESSAGE, message);
            args.putInt(ARG_POSITIVE, positive);
            return args;
        }
    }
}
