/*
 * Checks the teacher main screen through MainHost, with native graphics so that views really draw
 * into bitmaps. It covers the buttons, the brush drawing layer, picked resources shown in the
 * matching viewer, screenshots, the camera-then-crop flow and the upgrade request from settings.
 * Helpers write files into the app storage dir, replay a finger drag, count red pixels and read a
 * viewer's saved index. pick plays the file viewer's result back into the activity and returns the
 * child fragment tagged content_viewer.
 */
package com.rentevio.screenrecorder;

import static com.rentevio.screenrecorder.MainHost.fragment;
import static com.rentevio.screenrecorder.MainHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.drawing.DrawingView;
import com.rentevio.ik.filebrowser.FileViewer;
import com.rentevio.remote.AppState;
import com.rentevio.smartclass.teacher.App;
import com.rentevio.smartclass.teacher.MainActivity;
import com.rentevio.smartclass.teacher.Settings;
import com.rentevio.smartclass.teacher.UpgradeHelper;
import com.joanzapata.pdfview.PDFView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Each of these ids must be visible on start and have a click listener.
     */
    private static final int[] BUTTONS = {R.id.brush, R.id.resources, R.id.camera, R.id.screenshot,
            R.id.recorder, R.id.settings, R.id.connect, R.id.findServer};

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, so it is torn down after each test to keep tests
        // apart.
        Glide.tearDown();
    }

    private static File write(File dir, String name, String content) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // ISO-8859-1 maps each character to exactly one byte, so text such as the PDF body
            // below is written byte for byte.
            out.write(content.getBytes("ISO-8859-1"));
        }
        return f;
    }

    private static File image(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 8x8 JPEG whatever the file name says, so viewers that decode the file get
            // valid image data even for b.png and c.gif.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Sends a down event, ten evenly spaced moves 10 ms apart and an up event at 120 ms. A drag
     * from x 40 to 200 moves 16 px per step.
     */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /**
     * Counts pixels with red above 200 and green and blue below 80; the tests treat a non-zero
     * count as visible strokes.
     */
    private static int redPixels(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) n++;
            }
        }
        return n;
    }

    /**
     * Reads the shown image through the fragment's saved state under "index", since the test has
     * no other view of it.
     */
    private static int shownIndex(Fragment photo) {
        Bundle state = new Bundle();
        photo.onSaveInstanceState(state);
        return state.getInt("index");
    }

    /** Picks a file in the file viewer that "resources" opened and returns the viewer shown. */
    private static Fragment pick(MainActivity activity, File file) {
        activity.findViewById(R.id.resources).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(FileViewer.class.getName(), started.intent.getComponent().getClassName());
        // The file viewer must be asked to browse local storage.
        assertTrue(started.intent.getBooleanExtra("local_storage", false));
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)));
        idle();
        return fragment(activity).getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    @Test
    public void startShowsTheMainScreenWithItsButtons() throws IOException {
        MainActivity activity = MainHost.start();
        // Checks that the manifest's application class is in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The start binds the class service and the big-screen service.
        assertNotNull(App.getRemoteService());
        assertNotNull(AppState.getRemoteControl());
        for (int id : BUTTONS) {
            View button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.hasOnClickListeners());
        }
        // The README's start command runs this test: it keeps a picture of the main screen.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // robolectric.properties sits in the test classes output directory, so two parents up is
        // the build output folder that receives the PNG.
        File target = new File(MainScreenTest.class.getResource("/robolectric.properties").getPath()).getParentFile().getParentFile();
        File png = new File(target, "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void brushShowsTheDrawingLayerAndASecondTapHidesAndClearsIt() {
        MainActivity activity = MainHost.start();
        View brush = activity.findViewById(R.id.brush);
        DrawingView drawing = (DrawingView) activity.findViewById(R.id.drawingView);
        brush.performClick();
        idle();
        assertTrue(brush.isActivated());
        assertEquals(View.VISIBLE, drawing.getVisibility());
        // The stroke starts where the camera frame sits while the camera is off.
        drag(activity.findViewById(R.id.contentLayer), 40, 40, 160, 160);
        assertTrue(redPixels(drawing) > 0);
        // The drawing is kept when the screen turns.
        activity = MainHost.controller.recreate().get();
        idle();
        brush = activity.findViewById(R.id.brush);
        drawing = (DrawingView) activity.findViewById(R.id.drawingView);
        brush.performClick();
        // 200 ms of looper time lets the restored strokes be drawn before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(redPixels(drawing) > 0);
        // The second tap hides the layer, and the third shows it again; the zero count shows that
        // hiding also cleared the strokes.
        brush.performClick();
        assertFalse(brush.isActivated());
        assertEquals(View.GONE, drawing.getVisibility());
        brush.performClick();
        idle();
        assertEquals(0, redPixels(drawing));
    }

    @Test
    public void aPickedResourceIsShownInTheViewerOfItsExtension() throws IOException {
        MainActivity activity = MainHost.start();
        File dir = new File(AppState.getStorageDir(), "Resources");
        File a = image(dir, "a.jpg");
        File b = image(dir, "b.png");
        File c = image(dir, "c.gif");
        // The newest image comes first, so the expected order is a, b, c, and b sits at index 1;
        // notes.doc is not an image and is left out.
        a.setLastModified(3000000);
        b.setLastModified(2000000);
        c.setLastModified(1000000);
        write(dir, "notes.doc", "not an image");

        Fragment photo = pick(activity, b);
        assertTrue(photo instanceof PhotoViewerFragment);
        assertArrayEquals(new String[]{"file://" + a.getPath(), "file://" + b.getPath(), "file://" + c.getPath()},
                photo.getArguments().getStringArray("urls"));
        assertEquals(1, photo.getArguments().getInt("index"));
        // Pulling the picture past an edge slides that edge's arrow in; letting go on the docked
        // arrow moves to the neighbouring image (newest first), and there is none before the first.
        View pictures = photo.getView().findViewById(R.id.drawingView);
        // A rightward pull from b moves back to a (index 0); a second pull stays at 0, since
        // nothing comes before the first image.
        drag(pictures, 40, 100, 200, 100);
        assertEquals(0, shownIndex(photo));
        drag(pictures, 40, 100, 200, 100);
        assertEquals(0, shownIndex(photo));
        // Two leftward pulls step from 0 to 1 to 2, the oldest image.
        drag(pictures, 200, 100, 40, 100);
        drag(pictures, 200, 100, 40, 100);
        assertEquals(2, shownIndex(photo));
        // A short pull does not dock the arrow.
        drag(pictures, 40, 100, 60, 100);
        assertEquals(2, shownIndex(photo));

        // The extension is matched whatever its case, so clip.MP4 opens the video player.
        Fragment video = pick(activity, write(dir, "clip.MP4", "video"));
        assertTrue(video instanceof VideoPlayerFragment);
        VideoView player = (VideoView) video.getView().findViewById(R.id.videoView);
        // Paused with its button, the video keeps its position for a re-created viewer.
        player.seekTo(3000);
        // Pausing with the playback button keeps the position, and the saved state then holds 3000
        // ms.
        video.getView().findViewById(R.id.playback).performClick();
        Bundle state = new Bundle();
        video.onSaveInstanceState(state);
        assertEquals(3000, state.getInt("position"));

        Fragment text = pick(activity, write(dir, "notes.txt", "Lesson one"));
        assertTrue(text instanceof TextFileViewerFragment);
        assertEquals("Lesson one", ((TextView) text.getView().findViewById(R.id.text)).getText().toString());

        // A minimal PDF text whose objects declare three pages, enough for the viewer to report a
        // page count of 3.
        File slides = write(dir, "slides.pdf", "%PDF-1.4\n1 0 obj <</Type /Pages /Count 3>> endobj\n"
                + "2 0 obj <</Type /Page>> endobj\n3 0 obj <</Type/Page>> endobj\n4 0 obj <</Type /Page /Parent 1 0 R>> endobj\n");
        Fragment pdf = pick(activity, slides);
        assertTrue(pdf instanceof PdfViewerFragment);
        assertEquals(3, ((PDFView) pdf.getView().findViewById(R.id.pdfView)).getPageCount());
        assertEquals("1 / 3", ((TextView) pdf.getView().findViewById(R.id.pageNumber)).getText().toString());
        // Opened again, the file shows the page it was left on.
        ((PDFView) pdf.getView().findViewById(R.id.pdfView)).jumpTo(2);
        pdf = pick(activity, slides);
        // After jumpTo(2) the label reads 2 / 3, and picking the same file again restores that
        // page, so the page is remembered per file.
        assertEquals("2 / 3", ((TextView) pdf.getView().findViewById(R.id.pageNumber)).getText().toString());

        Fragment other = pick(activity, write(dir, "slides.ppt", "ppt"));
        assertTrue(other instanceof UnsupportedFragment);
        assertEquals("Unsupported!", ((TextView) other.getView().findViewById(R.id.text)).getText().toString());
        // Each pick replaces the previous viewer, so only one child fragment is left.
        assertEquals(1, fragment(activity).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void screenshotSavesAJpegUnderSnapshot() throws IOException {
        MainActivity activity = MainHost.start();
        activity.findViewById(R.id.screenshot).performClick();
        File[] shots = new File(AppState.getStorageDir(), "Snapshot").listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg"));
        try (InputStream in = new FileInputStream(shots[0])) {
            // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data and not
            // just a .jpg name.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void aCameraPictureIsCroppedAndTheCropShown() throws IOException {
        // Without a resolvable camera app the capture intent would find no activity, so one is
        // registered before the app starts.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        MainActivity activity = MainHost.start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the picture where it was asked to.
        File taken = image(new File(AppState.getStorageDir(), "Camera"), photo.getLastPathSegment());
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output keeps the picture's file name but goes under the Crop dir.
        assertEquals(new File(new File(AppState.getStorageDir(), "Crop"), taken.getName()).getPath(), cropped.getPath());
        // This stands in for the crop app writing its result at the requested output path.
        image(new File(cropped.getPath()).getParentFile(), taken.getName());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        idle();

        Fragment shown = fragment(activity).getChildFragmentManager().findFragmentByTag("content_viewer");
        assertTrue(shown instanceof PhotoViewerFragment);
        String[] urls = shown.getArguments().getStringArray("urls");
        // The viewer must open on the cropped file, found at the index passed in its arguments.
        assertEquals("file://" + cropped.getPath(), urls[shown.getArguments().getInt("index")]);
    }

    @Test
    public void settingsAsksForTheUpgradeWhenCheckUpdateIsChosen() {
        MainActivity activity = MainHost.start();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, started.intent).setup().get();
        idle();
        android.preference.PreferenceFragment prefs = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.settingsFragment);
        android.preference.Preference check = prefs.findPreference("check_update");
        // Choosing check_update is expected to close Settings with RESULT_OK and request_upgrade
        // set, which MainActivity turns into a store link.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("request_upgrade", false));

        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // Without an app store the upgrade check says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkUpgrade is expected to catch that failure and show the no_app_store toast.
        UpgradeHelper.checkUpgrade(activity);
        assertEquals(activity.getString(R.string.no_app_store), ShadowToast.getTextOfLatestToast());
    }
}
