// Stand-in for the styled-dialogs library's BaseDialogBuilder, which no registry serves.
// It collects the arguments of a dialog fragment and shows it in a support FragmentManager.
package com.avast.android.dialogs.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public abstract class a_2 {
    public static final String ARG_REQUEST_CODE = "request_code";

    protected final Context context;
    protected final FragmentManager fragmentManager;
    protected final Class<? extends b_2> dialogClass;
    private Fragment targetFragment;
    private int requestCode;

    public a_2(Context context, FragmentManager fragmentManager, Class<? extends b_2> dialogClass) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    /** self(): this builder. */
    protected abstract a_2 a();

    /** prepareArguments(): the fragment's arguments. */
    protected abstract Bundle b();

    /** setTargetFragment: the fragment that gets the button callbacks, with the request code. */
    public a_2 a(Fragment fragment, int requestCode) {
        this.targetFragment = fragment;
        this.requestCode = requestCode;
        return a();
    }

    /** show(): creates the dialog fragment and adds it to the fragment manager. */
    public DialogFragment c() {
        Bundle args = b();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        DialogFragment fragment = (DialogFragment) Fragment.instantiate(context, dialogClass.getName(), args);
        if (targetFragment != null) fragment.setTargetFragment(targetFragment, requestCode);
        fragmentManager.beginTransaction().add(fragment, dialogClass.getName()).commitAllowingStateLoss();
        return fragment;
    }
}
