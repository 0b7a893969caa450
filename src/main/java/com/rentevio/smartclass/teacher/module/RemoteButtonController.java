/*
 * Holds the set of active remote buttons in an EnumSet. activate and deactivate both go through
 * setActive, which acts only when the state really changes: it updates the set, sends a
 * MsgButtonState over the given channel and then notifies the callback. stop empties the set
 * without sending anything.
 */
package com.rentevio.smartclass.teacher.module;

import android.content.Context;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.smartclass.msg.MsgButtonState;

import java.util.EnumSet;

/**
 * Keeps the on/off state of the class's remote buttons. Each change is sent to the class as a
 * MsgButtonState and reported to the callback.
 */
public class RemoteButtonController extends TeacherModule {
    public enum RemoteButton {
        ButtonTest, ButtonRace, ButtonRandom, ButtonDesktopLive, ButtonLock
    }

    public interface Callback {
        void onButtonStateChanged();
    }

    private final Callback callback;
    private final EnumSet<RemoteButton> activeButtons = EnumSet.noneOf(RemoteButton.class);

    public RemoteButtonController(Callback callback) {
        this.callback = callback;
    }

    public boolean isActive(RemoteButton button) {
        return activeButtons.contains(button);
    }

    public void activate(MessageChannel channel, RemoteButton button) {
        setActive(channel, button, true);
    }

    public void deactivate(MessageChannel channel, RemoteButton button) {
        setActive(channel, button, false);
    }

    private void setActive(MessageChannel channel, RemoteButton button, boolean active) {
        // Setting a button to the state it already has does nothing, so repeated presses neither
        // resend the message nor call the callback.
        if (isActive(button) != active) {
            if (active) {
                activeButtons.add(button);
            } else {
                activeButtons.remove(button);
            }
            MsgButtonState msg = new MsgButtonState();
            // The enum constant's name is what goes on the wire, so renaming a constant changes
            // the message the class receives.
            msg.button = button.name();
            msg.active = active;
            channel.send(null, msg);
            // The callback is optional; a controller built with null still keeps its state and
            // sends messages.
            if (callback != null) {
                callback.onButtonStateChanged();
            }
        }
    }

    /**
     * A new class starts with every button off.
     */
    @Override
    public void stop(Context context) {
        // Only the local set is cleared: no MsgButtonState goes out and the callback is not
        // called.
        activeButtons.clear();
    }
}
