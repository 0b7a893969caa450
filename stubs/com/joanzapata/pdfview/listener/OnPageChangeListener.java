// Stand-in for android-pdfview's page-change listener, which no registry serves.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /** The shown page changed; page is 1-based. */
    void onPageChanged(int page, int pageCount);
}
