// Stand-in for the classroom's big-screen server (a PC or box the app controls), which is not
// part of this project. A plain program: it answers the discovery datagram, accepts the app's TCP
// session on the same port with the transport's frames (4-byte little-endian length, then a
// Message2; length 0 is a heartbeat), sends MsgServerInfo, answers commands with the state
// messages the app handles, accepts file offers and stores sent files, and logs every message.
// An open presentation's slides are sent when a session starts; a video opened by the app plays
// for the duration the user types, reporting its position.
// Usage: BigScreenServer [name] [width] [height] [port] [slide-url ...]
package standin;

import com.google.gson.Gson;
import com.rentevio.ik.discovery.ServerScanner;
import com.rentevio.ik.msg.*;
import com.rentevio.msg.Message2;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BigScreenServer {
    private final String name;
    private final int width, height;
    private final String[] slides;
    private final File receiveDir;
    private int port;
    private volatile int currentSlide;
    /** The duration of the videos the app opens, in ms, as the user typed it; 0 until then. */
    private volatile long mediaDuration;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean running;
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    /** Every message received, in order. */
    public final List<Message2> received = Collections.synchronizedList(new ArrayList<Message2>());

    public BigScreenServer(String name, int width, int height, int port, String[] slides, File receiveDir) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.port = port;
        this.slides = slides;
        this.receiveDir = receiveDir;
    }

    /** Binds TCP and UDP on the port (0 picks a free one) and starts serving. */
    public void start() throws IOException {
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(port));
        port = tcp.getLocalPort();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(port));
        running = true;
        thread("udp", new Runnable() { public void run() { answerScans(); } });
        thread("tcp", new Runnable() { public void run() { accept(); } });
        log("big screen \"" + name + "\" " + width + "x" + height + " on port " + port + " (TCP and UDP)");
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        running = false;
        udp.close();
        try { tcp.close(); } catch (IOException e) { }
        dropClients();
    }

    /** Closes every session from the server side. */
    public void dropClients() {
        for (Client c : clients) c.close();
    }

    /** Sends a message to every connected app. */
    public void sendToAll(Message2 msg) {
        for (Client c : clients) c.send(msg);
    }

    /** Sets the video duration and reports it to every app that plays one. */
    public void setMediaDuration(long millis) {
        mediaDuration = millis;
        for (Client c : clients) c.playInfo();
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "BigScreenServer-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String text) {
        System.out.println("[big screen] " + text);
    }

    private void answerScans() {
        byte[] buf = new byte[512];
        byte[] answer = (ServerScanner.ANSWER + name).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), java.nio.charset.StandardCharsets.UTF_8);
                if (ServerScanner.REQUEST.equals(text)) {
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                final Client c = new Client(tcp.accept());
                clients.add(c);
                thread("client", new Runnable() { public void run() { c.serve(); } });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private class Client {
        private final Socket socket;
        private final Map<Long, FileOutputStream> files = new HashMap<Long, FileOutputStream>();
        private final Map<Long, String> fileNames = new HashMap<Long, String>();
        private boolean playing, paused, recording;
        /** The video position at playStart, and when the video was last started, seeked or resumed. */
        private long playBase, playStart;
        private int liveFrames;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void sendFrame(byte[] body) {
            try {
                OutputStream out = socket.getOutputStream();
                ByteBuffer head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                head.putInt(body.length);
                out.write(head.array());
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void send(Message2 msg) {
            sendFrame(msg.toBytes());
        }

        void close() {
            try { socket.close(); } catch (IOException e) { }
        }

        void serve() {
            log("app connected from " + socket.getInetAddress().getHostAddress());
            MsgServerInfo info = new MsgServerInfo();
            info.name = name;
            info.screenWidth = width;
            info.screenHeight = height;
            info.platform = "windows";
            info.maxClients = 1;
            send(info);
            thread("heartbeat", new Runnable() {
                public void run() {
                    for (int tick = 0; !socket.isClosed(); tick++) {
                        if (tick % 2 == 0) sendFrame(new byte[0]);
                        playInfo();
                        try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                    }
                }
            });
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = Integer.reverseBytes(in.readInt());
                    if (length <= 0) continue;
                    byte[] body = new byte[length];
                    in.readFully(body);
                    Message2 msg = Message2.fromBytes(body, 0, length);
                    if (msg != null) handle(msg);
                }
            } catch (IOException e) {
                log("app disconnected");
            } finally {
                clients.remove(this);
                close();
                for (FileOutputStream f : files.values()) {
                    try { f.close(); } catch (IOException e) { }
                }
            }
        }

        /** The slide list with the current slide, as a big screen with an open presentation sends it. */
        private void sendSlides() {
            MsgPPT list = new MsgPPT();
            list.action = 2;
            list.urls = slides;
            list.slideIndex = currentSlide;
            send(list);
            MsgPPT slide = new MsgPPT();
            slide.action = 4;
            slide.slideIndex = currentSlide;
            send(slide);
        }

        private synchronized long position() {
            long position = playBase + (paused ? 0 : System.currentTimeMillis() - playStart);
            return mediaDuration > 0 ? Math.min(position, mediaDuration) : position;
        }

        private synchronized void seek(long position) {
            playBase = position;
            playStart = System.currentTimeMillis();
        }

        /** The playing video's position, duration and controls. */
        synchronized void playInfo() {
            if (!playing) return;
            MsgMediaPlayInfo info = new MsgMediaPlayInfo();
            info.position = position();
            info.duration = mediaDuration;
            info.canSeek = info.canPause = mediaDuration > 0;
            send(info);
        }

        private synchronized void handle(Message2 msg) {
            received.add(msg);
            if (msg instanceof MsgLiveData) {
                if (++liveFrames % 100 == 1) log("MsgLiveData frame " + liveFrames);
            } else if (!(msg instanceof MsgFile && ((MsgFile) msg).action == 2)) {
                log(msg.getClass().getSimpleName() + " " + new Gson().toJson(msg)
                        + (msg.dataLength > 0 ? " +" + msg.dataLength + " bytes" : ""));
            }
            if (msg instanceof MsgClientInfo) {
                // The app takes messages once it has sent its own info.
                if (slides.length > 0) sendSlides();
            } else if (msg instanceof MsgMediaRecord) {
                int action = ((MsgMediaRecord) msg).action;
                if (action >= 0 && action <= 3) {
                    recording = action != 0;
                    MsgMediaRecordState state = new MsgMediaRecordState();
                    state.state = action;
                    send(state);
                }
            } else if (msg instanceof MsgBrush) {
                int action = ((MsgBrush) msg).action;
                if (action == 0 || action == 1) {
                    MsgBrushState state = new MsgBrushState();
                    state.state = action;
                    send(state);
                }
            } else if (msg instanceof MsgSpot) {
                MsgSpotState state = new MsgSpotState();
                state.state = ((MsgSpot) msg).action == 0 ? 0 : 1;
                send(state);
            } else if (msg instanceof MsgGlass) {
                MsgGlassState state = new MsgGlassState();
                state.state = ((MsgGlass) msg).action;
                send(state);
            } else if (msg instanceof MsgDrawingBoard) {
                MsgDrawingBoardState state = new MsgDrawingBoardState();
                state.state = ((MsgDrawingBoard) msg).action;
                send(state);
            } else if (msg instanceof MsgOpenURL) {
                if (((MsgOpenURL) msg).type == 2) {
                    playing = true;
                    paused = false;
                    seek(0);
                    playState(1);
                    playInfo();
                }
            } else if (msg instanceof MsgMediaPlay) {
                MsgMediaPlay play = (MsgMediaPlay) msg;
                if (!playing) return;
                if (play.action == 0) {
                    playing = false;
                    playState(0);
                } else if (play.action == 2 && !paused) {
                    seek(position());
                    paused = true;
                    playState(2);
                } else if (play.action == 3 && paused) {
                    seek(position());
                    paused = false;
                    playState(3);
                } else if (play.action == 4) {
                    seek(play.position);
                    playInfo();
                }
            } else if (msg instanceof MsgPPT) {
                MsgPPT ppt = (MsgPPT) msg;
                MsgPPT reply = new MsgPPT();
                if (slides.length == 0) {
                    reply.action = 3;
                } else if (ppt.action == 0) {
                    sendSlides();
                    return;
                } else if (ppt.action == 1 && ppt.slideIndex >= 0 && ppt.slideIndex < slides.length) {
                    reply.action = 4;
                    reply.slideIndex = currentSlide = ppt.slideIndex;
                } else {
                    return;
                }
                send(reply);
            } else if (msg instanceof MsgFile) {
                receiveFile((MsgFile) msg);
            }
        }

        private void playState(int value) {
            MsgMediaPlayState state = new MsgMediaPlayState();
            state.state = value;
            send(state);
        }

        /** 4 offer (accepted with -1), 1 start, 2 data, 3 end, 0 complete. */
        private void receiveFile(MsgFile msg) {
            try {
                switch (msg.action) {
                    case 4: {
                        MsgFile accept = new MsgFile(msg.taskId, -1);
                        accept.filePath = msg.filePath;
                        send(accept);
                        break;
                    }
                    case 1: {
                        FileOutputStream old = files.remove(msg.taskId);
                        if (old != null) old.close();
                        if (!receiveDir.isDirectory()) receiveDir.mkdirs();
                        String fileName = new File(msg.fileName).getName();
                        files.put(msg.taskId, new FileOutputStream(new File(receiveDir, fileName)));
                        fileNames.put(msg.taskId, fileName);
                        break;
                    }
                    case 2: {
                        FileOutputStream out = files.get(msg.taskId);
                        if (out != null && msg.data != null) out.write(msg.data, msg.dataOffset, msg.dataLength);
                        break;
                    }
                    case 3: {
                        FileOutputStream out = files.remove(msg.taskId);
                        if (out != null) out.close();
                        break;
                    }
                    case 0: {
                        String fileName = fileNames.remove(msg.taskId);
                        if (fileName != null) {
                            File file = new File(receiveDir, fileName);
                            log("received file " + file + " (" + file.length() + " bytes)");
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                log("cannot store file: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "Big screen";
        int width = args.length > 1 ? Integer.parseInt(args[1]) : 1920;
        int height = args.length > 2 ? Integer.parseInt(args[2]) : 1080;
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 37373;
        String[] slides = args.length > 4 ? java.util.Arrays.copyOfRange(args, 4, args.length) : new String[0];
        BigScreenServer server = new BigScreenServer(name, width, height, port, slides, new File("received"));
        server.start();
        log("commands: drop (close the sessions), end (send MsgCommon action 0), duration SECONDS (of the videos),"
                + " edit TEXT (send MsgEditText), stop (send MsgForceStopAllMedia), quit");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if ("drop".equals(line)) {
                server.dropClients();
            } else if ("end".equals(line)) {
                server.sendToAll(new MsgCommon());
            } else if (line.startsWith("duration ")) {
                server.setMediaDuration(Math.round(Double.parseDouble(line.substring(9).trim()) * 1000));
            } else if (line.startsWith("edit ")) {
                MsgEditText edit = new MsgEditText();
                edit.content = line.substring(5);
                server.sendToAll(edit);
            } else if ("stop".equals(line)) {
                server.sendToAll(new MsgForceStopAllMedia());
            } else if ("quit".equals(line)) {
                break;
            }
        }
        server.stop();
    }
}
