/*
 * Checks the media screens against a "pc" SessionPeer: MediaControllerFragment for playback and
 * MediaRecordFragment for recording. States delivered from the big screen set the icons, labels,
 * visibility and time text, and clicks send MsgMediaPlay or MsgMediaRecord actions that depend on
 * the last state seen. Icons are compared by the drawable resource they were created from.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensMediaTest {
    private SessionPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new SessionPeer("pc");
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    /**
     * Reads the resource id the view's drawable was created from, through its Robolectric shadow.
     */
    private static int drawable(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playbackStateShowsControlsTimeAndPlayPause() throws Exception {
        MediaControllerFragment media = new MediaControllerFragment();
        SessionPeer.host(media);
        // The controls are the first child of the fragment's root, hidden until playback
        // information arrives.
        View controls = ((ViewGroup) media.getView()).getChildAt(0);
        ImageView play = controls.findViewById(R.id.play);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        MsgMediaPlayState state = new MsgMediaPlayState();
        state.state = 1;
        peer.deliver(state);
        MsgMediaPlayInfo info = new MsgMediaPlayInfo();
        // 90500 ms shows as 01:30 (90.5 s, the half second dropped) and 300000 ms as 05:00.
        info.position = 90500;
        info.duration = 300000;
        info.canSeek = true;
        info.canPause = true;
        peer.deliver(info);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("01:30/05:00", ((TextView) controls.findViewById(R.id.time)).getText().toString());
        // In state 1 the button offers pause.
        assertEquals(R.drawable.btn_pause, drawable(play));

        // In state 1 a click sends action 2; the same state object is then changed to 2 and
        // delivered again, which turns the icon to play and makes the next click send 3.
        play.performClick();
        assertEquals(2, peer.next(MsgMediaPlay.class).action);
        state.state = 2;
        peer.deliver(state);
        assertEquals(R.drawable.btn_play, drawable(play));
        play.performClick();
        assertEquals(3, peer.next(MsgMediaPlay.class).action);
    }

    @Test
    public void recordButtonsFollowTheRecordState() throws Exception {
        MediaRecordFragment record = new MediaRecordFragment();
        SessionPeer.host(record);
        ImageView recordButton = record.getView().findViewById(R.id.record);
        TextView pause = record.getView().findViewById(R.id.pauseAndResume);
        TextView time = record.getView().findViewById(R.id.time);
        MsgMediaRecordState state = new MsgMediaRecordState();

        // The click sends action 1 at once, but the button and label only change when state 1
        // comes back.
        recordButton.performClick();
        assertEquals(1, peer.next(MsgMediaRecord.class).action);
        state.state = 1;
        peer.deliver(state);
        assertEquals(R.drawable.btn_record_stop, drawable(recordButton));
        assertEquals("Pause", pause.getText().toString());
        // Advancing the main looper by 2500 ms moves the timer to 00:02, counting whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", time.getText().toString());

        // While recording, the label sends action 2; in state 2 it reads Resume and sends 3.
        pause.performClick();
        assertEquals(2, peer.next(MsgMediaRecord.class).action);
        state.state = 2;
        peer.deliver(state);
        assertEquals("Resume", pause.getText().toString());
        pause.performClick();
        assertEquals(3, peer.next(MsgMediaRecord.class).action);

        // Clicking record while recording sends 0; state 0 restores the record icon, the Playback
        // label and 00:00.
        recordButton.performClick();
        assertEquals(0, peer.next(MsgMediaRecord.class).action);
        state.state = 0;
        peer.deliver(state);
        assertEquals(R.drawable.btn_record, drawable(recordButton));
        assertEquals("Playback", pause.getText().toString());
        assertEquals("00:00", time.getText().toString());
    }
}
