package com.rentevio.drawing.layer;

import com.rentevio.drawing.model.DrawingGesture;

import java.util.List;

/**
 * A view that shows the steps of one layer of a drawing document.
 */
public interface Layer {
    /**
     * @return the layer's number; 0 is the base layer
     */
    int getLayerHierarchy();

    /**
     * Shows nothing until steps are set again.
     */
    void clear();

    /**
     * Shows these steps, the last one becoming the current step.
     */
    void setSteps(List<DrawingGesture> steps);

    /**
     * Controls canHandle(); with false, DrawLayer shows no frame even while handling.
     */
    void setCanHandle(boolean canHandle);

    /**
     * @return whether a touch on the layer's content may select it
     */
    boolean canHandle();

    /**
     * DrawLayer draws its frame only while this and canHandle() are both true.
     */
    void setHandling(boolean handling);

    /**
     * @return whether the layer is the one the touches work on
     */
    boolean isHandling();

    /**
     * Shows a step that is being made; once it is completed it joins the layer's steps.
     */
    void setCurrentStep(DrawingGesture step);

    /**
     * @return the step set last, or null when there is none
     */
    DrawingGesture getCurrentDrawingStep();
}
