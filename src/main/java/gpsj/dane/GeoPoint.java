/*
 * Holds a point with a time value, built from coordinates, from another point, or from a 16-byte
 * record that toBytes writes back in the same layout. The layout stores latitude, longitude,
 * altitude and timestamp as four little-endian bytes each at offsets 0, 4, 8 and 12, so the two
 * round-trip.
 */
package gpsj.dane;

public final class GeoPoint extends Point3D {
	// geo point
	
	public GeoPoint(float x, float y, float z, int time) {
		this.latitude = x;
		this.longitude = y;
		this.altitude = z;
		this.timestamp = time;
	}

	/**
	 * Needs at least 16 bytes, or System.arraycopy throws. The one temp buffer can be reused
	 * because each value is decoded before the next copy overwrites it.
	 */
	public GeoPoint(byte[] b)
		throws Exception {
		// read geo point
		byte[] temp = new byte[4];
		System.arraycopy(b, 0, temp, 0, 4);
		latitude = GpsFileUtils.bytesToFloatLE(temp);
		System.arraycopy(b, 4, temp, 0, 4);
		longitude = GpsFileUtils.bytesToFloatLE(temp);
		System.arraycopy(b, 8, temp, 0, 4);
		altitude = GpsFileUtils.bytesToFloatLE(temp);
		System.arraycopy(b, 12, temp, 0, 4);
		timestamp = GpsFileUtils.bytesToIntLE(temp);
	}

	public GeoPoint(GeoPoint p) {
		// point clone
		this.latitude = p.latitude;
		this.longitude = p.longitude;
		this.altitude = p.altitude;
		this.timestamp = p.timestamp;
	}

	public GeoPoint() {
	}

	public final byte[] toBytes() {
		// store geo point as byte array
		int b_size = 16;
		byte[] b = new byte[b_size];
		byte[] temp;
		temp = GpsFileUtils.floatToBytes(this.latitude);
		System.arraycopy(temp, 0, b, 0, 4);
		temp = GpsFileUtils.floatToBytes(this.longitude);
		System.arraycopy(temp, 0, b, 4, 4);
		temp = GpsFileUtils.floatToBytes(this.altitude);
		System.arraycopy(temp, 0, b, 8, 4);
		temp = GpsFileUtils.intToBytes(this.timestamp);
		System.arraycopy(temp, 0, b, 12, 4);
		return b;
	}

	public int timestamp = 0;
}
