// Stand-in for the styled-dialogs library's BaseDialogBuilder, which no registry serves.
// It collects the arguments of a dialog fragment and shows it in a support FragmentManager.
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class BaseDialogBuilder {
    public static final String ARG_REQUEST_CODE = "request_code";

    protected final Context context;
    protected final FragmentManager fragmentManager;
    protected final Class<? extends BaseDialogFragment> dialogClass;
    private Fragment targetFragment;
    private int requestCode;

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> dialogClass) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    /** This builder. */
    protected abstract BaseDialogBuilder self();

    /** The fragment's arguments. */
    protected abstract Bundle prepareArguments();

    /** The fragment that gets the button callbacks, with the request code. */
    public BaseDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
        this.targetFragment = fragment;
        this.requestCode = requestCode;
        return self();
    }

    /** Creates the dialog fragment and adds it to the fragment manager. */
    public DialogFragment show() {
        Bundle args = prepareArguments();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, dialogClass.getName(), args);
        if (targetFragment != null) fragment.setTargetFragment(targetFragment, requestCode);
        fragmentManager.beginTransaction().add(fragment, dialogClass.getName()).commitAllowingStateLoss();
        return fragment;
    }
}
