/*
 * Checks that ServerClient.sendRequest answers bad requests with an error text, and gives null
 * when the reply ends before its header.
 */
package gpsj.dane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServerClientTest {
    @Test
    public void refusesRequestsWithoutTheirNameOrDataBeforeConnecting() throws Exception {
        // This test starts no server, so the replies come from the arguments alone: an empty name
        // for action 1, no data for action 0 and an empty array for action 12.
        assertEquals("ERR: no object name",
                new String(ServerClient.sendRequest((byte) 1, "a", "b", "c", "d", "", null)));
        assertEquals("ERR: no data to transfer",
                new String(ServerClient.sendRequest((byte) 0, "a", "b", "c", "d", null, null)));
        assertEquals("ERR: no data to transfer",
                new String(ServerClient.sendRequest((byte) 12, "a", "b", "c", "d", "me", new byte[0])));
    }

    @Test
    public void aReplyCutShortBeforeItsHeaderGivesNoResult() throws Exception {
        final java.net.ServerSocket server = new java.net.ServerSocket(8084, 1,
                java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                // 212 bytes is a whole action 2 request with no name or data; after reading them,
                // the server sends only two bytes and closes the socket.
                new java.io.DataInputStream(s.getInputStream()).readFully(new byte[212]);
                s.getOutputStream().write("12".getBytes());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertNull(ServerClient.sendRequest((byte) 2, "a", "b", "c", "d", null, null));
        server.close();
    }
}
