/*
 * Shows one image at a time from a list of Uri strings on a DrawingView with drawing switched off,
 * and pages through the list with two arrow views. The arrows are created lazily inside the
 * content FrameLayout and start fully off-screen. The drawing view reports offsets that slide them
 * in from the edges, and an arrow becomes activated only when it is fully docked at its edge. A
 * click then moves to the previous or next image only if that arrow is docked and a neighbour
 * exists. The list and the current index survive re-creation through saved state, and the gesture
 * callbacks only log.
 */
package com.rentevio.screenrecorder;

import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.DrawingListener;
import com.rentevio.drawing.model.DrawingGesture;
import com.rentevio.drawing.model.StrokePoint;
import com.rentevio.drawing.util.DensityUtils;
import com.rentevio.common.launcher.FileNameUtils;

import java.util.List;

public class PhotoViewerFragment extends Fragment implements DrawingListener {
    private DrawingView drawingView;
    private FrameLayout contentLayout;
    private ImageView prevArrow, nextArrow;
    private String[] urls;
    private int index;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        contentLayout = (FrameLayout) v.findViewById(R.id.content);
        drawingView = (DrawingView) v.findViewById(R.id.drawingView);
        drawingView.setOnDrawingStateListener(this);
        drawingView.setDrawingEnabled(false);

        Bundle args = getArguments();

