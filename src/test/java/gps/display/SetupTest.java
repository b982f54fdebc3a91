/*
 * Runs the Setup, About and Close screens on one MIDlet started in the Polish locale. The tests
 * share static state and run in name order, so a_ starts the MIDlet and later tests build on what
 * earlier ones left. f_ ends the MIDlet, so it has to come last.
 */
package gps.display;

import static org.junit.Assert.assertEquals;

import gpsj.dane.PointList;
import gpsj.dane.Waypoint;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import strings.jezyk.LanguageStrings;

/** J40-J42, J45, J47-J51: the Setup list, About and Close, in Polish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {
    private static GPSMIDlet m;
    private static LanguageStrings t;

    /**
     * Starts the MIDlet only on the first call; the locale property is set before the start so the
     * language strings it loads are the Polish ones, which the title check confirms.
     */
    private static void setup(int row) throws Exception {
        if (m == null) {
            System.setProperty("microedition.locale", "pl");
            m = Ui.startBehindLicence();
            assertEquals("Ustawienia", m.lang.setupTitle);
            t = m.lang;
        }
        m.showSetupScreen();
        Ui.choose(t.setupMenuItems[row]);
    }

    @Test
    public void a_connectWithoutReceiverSaysNoneIsSelected() throws Exception {
        setup(1);
        Ui.waitFor(t.noReceiverSelectedMessage);
    }

    @Test
    public void b_autostartAutosaveAndUnitAreKept() throws Exception {
        setup(2);
        Ui.pick(2);
        Ui.press(t.backCommand);
        Ui.choose(t.setupMenuItems[3]);
        Ui.pick(2);
        Ui.press(t.backCommand);
        Ui.choose(t.setupMenuItems[4]);
        Ui.pick(1);
        Ui.press(t.backCommand);
        Ui.waitFor(t.setupTitle);
        // Record 2 now holds the three choices at bytes 0, 3 and 6.
        byte[] settings = Ui.settings();
        assertEquals(3, settings[0]);
        assertEquals(1, settings[3]);
        assertEquals(2, settings[6]);
        // the next start reads them back
        Ui.loadData();
        assertEquals(1, m.getLengthUnit());
        assertEquals(2, m.getAutosave());
    }

    @Test
    public void c_togglesNightModeSignalBackgroundBacklightAndAntiScreensaver() throws Exception {
        setup(6);
        Ui.choose(t.setupMenuItems[8]);
        Ui.choose(t.setupMenuItems[7]);
        Ui.pause(300);
        // After the two toggles the theme background is black and byte 1 of the settings is 1; the
        // next toggle moves that byte to 2.
        assertEquals(0x000000, m.theme.background);
        assertEquals(1, Ui.settings()[1]);
        Ui.choose(t.setupMenuItems[10]);
        Ui.pause(300);
        byte[] settings = Ui.settings();
        assertEquals(1, settings[4]);
        assertEquals(0, settings[2]);
        assertEquals(2, settings[1]);
    }

    /**
     * Uses m before calling setup, so it relies on an earlier test having started the MIDlet.
     */
    @Test
    public void d_sortedListsShowNamesInOrder() throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField("waypoints");
        f.setAccessible(true);
        for (String name : new String[] {"b", "A"}) {
            Waypoint w = new Waypoint();
            w.name = name;
            ((PointList) f.get(m)).addElement(w);
        }
        setup(9);
        Ui.pause(300);
        assertEquals(1, Ui.settings()[5]);
        m.showWaypointScreen();
        Ui.waitFor("A\nb");
    }

    @Test
    public void e_aboutShowsTitleAndSerial() throws Exception {
        Field key = GPSMIDlet.class.getDeclaredField("licenseKey");
        key.setAccessible(true);
        // The About screen shows the key split after its third character, so XYZ1234 appears as
        // XYZ-1234.
        key.set(m, "XYZ1234"); // what a passed licence would have left; no valid key
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[6]);
        Ui.waitFor(t.serialNumberLabel + ": XYZ-1234");
    }

    @Test
    public void f_closeAsksThenExits() throws Exception {
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[7]);
        Ui.waitFor(t.confirmCloseMessage);
        Ui.press(t.yesCommand);
        // the MIDlet has ended: MicroEmulator is back at its launcher
        Ui.waitFor("[no midlets]");
    }
}
