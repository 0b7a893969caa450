/*
 * Shows recording controls for the session and keeps them in step with its recording state.
 * onSessionChanged registers recordListener, and every one of its callbacks redraws the buttons
 * through updateRecordUi, which reads the state back from the session rather than from the event.
 * While recording, timerTick runs on the main handler every 250 ms to show the recorded duration.
 * It is cancelled when a stopped state is seen or the fragment pauses. The audio source choice is
 * kept in shared preferences and passed to each startRecording call.
 */
package com.rentevio.remote;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MediaRecordFragment extends BaseFragment implements View.OnClickListener {

    private ImageView recordButton;

    private TextView timeText;
    private TextView audioSourceButton;
    private TextView pauseResumeButton;
    private View selfieButton;

    /**
     * Main-thread handler taken from getMainHandler in onCreateView. timerTick and updateRecordUi
     * rely on it being set first.
     */
    private Handler handler;
    private RecordListener recordListener = new RecordListener() {
        @Override
        public void onStart() {
            if (isAlive()) {
                updateRecordUi();
            }
        }

        @Override
        public void onStop() {
            if (isAlive()) {
                updateRecordUi();
            }
        }

        @Override
        public void onPause() {
            if (isAlive()) {
                updateRecordUi();
            }
        }

        @Override
        public void onResume() {
            if (isAlive()) {
                updateRecordUi();
            }
        }

        @Override
        public void onFail() {
            if (isAlive()) {
                updateRecordUi();
                // Failure is shown on the activity's content view after the buttons are reset from
                // the session state.
                Snackbar.make(getActivity().findViewById(android.R.id.content), AppResources.Strings.toast_record_fail,
                        Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            final MiracastController delegate = AppState.getRemoteControl();
            if (delegate != null) {
                // getRecordedDuration is passed straight to formatTime, so it is read as
                // milliseconds. For example, 65000 shows "01:05".
                timeText.setText(MediaControllerFragment.formatTime(delegate.getRecordedDuration()));
            }
            // Reposts itself even without a session, so the tick keeps running until
            // removeCallbacks cancels it.
            handler.postDelayed(this, 250);
        }
    };

    /**
     * 判断录音是否使用客户端麦克风
     *
     * @return 保存的设置, 默认为 true
     */
    private boolean usesClientMic() {
        // With no stored value the result is true, so recording uses the client microphone by
        // default.
        return AppState.getPrefs().getBoolean("use_client_mic", true);
    }

    private void updateRecordUi() {
        MiracastController delegate = AppState.getRemoteControl();
        if (delegate != null) {
            // isRecording decides between the recording state and the stopped state.
            // isRecordingPaused then chooses between the resume and pause buttons.
            if (delegate.isRecording()) {
                // 录制中
                recordButton.setImageResource(AppResources.Drawables.btn_record_stop);
                // 设置暂停或继续按钮
                if (delegate.isRecordingPaused()) {
                    pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            AppResources.Drawables.btn_record_resume, 0, 0);
                    pauseResumeButton.setText(AppResources.Strings.record_resume);
                } else {
                    pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0,
                            AppResources.Drawables.btn_record_pause, 0, 0);
                    pauseResumeButton.setText(AppResources.Strings.record_pause);
                }
                // 禁用音源按钮
                audioSourceButton.setEnabled(false);
                // 开始执行录制计时器
                handler.post(timerTick);
            } else {
                // 录制已停止
                recordButton.setImageResource(AppResources.Drawables.btn_record);
                // 切换为回放按钮
                pauseResumeButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        AppResources.Drawables.btn_playback, 0, 0);
                pauseResumeButton.setText(AppResources.Strings.playback);
                // 启用音源按钮
                audioSourceButton.setEnabled(true);
                // 停止计时器
                handler.removeCallbacks(timerTick);
                // The time display is reset while recording is stopped.
                timeText.setText("00:00");
            }
            // On an Android server the selfie button is hidden. Other servers leave its visibility
            // unchanged here.
            if (delegate.isAndroidServer()) {
                selfieButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置录音是否使用客户端麦克风
     *
     * @param use true，使用客户端麦克风
     */
    private void setUseClientMic(boolean use) {
        // commit() writes the preference synchronously before returning.
        AppState.getPrefs().edit().putBoolean("use_client_mic", use).commit();
    }

    @Override
    public void onPause() {
        // Stops the timer while paused. updateRecordUi posts it again when it next sees an active
        // recording.
        super.onPause();
        // 删除回调
        handler.removeCallbacks(timerTick);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.fragment_media_record, container, false);
        // 找到视图
        timeText = (TextView) view.findViewById(AppResources.Ids.time);
        pauseResumeButton = (TextView) view.findViewById(AppResources.Ids.pauseAndResume);
        recordButton = (ImageView) view.findViewById(AppResources.Ids.record);
        audioSourceButton = (TextView) view.findViewById(AppResources.Ids.audioSource);
        selfieButton = view.findViewById(AppResources.Ids.selfie);
        // 设置点击监听
        pauseResumeButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        audioSourceButton.setOnClickListener(this);
        selfieButton.setOnClickListener(this);
        // 获取计时器使用的 Handler
        handler = getMainHandler();
        // 设置音源按钮
        if (usesClientMic()) {
            // Shows the saved audio source at creation. onClick flips both the preference and this
            // display together.
            audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.Drawables.btn_client_mic, 0, 0);
            audioSourceButton.setText(AppResources.Strings.client_mic);
        } else {
            audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.Drawables.btn_server_mic, 0, 0);
            audioSourceButton.setText(AppResources.Strings.server_mic);
        }
        return view;
    }

    @Override
    protected void onSessionChanged(MiracastController delegate) {
        super.onSessionChanged(delegate);
        // 设置录制监听对象
        delegate.setStatusListener(recordListener);
        // 更新视图
        updateRecordUi();
    }

    @Override
    public void onClick(View v) {
        // This button has three roles, checked in this order. A paused recording resumes through
        // startRecording with the current mic choice. An active recording is paused. Otherwise the
        // last recording is played back.
        if (v == pauseResumeButton) {
            MiracastController delegate = AppState.getRemoteControl();
            if (delegate != null) {
                if (delegate.isRecordingPaused()) {
                    delegate.startRecording(usesClientMic());
                } else if (delegate.isRecording()) {
                    delegate.pauseRecording();
                } else {
                    delegate.playRecording();
                }
            }
        } else if (v == recordButton) {
            MiracastController delegate = AppState.getRemoteControl();
            if (delegate != null) {
                // Toggles on isRecording: stop when recording, otherwise start with the saved
                // audio source.
                if (delegate.isRecording()) {
                    delegate.stopRecording();
                } else {
                    delegate.startRecording(usesClientMic());
                }
            }
        } else if (v == audioSourceButton) {
            // Switching is not possible during recording, because updateRecordUi disables this
            // button then.
            if (usesClientMic()) {
                setUseClientMic(false);
                audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.Drawables.btn_server_mic, 0, 0);
                audioSourceButton.setText(AppResources.Strings.server_mic);
            } else {
                setUseClientMic(true);
                audioSourceButton.setCompoundDrawablesWithIntrinsicBounds(0, AppResources.Drawables.btn_client_mic, 0, 0);
                audioSourceButton.setText(AppResources.Strings.client_mic);
            }
        } else if (v == selfieButton) {
            MiracastController delegate = AppState.getRemoteControl();
            if (delegate != null) {
                delegate.openServerCamera();
            }
        }
    }
}
