/*
 * Gathers image files from three roots, sorts them by modification time and shows them in a
 * three-column grid of square thumbnails that Glide loads. A tap ends the activity with RESULT_OK
 * and that file's Uri. The images list is both the adapter's data and the lookup used on a tap, so
 * a grid position and a list index name the same file.
 */
package com.rentevio.smartclass.teacher.album;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rentevio.remote.AppState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The gallery picker: shows the images of the device's camera and picture folders and of the
 * app's storage folder, newest first. Started for a result, it returns the chosen image as a file
 * Uri in the result intent's data.
 */
public class ImagePicker extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Compared against the lower-cased name, so "IMG_1.JPG" matches ".jpg" as well.
     */
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};
    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depth 3 takes the folder's own files plus files in up to three nested levels of
        // subfolders; folders deeper than that are skipped.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 3);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 3);
        collect(AppState.getStorageDir(), 3);
        // Sorting finishes before the adapter is built, so the grid never reorders; comparing b
        // before a puts the largest lastModified, the newest file, first.
        Collections.sort(images, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Cells are a third of the screen width to match the three columns, e.g. a 1080 px wide
        // screen gives 360 px squares.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell already has its scale type and size; only a new ImageView needs
                // them set.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                }
                Glide.with(view).load(getItem(position)).into(view);
                return view;
            }
        });
        grid.setOnItemClickListener(this);
        setContentView(grid);
    }

    private void collect(File dir, int depth) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which ends that branch without
        // an error.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (depth > 0) collect(f, depth - 1);
            } else if (isImage(f.getName()) && !images.contains(f)) {
                images.add(f);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter shows, so the returned Uri is the tapped
        // thumbnail's file.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(images.get(position))));
        finish();
    }
}
