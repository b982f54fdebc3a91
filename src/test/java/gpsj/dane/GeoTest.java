/*
 * Checks UTM conversion, including the band on either side of the equator, and checks GeoMath
 * distances and bearings against known values.
 */
package gpsj.dane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoTest {
    @Test
    public void utmZoneBandNorthingAndEasting() {
        // 21 E gives (21 + 180) / 6 = 33.5, rounded down to 33, plus one = zone 34; it lies on
        // that zone's central meridian, so the easting is 500000. 14.9 E gives 32 + 1 = 33.
        UtmCoordinate c = new UtmProjection(6.378137E06, 6.3567523142E06, 0.9996).toUtm(52.25f, 21.0f);
        assertEquals(34, c.zone);
        assertEquals("U", c.band);
        assertEquals(500000, c.easting, 1);
        assertTrue(c.northing > 5788000 && c.northing < 5790000);
        assertEquals(33, new UtmProjection(6.378137E06, 6.3567523142E06, 0.9996).toUtm(52.25f, 14.9f).zone);
    }

    @Test
    public void bandNearTheEquatorOnFirstFixAndAfterCrossingIt() {
        assertEquals("N", new UtmProjection(6.378137E06, 6.3567523142E06, 0.9996).toUtm(0.5f, 21.0f).band);
        assertEquals("M", new UtmProjection(6.378137E06, 6.3567523142E06, 0.9996).toUtm(-0.5f, 21.0f).band);
        UtmProjection moving = new UtmProjection(6.378137E06, 6.3567523142E06, 0.9996);
        assertEquals("N", moving.toUtm(0.5f, 21.0f).band);
        assertEquals("M", moving.toUtm(-0.5f, 21.0f).band);
        // South of the equator the northing counts down from 10 000 000 m; 0.5 degrees is about 55
        // km, so this gives about 9 945 000.
        assertTrue(moving.toUtm(-0.5f, 21.0f).northing > 9900000);
    }

    @Test
    public void distanceAndBearing() {
        // One degree of latitude is about 111.2 km; bearings are in degrees, with 0 north and 90
        // east.
        assertEquals(111.2f, GeoMath.distance(52.0f, 21.0f, 53.0f, 21.0f), 0.5f);
        assertEquals(0, GeoMath.bearing(52.0f, 21.0f, 53.0f, 21.0f), 1);
        assertEquals(90, GeoMath.bearing(52.0f, 21.0f, 52.0f, 22.0f), 1);
        // north-east and almost due north, where the table search once stopped short
        assertEquals(45, GeoMath.bearing(0.0f, 0.0f, 1.0f, 1.01f), 1);
        assertEquals(1, GeoMath.bearing(0.0f, 0.0f, 1.0f, 0.01f), 1);
    }
}
