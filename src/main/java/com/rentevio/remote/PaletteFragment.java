/*
 * Builds a grid with one round color button per brush preset and offers a clicked color to the
 * fragments of the same FragmentManager that implement PaletteCallback, in list order, until one
 * accepts it.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.rentevio.common.widget.CircleButton;

import java.util.List;

public class PaletteFragment extends BaseFragment implements View.OnClickListener {
    private GridLayout presetGrid;
    private int[] presetColors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_palette, container, false);
        presetGrid = (GridLayout) view.findViewById(AppResources.Ids.presetColors);
        presetColors = getResources().getIntArray(AppResources.Arrays.brush_preset);
        final int circleButtonSize = getResources().getDimensionPixelSize(AppResources.Dimens.circle_button_size);

        final Context context = inflater.getContext();
        for (final int color : presetColors) {
            final CircleButton btn = new CircleButton(context);
            btn.setImageDrawable(new ColorDrawable(color));
            btn.setBorderWidth(Math.round(4 * getDensity()));
            btn.setBorderColor(Color.TRANSPARENT);
            // The tag carries the color to onClick, where it is unboxed back to an int.
            btn.setTag(color);
            btn.setOnClickListener(this);
            presetGrid.addView(btn, new ViewGroup.LayoutParams(circleButtonSize, circleButtonSize));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int color = (int) v.getTag();
        // The list can be null, and if no fragment returns true the color is simply dropped.
        List<android.support.v4.app.Fragment> fragments = getFragmentManager().getFragments();
        // Hand the color to the first fragment that accepts it
        if (fragments != null)
            for (android.support.v4.app.Fragment frag : fragments)
                if (frag instanceof PaletteCallback && ((PaletteCallback)frag).onColorSelected(color))
                    break;
    }

    public interface PaletteCallback {
        /**
         * Return true to take the color and stop the search; false lets later fragments see it.
         */
        boolean onColorSelected(int color);
    }
}
