/*
 * Manages the tracks held in a RouteStore. The main list shows track names plus fixed rows for
 * import, bulk export and settings, and each track has its own menu for details, renaming,
 * removal, file export and server upload. File transfers are started through FileBrowser and
 * carried out in importData and exportData. Server transfers run on a worker Thread whose run
 * method reads the shared selectedIndex as an operation code: 11 and 15 upload, 13 lists the
 * server's tracks, 14 downloads one. currentTrack caches the loaded track for trackIndex, and
 * defaultIndex numbers requests so an abandoned request drops its result.
 */
package gpsj.gui;

import gps.display.GPSMIDlet;
import gpsj.dane.GeoMath;
import gpsj.dane.GpsFileUtils;
import gpsj.dane.RouteStore;
import gpsj.dane.ServerClient;
import gpsj.dane.Track;
import gpsj.dane.Waypoint2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TrackListScreen2 extends ListScreen implements Runnable {
    /**
     * Holds every track. routes has one Waypoint2 per track, whose text is the listed name, and
     * getRoute loads the full Track at the same index.
     */
    private RouteStore tracks;
    /**
     * Store index, not list row, of the track whose menu is open. When sorting is on it is taken
     * from items.
     */
    private int trackIndex;
    /**
     * Full copy of the track at trackIndex. It is loaded on first need and then reused by details,
     * rename, export and upload until another track row is opened or the screen is left.
     */
    private Track currentTrack;
    private Form nameForm;
    private Command okCommand3;
    private TextField nameInput;
    private TextField descriptionInput;
    private Form settingsForm;
    private TextField intervalInput;
    private ChoiceGroup altitudeChoice;
    private ChoiceGroup timestampChoice;
    private Command saveCommand2;
    private FileBrowser fileBrowser;
    /**
     * Thread for the latest server request. A new one is started for each request; an older one
     * keeps running but is recognised as stale through defaultIndex.
     */
    private Thread worker;

    public TrackListScreen2(GPSMIDlet midlet, RouteStore routeStore, String serverUrl, String userName, String password, String deviceId) {
        super(midlet);
        this.tracks = null;
        this.currentTrack = null;
        this.nameForm = null;
        this.okCommand3 = null;
        this.nameInput = null;
        this.descriptionInput = null;
        this.settingsForm = null;
        this.intervalInput = null;
        this.altitudeChoice = null;
        this.timestampChoice = null;
        this.saveCommand2 = null;
        this.fileBrowser = null;
        this.tracks = routeStore;
        this.fileBrowser = new FileBrowser(this);
        // The four connection values are kept in inherited text fields and passed in this order to
        // every ServerClient.sendRequest call in run.
        this.subtitleText = serverUrl;
        this.titleText = userName;
        this.secondText = password;
        this.firstText = deviceId;
        this.buildEditForm();
    }

    /**
     * Builds the rename form once. Its fields are refilled from currentTrack each time it is
     * shown, and its command listener is set at that point.
     */
    private void buildEditForm() {
        this.setUpList(this.midlet.lang.tracksTitle, this.midlet.lang.trackOptions);
        this.nameForm = new Form(this.midlet.lang.trackLabel);
        this.okCommand3 = new Command(this.midlet.lang.okCommand, 4, 1);
        // The name is limited to 50 characters and the description to 250, both with constraint 0,
        // which is TextField.ANY.
        this.nameInput = new TextField("" + this.midlet.lang.nameLabel + ": ", "", 50, 0);
        this.descriptionInput = new TextField("" + this.midlet.lang.descriptionLabel + ": ", "", 250, 0);
        this.nameForm.append(this.nameInput);
        this.nameForm.append(this.descriptionInput);
        this.nameForm.addCommand(this.okCommand3);
        this.nameForm.addCommand(this.backCommand2);
    }

    public final void showMainList() {
        // The menu title is the stored name at trackIndex, so trackIndex must be a valid store
        // index whenever this runs.
        this.mainList.setTitle(((Waypoint2) this.tracks.routes.elementAt(this.trackIndex)).text);
        super.showMainList();
    }

    /**
     * Track rows come first and are followed by exactly five fixed rows: separator, import, export
     * all, settings, separator. commandAction computes menu entries from this order. When
     * getSortLists() is non-zero the rows are sorted, and items maps each list position back to the
     * store index.
     */
    public final void initCommands() {
        this.list.deleteAll();
        // Without sorting, list rows and store indexes coincide, so items is neither built nor
        // read.
        if (this.midlet.getSortLists() == 0) {
            for (int i = 0; i < this.tracks.routes.size(); ++i) {
                String text = ((Waypoint2) this.tracks.routes.elementAt(i)).text;
                if (text.length() == 0) {
                    this.list.append(" ", null);
                } else {
                    this.list.append(text, null);
                }
            }
        } else {
            Vector sortedNames = new Vector();
            // items is rebuilt alongside sortedNames, so the entry at a given row is the store
            // index of the name shown on that row.
            this.items = new Vector();

            for (int i = 0; i < this.tracks.routes.size(); ++i) {
                String text = ((Waypoint2) this.tracks.routes.elementAt(i)).text;
                int position;
                String current;
                // insertion sort by name, ignoring case
                for (position = 0; position < sortedNames.size() && (current = (String) sortedNames.elementAt(position)).toUpperCase().compareTo(text.toUpperCase()) <= 0; ++position) {
                }

                // Names that are equal when case is ignored keep store order, because the scan
                // moves past entries that compare <= 0. For example, "b", "A", "a" give rows A, a,
                // b and items 1, 2, 0.
                sortedNames.insertElementAt(text, position);
                this.items.insertElementAt(new Integer(i), position);
            }

            for (int i = 0; i < sortedNames.size(); ++i) {
                String name;
                if ((name = (String) sortedNames.elementAt(i)).length() == 0) {
                    this.list.append(" ", null);
                } else {
                    this.list.append(name, null);
                }
            }
        }

        this.list.append(this.midlet.lang.separator, null);
        this.list.append(this.midlet.lang.importLabel, null);
        this.list.append(this.midlet.lang.exportAllLabel, null);
        this.list.append(this.midlet.lang.settingsLabel, null);
        this.list.append(this.midlet.lang.separator, null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String message;
        // Leaving drops the cached track so it is loaded again the next time a track is opened.
        if (command == this.backCommand) {
            this.midlet.showMainMenu();
            this.currentTrack = null;
        } else if (command == this.okCommand) {
            Display display;
            Form form;
            if (this.list.getSelectedIndex() < this.tracks.routes.size()) {
                if (this.midlet.getSortLists() == 0) {
                    this.trackIndex = this.list.getSelectedIndex();
                } else {
                    this.trackIndex = (Integer) this.items.elementAt(this.list.getSelectedIndex());
                }

                this.currentTrack = null;
                // Clearing the cache first makes the next menu action load the newly chosen track
                // rather than reuse the previous one.
                this.showMainList();
            } else {
                // Fixed rows are counted from the row after the first separator. With 3 tracks,
                // row 4 gives case 0 (import), row 5 export all and row 6 settings. The separators
                // at rows 3 and 7 give -1 and 3, which match no case.
                switch (this.list.getSelectedIndex() - this.tracks.routes.size() - 1) {
                    case 0:
                        // Import starts with a choice of transfer method. editCommand then leads
                        // either to a file import or to the server's track list.
                        this.showSecondListScreen(1, this.midlet.lang.selectMethodTitle, this.midlet.lang.transferMethods, this.editCommand, this.cancelCommand);
                        break;
                    case 1:
                        if (this.tracks.routes.size() > 0) {
                            // Bulk export is offered only when at least one track is stored.
                            // refreshCommand then picks the file format.
                            this.showListScreen(0, this.midlet.lang.selectFormatTitle, this.midlet.lang.exportFormats, this.refreshCommand, this.cancelCommand);
                        }
                        break;
                    case 2:
                        this.settingsForm = new Form(this.midlet.lang.tracksSettingsTitle);
                        // The current interval is shown in a numeric field (constraint 2,
                        // TextField.NUMERIC) of at most 3 characters, enough for the 1 to 120
                        // range checked on save.
                        this.intervalInput = new TextField("" + this.midlet.lang.waypointIntervalRangeLabel + ": ", "" + this.tracks.getInterval() + "", 3, 2);
                        String[] choices = new String[]{this.midlet.lang.yesCommand, this.midlet.lang.noCommand};
                        this.altitudeChoice = new ChoiceGroup("" + this.midlet.lang.saveAltitudeLabel + ": ", 1, choices, null);
                        if (this.tracks.getSaveAltitude()) {
                            this.altitudeChoice.setSelectedIndex(0, true);
                        } else {
                            this.altitudeChoice.setSelectedIndex(1, true);
                        }

                        this.timestampChoice = new ChoiceGroup("" + this.midlet.lang.saveTimestampLabel + ": ", 1, choices, null);
                        if (this.tracks.getSaveTimestamp()) {
                            this.timestampChoice.setSelectedIndex(0, true);
                        } else {
                            this.timestampChoice.setSelectedIndex(1, true);
                        }

                        // The settings form has a single command, of type BACK and labelled as
                        // back. Choosing it validates and saves the settings rather than just
                        // leaving.
                        this.saveCommand2 = new Command(this.midlet.lang.backCommand, 2, 2);
                        this.settingsForm.addCommand(this.saveCommand2);
                        this.settingsForm.append(this.intervalInput);
                        this.settingsForm.append(this.altitudeChoice);
                        this.settingsForm.append(this.timestampChoice);
                        this.settingsForm.append(new StringItem("" + this.midlet.lang.warningTitle + "!!! \n", this.midlet.lang.restartRequiredMessage));
                        this.settingsForm.setCommandListener(this);
                        display = Display.getDisplay(this.midlet);
                        form = this.settingsForm;
                        display.setCurrent(form);
                }
            }
        } else if (command == this.okCommand2) {
            Display display;
            Form form;
            // Menu rows follow lang.trackOptions. Row 0 shows details and row 1 opens the rename
            // form. Row 2 calls showFormScreen unless the track is the one the midlet has
            // selected. Row 3 offers export or upload methods, and row 4 opens the text input
            // screen.
            switch (this.mainList.getSelectedIndex()) {
                case 0:
                    // The track is loaded once and cached in currentTrack. Later actions on the
                    // same track reuse it.
                    if (this.currentTrack == null) {
                        // If getRoute throws, the failure is shown, and the null check below then
                        // stops the action.
                        try {
                            this.currentTrack = this.tracks.getRoute(this.trackIndex);
                        } catch (Exception ex) {
                            message = this.midlet.lang.operationFailedMessage;
                            this.showError(message, ex);
                        }
                    }

                    if (this.currentTrack == null) {
                        message = "" + this.midlet.lang.notEnoughMemoryMessage + "\n" + this.midlet.lang.operationFailedMessage;
                        this.showError(message, (Exception) null);
                        return;
                    }

                    // The details form is read-only and built fresh from the cached track each
                    // time.
                    form = new Form(this.midlet.lang.trackLabel);
                    String name = this.currentTrack.name;
                    if (name.length() == 0) {
                        name = " ";
                    }

                    form.append(new StringItem("" + this.midlet.lang.nameLabel + ":\n", "" + name + "\n"));
                    String text = this.currentTrack.description;
                    if (text.length() == 0) {
                        text = " ";
                    }

                    form.append(new StringItem("" + this.midlet.lang.descriptionLabel + ":\n", "" + text + "\n"));
                    // getDistance is shown as kilometres. For miles it is divided by 1.609344 km
                    // per mile, so 5.0 km becomes 3.107 mi after rounding to 3 places.
                    float distance = this.currentTrack.getDistance();
                    if (this.midlet.getLengthUnit() == 0) {
                        distance = GeoMath.roundTo(distance, 3);
                        text = distance + " km";
                    } else if (this.midlet.getLengthUnit() == 1) {
                        distance = GeoMath.roundTo(distance / 1.609344F, 3);
                        text = distance + " mi";
                    }

                    form.append(new StringItem("" + this.midlet.lang.lengthLabel + ":\n", "" + text + "\n"));
                    // The point count is the track's size().
                    String value = "" + this.currentTrack.size() + "";
                    form.append(new StringItem("" + this.midlet.lang.numberOfPointsLabel + ":\n", "" + value + "\n"));
                    value = this.midlet.lang.noCommand;
                    if (this.currentTrack.hasTime()) {
                        value = this.midlet.lang.yesCommand;
                    }

                    form.append(new StringItem("" + this.midlet.lang.timestampIncludedLabel + ":\n", "" + value + "\n"));
                    value = this.midlet.lang.noCommand;
                    if (this.currentTrack.hasElevation()) {
                        value = this.midlet.lang.yesCommand;
                    }

                    form.append(new StringItem("" + this.midlet.lang.altitudeIncludedLabel + ":\n", "" + value + "\n"));
                    // A start or end time of 0 means none was recorded and is shown as ---. Other
                    // values are passed to Date as milliseconds since the epoch.
                    if (this.currentTrack.getStartTime() == 0L) {
                        value = "---";
                    } else {
                        value = (new Date(this.currentTrack.getStartTime())).toString();
                    }

                    form.append(new StringItem("" + this.midlet.lang.startedLabel + ":\n", "" + value + "\n"));
                    if (this.currentTrack.getEndTime() == 0L) {
                        value = "---";
                    } else {
                        value = (new Date(this.currentTrack.getEndTime())).toString();
                    }

                    form.append(new StringItem("" + this.midlet.lang.trackRecordedLabel + ":\n", "" + value + "\n"));
                    if (this.currentTrack.getInterval() == 0) {
                        value = "---";
                    } else {
                        value = "" + this.currentTrack.getInterval() + "";
                    }

                    form.append(new StringItem("" + this.midlet.lang.waypointIntervalLabel + ":\n", "" + value + "\n"));
                    // The only command is backCommand2, which returns to this track's menu.
                    form.addCommand(this.backCommand2);
                    form.setCommandListener(this);
                    display = Display.getDisplay(this.midlet);
                    display.setCurrent(form);
                    break;
                case 1:
                    if (this.currentTrack == null) {
                        try {
                            this.currentTrack = this.tracks.getRoute(this.trackIndex);
                        } catch (Exception ex) {
                            message = this.midlet.lang.operationFailedMessage;
                            this.showError(message, ex);
                        }
                    }

                    if (this.currentTrack == null) {
                        message = "" + this.midlet.lang.notEnoughMemoryMessage + "\n" + this.midlet.lang.operationFailedMessage;
                        this.showError(message, (Exception) null);
                        return;
                    }

                    // The fields are refilled from the cached track on every rename, which
                    // discards any text left from an earlier visit.
                    this.nameInput.setString(this.currentTrack.name);
                    this.descriptionInput.setString(this.currentTrack.description);
                    this.nameForm.setCommandListener(this);
                    display = Display.getDisplay(this.midlet);
                    form = this.nameForm;
                    display.setCurrent(form);
                    break;
                case 2:
                    if (this.trackIndex >= 0) {
                        // If the midlet currently has this track selected, an alert is shown
                        // instead of showFormScreen.
                        if (this.midlet.getSelectedIndex() != this.trackIndex) {
                            this.showFormScreen(((Waypoint2) this.tracks.routes.elementAt(this.trackIndex)).text);
                        } else {
                            this.midlet.showAlert(this.midlet.lang.errorTitle, this.midlet.lang.trackInUseMessage, 1, this.mainList);
                        }
                    }
                    break;
                case 3:
                    if (this.trackIndex >= 0) {
                        // Offers file export or server upload for this track, answered through
                        // cancelCommand2.
                        this.showSecondListScreen(0, this.midlet.lang.selectMethodTitle, this.midlet.lang.transferMethods, this.cancelCommand2, this.backCommand2);
                    }
                    break;
                case 4:
                    this.showTextInputScreen();
            }
        } else if (command != this.cancelCommand && command != this.extraCommand) {
            // Renaming applies only when a track is loaded. The edited copy is written back with
            // replaceRoute, which returns an error text or null.
            if (command == this.okCommand3 && this.currentTrack != null) {
                this.currentTrack.name = this.nameInput.getString();
                this.currentTrack.description = this.descriptionInput.getString();
                String error;
                if ((error = this.tracks.replaceRoute(this.trackIndex, this.currentTrack)) != null) {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, "" + this.midlet.lang.savingDataFailedMessage + "\n" + this.midlet.lang.errorTitle + " " + error, 1, null);
                } else {
                    this.showMainList();
                }
            } else if (command == this.saveCommand) {
                // removeRoute returns an error text or null. On failure the midlet's selected
                // route is cleared. On success, a selected index above the removed one shifts down
                // by one: with selection 4, removing 2 makes it 3 and reloads the route now at
                // index 3.
                if ((message = this.tracks.removeRoute(this.trackIndex)) != null) {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, "" + this.midlet.lang.operationFailedMessage + "\n" + this.midlet.lang.errorTitle + " " + message, 1, this.list);
                    this.midlet.setSelectedRoute((Track) null);
                } else {
                    int selected = this.midlet.getSelectedIndex();
                    if (this.trackIndex < selected) {
                        this.midlet.setSelectedIndex(selected - 1);

                        try {
                            this.midlet.setSelectedRoute(this.tracks.getRoute(selected - 1));
                        } catch (Exception ex) {
                            this.midlet.setSelectedRoute((Track) null);
                        }
                    }

                    this.show();
                }
            } else if (command == this.cancelCommand2) {
                // The command is taken off the shared secondList once it has been used, so a later
                // flow that reuses the list is not answered by this branch.
                this.secondList.removeCommand(this.cancelCommand2);
                // Row 0 exports the track to a file through deleteCommand. Row 1 uploads it on the
                // worker thread as operation 11, unless midlet.canProceed(1) returns true, in
                // which case message form 3 is shown instead.
                switch (this.secondList.getSelectedIndex()) {
                    case 0:
                        this.showListScreen(0, this.midlet.lang.selectFormatTitle, this.midlet.lang.exportFormats, this.deleteCommand, this.backCommand2);
                        break;
                    case 1:
                        if (this.midlet.canProceed(1)) {
                            this.midlet.showMessageForm(3);
                        } else {
                            this.secondList.removeCommand(this.backCommand2);
                            this.selectedIndex = 11;
                            // selectedIndex is set before the thread starts because run reads it
                            // to choose the operation.
                            this.worker = new Thread(this);
                            this.worker.start();
                        }
                        break;
                    default:
                        this.showMainList();
                }
            } else if (command == this.editCommand) {
                this.secondList.removeCommand(this.editCommand);
                // Row 0 imports from a file through addCommand. Row 1 fetches the server's track
                // list as operation 13.
                switch (this.secondList.getSelectedIndex()) {
                    case 0:
                        this.showListScreen(1, this.midlet.lang.selectFormatTitle, this.midlet.lang.exportFormats, this.addCommand, this.cancelCommand);
                        break;
                    case 1:
                        this.secondList.removeCommand(this.backCommand2);
                        this.selectedIndex = 13;
                        this.worker = new Thread(this);
                        this.worker.start();
                        break;
                    default:
                        this.showMainList();
                }
            } else if (command == this.infoCommand) {
                // The chosen row of the server list is kept in pageIndex and sent as the track id
                // for operation 14.
                this.pageIndex = this.thirdList.getSelectedIndex();
                this.selectedIndex = 14;
                this.worker = new Thread(this);
                this.worker.start();
            } else if (command == this.addCommand) {
                this.popupList.removeCommand(this.addCommand);
                // The FileConnection version property is present only when the optional file API
                // exists. Without it, file import and export are refused with an alert.
                if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                    // Format rows follow lang.exportFormats: 0 is csv, 1 is kml and 2 is gpx. The
                    // same strings are matched in importData and exportData.
                    switch (this.popupList.getSelectedIndex()) {
                        case 0:
                            this.fileBrowser.startOpen("csv");
                            break;
                        case 1:
                            this.fileBrowser.startOpen("kml");
                            break;
                        case 2:
                            this.fileBrowser.startOpen("gpx");
                            break;
                        default:
                            this.show();
                            break;
                    }
                } else {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, this.midlet.lang.fileApiUnsupportedMessage, 1, null);
                }
            } else if (command == this.deleteCommand) {
                this.popupList.removeCommand(this.deleteCommand);
                // exportData reads this value to export only the current track. It must be set
                // before the file browser starts.
                this.selectedIndex = 1;
                if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                    switch (this.popupList.getSelectedIndex()) {
                        case 0:
                            // The file name is the track's stored name passed through
                            // sanitizeFileName, followed by the format extension.
                            this.fileBrowser.startSave(GpsFileUtils.sanitizeFileName(((Waypoint2) this.tracks.routes.elementAt(this.trackIndex)).text, 0) + ".csv", "csv");
                            break;
                        case 1:
                            this.fileBrowser.startSave(GpsFileUtils.sanitizeFileName(((Waypoint2) this.tracks.routes.elementAt(this.trackIndex)).text, 0) + ".kml", "kml");
                            break;
                        case 2:
                            this.fileBrowser.startSave(GpsFileUtils.sanitizeFileName(((Waypoint2) this.tracks.routes.elementAt(this.trackIndex)).text, 0) + ".gpx", "gpx");
                            break;
                        default:
                            this.showMainList();
                    }
                } else {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, this.midlet.lang.fileApiUnsupportedMessage, 1, null);
                }
            } else if (command == this.refreshCommand) {
                this.popupList.removeCommand(this.refreshCommand);
                // Value 2 makes exportData write every stored track.
                this.selectedIndex = 2;
                if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
                    switch (this.popupList.getSelectedIndex()) {
                        case 0:
                            // The bulk export file is named from lang.exportTracksName plus the
                            // format extension.
                            this.fileBrowser.startSave(this.midlet.lang.exportTracksName + ".csv", "csv");
                            break;
                        case 1:
                            this.fileBrowser.startSave(this.midlet.lang.exportTracksName + ".kml", "kml");
                            break;
                        case 2:
                            this.fileBrowser.startSave(this.midlet.lang.exportTracksName + ".gpx", "gpx");
                            break;
                        default:
                            this.show();
                    }
                } else {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, this.midlet.lang.fileApiUnsupportedMessage, 1, null);
                }
            } else if (command == this.submitCommand) {
                this.inputForm.removeCommand(this.submitCommand);
                // Operation 15 is an upload that also sends the text currently held in textField.
                this.selectedIndex = 15;
                this.worker = new Thread(this);
                this.worker.start();
            } else if (command == this.saveCommand2) {
                try {
                    int interval;
                    // The interval must parse as an integer in 1..120. A non-number and an
                    // out-of-range value both end in the same incorrect-parameters alert through
                    // the catch.
                    if ((interval = Integer.parseInt(this.intervalInput.getString())) <= 0 || interval > 120) {
                        throw new Exception();
                    }

                    boolean saveAltitude = false;
                    if (this.altitudeChoice.getSelectedIndex() == 0) {
                        saveAltitude = true;
                    }

                    boolean saveTimestamp = false;
                    if (this.timestampChoice.getSelectedIndex() == 0) {
                        saveTimestamp = true;
                    }

                    String error;
                    // setSettings returns an error text or null. On failure the alert leads back
                    // to the track list.
                    if ((error = this.tracks.setSettings(interval, saveAltitude, saveTimestamp)) != null) {
                        this.midlet.showAlert(this.midlet.lang.errorTitle, "" + this.midlet.lang.savingDataFailedMessage + "\n" + error, 1, this.list);
                    } else {
                        this.show();
                    }
                } catch (Exception ex) {
                    this.midlet.showAlert(this.midlet.lang.errorTitle, this.midlet.lang.incorrectParametersMessage, 1, this.list);
                }
            } else if (command == this.discardCommand || command == this.backCommand2) {
                this.showMainList();
            }
        } else {
            // extraCommand is the abandon command on the progress form. It bumps defaultIndex so
            // the running request sees a changed id and drops its reply. cancelCommand only
            // redraws the list.
            if (command == this.extraCommand) {
                ++this.defaultIndex;
            }

            this.show();
        }
    }

    /**
     * Parses the stream by format into a Vector of Tracks and adds each one to the store in order.
     * An unknown format adds nothing. The first addRoute error is thrown, and tracks added before
     * it stay in the store.
     */
    public final void importData(String format, String fileName, InputStream stream) throws Exception {
        Vector loaded = new Vector();
        if (format.equals("csv")) {
            loaded = Track.parseCsv(fileName, stream);
        } else if (format.equals("kml")) {
            loaded = Track.readKml(fileName, stream);
        } else if (format.equals("gpx")) {
            loaded = Track.readGpxTracks(fileName, stream);
        }

        for (int i = 0; i < loaded.size(); ++i) {
            String error;
            if ((error = this.tracks.addRoute((Track) loaded.elementAt(i))) != null) {
                throw new Exception(error);
            }
        }

    }

    /**
     * The export scope depends on selectedIndex, where 1 is the current track and 2 is all tracks.
     * Only the current track's export loads it first, and a failure to load it is thrown as
     * OutOfMemoryError.
     */
    public final void exportData(String format, OutputStream stream) throws Exception {
        if (this.currentTrack == null && this.selectedIndex == 1) {
            this.currentTrack = this.tracks.getRoute(this.trackIndex);
        }

        if (this.currentTrack == null && this.selectedIndex == 1) {
            throw new OutOfMemoryError();
        } else {
            // An unrecognised format string writes nothing to the stream.
            switch (this.selectedIndex) {
                case 1:
                    if (format.equals("csv")) {
                        this.currentTrack.writeCsv(stream);
                    } else if (format.equals("kml")) {
                        this.currentTrack.writeKml(this.midlet.lang.trackLabel, this.midlet.lang.trackStartLabel, this.midlet.lang.trackEndLabel, stream);
                    } else if (format.equals("gpx")) {
                        this.currentTrack.writeGpx(this.midlet.lang.websiteLabel, this.midlet.lang.trackStartLabel, this.midlet.lang.trackEndLabel, stream);
                    }
                    break;
                case 2:
                    if (format.equals("csv")) {
                        this.tracks.exportCsv(stream);
                    } else if (format.equals("kml")) {
                        this.tracks.exportKml("GPS/J - " + this.midlet.lang.tracksTitle, this.midlet.lang.trackLabel, this.midlet.lang.trackStartLabel, this.midlet.lang.trackEndLabel, stream);
                    } else if (format.equals("gpx")) {
                        this.tracks.exportGpx(this.midlet.lang.websiteLabel, this.midlet.lang.trackStartLabel, this.midlet.lang.trackEndLabel, stream);
                    }
                    break;
                default:
                    this.show();
            }
        }
    }

    public final void run() {
        // Each request takes a new id. Every later check compares it with defaultIndex and stops
        // without touching the display once the user has abandoned this request or another request
        // has started.
        int requestId = ++this.defaultIndex;
        // stage stays 01 until a reply has arrived and becomes 02 afterwards. It is appended to
        // the failure message to show which phase threw.
        String stage = "01";

        try {
            Form progressForm = new Form(this.midlet.lang.connectingTitle + "..");
            progressForm.append(this.midlet.lang.connectingToPortalMessage + "..");
            progressForm.addCommand(this.extraCommand);
            progressForm.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(progressForm);
            byte[] response = null;
            // Uploads (11 plain, 15 with the entered text) send the serialized cached track,
            // loading it first if needed. Operation byte 0 or 7 selects the server action.
            if (this.selectedIndex == 11 || this.selectedIndex == 15) {
                if (this.currentTrack == null) {
                    this.currentTrack = this.tracks.getRoute(this.trackIndex);
                }

                if (this.selectedIndex == 11) {
                    response = ServerClient.sendRequest((byte) 0, this.subtitleText, this.titleText, this.secondText, this.firstText, null, this.currentTrack.toBytes());
                } else if (this.selectedIndex == 15) {
                    response = ServerClient.sendRequest((byte) 7, this.subtitleText, this.titleText, this.secondText, this.firstText, this.textField.getString(), this.currentTrack.toBytes());
                }

                if (this.defaultIndex != requestId) {
                    return;
                }

                stage = "02";

                String reply;
                // The upload reply is decoded with the platform default charset, and a reply
                // starting with OK counts as success.
                if ((reply = new String(response)).startsWith("OK")) {
                    this.showAlert(this.midlet.lang.okTitle, this.midlet.lang.operationSucceededMessage, 2);
                    return;
                }

                String original = reply;
                String detail;
                String prefix;
                // An "ERR:" reply shows the text from the sixth character on, so "ERR: no space"
                // becomes ": no space". A "WAR:" reply counts as success and shows the warning
                // text. Any other reply is a failure that shows the whole reply.
                if (reply.startsWith("ERR:") && reply.length() > 5) {
                    detail = ": " + reply.substring(5, reply.length()) + "";
                    prefix = this.midlet.lang.operationFailedMessage;
                    this.showError(prefix + detail, (Exception) null);
                    return;
                }

                if (!reply.startsWith("WAR:") || reply.length() <= 5) {
                    prefix = this.midlet.lang.operationFailedMessage;
                    this.showError(prefix + original, (Exception) null);
                    return;
                }

                reply = reply.substring(5, reply.length());
                this.showAlert(this.midlet.lang.warningTitle, "" + this.midlet.lang.operationSucceededMessage + "\n\n" + reply, 3);
                return;
            }

            // Operation 12 does nothing beyond showing the progress form.
            if (this.selectedIndex != 12) {
                if (this.selectedIndex == 13) {
                    // Operation 2 asks for the server's track list without a payload, and the
                    // reply is decoded as UTF-8.
                    response = ServerClient.sendRequest((byte) 2, this.subtitleText, this.titleText, this.secondText, this.firstText, null, null);
                    if (this.defaultIndex != requestId) {
                        return;
                    }

                    stage = "02";
                    String reply;
                    // Any reply starting with ERR is an error. Detail is added only when the reply
                    // is longer than 5 characters.
                    if ((reply = GpsFileUtils.decodeUtf8(response)).startsWith("ERR")) {
                        String detail = "";
                        if (reply.length() > 5) {
                            detail = ": " + reply.substring(5, reply.length()) + "";
                        }

                        String prefix = this.midlet.lang.operationFailedMessage;
                        this.showError(prefix + detail, (Exception) null);
                        return;
                    }

                    String listing = reply;
                    // A trailing partial entry is dropped by the integer division. For example, a
                    // 120-character reply gives 2 names and ignores the last 20 characters.
                    String[] names = new String[reply.length() / 50];

                    // the reply is a sequence of fixed-width 50-character entries
                    for (int i = 0; i < reply.length() / 50; ++i) {
                        names[i] = listing.substring(i * 50, (i + 1) * 50).trim();
                    }

                    // The list is implicit (type 3, List.IMPLICIT) with infoCommand as its select
                    // command, so picking a name starts the download at once.
                    this.thirdList = new List(this.midlet.lang.selectTrackTitle, 3, names, null);
                    this.thirdList.addCommand(this.infoCommand);
                    this.thirdList.addCommand(this.cancelCommand);
                    this.thirdList.setSelectCommand(this.infoCommand);
                    this.thirdList.setCommandListener(this);
                    Display display = Display.getDisplay(this.midlet);
                    List serverList = this.thirdList;
                    display.setCurrent(serverList);
                    return;
                }

                if (this.selectedIndex == 14) {
                    // Operation 1 sends the chosen row index as a decimal string and expects a
                    // serialized track in reply.
                    response = ServerClient.sendRequest((byte) 1, this.subtitleText, this.titleText, this.secondText, this.firstText, this.pageIndex + "", null);
                    if (this.defaultIndex != requestId) {
                        return;
                    }

                    stage = "02";

                    try {
                        // The reply bytes are turned into a Track and added to the store. On
                        // success the list rows are rebuilt so the new track appears before the
                        // alert.
                        Track downloaded = new Track(response, false);
                        String error;
                        if ((error = this.tracks.addRoute(downloaded)) != null) {
                            String prefix = this.midlet.lang.operationFailedMessage;
                            this.showError(prefix + "\n" + error, (Exception) null);
                        } else {
                            this.initCommands();
                            this.showAlert(this.midlet.lang.okTitle, this.midlet.lang.importSuccessfulMessage, 2);
                        }
                        return;
                    } catch (Exception ex) {
                        // Only a reply longer than 3 bytes is checked for an "ERR" prefix. Any
                        // other reply is rethrown and reported with stage "02".
                        if (response.length > 3) {
                            byte[] marker = "ERR".getBytes();
                            if (response[0] == marker[0] && response[1] == marker[1] && response[2] == marker[2]) {
                                String reply = GpsFileUtils.decodeUtf8(response);
                                String detail = "";
                                if (reply.length() > 5) {
                                    detail = ": " + reply.substring(5, reply.length()) + "";
                                }

                                String prefix = this.midlet.lang.operationFailedMessage;
                                this.showError(prefix + detail, (Exception) null);
                            } else {
                                throw ex;
                            }
                        } else {
                            throw ex;
                        }
                    }
                    return;
                }
            } else {
                return;
            }

        } catch (Exception ex) {
            // Errors from abandoned or superseded requests are not shown.
            if (this.defaultIndex == requestId) {
                String message = this.midlet.lang.operationFailedMessage + " " + stage;
                this.showError(message, ex);
            }

        }
    }
}
