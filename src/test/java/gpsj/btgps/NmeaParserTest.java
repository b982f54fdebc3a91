/*
 * Feeds NMEA sentences to NmeaParser and checks the fields it sets in GpsData, including what it
 * does with bad or cut-short input.
 */
package gpsj.btgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NmeaParserTest {
    @Test
    public void readsPositionFromGgaAndMotionFromRmc() {
        NmeaParser parser = new NmeaParser();
        GpsData data = new GpsData();
        // 3351.5000,S is 33 degrees plus 51.5/60, which is 33.858333, negated for south;
        // 15112.3000,W gives 151 + 12.3/60, negated to -151.205.
        parser.parse("$GPGGA,120000.00,3351.5000,S,15112.3000,W,1,05,1.2,42.5,M,0.0,M,,*4", data);
        parser.parse("$GPRMC,120000.00,A,3351.5000,S,15112.3000,W,10.0,270.0,171226,,,A*3", data);
        assertEquals(-33.858333f, data.latitude, 0.00001f);
        assertEquals(-151.205f, data.longitude, 0.00001f);
        assertEquals(5, data.satellites);
        assertEquals(42.5f, data.altitude, 0.001f);
        // RMC gives the speed as 10.0 knots, and 10.0 x 1.852 = 18.52 km/h, which is within the
        // 0.05 tolerance.
        assertEquals(18.5f, data.speedKmh, 0.05f);
        assertEquals(270.0f, data.course, 0.001f);
        assertEquals("171226", data.date);
    }

    @Test
    public void badFieldsFallBackToZeroAndOtherSentencesAreSkipped() {
        GpsData data = new GpsData();
        // A latitude of 52 with no minutes, an x as fix quality and an empty satellite count must
        // read as zero instead of failing.
        new NmeaParser().parse("$GPGGA,120000.00,52,N,021,E,x,,,,M,,M,,*4", data);
        assertEquals(0.0f, data.latitude, 0.0f);
        assertEquals(0, data.satellites);
        // sentences cut short leave time and date empty, so getData's copy still works
        new NmeaParser().parse("$GPGGA,", data);
        new NmeaParser().parse("$GPRMC,120000.00,A,5213.0,N,02101.0,E,10.0,270.0", data);
        assertEquals("", new GpsData(data).time + new GpsData(data).date);
        assertTrue(NmeaParser.isValidSentence("$GPRMC,1"));
        assertFalse(NmeaParser.isValidSentence("$GPGSV,1"));
    }
}
