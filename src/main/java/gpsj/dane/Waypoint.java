/*
 * Represents a named, optionally described waypoint with position, altitude, visibility and a
 * millisecond timestamp, and converts it between byte records and text formats. One constructor
 * reads two byte layouts chosen by a flag, while toBytes writes only the length-prefixed one. The
 * instance writers emit a complete single-waypoint CSV, KML or GPX document. The static readers
 * parse a stream into a Vector of Waypoints, naming unnamed entries from the file name minus its
 * last four characters plus a running number, marking each visible and using 0 when no time is
 * given.
 */
package gpsj.dane;

import gpsj.btgps.GpsData;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Waypoint extends Point3D 
{

	////////////////////////////////////////////////////////////////////////////
	//// PUBLIC SECTION
	////////////////////////////////////////////////////////////////////////////

	public String	name		= "";
	public boolean	visible		= false;

	////////////////////////////////////////////////////////////////////////////
	//// PRIVATE SECTION
	////////////////////////////////////////////////////////////////////////////

	private int		version		= 0;
	/**
	 * Milliseconds from System.currentTimeMillis when built fresh; the readers reset it to 0 when
	 * the input gives no time, and writeGpx then leaves out the time element.
	 */
	private long	timestamp	= 0;
	public String	description	= "";

	public Waypoint() 
	{

		version		= 1;
		timestamp	= System.currentTimeMillis();

	} // end Waypoint()

	
	/**
	 * Position and altitude come from the GPS fix and the current time is stamped; description
	 * stays empty.
	 */
	public Waypoint(
		String		xName,
		boolean		xVisible,
		GpsData		xPoint
	) {
		version		= 1;
		timestamp	= System.currentTimeMillis();
		name		= xName;
		visible		= xVisible;
		latitude	= xPoint.latitude;
		longitude	= xPoint.longitude;
		altitude	= xPoint.altitude;

	} // end Waypoint()


	public Waypoint(
		Waypoint		xWaypoint
	) {
		// All fields are copied, version and timestamp included, so the copy keeps the original's
		// creation time.
		name		= new String( xWaypoint.name );
		latitude	= xWaypoint.latitude;
		longitude	= xWaypoint.longitude;
		visible		= xWaypoint.visible;
		version		= xWaypoint.version;
		timestamp	= xWaypoint.timestamp;
		altitude	= xWaypoint.altitude;
		description	= new String( xWaypoint.description );

	} // end Waypoint()


	/**
	 * With xBinary the layout is latitude (bytes 0–3) and longitude (4–7) via readFloat, a
	 * visibility byte at 8, and the UTF-8 name filling the rest, so xData needs at least 9 bytes;
	 * altitude, description and timestamp are not present and timestamp stays 0.
	 */
	public Waypoint(
		byte[]		xData,
		boolean		xBinary
	) throws Exception {
		if ( xBinary == true ) {
			byte[] tmpLatitude = new byte[4];
				System.arraycopy( xData, 0, tmpLatitude, 0, tmpLatitude.length );
				latitude = GpsFileUtils.readFloat( tmpLatitude );
			byte[] tmpLongitude = new byte[4];
				System.arraycopy( xData, 4, tmpLongitude, 0, tmpLongitude.length );
				longitude = GpsFileUtils.readFloat( tmpLongitude );
			// A visibility byte other than 0 or 1 leaves visible at its default false.
			if ( xData[8] == 0 ) {
				visible = false;
			} else
			if ( xData[8] == 1 ) {
				visible = true;
			}
			byte[] tmpName = new byte[xData.length - 9];
				System.arraycopy( xData, 9, tmpName, 0, tmpName.length );
				name = GpsFileUtils.decodeUtf8( tmpName );
			version = 1;
		} else {
			// Otherwise the layout is the one toBytes writes: version, visibility byte, name
			// length, name, little-endian latitude, longitude and altitude, an 8-byte timestamp, a
			// 2-byte description length and the description.
			version = (int)xData[0];
			if ( xData[1] == 0 ) {
				visible = false;
			} else
			if ( xData[1] == 1 ) {
				visible = true;
			}
			// Masking with 0xFF reads the length as 0–255, so a byte of 0xC8 gives a 200-byte name
			// rather than a negative size.
			byte[] tmpName = new byte[xData[2] & 0xFF];
				System.arraycopy( xData, 3, tmpName, 0, tmpName.length );
				name = GpsFileUtils.decodeUtf8( tmpName );
			int nIndex = 0;
				// From here nIndex tracks the read position, since everything after the name
				// shifts with its length.
				nIndex += (3 + tmpName.length);
			byte[] tmpLatitude = new byte[4];
				System.arraycopy( xData, nIndex, tmpLatitude, 0, tmpLatitude.length );
				latitude = GpsFileUtils.bytesToFloatLE( tmpLatitude );
				nIndex += 4;
			byte[] tmpLongitude = new byte[4];
				System.arraycopy( xData, nIndex, tmpLongitude, 0, tmpLongitude.length );
				longitude = GpsFileUtils.bytesToFloatLE( tmpLongitude );
				nIndex += 4;
			byte[] tmpAltitude = new byte[4];
				System.arraycopy( xData, nIndex, tmpAltitude, 0, tmpAltitude.length );
				altitude = GpsFileUtils.bytesToFloatLE( tmpAltitude );
				nIndex += 4;
			byte[] tmpTimestamp = new byte[8];
				System.arraycopy( xData, nIndex, tmpTimestamp, 0, tmpTimestamp.length );
				timestamp = GpsFileUtils.bytesToLongLE( tmpTimestamp );
				nIndex += 8;
			byte[] tmpDescrTemp = new byte[2];
				System.arraycopy( xData, nIndex, tmpDescrTemp, 0, tmpDescrTemp.length );
				nIndex += tmpDescrTemp.length;
			byte[] tmpDescr = new byte[GpsFileUtils.bytesToShortLE( tmpDescrTemp )];
				System.arraycopy( xData, nIndex, tmpDescr, 0, tmpDescr.length );
				description = GpsFileUtils.decodeUtf8( tmpDescr );
			version = 1;
		}
	} // end Waypoint()


	public final byte[] toBytes() 
	{

		byte[] tmpName	= GpsFileUtils.encodeUtf8( name );
		byte[] tmpDescr	= GpsFileUtils.encodeUtf8( description );
		// 3 header bytes, the name, 12 bytes of floats, 8 of timestamp, 2 of description length
		// and the description; a 5-byte name and empty description give 3+5+12+8+2+0 = 30 bytes.
		byte[] tmpRet	= new byte[3 + tmpName.length + (3*4) + (8) + 2 + tmpDescr.length];
		tmpRet[0] = (byte)version;
		if ( visible == true ) {
			tmpRet[1] = (byte)1;
		} else {
			tmpRet[1] = (byte)0;
		}
		// The name length must fit in one unsigned byte, because the reading constructor sizes the
		// name from this byte.
		tmpRet[2] = (byte)tmpName.length;
		int nIndex = 3;
		System.arraycopy( tmpName, 0, tmpRet, nIndex, tmpName.length );
			nIndex += tmpName.length;
		byte[] tmpLatitude = GpsFileUtils.floatToBytes( latitude );
		System.arraycopy( tmpLatitude, 0, tmpRet, nIndex, 4 );
			nIndex += 4;
		byte[] tmpLongitude = GpsFileUtils.floatToBytes( longitude );
		System.arraycopy( tmpLongitude, 0, tmpRet, nIndex, 4 );
			nIndex += 4;
		byte[] tmpAltitude = GpsFileUtils.floatToBytes( altitude );
		System.arraycopy( tmpAltitude, 0, tmpRet, nIndex, 4 );
			nIndex += 4;
		byte[] tmpTimestamp = GpsFileUtils.longToBytes( timestamp );
		System.arraycopy( tmpTimestamp, 0, tmpRet, nIndex, 8 );
			nIndex += 8;
		// The description length goes in 2 bytes, the same 2 bytes the reading constructor takes
		// before the description.
		byte[] tmpDescrTemp = GpsFileUtils.shortToBytes( (short)tmpDescr.length );
		System.arraycopy( tmpDescrTemp, 0, tmpRet, nIndex, 2 );
			nIndex += 2;
		System.arraycopy( tmpDescr, 0, tmpRet, nIndex, tmpDescr.length );
		return tmpRet;

	} // end toBytes()


	public final long getTimestamp()
	{

		return timestamp;

	} // end getTimestamp()


	/**
	 * Writes a whole CSV file for this one waypoint: the header row, then one row with longitude
	 * before latitude to match it, the timestamp formatted as FORMAT_PLAIN.
	 */
	public final void writeCsv( OutputStream xStream ) throws Exception
	{

		// Write header
		String tmpLine	= new String();
			tmpLine += "name;longitude;latitude;altitude;timestamp;description\r\n";
			tmpLine += name + ";";
				tmpLine += Float.toString( longitude ) + ";";
			tmpLine += Float.toString( latitude ) + ";";
				tmpLine += Float.toString( altitude ) + ";";
			tmpLine += GpsFileUtils.formatTimestamp( timestamp, 0, GpsFileUtils.FORMAT_PLAIN ) + ";";
			tmpLine += description + "\r\n";
		xStream.write( GpsFileUtils.encodeUtf8( tmpLine ) );

	} // end writeCsv()


	/**
	 * Emits a full KML document holding one Placemark; coordinates run longitude, latitude,
	 * altitude as KML requires, the order readKml splits them back in.
	 */
	public final void writeKml( OutputStream xStream ) throws Exception 
	{

		String tmpLine	= GpsFileUtils.kmlHeader();
			tmpLine += "<Placemark>\r\n";
			tmpLine += "  <name>" + GpsFileUtils.escapeXml( name ) + "</name>\r\n";
			tmpLine += "  <description>" + GpsFileUtils.escapeXml( description ) + "</description>\r\n";
			tmpLine += "  <Style>\r\n";
			tmpLine += "    <IconStyle>\r\n";
			tmpLine += "      <Icon>\r\n";
			tmpLine += "        <href>root://icons/palette-5.png</href>\r\n";
			tmpLine += "        <x>192</x>\r\n";
			tmpLine += "        <y>192</y>\r\n";
			tmpLine += "        <w>32</w>\r\n";
			tmpLine += "        <h>32</h>\r\n";
			tmpLine += "      </Icon>\r\n";
			tmpLine += "    </IconStyle>\r\n";
			tmpLine += "  </Style>\r\n";
			tmpLine += "  <Point>\r\n";
			tmpLine += "    <coordinates>" + longitude + "," + latitude + "," + altitude + "</coordinates>\r\n";
			tmpLine += "  </Point>\r\n";
			tmpLine += "</Placemark>\r\n";
			tmpLine += "</kml>\r\n";
		xStream.write( GpsFileUtils.encodeUtf8( tmpLine ) );

	} // end writeKml()


	/**
	 * xName goes only to gpxHeader; the waypoint's own name fills the name element, and time is
	 * written only when timestamp is above 0.
	 */
	public final void writeGpx( String xName, OutputStream xStream ) throws Exception
	{

		String tmpLine	= GpsFileUtils.gpxHeader( xName );
			tmpLine += "<wpt lat=\"" + latitude + "\" lon=\"" + longitude + "\">\r\n";
			tmpLine += " <ele>" + altitude + "</ele>\r\n";
			if ( timestamp > 0 ) {
				tmpLine += " <time>" + GpsFileUtils.formatTimestamp( timestamp, 0, GpsFileUtils.FORMAT_ISO ) + "</time>\r\n";
			}
			tmpLine += " <name>" + GpsFileUtils.escapeXml( name ) + "</name>\r\n";
			tmpLine += " <desc>" + GpsFileUtils.escapeXml( description ) + "</desc>\r\n";
			tmpLine += "</wpt>\r\n";
			tmpLine += "</gpx>\r\n";
		xStream.write( GpsFileUtils.encodeUtf8( tmpLine ) );

	} // end writeGpx()


	/**
	 * The first line is the heading; it fixes the separator, the field count and fieldOrder, whose
	 * slots 0–5 hold the column indexes of name, longitude, latitude, altitude, description and
	 * timestamp, or -1 for an absent column.
	 */
	public static Vector readCsv( String xName, InputStream xStream ) throws Exception
	{

		int lineNo = 0;
		try {
			Vector	tmpWaypoints	= new Vector();
			String	tmpLines[]		= new String[2];
			// Read first line
			tmpLines[0] = GpsFileUtils.readLine( xStream ); 
			++lineNo;
			int nSeparator = GpsFileUtils.detectSeparator( tmpLines[0] );
			// Get number of fields
			int nFields = GpsFileUtils.countFields( tmpLines[0], nSeparator );
			int[] fieldOrder = GpsFileUtils.mapHeadingColumns( tmpLines[0], nSeparator, nFields );
			int	nDefaultNo	= 1;
			// Read data
			while ( true ) {
				// Read line
				tmpLines[0] = GpsFileUtils.readLine( xStream );
				++lineNo;
				// The first empty line, or a null from splitFields, ends the import even if more
				// data follows.
				if (tmpLines[0].length() == 0 ) {
					break;
				}
				String[] tmpFields = GpsFileUtils.splitFields( tmpLines[0], nSeparator, nFields ); 
				if (tmpFields == null ) {
					break;
				}
				// Allocate new Waypoint
				Waypoint tmpWaypoint = new Waypoint();
				if ( fieldOrder[0] == -1 ) {
					// Default names drop the last four characters of xName, so "trip.csv" yields
					// "trip_1", "trip_2" and so on; the counter advances only when a default is
					// used.
					tmpWaypoint.name = xName.substring( 0, xName.length() - 4 ) + "_" + nDefaultNo;
					++nDefaultNo;
				} else {
					if ( tmpFields[fieldOrder[0]].length() == 0 ) {
						tmpWaypoint.name = xName.substring( 0, xName.length() - 4 ) + "_" + nDefaultNo;
						++nDefaultNo;
					} else {
						tmpWaypoint.name = tmpFields[fieldOrder[0]];
					}
				}
				tmpWaypoint.latitude	= Float.parseFloat( tmpFields[fieldOrder[2]] );
				tmpWaypoint.longitude	= Float.parseFloat( tmpFields[fieldOrder[1]] );
				if ( fieldOrder[4] != -1 ) {
					tmpWaypoint.description = tmpFields[fieldOrder[4]];
				}
				if ( fieldOrder[3] != -1 ) {
					if ( tmpFields[fieldOrder[3]].length() > 0 ) {
						tmpWaypoint.altitude = Float.parseFloat( tmpFields[fieldOrder[3]] );
					}
				}
				// Cleared first so a missing or empty timestamp column yields 0 instead of the
				// import time the constructor set.
				tmpWaypoint.timestamp = 0;
				if ( fieldOrder[5] != -1 ) {
					if ( tmpFields[fieldOrder[5]].length() > 0 ) {
						tmpWaypoint.timestamp = GpsFileUtils.parseTimestamp( tmpFields[fieldOrder[5]] );
					}
				}
				tmpWaypoint.visible = true;
				// Save new Waypoint
				tmpWaypoints.addElement( tmpWaypoint );
			} // end while
			return tmpWaypoints;
		} catch ( Exception e ) {
			throw new Exception( "line " + lineNo + ": " + e.getMessage() );
		}

	} // end readCsv()


	public static Vector readGpx( String xName, InputStream xStream ) throws Exception 
	{

		// Begin input
		Vector	tmpWaypoints	= new Vector();
		String	tmpRawData		= "";
		int		tmpDefaultNo	= 1;
		Waypoint tmpWaypoint	= null;
		try {
			// Each pass takes the content of the next wpt element; a null or empty result ends the
			// loop.
			while ( (tmpRawData = GpsFileUtils.readTagContent( xStream, "wpt", null, false )) != null && tmpRawData.length() != 0 ) {
				// Allocate new waypoint
				tmpWaypoint = new Waypoint();
				// Latitude
				tmpWaypoint.latitude = Float.parseFloat( GpsFileUtils.getTagValue( "lat", tmpRawData, true ) );
				// Longitude
				tmpWaypoint.longitude = Float.parseFloat( GpsFileUtils.getTagValue( "lon", tmpRawData, true ) );
				// Name
				String tmpName = GpsFileUtils.getTagValue( "name", tmpRawData, false );
				// A missing or empty name falls back to the file-based default, numbered only
				// among unnamed entries.
				if ( (tmpName != null) && (tmpName.length() != 0) ) {
					tmpWaypoint.name = tmpName;
				} else {
					tmpWaypoint.name = xName.substring( 0, xName.length() - 4 ) + "_" + tmpDefaultNo;
					++tmpDefaultNo;
				}
				// Elevation
				String tmpElevation = GpsFileUtils.getTagValue( "ele", tmpRawData, false );
				if ( (tmpElevation != null) && (tmpElevation.length() > 0) ) {
					tmpWaypoint.altitude = Float.parseFloat( tmpElevation );
				}
				// Timestamp
				String tmpTimestamp = GpsFileUtils.getTagValue( "time", tmpRawData, false );
				tmpWaypoint.timestamp = 0;
				if ( (tmpTimestamp != null) && (tmpTimestamp.length() > 0) ) {					
					tmpWaypoint.timestamp = GpsFileUtils.parseTimestamp( tmpTimestamp );				
				}
				// Description
				String tmpDescription = GpsFileUtils.getTagValue( "desc", tmpRawData, false );
				// Description is replaced only when the tag exists, otherwise it keeps the empty
				// default.
				if ( tmpDescription != null ) {
					tmpWaypoint.description = tmpDescription;
				}
				tmpWaypoint.visible = true;
				tmpWaypoints.addElement( tmpWaypoint );
			} // end while
		} catch ( Exception e ) {
			// Failures are rethrown prefixed with the raw content of the element being parsed, and
			// a stream with no waypoints ends in an Exception with no message.
			throw new Exception( tmpRawData + ": " + e.getMessage() );
		}
		if ( tmpWaypoints.size() == 0 ) {
			throw new Exception();
		}
		return tmpWaypoints;

	} // end readGpx()


	public static Vector readKml( String xName, InputStream xStream ) throws Exception
	{

		String	tmpRawData		= "";
		Vector	tmpWaypoints	= new Vector();
		int		tmpDefaultNo	= 1;
		Waypoint tmpWaypoint	= null;
		try {
			// Same pattern as readGpx over Placemark elements, but position comes from one
			// coordinates element split into three parts, all parsed unconditionally, so altitude
			// is needed here where readGpx treats ele as optional.
			while ( (tmpRawData = GpsFileUtils.readTagContent( xStream, "Placemark", null, false )) != null && tmpRawData.length() != 0 ) {
				tmpWaypoint = new Waypoint();
				// Name
				String tmpName = GpsFileUtils.getTagValue( "name", tmpRawData, false );
				if ( (tmpName != null) && (tmpName.length() != 0) ) {
					tmpWaypoint.name = tmpName;
				} else {
					tmpWaypoint.name = xName.substring( 0, xName.length() - 4 ) + "_" + tmpDefaultNo;
					++tmpDefaultNo;
				}
				// Description
				String tmpDescription = GpsFileUtils.getTagValue( "description", tmpRawData, false );
				if ( tmpDescription != null ) {
					tmpWaypoint.description = tmpDescription;
				}
				// Coordinates
				String tmpCoordinates = GpsFileUtils.getTagValue( "coordinates", tmpRawData, false );
				String[] tmpCoords = GpsFileUtils.splitTriple( tmpCoordinates );
					tmpWaypoint.longitude = Float.parseFloat( tmpCoords[0] );
				tmpWaypoint.latitude	= Float.parseFloat( tmpCoords[1] );
				tmpWaypoint.altitude	= Float.parseFloat( tmpCoords[2] );
				tmpWaypoint.timestamp	= 0; 
				tmpWaypoint.visible = true;
				tmpWaypoints.addElement( tmpWaypoint );
			} // end while
		} catch ( Exception e ) {
			throw new Exception( tmpRawData + ": " + e.getMessage() );
		}
		// As in readGpx, an empty result throws an Exception without a message.
		if ( tmpWaypoints.size() == 0 ) {
			throw new Exception();
		}
		return tmpWaypoints;

	} // end readKml()


} // end Waypoint
