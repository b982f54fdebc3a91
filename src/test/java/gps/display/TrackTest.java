package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gpsj.dane.RouteStore;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import strings.jezyk.LanguageStrings;

/** J29-J32, J35, J37, J38: the track list, its forms, settings and files. */
public class TrackTest {
    private static RouteStore tracks() throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField("routeData");
        f.setAccessible(true);
        return (RouteStore) f.get(Ui.midlet);
    }

    @Test
    public void importShowRenameExportSetAndDeleteTracks() throws Exception {
        GPSMIDlet m = Ui.startBehindLicence();
        Files.write(new java.io.File(Ui.ROOT, "walk.csv").toPath(),
                "name,longitude,latitude,altitude\nWalk,21.0,52.2,100\n,21.01,52.21,101\n".getBytes());
        LanguageStrings t = m.lang;
        Ui.choose(t.mainMenuItems[4]);

        // J35: import from a CSV file
        Ui.choose(t.importLabel);
        Ui.choose(t.transferMethods[0]);
        Ui.choose(t.exportFormats[0]);
        Ui.choose("c/");
        Ui.waitFor("walk.csv");
        Ui.select("walk.csv");
        Ui.press(t.importCommand);
        Ui.waitFor(t.importSuccessfulMessage);
        Ui.dismissAlert();
        assertEquals(2, tracks().getRoute(0).size());

        // J29: details
        m.showTrackListScreen();
        Ui.choose("Walk");
        Ui.choose(t.trackOptions[0]);
        Ui.waitFor(t.trackLabel);
        assertTrue(Ui.text(), Ui.text().contains("Walk"));
        Ui.press(t.backCommand);

        // J30: rename, kept in RMS
        Ui.choose(t.trackOptions[1]);
        Ui.fill("Trip", "by the river");
        Ui.press(t.okCommand);
        Ui.waitFor(t.trackOptions[4]);
        assertEquals("Trip", new RouteStore(null, m).getRoute(0).name);

        // J32: export the track as CSV
        Ui.choose(t.trackOptions[3]);
        Ui.choose(t.transferMethods[0]);
        Ui.choose(t.exportFormats[0]);
        Ui.waitFor("walk.csv");
        Ui.press(t.saveCommand);
        Ui.waitFor(t.exportSuccessfulMessage);
        Ui.dismissAlert();
        assertTrue(Ui.read("Trip.csv").contains("Trip"));

        // J37: export all tracks as KML
        m.showTrackListScreen();
        Ui.choose(t.exportAllLabel);
        Ui.choose(t.exportFormats[1]);
        Ui.waitFor("..");
        Ui.press(t.saveCommand);
        Ui.waitFor(t.exportSuccessfulMessage);
        Ui.dismissAlert();
        assertTrue(Ui.read(t.exportTracksName + ".kml").contains("Trip"));

        // J38: an interval outside 1-120 is refused, a good one is kept
        m.showTrackListScreen();
        Ui.choose(t.settingsLabel);
        Ui.fill("121");
        Ui.press(t.backCommand);
        Ui.waitFor(t.incorrectParametersMessage);
        Ui.dismissAlert();
        Ui.choose(t.settingsLabel);
        Ui.fill("30");
        Ui.press(t.backCommand);
        Ui.waitFor(t.tracksTitle);
        assertEquals(30, new RouteStore(null, m).getInterval());

        // J31: delete, confirmed with Yes; after the last listed track goes, export all still works
        Ui.choose(t.importLabel);
        Ui.choose(t.transferMethods[0]);
        Ui.choose(t.exportFormats[0]);
        Ui.waitFor("walk.csv");
        Ui.select("walk.csv");
        Ui.press(t.importCommand);
        Ui.waitFor(t.importSuccessfulMessage);
        Ui.dismissAlert();
        m.showTrackListScreen();
        Ui.choose("Walk");
        Ui.choose(t.trackOptions[2]);
        Ui.press(t.yesCommand);
        Ui.waitFor(t.tracksTitle);
        Ui.press(t.backCommand);
        Ui.choose(t.mainMenuItems[4]);
        Ui.choose(t.exportAllLabel);
        Ui.choose(t.exportFormats[0]);
        Ui.waitFor("..");
        Ui.press(t.saveCommand);
        Ui.waitFor(t.exportSuccessfulMessage);
        Ui.dismissAlert();
        Ui.choose("Trip");
        Ui.choose(t.trackOptions[2]);
        Ui.press(t.yesCommand);
        Ui.waitFor(t.tracksTitle);
        assertEquals(0, new RouteStore(null, m).routes.size());

        // J1: a first start that builds the track store from kept data writes an index that the
        // next start reads
        javax.microedition.rms.RecordStore.deleteRecordStore("drogi");
        byte[] kept = {16, 0, 3, 'O', 'l', 'd', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        new RouteStore(kept, m);
        assertEquals("Old", ((gpsj.dane.Waypoint2) new RouteStore(null, m).routes.elementAt(0)).text);
    }
}
