package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gpsj.btgps.BtDeviceInfo;
import gpsj.dane.PointList;
import gpsj.dane.RouteStore;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.WebServer;
import strings.jezyk.LanguageStrings;

/** J7-J19: the map, its options, managing downloaded maps and the WWW map. */
public class MapTest {
    private static GPSMIDlet m;
    private static LanguageStrings t;

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void mapOption(int row) throws Exception {
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[2]);
        Ui.press(t.optionsCommand);
        Ui.choose(row < t.mapMenuItems.length ? t.mapMenuItems[row] : t.showWwwMapLabel);
    }

    private static void manageMaps(int row) throws Exception {
        mapOption(5);
        Ui.choose(t.manageMapsItems[row]);
    }

    private static void download(String key) throws Exception {
        manageMaps(0);
        Ui.fill(key);
        Ui.press(t.downloadCommand);
    }

    private static String map() throws Exception {
        Ui.pause(2500);
        return Ui.drawn();
    }

    @Test
    public void mapsWaypointsTracksAndTheWebMap() throws Exception {
        new WebServer(18085, "stubs/maps.txt");
        Ui.startReceiver(52.2297, 21.0122, 0.0, 0.0, 8);
        m = Ui.startBehindLicence();
        t = m.lang;
        m.setDevice(new BtDeviceInfo("GPS stand-in", "0B1000000000"));
        m.checkConnection();
        // no limits resource ships, so the background limits check stops on its error form
        Ui.waitFor("C01");

        // J13: the key downloads the map (J7); a wrong key shows the server's error and leaves
        // the active map as it was
        download("TEST01");
        assertTrue(map().contains("Warszawa"));
        download("NOPE");
        Ui.waitFor("ERR:Unknown_key");
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[2]);
        assertTrue(map().contains("Warszawa"));

        // J16: remove all, then J14 activate
        manageMaps(3);
        Ui.press(t.yesCommand);
        Ui.waitFor(t.manageMapsTitle);
        m.showMainMenu();
        Ui.choose(t.mainMenuItems[2]);
        assertTrue(!map().contains("Warszawa"));
        download("TEST01");
        map();
        manageMaps(1);
        Ui.choose("TEST01");
        assertTrue(map().contains("Warszawa"));

        // J17: search POI, then go to the result
        manageMaps(4);
        Ui.fill("pias");
        Ui.press(t.searchCommand);
        Ui.waitFor("Piaseczno , 16.");
        Ui.waitFor("Piaski , "); // type 31, past the last icon
        Ui.select("Piaseczno");
        Ui.press(t.goToCommand);
        assertTrue(map().contains("Piaseczno"));

        // J15: remove the one map
        manageMaps(2);
        Ui.choose("TEST01");
        Ui.press(t.yesCommand);
        Ui.waitFor(t.manageMapsTitle);
        String[] left = ((MapCanvas) field(field(m, "mainScreen"), "mapCanvas")).mapHost.listMaps();
        assertTrue(left == null || left.length == 0);

        // a map of 40 x 40 cells installs; a query over 5 x 2 of its cells is refused, not overrun
        download("GRID40");
        map();
        MapStore grid = ((MapCanvas) field(field(m, "mainScreen"), "mapCanvas")).mapHost;
        assertEquals("GRID40", grid.getKey());
        grid.queryRegion(20.01f, 51.21f, 0.22f, 0.06f);

        // J8: add a waypoint at the position; J9: go to it
        PointList points = (PointList) field(m, "waypoints");
        mapOption(0);
        Ui.waitFor(t.activeWaypointAddedMessage);
        assertEquals(1, points.size());
        assertEquals(0, m.getPendingAction());
        m.setPendingAction(-1);
        mapOption(1);
        Ui.choose(((gpsj.dane.Waypoint) points.elementAt(0)).name);
        Ui.pause(300);
        assertEquals(0, m.getPendingAction());

        // J10: save the active track; J11: select it; J12: clear the active track
        mapOption(2);
        Ui.waitFor(t.activeTrackSavedMessage);
        RouteStore tracks = (RouteStore) field(m, "routeData");
        assertEquals(1, tracks.routes.size());
        String name = tracks.getRoute(0).name;
        mapOption(3);
        Ui.choose(name);
        Ui.pause(300);
        assertEquals(0, m.getSelectedIndex());
        assertNotNull(m.getSelectedRoute());
        Object mapCanvas = field(field(m, "mainScreen"), "mapCanvas");
        Object active = field(mapCanvas, "track");
        mapOption(4);
        Ui.pause(300);
        // a new track; recording goes on into it
        assertTrue(active != field(mapCanvas, "track") && ((MapCanvas) mapCanvas).getTrackSize() <= 1);

        // J18: the WWW map downloads its image; J19: its options are kept in record 9
        mapOption(6);
        final Object web = field(field(m, "mainScreen"), "webMapCanvas");
        assertTrue(Ui.until(() -> {
            try {
                return field(web, "mapImage") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        Ui.press(t.optionsCommand);
        Ui.choose(t.searchResultOptions[2]);
        Ui.pick(1);
        Ui.press(t.backCommand);
        Ui.waitFor(t.searchResultOptions[1]);
        javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("GPSstore", false);
        assertEquals(0, store.getRecord(9)[0]);
        store.closeRecordStore();
    }
}
