/*
 * Tests the floating toolbar view that the class service adds to the window manager while a class
 * runs. setUp marks the app's process as cached, starts a class, and polls the shadow window
 * manager until a view with id floatingView is attached. The tests click each button and read the
 * MsgButtonState the server receives. They send a quiz question through QAActivity, picked from
 * the gallery or taken by the camera. They also check that the toolbar expands, collapses and
 * snaps to an edge after a drag. Native graphics mode lets bitmaps really encode and decode.
 */
package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.msg.MsgButtonState;
import com.rentevio.smartclass.msg.MsgQuizQuestion;
import standin.ClassroomServer;
import com.rentevio.smartclass.teacher.album.ImagePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/** The floating teacher toolbar that the class service shows while a class runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassroomToolbarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ClassroomFixture fx;
    private View toolbar;

    @Before
    public void setUp() throws Exception {
        // With the app in the background the class service shows its toolbar over other apps.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED makes the app's only listed process look as if it were in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        fx = new ClassroomFixture();
        fx.startClass();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ClassroomFixture.await(() -> {
            // If several views match, the last one is kept. The wait ends as soon as any
            // floatingView is attached.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                if (view.getId() == R.id.floatingView) toolbar = view;
            }
            return toolbar != null;
        });
    }

    @After
    public void tearDown() throws Exception {
        fx.close();
    }

    /**
     * Each call consumes one MsgButtonState from the server through take, so it is made once per
     * click that sends a state.
     */
    private void assertButtonState(String button, boolean active) throws Exception {
        ClassroomServer.Received state = fx.take(MsgButtonState.class);
        assertEquals(button, state.body.get("button").getAsString());
        assertEquals(active, state.body.get("active").getAsBoolean());
    }

    @Test
    public void eachButtonTogglesItsStateAtTheClassServer() throws Exception {
        // The view ids and the server's button names pair up by index; for example, R.id.race goes
        // with ButtonRace.
        int[] ids = {R.id.broadcast, R.id.test, R.id.race, R.id.random};
        String[] buttons = {"ButtonDesktopLive", "ButtonTest", "ButtonRace", "ButtonRandom"};
        for (int i = 0; i < ids.length; i++) {
            toolbar.findViewById(ids[i]).performClick();
            assertButtonState(buttons[i], true);
            assertTrue(toolbar.findViewById(ids[i]).isActivated());
        }
        assertTrue(fx.service.isDesktopLiveActive() && fx.service.isTestActive()
                && fx.service.isRaceActive() && fx.service.isRandomActive());
        // A second click on test turns only that button off, and the message reports active as
        // false.
        toolbar.findViewById(R.id.test).performClick();
        assertButtonState("ButtonTest", false);
        assertFalse(fx.service.isTestActive());
        assertFalse(toolbar.findViewById(R.id.test).isActivated());

        View lock = toolbar.findViewById(R.id.lock);
        assertFalse(lock.isActivated());
        // Turning lock on leaves the other states as they were: broadcast stays activated and test
        // stays off.
        lock.performClick();
        assertButtonState("ButtonLock", true);
        assertTrue(fx.service.isLockActive());
        assertTrue(lock.isActivated());
        assertTrue(toolbar.findViewById(R.id.broadcast).isActivated());
        assertFalse(toolbar.findViewById(R.id.test).isActivated());
    }

    /**
     * Writes a 40 by 30 solid red PNG, so the received question can be checked by its size and by
     * the red channel at its centre.
     */
    private static void writeImage(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The picture the class server got as the quiz question is the one taken. */
    private void assertQuestionSent(ActivityController<QAActivity> controller) throws Exception {
        ClassroomServer.Received question = fx.take(MsgQuizQuestion.class);
        Bitmap sent = BitmapFactory.decodeByteArray(question.data, 0, question.data.length);
        assertEquals(40, sent.getWidth());
        assertEquals(30, sent.getHeight());
        // The red channel at (20, 15) must be 255 within a tolerance of 8, so a slightly lossy
        // re-encode of the picture still passes.
        assertEquals(255, Color.red(sent.getPixel(20, 15)), 8);
        // Sending the question also finishes QAActivity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void theGalleryButtonSendsThePickedImageAsTheQuizQuestion() throws Exception {
        toolbar.findViewById(R.id.fromGallery).performClick();
        // The gallery button starts QAActivity with source Gallery, and QAActivity in turn starts
        // ImagePicker for a result.
        Intent quiz = shadowOf(app).getNextStartedActivity();
        assertEquals(QAActivity.QASource.Gallery, quiz.getSerializableExtra(QAActivity.EXTRA_SOURCE));
        ActivityController<QAActivity> controller = Robolectric.buildActivity(QAActivity.class, quiz).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImagePicker.class.getName(), pick.getComponent().getClassName());

        File picked = new File(app.getCacheDir(), "question.png");
        writeImage(picked);
        // The result carries a file URI pointing at the written picture, which is the form of
        // result a picker returns.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertQuestionSent(controller);
    }

    @Test
    public void theCameraSourceSendsTheTakenPhoto() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that QAActivity can resolve
        // one and start it for a result.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fx.service.onCameraPressed();
        Intent quiz = shadowOf(app).getNextStartedActivity();
        ActivityController<QAActivity> controller = Robolectric.buildActivity(QAActivity.class, quiz).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent capture = shadow.getNextStartedActivityForResult().intent;

        // The camera app writes the photo to the file it was given.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the Camera folder under App.getDataDirectory(), using the last
        // path segment of the EXTRA_OUTPUT URI as its name. The result intent is null because the
        // capture writes straight to EXTRA_OUTPUT.
        writeImage(new File(new File(App.getDataDirectory(), "Camera"), output.getLastPathSegment()));
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertQuestionSent(controller);
    }

    /**
     * Sends down, move and up events at y 10, then runs 400 ms of main looper time so any delayed
     * snap work completes. It returns the toolbar's window x as the result.
     */
    private int drag(int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        toolbar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        toolbar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        toolbar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
        shadowMainLooper().idleFor(Duration.ofMillis(400));
        return ((WindowManager.LayoutParams) toolbar.getLayoutParams()).x;
    }

    @Test
    public void theToolbarExpandsCollapsesAndSnapsToTheNearerEdge() throws Exception {
        // unit is 56 dp in pixels, which is 56 px at density 1.
        int unit = Math.round(56 * app.getResources().getDisplayMetrics().density);
        View origin = toolbar.findViewById(R.id.origin);
        origin.performClick();
        // Expanded, the toolbar is 8 units tall, for example 448 px at density 1. Collapsing takes
        // time, hence the 300 ms idle before the height is back to one unit.
        assertEquals(8 * unit, toolbar.getLayoutParams().height);
        origin.performClick();
        shadowMainLooper().idleFor(Duration.ofMillis(300));
        assertEquals(unit, toolbar.getLayoutParams().height);

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // A drag that ends at three quarters of the width is past the middle, so the toolbar snaps
        // right to width minus unit: with a width of 480 and a unit of 56, that is 424. A drag
        // that starts near the right edge and ends at x 20 snaps left to 0.
        assertEquals(width - unit, drag(10, width * 3 / 4));
        assertEquals(0, drag(width - unit + 10, 20));
    }
}
