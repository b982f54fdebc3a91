/*
 * Starts the GPS application, gates it on a licence resource, and routes control between its
 * screens. The first startApp picks a language pack, shows a splash, decrypts the bundled licence
 * resource, then calls loadData, which reads the "GPSstore" record store and builds the main,
 * setup, waypoint and track-list screens around one shared GpsConnection. loadData also starts a
 * background thread that waits for a GPS fix and checks the GPS date against a decrypted limits
 * resource, stopping the receiver and showing a message form when the check fails. The getter and
 * save pairs share the settings array, and each save rewrites one record through writeRecord. The
 * state field records the current screen so showCurrentView can return to it after alerts and
 * message forms.
 */
package gps.display;

import gpsj.btgps.BtDeviceInfo;
import gpsj.btgps.GpsConnection;
import gpsj.btgps.GpsData;
import gpsj.dane.PointList;
import gpsj.dane.RouteStore;
import gpsj.dane.GpsFileUtils;
import gpsj.dane.Track;
import gpsj.gui.ColorScheme;
import gpsj.gui.ColorSchemes;
import gpsj.gui.GpsMenuScreen;
import gpsj.gui.MainScreen;
import gpsj.gui.TrackListScreen2;
import gpsj.gui.WaypointScreen;
import gpsj.szyfr.Cipher;
import strings.jezyk.LanguagePacks;
import strings.jezyk.LanguageStrings;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class GPSMIDlet
extends MIDlet
implements CommandListener {
    private MainScreen mainScreen = null;
    private GpsMenuScreen setupScreen = null;
    private WaypointScreen waypointScreen = null;
    private TrackListScreen2 trackListScreen = null;
    private BtDeviceInfo gpsDevice = null;
    private GpsConnection gpsReader = null;
    private String title = "";
    /**
     * Copy of record 7: either the encrypted first-use date written by the background check, or
     * the placeholder "e" written when that check resets it.
     */
    private byte[] configBytes = null;
    /**
     * Seven bytes persisted as record 2: index 0 autostart mode, 1 backlight mode, 2 no-signal
     * background, 3 length unit, 4 theme, 5 list sorting, 6 autosave.
     */
    private byte[] settings = null;
    private PointList waypoints = null;
    /**
     * Starts at -1 and is only set and read by callers through the synchronized accessors below.
     */
    private int pendingAction = -1;
    private RouteStore routeData = null;
    private int selectedIndex = -1;
    private Track selectedRoute = null;
    /**
     * Non-null only if loadData could open or create the store; writeRecord uses this as a flag
     * and reopens the store on every write.
     */
    private RecordStore store = null;
    /**
     * Number of records the store is padded to, so ids 1 to 9 used by the save methods exist in a
     * store created here.
     */
    private int recordCount = 9;
    public LanguageStrings lang = null;
    public ColorScheme theme = null;
    private Image introImage;
    public Image checkOnImage;
    public Image checkOffImage;
    public Image radioOnImage;
    public Image radioOffImage;
    /**
     * 0 before startup, then 1 main screen, 2 setup, 3 waypoints, 4 track list; startApp only does
     * its work while this is 0.
     */
    private int state;
    public MapStore mapStore = null;
    /**
     * Install code held in record 8; combined with the licence key by getFormattedKey.
     */
    private String code = "";
    /**
     * Encoded form of the encrypted install code, passed to MapStore and the screens and sent by
     * buildRequestParams.
     */
    private String signature = null;
    private String licenseKey = "";
    /**
     * Encoded bytes of the licence resource, set in startApp before loadData so the screens built
     * there receive it.
     */
    private String deviceKey = null;
    /**
     * A non-empty value marks a fatal error: the catch blocks in loadData rethrow instead of
     * falling back, and showMessageForm(2) displays it.
     */
    private String errorCode = "";
    /**
     * 11 for a full licence, 12 for trial, 13 for test, and 0 until startApp has read the licence.
     */
    private int licenseType = 0;
    private byte[] key = null;
    private Command exitCommand = null;
    private Command retryCommand = null;
    private String locale = null;
    private String platform = null;

    /**
     * Loads the checkbox and radio images, leaving each null if its resource cannot be read, and
     * prepares the values that are later sent or used as keys. Missing platform or locale
     * properties are replaced by the text "null" before encoding, so the encoded fields are never
     * null.
     */
    public GPSMIDlet() {
        try {
            this.checkOnImage = Image.createImage("/pliki/obrazki/cbON.png");
        }
        catch (IOException ioe) {
            this.checkOnImage = null;
        }
        try {
            this.checkOffImage = Image.createImage("/pliki/obrazki/cbOFF.png");
        }
        catch (IOException ioe) {
            this.checkOffImage = null;
        }
        try {
            this.radioOnImage = Image.createImage("/pliki/obrazki/raON.png");
        }
        catch (IOException ioe) {
            this.radioOnImage = null;
        }
        try {
            this.radioOffImage = Image.createImage("/pliki/obrazki/raOFF.png");
        }
        catch (IOException ioe) {
            this.radioOffImage = null;
        }
        this.platform = System.getProperty((String)"microedition.platform");
        if (this.platform == null) {
            this.platform = "null";
        }
        this.locale = System.getProperty((String)"microedition.locale");
        if (this.locale == null) {
            this.locale = "null";
        }
        this.platform = Cipher.encodeBytes(this.platform.getBytes());
        this.locale = Cipher.encodeBytes(this.locale.getBytes());
        // Fixed 32-byte key used to encrypt and decrypt the licence resource and record 8; every
        // byte gets the same value.
        this.key = new byte[32];
        int n = 0;
        while (n < this.key.length) {
            this.key[n] = (byte)-90;
            ++n;
        }
        this.state = 0;
    }

    /**
     * Reads the persisted records into fields and constructs the screens; it throws only when
     * errorCode has been set, which startApp turns into the error form. A store that cannot be
     * opened is recreated with placeholder records and a fresh install code, and if even that
     * fails the application runs with in-memory data only.
     */
    private void loadData(int screenArea) throws Exception {
        // Defaults used when record 2 is missing or too short; only the no-signal background
        // starts at 1.
        this.settings = new byte[7];
        this.settings[0] = 0;
        this.settings[1] = 0;
        this.settings[2] = 1;
        this.settings[3] = 0;
        this.settings[4] = 0;
        this.settings[5] = 0;
        this.settings[6] = 0;
        byte[] fieldLayout = null;
        byte[] lastPosition = null;
        byte[] webMapOptions = null;
        try {
            // Opened without create, so a first run throws here and reaches the outer catch, which
            // nulls store and triggers the create branch below.
            this.store = RecordStore.openRecordStore("GPSstore", false);
            // Pads an older, shorter store with "e" placeholders up to recordCount so the later
            // getRecord and setRecord calls find their ids.
            if (this.store.getNumRecords() < this.recordCount) {
                byte[] item = new String("e").getBytes();
                int n = this.store.getNumRecords();
                while (n < this.recordCount) {
                    this.store.addRecord(item, 0, item.length);
                    ++n;
                }
            }
            try {
                this.gpsDevice = new BtDeviceInfo(this.store.getRecord(1));
            }
            catch (Exception ex) {
                // empty catch block
            }
            try {
                byte[] item = this.store.getRecord(2);
                // A settings record shorter than 3 bytes is treated as damaged and the defaults
                // stay in place.
                if (item.length < 3) {
                    throw new Exception();
                }
                // Records no longer than settings are copied in full, leaving any missing tail at
                // its default; a longer record copies only the first 3 bytes. For example a 5-byte
                // record fills indices 0 to 4, while a 9-byte record sets only indices 0 to 2.
                if (item.length < this.settings.length) {
                    System.arraycopy(item, 0, this.settings, 0, item.length);
                } else if (item.length == this.settings.length) {
                    System.arraycopy(item, 0, this.settings, 0, item.length);
                } else if (item.length > this.settings.length) {
                    System.arraycopy(item, 0, this.settings, 0, 3);
                }
            }
            catch (Exception ex) {
                // empty catch block
            }
            try {
                this.waypoints = new PointList(this.store.getRecord(3));
            }
            catch (Exception ex) {
                this.waypoints = new PointList();
            }
            // The progress message is saved before RouteStore is built with this MIDlet and
            // restored afterwards, so whatever that constructor leaves in lang.readingDataMessage
            // is undone.
            String panelTitle = this.lang.readingDataMessage;
            try {
                this.routeData = new RouteStore(this.store.getRecord(4), this);
            }
            catch (Exception ex) {
                this.routeData = new RouteStore();
            }
            this.lang.readingDataMessage = panelTitle;
            try {
                fieldLayout = this.store.getRecord(5);
            }
            catch (Exception ex) {
                // empty catch block
            }
            try {
                lastPosition = this.store.getRecord(6);
            }
            catch (Exception ex) {
                // empty catch block
            }
            try {
                this.configBytes = this.store.getRecord(7);
            }
            catch (Exception e) {
                // empty catch block
            }
            // record 8 holds the encrypted install code
            try {
                byte[] codeRecord = this.store.getRecord(8);
                // A one-byte record equal to "e" is the placeholder from padding or creation, so a
                // new code is generated and stored; any other one-byte record leaves code empty
                // and signature null.
                if (codeRecord.length == 1) {
                    if (new String(codeRecord).equals("e")) {
                        this.code = Cipher.generateCode(3, true, -1);
                        try {
                            byte[] encoded = Cipher.encrypt(this.code.getBytes(), this.key);
                            this.signature = Cipher.encodeBytes(encoded);
                            this.store.setRecord(8, encoded, 0, encoded.length);
                        }
                        catch (Exception ex) {
                            // empty catch block
                        }
                    }
                } else {
                    // A stored code must be exactly 32 encrypted bytes; otherwise B01 is set and
                    // the throw reaches the catch below, which rethrows because errorCode is now
                    // set.
                    if (codeRecord.length != 32) {
                        this.errorCode = "B01";
                        throw new Exception();
                    }
                    byte[] c = null;
                    try {
                        c = Cipher.decrypt(codeRecord, this.key);
                    }
                    catch (Exception ex) {
                        this.errorCode = "B02";
                        throw new Exception();
                    }
                    this.code = new String(c);
                    // A decrypted code of six characters, the same length as the fallback code
                    // built in the catch below, is replaced by a freshly generated code.
                    if (this.code.length() == 6) {
                        this.code = Cipher.generateCode(3, true, -1);
                        try {
                            byte[] encoded = Cipher.encrypt(this.code.getBytes(), this.key);
                            this.signature = Cipher.encodeBytes(encoded);
                            this.store.setRecord(8, encoded, 0, encoded.length);
                        }
                        catch (Exception ex) {
                            // empty catch block
                        }
                    } else {
                        // Any other decrypted code must pass Cipher.isValid, else B03; when it
                        // passes, the signature is the encoding of the stored bytes themselves.
                        if (!Cipher.isValid(this.code, false)) {
                            this.errorCode = "B03";
                            throw new Exception();
                        }
                        this.signature = Cipher.encodeBytes(codeRecord);
                    }
                }
            }
            catch (Exception ex) {
                // Errors B01 to B03 propagate; any other failure, such as an unreadable record 8,
                // falls back to a code made from a fixed six-byte sequence that is not written
                // back to the store.
                if (this.errorCode.length() > 0) {
                    throw new Exception();
                }
                byte[] item = new byte[6];
                item[0] = 71;
                item[1] = 106;
                item[2] = 69;
                item[3] = 114;
                item[4] = 48;
                item[5] = 49;
                this.code = new String(item);
                try {
                    this.signature = Cipher.encodeBytes(Cipher.encrypt(item, this.key));
                }
                catch (Exception ex2) {
                    // empty catch block
                }
            }
            try {
                webMapOptions = this.store.getRecord(9);
            }
            catch (Exception ex) {
                // empty catch block
            }
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            if (this.errorCode.length() > 0) {
                throw new Exception();
            }
            this.store = null;
        }
        // Creates the store with recordCount "e" placeholders, then stores a freshly generated,
        // encrypted code in record 8.
        if (this.store == null) {
            try {
                this.store = RecordStore.openRecordStore("GPSstore", true);
                byte[] item2 = new String("e").getBytes();
                int v0 = 0;
                while (v0 < this.recordCount) {
                    this.store.addRecord(item2, 0, item2.length);
                    ++v0;
                }
                this.code = Cipher.generateCode(3, true, -1);
                try {
                    byte[] encoded = Cipher.encrypt(this.code.getBytes(), this.key);
                    this.signature = Cipher.encodeBytes(encoded);
                    this.store.setRecord(8, encoded, 0, encoded.length);
                }
                catch (Exception ex) {
                    // empty catch block
                }
                this.store.closeRecordStore();
            }
            catch (Exception ex) {
                this.store = null;
                this.code = Cipher.generateCode(3, true, -1);
                try {
                    this.signature = Cipher.encodeBytes(Cipher.encrypt(this.code.getBytes(), this.key));
                }
                catch (Exception ex2) {}
            }
            // Both create paths start with empty waypoint and route lists, discarding anything
            // read before the failure.
            this.waypoints = new PointList();
            this.routeData = new RouteStore();
        }
        // Sets theme before any screen is constructed.
        this.applyTheme();
        this.gpsReader = new GpsConnection(this);
        this.mapStore = new MapStore(this.deviceKey, this.signature, this.platform, this.locale);
        this.mainScreen = new MainScreen(this, this.gpsReader, this.waypoints, this.routeData, this.mapStore, fieldLayout, lastPosition, webMapOptions, screenArea);
        // An autostart value of 0 means no choice has been made yet, and the setup screen is built
        // with mode 1 instead.
        if (this.settings[0] == 0) {
            this.setupScreen = new GpsMenuScreen(this, (byte)1, this.gpsReader, this.deviceKey, this.signature, this.platform, this.locale);
        } else {
            this.setupScreen = new GpsMenuScreen(this, this.settings[0], this.gpsReader, this.deviceKey, this.signature, this.platform, this.locale);
        }
        this.waypointScreen = new WaypointScreen(this, this.waypoints, this.deviceKey, this.signature, this.platform, this.locale);
        this.trackListScreen = new TrackListScreen2(this, this.routeData, this.deviceKey, this.signature, this.platform, this.locale);
        // background check of the licence limits against the date reported by the GPS
        new Runnable(){
            private Thread thread;
            public GPSMIDlet midlet;
            {
                this.midlet = GPSMIDlet.this;
                this.thread = new Thread(this);
                this.thread.start();
            }

            public final void run() {
                boolean done = false;
                while (!done) {
                    GpsData data;
                    // Checks only when the reader is in state 2 with at least 3 satellites, a
                    // six-character date, and both sentence strings longer than 7 characters, so
                    // every substring taken below is in range.
                    if (GPSMIDlet.getGpsReader(this.midlet).getState() == 2 && (data = GPSMIDlet.getGpsReader(this.midlet).getData()).satellites >= 3 && data.date.length() == 6 && data.ggaSentence.length() > 7 && data.rmcSentence.length() > 7) {
                        boolean valid = true;
                        boolean flagRead = false;
                        try {
                            // The GPS date is read as two-digit day, month and year, for example
                            // "050324" gives day 5, month 3, year 24.
                            int day = Integer.parseInt(data.date.substring(0, 2));
                            int month = Integer.parseInt(data.date.substring(2, 4));
                            int year = Integer.parseInt(data.date.substring(4, 6));
                            int endDay;
                            int endMonth;
                            int endYear;
                            try {
                                byte[] encBytes;
                                try {
                                    // If the limits resource cannot be read, C01 is shown on the
                                    // error form and the thread ends without retrying.
                                    encBytes = GpsFileUtils.readResourceBytes(String.valueOf(new String(GpsFileUtils.pathPrefix)) + new String(GpsFileUtils.limitsFile));
                                }
                                catch (Exception e) {
                                    GPSMIDlet.setErrorCode(this.midlet, "C01");
                                    this.midlet.showMessageForm(2);
                                    return;
                                }
                                // Builds a 16-character decryption key from fixed character ranges
                                // of the RMC and GGA strings: 4, 4, 4, 2 and 2 characters in turn.
                                // The decrypted text holds an end date as ddmmyy, a flag character
                                // at index 6 and, for flag "T", a day limit from index 7.
                                String s1 = String.valueOf(data.rmcSentence.substring(0, 2)) + data.rmcSentence.substring(4, 6);
                                s1 = String.valueOf(s1) + data.ggaSentence.substring(0, 2) + data.ggaSentence.substring(4, 6);
                                s1 = String.valueOf(s1) + data.rmcSentence.substring(2, 4) + data.ggaSentence.substring(2, 4);
                                s1 = String.valueOf(s1) + data.rmcSentence.substring(6, 7) + data.ggaSentence.substring(6, 7);
                                s1 = String.valueOf(s1) + data.rmcSentence.substring(0, 1) + data.ggaSentence.substring(0, 1);
                                String s2 = new String(Cipher.decrypt(encBytes, s1.getBytes()));
                                endDay = Integer.parseInt(s2.substring(0, 2));
                                endMonth = Integer.parseInt(s2.substring(2, 4));
                                endYear = Integer.parseInt(s2.substring(4, 6));
                                // A zero day, month or year, or a GPS year more than 10 past the
                                // end year, marks the date invalid; for example year 25 with end
                                // year 12 gives 13, which is more than 10. An invalid date skips
                                // all checks and the loop tries again next second.
                                if (day != 0 && month != 0 && year != 0) {
                                    if (year - endYear > 10) {
                                        valid = false;
                                    }
                                } else {
                                    valid = false;
                                }
                                if (valid) {
                                    // Flag "F" is accepted only with a full licence (type 11),
                                    // otherwise C02; it resets record 7 to "e", which clears any
                                    // stored first-use date.
                                    if (s2.substring(6, 7).equals("F")) {
                                        if (GPSMIDlet.licenseOf(this.midlet) != 11) {
                                            GPSMIDlet.setErrorCode(this.midlet, "C02");
                                            this.midlet.showMessageForm(2);
                                            return;
                                        }
                                        flagRead = true;
                                        this.midlet.saveConfigBytes("e".getBytes());
                                    } else {
                                        // Flag "T" is rejected with a full licence (C03) and
                                        // enables the day-limit check against the first-use date
                                        // held in record 7.
                                        if (!s2.substring(6, 7).equals("T")) throw new Exception();
                                        if (GPSMIDlet.licenseOf(this.midlet) == 11) {
                                            GPSMIDlet.setErrorCode(this.midlet, "C03");
                                            this.midlet.showMessageForm(2);
                                            return;
                                        }
                                        flagRead = true;
                                        byte[] confBytes = this.midlet.getConfigBytes();
                                        // A config of at least 6 bytes is decrypted to the
                                        // first-use date; the "e" placeholder is 1 byte, so it
                                        // leads to the else branch, which stores today's encrypted
                                        // date instead.
                                        if (confBytes != null && confBytes.length >= 6) {
                                            byte[] decoded = Cipher.decrypt(confBytes, s1.getBytes());
                                            String unpackedConf = new String(decoded);
                                            int limit = Integer.parseInt(s2.substring(7, s2.length()));
                                            int cfg_day = Integer.parseInt(unpackedConf.substring(0, 2));
                                            int cfg_month = Integer.parseInt(unpackedConf.substring(2, 4));
                                            int cfg_year = Integer.parseInt(unpackedConf.substring(4, 6));
                                            // Elapsed days are estimated with 30-day months and
                                            // 365-day years, and exceeding the limit throws into
                                            // the catch below. For example first use 28/01/24 and
                                            // today 05/03/24 give 5 + (30 - 28) + (3 - 1 - 1) * 30
                                            // = 37 days, so a limit of 30 counts as expired. A
                                            // first-use date later than today never throws.
                                            if (cfg_year == year) {
                                                if (cfg_month == month) {
                                                    if (day - cfg_day > limit) {
                                                        throw new Exception();
                                                    }
                                                } else if (cfg_month < month && day + (30 - cfg_day) + (month - cfg_month - 1) * 30 > limit) {
                                                    throw new Exception();
                                                }
                                            } else if (cfg_year < year && day + (month - 1) * 30 + (30 - cfg_day) + (12 - cfg_month) * 30 + (year - cfg_year - 1) * 365 > limit) {
                                                throw new Exception();
                                            }
                                        } else {
                                            this.midlet.saveConfigBytes(Cipher.encrypt(data.date.getBytes(), s1.getBytes()));
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                // flagRead selects the expired title over the generic licence
                                // error; the receiver is stopped, message form 1 shown, and the
                                // rethrown exception is swallowed by the outer catch.
                                if (flagRead) {
                                    GPSMIDlet.setTitle(this.midlet, this.midlet.lang.licenseExpiredMessage);
                                } else {
                                    GPSMIDlet.setTitle(this.midlet, this.midlet.lang.licenseErrorMessage);
                                }
                                GPSMIDlet.getGpsReader(this.midlet).stop();
                                this.midlet.showMessageForm(1);
                                throw e;
                            }
                            // A GPS date after the end date stops the receiver and shows message
                            // form 1, comparing year, then month, then day.
                            if (valid) {
                                if (year > endYear) {
                                    GPSMIDlet.getGpsReader(this.midlet).stop();
                                    this.midlet.showMessageForm(1);
                                } else if (year == endYear) {
                                    if (month > endMonth) {
                                        GPSMIDlet.getGpsReader(this.midlet).stop();
                                        this.midlet.showMessageForm(1);
                                    } else if (month == endMonth && day > endDay) {
                                        GPSMIDlet.getGpsReader(this.midlet).stop();
                                        this.midlet.showMessageForm(1);
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            // empty catch block
                        }
                        // Any exception reaching the outer catch leaves valid true, so the loop
                        // also ends after an error, not only after a completed check.
                        if (valid) {
                            done = true;
                        }
                    }
                    // Waits on this runnable's own monitor with a one-second timeout; nothing else
                    // is shown notifying it, so the wait acts as the polling delay.
                    synchronized (this) {
                        try {
                            this.wait(1000L);
                        }
                        catch (InterruptedException e) {
                            // empty catch block
                        }
                    }
                }
            }
        };
    }

    /**
     * Does its work only while state is 0, so a later startApp after pauseApp changes nothing. The
     * order matters: the language pack must exist before the licence messages, and deviceKey
     * before loadData, which hands it to the screens.
     */
    public void startApp() {
        if (this.state == 0) {
            Image loaderImage = null;
            String langCode = System.getProperty((String)"microedition.locale");
            int useIntro = 0;
            // A locale starting with "pl" selects the Polish pack and the Polish loader image;
            // every other locale, or none, uses English with no loader image.
            if (langCode != null && (langCode = langCode.toLowerCase()).startsWith("pl")) {
                useIntro = 1;
                try {
                    loaderImage = Image.createImage((String)"/pliki/obrazki/intro_pl.png");
                }
                catch (IOException ex) {
                    loaderImage = null;
                }
            }
            if (useIntro == 1) {
                this.lang = LanguagePacks.polishPack();
            } else {
                this.lang = LanguagePacks.englishPack();
            }
            int screenArea = 0;
            try {
                this.introImage = Image.createImage((String)"/pliki/obrazki/intro.png");
            }
            catch (IOException ex) {
                this.introImage = null;
            }
            // Without intro.png no splash is shown and screenArea stays 0 for MainScreen.
            if (this.introImage != null) {
                SplashCanvas splash = new SplashCanvas(this, loaderImage);
                screenArea = splash.startSplash(this.introImage);
                Display.getDisplay((MIDlet)this).setCurrent((Displayable)splash);
            }
            try {
                byte[] item;
                try {
                    item = GpsFileUtils.readResourceBytes(String.valueOf(new String(GpsFileUtils.pathPrefix)) + new String(GpsFileUtils.licenseFile));
                }
                catch (Exception ex) {
                    this.errorCode = "A01";
                    throw new Exception();
                }
                try {
                    this.licenseKey = new String(Cipher.decrypt(item, this.key));
                }
                catch (Exception ex) {
                    this.errorCode = "A02";
                    throw new Exception();
                }
                // The decrypted licence must end with the character Cipher.table[10], otherwise
                // A03.
                char license = this.licenseKey.charAt(this.licenseKey.length() - 1);
                if (license != (char)Cipher.table[10]) {
                    this.errorCode = "A03";
                    throw new Exception();
                }
                // The prefix picks the licence type and the title returned by getTitle; a key with
                // neither prefix must pass Cipher.isValid to count as full, else A04.
                if (this.licenseKey.startsWith("TRAL")) {
                    this.licenseType = 12;
                    this.title = this.lang.trialVersionMessage;
                } else if (this.licenseKey.startsWith("TES")) {
                    this.licenseType = 13;
                    this.title = this.lang.testVersionMessage;
                } else {
                    if (!Cipher.isValid(this.licenseKey, true)) {
                        this.errorCode = "A04";
                        throw new Exception();
                    }
                    this.licenseType = 11;
                    this.title = this.lang.fullVersionMessage;
                }
                this.deviceKey = Cipher.encodeBytes(item);
                this.loadData(screenArea);
                // A positive autostart mode connects at once to the saved receiver and shows a
                // progress form; handleResult later moves to the main screen.
                if (this.settings[0] > 0) {
                    if (this.gpsDevice != null) {
                        this.state = 1;
                        Form workForm = new Form(this.lang.connectingTitle);
                        workForm.append(String.valueOf(this.lang.connectingToMessage) + this.gpsDevice.name);
                        Display.getDisplay((MIDlet)this).setCurrent((Displayable)workForm);
                        this.gpsReader.connect(this.gpsDevice);
                    } else {
                        this.showError(this.lang.errorTitle, this.lang.noReceiverSelectedMessage);
                    }
                } else if (this.settings[0] == 0) {
                    this.settings[0] = 1;
                    this.saveAutostartMode(this.settings[0]);
                    this.state = 1;
                    try {
                        Class.forName("javax.bluetooth.LocalDevice");
                        this.setupScreen.showDevices(0);
                    }
                    catch (ClassNotFoundException ex) {
                        this.mainScreen.show();
                    }
                }
                this.introImage = null;
                return;
            }
            catch (Exception ex) {
                this.showMessageForm(2);
                return;
            }
        }
    }

    public void pauseApp() {
    }

    /**
     * A conditional request (iserror false) is refused by throwing, so cleanup runs only for
     * unconditional destruction such as exitApp's call. With autosave mode 2 the selected record
     * is saved before the main screen is cleared, then the backlight timer is stopped and the
     * receiver disconnected.
     */
    public void destroyApp(boolean iserror) throws MIDletStateChangeException {
        if (!iserror) {
            throw new MIDletStateChangeException();
        }
        if (this.getAutosave() == 2) {
            if (this.mainScreen != null) {
                this.mainScreen.saveSelectedRecord();
            }
        }
        if (this.mainScreen != null) {
            this.mainScreen.clearAll();
        }
        if (this.setupScreen != null) {
            this.setupScreen.stopBacklightTimer();
        }
        if (this.gpsReader != null) {
            this.gpsReader.disconnect();
        }
        Display.getDisplay(this).setCurrent(null);
    }

    public final int getState() {
        return this.state;
    }

    public final void showMainMenu() {
        this.state = 1;
        this.mainScreen.show();
    }

    public final void showAltMenu() {
        this.state = 1;
        this.mainScreen.refresh();
    }

    public final void showSetupScreen() {
        this.state = 2;
        this.setupScreen.show();
    }

    public final void showWaypointScreen() {
        this.state = 3;
        this.waypointScreen.show();
    }

    public final void showTrackListScreen() {
        this.state = 4;
        this.trackListScreen.show();
    }

    /**
     * Used after message forms to return to the screen recorded in state; state 0 shows nothing.
     */
    public final void showCurrentView() {
        switch (this.state) {
            case 1: {
                this.mainScreen.refresh();
                break;
            }
            case 2: {
                this.setupScreen.show();
                break;
            }
            case 3: {
                this.waypointScreen.show();
                break;
            }
            case 4: {
                this.trackListScreen.show();
            }
        }
    }

    /**
     * Type 1 maps to an error alert, 2 confirmation, 3 warning, and anything else to info; the
     * alert closes after 2 seconds and returns to previousScreen, or to the current displayable
     * when that is null.
     */
    public final void showAlert(String title, String text, int type, Displayable previousScreen) {
        AlertType alertType = AlertType.INFO;
        if (type == 1) {
            alertType = AlertType.ERROR;
        } else if (type == 2) {
            alertType = AlertType.CONFIRMATION;
        } else if (type == 3) {
            alertType = AlertType.WARNING;
        }
        final Alert info = new Alert(title, text, null, alertType);
        info.setTimeout(2000);
        final Displayable next = previousScreen == null ? Display.getDisplay(this).getCurrent() : previousScreen;
        // MicroEmulator queues setCurrent(Displayable) but shows an Alert at once, so the alert
        // is queued too, behind a progress form set just before it.
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                Display.getDisplay(GPSMIDlet.this).setCurrent(info, next);
            }
        });
    }

    /**
     * A null title becomes the generic error title; a non-null exception adds its summary on a new
     * line.
     */
    public final void showErrorAlert(String title, String text, Exception e, Displayable previousScreen) {
        if (title == null) {
            title = this.lang.errorTitle;
        }
        if (e == null) {
            this.showAlert(title, text, 1, previousScreen);
        } else {
            this.showAlert(title, String.valueOf(text) + "\n" + this.lang.errorTitle + ": " + GpsFileUtils.exceptionSummary(e), 1, previousScreen);
        }
    }

    /**
     * Forces state 1 so the alert returns to the main screen variant chosen by the autostart mode.
     */
    public final void showError(String title, String text) {
        this.state = 1;
        this.showAlert(title, text, 1, this.mainScreen.getScreen(this.settings[0]));
    }

    /**
     * Stores the receiver in record 1; returns null on success or an error message from
     * writeRecord.
     */
    public final String setDevice(BtDeviceInfo device) {
        this.gpsDevice = device;
        return this.writeRecord(this.gpsDevice.toBytes(), 1);
    }

    public final String saveAutostartMode(byte mode) {
        this.settings[0] = mode;
        return this.writeRecord(this.settings, 2);
    }

    /**
     * Guarded against null settings because destroyApp can call it before loadData has run; the
     * other getters assume loadData completed.
     */
    public final synchronized byte getAutosave() {
        if (this.settings != null) {
            return this.settings[6];
        }
        return 0;
    }

    /**
     * Like every setting saver below, it rewrites the whole settings array to record 2.
     */
    public final String saveAutosave(byte autosave) {
        this.settings[6] = autosave;
        return this.writeRecord(this.settings, 2);
    }

    public final synchronized byte getBacklightMode() {
        return this.settings[1];
    }

    public final String saveBacklightMode(byte mode) {
        this.settings[1] = mode;
        return this.writeRecord(this.settings, 2);
    }

    public final synchronized byte getNoSignalBackground() {
        return this.settings[2];
    }

    public final String saveNoSignalBackground(byte background) {
        this.settings[2] = background;
        return this.writeRecord(this.settings, 2);
    }

    public final synchronized byte getLengthUnit() {
        return this.settings[3];
    }

    public final String saveLengthUnit(byte unit) {
        this.settings[3] = unit;
        return this.writeRecord(this.settings, 2);
    }

    public final synchronized byte getTheme() {
        return this.settings[4];
    }

    /**
     * The new theme takes effect in memory even if the write fails.
     */
    public final String setTheme(byte theme) {
        this.settings[4] = theme;
        this.applyTheme();
        return this.writeRecord(this.settings, 2);
    }

    /**
     * Only values 0 and 1 are mapped; any other value keeps the previous theme, which is null if
     * none was set.
     */
    private void applyTheme() {
        if (this.settings[4] == 0) {
            this.theme = ColorSchemes.lightScheme();
        } else if (this.settings[4] == 1) {
            this.theme = ColorSchemes.darkScheme();
        }
    }

    public final synchronized byte getSortLists() {
        return this.settings[5];
    }

    public final String saveSortLists(byte sort) {
        this.settings[5] = sort;
        return this.writeRecord(this.settings, 2);
    }

    /**
     * Waypoints are kept in record 3.
     */
    public final String saveWaypoints() {
        return this.writeRecord(this.waypoints.toBytes(), 3);
    }

    public final String saveFieldLayout(byte[] record) {
        return this.writeRecord(record, 5);
    }

    public final String saveLastPosition(byte[] record) {
        return this.writeRecord(record, 6);
    }

    public final byte[] getConfigBytes() {
        return this.configBytes;
    }

    /**
     * Record 7 also receives the first-use date from the background check, and configBytes is
     * updated even if the write fails.
     */
    public final String saveConfigBytes(byte[] config) {
        this.configBytes = config;
        return this.writeRecord(config, 7);
    }

    /**
     * Record 9 is read into webMapOptions by loadData.
     */
    public final String saveWebMapOptions(byte[] record) {
        return this.writeRecord(record, 9);
    }

    /**
     * Opens, writes and closes the store on each call, returning null on success or a readable
     * message naming the record id. A null store means loadData could neither open nor create it,
     * so nothing is attempted.
     */
    private String writeRecord(byte[] data, int recordId) {
        try {
            if (this.store != null) {
                this.store = RecordStore.openRecordStore("GPSstore", false);
                this.store.setRecord(recordId, data, 0, data.length);
                this.store.closeRecordStore();
            } else {
                return this.lang.errorTitle + " RMS 01";
            }
        }
        catch (Exception e) {
            try {
                this.store.closeRecordStore();
            }
            catch (Exception f) {}
            return this.lang.errorTitle + " RMS: " + recordId + ":" + "\n" + GpsFileUtils.exceptionSummary(e);
        }
        return null;
    }

    /**
     * Starts a connection only when a receiver is saved and the reader reports state 1; otherwise
     * it does nothing.
     */
    public final void showCurrentDevice() {
        if (this.gpsDevice != null && this.gpsReader.getState() == 1) {
            this.state = 1;
            Form workForm = new Form(this.lang.connectingTitle);
            workForm.append(this.lang.connectingToMessage + this.gpsDevice.name);
            Display.getDisplay(this).setCurrent(workForm);
            this.gpsReader.connect(this.gpsDevice);
        }
    }

    /**
     * Result 2 counts as connected; any other result reports a failure naming the device, so
     * gpsDevice must be set before a connection is attempted.
     */
    public final void handleResult(int result) {
        if (result == 2) {
            this.state = 1;
            this.mainScreen.showScreen(this.settings[0]);
        } else {
            this.showError(this.lang.errorTitle, this.lang.cannotConnectToMessage + this.gpsDevice.name);
        }
    }

    /**
     * Returns 1 when it starts connecting, 2 when it starts disconnecting, 0 when no receiver is
     * saved, and -1 otherwise. The state 2 check comes before the null-device check, so a
     * connected reader is disconnected first.
     */
    public final synchronized int checkConnection() {
        if (this.gpsDevice != null && this.gpsReader.getState() == 1) {
            this.state = 1;
            Form workForm = new Form(this.lang.connectingTitle);
            workForm.append(this.lang.connectingToMessage + this.gpsDevice.name);
            Display.getDisplay(this).setCurrent(workForm);
            this.gpsReader.connect(this.gpsDevice);
            return 1;
        }
        if (this.gpsReader.getState() == 2) {
            Form workForm = new Form(this.lang.disconnectingTitle);
            workForm.append(this.lang.disconnectingFromMessage + this.gpsDevice.name);
            Display.getDisplay(this).setCurrent(workForm);
            this.gpsReader.disconnect();
            return 2;
        }
        if (this.gpsDevice == null) {
            return 0;
        }
        return -1;
    }

    public final synchronized void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }

    public final synchronized int getPendingAction() {
        return this.pendingAction;
    }

    public final synchronized void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final synchronized int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * A null route only resets the index to -1; the previously selected route stays stored.
     */
    public final synchronized void setSelectedRoute(Track route) {
        if (route == null) {
            this.setSelectedIndex(-1);
        } else {
            this.selectedRoute = route;
        }
    }

    public final synchronized Track getSelectedRoute() {
        return this.selectedRoute;
    }

    /**
     * Returns true when the reader is in state 5, or for action 1 under a trial licence.
     */
    public final boolean canProceed(int action) {
        if (this.gpsReader.getState() == 5) {
            return true;
        }
        if (action == 1 && this.licenseType == 12) {
            return true;
        }
        return false;
    }

    public final int getLicenseType() {
        return this.licenseType;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Joins the licence key and install code as groups split by dashes; for example licence
     * "ABC1234Z" with code "XYZ" gives "ABC-1234ZX-YZ". It needs a licence of at least 3
     * characters and a non-empty code.
     */
    public final String getFormattedKey() {
        return String.valueOf(new String(String.valueOf(this.licenseKey.substring(0, 3)) + "-" + this.licenseKey.substring(3, this.licenseKey.length()) + this.code.substring(0, 1))) + "-" + this.code.substring(1, this.code.length());
    }

    /**
     * Builds a query string of four name=value pairs joined by "&", with the names taken from byte
     * arrays in GpsFileUtils and the values already encoded.
     */
    public final String buildRequestParams() {
        return String.valueOf(new String(GpsFileUtils.deviceKeyParam)) + "=" + this.deviceKey + "&" + new String(GpsFileUtils.signatureParam) + "=" + this.signature + "&" + new String(GpsFileUtils.platformParam) + "=" + this.platform + "&" + new String(GpsFileUtils.localeParam) + "=" + this.locale;
    }

    /**
     * Shows a wait form, runs the unconditional cleanup, and ends the MIDlet even if cleanup
     * throws.
     */
    public final void exitApp() {
        Form waitForm = new Form(this.lang.closingTitle);
        waitForm.append(String.valueOf(this.lang.pleaseWaitMessage) + "..");
        Display.getDisplay((MIDlet)this).setCurrent((Displayable)waitForm);
        try {
            this.destroyApp(true);
        }
        catch (Exception ex) {
            // empty catch block
        }
        this.notifyDestroyed();
    }

    /**
     * Types 1 and 3 show the licence form with an OK command that returns to the current view;
     * type 2 shows the error form with errorCode, whose command carries the exit label and ends
     * the application. Other types show nothing.
     */
    public final void showMessageForm(int type) {
        if (type == 1 || type == 3) {
            this.exitCommand = new Command(this.lang.okCommand, 4, 1);
            Form messageForm = new Form(this.lang.licenseTitle);
            if (type == 1) {
                messageForm.append(this.lang.licenseExpiredDetails);
            } else if (type == 3) {
                messageForm.append(this.lang.fullVersionOnlyMessage);
            }
            messageForm.addCommand(this.exitCommand);
            messageForm.setCommandListener(this);
            Display.getDisplay((MIDlet)this).setCurrent((Displayable)messageForm);
        } else if (type == 2) {
            this.retryCommand = new Command(this.lang.exitCommand, 7, 1);
            Form messageForm = new Form(this.lang.errorTitle);
            messageForm.append(String.valueOf(this.lang.filesDamagedMessage) + "\n" + this.lang.errorTitle + ": " + this.errorCode);
            messageForm.addCommand(this.retryCommand);
            messageForm.setCommandListener(this);
            Display.getDisplay((MIDlet)this).setCurrent((Displayable)messageForm);
        }
    }

    /**
     * Commands are told apart by identity with the fields set in showMessageForm.
     */
    @Override
    public void commandAction(Command command, Displayable d) {
        if (command == this.exitCommand) {
            this.showCurrentView();
        } else if (command == this.retryCommand) {
            this.exitApp();
        }
    }

    /**
     * Static accessors let the anonymous background runnable reach private fields of the MIDlet it
     * was created by.
     */
    static GpsConnection getGpsReader(GPSMIDlet mIDlet) {
        return mIDlet.gpsReader;
    }

    static String setErrorCode(GPSMIDlet mIDlet, String string) {
        mIDlet.errorCode = string;
        return string;
    }

    static int licenseOf(GPSMIDlet mIDlet) {
        return mIDlet.licenseType;
    }

    /**
     * Replaces the text returned by getTitle, used by the background check to show expired or
     * error titles.
     */
    static String setTitle(GPSMIDlet mIDlet, String string) {
        mIDlet.title = string;
        return string;
    }
}
