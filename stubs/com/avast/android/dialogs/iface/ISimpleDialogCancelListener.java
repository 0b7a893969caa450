// Stand-in for the styled-dialogs library's cancel listener,
// which no registry serves. A dialog calls it on its target fragment or host activity when cancelled.
package com.avast.android.dialogs.iface;

public interface ISimpleDialogCancelListener {
    /** The dialog was cancelled; requestCode is the dialog's request code. */
    void onCancelled(int requestCode);
}
