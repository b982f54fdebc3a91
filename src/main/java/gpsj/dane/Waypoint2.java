package gpsj.dane;

public final class Waypoint2 {
    public String text = "";
    public int value = 0;
    public int kind = 0;

    public Waypoint2(int totalSize, String name) {
        kind = 1;
        value = totalSize;
        text = name;
    }

    /**
     * Layout is a kind byte, a name length byte, the UTF-8 name, then a 4-byte little-endian
     * value. kind always ends as 1, whatever byte was stored.
     */
    public Waypoint2(byte[] source) throws Exception {
        kind = source[0];
        byte[] nameChars = new byte[source[1] & 0xFF];
        System.arraycopy(source, 2, nameChars, 0, nameChars.length);
        text = GpsFileUtils.decodeUtf8(nameChars);
        byte[] blockSizeBytes = new byte[4];
        System.arraycopy(source, nameChars.length + 2, blockSizeBytes, 0,
                blockSizeBytes.length);
        value = GpsFileUtils.bytesToIntLE(blockSizeBytes);
        kind = 1;
    }

    /**
     * The result has name bytes + 6 bytes, so a 2-byte name gives 8. The name length is kept in
     * one unsigned byte, so it must be below 256.
     */
    public final byte[] toBytes() {
        byte[] labelChars = GpsFileUtils.encodeUtf8(text);
        byte[] blob = new byte[labelChars.length + 6];
        blob[0] = (byte) kind;
        blob[1] = (byte) labelChars.length;
        System.arraycopy(labelChars, 0, blob, 2, labelChars.length);
        byte[] blockSize = GpsFileUtils.intToBytes(value);
        System.arraycopy(blockSize, 0, blob, labelChars.length + 2, 4);
        return blob;
    }
}
