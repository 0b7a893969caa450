package com.android.grafika;

import android.hardware.Camera;

/**
 * Camera lookup for the selfie preview.
 */
public class CameraUtils {
    /** @return true when the device has a front (selfie) camera */
    public static boolean hasFrontCamera() {
        return getFrontCameraId() >= 0;
    }

    /** @return the id of the front camera, or -1 */
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return id;
        }
        return -1;
    }
}
