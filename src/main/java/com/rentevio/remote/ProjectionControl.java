package com.rentevio.remote;

/**
 * Slides on the big screen: their page URLs, the current one-based slide, going to a slide, and
 * the listeners.
 */
public interface ProjectionControl {
    void setPptListener(PptListener listener);

    String[] getSlideUrls();

    int getCurrentSlide();

    boolean hasSlides();

    void refreshSlides();

    void setSlideListener(SlideListener listener);

    void gotoSlide(int slide);
}
