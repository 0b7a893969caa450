/*
 * Keeps a floating toolbar in its own overlay window, which lock() adds and unlock() removes. In
 * the collapsed state the window is one button square; expanding makes it eight times as tall and
 * reveals tool buttons. Those buttons forward to the remote service, the Miracast controller, the
 * drawing overlay or the review screen. Dragging moves the window through updatePosition, and 300
 * ms after a touch ends it snaps to the nearer side edge. The shared LayoutParams hold size and
 * position at all times, but they are pushed to the WindowManager only while attached is true.
 * Expand and collapse animate the tool view's height and background alpha together.
 */
package com.rentevio.smartclass.teacher;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.ViewSizeWrapper;
import com.rentevio.remote.AppState;
import com.rentevio.remote.DrawingOverlay;
import com.rentevio.remote.MiracastController;

final class ScreenLocker {
    /**
     * Main-looper handler, so the delayed edge snap runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final View rootView;
    private final View toolsView;
    private final ImageView originButton;
    private final ImageView miracastButton;
    private final ImageView broadcastButton;
    private final ImageView testButton;
    private final ImageView raceButton;
    private final ImageView randomButton;
    private final ImageView lockButton;
    /**
     * Single source of the window's size and position; setHeight and updatePosition change it, and
     * lock() uses it for addView.
     */
    private final WindowManager.LayoutParams layoutParams;

    /**
     * Pixel sizes derived from 56 dp; the window width is always collapsedSize.
     */
    private final int collapsedSize, expandedSize;

    /**
     * Starts false, so the constructor sets up the collapsed height, icon and transparent
     * background.
     */
    private boolean expanded;
    private boolean attached;
    /**
     * Latest collapse animation, kept so that expand() can cut it short.
     */
    private Animator collapseAnimator;

