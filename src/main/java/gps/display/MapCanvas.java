/*
 * Draws a moving map on a MIDP Canvas: the current GPS position, the recorded or selected track,
 * the saved points of interest and named places from the map store, with a distance readout, a
 * north arrow and a scale bar. A worker thread started by the constructor polls the GPS connection
 * in run, records track points through updateFix and asks for repaints, while key events change
 * pan, zoom and mode on the UI thread. In tracking mode (mode 0) paint redraws everything from
 * geographic coordinates. In exploration mode (mode 1) paint renders once into an offscreen image,
 * and later repaints copy that image and overlay a cursor steered by held keys. Positions become
 * pixels through zoomSpans[zoomIndex], lonScale and the panX and panY offsets, and several of the
 * methods that change this shared state synchronize on the canvas.
 */
package gps.display;

import gpsj.btgps.GpsConnection;
import gpsj.btgps.GpsData;
import gpsj.dane.GeoMath;
import gpsj.dane.GeoPoint2D;
import gpsj.dane.GpsFileUtils;
import gpsj.dane.PointList;
import gpsj.dane.RouteStore;
import gpsj.dane.Track;
import gpsj.dane.Waypoint;
import gpsj.gui.MainScreen;
import gpsj.gui.PointListScreen;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map canvas showing the current position, the track and the points of interest.
 */
public final class MapCanvas extends Canvas implements Runnable {

    /**
     * Compresses longitude offsets for the current latitude, computed as 111·cos(lat)/111.111111;
     * at latitude 60 that is about 0.4995, so one degree east is drawn half as wide as one degree
     * north.
     */
    private float lonScale = 1.0f;	//Scaling factor for x offset
    /**
     * Pan offsets are stored multiplied by the current zoom level and read back divided by it, so
     * a pan keeps its geographic distance when the zoom changes: 25 px at level 100 is stored as
     * 2500 and reads as 12 px at level 200.
     */
    private int panX = 0;
    private int panY = 0;
    /**
     * Overwritten by updateScrollStep in the constructor and whenever the full-screen mode
     * changes.
     */
    private int scrollStep = 25;	//Number of pixels to shift the map per keypress

    /**
     * Millisecond time of the last recorded track point; it starts at 0, so the first qualifying
     * fix is recorded at once.
     */
    private long lastSaveTime;
    /**
     * run repaints tracking mode only when at least this many seconds have passed since
     * lastRepaintTime, which requestRepaint sets.
     */
    private int refreshIntervalSec = 2;
    private long lastRepaintTime;

    /**
     * zoomLevels holds the zoom factors; zoomSpans and metersPerPixel are derived from them per
     * index, and zoomIndex selects the active entry in all three.
     */
    private int[] zoomLevels;
    private int[] zoomSpans;
    private double[] metersPerPixel;
    /**
     * Index 6 is zoom level 100; centerOn also returns to this index.
     */
    private int zoomIndex = 6;

    /**
     * Set only by updateFix in tracking mode, and only when the connection state is 2 with at
     * least 3 satellites; track points are recorded only while it is true.
     */
    private boolean hasFix = false;
    /**
     * Replaced by the object returned from gps.getData whenever that data has a non-zero latitude
     * and longitude; until then it holds the restored last position.
     */
    private GpsData currentFix = new GpsData();
    //Store track information for recorded paths
    private Track track = null;
    private PointList pois;
    private RouteStore routeStore;
    private Image poiIcon = null;
    private Image positionIcon = null;
    private Image cursorIcon = null;
    /**
     * Offscreen rendering of the map used in exploration mode; it is dropped when leaving that
     * mode.
     */
    private Image mapImage = null;
    public GpsConnection gps;
    private Thread worker;
    /**
     * Ends the worker loop in run once stop sets it.
     */
    private boolean stopped = false;
    private MainScreen app;
    /**
     * Drawing and key mode: 0 tracks the GPS position, 1 is exploration with a movable cursor over
     * a cached map image.
     */
    private byte mode;
    /**
     * Asks paint to rebuild the exploration-mode offscreen image; paint clears it after rendering.
     */
    private boolean needsRedraw = false;

    /**
     * Geographic point under the screen centre, pan included, computed by each full paint; the
     * exploration cursor and getCenterFix are measured from it.
     */
    private float centerLon = 0.0f;
    private float centerLat = 0.0f;
    /**
     * lonScale as it was when the offscreen image was last rendered, so cursor positions are
     * converted with the scale the image was drawn at.
     */
    private float baseScale;
    /**
     * Reference point of the last full paint (fix, route end or first POI); exploration mode
     * reports distance and bearing from it to the cursor.
     */
    private GeoPoint2D center = null;

    /**
     * Cursor offset in pixels from the screen centre, kept within half the screen width and height
     * by dragX and dragY.
     */
    private int dragX = 0;
    private int dragY = 0;

    /**
     * Direction of the held cursor key per axis (-1, 0 or 1) and the number of 20 ms ticks it has
     * been held; run uses these to accelerate the cursor.
     */
    private int moveDx = 0;
    private int moveDy = 0;
    private int moveTicks = 0;

    /**
     * Index range of the track drawn by the last paint; it is kept between paints and reset by
     * clearTrack.
     */
    private int prevFirst = 0;
    private int prevLast = 0;
    public MapStore mapHost = null;
    /**
     * Error from loading the default map that was not handled by reloading; paint prints a summary
     * of it.
     */
    private Exception lastError = null;
    /**
     * Place icons indexed by the place type from the map store.
     */
    public Image[] cityIcons = null;
    /**
     * Label fonts for places, from smallest (index 0) to largest (index 3), chosen by place type
     * in drawCityMarker.
     */
    private Font[] fonts = new Font[4];
    private Font smallFont = null;
    private Font labelFont = null;
    /**
     * First byte of the 9-byte last-position record sent from updateFix; the constructor skips
     * this byte when it restores a position.
     */
    private int recordType = 1;
    private PointListScreen listener = null;


