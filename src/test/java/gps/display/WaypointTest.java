/*
 * Runs the waypoint screens end to end in one ordered test. From the main menu it adds a waypoint,
 * views it and renames it, exports it as KML, exports all waypoints as GPX, imports the KML back
 * and deletes one copy. After each change it reads the list straight from the record store through
 * stored(). Each step depends on the ones before it: the rename needs the added waypoint, the
 * import needs Cabin.kml, and the counts of 2 and 1 need the imported copy.
 */
package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gpsj.dane.PointList;
import gpsj.dane.Waypoint;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import strings.jezyk.LanguageStrings;

/** J20-J23, J26, J28: the waypoint list, its forms and its files. */
public class WaypointTest {
    /**
     * Reopens the GPSstore record store on each call and parses record 3, so the assertions see
     * what was saved rather than what a screen shows; with false, openRecordStore throws if the
     * store does not exist yet.
     */
    private static PointList stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GPSstore", false);
        PointList points = new PointList(store.getRecord(3));
        store.closeRecordStore();
        return points;
    }

    private static void waitForSaved(String text) {
        Ui.waitFor(text);
        Ui.dismissAlert();
    }

    @Test
    public void addEditExportImportAndDeleteWaypoints() throws Exception {
        GPSMIDlet m = Ui.startBehindLicence();
        LanguageStrings t = m.lang;
        Ui.choose(t.mainMenuItems[3]);

        // J20: add new
        Ui.choose(t.addNewLabel);
        Ui.waitFor(t.waypointLabel);
        Ui.fill("Home", "", "52.5", "21.25", "100");
        Ui.press(t.okCommand);
        Ui.choose("Home");
        // Index 0 here, and the counts of 2 and 1 further down, hold only if the store had no
        // waypoints when the test began.
        assertEquals("Home", ((Waypoint) stored().elementAt(0)).name);
        assertEquals(52.5f, ((Waypoint) stored().elementAt(0)).latitude, 0.0001f);

        // J21: details, then edit
        Ui.choose(t.waypointOptions[0]);
        Ui.waitFor("21");
        Ui.press(t.backCommand);
        Ui.choose(t.waypointOptions[1]);
        Ui.waitFor("N 52");
        Ui.fill("Cabin");
        Ui.press(t.okCommand);
        Ui.waitFor(t.waypointOptions[4]);
        assertEquals("Cabin", ((Waypoint) stored().elementAt(0)).name);

        // J23: export the one waypoint as KML
        Ui.choose(t.waypointOptions[3]);
        Ui.choose(t.transferMethods[0]);
        Ui.choose(t.exportFormats[1]);
        Ui.choose("c/");
        Ui.waitFor("..");
        Ui.press(t.saveCommand);
        waitForSaved(t.okTitle);
        assertTrue(Ui.read("Cabin.kml").contains("Cabin"));

        // J28: export all as GPX
        Ui.choose(t.exportAllLabel);
        Ui.choose(t.exportFormats[2]);
        Ui.waitFor(".."); // the browser stays in the last folder
        Ui.press(t.saveCommand);
        waitForSaved(t.okTitle);
        assertTrue(Ui.read(t.exportWaypointsName + ".gpx").contains("Cabin"));

        // J26: import the KML file back
        Ui.choose(t.importLabel);
        Ui.choose(t.transferMethods[0]);
        Ui.choose(t.exportFormats[1]);
        Ui.waitFor("Cabin.kml");
        Ui.select("Cabin.kml");
        Ui.press(t.importCommand);
        waitForSaved(t.okTitle);
        // Import adds to the list instead of replacing it, so the KML copy of Cabin lands at index
        // 1 and keeps the 21.25 longitude entered at the start.
        assertEquals(2, stored().size());
        assertEquals("Cabin", ((Waypoint) stored().elementAt(1)).name);
        assertEquals(21.25f, ((Waypoint) stored().elementAt(1)).longitude, 0.0001f);

        // J22: delete, confirmed with Yes
        Ui.choose("Cabin");
        Ui.choose(t.waypointOptions[2]);
        Ui.waitFor(t.areYouSureMessage);
        Ui.press(t.yesCommand);
        Ui.waitFor(t.waypointsTitle);
        assertEquals(1, stored().size());
    }
}
