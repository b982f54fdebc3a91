/*
 * Runs the portal round trip end to end: a PortalServer on port 8084 answers while Ui drives the
 * MIDlet through its screens. One waypoint and one two-point track are put straight into the
 * MIDlet's own stores, then the profile is saved. Each item is then uploaded, sent to a login and
 * downloaded back, and the store sizes are checked after each download.
 */
package gps.display;

import static org.junit.Assert.assertEquals;

import gpsj.dane.PointList;
import gpsj.dane.RouteStore;
import gpsj.dane.Track;
import gpsj.dane.Waypoint;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

import standin.PortalServer;
import strings.jezyk.LanguageStrings;

/** J44 portal profile, J24/J25/J27 waypoints and J33/J34/J36 tracks to and from the portal. */
public class PortalTest {
    /**
     * Reads a private field of the running GPSMIDlet, so the test works on the same stores the
     * screens use.
     */
    private static Object field(String name) throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Ui.midlet);
    }

    /**
     * Each transfer ends on an alert; waiting for its text and then for it to close leaves the
     * list under it current for the next choose.
     */
    private static void done(LanguageStrings t, String message) {
        Ui.waitFor(message);
        Ui.dismissAlert();
    }

    @Test
    public void profileWaypointsAndTracksGoToThePortalAndComeBack() throws Exception {
        // The server gets its own thread so it can answer while this thread drives the UI.
        new Thread(new PortalServer(8084)).start();
        GPSMIDlet m = Ui.startBehindLicence();
        LanguageStrings t = m.lang;
        PointList points = (PointList) field("waypoints");
        RouteStore tracks = (RouteStore) field("routeData");
        Waypoint home = new Waypoint();
        home.name = "Home";
        home.latitude = 52.5f;
        points.addElement(home);
        m.saveWaypoints();
        // The CSV's first row names the track and its unnamed second row adds the second point,
        // which the last assertion expects to come back.
        tracks.addRoute((Track) Track.parseCsv("walk.csv", new ByteArrayInputStream(
                "name,longitude,latitude\nWalk,21.0,52.2\n,21.01,52.21\n".getBytes())).elementAt(0));

        // J44: save the account profile, then read it back
        Ui.choose(t.mainMenuItems[5]);
        Ui.choose(t.setupMenuItems[5]);
        Ui.waitFor(t.portalProfileTitle);
        // Fills the form's first two text fields in order.
        Ui.fill("alice", "secret");
        Ui.press(t.saveCommand);
        done(t, t.operationSucceededMessage);
        Ui.choose(t.setupMenuItems[5]);
        Ui.waitFor("alice");

        // J24: upload the waypoint; J25: send it to a login; J27: list and download one
        m.showWaypointScreen();
        Ui.choose("Home");
        Ui.choose(t.waypointOptions[3]);
        Ui.choose(t.transferMethods[1]);
        done(t, t.operationSucceededMessage);
        Ui.choose("Home");
        Ui.choose(t.waypointOptions[4]);
        Ui.fill("nobody");
        Ui.press(t.sendCommand);
        done(t, "unknown login nobody");
        Ui.choose("Home");
        Ui.choose(t.waypointOptions[4]);
        Ui.fill("alice");
        Ui.press(t.sendCommand);
        done(t, t.operationSucceededMessage);
        m.showWaypointScreen();
        Ui.choose(t.importLabel);
        Ui.choose(t.transferMethods[1]);
        Ui.waitFor(t.selectWaypointTitle);
        // After one upload and one successful send, the portal's list is expected to hold two
        // rows.
        assertEquals(2, ((javax.microedition.lcdui.List) Ui.current()).size());
        Ui.choose("Home");
        done(t, t.importSuccessfulMessage);
        assertEquals(2, points.size());
        assertEquals(52.5f, ((Waypoint) points.elementAt(1)).latitude, 0.0001f);

        // J33: upload the track; J34: send it to a login; J36: list and download one
        m.showTrackListScreen();
        Ui.choose("Walk");
        Ui.choose(t.trackOptions[3]);
        Ui.choose(t.transferMethods[1]);
        done(t, t.operationSucceededMessage);
        Ui.choose("Walk");
        Ui.choose(t.trackOptions[4]);
        Ui.fill("alice");
        Ui.press(t.sendCommand);
        done(t, t.operationSucceededMessage);
        m.showTrackListScreen();
        Ui.choose(t.importLabel);
        Ui.choose(t.transferMethods[1]);
        Ui.waitFor(t.selectTrackTitle);
        assertEquals(2, ((javax.microedition.lcdui.List) Ui.current()).size());
        Ui.choose("Walk");
        done(t, t.importSuccessfulMessage);
        assertEquals(2, tracks.routes.size());
        assertEquals(2, tracks.getRoute(1).size());
    }
}
