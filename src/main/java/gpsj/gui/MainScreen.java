/*
 * Main menu and hub of the application: it builds the GPS data, compass, map and web map canvases
 * together with their option screens, and switches the Display between them. Every screen it shows
 * gets this object as its command listener, so one commandAction handles menu choices, back,
 * options and exit for all of them. The mode field remembers which screen is current so that
 * refresh can show it again when an option screen returns. Exit goes through a confirmation form
 * and, with autosave on and a non-empty track, through a second form that can store the track in
 * routeStore first.
 */
package gpsj.gui;

import gps.display.CompassCanvas;
import gps.display.GPSMIDlet;
import gps.display.GpsDisplayCanvas;
import gps.display.MapCanvas;
import gps.display.MapCanvas2;
import gps.display.MapStore;
import gpsj.btgps.GpsConnection;
import gpsj.btgps.GpsData;
import gpsj.dane.PointList;
import gpsj.dane.RouteStore;
import gpsj.dane.Track;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class MainScreen extends BaseScreen {

    /**
     * This same connection is handed to the GPS view, compass and map canvases, so all three read
     * from one source.
     */
    private GpsConnection btConnection;
    
    private GpsDisplayCanvas gpsView = null;        // Ekran główny - dane aktualne
    private ProfileScreen gpsOptionsScreen = null;

    private CompassCanvas compassScreen = null;    // kompas
    private TrackListScreen compassOptionsScreen = null;
    private MapCanvas mapCanvas = null;

    private PointListScreen mapOptionsScreen = null;
    private MapCanvas2 webMapCanvas = null;
    
    private SettingsScreen settingsScreen = null;

    private Command optionsCommand = null;
    private Command cancelCommand3 = null;

    private PointList waypoints = null;
    private RouteStore routeStore = null;

    /**
     * 0 is the menu, 1 the GPS view, 2 the compass, 3 the map and 4 the about form; refresh uses
     * it to show the same screen again.
     */
    private int mode = 0;

    /**
     * Parallel to midlet.lang.mainMenuItems; entries stay null for any image that fails to load.
     */
    private Image[] icons = null;

    private Form formScreen = null;
    /**
     * Added only to mapCanvas, so commandAction knows a back from the map by identity and can also
     * undo the map's mode 1.
     */
    private Command backCommand3 = null;
    private Command yesCommand = null;
    private Command noCommand = null;
    private Command confirmCommand = null;
    private Command declineCommand = null;

    /**
     * These three commands share one label but are separate objects, so commandAction can tell by
     * identity which canvas's options screen to open.
     */
    private Command gpsOptionsCommand = null;
    private Command compassOptionsCommand = null;
    private Command mapOptionsCommand = null;

    /**
     * Kept in step with the full-screen state of all four canvases by toggleNightMode.
     */
    private boolean nightMode = false;

    // Konstruktor
    public MainScreen(GPSMIDlet midlet, GpsConnection btConnection, PointList waypoints,
        RouteStore routeStore, MapStore mapStore,
        byte[] fieldLayout, byte[] lastPosition, byte[] webMapOptions, int screenArea) {
        
        super(midlet);
        this.btConnection = btConnection;
        
        this.waypoints = waypoints;
        this.routeStore = routeStore;

        // Must run before the canvases are built, because it creates the commands they receive and
        // the menu list.
        initResources();

        mapCanvas = new MapCanvas(this, this.btConnection, this.waypoints, this.routeStore,
                                     mapStore, lastPosition, screenArea);
        mapCanvas.addCommand(mapOptionsCommand);
        mapCanvas.addCommand(backCommand3);

        // mapCanvas has to exist before mapOptionsScreen, which takes it, and it can only get
        // mapOptionsScreen as its listener after that.
        mapOptionsScreen = new PointListScreen(this, this.waypoints, this.routeStore, mapCanvas);

        mapCanvas.setListener(mapOptionsScreen);

        // Ekran główny
        gpsView = new GpsDisplayCanvas(this, this.btConnection, this.waypoints, fieldLayout);
        gpsView.addCommand(gpsOptionsCommand);
        // gpsView and compassScreen carry the base class's backCommand, which was removed from the
        // menu list but still exists as an object.
        gpsView.addCommand(backCommand);

        gpsOptionsScreen = new ProfileScreen(this, gpsView, this.waypoints);

        // kompas
        compassScreen = new CompassCanvas(this, this.btConnection, this.waypoints);
        compassScreen.addCommand(compassOptionsCommand);
        compassScreen.addCommand(backCommand);

        compassOptionsScreen = new TrackListScreen(this, this.waypoints);

        // The build order matters: webMapCanvas needs mapCanvas, and settingsScreen needs
        // webMapCanvas.
        webMapCanvas = new MapCanvas2(this, mapCanvas, webMapOptions);
        webMapCanvas.addCommand(optionsCommand);
        webMapCanvas.addCommand(cancelCommand3);

        settingsScreen = new SettingsScreen(this, this.waypoints, webMapCanvas);

    }

    private void initResources() {

        // Tablica ikonek w liście
        icons = new Image[midlet.lang.mainMenuItems.length];
        // Redundant with the array's default nulls, but it keeps every slot null unless its image
        // is loaded.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = null;
        }

        // All loads share one try, so the first failing image leaves it and every later slot null;
        // for example, if the map image fails, slots 0 and 1 keep their images and slots 2 to 7
        // stay null. It also assumes mainMenuItems has at least eight entries, since a shorter
        // array would throw ArrayIndexOutOfBoundsException, which this catch does not handle.
        try {
            icons[0] = Image.createImage("/pliki/obrazki/i_gpsi.png");
            icons[1] = Image.createImage("/pliki/obrazki/i_comp.png");
            icons[2] = Image.createImage("/pliki/obrazki/i_map.png");
            icons[3] = Image.createImage("/pliki/obrazki/i_wayp.png");
            icons[4] = Image.createImage("/pliki/obrazki/i_trac.png");
            icons[5] = Image.createImage("/pliki/obrazki/i_setu.png");
            icons[6] = Image.createImage("/pliki/obrazki/i_info.png");
            icons[7] = Image.createImage("/pliki/obrazki/i_exit.png");
        } catch(IOException e) {}

        // initList is final in the base class, and here it builds okCommand, backCommand and the
        // menu list from the loaded icons.
        super.initList(midlet.lang.menuTitle, midlet.lang.mainMenuItems, icons);

        // The menu has no back command; leaving the application goes through menu item 7 and its
        // confirmation.
        list.removeCommand(backCommand);
        backCommand3 = new Command(midlet.lang.backCommand, Command.BACK, 1);

        // Polecenie "otwieranie"
        gpsOptionsCommand = new Command(midlet.lang.optionsCommand, Command.OK, 1);
        compassOptionsCommand = new Command(midlet.lang.optionsCommand, Command.OK, 1);
        mapOptionsCommand = new Command(midlet.lang.optionsCommand, Command.OK, 1);

        optionsCommand = new Command(midlet.lang.optionsCommand, Command.OK, 1);
        cancelCommand3 = new Command(midlet.lang.backCommand, Command.BACK, 1);

    }

    // Pokaż listę
    public final void show() {

        // Resetting mode makes a later refresh show the menu rather than the last canvas.
        mode = 0;
        super.show();

    }

    // Pokaż ekran o podanym numerze
    public final void showScreen(int s) {

        // For 1 to 3, a canvas that is still null falls through untouched; values outside 0 to 4
        // do nothing and leave mode unchanged.
        if (s == 0) {
            show();
            return;
        }

        // Ekran główny
        if ((s == 1) && (gpsView != null)) {
            mode = s;
            gpsView.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(gpsView);
            return;
        }

        // Kompas
        if ((s == 2) && (compassScreen != null)) {
            mode = s;
            compassScreen.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(compassScreen);
            return;
        }

        // Mapa
        if ((s == 3) && (mapCanvas != null)) {
            mode = s;
            mapCanvas.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(mapCanvas);
            return;
        }

        // Informacje o aplikacji
        if (s == 4) {
            // A new about form is built each time, so refresh while mode is 4 builds it again.
            mode = s;
            Form informationForm = new Form(midlet.lang.aboutTitle);
            String infoBuf = "";
            infoBuf += midlet.lang.serialNumberLabel + ": " + midlet.getFormattedKey() + "\n";
            informationForm.append(midlet.getTitle() + "\n" + infoBuf + midlet.lang.aboutText);
            informationForm.addCommand(backCommand);
            informationForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(informationForm);
        }

    }

    // Pokaż ekran MapCanvas2 z podaną pozycją
    public final void showDevice(int action, GpsData act) {

        // mapCanvas is taken out of its mode 1 before webMapCanvas is shown.
        if (mapCanvas.getMode() == 1) {
            mapCanvas.toggleMode();
        }

        // The position is set before loading may start, and a null position is passed straight
        // through.
        webMapCanvas.setPosition(act);

        // Action 1 always starts loading, action 2 does so only when downloadOnEnter is set, and
        // any other value just shows the canvas; mode is not changed, so refresh later goes back
        // to the screen shown before.
        if (action == 1) {
            webMapCanvas.startLoading();
        } else if ((action == 2) && webMapCanvas.getDownloadOnEnter()) {
            webMapCanvas.startLoading(); // auto-start
        }

        webMapCanvas.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(webMapCanvas);

    }

    /**
     * Option screens call this to return to the screen recorded in mode.
     */
    public final void refresh() {
        showScreen(mode);
    }

    /**
     * Like showScreen, but it returns the Displayable instead of showing it, and it also sets mode
     * and the listener; any other s, including 4, returns null and leaves mode as it was.
     */
    public final Displayable getScreen(int s) {

        if (s == 0) {
            mode = s;
            list.setCommandListener(this);
            return list;
        }
        // Ekran główny
        if (s == 1) {
            mode = s;
            gpsView.setCommandListener(this);
            return gpsView;
        }
        // Kompas
        if (s == 2) {
            mode = s;
            compassScreen.setCommandListener(this);
            return compassScreen;
        }
        // Mapa
        if (s == 3) {
            mode = s;
            mapCanvas.setCommandListener(this);
            return mapCanvas;
        }
        // null is returned for every s outside 0 to 3.
        return null;
    }

    // ------------------------------------------------------------------------
    // Obsługa poleceń

    public final void commandAction(Command c, Displayable d) {

        // Zamknij
        if ((c == backCommand || c == noCommand) || (c == backCommand3)) {
            // backCommand3 sits only on mapCanvas, so leaving it that way also undoes its mode
            // 1.
            if ((c == backCommand3) && (mapCanvas.getMode() == 1)) {
                mapCanvas.toggleMode();
            }
            show();

            return;
        }

        // Ekran startowy i menu
        if (c == okCommand) {

            // Wybór pozycji menu
            switch (list.getSelectedIndex()) {

                // Menu indexes are offset from screen numbers: items 0 to 2 open screens 1 to 3,
                // and item 6 opens screen 4, the about form.
                case (0):
                    showScreen(1);
                    break;
                case (1):
                    showScreen(2);
                    break;

                case (2):
                    showScreen(3);
                    break;

                // Zarządzanie trasami
                case (3):
                    midlet.showWaypointScreen();
                    break;

                // Status GPS
                case (4):
                    midlet.showTrackListScreen();
                    break;

                // Odbiornik GPS
                case (5):
                    midlet.showSetupScreen();
                    break;

                // Informacje o aplikacji
                case (6):
                    showScreen(4);
                    break;

                // Koniec programu
                case (7):
                    // A new yes and no pair is created for each exit prompt, so commandAction
                    // matches the current objects by identity.
                    yesCommand = new Command(midlet.lang.yesCommand, Command.OK, 1);
                    noCommand = new Command(midlet.lang.noCommand, Command.BACK, 2);
                    formScreen = new Form(midlet.lang.closingTitle);
                    formScreen.append(midlet.lang.confirmCloseMessage);
                    formScreen.addCommand(yesCommand);
                    formScreen.addCommand(noCommand);
                    formScreen.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(formScreen);
                    break;

                default:
                    break;
            }
            return;
        }

        // Aktualna trasa
        if (c == gpsOptionsCommand) {
            gpsOptionsScreen.show();
            return;
        }

        if (c == compassOptionsCommand) {
            compassOptionsScreen.show();
            return;
        }

        if (c == mapOptionsCommand) {
            mapOptionsScreen.show();
            return;
        }

        // Potwierdzenie wyjścia; przy połączeniu i niepustej trasie pytamy o zapis
        if (c == yesCommand) {

            // The save question is asked only when the midlet's autosave setting is 1 and the map
            // holds at least one track point; otherwise the application exits at once.
            if ((midlet.getAutosave() == 1) && (mapCanvas.getTrackSize() > 0)) {
                confirmCommand = new Command(midlet.lang.yesCommand, Command.OK, 1);
                declineCommand = new Command(midlet.lang.noCommand, Command.BACK, 2);
                formScreen = new Form(midlet.lang.autosaveTitle);
                formScreen.append(midlet.lang.saveActiveTrackQuestion);
                formScreen.addCommand(confirmCommand);
                formScreen.addCommand(declineCommand);
                formScreen.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(formScreen);
            } else {
                midlet.exitApp();
            }
            return;
        }        

        if (c == optionsCommand) {
            settingsScreen.show();
            return;
        }

        // Stops any web map loading, then returns to the screen recorded in mode, because
        // showDevice leaves mode unchanged.
        if (c == cancelCommand3) {
            webMapCanvas.finishLoading();
            refresh();
            return;
        }

        if ((c == confirmCommand) || (c == declineCommand)) {
            if (c == confirmCommand) {
                // The confirm command is removed before saving, so it cannot be pressed again
                // while saveSelectedRecord runs; exitApp follows whether or not the save happens.
                formScreen.removeCommand(confirmCommand);
                saveSelectedRecord();
            }
            // quitApp
            midlet.exitApp();
        }

    }

    /**
     * Synchronized so that two calls cannot interleave the flip with the four setFullScreen calls;
     * each canvas gets the same value.
     */
    public final synchronized void toggleNightMode() {

        if (nightMode) {
            nightMode = false;
        } else {
            nightMode = true;
        }
        gpsView.setFullScreen(nightMode);
        compassScreen.setFullScreen(nightMode);
        mapCanvas.setFullScreen(nightMode);
        webMapCanvas.setFullScreen(nightMode);

    }

    // -----------------------------------

    public final void clearAll() {
        // Stops every canvas and any loading in webMapCanvas.
        gpsView.stop();
        compassScreen.stop();
        mapCanvas.stop();
        webMapCanvas.finishLoading();
    }

    public final void saveSelectedRecord() {
        Track selectedTrack;

        // Saves nothing when the map track is empty or exportTrack returns null.
        if (mapCanvas.getTrackSize() > 0) {
            if ((selectedTrack = mapCanvas.exportTrack()) != null) {

                // Requires strictly more free space than the serialized size, so with 500 free and
                // a 500-byte track the track is silently not stored.
                if (routeStore.getFreeSpace() > selectedTrack.serializedSize()) {
                    routeStore.addRoute(selectedTrack);
                }
            }
        }
    }

}
