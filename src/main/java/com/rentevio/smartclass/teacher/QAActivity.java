package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.smartclass.msg.MsgQuizQuestion;
import com.rentevio.smartclass.teacher.album.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Takes a quiz question's picture, from the camera or from the gallery (ImagePicker), and sends
 * it to the class as a MsgQuizQuestion. It shows nothing itself and finishes once the picture is
 * taken or the choice is cancelled.
 */
public class QAActivity extends FragmentActivity {
    public enum QASource {
        Camera, Gallery
    }

    public static final String EXTRA_SOURCE = "source";

    /**
     * The picture is scaled to fit this many pixels on its longer side, which keeps the message
     * well within the transport's 1 MB frame.
     */
    private static final int MAX_SIZE = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new QuestionFragment(), "question").commit();
        }
    }

    /**
     * Reads the picture and sends it; nothing is sent if it cannot be read or no class service is
     * bound.
     */
    void sendQuestion(Uri uri) {
        TeacherButtonListener service = App.getRemoteService();
        if (service == null) return;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bitmap.recycle();
            MsgQuizQuestion msg = new MsgQuizQuestion();
            msg.setData(out.toByteArray());
            service.send(null, msg);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Cannot read " + uri, e);
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    public static class QuestionFragment extends Fragment {
        private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
        private Uri photoUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                photoUri = savedInstanceState.getParcelable("photo");
            } else if (getActivity().getIntent().getSerializableExtra(EXTRA_SOURCE) == QASource.Camera) {
                photoUri = CaptureActivityAnyOrientation.captureImage(this, REQUEST_CAMERA);
                // No camera app, or no folder for the photo: there is nothing to wait for.
                if (photoUri == null) getActivity().finish();
            } else {
                startActivityForResult(new Intent(getActivity(), ImagePicker.class), REQUEST_GALLERY);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable("photo", photoUri);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            QAActivity activity = (QAActivity) getActivity();
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = requestCode == REQUEST_CAMERA ? photoUri : data != null ? data.getData() : null;
                if (uri != null) {
                    activity.sendQuestion(uri);
                }
            }
            activity.finish();
        }
    }
}
