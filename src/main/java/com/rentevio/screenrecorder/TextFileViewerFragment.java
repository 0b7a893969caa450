/*
 * Reads a local text file named by the "data_uri" argument and shows its whole content in one
 * TextView. Only "file" Uris are read.
 */
package com.rentevio.screenrecorder;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.FileUtils;

public class TextFileViewerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text_viewer, container, false);
        TextView textView = (TextView) v.findViewById(R.id.text);

        Bundle dataBundle = getArguments();

        if (dataBundle != null) {
            Uri uri = dataBundle.getParcelable("data_uri");

            // No Uri under the key, a Uri with no scheme or another scheme leaves the text empty.
            if (uri != null && "file".equals(uri.getScheme())) {
                // The Uri's path is handed to the reader as a plain file path.
                String text = FileUtils.readTextFile(uri.getPath());
                // A null result from the reader is shown as empty text instead of being passed to
                // the view.
                textView.setText(text == null ? "" : text);
            }
        }

        return v;
    }
}
