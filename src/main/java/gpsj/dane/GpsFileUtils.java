/*
 * Static helpers for GPS track files: byte conversions for binary points, line and field splitting
 * for separated-value files, line-based tag extraction from XML text, and formatting of headers,
 * file names and timestamps. The text readers share one rule: readLine gives an empty string both
 * for a blank line and at end of stream, and containsTag and readTagContent stop there.
 * mapHeadingColumns and splitFields take the separator that detectSeparator finds and a field
 * count such as countFields gives. The little-endian conversions undo each other, while readInt
 * and readShort use a separate big-endian offset encoding.
 */
package gpsj.dane;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class GpsFileUtils {
	public static byte pathPrefix[] = {47, 112, 108, 105, 107, 105, 47};
	public static byte licenseFile[] = {97, 49};
	public static byte limitsFile[] = {97, 50};
	public static byte deviceKeyParam[] = {106, 115, 110};
	public static byte signatureParam[] = {115, 110};
	public static byte platformParam[] = {112, 108, 97, 116, 102, 111, 114, 109};
	public static byte localeParam[] = {108, 111, 99, 97, 108, 101};

	/**
	 * Reads four bytes big-endian, each holding its unsigned digit minus 128, then subtracts 2^31
	 * to cover the whole int range: {0,-128,-128,-128} gives 128*2^24 - 2^31 = 0, and
	 * {0,-128,-128,-127} gives 1.
	 */
	private static int readInt(byte[] b) {
		// read long
		long a;
		// readed value
		int r = (int) ((a =
			(long) (128 + b[0]) * 256 * 256 * 256 + (long) (128 + b[1]) * 256 * 256 +
			(long) (128 + b[2]) * 256 + (long) (128 + b[3])) -
			(long) Integer.MAX_VALUE - 1);
		return r;
	}

	/**
	 * Same offset encoding on two bytes: {0,-128} gives 0 and {-128,-128} gives -32768.
	 */
	public static short readShort(byte b[]) {
		// read short
		int a;
		// readed value
		short r = (short) ((a = 256 * (128 + b[0]) + (128 + b[1])) - 32768);
		return r;
	}

	/**
	 * Uses readInt's offset encoding, so it does not match bytesToFloatLE.
	 */
	public static float readFloat(byte[] b) {
		// read float
		return Float.intBitsToFloat(readInt(b));
	}

	/**
	 * Reads the resource twice: the first stream only counts bytes to size the array, and a fresh
	 * stream fills it. The lookup goes through the Class object of java.lang.Class, cached in
	 * classRef, so a name without a leading slash resolves under java/lang.
	 */
	public static byte[] readResourceBytes(String name)
		throws Exception {
		InputStream in = (classRef == null ? (classRef =
			classForName("java.lang.Class")) : classRef).getResourceAsStream(name);
		int b;
		int size = 0;
		while ( (b = in.read()) != -1) {
			size++;
		}
		in.close();
		in = (classRef == null ? (classRef = classForName("java.lang.Class")) : classRef)
			.getResourceAsStream(name);
		byte[] data = new byte[size];
		int i = 0;
		while ( (b = in.read()) != -1) {
			data[i] = (byte) b;
			i++;
		}
		in.close();
		return data;
	}

	/**
	 * Collects bytes up to a line feed or end of stream, drops each carriage return and decodes
	 * the rest as UTF-8.
	 */
	public static String readLine(InputStream in)
		throws Exception {
		// read line
		int b;
		Vector l = new Vector();
		while ( (b = in.read()) != 10 && b != -1) {
			if (b == 13) {
				continue;
			}
			l.addElement(new Byte( (byte) b));
		}
		byte[] s = new byte[l.size()];
		for (int i = 0; i < l.size(); i++) {
			s[i] = ( (Byte) l.elementAt(i)).byteValue();
		}
		return decodeUtf8(s);
	}

	/**
	 * Returns the separator's char code; a comma wins when both appear, and neither throws.
	 */
	public static int detectSeparator(String line)
		throws Exception {
		// detect separator
		char ch = ",".charAt(0);
		char sh = ";".charAt(0);
		if (line.indexOf(ch) >= 0) {
			return (int) ch;
		}
		if (line.indexOf(sh) >= 0) {
			return (int) sh;
		}
		throw new Exception("CSV file: separator error");
	}

	public static int countFields(String line, int sep)
		throws Exception {
		// count fields
		int fc, x, i;
		// Each pass finds the next separator after i, moves i past it and adds one to fc; x is 0
		// once none is left, so "a,b,c" gives 3.
		for (fc = 1, i = 0; ( (x = line.indexOf(sep, i) + 1) != -1 && x != 0) ||
			 fc <= 1; i = x, fc++) {
		}
		if (fc < 2) {
			throw new Exception("CSV file: heading error 01");
		}
		return fc;
	}

	/**
	 * Returns indexes for name, longitude, latitude, altitude, description and timestamp, -1 where
	 * missing; names match in any case and a repeated name keeps its last position.
	 * "latitude;longitude;name" gives {2,1,0,-1,-1,-1}.
	 */
	public static int[] mapHeadingColumns(String line, int sep, int fc)
		throws Exception {
		int[] indexes = {
			-1, -1, -1, -1, -1, -1}
			;
		String[] field = splitFields(line, sep, fc);
		for (int i = 0; i < fc; i++) {
			// column map
			if (field[i].equalsIgnoreCase("name")) {
				indexes[0] = i;
			}
			else if (field[i].equalsIgnoreCase("longitude")) {
				indexes[1] = i;
			}
			else if (field[i].equalsIgnoreCase("latitude")) {
				indexes[2] = i;
			}
			else if (field[i].equalsIgnoreCase("altitude")) {
				indexes[3] = i;
			}
			else if (field[i].equalsIgnoreCase("description")) {
				indexes[4] = i;
			}
			else if (field[i].equalsIgnoreCase("timestamp")) {
				indexes[5] = i;
			}
		}
		// error in heading
		if (indexes[1] == -1 || indexes[2] == -1) {
			throw new Exception("CSV file: heading error 02");
		}
		return indexes;
	}

	/**
	 * Returns exactly nc fields: with ';', "a;b;c" gives {"a","b"} for nc 2, {"a","b","c"} for 3
	 * and null for 4.
	 */
	public static String[] splitFields(String line, int sep, int nc)
		throws Exception {
		// split fields
		String field[] = new String[nc];
		int ic = 0;
		int y;
		for (int i = 0; i < nc; i++) {
			// one record scan
			y = line.indexOf(sep, ic);
			if (y == -1) {
				if (i == nc - 1) {
					field[i] = line.substring(ic, line.length());
				}
				else {
					return null;
				}
			}
			else {
				field[i] = line.substring(ic, y);
			}
			ic = y + 1;
		}
		return field;
	}

	/**
	 * Matches only the bare tag without attributes; on true the stream is left just after the
	 * matching line.
	 */
	public static boolean containsTag(InputStream is, String tag, boolean open)
		throws Exception {
		String line;
		int i;
		while ( (line = GpsFileUtils.readLine(is)).length() != 0) {
			if (open) {
				i = line.indexOf("<" + tag + ">");
			}
			else {
				i = line.indexOf("</" + tag + ">");
			}
			if (i != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns text from "<tag", which also matches a tag with attributes, to the first closing
	 * tag, joining lines without breaks and dropping anything after the closing tag. A non-null s
	 * is used as the first line. With search set, the first line lacking the tag is returned so
	 * the caller can pass it back as s. An empty line before the tag gives null; after it, the
	 * partial text without a closing tag.
	 */
	public static String readTagContent(InputStream is, String tag, String s,
										boolean search)
		throws Exception {
		String ret = null;
		String line = null;
		// readtill tag
		while (true) {
			if (s == null) {
				line = readLine(is);
			}
			else {
				// s stands for the first line only; later lines come from the stream
				line = s;
				s = null;
			}
			if (line.length() == 0) {
				break;
			}
			int i = line.indexOf("<" + tag);
			if (search && i == -1) {
				// tag not on this line: hand the line back
				ret = line;
				break;
			}
			if (i == -1) {
				continue;
			}
			boolean c = true;
			while (line.length() != 0) {
				int j;
				// For tag trkpt, lines "<trkpt lat=\"1\">" and "<ele>5</ele></trkpt>" give "<trkpt
				// lat=\"1\"><ele>5</ele></trkpt>".
				if ( (j = line.indexOf("</" + tag + ">")) != -1) {
					if (c) {
						// single line
						ret = line.substring(i, j) + "</" + tag + ">";
					}
					else {
						// multi line
						ret = ret + line.substring(0, j) + "</" + tag + ">";
					}
					return ret;
				}
				else {
					if (c) {
						ret = line.substring(i, line.length());
						c = false;
					}
					else {
						ret = ret + line;
					}
				}
				line = readLine(is);
			}
			break;
		}
		return ret;
	}

	/**
	 * Attribute mode returns the raw value of the first tag="..." (a longer name ending in tag
	 * also matches); element mode unescapes the text between <tag> and the next </tag>. A missing
	 * delimiter gives null.
	 */
	public static String getTagValue(String tag, String s, boolean attribute) {
		// get value between tags
		int i = 0;
		int j = 0;
		String ret = null;
		if (attribute) {
			// attribute tags
			i = s.indexOf(tag + "=\"");
			if (i == -1) {
				return null;
			}
			j = s.indexOf("\"", i + (tag + "=\"").length());
			if (j == -1) {
				return null;
			}
			ret = s.substring(i + (tag + "=\"").length(), j);
		}
		else {
			// other tags
			i = s.indexOf("<" + tag + ">");
			if (i == -1) {
				return null;
			}
			j = s.indexOf("</" + tag + ">", i + ("<" + tag + ">").length());
			if (j == -1) {
				return null;
			}
			ret = unescapeXml(s.substring(i + ("<" + tag + ">").length(), j));
		}
		return ret;
	}

	/** Text for an XML element: "a&b<c" gives "a&amp;b&lt;c". */
	public static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '&') {
				sb.append("&amp;");
			}
			else if (ch == '<') {
				sb.append("&lt;");
			}
			else if (ch == '>') {
				sb.append("&gt;");
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** The reverse of escapeXml. */
	private static String unescapeXml(String s) {
		// &amp; goes last so an ampersand it yields is never read by the other passes.
		String[][] entities = {{"&lt;", "<"}, {"&gt;", ">"}, {"&amp;", "&"}};
		for (int e = 0; e < entities.length; e++) {
			int i = 0;
			// the search goes on after each replacement, so "&amp;lt;" gives "&lt;", not "<"
			while ((i = s.indexOf(entities[e][0], i)) != -1) {
				s = s.substring(0, i) + entities[e][1] + s.substring(i + entities[e][0].length());
				i += entities[e][1].length();
			}
		}
		return s;
	}

	/**
	 * Splits at the first two commas after trimming; the third part keeps later commas, and fewer
	 * than two commas throws StringIndexOutOfBoundsException.
	 */
	public static String[] splitTriple(String s)
		throws Exception {
		// split 0.0,0.0,0
		s = s.trim();
		int j, k;
		String ss[] = new String[3];
		j = s.indexOf(",");
		k = s.indexOf(",", j + 1);
		ss[0] = s.substring(0, j);
		ss[1] = s.substring(j + 1, k);
		ss[2] = s.substring(k + 1, s.length());
		return ss;
	}

	/**
	 * Cuts to l characters only when the name is longer than 7 and l is not 0, then replaces
	 * non-printable-ASCII characters with a fixed character and space, double quote and reserved
	 * file-name characters with '_': ("my track: 1", 5) gives "my_tr".
	 */
	public static String sanitizeFileName(String s, int l) {
		// striping name to be provided to the file system
		char[] c = s.toCharArray();
		int max = c.length;
		if (c.length > 7 && l != 0) {
			// apply limit
			max = Math.min(l, max);
		}
		char[] r = new char[max];
		char t;
		for (int i = 0; i < r.length; i++) {
			t = c[i];
			if (t < 32 || t > 126) {
				c[i] = 35;
			}
			else if (t == ' ' || t == '"' || t == '*' || t == '/' || t == ':' || t == '<' ||
				t == '>' || t == '?' || t == '\\' || t == '|' || t == '%') {
				c[i] = '_';
			}
			r[i] = c[i];
		}
		// copy array to string
		return new String(r);
	}

	public static byte[] shortToBytes(short d) {
		// store short value as 2 byte array
		byte[] b = new byte[2];
		int d_ = d;
		for (int i = 0; i < 2; i++) {
			int d__ = d_ & 255;
			b[i] = (byte) d__;
			d_ = d_ >>> 8;
		}
		return b;
	}

	/**
	 * Writes the low byte first, as shortToBytes and longToBytes do for 2 and 8 bytes: 0x01020304
	 * gives {4,3,2,1}.
	 */
	public static byte[] intToBytes(int d) {
		// store int value as 4 byte array
		byte[] b = new byte[4];
		int d_ = d;
		for (int i = 0; i < 4; i++) {
			int d__ = d_ & 255;
			b[i] = (byte) d__;
			d_ = d_ >>> 8;
		}
		return b;
	}

	public static byte[] longToBytes(long d) {
		// store long value as 8 byte array
		byte[] b = new byte[8];
		long d_ = d;
		for (int i = 0; i < 8; i++) {
			int d__ = (int) (d_ & 255);
			b[i] = (byte) d__;
			d_ = d_ >>> 8;
		}
		return b;
	}

	public static byte[] floatToBytes(float f) {
		// store float as byte array
		return intToBytes(Float.floatToIntBits(f));
	}

	public static short bytesToShortLE(byte b[]) {
		// read byte array as short value (little endian)
		int x = 0;
		for (int i = 1; i >= 0; i--) {
			x ^= (b[i] & 255);
			if (i > 0) {
				x = x << 8;
			}
		}
		return (short) x;
	}

	/**
	 * Walks from the last byte down, filling the freshly shifted low 8 bits, so XOR acts as OR:
	 * {4,3,2,1} gives 0x01020304.
	 */
	public static int bytesToIntLE(byte b[]) {
		// read byte array as int value (little endian)
		int x = 0;
		for (int i = 3; i >= 0; i--) {
			x ^= (b[i] & 255);
			if (i > 0) {
				x = x << 8;
			}
		}
		return x;
	}

	public static long bytesToLongLE(byte b[]) {
		// read byte array as long value (little endian)
		long x = 0;
		for (int i = 7; i >= 0; i--) {
			x ^= (b[i] & 255);
			if (i > 0) {
				x = x << 8;
			}
		}
		return x;
	}

	public static float bytesToFloatLE(byte[] b) {
		// read byte array as float (little endian)
		return Float.intBitsToFloat(bytesToIntLE(b));
	}

	/**
	 * Leaves the root element open and inserts creator as given, without escapeXml.
	 */
	public static String gpxHeader(String creator) {
		// gpx file header
		String s_ = new String();
		s_ += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		s_ += "<gpx\r\n";
		s_ += " version=\"1.0\"\r\n";
		s_ += " creator=\"" + creator + "\"\r\n";
		s_ += " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n";
		s_ += " xmlns=\"http://www.topografix.com/GPX/1/0\"\r\n";
		s_ += " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\r\n";
		return s_;
	}

	public static String kmlHeader() {
		// kml file header
		String s_ = new String();
		s_ += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
		s_ += "<kml xmlns=\"http://earth.google.com/kml/2.0\">\r\n";
		return s_;
	}

	/**
	 * Falls back to the default charset if UTF-8 is rejected, as encodeUtf8 does.
	 */
	public static String decodeUtf8(byte[] b) {
		// decode bytes as utf-8
		try {
			return new String(b, "UTF-8");
		}
		catch (Exception e) {
			return new String(b);
		}
	}

	public static byte[] encodeUtf8(String s) {
		// encode as utf-8
		try {
			return s.getBytes("UTF-8");
		}
		catch (Exception e) {
			return s.getBytes();
		}
	}

	/**
	 * Drops the last nine characters of the simple class name, which strips "Exception":
	 * java.io.IOException with message "x" gives "IO: x". Names without a dot or of nine
	 * characters or fewer use toString.
	 */
	public static String exceptionSummary(Exception e) {
		// exception summary
		String ss = e.getClass().getName();
        int i = ss.lastIndexOf(".".charAt(0));
		if (ss.length() > 9 && i != -1) {
			if (e.getMessage() == null) {
				return ss.substring(i + 1, ss.length() - 9);
			}
			else {
				return ss.substring(i + 1, ss.length() - 9) + ": " + e.getMessage();
			}
		}
		else {
			return e.toString();
		}
	}

	/**
	 * Uses a Calendar in the default time zone on stamp plus offset, both in milliseconds; a zero
	 * stamp or an unknown format gives an empty string.
	 */
	public static String formatTimestamp(long stamp, int offset, int format) {
		// local time string
		if (stamp == 0) {
			return "";
		}
        Calendar c = Calendar.getInstance();
		c.setTime(new Date(stamp + offset));
        String year = c.get(Calendar.YEAR) + "";
        String month = padTimestamp((c.get(Calendar.MONTH) + 1) + "");
        String day = padTimestamp((c.get(Calendar.DAY_OF_MONTH)) + "");
        String hour = padTimestamp(c.get(Calendar.HOUR_OF_DAY) + "");
        String minute = padTimestamp(c.get(Calendar.MINUTE) + "");
        String second = padTimestamp(c.get(Calendar.SECOND) + "");
		String ret = "";
		// plain or iso format
		if (format == GpsFileUtils.FORMAT_PLAIN) {
        	ret = year + "-" + month + "-" + day + " " + hour + ":" +
        		minute + ":" + second;
		}
		else if (format == GpsFileUtils.FORMAT_ISO) {
			ret = year + "-" + month + "-" + day + "T" + hour + ":" +
				minute + ":" + second + "Z";
		}
        return ret;
	}

	private static String padTimestamp(String s) {
		// zero padding timestamp
        while (s.length() < 2) {
            s = "0" + s;
        }
		return s;
	}

	/**
	 * Reads digits at fixed offsets, so separators and anything after the seconds go unchecked;
	 * the default time zone applies and milliseconds are zeroed. Any failure becomes the generic
	 * format error.
	 */
	public static long parseTimestamp(String s)
		throws Exception {
		String strTimestamp = s;
        // read in timestamp - 2006-04-20T04:05:50Z
        // work in non-gmt mode
		long lStamp = 0;
        int j;
		try {
			Calendar c = Calendar.getInstance();
			j = Integer.parseInt(strTimestamp.substring(0, 4));
			c.set(Calendar.YEAR, j);
			j = Integer.parseInt(strTimestamp.substring(5, 7));
			c.set(Calendar.MONTH, j - 1);
			j = Integer.parseInt(strTimestamp.substring(8, 10));
			c.set(Calendar.DAY_OF_MONTH, j);
			j = Integer.parseInt(strTimestamp.substring(11, 13));
			c.set(Calendar.HOUR_OF_DAY, j);
			j = Integer.parseInt(strTimestamp.substring(14, 16));
			c.set(Calendar.MINUTE, j);
			j = Integer.parseInt(strTimestamp.substring(17, 19));
			c.set(Calendar.SECOND, j);
			c.set(Calendar.MILLISECOND, 0);
			lStamp = c.getTime().getTime();
		}
		catch (Exception e) {
			throw new Exception("Timestamp format error");
		}
		return lStamp;
	}

	/**
	 * Turns the checked exception into an unchecked error so callers need no handler.
	 */
	private static Class classForName(String className) {
		// class for name
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class classRef;

	public static int FORMAT_PLAIN = 1;
	public static int FORMAT_ISO = 2;

}
