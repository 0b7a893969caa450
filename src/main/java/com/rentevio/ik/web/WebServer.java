/*
 * A small HTTP/1.1 file server. start binds a ServerSocket on a free port and stores that port in
 * a static field. An accept thread then starts one thread per connection, and each runs serve.
 * serve reads the request line and headers, maps the URL path straight to a file, works out an
 * optional single byte range, writes the headers through respond and then streams the bytes.
 * getUrl is static and builds URLs from the last started server's port, so it only yields a
 * working URL after start. stop closes the socket, which ends the accept loop.
 */
package com.rentevio.ik.web;

import com.evtavia.tcp.MessageChannel;
import com.rentevio.remote.AppState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves local files over HTTP (GET and HEAD, with byte ranges for seeking players), so the big
 * screen can open a file of this device by URL. The URL path is the file's absolute path.
 */
public class WebServer {
    /**
     * Only a single range matches, with either end allowed to be empty; a multi-range header such
     * as "bytes=0-1,5-6" fails matches() and gets the whole file with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** The port of the running server, 0 while none runs. */
    private static volatile int port;

    private ServerSocket serverSocket;
    private Thread thread;

    /**
     * A second start while running does nothing; port 0 asks the OS for any free port.
     */
    public synchronized void start() throws IOException {
        if (serverSocket != null) return;
        final ServerSocket socket = new ServerSocket(0);
        serverSocket = socket;
        // The port is published before the accept thread starts, so getUrl can use it as soon as
        // start returns.
        port = socket.getLocalPort();
        thread = new Thread("WebServer") {
            @Override
            public void run() {
                // stop closes the socket, accept then throws, and isClosed turns true, which ends
                // the loop.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        // A thread per connection keeps a slow download from holding up the accept
                        // loop.
                        new Thread("WebServer-client") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        thread.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException e) { }
            // port is static and shared by every instance; it is cleared only if it still holds
            // this server's port, so a server started later keeps its value.
            if (port == serverSocket.getLocalPort()) port = 0;
            serverSocket = null;
            thread = null;
        }
    }

    /** The URL under which the running server serves the file: this device's address and the server's port. */
    public static String getUrl(File file) {
        StringBuilder sb = new StringBuilder("http://").append(localAddress()).append(':').append(port);
        try {
            // Segments are encoded one by one so the slashes stay separators. URLEncoder writes a
            // space as '+', which a path would keep as a literal plus, hence %20. For example,
            // "/sdcard/My Song.mp3" becomes "/sdcard/My%20Song.mp3".
            for (String segment : file.getAbsolutePath().split("/")) {
                if (segment.length() > 0) sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** The session's local address, else the first site-local IPv4 address of this device. */
    private static String localAddress() {
        // When a remote client channel exists and reports an address, that address wins over
        // scanning the interfaces.
        MessageChannel channel = AppState.getRemoteClient();
        String address = channel != null ? channel.getAddress() : null;
        if (address != null) return address;
        try {
            // Interfaces are scanned in enumeration order, and the first site-local IPv4 address
            // (10/8, 172.16/12 or 192.168/16) is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception e) {
            // no interfaces
        }
        // Loopback is the last resort; a URL with it reaches only this device.
        return "127.0.0.1";
    }

    private static void serve(Socket client) {
        try {
            // After 30 s without data a read throws SocketTimeoutException, an IOException, so a
            // stalled client's thread ends in the catch below.
            client.setSoTimeout(30000);
            // ISO-8859-1 maps each byte to one char, so header bytes arrive unchanged; non-ASCII
            // path characters are percent-encoded anyway.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String request = reader.readLine();
            String range = null;
            // Headers are read up to the blank line or end of stream, and any body is ignored; if
            // several Range headers come, the last one wins.
            for (String line; (line = reader.readLine()) != null && line.length() > 0; ) {
                // substring(6) drops the six characters "range:".
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            OutputStream out = client.getOutputStream();
            // A request line like "GET /a.mp4 HTTP/1.1" splits into method, path and version; a
            // client that closed at once gives a null line, an empty array and so 405.
            String[] parts = request != null ? request.split(" ") : new String[0];
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                respond(out, "405 Method Not Allowed", "text/plain", 0, null);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            // The query string is dropped before decoding, so "/a.mp4?t=1" serves "/a.mp4".
            if (query >= 0) path = path.substring(0, query);
            // The decoded URL path is used as an absolute file path: "/sdcard/My%20Song.mp3" opens
            // "/sdcard/My Song.mp3".
            File file = new File(URLDecoder.decode(path, "UTF-8"));
            // Directories and missing or unreadable files all get 404.
            if (!file.isFile() || !file.canRead()) {
                respond(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            // The default is the whole file, bytes 0 to length-1; for an empty file to is -1, so
            // Content-Length comes out as 0.
            long length = file.length(), from = 0, to = length - 1;
            String status = "200 OK", extra = "Accept-Ranges: bytes\r\n";
            Matcher m = range != null ? RANGE.matcher(range) : null;
            // "bytes=-" matches the pattern but names no range, so it is treated as no Range
            // header.
            if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
                if (m.group(1).length() == 0) {
                    // This is a suffix range, the last N bytes: with length 1000, "bytes=-100"
                    // gives 900-999, and N above the length clamps to 0.
                    from = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    // For an open end, "bytes=500-" gives 500-999 on a 1000-byte file; an end past
                    // the file is clipped, so "bytes=500-5000" also gives 500-999.
                    from = Long.parseLong(m.group(1));
                    if (m.group(2).length() > 0) to = Math.min(to, Long.parseLong(m.group(2)));
                }
                // A start at or past the end, or a start after the end, gets 416. On a 1000-byte
                // file "bytes=1000-" does, and so does any range on an empty file.
                if (from >= length || from > to) {
                    respond(out, "416 Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */" + length + "\r\n");
                    return;
                }
                status = "206 Partial Content";
                extra += "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n";
            }
            // The type is guessed from the file name's extension; if the extension is unknown it
            // falls back to octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // GET and HEAD get the same headers and Content-Length; only GET gets the body below.
            respond(out, status, type != null ? type : "application/octet-stream", to - from + 1, extra);
            if ("GET".equals(parts[0])) {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                try {
                    in.seek(from);
                    byte[] buf = new byte[64 * 1024];
                    long remaining = to - from + 1;
                    while (remaining > 0) {
                        // The cast is in range because the count is capped at the 64 KiB buffer.
                        int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                        // The loop stops if the file ends before the range does, for example when
                        // it shrank after its length was read.
                        if (n <= 0) break;
                        out.write(buf, 0, n);
                        remaining -= n;
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            // Each response announces Connection: close, so each request gets its own connection,
            // closed here.
            try { client.close(); } catch (IOException e) { }
        }
    }

    /**
     * Only the status line and headers are written; extra must be whole header lines, each ending
     * in CRLF.
     */
    private static void respond(OutputStream out, String status, String type, long length, String extra) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\n" + (extra != null ? extra : "") + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
    }
}
