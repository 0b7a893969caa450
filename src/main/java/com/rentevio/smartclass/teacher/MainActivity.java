package com.rentevio.smartclass.teacher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.screenrecorder.MicroCourseRecordFragment;

/**
 * The launcher: shows the micro-course recorder and sets the app going (the class service and the
 * classroom helper, the big-screen service).
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MicroCourseRecordFragment())
                    .commit();
        }
        App.bindRemoteService();
        ((App) getApplication()).startHelper();
        // Binds the big-screen service for the screens that find it through AppState (server
        // search, remote settings); AppState keeps one callback, so one is only set while unbound.
        if (AppState.getRemoteControl() == null) {
            AppState.addRemoteStateCallback(new AppState.RemoteStateCallback() {
                @Override
                public void onRemoteReady(MiracastController control) {
                }
            });
        }
    }
}
