package com.rentevio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionMediaTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    private class Recorder implements AudioRecorder.Listener, AudioPlayer.Listener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void onStopped(AudioRecorder recorder) {
            events.add(name + " stopped");
        }

        public void onFormat(AudioRecorder recorder, MediaFormat format) {
            events.add(name + " format");
        }

        public void onData(AudioRecorder recorder, byte[] data, int offset, int length, long pts, int flags) {
        }

        public void onStopped(AudioPlayer player) {
            events.add(name + " stopped");
        }

        public void onFormat(AudioPlayer player, MediaFormat format) {
        }

        public void onData(AudioPlayer player, byte[] data, int offset, int length, long pts, int flags) {
        }
    }

    @Test
    public void microphoneSharedByListenersTellsLateOnesTheFormatAndEachRemovedOneItStopped() throws Exception {
        AudioRecorder mic = AudioRecorder.getInstance();
        Recorder a = new Recorder("a"), b = new Recorder("b");
        mic.addListener(a);
        for (long end = System.currentTimeMillis() + 5000; !events.contains("a format"); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        mic.addListener(b);
        assertTrue(events.contains("b format"));
        mic.removeListener(a);
        assertEquals("a stopped", events.get(events.size() - 1));
        assertTrue(mic.hasListener(b));
        mic.removeListener(b);
        assertFalse(mic.hasListener(b));
        assertEquals("b stopped", events.get(events.size() - 1));
    }

    @Test
    public void systemAudioStopTellsTheListener() {
        AudioPlayer player = new AudioPlayer(new Recorder("player"));
        player.start();
        player.stop();
        assertEquals("player stopped", events.get(events.size() - 1));
    }

    @Test
    public void packetsGetAnAdtsHeaderWithTheirLength() {
        byte[] out = new byte[100 + 7];
        assertEquals(107, AudioRecorder.getInstance().process(new byte[100], 0, 100, out));
        assertEquals((byte) 0xFF, out[0]);
        assertEquals(0xF0, out[1] & 0xF6);
        assertEquals(107, ((out[3] & 3) << 11) | ((out[4] & 0xFF) << 3) | ((out[5] & 0xFF) >> 5));
    }
}
