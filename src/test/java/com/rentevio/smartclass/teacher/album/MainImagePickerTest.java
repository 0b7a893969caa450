/*
 * Checks under Robolectric that the album picker lists image files from the camera folder, the
 * app's Snapshot folder and the public Pictures folder, newest first. It also checks that a video
 * among them is left out. A tap on an item must finish the picker with RESULT_OK and the tapped
 * file's URI.
 */
package com.rentevio.smartclass.teacher.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bumptech.glide.Glide;
import com.rentevio.remote.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainImagePickerTest {

    @After
    public void tearDown() {
        // Drops Glide's global instance so that loader state from one test does not carry into the
        // next.
        Glide.tearDown();
    }

    /**
     * Makes an empty file with the given modification time in milliseconds, creating the folder
     * first if it is missing.
     */
    private static File file(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void listsTheAlbumsImagesNewestFirstAndReturnsThePickedOne() throws IOException {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        file(camera, "old.jpg", 1000000);
        // An upper-case extension is still expected to count as an image, and its time makes it
        // the newest image.
        File newest = file(new File(AppState.getStorageDir(), "Snapshot"), "shot.PNG", 3000000);
        file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mid.gif", 2000000);
        // This is the newest file of all, but a video. It must not be listed, which is why the
        // count below is 3 and item 0 is shot.PNG.
        file(camera, "clip.mp4", 4000000);

        Activity picker = Robolectric.buildActivity(ImagePicker.class).setup().get();
        // The GridView is expected to be the activity's whole content view, so it is the first
        // child of the content frame.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));

        grid.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(newest), shadowOf(picker).getResultIntent().getData());
    }
}
