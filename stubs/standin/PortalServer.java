/*
 * Serves one request per accepted connection, one connection at a time: run reads a
 * seven-character ASCII length and that many bytes, then answer dispatches on the first byte under
 * the object's lock, and the reply goes back with the same prefix. Accounts are keyed by the
 * trimmed 128 bytes after the action byte and are made on first use. Downloads read the object
 * name as a list index. The profile reply holds the login at 0 and the password at 50.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the portal server that ServerClient talks to (socket://tracker.example:8084). It
 * reads ServerClient's framing (7-character size, action byte, the four padded identity fields,
 * an optional 16-byte object name, the payload) and answers from an in-memory store kept per
 * identity: tracks and waypoints uploaded, listed, downloaded and sent to another login, and the
 * account profile read and saved.
 */
public final class PortalServer implements Runnable {
    private final ServerSocket server;
    private final Map<String, Account> accounts = new HashMap<>();

    private static final class Account {
        final List<byte[]> tracks = new ArrayList<>();
        final List<byte[]> waypoints = new ArrayList<>();
        String login;
        String password;
    }

    public PortalServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] size = new byte[7];
                in.readFully(size);
                byte[] request = new byte[Integer.parseInt(new String(size, StandardCharsets.US_ASCII).trim())];
                in.readFully(request);
                byte[] reply = answer(request);
                OutputStream out = socket.getOutputStream();
                out.write((reply.length + "       ").substring(0, 7).getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            } catch (Exception e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    private synchronized byte[] answer(byte[] request) {
        int action = request[0];
        // the device's identity: the first two fields (suite key and serial)
        String identity = field(request, 1, 128);
        Account account = accounts.computeIfAbsent(identity, k -> new Account());
        boolean named = action == 1 || action == 4 || action == 12 || (action > 6 && action < 11);
        String name = named ? field(request, 205, 16) : null;
        byte[] payload = new byte[request.length - (named ? 221 : 205)];
        System.arraycopy(request, request.length - payload.length, payload, 0, payload.length);
        switch (action) {
            case 0:
                account.tracks.add(payload);
                return text("OK");
            case 3:
                account.waypoints.add(payload);
                return text("OK");
            case 1:
                return item(account.tracks, name);
            case 4:
                return item(account.waypoints, name);
            case 2:
                return listing(account.tracks, 1);
            case 5:
                return listing(account.waypoints, 2);
            case 7:
            case 8:
                for (Account other : accounts.values()) {
                    if (name.equals(other.login)) {
                        (action == 7 ? other.tracks : other.waypoints).add(payload);
                        return text("OK");
                    }
                }
                return text("ERR: unknown login " + name);
            case 11:
                byte[] profile = new byte[100];
                if (account.login != null) {
                    byte[] login = account.login.getBytes(StandardCharsets.UTF_8);
                    byte[] password = account.password.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(login, 0, profile, 0, login.length);
                    System.arraycopy(password, 0, profile, 50, password.length);
                }
                return profile;
            case 12:
                for (Account other : accounts.values()) {
                    if (other != account && name.equals(other.login)) {
                        return text("ERR: login taken");
                    }
                }
                account.login = name;
                account.password = new String(payload, StandardCharsets.UTF_8);
                return text("OK");
            default:
                return text("ERR: unknown action " + action);
        }
    }

    private static byte[] item(List<byte[]> items, String index) {
        try {
            return items.get(Integer.parseInt(index));
        } catch (RuntimeException e) {
            return text("ERR: no such object");
        }
    }

    /** Names in 50-character entries; the name's length byte is at nameAt, its bytes follow. */
    private static byte[] listing(List<byte[]> items, int nameAt) {
        StringBuilder names = new StringBuilder();
        for (byte[] item : items) {
            String entry = new String(item, nameAt + 1, item[nameAt], StandardCharsets.UTF_8);
            names.append(String.format("%-50.50s", entry));
        }
        return text(names.toString());
    }

    private static String field(byte[] request, int offset, int width) {
        return new String(request, offset, width).trim();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
