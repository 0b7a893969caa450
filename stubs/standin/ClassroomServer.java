// Stand-in for the classroom server (a host program that is not part of this project): it accepts
// the teacher app on TCP 39128 with the app's frame format, answers MsgHDRegisterInfo with
// MsgHDSessionInfo and the roster given on its command line, sends roster changes typed on its
// input, and logs every message it receives.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentevio.msg.Message2;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: ClassroomServer [port] [id=name ...]. Commands on standard input: online ID, offline ID,
 * name ID NAME, add ID NAME, remove ID, clear, roster.
 */
public class ClassroomServer {
    /** A message the server received: its class name, its Gson body and its binary data. */
    public static final class Received {
        public final String className;
        public final JsonObject body;
        public final byte[] data;

        Received(String className, JsonObject body, byte[] data) {
            this.className = className;
            this.body = body;
            this.data = data;
        }
    }

    private final Gson gson = new Gson();
    private final ServerSocket serverSocket;
    private final Map<String, MsgStudentRoster.Student> roster = new LinkedHashMap<>();
    private final List<Received> received = new ArrayList<>();
    private volatile Socket teacher;

    public ClassroomServer(InetAddress address, int port, List<String> students) throws IOException {
        for (String entry : students) {
            int eq = entry.indexOf('=');
            MsgStudentRoster.Student s = new MsgStudentRoster.Student();
            s.id = eq > 0 ? entry.substring(0, eq) : entry;
            s.name = eq > 0 ? entry.substring(eq + 1) : entry;
            roster.put(s.id, s);
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port), 4);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        log("teacher connected from " + socket.getInetAddress().getHostAddress());
                        teacher = socket;
                        startHeartbeats(socket);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(socket);
                            }
                        }, "classroom-reader").start();
                    }
                } catch (IOException e) {
                    log("stopped accepting: " + e.getMessage());
                }
            }
        }, "classroom-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        serverSocket.close();
        Socket socket = teacher;
        if (socket != null) socket.close();
    }

    /** Removes and returns the first message of the class received so far, waiting up to timeoutMs. */
    public Received take(Class<? extends Message2> type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.className.equals(type.getName())) {
                        received.remove(r);
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    /** Runs one input command; false if it is not understood. */
    public synchronized boolean command(String line) throws IOException {
        String[] w = line.trim().split("\\s+", 3);
        MsgStudentRoster.Student s = w.length > 1 ? roster.get(w[1]) : null;
        if (w[0].equals("roster")) {
            sendRoster();
        } else if (w[0].equals("clear")) {
            roster.clear();
            send(new MsgClearStudentRoster());
        } else if (w[0].equals("add") && w.length == 3) {
            s = new MsgStudentRoster.Student();
            s.id = w[1];
            s.name = w[2];
            s.online = true;
            roster.put(s.id, s);
            sendUpdate(s);
        } else if (s == null) {
            return false;
        } else if (w[0].equals("online") || w[0].equals("offline")) {
            s.online = w[0].equals("online");
            sendUpdate(s);
        } else if (w[0].equals("name") && w.length == 3) {
            s.name = w[2];
            sendUpdate(s);
        } else if (w[0].equals("remove")) {
            roster.remove(s.id);
            MsgRemoveStudent msg = new MsgRemoveStudent();
            msg.id = s.id;
            send(msg);
        } else {
            return false;
        }
        return true;
    }

    private void sendRoster() throws IOException {
        MsgStudentRoster msg = new MsgStudentRoster();
        msg.students = roster.values().toArray(new MsgStudentRoster.Student[0]);
        send(msg);
    }

    private void sendUpdate(MsgStudentRoster.Student s) throws IOException {
        MsgUpdateStudentInfo msg = new MsgUpdateStudentInfo();
        msg.id = s.id;
        msg.name = s.name;
        msg.photo = s.photo;
        msg.online = s.online;
        send(msg);
    }

    private void read(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length == 0) continue; // heartbeat
                byte[] body = new byte[length];
                in.readFully(body);
                ByteBuffer bb = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                int jsonLength = bb.getInt();
                String json = new String(body, 4, jsonLength, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, 4 + jsonLength, body.length);
                JsonObject envelope = new JsonParser().parse(json).getAsJsonObject();
                String className = envelope.get("className").getAsString();
                JsonObject msg = new JsonParser().parse(envelope.get("msgJson").getAsString()).getAsJsonObject();
                log("< " + className + " " + msg + (data.length > 0 ? " +" + data.length + " bytes" : ""));
                if (className.equals(MsgHDRegisterInfo.class.getName())
                        && msg.get("userType").getAsInt() == MsgHDRegisterInfo.USER_TYPE_TEACHER) {
                    synchronized (this) {
                        send(new MsgHDSessionInfo());
                        sendRoster();
                    }
                }
                synchronized (received) {
                    received.add(new Received(className, msg, data));
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            log("teacher disconnected");
        }
    }

    private void startHeartbeats(final Socket socket) {
        Thread heartbeat = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!socket.isClosed()) {
                        write(socket, new byte[0]);
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    // the connection ended
                }
            }
        }, "classroom-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    private void send(Message2 msg) throws IOException {
        Socket socket = teacher;
        if (socket == null) {
            log("no teacher connected");
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("className", msg.getClass().getName());
        envelope.addProperty("msgJson", gson.toJson(msg));
        byte[] json = gson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        write(socket, ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(json.length).put(json).array());
        log("> " + msg.getClass().getName() + " " + gson.toJson(msg));
    }

    private void write(Socket socket, byte[] body) throws IOException {
        byte[] frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(body.length).put(body).array();
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        }
    }

    private static void log(String line) {
        System.out.println("[classroom] " + line);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 39128;
        List<String> students = new ArrayList<>(Arrays.asList(args));
        if (args.length > 0 && args[0].matches("\\d+")) students.remove(0);
        ClassroomServer server = new ClassroomServer(null, port, students);
        log("listening on port " + port + " with " + students.size() + " students");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty() && !server.command(line)) {
                log("commands: online ID, offline ID, name ID NAME, add ID NAME, remove ID, clear, roster");
            }
        }
        server.close();
    }
}
