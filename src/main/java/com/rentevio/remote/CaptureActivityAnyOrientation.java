package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The zxing capture activity, declared with an unlocked orientation, for scanning a big screen's
 * QR code. captureImage starts the camera app for a photo.
 */
public class CaptureActivityAnyOrientation extends com.journeyapps.barcodescanner.CaptureActivity {

    /**
     * Asks the camera app for a photo, delivered to the fragment's onActivityResult with the
     * request code. Returns the file Uri the photo is written to, under the storage folder's
     * "Camera" directory, or null when the folder cannot be made or no camera app answers.
     */
    public static Uri captureImage(Fragment fragment, int requestCode) {
        Context context = fragment.getActivity();
        File dir = new File(AppState.getStorageDir(), "Camera");
        // Returns null before any intent is sent if the folder cannot be made.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // The name has one-second resolution, so two shots in the same second write to the same
        // file.
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        // The authority must match the FileProvider declared in the manifest. The camera app gets
        // a content Uri with write access, not a file path.
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(context.getPackageManager()) == null) return null;
        fragment.startActivityForResult(intent, requestCode);
        // A file Uri for this app's own use, not the content Uri handed to the camera.
        return Uri.fromFile(file);
    }
}
