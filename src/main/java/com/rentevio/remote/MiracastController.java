/*
 * Declares the controller the remote UI gets from AppState.getRemoteControl(). It combines the
 * message channel with slide, playback and recording control, and adds casting, server connection,
 * media opening, brush, spotlight, glass, drawing board, volume and microphone controls. Other
 * parts hook in through the listener setters.
 */
package com.rentevio.remote;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.evtavia.tcp.MessageChannel;

/**
 * Combined control surface for a cast or remote session. FindServerDialog and FloatingToolbar use
 * isReady, getServerAddress, getName, connectTo, connectReportingFailure, reset, isCasting,
 * isVersion5x and toggleCasting.
 */
public interface MiracastController extends MessageChannel, ProjectionControl, PlaybackControl, ScreenControl {
    /**
     * FloatingToolbar calls this on every cast button click; when isCasting is true it first
     * brings the app's launch activity to the front.
     */
    void toggleCasting();

    int getVolume();

    void startMicPlayback();

    void stopMicPlayback();

    /**
     * FindServerDialog pairs this with AppState.discoveryPort to build the list entry for the
     * current server.
     */
    String getServerAddress();

    void setProjection(MediaProjection projection);

    /**
     * FindServerDialog calls this at most once per dialog, because its handler ignores later
     * addresses once connecting is set.
     */
    void connectTo(String host);

    void openVideo(Uri uri);

    void openPhotos(Uri[] photos, Uri current);

    void setEnabled(boolean enabled);

    void setBrushColor(int color);

    void setBrushListener(BrushListener listener);

    void setRemoteStateListener(RemoteStateListener listener);

    void setDrawingBoardListener(DrawingBoardListener listener);

    void setForceStopListener(ForceStopListener listener);

    void setGlassListener(GlassListener listener);

    void setProjectionListener(ProjectionListener listener);

    void setActionListener(ReadyListener listener);

    void setEventListener(ScreenListener listener);

    void setSpotListener(SpotListener listener);

    void setLogListener(LogListener listener);

    String getName();

    /**
     * Connects like connectTo, and toasts if that connection fails; FindServerDialog uses it for an
     * address taken from a QR code.
     */
    void connectReportingFailure(String host);

    void openAudio(Uri uri);

    void setBrushSize(int size);

    void setSecondRemoteStateListener(RemoteStateListener listener);

    boolean isAndroidServer();

    void openImage(Uri uri);

    void setVolume(int volume);

    /**
     * While not casting, FloatingToolbar hides its cast button when this returns true.
     */
    boolean isVersion5x();

    void openDocument(Uri uri);

    /**
     * Only when this is true does FindServerDialog add the current server to its list and mark it
     * selected.
     */
    boolean isReady();

    /**
     * Sent by FindServerDialog's WHAT_RESET path, which also blocks later connects from that
     * dialog.
     */
    void reset();

    int getWidth();

    int getHeight();

    String getFtpUrl();

    String getHttpUrl();

    void connect();

    void disconnect();

    boolean isLocked();

    boolean isBrushActive();

    void toggleBrush();

    void unlockScreen();

    int getBrushColor();

    int getBrushSize();

    boolean isSpotActive();

    void resumeSpot();

    void toggleSpot();

    boolean isGlassActive();

    void toggleGlass();

    boolean isDrawingBoardActive();

    void toggleDrawingBoard();

    boolean isCasting();
}