        if (args != null) {
            if (savedInstanceState != null) {
                urls = savedInstanceState.getStringArray("urls");
                // The restore path skips the checks below; saved state is read only when arguments
                // were also supplied.
                index = savedInstanceState.getInt("index", -1);
            } else {
                // args 中存放的路径要是 Uri 才行
                urls = args.getStringArray("urls");
                // 该参数值可能有误，需要额外判断
                index = args.getInt("index", -1);

                // 判断参数并酌情处理
                if (urls == null || urls.length <= 0) {
                    // An empty or missing list clears the state, and -1 marks "nothing to show".
                    // For example, 3 urls with index 5 fall through to index 0.
                    urls = null;
                    index = -1;
                } else if (index < 0 || index >= urls.length) {
                    index = 0;
                }
            }

            // 显示图片
            if (urls != null && index != -1) {
                drawingView.setImageURI(Uri.parse(urls[index]));
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // urls may be null here; the null array is stored and read back as null.
        outState.putStringArray("urls", urls);
        outState.putInt("index", index);
    }

    /**
     * @return 有没有上一张
     */
    private boolean hasPrevious() {
        // With 3 urls, index 0 gives false here while hasNext gives true; index 2 gives the
        // reverse.
        return urls != null && index > 0;
    }

    /**
     * @return 有没有下一张
     */
    private boolean hasNext() {
        return urls != null && index < (urls.length - 1);
    }

    /**
     * 显示上一张
     */
    private void showPrevious() {
        drawingView.reset();
        // The pre-decrement moves index before it is used, so urls[index] is the newly shown
        // image. Callers must check hasPrevious first, or the index leaves the array.
        drawingView.setImageURI(Uri.parse(urls[--index]));
    }

    /**
     * 显示下一张
     */
    private void showNext() {
        drawingView.reset();
        // Same pattern as showPrevious; callers must check hasNext first.
        drawingView.setImageURI(Uri.parse(urls[++index]));
    }

    @Override
    public void updateArrowVisibility() {
        // INVISIBLE keeps the arrows in the layout, so their margins keep updating. The first call
        // here also creates and adds both arrows.
        getPrevArrow().setVisibility(hasPrevious() ? View.VISIBLE : View.INVISIBLE);
        getNextArrow().setVisibility(hasNext() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 获取左箭头视图。首次获取时会将其添加到布局中
     */
    private View getPrevArrow() {
        if (prevArrow == null) {
            Context context = contentLayout.getContext();
            // The arrow is a 48dp square with 8dp inner padding, converted to whole pixels.
            int size = Math.round(DensityUtils.dpToPx(48));
            int padding = Math.round(DensityUtils.dpToPx(8));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.leftMargin = -size; // 设置成负数，隐藏左箭头

            prevArrow = new ImageView(context);
            prevArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            prevArrow.setImageDrawable(FileNameUtils.getTintedDrawable(
                    context, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            prevArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            prevArrow.setPadding(padding, padding, padding, padding);
            prevArrow.setLayoutParams(params);


            // The arrow is added only once; later calls return the cached view.
            contentLayout.addView(prevArrow);
        }
        return prevArrow;
    }

    /**
     * 获取右箭头视图。首次获取时会将其添加到布局中
     */
    private View getNextArrow() {
        if (nextArrow == null) {
            Context context = contentLayout.getContext();
            int size = Math.round(DensityUtils.dpToPx(48));
            int padding = Math.round(DensityUtils.dpToPx(8));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.rightMargin = -size; // 设置成负数，隐藏右箭头

            nextArrow = new ImageView(context);
            nextArrow.setBackgroundResource(R.drawable.bg_photo_wall_arrow);
            nextArrow.setImageDrawable(FileNameUtils.getTintedDrawable(
                    context, R.mipmap.ic_photo_wall_arrow, R.color.photo_wall_arrow));
            nextArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            nextArrow.setPadding(padding, padding, padding, padding);
            nextArrow.setLayoutParams(params);
            // One icon serves both arrows; turning it 180 degrees makes it point the other way.
            nextArrow.setRotation(180);

            contentLayout.addView(nextArrow);
        }
        return nextArrow;
    }

    @Override
    public void updatePrevArrowPosition(int offset) {
        View v = getPrevArrow();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

        // Worked example with a width of 144px: offset 0 gives margin -144, fully hidden. Offset
        // 100 gives -44, partly shown. Offset 200 gives min(56, 0) = 0, docked and activated. Any
        // offset at or above the width docks it.
        params.leftMargin = Math.min(offset - params.width, 0);
        v.setActivated(params.leftMargin == 0);

        // The changed params are set back on the view so the new margin is applied.
        v.setLayoutParams(params);
    }

    @Override
    public void updateNextArrowPosition(int offset) {
        View v = getNextArrow();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

        // The right arrow mirrors the left one; a zero right margin marks it as docked.
        params.rightMargin = Math.min(offset - params.width, 0);
        v.setActivated(params.rightMargin == 0);

        v.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared so the view no longer calls back into this fragment after its
        // view is gone.
        drawingView.setOnDrawingStateListener(null);
    }

    @Override
    public void onDrawingDown(DrawingGesture gesture) {
        // 自己调试
        List<StrokePoint> points = gesture.getStroke().getPoints();
        // Takes the newest point of the stroke; a stroke with no points would throw here.
        StrokePoint point = points.get(points.size() - 1);
        Log.e("down " + gesture.getPointerId(), point.toString());
    }

    @Override
    public void onDrawingMove(DrawingGesture gesture) {
        // 自己调试
        List<StrokePoint> points = gesture.getStroke().getPoints();
        StrokePoint point = points.get(points.size() - 1);
        Log.e("move " + gesture.getPointerId(), point.toString());
    }

    @Override
    public void onDrawingUp(DrawingGesture gesture) {
        // 自己调试
        List<StrokePoint> points = gesture.getStroke().getPoints();
        StrokePoint point = points.get(points.size() - 1);
        Log.e("up " + gesture.getPointerId(), point.toString());
    }

    @Override
    public void onDrawingCancel(DrawingGesture gesture) {
        // 自己调试
        List<StrokePoint> points = gesture.getStroke().getPoints();
        StrokePoint point = points.get(points.size() - 1);
        Log.e("cancelled " + gesture.getPointerId(), "----");
    }

    @Override
    public void onTransformChanged(Matrix m) {
    }

    @Override
    public void onArrowClick() {
        // 仅当箭头已经停靠到了边缘的时候才触发点击事件
        // 显示上一张或者下一张
        if (getPrevArrow().isActivated() && hasPrevious()) {
            showPrevious();
        } else if (getNextArrow().isActivated() && hasNext()) {
            showNext();
        }
    }
}
