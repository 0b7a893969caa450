package com.rentevio.remote;

/**
 * Told of every tool state change on the big screen: casting, brush, spot, glass and drawing board.
 */
public interface LogListener {
    /**
     * The callbacks come in opened/closed pairs, one pair for each tool.
     */
    void onProjectionStarted(MiracastController controller);

    void onProjectionStopped(MiracastController controller);

    void onBrushOpened(MiracastController controller);

    void onBrushClosed(MiracastController controller);

    void onSpotOpened(MiracastController controller);

    void onSpotClosed(MiracastController controller);

    void onGlassOpened(MiracastController controller);

    void onGlassClosed(MiracastController controller);

    void onDrawingBoardOpened(MiracastController controller);

    void onDrawingBoardClosed(MiracastController controller);
}
