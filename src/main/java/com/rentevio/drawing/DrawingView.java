/*
 * A zoomable drawing surface built on TransformView that stacks a background ImageView, a
 * container of DrawLayers, a base layer and an eraser indicator, and turns touch callbacks (stroke
 * begin, continue and end, erase, scale) into steps in a Document. Each gesture builds a step that
 * is handed to the layer currently being handled, and finished steps go to StrokeHistory. Undo,
 * redo, clear and reset change the Document and then tear down and rebuild the layer views from
 * its steps, while listeners hear about step events and the undo/redo state. The document,
 * history, brush, image URI and modes survive state saves when auto_save_state is set.
 */
package com.rentevio.drawing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.drawing.brush.ColorBrush;
import com.rentevio.drawing.layer.BaseLayer;
import com.rentevio.drawing.layer.DrawLayer;
import com.rentevio.drawing.layer.Layer;
import com.rentevio.drawing.model.Document;
import com.rentevio.drawing.model.DrawingGesture;
import com.rentevio.drawing.model.DrawingGesture.StepType;
import com.rentevio.drawing.model.StepTransform;
import com.rentevio.drawing.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 涂鸦视图
 */

public class DrawingView extends TransformView {

    /**
     * Receives canUndo and canRedo through notifyStateChanged after each change; may be null.
     */
    private OnStateChangedListener stateListener;
    /**
     * When true, each stroke begun on the base layer gets its own DrawLayer, and a stroke begun on
     * an existing layer moves it instead of drawing.
     */
    private boolean layerEnabled;

    /**
     * Lowest child: shows the loaded image and also holds whatever background this view is given.
     */
    private ImageView backgroundView;
    /**
     * Parent of the DrawLayer views; reloadLayers empties it and rebuildLayers refills it from the
     * document.
     */
    private FrameLayout layerContainer;
    /**
     * Added after layerContainer, so it sits above every DrawLayer; rebuildLayers gives it the
     * steps of hierarchy 0.
     */
    private Layer baseLayer;

    // /////////////////////////////////////////////
    // 涂鸦操作
    // 		1.画笔参数
    // 		2.开始:步骤（笔画撤销/恢复）
    // 		3.移动:步骤（笔画撤销/恢复）+采样
    // ///////////////////////
    // 		4.结束:步骤（笔画撤销/恢复）
    // 	Drawing
    // 		Clear
    // ///////////////////////////////////////////

    private Document document;
    /**
     * Updated alongside the document on every recorded stroke, undo, redo and clear, and used by
     * getCompactTrackData to encode the track.
     */
    private StrokeHistory history;
    /**
     * Brush for new strokes; each Draw step receives brush.copy() rather than this instance.
     */
    private Brush brush;
    /**
     * Last URI passed to loadImage; reloadLayers loads it again and getCompactTrackData includes
     * it.
     */
    private Uri imageUri;

    /**
     * While set, onTouchUp leaves transformation switched off.
     */
    private boolean markMode;

    /**
     * From the auto_save_state attribute; only when true does onSaveInstanceState write a
     * SavedState.
     */
    private boolean autoSaveState;
    /** 正在保存状态时不重新加载图层 */
    private boolean saving;

