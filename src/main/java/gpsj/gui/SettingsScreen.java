/*
 * Options menu for the web map canvas, built on ItemListScreen, which supplies list, pickerList,
 * items, sortedIndices, closeCommand, showList and showPicker. Item 0 shows the web map with a
 * null position and starts loading, item 1 opens a waypoint picker whose choice becomes the map
 * position, and item 2 opens a form for the download-on-enter and position-source options. Chosen
 * options are saved through webMapCanvas.saveOptions, and every route back to the map goes through
 * manager.showDevice or manager.refresh.
 */
package gpsj.gui;

import gps.display.MapCanvas2;
import gpsj.btgps.GpsData;
import gpsj.dane.PointList;
import gpsj.dane.Waypoint;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Settings menu for webMapCanvas: item 0 starts loading, 1 picks a waypoint, 2 edits options.
 */
public final class SettingsScreen extends ItemListScreen {

    /**
     * Rebuilt each time item 2 is chosen; applyCommand reads the choice groups from the form most
     * recently built.
     */
    private Form optionsForm = null;
    private ChoiceGroup downloadChoice = null;
    private ChoiceGroup positionChoice = null;

    private Command applyCommand = null;
    private Command selectCommand = null; 

    private MapCanvas2 webMapCanvas = null;

    // Konstruktor
    public SettingsScreen(MainScreen pparent, PointList proute, MapCanvas2 psettings) {

        super(pparent, proute);
        this.webMapCanvas = psettings;

        buildScreen();

    }

    private void buildScreen() {

        // Create List
        super.showList(manager.midlet.lang.searchResultOptions);

        // Commands
        // Polecenie "edytuj"
        selectCommand = new Command(manager.midlet.lang.goToCommand, Command.OK, 1);

    }

    // Obsługa poleceń
    public final void commandAction(Command c, Displayable s) {

        if (c == backCommand) {
            // Returns to webMapCanvas with no position and without starting loading.
            manager.showDevice(0, null);
            return;
        }

        // Otworzyć
        if (c == okCommand) {

            // Choices go to manager, which handles display, so this screen keeps only the option
            // form's state.
            switch (list.getSelectedIndex()) {

                case (0):
                    manager.showDevice(1, null);
                    break;

                case (1):
                    // The picker fires selectCommand, which is handled below.
                    showPicker(selectCommand, false);
                    break;

                case (2):
                    optionsForm = new Form(manager.midlet.lang.mapSettingsTitle);

                    String[] yesNo = new String[2];
                    yesNo[0] = manager.midlet.lang.yesCommand;
                    yesNo[1] = manager.midlet.lang.noCommand;
                    downloadChoice = new ChoiceGroup(manager.midlet.lang.downloadOnEnterLabel
                                                        + ": ", List.EXCLUSIVE, yesNo, null);

                    // Index 0 is "yes" and maps to downloadOnEnter true; index 1 is "no".
                    if (webMapCanvas.getDownloadOnEnter()) {
                        downloadChoice.setSelectedIndex(0, true);
                    } else {
                        downloadChoice.setSelectedIndex(1, true);
                    }

                    positionChoice = new ChoiceGroup(manager.midlet.lang.showPositionFromLabel
                                                  + ": ", List.EXCLUSIVE, manager.midlet.lang.positionSources, null);

                    // Index 0 (GPS) maps to positionFromGps true.
                    if (webMapCanvas.getPositionFromGps()) {
                        positionChoice.setSelectedIndex(0, true);
                    } else {
                        positionChoice.setSelectedIndex(1, true);
                    }

                    // Labelled back, this command applies the chosen options, as the back
                    // commands of the setup forms do.
                    applyCommand = new Command(manager.midlet.lang.backCommand, Command.BACK, 2);
                    optionsForm.addCommand(applyCommand);
                    optionsForm.append(downloadChoice);
                    optionsForm.append(positionChoice);

                    optionsForm.setCommandListener(this);
                    Display.getDisplay(manager.midlet).setCurrent(optionsForm);
                    break;

                default:
                    break;

            }

            return;
        }

        // Łącz z punktem
        if (c == selectCommand) {

            // With no waypoints there is nothing to map the selection to, so the command does
            // nothing.
            if (items.size() > 0) {
                Waypoint selectedItem = null;

                // With sorting off, the picker index is the index into items; with sorting on,
                // sortedIndices maps it, so picker row 2 with sortedIndices[2] = 5 selects
                // items.elementAt(5).
                if (manager.midlet.getSortLists() == 0) {
                    selectedItem = (Waypoint) items.elementAt(pickerList.getSelectedIndex());
                } else {
                    selectedItem = (Waypoint) items.elementAt(((Integer) sortedIndices.elementAt(pickerList.getSelectedIndex())).intValue());
                }

                GpsData aktall = new GpsData();
                aktall.latitude = selectedItem.latitude;
                aktall.longitude = selectedItem.longitude;

                // The pending action gets the same mapped items index, not the picker row.
                if (manager.midlet.getSortLists() == 0) {
                    manager.midlet.setPendingAction(pickerList.getSelectedIndex());
                } else {
                    manager.midlet.setPendingAction(((Integer) sortedIndices.elementAt(pickerList.getSelectedIndex())).intValue());
                }

                // Trzy satelity
                aktall.satellites = 3;

                // Action 1 makes showDevice start loading at once around the chosen waypoint's
                // coordinates.
                manager.showDevice(1, aktall);
            }

            return;
        }

        // closeCommand only returns to this list, while applyCommand first saves the options.
        if ((c == closeCommand) || (c == applyCommand)) {

            if (c == applyCommand) {
               
                boolean downloadSetting = false;
                // Index 0 means yes in both groups, matching the order in which the form
                // preselected them.
                if (downloadChoice.getSelectedIndex() == 0) {
                    downloadSetting = true;
                }

                boolean fromGpsSetting = false;
                if (positionChoice.getSelectedIndex() == 0) {
                    fromGpsSetting = true;
                }

                String errorMessage;
                // saveOptions returns null on success; any other value is an error text, and the
                // method then stops with an alert over the list and leaves the form state as it
                // is.
                if ((errorMessage = webMapCanvas.saveOptions(downloadSetting, fromGpsSetting)) == null) {
                    manager.refresh();
                } else {
                    manager.midlet.showAlert(manager.midlet.lang.errorTitle, manager.midlet.lang.savingDataFailedMessage + "\n" + errorMessage, 1, list);
                    return;
                }
            }
            // Runs after a successful refresh too, so it follows manager.refresh and comes last.
            show();
        }

    }

}
