package com.rentevio.remote;

import android.support.v7.app.AppCompatActivity;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.msg.Message2;

/**
 * Base of the remote library's activities: sends messages through the live session.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Dropped without notice while no session exists.
     */
    public void sendMessage(Message2 msg) {
        MessageChannel channel = AppState.getRemoteClient();
        if (channel != null) channel.send(null, msg);
    }
}
