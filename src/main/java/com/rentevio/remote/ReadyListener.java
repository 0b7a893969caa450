/*
 * Single callback interface; MiracastController accepts one through setActionListener.
 */
package com.rentevio.remote;

public interface ReadyListener {
    void onReady();
}
