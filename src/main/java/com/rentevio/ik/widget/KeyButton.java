package com.rentevio.ik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.rentevio.remote.R;

/**
 * A button for one key of the big screen's keyboard: its key code and the shift, ctrl and alt
 * flags come from the layout (app:keyCode, app:shift, app:ctrl, app:alt).
 */
public class KeyButton extends Button {
    private final int keyCode;
    private final boolean shiftPressed;
    private final boolean ctrlPressed;
    private final boolean altPressed;

    public KeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes missing from the layout give key code 0 and no flags.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyButton);
        keyCode = a.getInt(R.styleable.KeyButton_keyCode, 0);
        shiftPressed = a.getBoolean(R.styleable.KeyButton_shift, false);
        ctrlPressed = a.getBoolean(R.styleable.KeyButton_ctrl, false);
        altPressed = a.getBoolean(R.styleable.KeyButton_alt, false);
        // Returns the TypedArray for reuse; it must not be read after this.
        a.recycle();
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isShiftPressed() {
        return shiftPressed;
    }

    public boolean isCtrlPressed() {
        return ctrlPressed;
    }

    public boolean isAltPressed() {
        return altPressed;
    }
}
