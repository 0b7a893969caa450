/*
 * Repeats the discovery request on a background thread and hands each answer to the listener until
 * stopped or until the socket fails. start() and stop() share running and the socket under the
 * instance lock, so a stop that comes before the thread opens its socket still ends the scan.
 */
package com.rentevio.ik.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Scans by sending the discovery request to {@link #destination} (the broadcast address unless a
 * setting points it elsewhere) once a second and reporting every answer.
 */
public class UdpServerScanner extends ServerScanner {
    /** Where requests go; the local broadcast address by default. */
    public static volatile String destination = "255.255.255.255";
    private static final int INTERVAL = 1000;

    private final int port;
    private volatile boolean running;
    private DatagramSocket socket;
    private Thread thread;

    public UdpServerScanner(int port) {
        this.port = port;
    }

    @Override
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread("UdpServerScanner") {
            @Override
            public void run() {
                scan();
            }
        };
        thread.start();
    }

    private void scan() {
        try {
            // Checking running and opening the socket under one lock means stop() either closes
            // this socket or makes the scan end here.
            synchronized (this) {
                if (!running) return;
                socket = new DatagramSocket();
            }
            socket.setBroadcast(true);
            socket.setSoTimeout(INTERVAL);
            byte[] request = REQUEST.getBytes(UTF8);
            while (running) {
                socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(destination), port));
                // Answers are taken until one interval after the send, but a receive begun near
                // the end can wait one more interval. An answer at 900 ms leads to the next send
                // at about 1900 ms.
                long end = System.currentTimeMillis() + INTERVAL;
                while (running && System.currentTimeMillis() < end) {
                    ServerAddress server = receive(socket, port);
                    // Read once, so a concurrent setListener(null) cannot change it between the
                    // check and the call.
                    ServerListener l = listener;
                    if (server != null && l != null && running) l.onServerFound(server);
                }
            }
        } catch (IOException e) {
            // socket closed by stop(), or no network
        } finally {
            synchronized (this) {
                if (socket != null) socket.close();
                running = false;
            }
        }
    }

    @Override
    public void stop(boolean wait) {
        Thread t;
        synchronized (this) {
            running = false;
            if (socket != null) socket.close();
            t = thread;
            thread = null;
        }
        // A stop called from the scanning thread, such as one made in the listener, would
        // otherwise wait on itself.
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