    ScreenLocker(Context context) {
        {
            // 初始化大小
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // For example, density 2.0 gives a collapsed size of 112 px and an expanded size of
            // 896 px.
            collapsedSize = Math.round(56 * dm.density);
            expandedSize = collapsedSize * 8;
        }
        {
            // 初始化WindowManager.LayoutParams
            layoutParams = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
            // versions use TYPE_SYSTEM_ALERT.
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.alpha = 1.0f;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            layoutParams.x = 0;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Centers the expanded height along the shorter screen side. For example, on 1080x1920
            // at density 2, (1080 - 896) / 2 = 92.
            layoutParams.y = (Math.min(dm.widthPixels, dm.heightPixels) - expandedSize) / 2;
            layoutParams.width = collapsedSize;
            layoutParams.height = expanded ? expandedSize : collapsedSize;
            // The window takes no key focus, so key input stays with the window beneath.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        {
            // 初始化View
            rootView = LayoutInflater.from(context).inflate(R.layout.view_stools, null);
            toolsView = rootView.findViewById(R.id.tools);
            // 设置初始背景透明度
            toolsView.getBackground().setAlpha(expanded ? 255 : 0);
            // 点击按钮改变尺寸
            originButton = (ImageView) rootView.findViewById(R.id.origin);
            originButton.setImageResource(expanded ? R.mipmap.ic_menu_origin_collapse : R.mipmap.ic_menu_origin);
            originButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded) {
                        collapse();
                    } else {
                        expand();
                    }
                }
            });
            // 启动画板
            rootView.findViewById(R.id.brush).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the drawing overlay is open the bar collapses and hides its toggle;
                    // dismissing the overlay restores and expands it.
                    DrawingOverlay.show(new ArrowPopup.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            ScreenLocker.this.originButton.setVisibility(View.VISIBLE);
                            expand();
                        }
                    });
                    originButton.setVisibility(View.INVISIBLE);
                    collapse();
                }
            });
            // 关闭镜像
            miracastButton = (ImageView) rootView.findViewById(R.id.miracast);
            miracastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MiracastController mc = AppState.getRemoteControl();
                    if (mc != null) {
                        mc.toggleCasting();
                    }
                }
            });
            // 屏幕广播
            broadcastButton = (ImageView) rootView.findViewById(R.id.broadcast);
            broadcastButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onDesktopLivePressed();
                    }
                }
            });
            // 测验
            testButton = (ImageView) rootView.findViewById(R.id.test);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onTestPressed();
                    }
                }
            });
            // 从图库选择
            rootView.findViewById(R.id.fromGallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onGalleryPressed();
                    }
                }
            });
            // 竞争抢答
            raceButton = (ImageView) rootView.findViewById(R.id.race);
            // Race and random start hidden; their listeners are still wired in case the view is
            // shown.
            raceButton.setVisibility(View.GONE);
            raceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onRacePressed();
                    }
                }
            });
            // 随机抽选
            randomButton = (ImageView) rootView.findViewById(R.id.random);
            randomButton.setVisibility(View.GONE);
            randomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onRandomPressed();
                    }
                }
            });
            // 锁定屏幕
            lockButton = (ImageView) rootView.findViewById(R.id.lock);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TeacherButtonListener listener = App.getRemoteService();
                    if (listener != null) {
                        listener.onLockPressed();
                    }
                }
            });
            // 评价打分
            rootView.findViewById(R.id.review).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    final Intent intent = new Intent(context, ReviewActivity.class);
                    // NEW_TASK lets the start succeed from a context that is not an Activity, and
                    // SINGLE_TOP reuses the screen if it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            // 悬浮窗
            FloatFrameLayout ffl = (FloatFrameLayout) rootView.findViewById(R.id.floatingView);
            ffl.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
                @Override
                public void onUpdateViewPosition(View view, int x, int y) {
                    // Dragging moves the overlay window itself rather than the view inside it.
                    updatePosition(x, y);
                }
            });
            ffl.setOnTouchOverListener(new FloatFrameLayout.OnTouchOverListener() {
                @Override
                public void onTouchOver(int x, int y) {
                    // A new snap is queued for each touch end, and each one reads the position
                    // current when it runs.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snapToEdge();
                        }
                    }, 300);
                }
            });
        }
    }

    /**
     * While detached, the new height is only stored, and it takes effect at the next addView in
     * lock.
     */
    private void setHeight(int height) {
        // This stored height is also what the next expand or collapse reads as its start value.
        layoutParams.height = height;
        Context context = rootView.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && attached) {
            wm.updateViewLayout(rootView, layoutParams);
        }
    }

    /**
     * Same store-then-push pattern as setHeight; while detached, only the stored coordinates
     * change.
     */
    private void updatePosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        Context context = rootView.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && attached) {
            wm.updateViewLayout(rootView, layoutParams);
        }
    }

    private void expand() {
        if (!expanded) {
            expanded = true;
            // A collapse still running ends at once, so it cannot shrink the window afterwards.
            if (collapseAnimator != null) collapseAnimator.cancel();
            // The window height only changes at the end of a collapse, so src is the height the
            // window currently has.
            final int src = layoutParams.height;
            final int dst = expandedSize;
            ViewSizeWrapper vsw = new ViewSizeWrapper(toolsView);
            ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(vsw, "height", src, dst);
            sizeAnimator.setDuration(150);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    // Background fades in with progress; for example, fraction 0.5 gives
                    // Math.round(127.5) = 128.
                    toolsView.getBackground().setAlpha(Math.round(255 * a.getAnimatedFraction()));
                }
            });
            sizeAnimator.start();
            // The window grows at once, before the view animates, so the growing tool view is
            // never clipped.
            setHeight(dst);
            originButton.setImageResource(R.mipmap.ic_menu_origin_collapse);
        }
    }

    private void collapse() {
        if (expanded) {
            expanded = false;
            // src is expandedSize here, because expand() set the window height right away.
            final int src = layoutParams.height;
            final int dst = collapsedSize;
            ViewSizeWrapper vsw = new ViewSizeWrapper(toolsView);
            ObjectAnimator sizeAnimator = ObjectAnimator.ofInt(vsw, "height", src, dst);
            sizeAnimator.setDuration(150);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    // Mirror of the fade-in: fraction 0.5 gives 255 - 128 = 127.
                    toolsView.getBackground().setAlpha(255 - Math.round(255 * a.getAnimatedFraction()));
                }
            });
            sizeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The window shrinks only after the animation, so the view can shrink inside
                    // the full-height window. End and cancel both leave the collapsed state.
                    toolsView.getBackground().setAlpha(0);
                    setHeight(dst);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    toolsView.getBackground().setAlpha(0);
                    setHeight(dst);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Stored before start so that an expand() during the next 150 ms can cancel it.
            collapseAnimator = sizeAnimator;
            sizeAnimator.start();
            originButton.setImageResource(R.mipmap.ic_menu_origin);
        }
    }

    // 根据位置把控件靠左或靠右对齐
    private void snapToEdge() {
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        if (layoutParams.x < dm.widthPixels / 2) {
            updatePosition(0, layoutParams.y);
        } else {
            updatePosition(dm.widthPixels - collapsedSize, layoutParams.y);
        }
    }

    /**
     * Does nothing while detached. A missing controller or listener shows the matching buttons as
     * inactive.
     */
    void refreshStates() {
        if (attached) {
            // 更新镜像状态
            MiracastController miracastController = AppState.getRemoteControl();
            miracastButton.setActivated(miracastController != null && miracastController.isCasting());

            TeacherButtonListener listener = App.getRemoteService();

            // 更新广播状态
            broadcastButton.setActivated(listener != null && listener.isDesktopLiveActive());

            // 测验
            testButton.setActivated(listener != null && listener.isTestActive());

            // 竞争抢答
            raceButton.setActivated(listener != null && listener.isRaceActive());

            // 随机抽选
            randomButton.setActivated(listener != null && listener.isRandomActive());

            // 锁定屏幕
            lockButton.setActivated(listener != null && listener.isLockActive());
        }
    }

    /**
     * Does nothing if already attached, so repeated calls neither add the view twice nor register
     * twice.
     */
    void lock() {
        if (!attached) {
            final Context context = rootView.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(rootView, layoutParams);
            }
            // attached becomes true even if no WindowManager was returned, so unlock will still
            // unregister the receiver registered below.
            attached = true;
            // 注册广播接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rentevio.ik.Miracast.opened");
            filter.addAction("com.rentevio.ik.Miracast.closed");
            // Registration happens only here, under the attached guard. This keeps it paired with
            // the single unregisterReceiver in unlock.
            context.registerReceiver(miracastReceiver, filter);
            // 刷新状态
            refreshStates();
            // 校准位置
            snapToEdge();
        }
    }

    /**
     * The mirror of lock(): it unregisters the receiver first and then removes the window. It does
     * nothing when not attached.
     */
    void unlock() {
        if (attached) {
            Context context = rootView.getContext();
            // 反注册广播接收器
            context.unregisterReceiver(miracastReceiver);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(rootView);
            }
            attached = false;
        }
    }

    /**
     * Either Miracast open or close broadcast leads to a full refresh of the button states.
     */
    private final BroadcastReceiver miracastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStates();
        }
    };
}
