package gps.display;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives GPSMIDlet in MicroEmulator as a user does: screens, soft keys, list rows, keys. */
final class Ui {
    static GPSMIDlet midlet;

    /** The JSR-75 root c/ of MicroEmulator's file system. */
    static final java.io.File ROOT = new java.io.File(System.getProperty("user.home"),
            ".microemulator/filesystem/c");

    /** Starts the MIDlet; with no licence shipped, startApp ends on the licence error form. */
    static GPSMIDlet start() {
        ROOT.mkdirs();
        for (java.io.File f : ROOT.listFiles()) {
            f.delete();
        }
        Headless.main(new String[] {"--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "gps.display.GPSMIDlet"});
        midlet = (GPSMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor("A01");
        return midlet;
    }

    /** Starts, then goes on behind the licence check as startApp does once a licence passes. */
    static GPSMIDlet startBehindLicence() throws Exception {
        start();
        loadData();
        midlet.showMainMenu();
        waitFor(midlet.lang.mainMenuItems[0]);
        return midlet;
    }

    /** Runs loadData with the state a passed licence leaves: no error code. */
    static void loadData() throws Exception {
        java.lang.reflect.Field errorCode = GPSMIDlet.class.getDeclaredField("errorCode");
        errorCode.setAccessible(true);
        errorCode.set(midlet, "");
        Method loadData = GPSMIDlet.class.getDeclaredMethod("loadData", int.class);
        loadData.setAccessible(true);
        loadData.invoke(midlet, 0);
    }

    /** Starts the GPS receiver stand-in on BlueCove's emulated stack inside this JVM. */
    static void startReceiver(double lat, double lon, double speedKmh, double course, int satellites)
            throws Exception {
        com.intel.bluetooth.EmulatorTestsHelper.startInProcessServer();
        com.intel.bluetooth.EmulatorTestsHelper.runNewEmulatorStack(
                new standin.GpsReceiver(lat, lon, speedKmh, course, satellites));
        com.intel.bluetooth.EmulatorTestsHelper.useThreadLocalEmulator();
        com.intel.bluetooth.BlueCoveImpl.setDefaultThreadBluetoothStackID(
                com.intel.bluetooth.BlueCoveImpl.getThreadBluetoothStackID());
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Title and all texts the current screen shows. */
    static String text() {
        Displayable d = current();
        if (d == null) {
            return "";
        }
        StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert) {
            s.append('\n').append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                s.append('\n').append(((List) d).getString(i));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                s.append('\n').append(item.getLabel());
                if (item instanceof StringItem) {
                    s.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    s.append(((TextField) item).getString());
                }
            }
        }
        return s.toString();
    }

    /** Polls the condition for up to 20 s; true once it holds. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(50);
        }
        return true;
    }

    /** Waits until the current screen shows the text. */
    static void waitFor(final String wanted) {
        assertTrue("screen never showed '" + wanted + "'; it shows: " + text(),
                until(() -> text().contains(wanted)));
    }

    /** Waits out an alert, back to the screen under it. */
    static void dismissAlert() {
        assertTrue(until(() -> !(current() instanceof Alert)));
    }

    /** Waits for a soft key with the label on the current screen, then presses it. */
    @SuppressWarnings("unchecked")
    static void press(String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            for (Command c : (Vector<Command>) getCommands.invoke(d)) {
                if (c.getLabel().equals(label)) {
                    fire(c, d);
                    return;
                }
            }
            pause(50);
        }
        fail("no command " + label + " on " + text());
    }

    /** Waits for a list with a row showing the text, picks it and fires its select command. */
    static void choose(String row) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (current() instanceof List) {
                List list = (List) current();
                for (int i = 0; i < list.size(); i++) {
                    if (list.getString(i).equals(row)) {
                        list.setSelectedIndex(i, true);
                        fire(selectCommand(list), list);
                        return;
                    }
                }
            }
            pause(50);
        }
        fail("no row " + row + " in " + text());
    }

    /** Highlights the list row that starts with the text, without firing a command. */
    static void select(String row) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(row)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        fail("no row " + row + " in " + text());
    }

    /** Waits for a form to be current. */
    static Form form() {
        until(() -> current() instanceof Form);
        return (Form) current();
    }

    /** Types the values into the text fields of the current form, in order. */
    static void fill(String... values) {
        Form form = form();
        int next = 0;
        for (int i = 0; i < form.size() && next < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[next++]);
            }
        }
    }

    /** Picks the entry of the first choice group on the current form. */
    static void pick(int index) {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.ChoiceGroup) {
                ((javax.microedition.lcdui.ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
                return;
            }
        }
        fail("no choice on " + text());
    }

    /** The settings record (GPSstore record 2) as the next start reads it. */
    static byte[] settings() throws Exception {
        javax.microedition.rms.RecordStore store =
                javax.microedition.rms.RecordStore.openRecordStore("GPSstore", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        return record;
    }

    static String read(String file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(ROOT, file).toPath()), "UTF-8");
    }

    private static Command selectCommand(List list) throws Exception {
        java.lang.reflect.Field f = List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        Command c = (Command) f.get(list);
        return c == null ? List.SELECT_COMMAND : c;
    }

    /** Paints the current canvas and returns the texts it draws, one a line. */
    static String drawn() throws Exception {
        final StringBuilder texts = new StringBuilder();
        javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('\n');
            }

            public javax.microedition.lcdui.Font getFont() {
                javax.microedition.lcdui.Font f = super.getFont();
                return f == null ? javax.microedition.lcdui.Font.getDefaultFont() : f;
            }

            public void drawChars(char[] c, int offset, int length, int x, int y, int anchor) {
                drawString(new String(c, offset, length), x, y, anchor);
            }

            public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
                drawString(s.substring(offset, offset + length), x, y, anchor);
            }
        };
        Method paint = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("paint",
                javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        assertTrue(text(), until(() -> current() instanceof javax.microedition.lcdui.Canvas));
        paint.invoke(current(), g);
        return texts.toString();
    }

    static void key(final int code) {
        final org.microemu.DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                access.keyPressed(code);
                access.keyReleased(code);
            }
        });
    }

    /** Fires the command on MicroEmulator's event thread, as a soft key press does. */
    private static void fire(final Command c, final Displayable d) {
        final org.microemu.DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                access.commandAction(c, d);
            }
        });
        pause(100);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
