// Stand-in for the styled-dialogs library's cancel listener (ISimpleDialogCancelListener),
// which no registry serves. A dialog calls it on its target fragment or host activity when cancelled.
package com.avast.android.dialogs.c;

public interface d_2 {
    /** The dialog was cancelled; requestCode is the dialog's request code. */
    void d(int requestCode);
}
