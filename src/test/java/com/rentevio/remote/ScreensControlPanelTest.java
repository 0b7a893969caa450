/*
 * Checks ControlPanelFragment against a SessionPeer, which records the messages the session sends
 * and delivers messages as if they came from the big screen. The string given to SessionPeer picks
 * the kind of screen: "pc" is used for key buttons, brush state and volume, "android" for back,
 * home and recent. SessionPeer.host puts fragments in one activity, which lets Panel act as a
 * sibling that answers PanelCallback. The key helper finds key buttons by code anywhere in the
 * panel's view tree.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.RippleDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgKeyEventEx;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.ik.widget.KeyButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensControlPanelTest {
    /**
     * Assigned at the start of each test and closed in tearDown.
     */
    private SessionPeer peer;

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    /**
     * Sibling fragment that counts fullscreen requests and accepts them with true, and declines
     * keyboard requests with false.
     */
    public static class Panel extends Fragment implements ControlPanelFragment.PanelCallback {
        int fullscreen;

        public boolean onFullscreenRequested() {
            fullscreen++;
            return true;
        }

        public boolean onKeyboardRequested() {
            return false;
        }
    }

    /**
     * Depth-first search: returns v itself when it is a KeyButton with that code, else the first
     * match among its children in order, else null.
     */
    private static KeyButton key(View v, int code) {
        if (v instanceof KeyButton && ((KeyButton) v).getKeyCode() == code) return (KeyButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                KeyButton k = key(((ViewGroup) v).getChildAt(i), code);
                if (k != null) return k;
            }
        return null;
    }

    @Test
    public void keyButtonsSendTheirCodeAndFlags() throws Exception {
        peer = new SessionPeer("pc");
        ControlPanelFragment panel = new ControlPanelFragment();
        Panel other = new Panel();
        // The returned controller is kept so the test can pause and resume the host later.
        ActivityController<?> host = SessionPeer.host(other, panel);
        View view = panel.getView();
        // The keyboard starts enabled, since no brush state has arrived yet.
        assertTrue(view.findViewById(R.id.keyboard).isEnabled());

        // Key 9 goes out as MsgKeyEventEx with its code and flags 4, and asks no fragment for
        // fullscreen.
        key(view, 9).performClick();
        MsgKeyEventEx msg = peer.next(MsgKeyEventEx.class);
        assertEquals(9, msg.keyCode);
        assertEquals(4, msg.flags);
        assertEquals(0, other.fullscreen);

        // 115 keeps its own background and also asks the other fragments for fullscreen
        KeyButton special = key(view, 115);
        // Key 27 is checked beside it as an ordinary button that does get the ripple background.
        assertFalse(special.getBackground() instanceof RippleDrawable);
        assertTrue(key(view, 27).getBackground() instanceof RippleDrawable);
        special.performClick();
        assertEquals(115, peer.next(MsgKeyEventEx.class).keyCode);
        // The click reached the sibling Panel exactly once.
        assertEquals(1, other.fullscreen);

        // while the big screen's brush is open the keyboard is off, from the next resume on
        MsgBrushState brush = new MsgBrushState();
        brush.state = 1;
        peer.deliver(brush);
        // Delivery alone is not what the check waits on; pause then resume is what re-reads the
        // brush state.
        host.pause().resume();
        assertFalse(view.findViewById(R.id.keyboard).isEnabled());
    }

    @Test
    public void volumeBarSendsVolumeAndShowsClosedIconAtZero() throws Exception {
        peer = new SessionPeer("pc");
        ControlPanelFragment panel = new ControlPanelFragment();
        SessionPeer.host(panel);
        SeekBar bar = panel.getView().findViewById(R.id.seekBar);
        ImageView icon = panel.getView().findViewById(R.id.volume);

        // The shadow exposes the listener, so the stop-tracking callback, where the volume goes
        // out, can run without a real touch.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, peer.next(MsgVolume.class).volume);
        assertEquals(R.drawable.ic_volume_open, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping the icon mutes: it sends volume 0, moves the bar to 0 and switches to the closed
        // icon.
        icon.performClick();
        assertEquals(0, peer.next(MsgVolume.class).volume);
        assertEquals(0, bar.getProgress());
        assertEquals(R.drawable.ic_volume_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void androidScreenGetsBackHomeAndRecentKeys() throws Exception {
        // An "android" screen gets buttons that send plain MsgKeyEvent messages carrying Android
        // key codes.
        peer = new SessionPeer("android");
        ControlPanelFragment panel = new ControlPanelFragment();
        SessionPeer.host(panel);
        panel.getView().findViewById(R.id.back).performClick();
        assertEquals(KeyEvent.KEYCODE_BACK, peer.next(MsgKeyEvent.class).keyCode);
        panel.getView().findViewById(R.id.home).performClick();
        assertEquals(KeyEvent.KEYCODE_HOME, peer.next(MsgKeyEvent.class).keyCode);
        panel.getView().findViewById(R.id.recent).performClick();
        assertEquals(KeyEvent.KEYCODE_APP_SWITCH, peer.next(MsgKeyEvent.class).keyCode);
    }
}
