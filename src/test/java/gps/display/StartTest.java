/*
 * Checks that the first start stops on the damaged-files message, and that the install code
 * survives a second load.
 */
package gps.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J1: start-up, the licence check, and the install code kept in RMS across starts. */
public class StartTest {
    private static Object field(String name) throws Exception {
        Field f = GPSMIDlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Ui.midlet);
    }

    @Test
    public void startsIntoLicenceErrorThenLoadsDataAndKeepsItsCode() throws Exception {
        Ui.start();
        assertTrue(Ui.text().contains(Ui.midlet.lang.filesDamagedMessage));

        Ui.loadData();
        // The code read right after the first load is the one that later loads must keep.
        String code = (String) field("code");
        RecordStore store = RecordStore.openRecordStore("GPSstore", false);
        assertEquals(32, store.getRecord(8).length);
        store.closeRecordStore();

        // A second load must find the kept record and keep the same code, with no error code set.
        Ui.loadData();
        assertEquals("", field("errorCode"));
        assertEquals(code, field("code"));
        Ui.midlet.showMainMenu();
        Ui.waitFor(Ui.midlet.lang.mainMenuItems[7]);
    }
}
