/*
 * Shows playback controls for media played through the session and drives the session from them.
 * onSessionChanged registers the playback listener and sets the initial button, bar and visibility
 * state. From then on the listener keeps the progress bar, time text and play icon in step.
 * showControls and hideControls animate between shownY and hiddenY, which onPreDraw computes once
 * the controls have a height, and report each change to a ControllerCallback parent fragment or
 * activity. The play, close and seek controls call back into the session.
 */
package com.rentevio.remote;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Overlay with playback controls that slide and fade in or out. It receives playback events from
 * the session until onPause() detaches the listener.
 */
public class MediaControllerFragment extends BaseFragment implements View.OnClickListener,
        ViewTreeObserver.OnPreDrawListener, SeekBar.OnSeekBarChangeListener {

    private ViewGroup rootView;
    private View controlsView;
    private SeekBar progressBar;
    private TextView timeText;
    private ImageView playButton;
    private ImageView closeButton;

    /**
     * Y positions the controls animate between: 0 when shown, and the controls' own height when
     * hidden. Both are set in onPreDraw.
     */
    private float shownY;
    private float hiddenY;
    /**
     * Starts false even though the controls start INVISIBLE. As a result, the first showControls
     * only makes them visible, with no animation and no callback.
     */
    private boolean controlsHidden;

    /**
     * Notified only on a real show or hide transition. Calls that find the controls already in the
     * requested state notify nobody.
     */
    public static interface ControllerCallback {
        void onControlsShown();

        void onControlsHidden();
    }

    /**
     * 格式化时间字符串
     *
     * @param millis 毫秒
     * @return 时间字符串 HH:mm:ss / mm:ss
     */
    public static String formatTime(long millis) {
        // For example, 3723000 ms gives 3723 s, 62 min and 1 h, then remainders of 3 s and 2 min,
        // so "01:02:03". 75000 ms has no hours and gives "01:15".
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds = seconds % 60;
        minutes = minutes % 60;
        return hours > 0 ?
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) :
                String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void showControls() {
        // 先让控制视图可见
        controlsView.setVisibility(View.VISIBLE);
        // 使用动画渐显
        if (controlsHidden) {
            controlsHidden = false;
            ObjectAnimator tr = ObjectAnimator.ofFloat(controlsView, "y", hiddenY, shownY);
            ObjectAnimator al = ObjectAnimator.ofFloat(controlsView, "alpha", 0f, 1f);
            AnimatorSet animation = new AnimatorSet();
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(250);
            animation.playTogether(tr, al);
            animation.start();
            // 通知用户界面的控制条已经显示
            Fragment parent = getParentFragment();
            // A ControllerCallback parent fragment takes precedence. The activity is notified only
            // when the parent is absent or does not implement the interface.
            if (parent != null && parent instanceof ControllerCallback) {
                ((ControllerCallback) parent).onControlsShown();
            } else if (getActivity() instanceof ControllerCallback) {
                ((ControllerCallback) getActivity()).onControlsShown();
            }
        }
    }

    private void hideControls() {
        // The guard makes repeated hide calls no-ops, so the controls fade out once per shown
        // period.
        if (!controlsHidden) {
            controlsHidden = true;
            ObjectAnimator tr = ObjectAnimator.ofFloat(controlsView, "y", shownY, hiddenY);
            ObjectAnimator al = ObjectAnimator.ofFloat(controlsView, "alpha", 1f, 0f);
            AnimatorSet animation = new AnimatorSet();
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(250);
            animation.playTogether(tr, al);
            animation.start();
            // 通知用户界面的控制条已经隐藏
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof ControllerCallback) {
                ((ControllerCallback) parent).onControlsHidden();
            } else if (getActivity() instanceof ControllerCallback) {
                ((ControllerCallback) getActivity()).onControlsHidden();
            }
        }
    }

    /**
     * True while the user drags the progress bar, so playback progress updates do not move the
     * thumb under the finger.
     */
    private boolean isSeeking;
    // 播放状态监听对象
    private PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onStart() {
            if (isAlive()) {
                showControls();
                playButton.setImageResource(AppResources.Drawables.btn_pause);
            }
        }

        @Override
        public void onProgress(long position, long duration, boolean canSeek, boolean canPause) {
            if (isAlive()) {
                // A duration of 0 or less is treated as unknown: the bar resets to 0 and is
                // disabled.
                if (duration > 0) {
                    // The max is replaced only when it differs. Position uses the same scale, so
                    // the value later passed to seekTo is in the session's own units.
                    if (progressBar.getMax() != duration) {
                        progressBar.setMax((int) duration);
                    }
                    if (!isSeeking) {
                        progressBar.setProgress((int) position);
                    }
                    progressBar.setEnabled(canSeek);
                } else {
                    progressBar.setProgress(0);
                    progressBar.setEnabled(false);
                }
                // The play button's enabled state follows the canPause flag exactly.
                playButton.setEnabled(canPause);
                // Both values are multiplied by 1000 before formatTime, which takes milliseconds,
                // so position and duration are treated as seconds here. For example, 90 and 600
                // display "01:30/10:00".
                timeText.setText(formatTime(position * 1000) + "/" + formatTime(duration * 1000));
            }
        }

        @Override
        public void onPause() {
            if (isAlive()) {
                playButton.setImageResource(AppResources.Drawables.btn_play);
            }
        }

        @Override
        public void onResume() {
            if (isAlive()) {
                playButton.setImageResource(AppResources.Drawables.btn_pause);
            }
        }

        @Override
        public void onStop() {
            if (isAlive()) {
                hideControls();
                playButton.setImageResource(AppResources.Drawables.btn_play);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        MiracastController delegate = AppState.getRemoteControl();
        if (delegate != null) {
            // Clearing the listener stops playback callbacks into a paused fragment.
            // onSessionChanged is where it gets registered.
            delegate.setPlaybackListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(AppResources.Layouts.fragment_media_controller, container, false);
        // Child heights are not known during inflation, so the pre-draw listener defers computing
        // the animation positions.
        rootView.getViewTreeObserver().addOnPreDrawListener(this);

        // The controls are the root's first child and stay invisible until showControls runs.
        controlsView = rootView.getChildAt(0);
        controlsView.setVisibility(View.INVISIBLE);
        progressBar = (SeekBar) controlsView.findViewById(AppResources.Ids.seekBar);
        timeText = (TextView) controlsView.findViewById(AppResources.Ids.time);
        playButton = (ImageView) controlsView.findViewById(AppResources.Ids.play);
        closeButton = (ImageView) controlsView.findViewById(AppResources.Ids.close);

        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    @Override
    protected void onSessionChanged(MiracastController delegate) {
        super.onSessionChanged(delegate);
        // 开始监听视频播放变化
        delegate.setPlaybackListener(playbackListener);
        // 更新视图
        if (delegate.isPlaying()) {
            // The playback state decides whether the controls start shown, with the buttons
            // taking their state from the session.
            playButton.setImageResource(delegate.isPaused() ? AppResources.Drawables.btn_play : AppResources.Drawables.btn_pause);
            progressBar.setEnabled(delegate.isSeekable());
            playButton.setEnabled(delegate.canPause());
            showControls();
        } else {
            playButton.setImageResource(AppResources.Drawables.btn_play);
            progressBar.setEnabled(false);
            playButton.setEnabled(false);
            hideControls();
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == AppResources.Ids.close) {
            MiracastController delegate = AppState.getRemoteControl();
            // Close stops only when something is playing. A tap on an idle session does nothing.
            if (delegate != null && delegate.isPlaying()) {
                delegate.stop();
            }
        } else if (id == AppResources.Ids.play) {
            MiracastController delegate = AppState.getRemoteControl();
            if (delegate != null) {
                // Toggles the playback state: a paused session resumes with play(), and any other
                // state is paused.
                if (delegate.isPaused()) {
                    delegate.play();
                } else {
                    delegate.pause();
                }
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        // 由于 onCreateView 方法中获取不了子控件的高度。
        // 所以需要在其首次测量时计算控制条的位置
        if (controlsView.getHeight() > 0) {
            // Removed once a non-zero height is seen, so the positions are computed only once and
            // later size changes do not update them.
            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
            // 计算控制条的坐标
            shownY = 0;
            hiddenY = controlsView.getHeight();
        }
        // Returning true lets the current frame draw normally.
        return true;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Clears the flag before seeking so the next progress update can move the bar again.
        // seekTo receives the bar's progress in the units the session reported.
        isSeeking = false;
        final MiracastController delegate = AppState.getRemoteControl();
        if (delegate != null) {
            delegate.seekTo(seekBar.getProgress());
        }
    }

}
