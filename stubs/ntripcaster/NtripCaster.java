/*
 * Stand-in for an NTRIP caster (a server that can't be had here), for tests and runs on this machine.
 * NTRIP 1.0 on 127.0.0.1: serves the sourcetable of its mountpoints, checks Basic authorization,
 * relays what a source sends ("SOURCE password /mount") to that mount's clients and keeps the GGA
 * lines its clients send.
 * Run by hand: java stubs/ntripcaster/NtripCaster.java PORT USER PASSWORD SOURCE_PASSWORD MOUNT...
 */
package ntripcaster;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster implements Closeable {
    private final ServerSocket server;
    private final String credentials;
    private final String sourcePassword;
    private final Map<String, List<OutputStream>> clients = new ConcurrentHashMap<>();
    private final List<String> ggaLines = new CopyOnWriteArrayList<>();

    public NtripCaster(int port, String user, String password, String sourcePassword, String... mounts) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.sourcePassword = sourcePassword;
        for (String mount : mounts) clients.put(mount, new CopyOnWriteArrayList<>());
        start(this::acceptLoop);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<String> getGgaLines() {
        return ggaLines;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "ntrip-caster");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                start(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if (request[0].equals("SOURCE") && request.length >= 3) {
                relay(request[1], request[2].substring(1), in, out);
            } else if (request[0].equals("GET") && request.length >= 2) {
                serveClient(request[1].substring(1), headers.get("authorization"), in, out);
            } else {
                write(out, "HTTP/1.0 400 Bad Request\r\n\r\n");
            }
        } catch (IOException | RuntimeException e) {
            // the peer went away
        }
    }

    private void serveClient(String mount, String authorization, InputStream in, OutputStream out) throws IOException {
        List<OutputStream> mountClients = clients.get(mount);
        if (mount.isEmpty() || mountClients == null) {
            StringBuilder table = new StringBuilder("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n");
            for (String name : clients.keySet()) {
                // Every STR line here repeats the mount name as its identifier and carries the
                // same fixed format, systems, country, position and other fields, unlike a real
                // caster, whose sourcetable describes each stream's own data.
                table.append("STR;").append(name).append(';').append(name)
                    .append(";RTCM 3.2;;2;GPS+GLO;L-MMS;KOR;37.50;127.00;1;0;L-MMS test caster;none;B;N;9600;\r\n");
            }
            write(out, table.append("ENDSOURCETABLE\r\n").toString());
            return;
        }
        if (!("Basic " + credentials).equals(authorization)) {
            write(out, "HTTP/1.0 401 Unauthorized\r\n\r\n");
            return;
        }
        write(out, "ICY 200 OK\r\n");
        mountClients.add(out);
        try {
            for (String line = readLine(in); line != null; line = readLine(in)) {
                if (line.contains("GGA")) ggaLines.add(line);
            }
        } finally {
            mountClients.remove(out);
        }
    }

    private void relay(String password, String mount, InputStream in, OutputStream out) throws IOException {
        List<OutputStream> mountClients = clients.get(mount);
        if (!sourcePassword.equals(password) || mountClients == null) {
            write(out, "ERROR - Bad Password\r\n");
            return;
        }
        write(out, "ICY 200 OK\r\n");
        byte[] buffer = new byte[4096];
        for (int size = in.read(buffer); size > 0; size = in.read(buffer)) {
            for (OutputStream client : mountClients) {
                try {
                    client.write(buffer, 0, size);
                    client.flush();
                } catch (IOException e) {
                    mountClients.remove(client);
                }
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/ntripcaster/NtripCaster.java PORT USER PASSWORD SOURCE_PASSWORD MOUNT...");
            System.exit(2);
        }
        String[] mounts = java.util.Arrays.copyOfRange(args, 4, args.length);
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), args[1], args[2], args[3], mounts);
        System.out.println("NTRIP caster on 127.0.0.1:" + caster.getPort() + " mounts " + String.join(",", mounts));
        Thread.currentThread().join();
    }
}