    /** Creates a new instance of MapCanvas */
    public MapCanvas(MainScreen app, GpsConnection gps, PointList pois,
                    RouteStore routeStore, MapStore mapStore, byte[] lastPosition, int screenArea) {
        this.app = app;
        this.gps = gps;
        this.pois = pois;
        this.routeStore = routeStore;
        mapHost = mapStore;

        //Create a new track that will record position information
        this.track = new Track(routeStore.getSaveAltitude(), routeStore.getSaveTimestamp(), routeStore.getInterval());
        this.mode = 0;

        //Create zoom levels
        zoomLevels = new int[12];
        zoomLevels[0] = 1;
        zoomLevels[1] = 2;
        zoomLevels[2] = 5;
        zoomLevels[3] = 10;
        zoomLevels[4] = 20;
        zoomLevels[5] = 50;
        zoomLevels[6] = 100;
        zoomLevels[7] = 200;
        zoomLevels[8] = 500;
        zoomLevels[9] = 1000;
        zoomLevels[10] = 2000;
        zoomLevels[11] = 5000;

        zoomSpans = new int[zoomLevels.length];
        metersPerPixel = new double[zoomLevels.length];
        // Every other span is this value divided by the level and every metres-per-pixel value is
        // 0.010 times the level: level 100 gives 5000 pixels per degree and about 1.0 metre per
        // pixel.
        zoomSpans[0] = 500000;	//Pixels per degree at the closest zoom level
        metersPerPixel[0] = 0.010;

        for (int p = 1; p < zoomLevels.length; p++) {
            zoomSpans[p] = zoomSpans[0] / zoomLevels[p];
            metersPerPixel[p] = metersPerPixel[0] * zoomLevels[p];
        }

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

        //If the large fonts are too wide, use smaller font sizes for city names
        if (fonts[3].stringWidth("Warsaw") > 100) {
            fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        // If any of the three images fails to load, all three are set to null; drawing then falls
        // back to a dot for the position, names only for POIs and no cursor image.
        try {
            poiIcon = Image.createImage("/pliki/obrazki/MpktPOI.png");
            positionIcon = Image.createImage("/pliki/obrazki/MpozAkt.png");
            cursorIcon = Image.createImage("/pliki/obrazki/Mcel.png");
        } catch (IOException ioe) {
            poiIcon = null;
            positionIcon = null;
            cursorIcon = null;
        }

        try {
            // Only types 0, 10 to 17 and 30 get an icon and the other slots stay null; one missing
            // image sets the whole array to null.
            cityIcons = new Image[31];

            for (int xyx = 0; xyx < 31; xyx++) {
                if (xyx == 0) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi0.png");
                } else if (xyx == 10) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi10.png");
                } else if (xyx == 11) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi11.png");
                } else if (xyx == 12) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi12.png");
                } else if (xyx == 13) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi13.png");
                } else if (xyx == 14) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi14.png");
                } else if (xyx == 15) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi15.png");
                } else if (xyx == 16) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi16.png");
                } else if (xyx == 17) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mpoi17.png");
                } else if (xyx == 30) {
                    cityIcons[xyx] = Image.createImage("/pliki/obrazki/Mlake.png");
                } else {
                    cityIcons[xyx] = null;
                }
            }
        } catch (IOException ioe) {
            cityIcons = null;
        }

        //Use a smaller map cache when little memory is available
        try {
            // Screens smaller than 20000 pixels in area get a much smaller map cache; a failed
            // allocation is ignored.
            if (screenArea < 20000) {
                mapHost.allocate(450000);
            } else {
                mapHost.allocate(10000000);
            }
        } catch (Exception e) {
        }

        //Load the default map; on known failures clear the maps and load again
        try {
            // Three recognised failures lead to a reload through loadMap2(""): a missing default
            // map reloads directly, while a NumberFormatException or a message containing "ERR-40"
            // first clears all maps. Any other failure is kept for display.
            mapHost.activateDefault();
        } catch (Exception e) {
            if ((e.getMessage() != null) && (e.getMessage().startsWith("There is no default map"))) {
                try {
                    mapHost.loadMap2("");
                } catch (Exception e2) {
                }
            } else if (e.getClass().getName().equals("java.lang.NumberFormatException")) {
                try {
                    mapHost.clearAll();
                } catch (Exception e2a) {
                }
                try {
                    mapHost.loadMap2("");
                } catch (Exception e2b) {
                }
            } else if ((e.getMessage() != null) && (e.getMessage().indexOf("ERR-40") != -1)) {
                //Clear all maps and load again
                try {
                    mapHost.clearAll();
                } catch (Exception e2c) {
                }
                try {
                    mapHost.loadMap2("");
                } catch (Exception e2d) {
                }
            } else {
                this.lastError = e;
            }
        }

        try {
            GeoPoint2D lastPoint;

            // An 8-byte array is a plain point; any other length is read as the 9-byte record
            // written by updateFix, whose first byte is the record type. A null or too-short array
            // throws, and the catch below falls back to the map extent.
            if (lastPosition.length == 8) {
                lastPoint = new GeoPoint2D(lastPosition, true);
            } else {
                byte[] pointBytes = new byte[8];
                System.arraycopy(lastPosition, 1, pointBytes, 0, 8);

                //Restore the last known position from the byte array
                lastPoint = new GeoPoint2D(pointBytes, false);
            }
            currentFix.latitude = lastPoint.latitude;
            currentFix.longitude = lastPoint.longitude;
        } catch (Exception e) {
            //Otherwise take the position from the map
            currentFix.latitude = mapHost.getExtentY();
            currentFix.longitude = mapHost.getExtentX();
        }

        // Uses the restored latitude, so the first paint is scaled correctly even before any fix
        // arrives.
        lonScale = (float) (111.0 * Math.cos(currentFix.latitude * Math.PI / 180.0) / 111.111111);	//used to transform relative span from y pixels to x pixels

        //Scroll the screen a reasonable size relative to the current screen size
        updateScrollStep();

        //Start the update thread
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {

        //Initial delay before the first update
        synchronized (this) {
            try {
                // Gives the canvas half a second before the first GPS poll.
                wait(500);
            } catch (InterruptedException ie) {
            }
        }

        while (!stopped) {
            // Tracking mode polls the GPS on every pass but repaints only after the refresh
            // interval: with 2 s and 500 ms waits, about every fourth pass.
            if (this.getMode() == 0) {
                updateFix(false);

                long fixAge;
                synchronized (this) {
                    fixAge = (System.currentTimeMillis() - lastRepaintTime);
                }
                if (fixAge >= refreshIntervalSec * 1000) {
                    this.requestRepaint();
                }
            } else if (this.getMode() == 1) {
                // Exploration mode still records, but only once the track interval (getInterval
                // seconds) has passed.
                if ((System.currentTimeMillis() - lastSaveTime) >= track.getInterval() * 1000) {
                    // With exploring set, hasFix is not re-evaluated, so points are recorded here
                    // only if a fix was established before entering exploration mode.
                    updateFix(true);
                }
                if (this.isShown()) {
                    // Repaints about every 20 ms; without needsRedraw paint only copies the cached
                    // image and overlays the cursor, so this stays cheap.
                    repaint();
                }
            }

            synchronized (this) {
                try {
                    // wait releases the canvas monitor, so synchronized key and paint work can run
                    // during the pause.
                    if (this.getMode() == 0) {
                        //Just enough time delay between "current position" repaints
                        wait(500);
                    } else if (this.getMode() == 1) {
                        //Wait between movements for exploration mode; holding a key speeds the cursor up
                        if ((moveDx == 0) && (moveDy == 0)) {
                            // No cursor key is held, so the acceleration count restarts.
                            moveTicks = 0;
                        } else {
                            // Holding a key moves the cursor one pixel from keyPressed, then
                            // nothing more for ticks 0 to 8, then 1 px per tick up to tick 29 and
                            // 2, 3, 4 and 5 px in 20-tick bands; at tick 55 with moveDx -1 the
                            // cursor moves 3 px left per tick.
                            if (moveTicks > 8) {
                                int speedup = 1;
                                if (moveTicks >= 30) {
                                    if (moveTicks < 50) {
                                        speedup = 2;
                                    } else if (moveTicks < 70) {
                                        speedup = 3;
                                    } else if (moveTicks < 90) {
                                        speedup = 4;
                                    } else {
                                        speedup = 5;
                                    }
                                }
                                this.dragX(speedup * moveDx);
                                this.dragY(speedup * moveDy);
                            }
                            moveTicks++;
                        }
                        wait(20);
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
    }//EOF

    private void requestRepaint() {
        // Records the time only when a repaint is actually requested, so run's refresh interval
        // counts from the last real repaint.
        if (this.isShown()) {
            synchronized (this) {
                lastRepaintTime = System.currentTimeMillis();
            }
            repaint();
        }
    }

    private synchronized void shiftX(int dx, boolean reset) {
        // reset replaces the pan instead of adding to it; either way the value is scaled by the
        // current zoom level, as described at panX.
        if (reset) {
            panX = dx * zoomLevels[zoomIndex];
        } else {
            panX += dx * zoomLevels[zoomIndex];
        }
        requestRepaint();
    }

    private int getPanX() {
        // Integer division truncates toward zero, so a stored pan smaller than one zoom level
        // reads as 0 px.
        return panX / (zoomLevels[zoomIndex]);
    }

    private synchronized void shiftY(int dy, boolean reset) {
        if (reset) {
            panY = dy * zoomLevels[zoomIndex];
        } else {
            panY += dy * zoomLevels[zoomIndex];
        }
        requestRepaint();
    }

    private int getPanY() {
        return panY / (zoomLevels[zoomIndex]);
    }

    private synchronized void resetPan() {
        panX = 0;
        panY = 0;
        requestRepaint();
    }

    public final synchronized void setFullScreen(boolean fullScreenMode) {
        // Changing full-screen mode changes the canvas size, so the scroll step and the
        // exploration image are both recomputed.
        this.setFullScreenMode(fullScreenMode);
        this.updateScrollStep();
        needsRedraw = true;
        requestRepaint();
    }

    private synchronized void changeZoom(boolean bigger) {
        // bigger moves to a larger zoom level, which shows more ground per pixel; a request beyond
        // either end of the table is ignored and causes no repaint.
        if ((bigger && zoomIndex < (zoomLevels.length - 1))) {
            zoomIndex++;
            requestRepaint();
        } else if ((!bigger && zoomIndex > 0)) {
            zoomIndex--;
            requestRepaint();
        }
    }

    private int getZoomSpan() {
        return zoomSpans[zoomIndex];
    }

    private double getMetersPerPixel() {
        return metersPerPixel[zoomIndex];
    }

    private synchronized void updateScrollStep() {
        //Scroll by a quarter of the shorter screen side
        if (this.getWidth() < this.getHeight()) {
            // A quarter of the shorter side: 240×320 gives 60 px per key press.
            scrollStep = this.getWidth() / 4;
        } else {
            scrollStep = this.getHeight() / 4;
        }
    }

    public final synchronized void selectTrack(int index) {
        needsRedraw = true;
        // The index is stored even when loading the route fails; the selected route is then set to
        // null.
        app.midlet.setSelectedIndex(index);
        try {
            app.midlet.setSelectedRoute(routeStore.getRoute(index));
        } catch (Exception e) {
            app.midlet.setSelectedRoute((Track) null);
        }

        requestRepaint();
    }

    public final synchronized void toggleMode() {
        // Entering exploration mode centres the cursor, clears any held direction and asks for a
        // new offscreen image; leaving it drops the image.
        if (mode == 0) {
            mode = 1;
            needsRedraw = true;
            dragX = 0;
            dragY = 0;

            moveDx = 0;
            moveDy = 0;
            moveTicks = 0;
        } else if (mode == 1) {
            mode = 0;
            mapImage = null;
        }
    }

    public final byte getMode() {
        return mode;
    }

    private synchronized void dragX(int dx) {
        //Limit the cursor to half a screen width from the center
        if (Math.abs(dragX + dx) <= (this.getWidth() / 2)) {
            dragX += dx;
        }
    }

    private synchronized void dragY(int dy) {
        //Limit the cursor to half a screen height from the center
        if (Math.abs(dragY + dy) <= (this.getHeight() / 2)) {
            dragY += dy;
        }
    }

    private synchronized void updateFix(boolean exploring) {
        //Update current position information

        GpsData gpsData = gps.getData();
        //If no position is acquired, don't reset current position to 0,0, just keep the old position

        if ((gpsData.latitude != 0.0f) && (gpsData.longitude != 0.0f)) {
            currentFix = gpsData;

            // With exploring true (the exploration-mode path), lonScale and hasFix are left
            // unchanged, so the exploration buffer keeps the scale it was rendered with.
            if (!exploring) {
                // Recomputed only in tracking mode; in exploration mode the scale the offscreen
                // image was drawn with is kept.
                lonScale = (float) (111.0 * Math.cos(currentFix.latitude * Math.PI / 180.0) / 111.111111);

                // State 2 with at least 3 satellites counts as a fix; anything else clears it,
                // which pauses recording.
                if (gps.getState() == 2 && currentFix.satellites >= 3) {
                    if (!hasFix) {
                        hasFix = true;
                    }
                } else {
                    if (hasFix) {
                        hasFix = false;
                    }
                }
            }

            //Record the position in the track
            if (hasFix && ((System.currentTimeMillis() - lastSaveTime) >= track.getInterval() * 1000)) {
                lastSaveTime = System.currentTimeMillis();

                track.addPoint(gpsData);

                //Send the record
                byte[] rec = new byte[9];
                // Layout read back by the constructor: byte 0 is the record type and bytes 1 to 8
                // are the point's own 8-byte form.
                rec[0] = (byte) recordType;	//Record type
                //Include the GeoPoint2D in the record
                GeoPoint2D lastPoint = (GeoPoint2D) track.lastElement();
                System.arraycopy(lastPoint.toBytes(), 0, rec, 1, 8);
                this.app.midlet.saveLastPosition(rec);
            }
        }
    }//EOF updateFix

    private void nudgeX(int dir) {
        //Tracking mode scrolls the map, exploration mode moves the cursor
        if (this.getMode() == 0) {
            shiftX(scrollStep * dir, false);
        } else if (this.getMode() == 1) {
            dragX(-1 * dir);
            moveDx = -1 * dir;
        }
    }

    private void nudgeY(int dir) {
        //Tracking mode scrolls the map, exploration mode moves the cursor
        if (this.getMode() == 0) {
            shiftY(scrollStep * dir, false);
        } else if (this.getMode() == 1) {
            dragY(-1 * dir);
            moveDy = -1 * dir;
        }
    }

    public final void keyPressed(int keyCode) {
        // Game actions are checked first; numeric keys are matched only when the key code maps to
        // none of the five handled game actions.
        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            case RIGHT:
                // RIGHT passes -1, which lowers panX so the map content shifts left; in
                // exploration mode the cursor moves right.
                this.nudgeX(-1);
                return;
            case LEFT:
                this.nudgeX(1);
                return;
            case DOWN:
                this.nudgeY(-1);
                return;
            case UP:
                this.nudgeY(1);
                return;
            case FIRE:
                // FIRE opens the status view only in exploration mode; in tracking mode it does
                // nothing.
                if (this.getMode() == 1) {
                    listener.showStatus();
                    return;
                }
                break;
            default:
                switch (keyCode) {
                    case KEY_NUM6:
                        this.nudgeX(-1);
                        return;
                    case KEY_NUM4:
                        this.nudgeX(1);
                        return;
                    case KEY_NUM2:
                        this.nudgeY(1);
                        return;
                    case KEY_NUM8:
                        this.nudgeY(-1);
                        return;
                    case KEY_NUM1:
                        // needsRedraw makes exploration mode render a new image at the new zoom or
                        // pan.
                        needsRedraw = true;
                        this.changeZoom(true);
                        return;
                    case KEY_NUM3:
                        needsRedraw = true;
                        this.changeZoom(false);
                        return;
                    case KEY_NUM7:
                        needsRedraw = true;
                        this.resetPan();
                        return;
                    case KEY_NUM0:
                        // Tracking mode cannot switch to exploration while the position has a zero
                        // latitude or longitude; leaving exploration is always allowed.
                        if ((this.getMode() == 0) && (currentFix.latitude == 0.0f || currentFix.longitude == 0.0f)) {
                            return;
                        }
                        this.toggleMode();
                        return;
                    case KEY_NUM9:
                        app.toggleNightMode();
                        return;
                    default:
                        return;
                }
        }
    }//EOF keyPressed

    public final void keyReleased(int keyCode) {
        // Only exploration mode tracks held keys; clearing a direction stops run's repeated
        // movement, and clearing both resets the acceleration.
        if (this.getMode() == 1) {
            switch (this.getGameAction(keyCode)) {
                case RIGHT:
                    moveDx = 0;
                    return;
                case LEFT:
                    moveDx = 0;
                    return;
                case DOWN:
                    moveDy = 0;
                    return;
                case UP:
                    moveDy = 0;
                    return;
                default:
                    switch (keyCode) {
                        case KEY_NUM6:
                            moveDx = 0;
                            break;
                        case KEY_NUM4:
                            moveDx = 0;
                            break;
                        case KEY_NUM2:
                            moveDy = 0;
                            break;
                        case KEY_NUM8:
                            moveDy = 0;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }//EOF keyReleased

    public final void paint(Graphics screenGraphics) {
        Graphics bufferedGraphics = null;
        String units = "";

        // Units other than 0 (km) and 1 (mi) leave the label empty.
        if (app.midlet.getLengthUnit() == 0) {
            units = "km";
        } else if (app.midlet.getLengthUnit() == 1) {
            units = "mi";
        }

        //Exploration mode without a pending redraw only shows the offscreen buffer
        if (this.getMode() != 0 && (this.getMode() != 1 || !needsRedraw)) {
            if ((this.getMode() == 1) && (mapImage != null)) {
                screenGraphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (cursorIcon != null) {
                    // The cursor image is drawn 6 px up and left of the cursor point.
                    screenGraphics.drawImage(cursorIcon, (this.getWidth() / 2) + dragX - 6, (this.getHeight() / 2) + dragY - 6, Graphics.TOP | Graphics.LEFT);
                }

                if (center != null) {
                    screenGraphics.setColor(app.midlet.theme.text);
                    screenGraphics.setFont(smallFont);

                    int bearing = 0;
                    //Convert the cursor offset to longitude and latitude
                    float cursorLon = ((float) dragX / this.getZoomSpan()) / ((float) (baseScale)) + centerLon;
                    float cursorLat = ((float) -this.dragY / this.getZoomSpan()) + centerLat;

                    float distance = GeoMath.distance(cursorLat, cursorLon,
                            center.latitude, center.longitude);
                    if (app.midlet.getLengthUnit() == 0) {
                        distance = GeoMath.roundTo(distance, 3);
                    } else if (app.midlet.getLengthUnit() == 1) {
                        // Kilometres are divided by 1.609344 to get miles, then rounded to 3
                        // decimals.
                        distance = GeoMath.roundTo((float) distance / 1.609344f, 3);
                    }

                    screenGraphics.drawString(distance + " " + units, 10, 2, Graphics.TOP | Graphics.LEFT);

                    // Bearing is taken from the reference point to the cursor and shown in whole
                    // degrees.
                    bearing = GeoMath.bearing(center.latitude, center.longitude,
                            cursorLat, cursorLon);
                    screenGraphics.drawString(bearing + "\u00B0", 10, 2 + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);

                }
            }
            //Do not trigger any map rendering
            return;
        }

        // The real screen Graphics is kept in bufferedGraphics and everything below draws into a
        // new offscreen image; at the end paint calls itself with the screen Graphics, and since
        // needsRedraw is then false that call copies the fresh image.
        if (needsRedraw && (getMode() == 1)) {
            //Render the map into a new offscreen buffer and show it afterwards
            bufferedGraphics = screenGraphics;

            mapImage = null;
            try {
                //Allocate offscreen buffer for rendering
                mapImage = Image.createImage(this.getWidth(), this.getHeight());
                screenGraphics = mapImage.getGraphics();
            } catch (OutOfMemoryError e) {
                //Leave exploration mode when the buffer can't be allocated
                this.toggleMode();

                app.midlet.showAlert(app.midlet.lang.errorTitle,
                        app.midlet.lang.outOfMemoryTitle + "\n" +
                        app.midlet.lang.notEnoughMemoryMessage,
                        1, this);
                return;
            }

            screenGraphics.setColor(app.midlet.theme.panelBackground);
            screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        } else if (!hasFix && app.midlet.getNoSignalBackground() != 0) {
            if (app.midlet.getNoSignalBackground() == 1) {
                screenGraphics.setColor(app.midlet.theme.alert);
                screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            //Other map styles leave the background as it is
        } else {
            screenGraphics.setColor(app.midlet.theme.background);
            screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        }

        //set selected track to display if it exists;
        Track activeTrack = track;
        // A selected route replaces the recorded track for drawing and for the distance readout.
        if (app.midlet.getSelectedIndex() >= 0) {
            activeTrack = app.midlet.getSelectedRoute();
        }

        // Map content is drawn only when there is a non-zero position, a non-empty track or at
        // least one POI; otherwise only the overlays below are drawn.
        if (((currentFix.latitude != 0.0f && currentFix.longitude != 0.0f)) ||
                activeTrack.size() > 0 ||
                pois.size() > 0) {
            float lat, lon;

            // The reference point is the last point of the selected route while nothing has been
            // recorded yet, otherwise the first POI when there is no position at all, otherwise
            // the current fix. lonScale is recomputed for the first two cases.
            if (track.size() == 0 && app.midlet.getSelectedIndex() >= 0) {
                GeoPoint2D point = (GeoPoint2D) activeTrack.lastElement();
                lonScale = (float) (111.0 * Math.cos(point.latitude * Math.PI / 180.0) / 111.111111);
                lat = point.latitude;
                lon = point.longitude;
            } else if (currentFix.latitude == 0.0f && currentFix.longitude == 0.0f && pois.size() > 0) {
                //Center on the first POI if no current fix information is available
                Waypoint point = (Waypoint) pois.elementAt(0);
                lonScale = (float) (111.0 * Math.cos(point.latitude * Math.PI / 180.0) / 111.111111);
                lat = point.latitude;
                lon = point.longitude;
            } else {
                lat = currentFix.latitude;
                lon = currentFix.longitude;
            }

            center = new GeoPoint2D(lat, lon);
            //Reference position in pixels for integer rendering
            int pixLon = (int) (lon * this.getZoomSpan());
            int pixLat = (int) (lat * this.getZoomSpan());
            // Positive panX moves content right, so the screen centre shows a point further west;
            // positive panY moves content down, so the centre shows a point further north.
            centerLon = lon - (float) getPanX() / getZoomSpan() / lonScale;
            centerLat = lat + (float) getPanY() / getZoomSpan();

            //Half of the visible spans in degrees
            float lonSpan = (float) (this.getWidth() / 2) / getZoomSpan() / lonScale;
            float latSpan = (float) (this.getHeight() / 2) / getZoomSpan();

            // Places are fetched only while a pixel covers at most 20 metres; queryRegion fills
            // the store's types, xs, ys and names arrays and returns how many entries are valid,
            // and any exception silently ends place drawing.
            if (this.getMetersPerPixel() <= 20) {
                screenGraphics.setColor(app.midlet.theme.text);
                try {
                    int count = mapHost.queryRegion(centerLon - lonSpan, centerLat - latSpan,
                            2.0f * lonSpan, 2.0f * latSpan);
                    for (int place = 0; place < count; place++) {
                        if (mapHost.types[place] >= 0 && mapHost.types[place] <= 31) {
                            //Decide by type and zoom level whether the place is shown
                            int show = 0;
                            // Types 12 to 17 pass at every zoom that reaches here, types 10, 11
                            // and 30 at 10 m/px or less, type 1 at 5 or less and type 0 at 2 or
                            // less; other types are not drawn.
                            if (mapHost.types[place] >= 12 && mapHost.types[place] <= 17) {
                                show = 1;
                            } else if ((mapHost.types[place] >= 10 && mapHost.types[place] <= 11) || mapHost.types[place] == 30) {
                                if (this.getMetersPerPixel() <= 10) {
                                    show = 1;
                                }
                            } else if ((mapHost.types[place] == 1)) {
                                if (this.getMetersPerPixel() <= 5) {
                                    show = 1;
                                }
                            } else if ((mapHost.types[place] == 0)) {
                                if (this.getMetersPerPixel() <= 2) {
                                    show = 1;
                                }
                            }

                            if (show != 0) {
                                int xj = (int) (((int) (mapHost.xs[place] * getZoomSpan()) - pixLon) * lonScale);
                                int yj = (int) (mapHost.ys[place] * getZoomSpan()) - pixLat;
                                this.drawCityMarker(screenGraphics, mapHost.names[place], xj, yj, mapHost.types[place]);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            screenGraphics.setColor(app.midlet.theme.cursor);
            //Line from the current position to the last recorded track point
            if (app.midlet.getSelectedIndex() == -1 && track.size() > 0) {
                GeoPoint2D pt = (GeoPoint2D) track.lastElement();
                int xj = (int) (((int) (pt.longitude * getZoomSpan()) - pixLon) * lonScale);
                int yj = (int) (pt.latitude * getZoomSpan()) - pixLat;
                screenGraphics.drawLine(this.getWidth() / 2 + getPanX(), (this.getHeight() / 2) + getPanY(), this.getWidth() / 2 + getPanX() + xj, (this.getHeight() / 2) + getPanY() - yj);
            }

            if (activeTrack.size() > 0) {
                int lastX = 0;
                int lastY = 0;
                int i = 0;
                int pass = 0;
                int last = 0;

                //Get the start point of the first line segment visible on the screen
                i = 0;
                while (i < activeTrack.size()) {
                    GeoPoint2D pt = (GeoPoint2D) activeTrack.elementAt(i);
                    float deltaY = java.lang.Math.abs(centerLat - pt.latitude);
                    float deltaX = java.lang.Math.abs(centerLon - pt.longitude);
                    if (deltaY <= latSpan && deltaX <= lonSpan) {
                        if (i > 0) {
                            pass = i - 1;
                        } else {
                            pass = 0;
                        }
                        break;
                    }
                    i++;
                }

                //Get the end point of the last line segment visible on the screen
                i = activeTrack.size() - 1;
                while (i >= 0) {
                    GeoPoint2D pt = (GeoPoint2D) activeTrack.elementAt(i);
                    float deltaY = java.lang.Math.abs(centerLat - pt.latitude);
                    float deltaX = java.lang.Math.abs(centerLon - pt.longitude);
                    if (deltaY <= latSpan && deltaX <= lonSpan) {
                        if (i < activeTrack.size() - 1) {
                            last = i + 1;
                        } else {
                            last = activeTrack.size() - 1;
                        }
                        break;
                    }
                    i--;
                }

                //Save the change
                if (last != 0 || pass != 0 || (prevLast - prevFirst) > 2) {
                    prevLast = last;
                    prevFirst = pass;
                }

                lastX = 0;
                lastY = 0;

                // When prevLast does not exceed prevFirst no segment is drawn; otherwise lines run
                // backward point by point, so pass 3 and last 7 draw the segments 7–6, 6–5, 5–4
                // and 4–3.
                if (prevLast > prevFirst) {
                    GeoPoint2D pt = (GeoPoint2D) activeTrack.elementAt(prevLast);
                    lastX = (int) (((int) (pt.longitude * getZoomSpan()) - pixLon) * lonScale);
                    lastY = (int) (pt.latitude * getZoomSpan()) - pixLat;
                }

                for (i = prevLast - 1; i >= prevFirst; i--) {
                    GeoPoint2D pt = (GeoPoint2D) activeTrack.elementAt(i);
                    int xj = (int) (((int) (pt.longitude * getZoomSpan()) - pixLon) * lonScale);
                    int yj = (int) (pt.latitude * getZoomSpan()) - pixLat;
                    screenGraphics.drawLine(this.getWidth() / 2 + getPanX() + lastX, (this.getHeight() / 2) + getPanY() - lastY, this.getWidth() / 2 + getPanX() + xj, (this.getHeight() / 2) + getPanY() - yj);
                    lastX = xj;
                    lastY = yj;
                }
            }

            //Draw the visible points of interest
            screenGraphics.setColor(app.midlet.theme.panelText);
            screenGraphics.setFont(labelFont);

            // Only POIs whose visible flag is set are drawn.
            for (int i = 0; i < pois.size(); i++) {
                Waypoint pt = (Waypoint) pois.elementAt(i);
                if (pt.visible) {
                    int xj = (int) (((int) (pt.longitude * getZoomSpan()) - pixLon) * lonScale);
                    int yj = (int) (pt.latitude * getZoomSpan()) - pixLat;
                    drawPoiLabel(screenGraphics, pt.name, xj, yj);
                }
            }
            //Mark the user's current position
            if (track.size() > 0) {
                if (positionIcon != null) {
                    screenGraphics.drawImage(positionIcon, (this.getWidth() / 2) + getPanX() - 4, (this.getHeight() / 2) + getPanY() - 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    screenGraphics.setColor(app.midlet.theme.cursor);
                    screenGraphics.fillArc((this.getWidth() / 2) + getPanX() - 2, (this.getHeight() / 2) + getPanY() - 2, 5, 5, 0, 360);
                }
            } else if (activeTrack.size() > 0) {
                screenGraphics.setColor(app.midlet.theme.cursor);
                screenGraphics.fillArc((this.getWidth() / 2) + getPanX() - 2, (this.getHeight() / 2) + getPanY() - 2, 5, 5, 0, 360);
            }

        }

        screenGraphics.setColor(app.midlet.theme.text);
        screenGraphics.setFont(smallFont);

        // In tracking mode, the straight leg from the last recorded point to the current fix is
        // added to the track distance while no route is selected.
        if (this.getMode() == 0) {
            float distance = activeTrack.getDistance();

            //If tracking is enabled, then current position will get updated,
            //and the distance displayed should include the vector between
            //the current position and the last position displayed on the
            //track (unless a track has been selected for display).
            if ((app.midlet.getSelectedIndex() == -1) && track.size() > 0) {
                GeoPoint2D pt = (GeoPoint2D) track.lastElement();
                distance += GeoMath.distance(currentFix.latitude, currentFix.longitude,
                        pt.latitude, pt.longitude);
            }

            if (app.midlet.getLengthUnit() == 0) {
                distance = GeoMath.roundTo(distance, 3);
            } else if (app.midlet.getLengthUnit() == 1) {
                distance = GeoMath.roundTo((float) distance / 1.609344f, 3);
            }
            screenGraphics.drawString(distance + " " + units, 10, 2, Graphics.TOP | Graphics.LEFT);
        }

        // The north arrow sits 12 px from the right edge: an "N" on one text line, a triangle
        // below it and a 3×10 px stem, all placed relative to the font height.
        final int northX = (this.getWidth() - 12);

        screenGraphics.drawString("N", northX, screenGraphics.getFont().getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
        screenGraphics.fillTriangle(northX, screenGraphics.getFont().getHeight() + 2 + 2, northX - 5, screenGraphics.getFont().getHeight() + 2 + 8, northX + 5, screenGraphics.getFont().getHeight() + 2 + 8);
        screenGraphics.fillRect(northX - 1, (screenGraphics.getFont().getHeight() + 2 + 8), 3, 10);

        // The scale bar is 45 px long from x 10, placed one text line plus 7 px above the bottom
        // edge.
        int scaleX = 10;
        int scaleY = this.getHeight() - 5 - 2 - screenGraphics.getFont().getHeight();
        String scaleText = "";

        //Display scale
        if (app.midlet.getLengthUnit() == 0) {
            scaleText = this.getMetersPerPixel() + " " + units;
        } else if (app.midlet.getLengthUnit() == 1) {
            scaleText = GeoMath.roundTo((float) this.getMetersPerPixel() / 1.609344f, 3) + " " + units;
        }

        // Labels narrower than 66 px are centred over the bar at x 33; wider ones start at x 1.
        if (screenGraphics.getFont().stringWidth(scaleText) < 66) {
            screenGraphics.drawString(scaleText, 33, scaleY, Graphics.TOP | Graphics.HCENTER);
        } else {
            screenGraphics.drawString(scaleText, 1, scaleY, Graphics.TOP | Graphics.LEFT);
        }
        screenGraphics.drawLine(scaleX, scaleY + screenGraphics.getFont().getHeight() + 2, scaleX + 45, scaleY + screenGraphics.getFont().getHeight() + 2);
        screenGraphics.drawLine(scaleX, scaleY + screenGraphics.getFont().getHeight(), scaleX, scaleY + screenGraphics.getFont().getHeight() + 4);
        screenGraphics.drawLine(scaleX + 45, scaleY + screenGraphics.getFont().getHeight(), scaleX + 45, scaleY + screenGraphics.getFont().getHeight() + 4);

        //Show the map loading error
        if (this.lastError != null) {
            screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            screenGraphics.setColor(app.midlet.theme.text);
            screenGraphics.drawString(GpsFileUtils.exceptionSummary(lastError), 2, (this.getHeight() / 2), Graphics.LEFT | Graphics.TOP);
        }
        // Connection state 5 covers the top line with a black band carrying the license-expired
        // message.
        if (gps.getState() == 5) {
            final Font numsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            screenGraphics.setFont(numsFont);
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, this.getWidth(), numsFont.getHeight() + 4);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString(app.midlet.lang.licenseExpiredMessage, (this.getWidth() / 2), 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Stores the scale the image was drawn with, clears the flag so the recursive call only
        // copies the image, and shows it on the real screen.
        if (this.getMode() == 1 && needsRedraw) {
            baseScale = lonScale;
            needsRedraw = false;
            this.paint(bufferedGraphics);
        }

    }//EOF paint


    private void drawPoiLabel(Graphics screenGraphics, String name, int x, int y) {
        // The icon is centred on the point and the name sits 5 px above it, anchored at its bottom
        // centre; without the icon only the name is drawn.
        if (poiIcon != null) {
            screenGraphics.drawImage(poiIcon, (this.getWidth() / 2) + getPanX() + x - poiIcon.getWidth() / 2, (this.getHeight() / 2) + getPanY() - y - poiIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            if (name != null) {
                screenGraphics.drawString(name, (this.getWidth() / 2) + getPanX() + x, (this.getHeight() / 2) + getPanY() - y - 5, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (name != null) {
            screenGraphics.drawString(name, (this.getWidth() / 2) + getPanX() + x, (this.getHeight() / 2) + getPanY() - y - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    private void drawCityMarker(Graphics screenGraphics, String name, int x, int y, int type) {
        //0 = hidden, 1 = icon only, 2 = icon and name, 3 = name only
        int show = 0;
        if (this.getMetersPerPixel() == 50) {
            if (type == 14) {
                show = 1;
            } else if (type >= 15 && type <= 17) {
                show = 2;
            }
        } else if (this.getMetersPerPixel() == 20) {
            if (type >= 12 && type <= 14) {
                show = 1;
            } else if (type >= 15 && type <= 17) {
                show = 2;
            }
        } else if (this.getMetersPerPixel() == 10) {
            if (type >= 10 && type <= 11) {
                show = 1;
            } else if (type >= 12 && type <= 17) {
                show = 2;
            } else if (type == 30) {
                show = 1;
            }
        } else if (this.getMetersPerPixel() == 5) {
            if (type == 1) {
                show = 3;
            } else if (type >= 10 && type <= 17) {
                show = 2;
            } else if (type == 30) {
                show = 1;
            }
        } else if (this.getMetersPerPixel() == 2) {
            if (type == 0) {
                show = 1;
            } else if (type == 1) {
                show = 3;
            } else if (type >= 0 && type < 31) {
                show = 2;
            }
        } else {
            if (type == 1) {
                show = 3;
            } else if (type >= 0 && type < 31) {
                show = 2;
            }
        }

        //If the icon set has a valid icon for the type, show it
        if (show > 0 && cityIcons[type] != null) {
            screenGraphics.drawImage(cityIcons[type], (this.getWidth() / 2) + getPanX() + x - cityIcons[type].getWidth() / 2, (this.getHeight() / 2) + getPanY() - y - cityIcons[type].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            if (show > 1) {
                if (type == 17) {
                    screenGraphics.setFont(fonts[3]);
                } else if (type == 16 || type == 15) {
                    screenGraphics.setFont(fonts[2]);
                } else if (type == 14 || type == 13) {
                    screenGraphics.setFont(fonts[1]);
                } else {
                    screenGraphics.setFont(fonts[0]);
                }
                if (name != null) {
                    screenGraphics.drawString(name, (this.getWidth() / 2) + getPanX() + x, (this.getHeight() / 2) + getPanY() - y - 5, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        } //Without an icon, only the name is drawn
        else if (show == 3) {
            // Without an icon only level 3 draws anything: the name in the smallest font, moved
            // down half a line so it sits on the point.
            screenGraphics.setFont(fonts[0]);
            screenGraphics.drawString(name, (this.getWidth() / 2) + getPanX() + x, (this.getHeight() / 2) + getPanY() - y + screenGraphics.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final String saveWaypoint() {
        //The waypoint is named after the current date and time
        String dateText = (new Date(System.currentTimeMillis())).toString();
        String stamp = dateText.substring(0, dateText.lastIndexOf(" ".charAt(0), dateText.length() - 6));
        if (this.getMode() == 0) {
            // Tracking mode saves at the current fix only after at least one point has been
            // recorded; otherwise it returns "0" without saving.
            if (track.size() > 0) {
                pois.addElement(new Waypoint(stamp, true, currentFix));
                String name = null;

                // If saveWaypoints returns null, the new waypoint is saved and becomes the target.
                // Otherwise it is removed again, and the caller receives the error text.
                if ((name = app.midlet.saveWaypoints()) == null) {
                    app.midlet.setPendingAction(pois.size() - 1);
                    return null;
                } else {
                    pois.removeElementAt(pois.size() - 1);
                }
                return name;
            } else {
                return new String("0");
            }
        } else if (this.getMode() == 1) {
            // Same cursor conversion as paint: cursorLon is longitude, cursorLat latitude.
            float cursorLon = ((float) dragX / this.getZoomSpan()) / ((float) (baseScale)) + centerLon;
            float cursorLat = ((float) -this.dragY / this.getZoomSpan()) + centerLat;

            //Waypoint at the cursor position
            Waypoint waypoint = new Waypoint();
            waypoint.name = stamp;
            waypoint.latitude = cursorLat;
            waypoint.longitude = cursorLon;
            waypoint.visible = true;

            pois.addElement(waypoint);

            String name = null;
            if ((name = app.midlet.saveWaypoints()) == null) {
                app.midlet.setPendingAction(pois.size() - 1);
                needsRedraw = true;
                return null;
            } else {
                pois.removeElementAt(pois.size() - 1);
            }
            return name;
        }
        // Any mode other than 0 and 1 saves nothing and returns "0".
        return new String("0");
    }

    public final GpsData getCenterFix() {
        // Reports the screen centre from the last full paint with a satellite count of 3; the
        // other fields keep GpsData's defaults.
        GpsData fix = new GpsData();
        fix.latitude = centerLat;
        fix.longitude = centerLon;
        fix.satellites = 3;
        return fix;
    }

    public final Track exportTrack() {
        Track copy = track.copy();
        // A null copy is passed on as null; otherwise the copy gets the current time as its end
        // time and the trimmed date text as its name, and the recorded track itself is not
        // changed.
        if (copy == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        copy.setEndTime(now);

        String dateText = (new Date(now)).toString();
        copy.name = dateText.substring(0, dateText.lastIndexOf(" ".charAt(0), dateText.length() - 6));

        return copy;
    }

    public final int getTrackSize() {
        return track.size();
    }

    public final synchronized void clearTrack() {
        // The drawn index range is reset as well, so the next paint does not use indices from the
        // old track.
        track = new Track(routeStore.getSaveAltitude(), routeStore.getSaveTimestamp(), routeStore.getInterval());
        prevLast = 0;
        prevFirst = 0;

        needsRedraw = true;
    }

    public final synchronized void centerOn(float lat, float lon) {
        // Nothing happens while the position has a zero latitude or longitude.
        if (currentFix.latitude == 0.0f || currentFix.longitude == 0.0f) {
            return;
        }

        // The pan is computed at index 0, where the level is 1 and the span is 500000 px per
        // degree, then the zoom is set to index 6: a target 0.001° east with lonScale 0.6 stores
        // panX -300, which reads as -3 px at level 100 and brings the target to the centre.
        zoomIndex = 0;

        int refLon = 0;
        int refLat = 0;

        //If there is a route selected, center on the last point of the route
        //otherwise, center on the current GPS position
        if (app.midlet.getSelectedIndex() >= 0 && track.size() == 0) {
            GeoPoint2D lastPoint = (GeoPoint2D) app.midlet.getSelectedRoute().lastElement();
            refLon = (int) (lastPoint.longitude * getZoomSpan());
            refLat = (int) (lastPoint.latitude * getZoomSpan());
        } else {
            refLon = ((int) (currentFix.longitude * getZoomSpan()));
            refLat = ((int) (currentFix.latitude * getZoomSpan()));
        }

        //Pan so that the given location lies in the middle of the screen
        shiftX((int) (((int) (refLon - lon * getZoomSpan())) * lonScale), true);
        shiftY(-(int) (refLat - lat * getZoomSpan()), true);

        // After centring, the zoom is always index 6, whatever it was before.
        zoomIndex = 6;
        needsRedraw = true;
    }

    public final synchronized void recenterOnGps() {
        // With no fix and an empty active track, the position is moved to the map store's extent
        // so paint has something to centre on; no repaint is requested here.
        if (!hasFix) {
            //set selected track to display if it exists;
            Track activeTrack = track;
            if (app.midlet.getSelectedIndex() >= 0) {
                activeTrack = app.midlet.getSelectedRoute();
            }
            if (activeTrack.size() == 0) {
                currentFix.latitude = mapHost.getExtentY();
                currentFix.longitude = mapHost.getExtentX();
            }
        }
    }

    public final void setListener(PointListScreen screen) {
        listener = screen;
    }

    public final GpsData getCurrentFix() {
        return currentFix;
    }

    public final synchronized void stop() {
        // The worker sees the flag only after its current wait, so it can take up to about 500 ms
        // to end.
        stopped = true;
    }//EOF stop

} //EOF MapCanvas
