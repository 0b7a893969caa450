/*
 * Checks PPTControllerFragment: a delivered MsgPPT with action 2 and a list of slide URLs fills a
 * RecyclerView with numbered thumbnails that Glide loads, and tapping a thumbnail sends MsgPPT
 * action 1 with that slide's zero-based index. tearDown closes the peer and tears Glide down so no
 * loads or caches carry over to the next test.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rentevio.ik.msg.MsgPPT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensPptTest {
    private SessionPeer peer;

    @After
    public void tearDown() throws Exception {
        peer.close();
        Glide.tearDown();
    }

    @Test
    public void slidesShowAsThumbnailsAndATapGoesToThatSlide() throws Exception {
        peer = new SessionPeer("pc");
        PPTControllerFragment ppt = new PPTControllerFragment();
        SessionPeer.host(ppt);
        RecyclerView list = ppt.getView().findViewById(R.id.recyclerView);

        // A real 16x9 PNG gives Glide an image to decode; both URLs point at it.
        File slide = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slide.png");
        try (FileOutputStream out = new FileOutputStream(slide)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MsgPPT msg = new MsgPPT();
        msg.action = 2;
        msg.urls = new String[]{Uri.fromFile(slide).toString(), Uri.fromFile(slide).toString()};
        peer.deliver(msg);
        // Nothing lays the list out on its own here, so it is measured and laid out by hand with
        // room for the second row to get a view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 400);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.getLayoutManager().findViewByPosition(1);
        // Labels count from one, so position 1 shows "2".
        assertEquals("2", ((TextView) second.findViewById(R.id.name)).getText().toString());
        ImageView image = second.findViewById(R.id.image);
        // the slide replaces the placeholder, cropped to the thumbnail's size
        int width = image.getWidth() - image.getPaddingLeft() - image.getPaddingRight();
        // Polls for up to 5 s, running main-thread work, until the drawable has the thumbnail's
        // width, because Glide finishes the load asynchronously.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && image.getDrawable().getIntrinsicWidth() != width; )
            SessionPeer.idle();
        assertEquals(width, image.getDrawable().getIntrinsicWidth());

        // The tap on label "2" sends index 1.
        second.performClick();
        MsgPPT go = peer.next(MsgPPT.class);
        assertEquals(1, go.action);
        assertEquals(1, go.slideIndex);
    }
}
