/*
 * Builds the remote's control panel and forwards its buttons to the current MiracastController
 * session. onAttach picks one of two layouts by whether the session reports an Android server, and
 * the fragment lifecycle runs it before onCreateView inflates. The Android layout wires only the
 * back, home and recent-apps keys. The other layout tints the keyboard and close icons, binds
 * every nested KeyButton to onClick, and sends keyboard and fullscreen requests to sibling
 * fragments that implement PanelCallback. Both layouts share the volume icon and seek bar, which
 * read and write the session volume through setVolume.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.launcher.FileNameUtils;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.widget.KeyButton;

import java.util.List;

public class ControlPanelFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the session's isAndroidServer(). It is false when there is no session,
     * which selects the full key layout.
     */
    private boolean useAndroidLayout;

    private SeekBar volumeBar;
    private ImageView volumeIcon;
    /**
     * Assigned only in the non-Android layout. Otherwise it stays null, and onSessionChanged then
     * skips it.
     */
    private Button keyboardButton;

    /**
     * Implemented by other fragments in the same FragmentManager. Each request walks them in list
     * order and stops at the first one that returns true.
     */
    public static interface PanelCallback {
        /**
         * 请求进入全屏模式
         *
         * @return true 时不再通知其他回调
         */
        boolean onFullscreenRequested();

        /**
         * 用于请求弹出键盘
         *
         * @return true 时不再通知其他回调
         */
        boolean onKeyboardRequested();
    }

    /**
     * 绑定按钮监听, 和背景
     */
    private void bindKeyButtons(ViewGroup container) {
        // Ripple drawables need API 21. Below that, resource id 0 is passed, which removes the
        // button background instead of replacing it.
        final int background = Build.VERSION.SDK_INT < 21 ? 0 : AppResources.Drawables.ripple;
        for (int i = 0, count = container.getChildCount(); i < count; i++) {
            final View child = container.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recurses so that KeyButtons inside nested groups, at any depth, are bound as
                // well.
                bindKeyButtons((ViewGroup) child);
            } else if (child instanceof KeyButton) {
                child.setOnClickListener(this);
                // 除键值 115 的按钮外, 其他的全部换水波纹效果
                final int keyCode = ((KeyButton) child).getKeyCode();
                if (keyCode != 115) {
                    child.setBackgroundResource(background);
                }
            }
        }
    }

    /**
     * Falls back to 0 when there is no session, so the bar starts at zero and the icon shows the
     * muted state.
     */
    private int getVolume() {
        final MiracastController delegate = AppState.getRemoteControl();
        return delegate == null ? 0 : delegate.getVolume();
    }

    /**
     * 请求弹出键盘
     */
    private void invokeKeyboardHandler() {
        final List<Fragment> list = getFragmentManager().getFragments();
        // A null list means there are no fragments to notify.
        if (list == null) {
            return;
        }
        for (Fragment fragment : list) {
            if (fragment instanceof PanelCallback) {
                final boolean on = ((PanelCallback) fragment).onKeyboardRequested();
                if (on) {
                    break;
                }
            }
        }
    }

    /**
     * 通知其他窗口进入全屏
     */
    private void invokeFullscreenHandler() {
        final List<Fragment> list = getFragmentManager().getFragments();
        if (list == null) {
            return;
        }
        for (Fragment fragment : list) {
            if (fragment instanceof PanelCallback) {
                boolean rst = ((PanelCallback) fragment).onFullscreenRequested();
                if (rst) {
                    break;
                }
            }
        }
    }

    /**
     * Pushes the value to the session when one exists, then updates the bar in either case so the
     * UI shows the chosen level.
     */
    private void setVolume(int val) {
        final MiracastController delegate = AppState.getRemoteControl();
        if (delegate != null) {
            delegate.setVolume(val);
        }
        volumeBar.setProgress(val);
        // Reads the progress back instead of using val because SeekBar clamps to its range. For
        // example, val -5 becomes 0 and shows the muted icon.
        if (volumeBar.getProgress() == 0) {
            volumeIcon.setImageResource(AppResources.Icons.ic_volume_close);
        } else {
            volumeIcon.setImageResource(AppResources.Icons.ic_volume_open);
        }
    }

    /**
     * Sends a plain key event without modifier flags, used by the Android layout's navigation
     * buttons. KeyButtons go through onClick and MsgKeyEventEx instead.
     */
    private void sendKey(int key) {
        sendMessage(new MsgKeyEvent(key));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (useAndroidLayout) {
            view = inflater.inflate(AppResources.Layouts.fragment_control_panel_android, container, false);
            view.findViewById(AppResources.Ids.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_BACK);
                }
            });
            view.findViewById(AppResources.Ids.home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_HOME);
                }
            });
            view.findViewById(AppResources.Ids.recent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(KeyEvent.KEYCODE_APP_SWITCH);
                }
            });
        } else {
            view = inflater.inflate(AppResources.Layouts.fragment_control_panel, container, false);

            keyboardButton = (Button) view.findViewById(AppResources.Ids.keyboard);
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invokeKeyboardHandler();
                }
            });

            // Both the keyboard and close icons are tinted with the accent colour before being
            // placed at the start of their buttons.
            Drawable keyboardIcon = FileNameUtils.getTintedDrawable(view.getContext(), AppResources.Icons.ic_keyboard, AppResources.Colors.colorAccent);
            keyboardButton.setCompoundDrawablesWithIntrinsicBounds(keyboardIcon, null, null, null);
            Button close = (Button) view.findViewById(AppResources.Ids.close);
            Drawable closeIcon = FileNameUtils.getTintedDrawable(view.getContext(), AppResources.Icons.ic_close, AppResources.Colors.colorAccent);
            close.setCompoundDrawablesWithIntrinsicBounds(closeIcon, null, null, null);

            view.findViewById(AppResources.Ids.fullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sibling fragments are told first, then the session is asked to connect,
                    // whether or not a callback consumed the request.
                    invokeFullscreenHandler();

                    MiracastController delegate = AppState.getRemoteControl();
                    if (delegate != null) {
                        delegate.connect();
                    }
                }
            });

            // 绑定按钮监听
            bindKeyButtons((ViewGroup) view);
        }

        // 绑定音量事件
        volumeIcon = (ImageView) view.findViewById(AppResources.Ids.volume);
        volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the icon mutes by setting the volume to 0 through the same path the bar
                // uses.
                setVolume(0);
            }
        });
        volumeBar = (SeekBar) view.findViewById(AppResources.Ids.seekBar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the drag ends, not on each progress change, so the
                // session receives one value per gesture.
                setVolume(seekBar.getProgress());
            }
        });
        // 当前音量
        volumeBar.setProgress(getVolume());
        // 更新图标
        // 根据音量值更新图标
        if (volumeBar.getProgress() == 0) {
            volumeIcon.setImageResource(AppResources.Icons.ic_volume_close);
        } else {
            volumeIcon.setImageResource(AppResources.Icons.ic_volume_open);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final MiracastController delegate = AppState.getRemoteControl();
        // Evaluated only at attach time. A session that arrives later does not change the layout
        // of an already attached fragment.
        useAndroidLayout = null != delegate && delegate.isAndroidServer();
    }

    @Override
    protected void onSessionChanged(MiracastController delegate) {
        super.onSessionChanged(delegate);

        if (keyboardButton != null) {
            // The keyboard is enabled only when the session is ready and none of brush, spot,
            // glass, drawing board or casting is active. Any one of them disables it. The delegate
            // is used without a null check here.
            if (delegate.isReady() && !delegate.isBrushActive() && !delegate.isSpotActive() && !delegate.isGlassActive() && !delegate.isDrawingBoardActive() && !delegate.isCasting()) {
                keyboardButton.setEnabled(true);
            } else {
                keyboardButton.setEnabled(false);
            }
        }
    }

    /**
     * 处理KeyButton的点击事件
     */
    @Override
    public void onClick(View v) {
        if (v instanceof KeyButton) {
            final KeyButton btn = (KeyButton) v;
            final int key = btn.getKeyCode();
            // Key codes of 0 or less are ignored, so a button without a code sends nothing.
            if (key > 0) {
                final MsgKeyEventEx msg = new MsgKeyEventEx(key);
                // Each modifier the button reports adds its own flag. For example, Shift plus Ctrl
                // sets both flags on one message.
                if (btn.isShiftPressed()) {
                    msg.setShiftFlag();
                }
                if (btn.isCtrlPressed()) {
                    msg.setCtrlFlag();
                }
                if (btn.isAltPressed()) {
                    msg.setAltFlag();
                }
                sendMessage(msg);

                // 键值 115 同时通知其他窗口进入全屏
                if (key == 115) {
                    invokeFullscreenHandler();
                }
            }
        }
    }

}
