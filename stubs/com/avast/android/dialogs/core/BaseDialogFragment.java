// Stand-in for the styled-dialogs library's BaseDialogFragment, which no registry serves.
// A support DialogFragment whose content (title, message, custom view, buttons) is built by
// build(Builder) as the fragment's own view, and which reports onShow.
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity(), inflater, container)).create();
    }

    /** Fills in the dialog's content. */
    protected abstract Builder build(Builder builder);

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /** Builder of the dialog's content view. */
    public static class Builder {
        private final Context context;
        private final LayoutInflater inflater;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText, negativeText;
        private View.OnClickListener positiveListener, negativeListener;

        public Builder(Context context, LayoutInflater inflater, ViewGroup container) {
            this.context = context;
            this.inflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return inflater;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** The content: title, message, custom view, then the button row. */
        public View create() {
            // The content here is built from plain views with a fixed 16dp padding and 20sp title.
            // The library instead inflates its own styled dialog layout.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            if (title != null) {
                TextView t = new TextView(context);
                t.setText(title);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t.setPadding(pad, pad, pad, pad / 2);
                root.addView(t);
            }
            if (message != null) {
                TextView m = new TextView(context);
                m.setText(message);
                m.setPadding(pad, pad / 2, pad, pad / 2);
                root.addView(m);
            }
            if (view != null) {
                root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (positiveText != null || negativeText != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setGravity(Gravity.END);
                buttons.setPadding(pad / 2, 0, pad / 2, pad / 2);
                addButton(buttons, negativeText, negativeListener);
                addButton(buttons, positiveText, positiveListener);
                root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }

        private void addButton(LinearLayout parent, CharSequence text, View.OnClickListener listener) {
            if (text == null) return;
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(listener);
            parent.addView(button);
        }
    }
}
