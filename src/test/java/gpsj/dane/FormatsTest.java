package gpsj.dane;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

/** What the file export writes, the import reads back. */
public class FormatsTest {
    private static Track track() throws Exception {
        return (Track) Track.parseCsv("t.csv", new ByteArrayInputStream(
                "name;longitude;latitude;altitude\nRiver;21.0;52.2;100.0\n;21.01;52.21;101.0\n".getBytes()))
                .elementAt(0);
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
        track().writeKml("start", "end", "x", kml);
        assertSameTrack(Track.readKml("t.kml", new ByteArrayInputStream(kml.toByteArray())));
        ByteArrayOutputStream gpx = new ByteArrayOutputStream();
        track().writeGpx("x", "start", "end", gpx);
        assertSameTrack(Track.readGpxTracks("t.gpx", new ByteArrayInputStream(gpx.toByteArray())));
    }

    @Test
    public void waypointsRoundTripThroughCsvKmlAndGpx() throws Exception {
        Waypoint w = new Waypoint();
        w.name = "Żuraw";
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
            Waypoint.readKml("w.kml", new ByteArrayInputStream(out[1].toByteArray())),
            Waypoint.readGpx("w.gpx", new ByteArrayInputStream(out[2].toByteArray()))};
        for (Vector v : read) {
            Waypoint back = (Waypoint) v.elementAt(0);
            assertEquals("Żuraw", back.name);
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
    }
}
