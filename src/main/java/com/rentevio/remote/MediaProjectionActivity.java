/*
 * Asks the system for screen-capture consent once when the activity is created and, if the user
 * grants it, gives the resulting projection to the live session's controller. The activity
 * finishes after any result, whether granted, denied or without data.
 */
package com.rentevio.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the user for screen capture and hands the granted projection to the session, which then
 * starts casting. Shows no view of its own.
 */
public class MediaProjectionActivity extends Activity {
    /**
     * Request code for the screen-capture consent dialog; onActivityResult matches against it.
     */
    private static final int REQUEST_PROJECTION = 1;

    private MediaProjectionManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onActivityResult needs the same manager to turn the result into
        // a projection.
        manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A recreated activity already has a prompt open, so it must not start a second one.
        if (savedInstanceState == null) {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denial or a missing result falls through to finish.
        if (requestCode == REQUEST_PROJECTION && resultCode == RESULT_OK && data != null) {
            final MediaProjection projection = manager.getMediaProjection(resultCode, data);
            final MiracastController control = AppState.getRemoteControl();
            // When no session exists, the projection is not handed on.
            if (projection != null && control != null) {
                control.setProjection(projection);
            }
        }
        finish();
    }
}