    /**
     * Each constructor ends with initView; with null attrs the styled attributes fall back to
     * their defaults.
     */
    public DrawingView(Context context) {
        super(context);
        initView(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Created lazily by getEraserView and visible only during an erase gesture.
     */
    private ImageView eraserView;

    public void setOnDrawingStateListener(DrawingListener drawingStateListener) {
        this.drawingListener = drawingStateListener;
    }

    /**
     * Optional; each notify helper checks it for null before calling.
     */
    private DrawingListener drawingListener;

    private void initView(Context context, AttributeSet attrs) {
        setTransformEnabled(true);

        // 从布局文件中获取
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawingView);
        // boundaryDetection and eraserAuto are fields of the superclass; boundaryDetection also
        // decides child clipping below.
        boundaryDetection = a.getBoolean(R.styleable.DrawingView_boundary_detection, true);
        autoSaveState = a.getBoolean(R.styleable.DrawingView_auto_save_state, false);
        eraserAuto = a.getBoolean(R.styleable.DrawingView_eraser_auto, false);
        // Recycled right after reading; the TypedArray must not be used after this.
        a.recycle();

        // Children are added bottom to top: image, draw-layer container, base layer, eraser
        // indicator; once backgroundView exists the setBackground override moves any background
        // onto it.
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(backgroundView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 布局中设置的背景也交给backgroundView
        setBackground(getBackground());

        layerContainer = new FrameLayout(context);
        addView(layerContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        baseLayer = new BaseLayer(context);
        addView((View) baseLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(getEraserView());
        // With boundary detection on, children are clipped to this view's bounds.
        setClipChildren(boundaryDetection);

        // No DrawLayers exist yet, so this leaves baseLayer as the handling layer.
        setHandlingLayer(baseLayer.getLayerHierarchy());

        // 默认步骤：建立文档、记录文档
        document = new Document();
        // Every fresh document starts with one completed Clear step; reset repeats this.
        document.newStep().setType(StepType.Clear).setCompleted(true);
        history = new StrokeHistory(document);

        // 默认画笔
        brush = new ColorBrush(DensityUtils.dpToPx(5), Color.RED);
    }

    /**
     * The notify helpers map view events onto DrawingListener: step added to onDrawingDown,
     * updated to onDrawingMove, ended to onDrawingUp, discarded to onDrawingCancel.
     */
    private void notifyStepAdded(DrawingGesture step) {
        if (drawingListener != null) {
            drawingListener.onDrawingDown(step);
        }
    }

    private void notifyMatrixChanged(Matrix matrix) {
        if (drawingListener != null) {
            drawingListener.onTransformChanged(matrix);
        }
    }

    private void notifyStepUpdated(DrawingGesture step) {
        if (drawingListener != null) {
            drawingListener.onDrawingMove(step);
        }
    }

    /**
     * 添加可涂鸦层
     * @param layerHierarchy
     * @see #removeLayer(int)
     */
    private Layer addLayer(int layerHierarchy) {
        // The layer goes both into layerContainer for display and into layerViews for hit testing
        // and handling; removeLayer undoes both.
        Layer drawLayer = new DrawLayer(getContext(), layerHierarchy);
        layerContainer.addView((View) drawLayer);
        getLayerViews().add(drawLayer);
        return drawLayer;
    }

    private void notifyStepEnded(DrawingGesture step) {
        if (drawingListener != null) {
            drawingListener.onDrawingUp(step);
        }
    }

    private void notifyStepDiscarded(DrawingGesture step) {
        if (drawingListener != null) {
            drawingListener.onDrawingCancel(step);
        }
    }

    /**
     * 删除可涂鸦层
     * @param layerHierarchy
     * @see #addLayer(int)
     */
    private void removeLayer(int layerHierarchy) {
        // Removes only the first layer with this hierarchy, breaking out as soon as the list has
        // been changed; no match changes nothing.
        List<Layer> layerViews = getLayerViews();
        for (Layer layer : layerViews) {
            if (layer.getLayerHierarchy() == layerHierarchy) {
                layerContainer.removeView((View) layer);
                layerViews.remove(layer);
                break;
            }
        }
    }

    /**
     * 获取指定层的笔画步骤
     * @param layerHierarchy
     * @return
     */
    private List<DrawingGesture> getStepsOfLayer(int layerHierarchy) {
        // Keeps document order; returns an empty list when no step is on that hierarchy.
        List<DrawingGesture> steps = new ArrayList<DrawingGesture>();
        for (DrawingGesture drawingGesture : this.document.getSteps()) {
            if (drawingGesture.getStep().getLayerHierarchy() == layerHierarchy) {
                steps.add(drawingGesture);
            }
        }
        return steps;
    }

    /**
     * Overscroll offsets are forwarded as arrow positions: left to the previous arrow, right to
     * the next one.
     */
    private void notifyOverscrollLeft(int offset) {
        if (drawingListener != null) {
            drawingListener.updatePrevArrowPosition(offset);
        }
    }

    private void notifyOverscrollRight(int offset) {
        if (drawingListener != null) {
            drawingListener.updateNextArrowPosition(offset);
        }
    }

    /**
     * 初始化橡皮擦指示器
     * @return
     */
    private View getEraserView() {
        // Built once, GONE and WRAP_CONTENT at first; onEraseBegin sets its real size.
        if (eraserView == null) {
            eraserView = new ImageView(getContext());
            eraserView.setBackgroundResource(R.drawable.drawing_layer_eraser);
            eraserView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            eraserView.setVisibility(View.GONE);
        }
        return eraserView;
    }

    /**
     * Layer that receives the current gesture's step; setHandlingLayer falls back to baseLayer.
     */
    private Layer handlingLayer;

    private Layer getHandlingLayer() {
        return handlingLayer;
    }

    /**
     * Skipped while saving is set; otherwise waits 100 ms, then either retries or reloads and
     * rebuilds all layers from the document.
     */
    private void layoutWhenReady() {
        if (saving) {
            return;
        }
        getHandler().postDelayed(new Runnable() {
            public void run() {
                final View baseView = (View) baseLayer;
                // A zero width or height means layout is not done yet, so it posts itself again
                // and keeps retrying until both are positive.
                if (baseView.getWidth() <= 0 || baseView.getHeight() <= 0) {
                    layoutWhenReady();
                } else {
                    reloadLayers();
                    rebuildLayers();
                }
            }
        }, 100);
    }

    /**
     * 重新加载所有层
     * @see #layoutWhenReady()
     */
    private void reloadLayers() {
        // Removes every DrawLayer view and entry and clears baseLayer; the document is untouched,
        // so rebuildLayers can refill them.
        if (layerViews != null && layerViews.size() > 0) {
            layerContainer.removeAllViews();
            layerViews.clear();
        }
        baseLayer.clear();

        // Handling goes back to baseLayer because the previous handling layer has just been
        // removed.
        setImageURI(imageUri);
        setHandlingLayer(baseLayer.getLayerHierarchy());
    }

    /**
     * reload之后，重新添加所有步骤
     */
    private void rebuildLayers() {
        // Groups the document's steps by layer hierarchy, using the hierarchy as list index.
        // Example: steps s0, s1, s2 on hierarchies 0, 2, 0 give [[s0, s2], [], [s1]]; the empty
        // index 1 is skipped.
        int i;
        List<DrawingGesture> allSteps = this.document.getSteps();
        List<List<DrawingGesture>> lists = new ArrayList<List<DrawingGesture>>();
        for (i = 0; i < allSteps.size(); i++) {
            final DrawingGesture docStep = allSteps.get(i);
            while (lists.size() <= docStep.getStep().getLayerHierarchy()) {
                lists.add(new ArrayList<DrawingGesture>());
            }
            lists.get(docStep.getStep().getLayerHierarchy()).add(docStep);
        }
        for (i = 0; i < lists.size(); i++) {
            List<DrawingGesture> stepList = lists.get(i);
            if (stepList.size() == 0) {
                continue;
            }
            // Hierarchy 0 belongs to baseLayer, which takes its steps directly.
            if (i == 0) {
                baseLayer.setSteps(stepList);
                continue;
            }

            final DrawingGesture firstStep = stepList.get(0);
            // Another hierarchy gets a layer only if its first step is a Draw; a list starting
            // with any other type gets none.
            if (firstStep.getType() != StepType.Draw) {
                continue;
            }
            // 重构一个层
            final Layer drawLayer = addLayer(firstStep.getStep().getLayerHierarchy());
            drawLayer.setSteps(stepList);
            // Rebuilt layers take their handle-ability from the current layer mode.
            drawLayer.setCanHandle(isLayerEnabled());
        }

    }

    /**
     * Touch down triggers updateArrowVisibility and touch up triggers onArrowClick.
     */
    private void notifyDrawStart() {
        if (drawingListener != null) {
            drawingListener.updateArrowVisibility();
        }
    }

    private void notifyDrawEnd() {
        if (drawingListener != null) {
            drawingListener.onArrowClick();
        }
    }

    /**
     * Only a DrawLayer with the matching hierarchy is flagged as handling and all others are
     * cleared; with no match, such as baseLayer's own hierarchy, which has no entry in layerViews,
     * handlingLayer stays baseLayer. If several match, the last one wins.
     */
    private void setHandlingLayer(int layerHierarchy) {
        handlingLayer = baseLayer;
        for (Layer layerView : getLayerViews()) {
            final boolean target = (layerView.getLayerHierarchy() == layerHierarchy);
            layerView.setHandling(target);
            if (layerView.isHandling()) {
                handlingLayer = layerView;
            }
        }
    }

    /**
     * Step built by the active stroke or erase gesture; onEraseEnd sets it back to null.
     */
    private DrawingGesture currentStep;

    @Override
    protected void onEraseBegin(float x, float y, float width, float height) {
        // Eraser size is the larger of width and height, capped at 36*4 dp: a 20 by 50 contact
        // gives 50 px unless the cap is smaller.
        final float size = Math.min(Math.max(width, height), DensityUtils.dpToPx(36 * 4));
        currentStep = document.newStep().setType(StepType.Draw);
        // Erasing is recorded as a Draw step whose brush is transparent and marked as an eraser.
        currentStep.setBrush(new ColorBrush(size, Color.TRANSPARENT).setEraser(true));
        currentStep.getStroke().addPoint(x, y);
        setHandlingLayer(currentStep.getStep().getLayerHierarchy());
        getHandlingLayer().setCurrentStep(currentStep);
        notifyStepAdded(currentStep);

        // The indicator is sized to the eraser and centred on the touch point, clamped so X and Y
        // never go below 0: size 40 at x=10 gives X=max(10-20, 0)=0.
        final ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        lp.width = Math.round(size);
        lp.height = Math.round(size);
        getEraserView().setLayoutParams(lp);
        getEraserView().setX(Math.max(x - lp.width / 2, 0));
        getEraserView().setY(Math.max(y - lp.height / 2, 0));
        getEraserView().setVisibility(View.VISIBLE);
    }

    public boolean isLayerEnabled() {
        return layerEnabled;
    }

    @Override
    protected void onStrokeEnd(float x, float y, StrokeMode strokeMode) {
        // Eraser strokes end through onEraseEnd and skip the discard check below.
        if (brush.isEraser()) {
            onEraseEnd(x, y);
            return;
        }

        currentStep.getStroke().addPoint(x, y);
        // Dropped only with fewer than 3 points and either a Transform step or a non-Draw stroke
        // mode. Example: a tap on a layer adds the down and up points, 2 in all, to a Transform
        // step, so it is dropped; a 2-point Draw in Draw mode is kept.
        if (currentStep.getStroke().getPoints().size() < 3
                && (currentStep.getType() == StepType.Transform || strokeMode != StrokeMode.Draw)) {
            // 少于3个点的变换或非绘制操作：丢弃步骤
            document.discardLastStep();
            // A dropped Draw also loses its DrawLayer, then the handling layer is given its
            // hierarchy's remaining document steps.
            if (currentStep.getType() == StepType.Draw) {
                // Remove drawing layer
                removeLayer(getHandlingLayer().getLayerHierarchy());
            }
            getHandlingLayer().setSteps(getStepsOfLayer(getHandlingLayer().getLayerHierarchy()));
        } else {
            // Kept steps are marked completed before being recorded in history.
            currentStep.setCompleted(true);
            getHandlingLayer().setCanHandle(isLayerEnabled());
            getHandlingLayer().setCurrentStep(currentStep);
            // 记录步骤（已完成）
            history.record(currentStep);
        }
        notifyStateChanged();
        // Dropped steps were never marked completed, so isCompleted picks onDrawingCancel for
        // them.
        if (currentStep.isCompleted()) {
            notifyStepEnded(currentStep);
        } else {
            notifyStepDiscarded(currentStep);
        }
    }

    @Override
    protected void onOverscrollLeft(int offset) {
        // These overrides call super first and then pass the value to the listener.
        super.onOverscrollLeft(offset);
        notifyOverscrollLeft(offset);
    }

    @Override
    protected void onMatrixChanged(Matrix matrix) {
        super.onMatrixChanged(matrix);
        notifyMatrixChanged(matrix);
    }

    /**
     * The URI is stored even when null, so reloads and track export use the latest value; null
     * clears the image. A failed load shows the error drawable and makes a tap retry, and a
     * successful load removes that retry.
     */
    public void loadImage(Uri uri, ImageView.ScaleType type) {
        imageUri = uri;
        backgroundView.setScaleType(type);
        if (uri != null) {
            final RequestOptions options =
                    new RequestOptions().error(R.drawable.ic_load_image_error);
            Glide.with(getContext())
                    .load(uri)
                    .apply(options)
                    .into(new DrawableImageViewTarget(backgroundView) {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // imageUri is read when the callback runs, so a retry uses the latest
                            // URI rather than the one that failed.
                            if (imageUri != null) {
                                backgroundView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Try again.
                                        DrawingView.this.setImageURI(imageUri);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            super.onResourceReady(resource, transition);
                            // Setting a click listener makes a view clickable, so clickability is
                            // switched off again explicitly.
                            backgroundView.setOnClickListener(null);
                            backgroundView.setClickable(false);
                        }
                    });
        } else {
            backgroundView.setImageBitmap(null);
        }
    }

    /**
     * 设置画笔
     * @param brush
     * @return
     */
    public boolean setBrush(Brush brush) {
        // Returns false and keeps the old brush while isBusy() is true.
        boolean done = false;
        if (!isBusy()) {
            this.brush = brush;
            done = true;
        }
        return done;
    }

    @Override
    protected void onOverscrollRight(int offset) {
        super.onOverscrollRight(offset);
        notifyOverscrollRight(offset);
    }

    @Override
    protected void onTouchDown(float x, float y) {
        // Each touch starts on baseLayer. With layers present and transformation on, any
        // handle-able layer whose current step contains the point becomes the handling layer and
        // the view switches to manual draw mode, so onStrokeBegin builds a Transform step for it
        // when layer mode is on; the last such layer in layerViews wins.
        super.onTouchDown(x, y);
        // 触摸按下之后是否判断当前位置在某层中
        notifyDrawStart();
        setHandlingLayer(baseLayer.getLayerHierarchy());

        List<Layer> layerViews = getLayerViews();
        if (layerViews.size() > 0 && isTransformEnabled()) {
            for (Layer layer : layerViews) {
                if (layer.canHandle()) {
                    final DrawingGesture currentDrawingStep = layer.getCurrentDrawingStep();
                    if (currentDrawingStep.getStep().contains(x, y)) {
                        setHandlingLayer(layer.getLayerHierarchy());
                        // 设置DrawingView触摸模式为手动
                        setTransformEnabled(false);
                        // 切换到绘制模式
                        setOperationMode(OperationMode.DRAW);
                    }
                }
            }
        }
    }

    @Override
    protected void onTouchUp() {
        // Transformation comes back unless mark mode is on, and the operation mode returns to
        // automatic.
        super.onTouchUp();
        // 触摸抬起之后
        setTransformEnabled(!markMode);
        setOperationMode(OperationMode.AUTO);
        notifyDrawEnd();
    }

    @Override
    protected void onEraseContinue(float x, float y) {
        // Adds the point, repaints through the handling layer and moves the indicator with the
        // same clamped centring as onEraseBegin.
        currentStep.getStroke().addPoint(x, y);
        getHandlingLayer().setCurrentStep(currentStep);
        notifyStepUpdated(currentStep);

        final ViewGroup.LayoutParams lp = getEraserView().getLayoutParams();
        getEraserView().setX(Math.max(x - lp.width / 2, 0));
        getEraserView().setY(Math.max(y - lp.height / 2, 0));
    }

    @Override
    protected void onEraseEnd(float x, float y) {
        // Erase steps are only completed here, and go to history through update, where ordinary
        // strokes use record.
        currentStep.getStroke().addPoint(x, y);
        currentStep.setCompleted(true);
        getHandlingLayer().setCurrentStep(currentStep);
        notifyStateChanged();
        notifyStepEnded(currentStep);

        getEraserView().setVisibility(View.GONE);
        history.update(currentStep);
        currentStep = null;
    }

    @Override
    protected void onStrokeBegin(float x, float y) {
        // Four cases: eraser brush, sized by the brush; layer mode on a DrawLayer, which starts a
        // Transform step on that layer; layer mode on the base layer, which starts a Draw step on
        // a new hierarchy plus a DrawLayer for it; otherwise a plain Draw step.
        if (brush.isEraser()) {
            onEraseBegin(x, y, brush.getSize(), brush.getSize());
        } else {
            if (isLayerEnabled()) {
                if (getHandlingLayer().getLayerHierarchy() != 0) {
                    // The layer's current transform is reused and its bounds at touch down are
                    // kept; onStrokeContinue offsets a copy of them by the finger's travel.
                    final StepTransform transform = getHandlingLayer().getCurrentDrawingStep().getStep().getTransform();
                    currentStep = document.newStepOnLayer(getHandlingLayer().getLayerHierarchy()).setType(StepType.Transform)
                            .setTransform(transform);
                    originalBounds = transform.getBounds();
                    transformBounds = new RectF(originalBounds);
                    downX = x;
                    downY = y;
                } else {
                    // 创建笔画步骤
                    currentStep = document.newLayerStep().setType(StepType.Draw)
                            .setBrush(brush.copy());
                    // 添加图层
                    addLayer(currentStep.getStep().getLayerHierarchy());
                    // 通知哪一层是被创建的
                    notifyLayerCreated();
                }
            } else {
                // Without layer mode the stroke is a Draw step on whatever hierarchy newStep
                // assigns, and no layer is added.
                currentStep = document.newStep().setType(StepType.Draw).setBrush(brush.copy());
            }
            // 添加点到笔画
            currentStep.getStroke().addPoint(x, y);
            // 设置当前手势所属层的索引
            setHandlingLayer(currentStep.getStep().getLayerHierarchy());
            // 设置手势步骤
            getHandlingLayer().setCurrentStep(currentStep);
            // 通知步骤添加
            notifyStepAdded(currentStep);
        }
    }

    /**
     * Undo
     */
    public void undo() {
        // The document changes first because rebuildLayers reads it; then all layer views are
        // rebuilt, listeners get the new undo/redo state, and history follows.
        if (!isBusy()) {
            this.document.undo();
            reloadLayers();
            rebuildLayers();
            notifyStateChanged();
            history.undo();
        }
    }

    /**
     * 标识原始的坐标
     */
    private RectF originalBounds;
    /**
     * 平移后的边界
     */
    private RectF transformBounds;
    private float downX;
    private float downY;

    @Override
    protected void onStrokeContinue(float x, float y) {

        if (brush.isEraser()) {
            onEraseContinue(x, y);
            return;
        }

        currentStep.getStroke().addPoint(x, y);
        if (currentStep.getType() == StepType.Transform) {
            // Bounds are recomputed from the touch-down bounds plus the rounded total travel, not
            // accumulated per move: down at (100,100) and now at (130.6,90.2) give an offset of
            // (31,-10).
            transformBounds.set(originalBounds);
            transformBounds.offset(Math.round(x - downX), Math.round(y - downY));
            currentStep.getStep().setBounds(transformBounds);
        }
        getHandlingLayer().setCurrentStep(currentStep);
        notifyStepUpdated(currentStep);
    }

    public Brush getBrush() {
        return brush;
    }

    /**
     * 获取压缩版的笔迹轨迹数据
     * @return 压缩后的数据
     */
    public byte[] getCompactTrackData() {
        // Returns null until the view has a size. The background colour is used only when it is a
        // ColorDrawable, otherwise transparent, and a null imageUri is passed as the string "null"
        // by String.valueOf.
        byte[] data = null;
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            int bgColor = Color.TRANSPARENT;
            Drawable bg = backgroundView.getBackground();
            if (bg != null && bg instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) bg).getColor();
            }
            data = history.encodeTrack(width, height,
                    bgColor, String.valueOf(imageUri));
        }
        return data;
    }

    /**
     * Created lazily by getLayerViews; holds DrawLayers only, never baseLayer.
     */
    private List<Layer> layerViews;

    public List<Layer> getLayerViews() {
        if (layerViews == null) {
            layerViews = new ArrayList<Layer>();
        }
        return layerViews;
    }

    /**
     * 重做（撤消的重做）
     */
    public void redo() {
        // Same order as undo: document, views, listeners, then history.
        if (!isBusy()) {
            this.document.redo();
            reloadLayers();
            rebuildLayers();
            notifyStateChanged();
            history.redo();
        }
    }

    /**
     * 清屏
     */
    public void clear() {
        if (!isBusy()) {
            // Appends a completed Clear step instead of removing earlier steps, then empties the
            // views without rebuilding them.
            document.newStep().setType(StepType.Clear).setCompleted(true);
            reloadLayers();
            notifyStateChanged();
            history.clear();
        }
    }

    /**
     * 重置整个文档，包括清空操作历史
     */
    public void reset() {
        if (!isBusy()) {
            // Replaces document and history outright and forgets the image; unlike clear it also
            // calls notifyReset.
            document = new Document();
            document.newStep().setType(StepType.Clear).setCompleted(true);
            history = new StrokeHistory(document);
            imageUri = null;
            reloadLayers();
            notifyStateChanged();
            notifyReset();
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener stateListener) {
        this.stateListener = stateListener;
    }

    public void notifyStateChanged() {
        if (stateListener != null) {
            // Undo and redo availability both come from the document, not the history.
            stateListener.onStateChanged(this, document.canUndo(), document.canRedo());
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState restores the drawing; the layers are not rebuilt here but by
        // layoutWhenReady once the view has a size.
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            history = ss.getHistory();
            document = ss.getDocument();
            imageUri = ss.getImageUri();
            brush = ss.getBrush();
            setMarkeMode(ss.isMarkMode());
            setLayerEnabled(ss.isLayerEnabled());
            notifyStateChanged();
        } else {
            super.onRestoreInstanceState(state);
        }
        // Cleared on both paths so later size changes rebuild the layers again.
        saving = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stops layoutWhenReady from rebuilding layers while state is being saved, and only then,
        // so a view shown again without being re-created still rebuilds on size changes.
        saving = true;

        Parcelable superState = super.onSaveInstanceState();
        saving = false;
        // Without auto_save_state only the superclass state is kept and the drawing is not saved.
        if (autoSaveState) {
            return new SavedState(superState, history, document,
                    brush, imageUri, markMode, layerEnabled);
        }

        return superState;
    }

    /**
     * Transform step for the pinch in progress; onScaleEnd clears it so the next pinch starts a
     * new step.
     */
    private DrawingGesture scaleStep;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // 立即缩放图层
        if (getHandlingLayer().getLayerHierarchy() != 0
                && getHandlingLayer().getCurrentDrawingStep() != null) {
            // 作为一个步骤处理
            if (scaleStep == null) {
                // The first callback of a pinch only creates a completed Transform step from the
                // layer's current transform, setting a scale of -1 to 1; each later callback
                // multiplies the step's scale by its factor, so factors 1.1 then 1.2 take 1 to
                // 1.32.
                final StepTransform transform = getHandlingLayer()
                        .getCurrentDrawingStep().getStep().getTransform();
                scaleStep = document
                        .newStepOnLayer(getHandlingLayer().getLayerHierarchy())
                        .setType(StepType.Transform).setTransform(transform)
                        .setCompleted(true);
                if (transform.getScale() == -1) {
                    transform.setScale(1);
                }
            } else {
                scaleStep.getStep().setScale(
                        scaleStep.getStep().getScale() * detector.getScaleFactor());
            }
            getHandlingLayer().setCurrentStep(scaleStep);
        }
        // The superclass gets every scale event, whether a layer was scaled or not.
        return super.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        scaleStep = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are ignored; any real size starts a delayed reload and rebuild.
        if (w > 0 && h > 0) {
            layoutWhenReady();
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // The view's own background is cleared and handed to backgroundView so it sits beneath
        // the layers; one set by the base constructor stays until initView hands it on.
        super.setBackground(backgroundView == null ? background : null);
        if (backgroundView != null) {
            backgroundView.setBackground(background);
        }
    }


    @Override
    public void setBackgroundColor(int color) {
        // Like setBackground, the colour and resource setters clear this view's own background and
        // style backgroundView instead.
        super.setBackground(null);
        backgroundView.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackground(null);
        backgroundView.setBackgroundResource(resid);
    }

    public void setImageURI(Uri uri) {
        // Keeps backgroundView's current scale type.
        loadImage(uri, backgroundView.getScaleType());
    }

    public void setLayerEnabled(boolean layerEnabled) {
        // Existing DrawLayers stop being handling and follow the new flag for handle-ability;
        // layers built later take it in rebuildLayers and onStrokeEnd.
        this.layerEnabled = layerEnabled;
        List<Layer> layerViews = getLayerViews();
        for (Layer layer : layerViews) {
            layer.setHandling(false);
            layer.setCanHandle(layerEnabled);
        }
    }

    public void setMarkeMode(boolean markMode) {
        // Transformation is switched off at once, and onTouchUp keeps it off after each touch.
        this.markMode = markMode;
        this.setTransformEnabled(!markMode);
    }
}
