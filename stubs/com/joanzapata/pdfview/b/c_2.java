// Stand-in for android-pdfview's page-change listener (listener.OnPageChangeListener), which no
// registry serves.
package com.joanzapata.pdfview.b;

public interface c_2 {
    /** The shown page changed; page is 1-based. */
    void b(int page, int pageCount);
}
