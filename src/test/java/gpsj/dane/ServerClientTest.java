package gpsj.dane;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerClientTest {
    @Test
    public void refusesRequestsWithoutTheirNameOrDataBeforeConnecting() throws Exception {
        assertEquals("ERR: no object name",
                new String(ServerClient.sendRequest((byte) 1, "a", "b", "c", "d", "", null)));
        assertEquals("ERR: no data to transfer",
                new String(ServerClient.sendRequest((byte) 0, "a", "b", "c", "d", null, null)));
        assertEquals("ERR: no data to transfer",
                new String(ServerClient.sendRequest((byte) 12, "a", "b", "c", "d", "me", new byte[0])));
    }
}
