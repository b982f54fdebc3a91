package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gpsj.btgps.GpsData;

import java.lang.reflect.Field;

import org.junit.Test;

/** J39 Setup › Select GPS receiver, then J2 GPS information from the receiver's live fix. */
public class ReceiverTest {
    @Test
    public void findsReceiverConnectsAndShowsItsFix() throws Exception {
        Ui.startReceiver(52.25, 21.0, 36.0, 90.0, 7);
        GPSMIDlet m = Ui.startBehindLicence();
        Ui.choose(m.lang.mainMenuItems[5]);
        Ui.choose(m.lang.setupMenuItems[0]);
        Ui.waitFor(m.lang.bluetoothSearchCompletedMessage);
        Ui.dismissAlert();
        Ui.choose("GPS stand-in");
        long end = System.currentTimeMillis() + 20000;
        GpsData data = null;
        while (System.currentTimeMillis() < end) {
            data = reader().getData();
            if (data.satellites > 0) {
                break;
            }
            Ui.pause(100);
        }
        assertEquals(7, data.satellites);
        assertEquals(52.25, data.latitude, 0.001);
        assertEquals(36.0, data.speedKmh, 0.2);
        assertEquals(90.0, data.course, 0.1);
        assertEquals(6, data.date.length());
        // no limits resource ships, so the background limits check stops on its error form
        Ui.waitFor("C01");
        m.showMainMenu();
        Ui.choose(m.lang.mainMenuItems[0]);
        Ui.pause(1500);
        String shown = Ui.drawn();
        assertTrue(shown, shown.contains("SPEED\n35.9\nkm/h") && shown.contains("34 U") && shown.contains("SATS\n7"));
    }

    private static gpsj.btgps.GpsConnection reader() throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField("gpsReader");
        f.setAccessible(true);
        return (gpsj.btgps.GpsConnection) f.get(Ui.midlet);
    }
}
