package com.rentevio.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.msg.Message2;

/**
 * Base of the remote library's fragments: hands them the live session once their view exists and
 * again on every resume, and sends their messages through it.
 */
public class BaseFragment extends Fragment {
    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called with a non-null controller after the view is created and on every resume.
     */
    protected void onSessionChanged(MiracastController controller) {
    }

    /**
     * Called when the fragment is shown (true) or hidden (false).
     */
    protected void onVisibilityChanged(boolean visible) {
    }

    /**
     * @return true when the back press was handled
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Skipped when there is no session or the view is gone, so onSessionChanged only sees a live
     * view and a non-null controller.
     */
    private void notifySession() {
        MiracastController controller = AppState.getRemoteControl();
        if (controller != null && isAlive()) {
            onSessionChanged(controller);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first show this runs and onResume runs right after, so subclasses get the call twice.
        notifySession();
    }

    @Override
    public void onResume() {
        super.onResume();
        notifySession();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fires only on show and hide transactions, not when the fragment is first added.
        onVisibilityChanged(!hidden);
    }

    public boolean isAlive() {
        return isAdded() && getView() != null;
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void runOnUiThread(Runnable task) {
        // Runs inline on the main thread, so the task may finish before this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    public void sendMessage(Message2 msg) {
        MessageChannel channel = AppState.getRemoteClient();
        if (channel != null) channel.send(null, msg);
    }
}
