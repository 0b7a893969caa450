// Stand-in for the styled-dialogs library's positive-button listener (IPositiveButtonDialogListener),
// which no registry serves. A dialog calls it on its target fragment or host activity.
package com.avast.android.dialogs.c;

public interface c_2 {
    /** The positive button was clicked; requestCode is the dialog's request code. */
    void c(int requestCode);
}
