/*
 * Drives the screen recorder through MainActivity's popup, using the services that MainHost wires
 * up. A click on the recorder button opens the popup, and its record button asks for
 * screen-capture consent. answerConsent plays the user's answer and passes the resulting start
 * intent to the recorder service. Time moves only through the main looper's idleFor, so the popup
 * clock shows simulated seconds. Assertions check the broadcasts the service sends, the button's
 * activated state and the window's keep-screen-on flag.
 */
package com.rentevio.screenrecorder;

import static com.rentevio.screenrecorder.MainHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.teacher.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The system's screen-capture token that the consent dialog hands out; callback stops it as the system does. */
    public static class Projection extends IMediaProjection.Stub {
        /**
         * Set only by start; it stays null until a capture starts.
         */
        public IMediaProjectionCallback callback;
        public void start(IMediaProjectionCallback callback) { this.callback = callback; }
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        /**
         * Returns the flags unchanged, so the virtual display keeps the flags it was asked for.
         */
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        public void setTaskId(int id) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int id) {}
    }

    /**
     * Moves the looper clock forward and runs the tasks that fall due in that span; MainHost.idle
     * only runs tasks already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private String popupText(int id) {
        return ((TextView) popup().findViewById(id)).getText().toString();
    }

    private void openPopup(MainActivity activity) {
        activity.findViewById(R.id.recorder).performClick();
        // The 600 ms lets the popup appear, and it also adds 600 ms to a running recording clock,
        // which the time checks below count.
        idleFor(600);
    }

    /** The user answers the screen-capture question the recorder asks. */
    private void answerConsent(int result, IBinder projection) {
        // The service starts the consent activity, and setting it up makes it ask the system for
        // capture; the given result code and projection answer that request.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecorderService.ProjectionActivity.class.getName(), ask.getComponent().getClassName());
        Activity consent = Robolectric.buildActivity(ScreenRecorderService.ProjectionActivity.class, ask).setup().get();
        ShadowActivity shadow = shadowOf(consent);
        Intent question = shadow.getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        shadow.receiveResult(question, result, answer);
        assertTrue(consent.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        // Other services may have been started in the meantime, so started-service intents are
        // skipped until one targets ScreenRecorderService.
        while (start.getComponent() == null
                || !start.getComponent().getClassName().equals(ScreenRecorderService.class.getName())) {
            start = shadowOf(app).getNextStartedService();
        }
        // A started service intent is only recorded, so it is passed to onStartCommand by hand,
        // with start id 1.
        MainHost.service.onStartCommand(start, 0, 1);
        idle();
    }

    /**
     * Lists the actions of every broadcast sent since the app started, in order, so checks use
     * contains.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent it : shadowOf(app).getBroadcastIntents()) actions.add(it.getAction());
        return actions;
    }

    private boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void thePopupStartsPausesResumesAndStopsTheRecorder() throws Exception {
        MainActivity activity = MainHost.start();
        View recorder = activity.findViewById(R.id.recorder);
        openPopup(activity);
        assertEquals("00:00", popupText(R.id.time));
        assertEquals(activity.getString(R.string.playback), popupText(R.id.pauseAndResume));

        popup().findViewById(R.id.record).performClick();
        answerConsent(Activity.RESULT_OK, new Projection());
        assertTrue(broadcasts().contains(ScreenRecorderService.ACTION_STARTED));
        assertTrue(recorder.isActivated());
        assertTrue(keepsScreenOn(activity));

        idleFor(3000);
        openPopup(activity);
        // 3000 ms of recording plus the 600 ms inside openPopup is 3.6 s, shown as 00:03, so the
        // clock drops partial seconds.
        assertEquals("00:03", popupText(R.id.time));
        assertEquals(activity.getString(R.string.record_pause), popupText(R.id.pauseAndResume));

        popup().findViewById(R.id.pauseAndResume).performClick();
        idleFor(400);
        assertEquals(activity.getString(R.string.record_resume), popupText(R.id.pauseAndResume));
        // While paused, 5000 ms more pass and the clock still reads 00:03.
        idleFor(5000);
        assertEquals("00:03", popupText(R.id.time));

        popup().findViewById(R.id.pauseAndResume).performClick();
        idleFor(2000);
        openPopup(activity);
        // 3.6 s before the pause, 2 s after the resume and 600 ms in openPopup make 6.2 s, shown
        // as 00:06; the 5.4 s spent paused do not count.
        assertEquals("00:06", popupText(R.id.time));

        // Another screen hides the recorder; back on the main screen, it shows again.
        MainHost.controller.pause().windowFocusChanged(false);
        // Pausing the activity and losing window focus is expected to set the service's private
        // hidden flag, which is read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(MainHost.service, "hidden"));
        MainHost.controller.resume().windowFocusChanged(true);
        idleFor(600);
        assertFalse((Boolean) ReflectionHelpers.getField(MainHost.service, "hidden"));

        popup().findViewById(R.id.record).performClick();
        // Stopping does not complete through looper idling alone, so the loop mixes real 10 ms
        // sleeps with idles, at most 500 times (about 5 s), until the button turns off.
        for (int i = 0; i < 500 && recorder.isActivated(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(recorder.isActivated());
        assertTrue(broadcasts().contains(ScreenRecorderService.ACTION_STOPPED));
        assertFalse(keepsScreenOn(activity));
        // After a stop the clock resets to 00:00.
        assertEquals("00:00", popupText(R.id.time));
    }

    @Test
    public void aRefusedScreenCaptureReportsTheRecorderStopped() {
        MainActivity activity = MainHost.start();
        openPopup(activity);
        popup().findViewById(R.id.record).performClick();
        // A refusal carries no projection, and the service is expected to broadcast only that it
        // stopped.
        answerConsent(Activity.RESULT_CANCELED, null);
        assertTrue(broadcasts().contains(ScreenRecorderService.ACTION_STOPPED));
        assertFalse(broadcasts().contains(ScreenRecorderService.ACTION_STARTED));
        assertFalse(activity.findViewById(R.id.recorder).isActivated());
    }
}
