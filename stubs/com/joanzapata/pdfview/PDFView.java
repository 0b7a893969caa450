// Stand-in for android-pdfview's PDFView, which no registry serves. It is no renderer: it opens the
// file, counts its pages from the PDF's page objects, keeps the current page, jumps, turns pages by
// swiping, reports page changes and draws the page number in place of the page.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private File file;
    private int pageCount;
    private int currentPage;
    private boolean swipe;
    private OnPageChangeListener listener;
    private float downX;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    /** Starts the configuration of a file to show. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Shows the given 1-based page. */
    public void jumpTo(int page) {
        if (pageCount == 0) return;
        currentPage = Math.max(1, Math.min(page, pageCount)) - 1;
        invalidate();
        if (listener != null) listener.onPageChanged(currentPage + 1, pageCount);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** @return the shown page, 0-based */
    public int getCurrentPage() {
        return currentPage;
    }

    private static int countPages(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            Matcher m = PAGE.matcher(new String(data, 0, n, "ISO-8859-1"));
            int count = 0;
            while (m.find()) count++;
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipe) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > getWidth() / 4f) jumpTo(currentPage + (dx < 0 ? 2 : 0));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (file == null) return;
        paint.setColor(Color.DKGRAY);
        float y = getHeight() / 2f;
        canvas.drawText(file.getName(), getWidth() / 2f, y, paint);
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, y + paint.getTextSize() * 1.5f, paint);
    }

    public class Configurator {
        private final File source;
        private boolean swipeEnabled;
        private int defaultPage = 1;
        private OnPageChangeListener pageListener;

        Configurator(File file) {
            source = file;
        }

        /** Turns pages by swiping. */
        public Configurator enableSwipe(boolean enable) {
            swipeEnabled = enable;
            return this;
        }

        /** The 1-based page shown first. */
        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageListener = listener;
            return this;
        }

        /** Opens the file and shows the first page. */
        public void load() {
            file = source;
            swipe = swipeEnabled;
            listener = pageListener;
            pageCount = countPages(source);
            currentPage = 0;
            jumpTo(defaultPage);
        }
    }
}
