/*
 * Extends the 2D point with an integer index and serialises all three as a 12-byte record:
 * latitude at bytes 0–3, longitude at 4–7 and index at 8–11. The byte constructor reads that
 * layout and toBytes writes it, while the other constructors set or copy the fields directly.
 */
package gpsj.dane;

public final class IndexedGeoPoint extends GeoPoint2D 
{

	////////////////////////////////////////////////////////////////////////////
	//// PUBLIC SECTION
	////////////////////////////////////////////////////////////////////////////

	public int index = 0;

	public IndexedGeoPoint(
		float	xLatitude, 
		float	xLongitude, 
		int		xIndex
	) {
		latitude	= xLatitude;
		longitude	= xLongitude;
		index		= xIndex;
	} // end IndexedGeoPoint()
        
        /**
         * Unlike GeoPoint2D there is no binary flag: both floats are read with bytesToFloatLE and
         * the index with bytesToIntLE, so xData needs at least 12 bytes or arraycopy throws.
         */
        public IndexedGeoPoint(
                byte[] xData
        ) throws Exception {
            byte[] tmpLatitude = new byte[4];
            System.arraycopy(xData, 0, tmpLatitude, 0, 4);
            latitude = GpsFileUtils.bytesToFloatLE(tmpLatitude);
            
            byte[] tmpLongitude = new byte[4];
            System.arraycopy(xData, 4, tmpLongitude, 0, 4);
            longitude = GpsFileUtils.bytesToFloatLE(tmpLongitude);
            
            byte[] tmpIndex = new byte[4];
            System.arraycopy(xData, 8, tmpIndex, 0, 4);
            index = GpsFileUtils.bytesToIntLE(tmpIndex);
        } // end IndexedGeoPoint()

	public IndexedGeoPoint(
		IndexedGeoPoint		xPoint
	) {
		latitude	= xPoint.latitude;
		longitude	= xPoint.longitude;
		index		= xPoint.index;
	} // end IndexedGeoPoint()


	public IndexedGeoPoint()
	{ } // end IndexedGeoPoint()
        
        /**
         * Offsets 0, 4 and 8 match the reading constructor, and being final no subclass can change
         * this 12-byte layout.
         */
        public final byte[] toBytes() 
	{
		byte[] tmpLatitude	= GpsFileUtils.floatToBytes( latitude );
		byte[] tmpLongitude	= GpsFileUtils.floatToBytes( longitude );
		byte[] tmpIndex		= GpsFileUtils.intToBytes( index );
		byte[] tmpRet		= new byte[4 + 4 + 4];
		System.arraycopy( tmpLatitude, 0, tmpRet, 0, 4 );
		System.arraycopy( tmpLongitude, 0, tmpRet, 4, 4 );
		System.arraycopy( tmpIndex, 0, tmpRet, 8, 4 );
		return tmpRet;
	} // end toBytes()

} // end IndexedGeoPoint
