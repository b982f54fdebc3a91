/*
 * Sends one request to a fixed tracker server over a socket and returns the raw reply bytes.
 * sendRequest first checks the fields that the action type requires. It then writes a 7-character
 * size text, the action byte and fixed-width padded text fields, followed by the optional 16-byte
 * object name and the data. It reads back a reply whose first 7 bytes give its length. readFully,
 * readResponse and writePadded are the stream helpers it uses.
 */
package gpsj.dane;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerClient {
    public static byte[] sendRequest(byte actionType, String username, String password,
            String vehicleName, String vehicleType, String guid, byte[] data)
            throws IOException {
        // 205 counts the bytes after the 7-character size field: 1 action byte plus 64, 64, 52 and
        // 24 for the text fields. Action 1 with a name and no data gives 221, and action 7 with 10
        // data bytes gives 205 + 16 + 10 = 231.
        int requestSize = 205;
        if (actionType == 1 || actionType == 4 || actionType == 12
                || (actionType > 6 && actionType < 11)) {
            if (guid == null || guid.length() <= 0) {
                // A missing field is reported as ERR text in the returned bytes, not as an
                // exception, and no connection is opened.
                return ("ERR: no object name").getBytes();
            }
            requestSize = 205 + 16;
        }
        int dataSize = 0;
        if (actionType == 0 || actionType == 3 || actionType == 12
                || (actionType > 5 && actionType < 11)) {
            if (data == null || data.length <= 0) {
                return ("ERR: no data to transfer").getBytes();
            }
            dataSize = data.length;
            requestSize += dataSize;
        }
        SocketConnection connection = (SocketConnection) Connector.open(
                "socket://tracker.example:8084");
        try {
        DataOutputStream dataOutput = connection.openDataOutputStream();
        // request starts with its total size as 7 ASCII characters, space padded
        dataOutput.write(("" + requestSize + "        ").substring(0, 7).getBytes(),
                0, 7);
        dataOutput.write(actionType);
        writePadded(dataOutput, username, 64);
        writePadded(dataOutput, password, 64);
        writePadded(dataOutput, vehicleName, 52);
        writePadded(dataOutput, vehicleType, 24);
        if ((actionType > 6 && actionType < 11) || actionType == 12
                || actionType == 1 || actionType == 4) {
            writePadded(dataOutput, guid + "                 ", 16);
        }
        for (int index = 0; index < dataSize; index++) {
            dataOutput.write(data[index]);
        }
        dataOutput.flush();
        DataInputStream dataInput = connection.openDataInputStream();
        // A reply that ends before 7 bytes leaves result null. The length text is cut at its first
        // space, so "42     " parses as 42.
        byte[] responseHeader = readFully(dataInput, 7);
        byte[] result = null;
        if (responseHeader != null) {
            String lengthText = new String(responseHeader);
            if (lengthText.indexOf(' ') > 0) {
                lengthText = lengthText.substring(0, lengthText.indexOf(' '));
            }
            int responseLength = Integer.parseInt(lengthText);
            if (responseLength < 0) {
                dataOutput.close();
                dataInput.close();
                throw new IOException("invalid response length");
            }
            result = readResponse(dataInput, responseLength);
        }
        // The output is closed only after the reply: in MicroEmulator closing it closes the socket.
        dataOutput.close();
        dataInput.close();
        return result;
        } finally {
            // closed on every path, also when writing or reading throws
            connection.close();
        }
    }

    private static byte[] readFully(DataInputStream in, int n) throws IOException {
        byte[] buffer = new byte[n];
        int total = 0;
        while (total < n) {
            int read = in.read(buffer, total, n - total);
            if (read < 0) {
                // the reply ended before its header
                return null;
            }
            total += read;
        }
        return buffer;
    }

    /**
     * Reads at most n bytes in 1024-byte chunks; if the stream ends early, the shorter array
     * collected so far is returned.
     */
    private static byte[] readResponse(DataInputStream in, int n) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int total = 0;
        while (total < n) {
            int read = in.read(chunk, 0, Math.min(chunk.length, n - total));
            if (read < 0) {
                break;
            }
            collected.write(chunk, 0, read);
            total += read;
        }
        return collected.toByteArray();
    }

    /**
     * Appends 65 spaces and writes exactly width bytes, so shorter text is space padded and longer
     * text is cut; every width used here is at most 64.
     */
    private static void writePadded(OutputStream out, String text, int width)
            throws IOException {
        byte[] source = (text + "                                                                 ").getBytes();
        for (int i = 0; i < width; i++) {
            out.write(source[i]);
        }
    }
}
