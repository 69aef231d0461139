/*
 * Stand-in for a car head unit (a device that can't be had here), for runs and tests on this machine.
 * It speaks the part of the ADB wire protocol that dadb uses: CNXN with the AUTH key exchange,
 * "shell,v2,raw:" commands and "sync:" push. It keeps the state that those commands change (files
 * pushed, APKs installed, settings put, permissions granted) and logs each command it runs.
 * Loopback only. Run: java stubs/HeadUnitStub.java BRAND 127.0.0.10:5555 [127.0.0.11:5555 ...]
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class HeadUnitStub implements Closeable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    private static final int MAX_PAYLOAD = 256 * 1024;
    private static final byte[] NONE = {};

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<byte[]> installedApks = new CopyOnWriteArrayList<>();
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Set<String> grants = ConcurrentHashMap.newKeySet();
    /** The public keys accepted in the key exchange. */
    public final Set<String> keys = ConcurrentHashMap.newKeySet();
    public final List<String> log = new CopyOnWriteArrayList<>();

    private final String name;
    private final String brand;
    private final ServerSocket server;

    public HeadUnitStub(String host, int port, String brand) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + host);
        this.name = host + ":" + port;
        this.brand = brand;
        server = new ServerSocket(port, 50, address);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private void daemon(Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One ADB connection: the handshake, then streams until the peer leaves. */
    private void serve(Socket socket) {
        Map<Integer, Push> pushes = new HashMap<>();
        int nextId = 1;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            boolean online = false;
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
                byte[] data = new byte[length];
                in.readFully(data);
                if (command == CNXN || command == AUTH && arg0 == 2) {
                    // A new peer, or a signature by a key this unit does not trust yet: ask again.
                    byte[] token = new byte[20];
                    new Random().nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 3) {
                    keys.add(new String(data, StandardCharsets.UTF_8).trim());
                    online = true;
                    send(out, CNXN, 0x01000001, MAX_PAYLOAD, ("device::ro.product.brand=" + brand + ";features=shell_v2").getBytes());
                } else if (command == OPEN && online) {
                    String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int id = nextId++;
                    send(out, OKAY, id, arg0, NONE);
                    if (destination.startsWith("shell,v2,raw:")) {
                        shell(out, id, arg0, destination.substring("shell,v2,raw:".length()));
                    } else if (destination.equals("sync:")) {
                        pushes.put(id, new Push());
                    } else {
                        send(out, CLSE, id, arg0, NONE);
                    }
                } else if (command == WRTE && pushes.containsKey(arg1)) {
                    send(out, OKAY, arg1, arg0, NONE);
                    Push push = pushes.get(arg1);
                    push.received.write(data);
                    if (!sync(out, arg1, arg0, push)) pushes.remove(arg1);
                } else if (command == CLSE) {
                    pushes.remove(arg1);
                }
            }
        } catch (IOException e) {
            // the peer left
        }
    }

    /** A "sync:" stream: the bytes not yet parsed into packets, and the file being sent. */
    private static class Push {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        String path;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
    }

    /** Handles the whole sync packets in the buffer; false once the peer has sent QUIT. */
    private boolean sync(OutputStream out, int id, int peer, Push push) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(push.received.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (b.remaining() >= 8) {
                b.mark();
                String packet = new String(new byte[] {b.get(), b.get(), b.get(), b.get()}, StandardCharsets.US_ASCII);
                int arg = b.getInt();
                boolean hasData = packet.equals("SEND") || packet.equals("DATA");
                if (hasData && b.remaining() < arg) {
                    b.reset();
                    break;
                }
                byte[] data = new byte[hasData ? arg : 0];
                b.get(data);
                switch (packet) {
                    case "SEND":
                        String spec = new String(data, StandardCharsets.UTF_8);
                        push.path = spec.substring(0, spec.lastIndexOf(','));
                        push.content.reset();
                        break;
                    case "DATA":
                        push.content.write(data);
                        break;
                    case "DONE":
                        files.put(push.path, push.content.toByteArray());
                        record("push " + push.path + " (" + push.content.size() + " bytes)");
                        send(out, WRTE, id, peer, "OKAY\0\0\0\0".getBytes());
                        break;
                    case "QUIT":
                        send(out, CLSE, id, peer, NONE);
                        return false;
                }
            }
            return true;
        } finally {
            byte[] rest = Arrays.copyOfRange(b.array(), b.position(), b.limit());
            push.received.reset();
            push.received.write(rest);
        }
    }

    /** Runs one shell command and answers in shell v2 packets: stdout (1), stderr (2), exit code (3). */
    private void shell(OutputStream out, int id, int peer, String command) throws IOException {
        record(command);
        StringBuilder stdout = new StringBuilder(), stderr = new StringBuilder();
        int exit = run(command.trim(), stdout, stderr);
        for (int stream = 1; stream <= 2; stream++) {
            byte[] text = (stream == 1 ? stdout : stderr).toString().getBytes(StandardCharsets.UTF_8);
            if (text.length > 0) send(out, WRTE, id, peer, shellPacket(stream, text));
        }
        send(out, WRTE, id, peer, shellPacket(3, new byte[] {(byte) exit}));
        send(out, CLSE, id, peer, NONE);
    }

    private int run(String command, StringBuilder stdout, StringBuilder stderr) {
        String[] a = command.split("\\s+", 5);
        if (command.equals("getprop ro.product.brand")) {
            stdout.append(brand).append('\n');
        } else if (a.length == 5 && command.startsWith("pm install -r -g ")) {
            byte[] apk = files.get(a[4]);
            if (apk == null) {
                stdout.append("Failure [INSTALL_FAILED_INVALID_URI: no file ").append(a[4]).append("]\n");
                return 1;
            }
            // An APK is a zip archive: its first bytes are the local file header "PK\3\4".
            if (apk.length < 4 || apk[0] != 'P' || apk[1] != 'K' || apk[2] != 3 || apk[3] != 4) {
                stdout.append("Failure [INSTALL_PARSE_FAILED_NOT_APK: not a zip archive]\n");
                return 1;
            }
            installedApks.add(apk);
            stdout.append("Success\n");
        } else if (a.length == 2 && a[0].equals("rm")) {
            files.remove(a[1]);
        } else if (a.length == 5 && a[0].equals("settings") && a[1].equals("put")) {
            settings.put(a[2] + " " + a[3], a[4].replaceAll("^\"|\"$", ""));
        } else if (a.length == 4 && a[0].equals("pm") && a[1].equals("grant")) {
            grants.add(a[2] + " " + a[3]);
        } else {
            stderr.append("/system/bin/sh: ").append(command).append(": not supported here\n");
            return 127;
        }
        return 0;
    }

    private static byte[] shellPacket(int stream, byte[] data) {
        return ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) stream).putInt(data.length).put(data).array();
    }

    private void record(String command) {
        log.add(command);
        System.out.println(name + " $ " + command);
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0).putInt(arg1)
                .putInt(data.length).putInt(checksum).putInt(~command).array());
        out.write(data);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] hostPort = args[i].split(":");
            new HeadUnitStub(hostPort[0], Integer.parseInt(hostPort[1]), args[0]);
            System.out.println("head unit " + args[0] + " listening on " + args[i]);
        }
        Thread.currentThread().join();
    }
}
