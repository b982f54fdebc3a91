package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gpsj.btgps.GpsConnection;
import gpsj.btgps.GpsData;
import gpsj.dane.PointList;
import gpsj.dane.Waypoint;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import strings.jezyk.LanguageStrings;

/**
 * J39 select receiver, J2 GPS information, J3 field layout, J4/J6 target waypoint, J5 compass,
 * J40 disconnect and connect, J43 unit of length, J46 backlight, J52 full screen: all on the
 * receiver's live fix.
 */
public class ReceiverTest {
    private static Object field(String name) throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Ui.midlet);
    }

    private static String gpsInfo(GPSMIDlet m) throws Exception {
        m.showMainMenu();
        Ui.choose(m.lang.mainMenuItems[0]);
        Ui.pause(1500);
        return Ui.drawn();
    }

    @Test
    public void findsReceiverAndShowsItsFixOnEveryScreen() throws Exception {
        Ui.startReceiver(52.25, 21.0, 36.0, 350.0, 7);
        GPSMIDlet m = Ui.startBehindLicence();
        LanguageStrings t = m.lang;
        Waypoint lake = new Waypoint();
        lake.name = "Lake";
        lake.latitude = 52.3f;
        lake.longitude = 21.0f;
        ((PointList) field("waypoints")).addElement(lake);

        // J39
        Ui.choose(t.mainMenuItems[5]);
        Ui.choose(t.setupMenuItems[0]);
        Ui.waitFor(t.bluetoothSearchCompletedMessage);
        Ui.dismissAlert();
        Ui.choose("GPS stand-in");
        final GpsConnection reader = (GpsConnection) field("gpsReader");
        Ui.until(() -> reader.getData().satellites > 0);
        GpsData data = reader.getData();
        assertEquals(7, data.satellites);
        assertEquals(52.25, data.latitude, 0.001);
        assertEquals(36.0, data.speedKmh, 0.2);
        assertEquals(350.0, data.course, 0.1);
        assertEquals(6, data.date.length());
        // no limits resource ships, so the background limits check stops on its error form
        Ui.waitFor("C01");

        // J2 and J46: the backlight setting leaves the unit of length alone
        m.showSetupScreen();
        Ui.choose(t.setupMenuItems[7]);
        Ui.pause(300);
        String shown = gpsInfo(m);
        assertTrue(shown, shown.contains("SPEED\n35.9\nkm/h") && shown.contains("34 U") && shown.contains("SATS\n7"));
        // the next page's compass tape: past 360 the marks go on from 0, heading 350 shows 15 and NE
        Ui.key('6');
        Ui.pause(300);
        shown = Ui.drawn();
        assertTrue(shown, shown.contains("\n15\n") && shown.contains("NE") && !shown.contains("375"));
        Ui.key('4');
        Ui.pause(300);

        // J43: miles
        m.showSetupScreen();
        Ui.choose(t.setupMenuItems[4]);
        Ui.pick(1);
        Ui.press(t.backCommand);
        Ui.waitFor(t.setupTitle);
        assertTrue(gpsInfo(m).contains("mi/h"));

        // J3: slot 1 shows satellites instead of speed, kept in record 5
        Ui.press(t.optionsCommand);
        Ui.choose("1> SPEED");
        Ui.pick(java.util.Arrays.asList(t.sortedDisplayFieldNames).indexOf("SATS"));
        Ui.press(t.selectCommand);
        Ui.waitFor("1> SATS");
        Ui.press(t.backCommand);
        Ui.pause(1500);
        assertTrue(!Ui.drawn().contains("SPEED"));

        // J4: the target waypoint chosen from GPS info
        Ui.press(t.optionsCommand);
        Ui.choose(t.mapSelectWaypointTitle);
        Ui.choose("Lake");
        Ui.waitFor("1> SATS");
        assertEquals(0, m.getPendingAction());

        // J5, J6: the compass, and the target cleared from its options
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[1]);
        Ui.pause(1500);

        assertTrue(Ui.drawn().contains("Lake"));
        Ui.press(t.optionsCommand);
        Ui.choose(t.mapSelectWaypointTitle);
        Ui.choose(t.noneItem);
        Ui.pause(1500);
        assertEquals(-1, m.getPendingAction());
        assertTrue(!Ui.drawn().contains("Lake"));

        // J52: key 9 turns full screen on
        Ui.key('9');
        Ui.pause(300);
        assertTrue(MIDletBridge.getMIDletAccess().getDisplayAccess().isFullScreenMode());

        // J40: disconnect, then connect again
        m.showSetupScreen();
        Ui.choose(t.setupMenuItems[1]);
        Ui.waitFor(t.disconnectedSuccessfullyMessage);
        assertEquals(1, reader.getState());
        Ui.dismissAlert();
        Ui.choose(t.setupMenuItems[1]);
        assertTrue(Ui.until(() -> reader.getState() == 2));
    }
}
