/*
 * Plays the video from the "data_uri" argument in a VideoView with an overlay controller made of a
 * play button, time labels and a seek bar. A touch on the video or a user seek shows the
 * controller for 5 seconds. While it is visible, a main-thread task refreshes it every 200 ms and
 * hides it once the deadline passes. Playback starts on resume unless the user paused it. Pausing
 * records the position in milliseconds, and the user's pause choice and the position survive
 * re-creation through saved state. The player seeks back to that position once it is prepared.
 */
package com.rentevio.screenrecorder;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.FileNameUtils;

public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {
    private static final String TAG = VideoPlayerFragment.class.getSimpleName();

    private Uri videoUri;

    /**
     * 标记用户是否暂停
     */
    private boolean userPaused;
    /**
     * 控制器显示到什么时候才消失
     */
    private long hideControlsAt;

    // 控制器
    private View controller;
    private ImageView playButton;
    private TextView timeText, durationText;
    private SeekBar seekBar;
    private VideoView videoView;

    /**
     * The handler is bound to the main looper, so the refresh task touches views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Example: shown at time t, the task runs at t, t+200, t+400 and so on, and hides the
            // controller on the first run after t+5000. Each new showControls pushes the deadline
            // on.
            if (System.currentTimeMillis() > hideControlsAt) {
                hideControls();
            } else {
                updateProgress();
                handler.postDelayed(this, 200); // 200 毫秒更新一次
            }
        }
    };

    /**
     * 更新播放进度
     */
    private void updateProgress() {
        int current = videoView.getCurrentPosition();
        // Progress is in milliseconds, matching the max set from getDuration in onPrepared.
        seekBar.setProgress(current);
        timeText.setText(FileNameUtils.formatDuration(current));
        durationText.setText(FileNameUtils.formatDuration(videoView.getDuration()));

        if (videoView.isPlaying()) {
            playButton.setImageResource(R.mipmap.movie_playview_pause);
        } else {
            playButton.setImageResource(R.mipmap.movie_playview_play);
        }
    }

    /**
     * 显示控制器，并马上开始定时隐藏
     */
    private void showControls() {
        // 显示控制器，并启动定时刷新
        controller.setVisibility(View.VISIBLE);
        // Removing any pending run first keeps a single refresh loop. The deadline is set after
        // posting, which works because, when called on the main thread, the task runs only after
        // this method returns.
        handler.removeCallbacks(hideControlsTask);
        handler.post(hideControlsTask);
        // 5秒钟
        hideControlsAt = System.currentTimeMillis() + 5000;
    }

    /**
     * 隐藏控制器，并停止刷新
     */
    private void hideControls() {
        controller.setVisibility(View.GONE);
        // Stops the loop; onPause calls this, so no refreshes run while the fragment is paused.
        handler.removeCallbacks(hideControlsTask);
    }

    private void togglePlayback() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                // Records an explicit pause, and where it stopped, so resuming or re-creating the
                // fragment does not restart playback against the user's choice.
                userPaused = true;
                savedPosition = videoView.getCurrentPosition();
            } else {
                videoView.start();
                userPaused = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the user had paused, this only shows the controller, leaving the video stopped.
        startPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideControls();
        pausePlayback();
    }

    /**
     * Position in milliseconds, set whenever playback pauses, reset to 0 on completion or error,
     * and consumed by onPrepared.
     */
    private int savedPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            userPaused = savedInstanceState.getBoolean("user_paused", false);
            savedPosition = savedInstanceState.getInt("position", 0);
        }

        View v = inflater.inflate(R.layout.activity_player, container, false);
        controller = v.findViewById(R.id.controller);
        playButton = (ImageView) v.findViewById(R.id.playback);
        timeText = (TextView) v.findViewById(R.id.time);
        durationText = (TextView) v.findViewById(R.id.duration);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        videoView = (VideoView) v.findViewById(R.id.videoView);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTouchListener(this);
        // videoUri was set in onCreate, which runs before this method; it is null when no
        // arguments were given.
        videoView.setVideoURI(videoUri);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // 进度改变的时候
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(progress);
                    // Each user-driven seek also extends the controller's 5-second deadline.
                    showControls();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 开始拖动的时候暂停播放
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 停止拖动的时候继续播放
                startPlayback();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle dataBundle = getArguments();

        if (dataBundle != null) {
            videoUri = dataBundle.getParcelable("data_uri");
        }
    }

    public void startPlayback() {
        if (videoView != null && !videoView.isPlaying()) {
            if (!userPaused) {
                videoView.start();
            } else {
                showControls();
            }
        }
    }

    public void pausePlayback() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            // Records where playback stopped, so a later prepare can resume there.
            savedPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("user_paused", userPaused);
        outState.putInt("position", savedPosition);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reset so the next prepare starts from the beginning instead of the end.
        savedPosition = 0;
        updateProgress();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean rtn = false;
        savedPosition = 0;
        updateProgress();
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e(TAG, "Media Error,Server Died" + extra);
            // Returning true marks the error as handled. For any other code false is returned, and
            // MediaPlayer then calls the completion listener.
            rtn = true;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Log.e(TAG, "Media Error,Error Unknown " + extra);
            rtn = true;
        }
        return rtn;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 恢复断点
        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
            // Cleared after use, so the resume seek happens only once per saved position.
            savedPosition = 0;
        }
        seekBar.setMax(videoView.getDuration());
        // savedPosition is already 0 after a restore; updateProgress then moves the slider to the
        // player's actual position.
        seekBar.setProgress(savedPosition);
        updateProgress();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            showControls();
        }
        // Returning false leaves the touch unconsumed, so other touch handling on the view still
        // runs.
        return false;
    }
}
