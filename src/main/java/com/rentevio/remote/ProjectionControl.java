package com.rentevio.remote;

/**
 * Device, volume and listener operations of the projection target.
 */
public interface ProjectionControl {
    void setPptListener(PptListener listener);

    String[] getDevices();

    int getDeviceCount();

    boolean isMuted();

    void refreshDevices();

    void addStateListener(SlideListener listener);

    void setVolume(int volume);
}
