/*
 * Fallback screen that reuses the text-viewer layout to show a fixed "Unsupported!" message,
 * centred at 22sp; it reads no arguments and no file.
 */
package com.rentevio.screenrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;

public class UnsupportedFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_viewer, container, false);
        TextView textView = (TextView) v.findViewById(R.id.text);

        // The size is in scaled pixels, so it follows the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView.setGravity(Gravity.CENTER);
        textView.setText("Unsupported!");

        return v;
    }
}
