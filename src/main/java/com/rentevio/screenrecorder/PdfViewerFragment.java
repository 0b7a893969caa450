/*
 * Shows a local PDF file in a swipeable view with a page slider and a "page / count" label, and
 * remembers the last page for each file. The Uri comes from saved state after re-creation,
 * otherwise from the "data_uri" argument, and only "file" Uris are opened. The page is stored in
 * private SharedPreferences under the Uri's hash code plus ":page". It is written on pause and on
 * state save, and read back as the default page on the next load. Page-change callbacks from the
 * view drive the slider and label, while user slider moves call jumpTo on the view.
 */
package com.rentevio.screenrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class PdfViewerFragment extends Fragment implements com.joanzapata.pdfview.listener.OnPageChangeListener {
    private SeekBar pageSlider;
    private SharedPreferences prefs;
    private TextView pageNumber;
    private PDFView pdfView;
    private View controlsLayout;
    private Uri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preferences file is named after the class, so every instance of this fragment shares
        // one page store, kept apart only by the per-Uri key.
        prefs = getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        View v = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        pdfView = (PDFView) v.findViewById(R.id.pdfView);
        controlsLayout = v.findViewById(R.id.controlsLayout);
        pageSlider = (SeekBar) v.findViewById(R.id.pageSlider);
        pageNumber = (TextView) v.findViewById(R.id.pageNumber);

        Bundle dataBundle = getArguments();

        // Saved state takes priority: after re-creation only the "uri" entry is read, and the
        // arguments are not consulted.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
        } else if (dataBundle != null) {
            uri = dataBundle.getParcelable("data_uri");
        }

        if (uri != null && "file".equals(uri.getScheme())) {
            // The stored value is the 1-based page number, which the view's default page also
            // takes, so reopening shows the same page; a missing key gives 0, the first page.
            int page = prefs.getInt(uri.hashCode() + ":page", 0);

            pdfView.fromFile(new File(uri.getPath()))
                    .enableSwipe(true)
                    .defaultPage(page)
                    .onPageChange(this)
                    .load();

            // The slider is wired only when a file was loaded; for any other scheme it stays idle.
            pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        pdfView.jumpTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    pdfView.jumpTo(seekBar.getProgress());
                }
            });
        }

        return v;
    }

    private int getPageCount() {
        return pdfView.getPageCount();
    }

    private int getCurrentPageNumber() {
        return pdfView.getCurrentPage() + 1;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uri != null && pdfView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously, so the page is stored before the fragment leaves the
            // foreground.
            editor.putInt(uri.hashCode() + ":page", getCurrentPageNumber());
            editor.commit();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The max is refreshed from the view on every page callback, so the slider range follows
        // the loaded document's page count.
        pageSlider.setMax(getPageCount());
        pageSlider.setProgress(page);
        pageNumber.setText(String.format("%s / %s", page, pageCount));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (uri != null && pdfView != null) {
            outState.putParcelable("uri", uri);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(uri.hashCode() + ":page", getCurrentPageNumber());
            editor.commit();
        }
    }

    @Override
    public void onDestroyView() {
        pageSlider.setOnSeekBarChangeListener(null);
        super.onDestroyView();
    }
}
