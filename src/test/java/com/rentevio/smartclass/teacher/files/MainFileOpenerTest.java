/*
 * Checks that FileOpener starts an ACTION_VIEW intent typed by the file's extension. A file in the
 * app's data folder must be wrapped in a FileProvider content URI with read permission. Unknown
 * extensions fall back to broader or catch-all types. When no activity can handle the intent, a
 * not-supported toast must be shown.
 */
package com.rentevio.smartclass.teacher.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.teacher.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainFileOpenerTest {

    @Test
    public void opensAFileWithTheTypeOfItsExtension() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The upper-case extension must still map to application/pdf.
        File doc = new File(App.getDataDirectory(), "plan.PDF");
        FileOpener.open(activity, Uri.fromFile(doc));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A file of the data folder is handed on through the app's FileProvider, readable.
        assertEquals("content", view.getData().getScheme());
        // The authority is the package name plus ".fileprovider", so it follows the running
        // package.
        assertEquals(activity.getPackageName() + ".fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // These URIs name no local file, so the type is expected to come from the name's extension
        // alone.
        assertEquals("video/*", FileOpener.getMimeType(Uri.parse("http://host/a/clip.mkv")));
        assertEquals("audio/*", FileOpener.getMimeType(Uri.parse("http://host/a/song.ogg")));
        assertEquals("text/plain", FileOpener.getMimeType(Uri.parse("http://host/a/index.html")));
        assertEquals("*/*", FileOpener.getMimeType(Uri.parse("http://host/a/README")));
    }

    @Test
    public void saysNotSupportedWhenNoAppCanOpenIt() {
        Application app = RuntimeEnvironment.getApplication();
        // With this set, Robolectric's startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The toast checked below shows that open handles that case.
        shadowOf(app).checkActivities(true);
        // The call is made with an Application context rather than an Activity.
        FileOpener.open(app, Uri.parse("http://host/a/clip.mp4"));
        assertEquals(app.getString(R.string.file_is_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
