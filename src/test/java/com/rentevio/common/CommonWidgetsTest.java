/*
 * Checks three shared widgets inside a FrameLayout that is the content of a bare Activity, idling
 * the main looper so layout happens before positions are read. BubblePopup's width must include
 * its tail, an ArrowPopup shown with its arrow at the bottom must end exactly at the anchor's top,
 * and FloatFrameLayout must pass a small tap to its child while reporting a larger drag as moves
 * followed by a touch-over.
 */
package com.rentevio.common;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.BubblePopup;
import com.rentevio.common.widget.FloatFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonWidgetsTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Only minimum sizes are set, so under wrap_content the box measures to exactly these sizes.
     */
    private View box(int width, int height) {
        View v = new View(activity);
        v.setMinimumWidth(width);
        v.setMinimumHeight(height);
        return v;
    }

    @Test
    public void bubblePopupMeasuresItsContentForItsWidth() {
        // -2 is wrap_content for both dimensions, so the popup's width comes from measuring the
        // 120 px box.
        BubblePopup popup = new BubblePopup(box(120, 40), -2, -2);
        popup.setSide(BubblePopup.Side.RIGHT);
        // The 8 dp tail in pixels; at density 1.0 the popup is 128 px wide, at 2.0 it is 136.
        int tail = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        assertEquals(120 + tail, popup.getWidth());
        View anchor = new View(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100));
        ShadowLooper.idleMainLooper();
        // Offsetting by anchor width minus popup width lines the popup's end edge up with the
        // anchor's, e.g. 200 - 128 = 72.
        popup.show(anchor, Gravity.TOP | Gravity.END, anchor.getWidth() - popup.getWidth(), 0);
        assertTrue(popup.isShowing());
    }

    @Test
    public void arrowPopupWithTheArrowAtTheBottomOpensRightAboveTheAnchor() {
        View anchor = new View(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(80, 40);
        lp.leftMargin = 100;
        lp.topMargin = 300;
        root.addView(anchor, lp);
        ShadowLooper.idleMainLooper();

        // A fixed 200 by 100 popup; prepare comes before the arrow position is set.
        ArrowPopup popup = new ArrowPopup(box(10, 10), 200, 100);
        popup.prepare();
        popup.setArrowPosition(ArrowPopup.ArrowPosition.BOTTOM);
        // The x offset centres the 200 px popup on the 80 px anchor: (80 - 200) / 2 = -60.
        popup.showAsDropDown(anchor, (anchor.getWidth() - 200) / 2, -100 - popup.getArrowHeight());
        ShadowLooper.idleMainLooper();

        WindowManager.LayoutParams wlp = (WindowManager.LayoutParams)
                popup.getContentView().getRootView().getLayoutParams();
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        // The window height is the requested 100 plus the arrow, so the arrow adds to the content
        // instead of cutting into it.
        assertEquals(100 + popup.getArrowHeight(), wlp.height);
        // The popup's bottom edge, window y plus height, meets the anchor's top in the window.
        assertEquals(at[1], wlp.y + wlp.height);
        // The window x is the anchor's window x shifted by the -60 centring offset.
        assertEquals(at[0] + (80 - 200) / 2, wlp.x);
    }

    @Test
    public void floatFrameLayoutReportsTheDragButLeavesTapsToItsChildren() {
        FloatFrameLayout layout = new FloatFrameLayout(activity, null);
        final List<String> reports = new ArrayList<String>();
        Button child = new Button(activity);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reports.add("click");
            }
        });
        layout.addView(child, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
        lp.leftMargin = 20;
        lp.topMargin = 30;
        root.addView(layout, lp);
        ShadowLooper.idleMainLooper();
        layout.setOnUpdateViewPositionListener(new FloatFrameLayout.OnUpdateViewPositionListener() {
            @Override
            public void onUpdateViewPosition(View v, int x, int y) {
                reports.add("move " + x + "," + y);
            }
        });
        layout.setOnTouchOverListener(new FloatFrameLayout.OnTouchOverListener() {
            @Override
            public void onTouchOver(int x, int y) {
                reports.add("over " + x + "," + y);
            }
        });

        // A 2 px by 1 px movement counts as a tap: the child's click fires and no move is
        // reported.
        touch(layout, MotionEvent.ACTION_DOWN, 50, 50);
        touch(layout, MotionEvent.ACTION_MOVE, 52, 51);
        touch(layout, MotionEvent.ACTION_UP, 52, 51);
        // Idling lets the click, which the button posts rather than running at once, reach the
        // listener before the drag starts.
        ShadowLooper.idleMainLooper();
        touch(layout, MotionEvent.ACTION_DOWN, 50, 50);
        // Positions follow the drag delta from the layout's 20,30 start: a 20,0 move gives 40,30
        // and a 40,10 move gives 60,40, and the up reports the touch-over at 60,40.
        touch(layout, MotionEvent.ACTION_MOVE, 70, 50);
        touch(layout, MotionEvent.ACTION_MOVE, 90, 60);
        touch(layout, MotionEvent.ACTION_UP, 90, 60);
        assertEquals("[click, move 40,30, move 60,40, over 60,40]", reports.toString());
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view because the event is dispatched to it directly.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
