/*
 * Exposes the cast controller to other apps through the IExternalController AIDL interface and
 * reports controller events back through client-supplied callbacks. Query methods read
 * MiracastController state directly on the binder thread that receives the call, while each
 * command is posted to the App handler and looks up the controller only when it runs. Paired
 * commands such as lock and unlock check the current state first and call a toggle only when the
 * state differs, so repeating a command leaves the state unchanged. ControlListener is attached to
 * the controller once it is ready and forwards attach, detach and tool open/close events to the
 * stored client callbacks. Unbinding stops the binder, which drops those callbacks and detaches
 * the listeners, and destroying the service resets the controller.
 */
package com.rentevio.smartclass.teacher;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.rentevio.remote.AppState;
import com.rentevio.remote.LogListener;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.RemoteStateListener;
import com.rentevio.ik.filebrowser.FileUtils;
import com.rentevio.ik.aidl.IConnectionStateListener;
import com.rentevio.ik.aidl.IExternalController;
import com.rentevio.ik.aidl.IToolsStateListener;

public class ExternalControlService extends Service {

    /**
     * Created lazily by onBind and dropped by onUnbind; a later onBind call builds a new one.
     */
    private RemoteBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        // Repeated binds while the binder exists receive the same instance and so share its
        // callbacks.
        if (binder == null) binder = new RemoteBinder();
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is reset when the service is destroyed, regardless of whether a client is
        // still listening.
        final MiracastController remoteControl = AppState.getRemoteControl();
        if (remoteControl != null) remoteControl.reset();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (binder != null) {
            // stop detaches this binder's listener from the controller so no events are sent to a
            // client that has gone.
            binder.stop();
            binder = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Each command posts work to the handler and returns at once, so the client gets no result or
     * error; the state queries can therefore lag behind commands still queued.
     */
    private class RemoteBinder extends IExternalController.ExternalControllerStub {

        /**
         * Runnables posted here run one after another on the handler's thread rather than on the
         * binder thread the IPC call came in on.
         */
        private final Handler handler = App.getHandler();
        /**
         * One listener per binder carries both client callbacks; it is registered as the
         * controller's second state listener and as its log listener.
         */
        private final ControlListener callback = new ControlListener();

        RemoteBinder() {
            // Registers with AppState so the listener is attached whenever a controller becomes
            // ready.
            AppState.addRemoteStateCallback(new AppState.RemoteStateCallback() {
                @Override
                public void onRemoteReady(MiracastController controller) {
                    controller.setSecondRemoteStateListener(callback);
                    controller.setLogListener(callback);
                }
            });
        }

        @Override
        public void addConnectionStateListener(IConnectionStateListener callback) {
            // Replaces any earlier listener, so only the most recent client callback receives
            // connection events.
            this.callback.connectionCallback = callback;
        }

        @Override
        public void addToolsStateListener(IToolsStateListener callback) {
            this.callback.toolsCallback = callback;
        }

        @Override
        public void sendMessage(final String message) {
            // The message is handed to connectTo unchanged; nothing happens if no controller
            // exists when the runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.connectTo(message);
                    }
                }
            });
        }

        @Override
        public boolean isActive() {
            // Read on the binder thread without going through the handler; false when no
            // controller exists.
            final MiracastController remoteControl = AppState.getRemoteControl();
            return remoteControl != null && remoteControl.isReady();
        }

        @Override
        public void disconnect() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null) {
                        remoteControl.reset();
                    }
                }
            });
        }

        @Override
        public void sendCommand(final String path) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    // A null path is ignored.
                    if (remoteControl != null && path != null) {
                        // Route the path by its file extension
                        final String ext = FileUtils.getExtension(path);
                        // The extension is matched against the image, video and audio lists in
                        // that order; anything matching none of them, including a path without an
                        // extension, is opened as a document.
                        if (FileUtils.contains(FileUtils.IMAGE_EXTENSIONS, ext)) {
                            remoteControl.openImage(Uri.parse(path));
                        } else if (FileUtils.contains(FileUtils.VIDEO_EXTENSIONS, ext)) {
                            remoteControl.openVideo(Uri.parse(path));
                        } else if (FileUtils.contains(FileUtils.AUDIO_EXTENSIONS, ext)) {
                            remoteControl.openAudio(Uri.parse(path));
                        } else remoteControl.openDocument(Uri.parse(path));
                    }
                }
            });
        }

        @Override
        public boolean isLocked() {
            // Locked state is reported as the controller's casting state; lock and unlock toggle
            // casting only when it differs from the requested state.
            final MiracastController remoteControl = AppState.getRemoteControl();
            return remoteControl != null && remoteControl.isCasting();
        }

        @Override
        public void lock() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && !remoteControl.isCasting()) {
                        remoteControl.toggleCasting();
                    }
                }
            });
        }

        @Override
        public void unlock() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && remoteControl.isCasting()) {
                        remoteControl.toggleCasting();
                    }
                }
            });
        }

        @Override
        public boolean isBlanked() {
            // Blanking maps to the drawing board: isBlanked reports it, and blank and unblank
            // toggle it only when needed.
            final MiracastController remoteControl = AppState.getRemoteControl();
            return remoteControl != null && remoteControl.isDrawingBoardActive();
        }

        @Override
        public void blank() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && !remoteControl.isDrawingBoardActive()) {
                        remoteControl.toggleDrawingBoard();
                    }
                }
            });
        }

        @Override
        public void unblank() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && remoteControl.isDrawingBoardActive()) {
                        remoteControl.toggleDrawingBoard();
                    }
                }
            });
        }

        @Override
        public boolean isMonitoring() {
            final MiracastController remoteControl = AppState.getRemoteControl();
            return remoteControl != null && remoteControl.isBrushActive();
        }

        @Override
        public void startMonitoring() {
            // The same state-guarded toggle makes startMonitoring and stopMonitoring idempotent
            // against isBrushActive.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && !remoteControl.isBrushActive()) {
                        remoteControl.toggleBrush();
                    }
                }
            });
        }

        @Override
        public void stopMonitoring() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && remoteControl.isBrushActive()) {
                        remoteControl.toggleBrush();
                    }
                }
            });
        }

        @Override
        public boolean isPaused() {
            final MiracastController remoteControl = AppState.getRemoteControl();
            // Paused state is the glass layer being active.
            return remoteControl != null && remoteControl.isGlassActive();
        }

        @Override
        public void pause() {
            // pause and resume guard toggleGlass with isGlassActive, so each call toggles at most
            // once per state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && !remoteControl.isGlassActive()) {
                        remoteControl.toggleGlass();
                    }
                }
            });
        }

        @Override
        public void resume() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && remoteControl.isGlassActive()) {
                        remoteControl.toggleGlass();
                    }
                }
            });
        }

        @Override
        public boolean isRecording() {
            final MiracastController remoteControl = AppState.getRemoteControl();
            // Recording state is reported as isPlaying, and both start and stop use resumeSpot as
            // the toggle.
            return remoteControl != null && remoteControl.isPlaying();
        }

        @Override
        public void startRecording() {
            // startRecording and stopRecording guard the call on isPlaying, so a call that
            // matches the current state does nothing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && !remoteControl.isPlaying()) {
                        remoteControl.resumeSpot();
                    }
                }
            });
        }

        @Override
        public void stopRecording() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MiracastController remoteControl = AppState.getRemoteControl();
                    if (remoteControl != null && remoteControl.isPlaying()) {
                        remoteControl.resumeSpot();
                    }
                }
            });
        }

        void stop() {
            // Callbacks are cleared first so no event reaches the departing client while the
            // listeners are being removed.
            this.callback.clearCallbacks();
            final MiracastController remoteControl = AppState.getRemoteControl();
            if (remoteControl != null) {
                // Both listener slots on the controller are set to null, removing whatever
                // listener is currently set there.
                remoteControl.setSecondRemoteStateListener(null);
                remoteControl.setLogListener(null);
            }
        }
    }

    /**
     * Each event checks for a registered client callback and reports through it; an unset callback
     * turns the event into a no-op.
     */
    private static class ControlListener implements RemoteStateListener, LogListener {

        /**
         * At most one client callback of each kind; set by the binder and cleared by
         * clearCallbacks.
         */
        private IConnectionStateListener connectionCallback;
        private IToolsStateListener toolsCallback;

        private void clearCallbacks() {
            connectionCallback = null;
            toolsCallback = null;
        }

        @Override
        public void onAttach(MiracastController controller) {
            if (connectionCallback != null) {
                try {
                    connectionCallback.onConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpotOpened(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    // Opening and closing the spot both send the laser visibility, using the
                    // controller's current isCasting value rather than the spot state.
                    toolsCallback.setLaserVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDetach(MiracastController controller) {
            if (connectionCallback != null) {
                try {
                    connectionCallback.onDisconnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpotClosed(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    toolsCallback.setLaserVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProjectionStarted(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    // Projection start and stop drive the timer visibility from the current
                    // isCasting value.
                    toolsCallback.setTimerVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProjectionStopped(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    toolsCallback.setTimerVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGlassOpened(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    // Glass open and close update the highlighter visibility from isCasting.
                    toolsCallback.setHighlighterVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGlassClosed(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    toolsCallback.setHighlighterVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDrawingBoardOpened(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    // Drawing board open and close update the eraser visibility from isCasting.
                    toolsCallback.setEraserVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDrawingBoardClosed(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    toolsCallback.setEraserVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBrushOpened(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    // Brush open and close update the pen visibility from isCasting.
                    toolsCallback.setPenVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBrushClosed(MiracastController controller) {
            if (toolsCallback != null) {
                try {
                    toolsCallback.setPenVisible(controller.isCasting());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
