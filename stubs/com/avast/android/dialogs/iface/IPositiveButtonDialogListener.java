// Stand-in for the styled-dialogs library's positive-button listener,
// which no registry serves. A dialog calls it on its target fragment or host activity.
package com.avast.android.dialogs.iface;

public interface IPositiveButtonDialogListener {
    /** The positive button was clicked; requestCode is the dialog's request code. */
    void onPositiveButtonClicked(int requestCode);
}
