/*
 * Checks the brush palette two ways: preset swatches in PaletteFragment hand their colour to a
 * sibling fragment that implements PaletteCallback, and the DrawingOverlay's palette popup sends
 * MsgBrush colour and width messages to a "pc" SessionPeer. Toggling the brush from the session
 * sends open or close depending on the state the big screen last reported. tearDown hides the
 * overlay, which show added through the window manager, before closing the peer.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensPaletteTest {
    private SessionPeer peer;

    @After
    public void tearDown() throws Exception {
        DrawingOverlay.hide();
        peer.close();
    }

    /**
     * Sibling fragment that keeps the last colour it is given and accepts it with true.
     */
    public static class Pen extends Fragment implements PaletteFragment.PaletteCallback {
        int color;

        public boolean onColorSelected(int color) {
            this.color = color;
            return true;
        }
    }

    @Test
    public void presetColourReachesTheSiblingFragment() throws Exception {
        peer = new SessionPeer("pc");
        PaletteFragment palette = new PaletteFragment();
        Pen pen = new Pen();
        SessionPeer.host(palette, pen);
        // The grid has one swatch per brush_preset entry in the same order, so child 2 carries
        // presets[2].
        int[] presets = palette.getResources().getIntArray(R.array.brush_preset);
        ViewGroup grid = palette.getView().findViewById(R.id.presetColors);
        assertEquals(presets.length, grid.getChildCount());
        grid.getChildAt(2).performClick();
        assertEquals(presets[2], pen.color);
    }

    @Test
    public void overlayBrushSettingsAndToggleReachTheBigScreen() throws Exception {
        peer = new SessionPeer("pc");
        Context app = RuntimeEnvironment.getApplication();
        // The overlay is added through the window manager, so the newest view the shadow window
        // manager holds is taken as the overlay.
        DrawingOverlay.show(null);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        View overlay = views.get(views.size() - 1);
        overlay.findViewById(R.id.palette).performClick();
        PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A second palette click closes the first popup; the newest popup is the one the test
        // works with.
        overlay.findViewById(R.id.palette).performClick();
        assertFalse(first.isShowing());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View config = popup.getContentView();

        int[] presets = app.getResources().getIntArray(R.array.brush_preset);
        ((ViewGroup) config.findViewById(R.id.presetColors)).getChildAt(3).performClick();
        MsgBrush colour = peer.next(MsgBrush.class);
        assertEquals(3, colour.action);
        assertEquals(presets[3], colour.color);

        SeekBar width = config.findViewById(R.id.seekBar);
        // The width goes out in pixels: 6 times the display density, rounded, e.g. a density of
        // 1.5 gives 9, with action 5.
        width.setProgress(6);
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        MsgBrush size = peer.next(MsgBrush.class);
        assertEquals(5, size.action);
        assertEquals(Math.round(6 * app.getResources().getDisplayMetrics().density), size.size);

        // With no brush state yet, toggling sends 1; once state 1 arrives the session reports the
        // brush active and the next toggle sends 0.
        peer.session.toggleBrush();
        assertEquals(1, peer.next(MsgBrush.class).action);
        MsgBrushState open = new MsgBrushState();
        open.state = 1;
        peer.deliver(open);
        assertTrue(peer.session.isBrushActive());
        peer.session.toggleBrush();
        assertEquals(0, peer.next(MsgBrush.class).action);
    }
}
