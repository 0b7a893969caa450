/*
 * Shows a full-screen drawing layer as an overlay window above other apps, with close, palette and
 * clear buttons, and keeps its brush in step with the bound remote controller. All state is
 * static, so at most one overlay exists: show does nothing while a view is set, and hide removes
 * the window, clears the view fields, closes any open palette popup and calls the dismiss listener
 * once. The palette button opens a fresh popup with a width slider and preset color buttons; each
 * choice goes to the local brush and, when a controller is bound, to the controller.
 */
package com.rentevio.remote;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.SeekBar;

import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.CircleButton;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;

public final class DrawingOverlay {
    private static View overlayView;
    private static DrawingView drawingView;
    private static ArrowPopup.OnDismissListener dismissListener;
    private static ArrowPopup palettePopup;

    /**
     * The listener is only taken when a new overlay is created; while one is showing the whole
     * call is ignored, listener included.
     */
    public static void show(ArrowPopup.OnDismissListener listener) {
        if (overlayView == null) {
            dismissListener = listener;
            final Context context = AppState.getApp();
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Both window types need the draw-over-other-apps permission; without it addView
            // throws.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;//系统提示类型,重要
            params.format = PixelFormat.RGBA_8888;
            params.alpha = 1.0f;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = 0;
            params.y = 0;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Not focusable: key events, the back key among them, go to whatever is below, while
            // touches still reach the full-screen view, so the close button is how the user closes
            // it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE//不获取焦点
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            // Inflated with no parent, so the window size comes from params rather than the layout
            // root.
            overlayView = LayoutInflater.from(context).inflate(AppResources.Layouts.view_drawing, null);
            overlayView.findViewById(AppResources.Ids.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            overlayView.findViewById(AppResources.Ids.palette).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBrushConfig(v);
                }
            });

            overlayView.findViewById(AppResources.Ids.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // drawingView is null after hide, so a late click does nothing.
                    if (drawingView != null)
                        drawingView.clear();
                }
            });

            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.addView(overlayView, params);

            drawingView = (DrawingView) overlayView.findViewById(AppResources.Ids.drawingView);
            drawingView.setMarkeMode(true);

            MiracastController remote = AppState.getRemoteControl();
            if (remote != null) {
                // Remote sizes are in pixels, as the slider sends progress times density, so the
                // value goes to the brush with no conversion.
                Brush brush = drawingView.getBrush();
                // The session keeps the brush width and color; the setters used further down write
                // those same values back.
                brush.setWidth(remote.getBrushSize());
                brush.setColor(remote.getBrushColor());
            }
        }
    }

    public static boolean isShowing() {
        return overlayView != null;
    }

    /**
     * The window goes first, then the fields are cleared so a later show builds a new overlay; the
     * listener is nulled after it runs so it fires only once.
     */
    public static void hide() {
        if (overlayView != null) {
            Application context = AppState.getApp();
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.removeView(overlayView);
            overlayView = null;
            drawingView = null;

            if (palettePopup != null) {
                palettePopup.dismiss();
                palettePopup = null;
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
                dismissListener = null;
            }
        }
    }

    private static void showBrushConfig(View anchor) {
        final float dip = anchor.getResources().getDisplayMetrics().density;
        final LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View configView = inflater.inflate(AppResources.Layouts.view_brush_config, null);
        // Setup seek bar
        final SeekBar seekBar = (SeekBar) configView.findViewById(AppResources.Ids.seekBar);
        {
            // Progress is in dp, 0 to 24; width changes apply only when the thumb is released,
            // since onProgressChanged does nothing.
            seekBar.setMax(24);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Values under 2 snap to 2. With density 2.0 and progress 10 the local brush
                    // gets 20.0 px and the controller gets 20.
                    int progress = Math.max(2, seekBar.getProgress());
                    seekBar.setProgress(progress);

                    if (drawingView != null) {
                        Brush brush = drawingView.getBrush();
                        brush.setWidth(progress * dip);
                    }
                    MiracastController remote = AppState.getRemoteControl();
                    if (remote != null)
                        remote.setBrushSize(Math.round(progress * dip));
                }
            });
            MiracastController remote = AppState.getRemoteControl();
            if (remote != null) {
                // Converts the controller's pixel size back to dp, e.g. 20 px at density 3.0
                // rounds to 7.
                seekBar.setProgress(Math.round(remote.getBrushSize() / dip));
            }
        }
        // Setup preset color buttons
        GridLayout presetGrid;
        {
            final View.OnClickListener colorClicker = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the Integer color set when the button was built.
                    int color = (int) v.getTag();
                    if (drawingView != null) {
                        Brush brush = drawingView.getBrush();
                        brush.setColor(color);
                    }

                    MiracastController remote = AppState.getRemoteControl();
                    if (remote != null)
                        remote.setBrushColor(color);

                    // Choosing a color also closes the popup, unlike a width change.
                    if (palettePopup != null) {
                        palettePopup.dismiss();
                        palettePopup = null;
                    }
                }
            };

            presetGrid = (GridLayout) configView.findViewById(AppResources.Ids.presetColors);
            int[] presetColors = anchor.getResources().getIntArray(AppResources.Arrays.brush_preset);
            final int circleButtonSize = anchor.getResources().getDimensionPixelSize(AppResources.Dimens.circle_button_size);
            {
                final Context context = inflater.getContext();
                // One round button per preset, with a transparent 4 dp border and the color as its
                // tag.
                for (final int color : presetColors) {
                    final CircleButton btn = new CircleButton(context);
                    btn.setImageDrawable(new ColorDrawable(color));
                    btn.setBorderWidth(Math.round(4 * dip));
                    btn.setBorderColor(Color.TRANSPARENT);
                    btn.setTag(color);
                    btn.setOnClickListener(colorClicker);
                    presetGrid.addView(btn, new ViewGroup.LayoutParams(circleButtonSize, circleButtonSize));
                }
            }
        }

        // Show brush settings popup
        int width = Math.round(320 * dip), height = Math.round(256 * dip);
        // Only one popup is kept; an older one is closed before it is replaced.
        if (palettePopup != null)
            palettePopup.dismiss();
        palettePopup = new ArrowPopup(configView, width, height);
        palettePopup.prepare();
        // Uses the overlay's window type so the popup can appear above it.
        palettePopup.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        palettePopup.setBackgroundResource(AppResources.Drawables.bg_palette);
        palettePopup.setArrowPosition(ArrowPopup.ArrowPosition.BOTTOM);
        // The x offset centers the popup on the anchor, e.g. a 96 px anchor and a 640 px popup
        // (320 dp at density 2) give -272; the y offset lifts it by its height plus the arrow,
        // matching the bottom arrow.
        palettePopup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, -height - palettePopup.getArrowHeight());
    }
}
