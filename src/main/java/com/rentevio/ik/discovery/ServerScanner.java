package com.rentevio.ik.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Finds big-screen servers. The datagram protocol: a client sends {@link #REQUEST} to the
 * discovery port; each server answers the sender with {@link #ANSWER} followed by its name
 * (UTF-8). The server's host is the answer's source address.
 */
public abstract class ServerScanner {
    public static final String REQUEST = "IK_DISCOVER";
    public static final String ANSWER = "IK_SERVER ";
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int PROBE_TIMEOUT = 1500;

    public interface ServerListener {
        void onServerFound(ServerAddress server);
    }

    /** A server's host and port; equal by host and port, whatever its name. */
    public static class ServerAddress {
        public final String host;
        public final int port;
        private String name;

        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getName() {
            // Falls back to the host when the answer carried no name.
            return name != null ? name : host;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ServerAddress)) return false;
            ServerAddress other = (ServerAddress) o;
            return port == other.port && host.equals(other.host);
        }

        @Override
        public int hashCode() {
            // Uses host and port only, matching equals().
            return host.hashCode() * 31 + port;
        }
    }

    protected volatile ServerListener listener;

    public void setListener(ServerListener listener) {
        this.listener = listener;
    }

    /** Starts scanning without blocking the caller. */
    public abstract void start();

    /** Stops scanning; with wait, returns only after the scan has ended. */
    public abstract void stop(boolean wait);

    /**
     * Asks one host whether a server answers on the port. Blocks for at most a few seconds;
     * returns null when nothing answers.
     */
    public static ServerAddress probeServer(String host, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(PROBE_TIMEOUT);
            InetAddress address = InetAddress.getByName(host);
            byte[] request = REQUEST.getBytes(UTF8);
            // Two tries, each waiting up to PROBE_TIMEOUT, so one lost datagram is retried; about
            // 3 s in all, plus the host lookup.
            for (int i = 0; i < 2; i++) {
                socket.send(new DatagramPacket(request, request.length, address, port));
                // The server is given the probed port, not the answer's source port.
                ServerAddress server = receive(socket, port);
                if (server != null) return server;
            }
        } catch (IOException e) {
            // unknown host or no network: no server
        } finally {
            if (socket != null) socket.close();
        }
        return null;
    }

    /** Waits for one answer on the socket; null on timeout. */
    static ServerAddress receive(DatagramSocket socket, int port) throws IOException {
        // Longer answers are cut to 512 bytes, shortening the name.
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (true) {
            try {
                socket.receive(packet);
            } catch (java.net.SocketTimeoutException e) {
                return null;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), UTF8);
            // Other datagrams are skipped; each receive waits the full timeout again, so a run of
            // unrelated packets lengthens the wait.
            if (text.startsWith(ANSWER)) {
                // The host is the answer's source address.
                ServerAddress server = new ServerAddress(packet.getAddress().getHostAddress(), port);
                server.setName(text.substring(ANSWER.length()));
                return server;
            }
            // receive() shrinks the length to the last packet's size; restoring it keeps the next
            // answer from being cut.
            packet.setLength(buffer.length);
        }
    }
}
