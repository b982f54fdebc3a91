/*
 * Writes tracks and waypoints to CSV, KML and GPX, then reads each back through the matching
 * reader; it also round-trips the byte form of a record. Both XML formats go through wellFormed
 * first, so an unescaped character fails the test before the reader sees it. The names use
 * ampersands, angle brackets and a Polish letter to catch any missing escaping or decoding.
 */
package gpsj.dane;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** What the file export writes, the import reads back. */
public class FormatsTest {
    /**
     * The CSV lists longitude before latitude, and the unnamed second row continues River, so the
     * result is one track of two points whose last point is 52.21 N, 21.01 E.
     */
    private static Track track() throws Exception {
        return (Track) Track.parseCsv("t.csv", new ByteArrayInputStream(
                "name;longitude;latitude;altitude\nRiver;21.0;52.2;100.0\n;21.01;52.21;101.0\n".getBytes()))
                .elementAt(0);
    }

    /** Parses the document as XML; markup characters in a name must come out escaped. */
    private static byte[] wellFormed(ByteArrayOutputStream out) throws Exception {
        // A DOM parse throws on a document that is not well-formed XML; its result is discarded,
        // and the same bytes are returned for the reader.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        return out.toByteArray();
    }

    private static void assertSameTrack(Vector read) {
        Track t = (Track) read.elementAt(0);
        assertEquals(1, read.size());
        assertEquals(2, t.size());
        assertEquals(52.21f, ((GeoPoint2D) t.lastElement()).latitude, 0.00001f);
        assertEquals(21.01f, ((GeoPoint2D) t.lastElement()).longitude, 0.00001f);
    }

    @Test
    public void tracksRoundTripThroughCsvKmlAndGpx() throws Exception {
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        track().writeCsv(csv);
        Vector read = Track.parseCsv("t.csv", new ByteArrayInputStream(csv.toByteArray()));
        assertEquals("River", ((Track) read.elementAt(0)).name);
        assertSameTrack(read);
        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        Track named = track();
        // The name holds the literal text &amp; as well as < and >, so it comes back unchanged
        // only if the writer escapes the & itself and the reader decodes entities exactly once.
        named.name = "R&amp;D <1>";
        named.writeKml("start", "end", "x", kml);
        read = Track.readKml("t.kml", new ByteArrayInputStream(wellFormed(kml)));
        assertEquals("R&amp;D <1>", ((Track) read.elementAt(0)).name);
        assertSameTrack(read);
        ByteArrayOutputStream gpx = new ByteArrayOutputStream();
        // writeGpx takes the x argument first, where writeKml took it last.
        named.writeGpx("x", "start", "end", gpx);
        read = Track.readGpxTracks("t.gpx", new ByteArrayInputStream(wellFormed(gpx)));
        assertEquals("R&amp;D <1>", ((Track) read.elementAt(0)).name);
        assertSameTrack(read);
    }

    @Test
    public void waypointsRoundTripThroughCsvKmlAndGpx() throws Exception {
        Waypoint w = new Waypoint();
        w.name = "Żuraw & <Co>";
        w.latitude = -12.5f;
        w.longitude = 130.25f;
        ByteArrayOutputStream[] out = new ByteArrayOutputStream[3];
        for (int i = 0; i < 3; i++) {
            out[i] = new ByteArrayOutputStream();
        }
        w.writeCsv(out[0]);
        w.writeKml(out[1]);
        w.writeGpx("x", out[2]);
        Vector[] read = {
            Waypoint.readCsv("w.csv", new ByteArrayInputStream(out[0].toByteArray())),
            Waypoint.readKml("w.kml", new ByteArrayInputStream(wellFormed(out[1]))),
            Waypoint.readGpx("w.gpx", new ByteArrayInputStream(wellFormed(out[2])))};
        // The whole-list KML and GPX go into new streams after the single-waypoint files were read
        // back, and they are only checked for well-formed XML.
        PointList all = new PointList();
        all.addElement(w);
        all.writeKml("x", out[1] = new ByteArrayOutputStream());
        all.writeGpx("x", out[2] = new ByteArrayOutputStream());
        wellFormed(out[1]);
        wellFormed(out[2]);
        for (Vector v : read) {
            Waypoint back = (Waypoint) v.elementAt(0);
            assertEquals("Żuraw & <Co>", back.name);
            assertEquals(-12.5f, back.latitude, 0.00001f);
            assertEquals(130.25f, back.longitude, 0.00001f);
        }
    }

    @Test
    public void recordsRoundTripThroughTheirBytes() throws Exception {
        Track t = track();
        t.name = "Rzeka";
        Track back = new Track(t.toBytes(), false);
        assertEquals("Rzeka", back.name);
        assertEquals(2, back.size());
        // names of 128 to 255 UTF-8 bytes: the length byte is read unsigned
        Waypoint w = new Waypoint();
        // 200 a's take 200 UTF-8 bytes, and 200 stored in a byte is -56, so a length byte read as
        // signed would give a negative length.
        w.name = new String(new char[200]).replace('\0', 'a');
        assertEquals(w.name, new Waypoint(w.toBytes(), false).name);
        assertEquals(w.name, new Waypoint2(new Waypoint2(5, w.name).toBytes()).text);
        t.name = w.name;
        back = new Track(t.toBytes(), false);
        assertEquals(w.name, back.name);
        assertEquals(2, back.size());
    }
}
