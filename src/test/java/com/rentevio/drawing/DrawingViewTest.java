/*
 * Drives DrawingView with synthesized touches under Robolectric's native graphics, so the drawn
 * pixels can be read back from a bitmap. Each view is the activity's content at 300 by 400, and a
 * Recorder logs callbacks as strings, keeps each gesture that ends with an up and copies the
 * latest transform matrix. The cases cover stroke completion, erasing, undo, redo, clear and
 * reset, dropped taps, layers, saved state, the compact track data, arrow pulls with drawing
 * disabled, and two-finger zoom; the default brush draws red, as the pixel checks show.
 */
package com.rentevio.drawing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.rentevio.drawing.brush.ColorBrush;
import com.rentevio.drawing.model.DrawingGesture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    private Activity activity;
    private DrawingView view;
    private final List<String> events = new ArrayList<String>();
    private final List<DrawingGesture> ended = new ArrayList<DrawingGesture>();
    private final Matrix matrix = new Matrix();
    /**
     * Grows by 20 ms per event, so within a test each event is later than the last, even across
     * gestures.
     */
    private long time;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = attach(new DrawingView(activity));
        view.setOnDrawingStateListener(new Recorder());
    }

    private DrawingView attach(DrawingView v) {
        activity.setContentView(v, new ViewGroup.LayoutParams(300, 400));
        // Idling lets layout run so the view has its 300 by 400 size before it is touched.
        ShadowLooper.idleMainLooper();
        return v;
    }

    private void touch(DrawingView v, int action, float x, float y) {
        time += 20;
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + time, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** a one-finger drag through the given x,y pairs */
    private void drag(DrawingView v, float... xy) {
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // The first and last pairs become DOWN and UP and the pairs between become MOVEs: line's
        // five points give DOWN at x 50, MOVEs at 100, 150 and 200, and UP at 250.
        for (int i = 2; i < xy.length - 2; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private void line(DrawingView v) {
        drag(v, 50, 100, 100, 100, 150, 100, 200, 100, 250, 100);
    }

    /**
     * Idling first runs pending work, then the whole view is rendered into a fresh bitmap; 0 is a
     * fully transparent pixel.
     */
    private int pixel(DrawingView v, int x, int y) {
        ShadowLooper.idleMainLooper();
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp.getPixel(x, y);
    }

    @Test
    public void strokeOfSeveralPointsBecomesOneCompletedStepOnTheBaseLayer() {
        line(view);
        assertEquals("[start, down, move, move, move, up, release]", events.toString());
        DrawingGesture step = ended.get(0);
        assertTrue(step.isCompleted());
        assertEquals(0, step.getLayerHierarchy());
        assertEquals(DrawingGesture.StepType.Draw, step.getType());
        // Five points: the down, the three moves and the up.
        assertEquals(5, step.getStroke().getPoints().size());
        // (150,100) lies on the line; (150,150) is 50 px below it and stays empty.
        assertEquals(Color.RED, pixel(view, 150, 100));
        assertEquals(0, pixel(view, 150, 150));
        // With layers off the stroke lands on the base and no layer views are made.
        assertEquals(0, view.getLayerViews().size());
    }

    @Test
    public void eraserBrushErases() {
        line(view);
        // A 40 px eraser drawn downward through x 150 crosses the line there, while (60,100) is
        // far from it and keeps its red.
        view.setBrush(new ColorBrush(40, Color.BLUE).setEraser(true));
        drag(view, 150, 60, 150, 100, 150, 140);
        assertEquals(0, pixel(view, 150, 100));
        assertEquals(Color.RED, pixel(view, 60, 100));
    }

    @Test
    public void undoRemovesTheLastStepAndRedoRestoresIt() {
        line(view);
        view.undo();
        assertEquals(0, pixel(view, 150, 100));
        view.redo();
        assertEquals(Color.RED, pixel(view, 150, 100));
    }

    @Test
    public void clearEmptiesTheDrawingAndCanBeUndone() {
        line(view);
        // Unlike reset, clear is recorded as a step, so undo brings the stroke back.
        view.clear();
        assertEquals(0, pixel(view, 150, 100));
        view.undo();
        assertEquals(Color.RED, pixel(view, 150, 100));
    }

    @Test
    public void resetClearsStrokesAndHistory() {
        line(view);
        view.reset();
        assertEquals(0, pixel(view, 150, 100));
        view.undo();
        assertEquals(0, pixel(view, 150, 100));
    }

    @Test
    public void tapOfFewerThanThreePointsIsDiscarded() {
        // Only a down and an up, two points, below the three-point minimum: the gesture ends in
        // cancel and no up is reported.
        drag(view, 150, 100, 151, 100);
        assertEquals("[start, down, cancel, release]", events.toString());
        assertEquals(0, pixel(view, 150, 100));
        // The dropped tap can't come back by redo, and a stroke after it is the one undone.
        line(view);
        view.undo();
        // The line is the only step, so the first redo restores it and the second has nothing left
        // to redo.
        view.redo();
        view.redo();
        assertEquals(Color.RED, pixel(view, 150, 100));
    }

    @Test
    public void withLayersAStrokeOnTheBaseMakesALayerThatALaterDragMoves() {
        view.setLayerEnabled(true);
        line(view);
        assertEquals(1, view.getLayerViews().size());
        // The stroke is placed on hierarchy 1, a new layer above the base at 0.
        assertEquals(1, ended.get(0).getLayerHierarchy());
        // Starting on the stroke at (150,100) and ending at (150,250) moves the layer 150 px down;
        // the last point repeats so the up lands where the last move did.
        drag(view, 150, 100, 150, 150, 150, 200, 150, 250, 150, 250);
        assertEquals(1, view.getLayerViews().size());
        DrawingGesture move = ended.get(1);
        assertEquals(DrawingGesture.StepType.Transform, move.getType());
        RectF bounds = move.getTransform().getBounds();
        // The horizontal line sat at y 100, so moving it 150 px puts its bounds' centre at 250,
        // within half a pixel.
        assertEquals(250, bounds.centerY(), 0.5f);
        assertEquals(Color.RED, pixel(view, 150, 250));
        assertEquals(0, pixel(view, 150, 100));
        // Undoing the transform puts the layer back over its old place.
        view.undo();
        assertEquals(Color.RED, pixel(view, 150, 100));
    }

    @Test
    public void stateSavedWithAutoSaveStateRestoresTheStrokes() {
        // The auto_save_state attribute makes the view put its strokes into its saved state.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.auto_save_state, "true").build();
        DrawingView first = attach(new DrawingView(activity, attrs));
        // Hierarchy state is stored by view id, so both views need the same id.
        first.setId(7);
        line(first);
        SparseArray<Parcelable> container = new SparseArray<Parcelable>();
        first.saveHierarchyState(container);
        // The state goes through a real Parcel so the test proves it survives serialization, not
        // only that the object is held.
        Parcel parcel = Parcel.obtain();
        container.get(7).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        container.put(7, SavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        DrawingView second = new DrawingView(activity, attrs);
        second.setId(7);
        activity.setContentView(second, new ViewGroup.LayoutParams(300, 400));
        second.restoreHierarchyState(container);
        // Advancing the main looper 300 ms lets any work the restore posts for later run before
        // the pixel check.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Color.RED, pixel(second, 150, 100));
        // The restored history allows undo, which clears the restored stroke.
        second.undo();
        assertEquals(0, pixel(second, 150, 100));
    }

    @Test
    public void compactTrackDataOnlyAfterLayoutWithTheBackgroundColor() throws Exception {
        // A view that was never laid out has no size and returns null.
        assertNull(new DrawingView(activity).getCompactTrackData());
        // A background from the layout's attributes sits beneath the strokes.
        view = attach(new DrawingView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "#ff00ff00").build()));
        // (10,10) is away from any stroke, so it shows the green background from the attributes.
        assertEquals(Color.GREEN, pixel(view, 10, 10));
        // The background set later is the colour the track data records.
        view.setBackgroundColor(Color.WHITE);
        line(view);
        byte[] data = view.getCompactTrackData();
        assertNotNull(data);
        // The data is deflate-compressed; the header read back holds the magic, width 300 and
        // height 400 as shorts, the white background, the UTF string "null" and then 1, with a
        // single line drawn.
        DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)));
        assertEquals(StrokeHistory.TRACK_MAGIC, in.readInt());
        assertEquals(300, in.readShort());
        assertEquals(400, in.readShort());
        assertEquals(Color.WHITE, in.readInt());
        assertEquals("null", in.readUTF());
        assertEquals(1, in.readInt());
    }

    @Test
    public void withDrawingDisabledADragPastTheEdgePullsTheArrowInAndReleases() {
        // With drawing off a rightward drag pulls the previous arrow by the distance moved: 50 at
        // x 150 and 100 at x 200, each with the next arrow at 0; the up reports release and resets
        // both to 0.
        view.setDrawingEnabled(false);
        drag(view, 100, 200, 150, 200, 200, 200, 200, 200);
        assertEquals("[start, prev 50, next 0, prev 100, next 0, release, prev 0, next 0]", events.toString());
    }

    /**
     * Both pointers share y; pointer id 0 is at x0 and id 1 at x1.
     */
    private void touch2(int action, float x0, float x1, float y) {
        time += 20;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers with metaState, buttonState, deviceId, edgeFlags, source and flags all 0
        // and both precisions 1.
        MotionEvent ev = MotionEvent.obtain(now, now + time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void aSecondFingerTurnsTheStrokeIntoAZoomThatKeepsTheContentInside() {
        touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index bits name pointer 1, the second finger going down at x 200.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200);
        // The fingers spread evenly from 100 and 200 out to -20 and 320, taking their gap from 100
        // px to 340 px.
        for (int d = 20; d <= 120; d += 20) {
            touch2(MotionEvent.ACTION_MOVE, 100 - d, 200 + d, 200);
        }
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -20, 320, 200);
        touch(view, MotionEvent.ACTION_UP, -20, 200);
        // The stroke begun by the first finger is cancelled once the second finger turns the
        // gesture into a zoom.
        assertEquals("[start, down, cancel, release]", events.toString());
        RectF content = new RectF(0, 0, 300, 400);
        // Mapping the view's rectangle by the last matrix; more than 450 px wide means over 1.5
        // times, and the bounds check shows the content still covers the whole 300 by 400 view.
        matrix.mapRect(content);
        assertTrue(content.toString(), content.width() > 450 && content.left <= 0 && content.right >= 300
                && content.top <= 0 && content.bottom >= 400);
    }

    /**
     * Turns callbacks into the strings the assertions compare: updateArrowVisibility logs start
     * and onArrowClick logs release.
     */
    private class Recorder implements DrawingListener {
        @Override
        public void updateArrowVisibility() {
            events.add("start");
        }

        @Override
        public void updatePrevArrowPosition(int offset) {
            events.add("prev " + offset);
        }

        @Override
        public void updateNextArrowPosition(int offset) {
            events.add("next " + offset);
        }

        @Override
        public void onDrawingDown(DrawingGesture gesture) {
            events.add("down");
        }

        @Override
        public void onDrawingMove(DrawingGesture gesture) {
            events.add("move");
        }

        @Override
        public void onDrawingUp(DrawingGesture gesture) {
            events.add("up");
            ended.add(gesture);
        }

        @Override
        public void onDrawingCancel(DrawingGesture gesture) {
            events.add("cancel");
        }

        @Override
        public void onTransformChanged(Matrix m) {
            matrix.set(m);
        }

        @Override
        public void onArrowClick() {
            events.add("release");
        }
    }
}
