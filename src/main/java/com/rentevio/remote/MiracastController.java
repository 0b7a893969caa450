package com.rentevio.remote;

import android.media.projection.MediaProjection;
import android.net.Uri;

import com.evtavia.tcp.MessageChannel;

/**
 * Combined control surface for a cast or remote session. FindServerDialog and FloatingToolbar use
 * isReady, getServerAddress, getName, setName, setPassword, reset, isCasting, isStreaming and
 * stopCasting.
 */
public interface MiracastController extends MessageChannel, ProjectionControl, PlaybackControl, ScreenControl {
    void stopCasting();

    int getVolume();

    void pauseCasting();

    void resumeCasting();

    String getServerAddress();

    void setProjection(MediaProjection projection);

    void setName(String name);

    void setUri(Uri uri);

    void setSources(Uri[] sources, Uri destination);

    void setEnabled(boolean enabled);

    void setBrushColor(int color);

    void setBrushListener(BrushListener listener);

    void setSink(RemoteStateListener sink);

    void setDrawingBoardListener(DrawingBoardListener listener);

    void setSessionListener(ForceStopListener listener);

    void setGlassListener(GlassListener listener);

    void setAudioListener(ProjectionListener listener);

    void setActionListener(ReadyListener listener);

    void setEventListener(ScreenListener listener);

    void setSpotListener(SpotListener listener);

    void setLogListener(LogListener listener);

    String getName();

    /**
     * FindServerDialog passes the address taken from a QR code as the password.
     */
    void setPassword(String password);

    void setOutputUri(Uri uri);

    void setBrushSize(int size);

    void removeSink(RemoteStateListener sink);

    boolean isConnected();

    void setInputUri(Uri uri);

    void setVolume(int volume);

    boolean isStreaming();

    void setTargetUri(Uri uri);

    boolean isReady();

    void reset();

    int getWidth();

    int getHeight();

    String getTitle();

    String getSubtitle();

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
