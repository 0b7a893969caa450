package com.rentevio.screenrecorder;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The screen recorder's interface, bound with the action
 * "com.rentevio.screenrecorder.ScreenRecorderService". The service runs in the app's process, so
 * the binder it returns is its Stub itself.
 */
public interface RecorderService extends IInterface {
    /**
     * Must be the same string in attachInterface and queryLocalInterface, or asInterface returns
     * null.
     */
    String DESCRIPTOR = "com.rentevio.screenrecorder.RecorderService";

    /** The recorder's UI became visible again while recording. */
    void onShow() throws RemoteException;

    /** The recorder's UI was hidden while recording. */
    void onHide() throws RemoteException;

    /** @return the recorded time in milliseconds, pauses left out */
    long getDuration() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isRecording() throws RemoteException;

    /** Starts recording, or resumes it when paused. */
    void startRecording() throws RemoteException;

    void pauseRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    /** The part of the screen to record, in screen coordinates. */
    void setCaptureRect(Rect rect) throws RemoteException;

    /** @return the file Uri of the last recording, or null */
    Uri getOutputUri() throws RemoteException;

    /**
     * Has no onTransact, so calls work only within the same process.
     */
    abstract class Stub extends Binder implements RecorderService {
        public Stub() {
            // Registers this object so queryLocalInterface with DESCRIPTOR returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static RecorderService asInterface(IBinder obj) {
            // A binder from another process gives null here, because a proxy has no local
            // interface.
            return obj == null ? null : (RecorderService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
