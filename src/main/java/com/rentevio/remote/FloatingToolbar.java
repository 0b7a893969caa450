/*
 * Shows a floating overlay window with a cast button and a brush button above other apps. show
 * adds the view to WindowManager and hide removes it. attached makes repeated show or hide calls
 * do nothing. FloatFrameLayout reports drags through onUpdateViewPosition, which moves the window
 * with the same layout params. refresh sets the icons and visibility from the controller's casting
 * state and from whether DrawingOverlay is showing. The brush button opens the drawing overlay,
 * and the cast button toggles casting.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.common.launcher.DisplayUtils;
import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.FloatFrameLayout;

final class FloatingToolbar implements View.OnClickListener, FloatFrameLayout.OnUpdateViewPositionListener {
    private final View rootView;
    private final View brushButton;
    private final ImageView miracastButton;

    /**
     * One params object is reused for add and for each drag update, so a dragged position survives
     * a hide followed by show.
     */
    private final WindowManager.LayoutParams layoutParams;

    private boolean attached;

    FloatingToolbar() {
        final Context context = AppState.getApp();
        layoutParams = new WindowManager.LayoutParams();
        Point size = DisplayUtils.getScreenSize(context);
        // Apps targeting API 26 and later must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_SYSTEM_ALERT.
        layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0F;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Starts two button widths from the right edge; with a 1080 px wide screen and a 96 px
        // button, x is 1080 - 192 = 888. y puts the toolbar's top at half the screen height.
        layoutParams.x = size.x - context.getResources()
                .getDimensionPixelSize(AppResources.Dimens.menu_button_size) * 2;
        layoutParams.y = size.y / 2; // 侧边中央
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_FOCUSABLE keeps key input going to the window beneath, so the toolbar does not
        // take the keyboard or back key.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        rootView = LayoutInflater.from(context)
                .inflate(AppResources.Layouts.view_global_tools, null);
        miracastButton = (ImageView) rootView.findViewById(AppResources.Ids.miracast);
        miracastButton.setOnClickListener(this);

        brushButton = rootView.findViewById(AppResources.Ids.brush);
        brushButton.setOnClickListener(this);

        View floatingView = rootView.findViewById(AppResources.Ids.floatingView);
        if (floatingView != null && floatingView instanceof FloatFrameLayout) {
            ((FloatFrameLayout) floatingView).setOnUpdateViewPositionListener(this);
        }
    }

    void show() {
        if (!attached) {
            WindowManager wm = (WindowManager) AppState.getApp()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                wm.addView(rootView, layoutParams);
            attached = true;
            // Runs after adding, so buttons match the current casting state as soon as the toolbar
            // appears.
            refresh();
        }
    }

    @Override
    public void onUpdateViewPosition(View v, int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        WindowManager wm = (WindowManager) AppState.getApp()
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
            wm.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Casting with the overlay showing hides both buttons; casting without it shows both; not
     * casting removes the brush and hides the cast button when isVersion5x is true. A null
     * controller leaves visibility as it was. The final check removes the cast button whenever
     * library mode is off, overriding the cases above.
     */
    void refresh() {
        if (rootView != null) {
            MiracastController controller = AppState.getRemoteControl();
            if (controller != null) {
                if (controller.isCasting()) {
                    miracastButton.setImageResource(AppResources.Icons.ic_circle_miracast_activated);
                    if (DrawingOverlay.isShowing()) {
                        // INVISIBLE rather than GONE keeps the buttons' space, so the toolbar
                        // keeps its size while hidden.
                        miracastButton.setVisibility(View.INVISIBLE); // 免得挡着
                        brushButton.setVisibility(View.INVISIBLE);
                    } else {
                        miracastButton.setVisibility(View.VISIBLE);
                        brushButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    miracastButton.setImageResource(AppResources.Icons.ic_circle_miracast);
                    miracastButton.setVisibility(controller.isVersion5x() ? View.GONE : View.VISIBLE);
                    brushButton.setVisibility(View.GONE);
                }
            }
            if (!AppState.isLibraryMode())
                miracastButton.setVisibility(View.GONE);
        }
    }

    void hide() {
        if (attached) {
            WindowManager wm = (WindowManager) AppState.getApp()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                wm.removeView(rootView);
            attached = false;
            // Also closes any open drawing overlay along with the toolbar.
            DrawingOverlay.hide();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == brushButton) {
            // 开启批注
            DrawingOverlay.show(new ArrowPopup.OnDismissListener() {
                @Override
                public void onDismiss() {
                    refresh();// 刷新共享按钮状态
                }
            });
            // The refresh right after show hides both buttons; the dismiss callback's refresh
            // shows them again.
            refresh(); // 隐藏共享按钮
        } else if (v == miracastButton) {
            MiracastController controller = AppState.getRemoteControl();
            if (controller != null) {
                // When casting, brings the app's launch activity to the front before toggling.
                // NEW_TASK is required because it starts from the application context, and
                // CLEAR_TOP clears any activities above the launch activity.
                if (controller.isCasting()) {
                    Context context = v.getContext().getApplicationContext();
                    PackageManager pm = context.getPackageManager();
                    Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                    }
                }

                controller.toggleCasting();
            }
        }
    }
}
