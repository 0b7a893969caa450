package com.rentevio.remote;

/**
 * Told of the slide page URLs and the current one-based page; null pages when cleared.
 */
public interface PptListener {
    /**
     * pageIndex is one-based, so the current page's URL is pages[pageIndex - 1].
     */
    void onPptChanged(String[] pages, int pageIndex);
}
