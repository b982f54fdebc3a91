/*
 * Holds a latitude/longitude pair as two public floats and converts it to and from an 8-byte
 * record, with latitude in bytes 0–3 and longitude in bytes 4–7. The byte constructor and toBytes
 * share this layout, and GpsFileUtils does each float's encoding.
 */
package gpsj.dane;

public class GeoPoint2D 
{

	////////////////////////////////////////////////////////////////////////////
	//// PUBLIC SECTION
	////////////////////////////////////////////////////////////////////////////

	public float	latitude	= 0;
	public float	longitude	= 0;

	public GeoPoint2D(
		float	xLatitude, 
		float	xLongitude
	) {
		latitude	= xLatitude;
		longitude	= xLongitude;
	} // end GeoPoint2D()


	/**
	 * xData needs at least 8 bytes or arraycopy throws; xBinary true decodes each half with
	 * GpsFileUtils.readFloat, false with bytesToFloatLE.
	 */
	public GeoPoint2D(
		byte[]		xData,
		boolean		xBinary
	) throws Exception 
	{
		byte[] tmpLatitude = new byte[4];
		System.arraycopy( xData, 0, tmpLatitude, 0, 4 );
		if ( xBinary == true ) {
			latitude = GpsFileUtils.readFloat( tmpLatitude );
		} else {
			latitude = GpsFileUtils.bytesToFloatLE( tmpLatitude );
		}
		byte[] tmpLongitude = new byte[4];
		System.arraycopy( xData, 4, tmpLongitude, 0, 4 );
		if ( xBinary == true ) {
			longitude = GpsFileUtils.readFloat( tmpLongitude );
		} else {
			longitude = GpsFileUtils.bytesToFloatLE( tmpLongitude );
		}
	} // end GeoPoint2D()


	public GeoPoint2D(
		GeoPoint2D		xPoint
	) {
		latitude	= xPoint.latitude;	
		longitude	= xPoint.longitude;
	} // end GeoPoint2D()


	public GeoPoint2D()
	{ } // GeoPoint2D()


	/**
	 * Writes the same 8-byte order the byte constructor reads, using floatToBytes for both halves.
	 */
	public byte[] toBytes() 
	{

		byte[] tmpLatitude	= GpsFileUtils.floatToBytes( latitude );
		byte[] tmpLongitude	= GpsFileUtils.floatToBytes( longitude );
		byte[] tmpRet		= new byte[4 + 4];
		System.arraycopy( tmpLatitude, 0, tmpRet, 0, 4 );
		System.arraycopy( tmpLongitude, 0, tmpRet, 4, 4 );
		return tmpRet;

	} // end toBytes()

} // end GeoPoint2D
