/*
 * Holds a point with latitude, longitude and altitude and converts it to and from a 12-byte record
 * of three 4-byte floats at offsets 0, 4 and 8, in that order. The byte constructor reads the same
 * offsets that toBytes writes.
 */
package gpsj.dane;

public class Point3D extends GeoPoint2D {
    public float altitude = 0.0F;

    public Point3D(float latitude, float longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
    /**
     * Reads only the first 12 bytes of source, each field as a little-endian float; a source
     * shorter than 12 bytes makes arraycopy throw.
     */
    public Point3D(byte[] source) throws Exception {
        byte[] latBytes = new byte[4];
        System.arraycopy(source, 0, latBytes, 0, latBytes.length);
        latitude = GpsFileUtils.bytesToFloatLE(latBytes);
        byte[] lonBytes = new byte[4];
        System.arraycopy(source, 4, lonBytes, 0, lonBytes.length);
        longitude = GpsFileUtils.bytesToFloatLE(lonBytes);
        byte[] altBytes = new byte[4];
        System.arraycopy(source, 8, altBytes, 0, altBytes.length);
        altitude = GpsFileUtils.bytesToFloatLE(altBytes);
    }

    public Point3D(Point3D source) {
        latitude = source.latitude;
        longitude = source.longitude;
        altitude = source.altitude;
    }

    public Point3D() {
    }

    public byte[] toBytes() {
        byte[] result = new byte[12];
        byte[] latBytes = GpsFileUtils.floatToBytes(latitude);
        System.arraycopy(latBytes, 0, result, 0, 4);
        byte[] lonBytes = GpsFileUtils.floatToBytes(longitude);
        System.arraycopy(lonBytes, 0, result, 4, 4);
        byte[] altBytes = GpsFileUtils.floatToBytes(altitude);
        System.arraycopy(altBytes, 0, result, 8, 4);
        return result;
    }
}
