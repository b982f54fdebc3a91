/*
 * Handles the map's point menu: saving the current or selected waypoint, jumping to a saved point,
 * exporting the active track as a stored route, choosing which route the map shows, clearing the
 * track and opening sub-screens. Menu choices arrive at commandAction, which either acts at once
 * through MapCanvas and RouteStore or builds a secondary list whose own command is handled in the
 * same method. When the sort-lists setting is on, the lists show names in case-insensitive order
 * and the inherited sortedIndices vector maps each displayed position back to the stored index.
 * The setting must not change between building a list and handling its command, or positions map
 * to the wrong item.
 */
package gpsj.gui;

import gps.display.MapCanvas;
import gpsj.dane.PointList;
import gpsj.dane.RouteStore;
import gpsj.dane.Track;
import gpsj.dane.Waypoint;
import gpsj.dane.Waypoint2;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Point menu: saving a point, picking a saved point, creating and
 * selecting routes and clearing the track.
 */
public final class PointListScreen extends ItemListScreen {

    private MapCanvas mapCanvas = null;
    private RouteStore routeStore = null;
    /**
     * Built once in the constructor and reused each time its menu entry is chosen.
     */
    private ServerSettingsScreen mapsScreen = null;
    /**
     * selectCommand confirms the point picker; applySortCommand confirms the route list.
     */
    private Command selectCommand = null, applySortCommand;

    /**
     * Despite its name this is the route selection list; position 0 is always the active track, so
     * route positions are shifted by one.
     */
    private List sortOptionsList = null;

    // ==================== Construction ====================

    public PointListScreen(MainScreen parent, PointList items,
            RouteStore routeStore, MapCanvas mapCanvas) {
        super(parent, items);
        this.routeStore = routeStore;
        this.mapCanvas = mapCanvas;
        this.mapsScreen = new ServerSettingsScreen(this, this.mapCanvas);
        initForm();
    }

    private void initForm() {
        // The extra entry appended after the shared menu items is reached through case 6.
        super.showList(manager.midlet.lang.mapMenuItems);
        this.list.append(manager.midlet.lang.showWwwMapLabel, null);
        this.selectCommand = new Command(manager.midlet.lang.goToCommand, Command.SCREEN, 1);
        this.applySortCommand = new Command(manager.midlet.lang.selectCommand, Command.SCREEN, 1);
    }

    // ==================== Command handling ====================

    public void commandAction(Command command, Displayable current) {
        if (command == backCommand) {
            manager.refresh();

        } else if (command == okCommand) {
            Track temp = null;

            switch (list.getSelectedIndex()) {
                // --- 1. Save a waypoint ---
                case 0:
                    showStatus();
                    break;

                // --- 2. Pick a saved point ---
                case 1:
                    showPicker(selectCommand, false);
                    break;

                // --- 3. Create Route ---
                case 2:
                    // exportTrack returns null when it cannot build the track; that case is
                    // reported as out of memory.
                    temp = mapCanvas.exportTrack();
                    if (temp == null) {
                        manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                                new StringBuffer().append(manager.midlet.lang.outOfMemoryTitle).append("\n").append(manager.midlet.lang.operationFailedMessage).toString(),
                                1, mapCanvas);
                    } else if (routeStore.getFreeSpace() < temp.serializedSize()) {
                        manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                                new StringBuffer().append(manager.midlet.lang.notEnoughMemoryMessage).append("\n").append(manager.midlet.lang.operationFailedMessage).toString(), 1, mapCanvas);
                    } else {
                        // An empty track is rejected after the space check, so it reports "no
                        // current track" rather than a memory error.
                        if (temp.size() > 0) {
                            // A null status means the route was stored; any other value is an
                            // error text shown to the user.
                            String status = routeStore.addRoute(temp);
                            if (status == null) {
                                manager.midlet.showAlert(manager.midlet.lang.okTitle,
                                        manager.midlet.lang.activeTrackSavedMessage, 2, mapCanvas);
                            } else {
                                manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                                        new StringBuffer().append(manager.midlet.lang.savingDataFailedMessage).append("\n").append(manager.midlet.lang.errorTitle).append(": ").append(status).toString(),
                                        1, mapCanvas);
                            }
                        } else {
                            manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                                    manager.midlet.lang.noCurrentTrackMessage, 1, mapCanvas);
                        }
                    }
                    break;

                // --- 4. Route selection list ---
                case 3:
                    sortOptionsList = new List(manager.midlet.lang.mapSelectTrackTitle, List.IMPLICIT);
                    // A selected index of -1 means the active track is shown, so the first item
                    // gets the "on" image.
                    if (manager.midlet.getSelectedIndex() == -1) {
                        sortOptionsList.append(manager.midlet.lang.activeTrackItem, manager.midlet.radioOnImage);
                    } else {
                        sortOptionsList.append(manager.midlet.lang.activeTrackItem, manager.midlet.radioOffImage);
                    }

                    if (manager.midlet.getSortLists() == 0) {
                        for (int i = 0; i < routeStore.routes.size(); i++) {
                            Waypoint2 route = (Waypoint2) routeStore.routes.elementAt(i);
                            if (manager.midlet.getSelectedIndex() == i) {
                                sortOptionsList.append(route.text, manager.midlet.radioOnImage);
                            } else {
                                sortOptionsList.append(route.text, manager.midlet.radioOffImage);
                            }
                        }
                    } else {
                        // Names sorted case-insensitively; sortedIndices maps back to route indices
                        Vector sortedNames = new Vector();
                        sortedIndices = new Vector();
                        for (int i = 0; i < routeStore.routes.size(); i++) {
                            int pos = 0; // insertion point
                            String currentName = ((Waypoint2) routeStore.routes.elementAt(i)).text;
                            String compareName;
                            for (int j = 0; j < sortedNames.size(); j++) {
                                compareName = (String) sortedNames.elementAt(j);
                                // Upper-casing both names makes the comparison ignore case.
                                if (compareName.toUpperCase().compareTo(currentName.toUpperCase()) <= 0) {
                                    pos++;
                                } else {
                                    break;
                                }
                            }
                            sortedNames.insertElementAt(currentName, pos);
                            sortedIndices.insertElementAt(new Integer(i), pos);
                        }
                        for (int i = 0; i < sortedNames.size(); i++) {
                            String currentName = (String) sortedNames.elementAt(i);
                            if (manager.midlet.getSelectedIndex() == ((Integer) sortedIndices.elementAt(i)).intValue()) {
                                sortOptionsList.append(currentName, manager.midlet.radioOnImage);
                            } else {
                                sortOptionsList.append(currentName, manager.midlet.radioOffImage);
                            }
                        }
                    }
                    sortOptionsList.addCommand(applySortCommand);
                    sortOptionsList.addCommand(closeCommand);
                    // A plain press on a route applies the choice directly.
                    sortOptionsList.setSelectCommand(applySortCommand);
                    sortOptionsList.setCommandListener(this);
                    Display.getDisplay(manager.midlet).setCurrent(sortOptionsList);
                    break;

                // --- 5. Clear Track ---
                case 4:
                    mapCanvas.clearTrack();
                    manager.refresh();
                    break;

                // --- 6. Point editor (only with a map host) ---
                case 5:
                    // Without a map host the entry does nothing.
                    if (mapCanvas.mapHost != null) {
                        mapsScreen.show();
                    }
                    break;

                case 6:
                    // Opens the parent's device view with mode 2 and no extra argument.
                    manager.showDevice(2, null);
                    break;
            }

            // --- View/Operate on a selected point ---
        } else if (command == selectCommand) {
            // An empty point list leaves nothing to pick, so the command is ignored.
            if (items.size() > 0) {
                Waypoint point = null;
                // The getSortLists() mode must match the one used when the picker was built, or the
                // position maps to the wrong item.
                if (manager.midlet.getSortLists() == 0) {
                    // Unsorted, the picker position is the item index itself.
                    point = (Waypoint) this.items.elementAt(pickerList.getSelectedIndex());
                } else {
                    point = (Waypoint) this.items.elementAt(((Integer) sortedIndices.elementAt(pickerList.getSelectedIndex())).intValue());
                }
                mapCanvas.centerOn(
                         point.latitude,
                         point.longitude);
                if (manager.midlet.getSortLists() == 0) {
                    // The pending action receives the stored item index, not the picker position,
                    // in both modes.
                    manager.midlet.setPendingAction(pickerList.getSelectedIndex());
                } else {
                    manager.midlet.setPendingAction(((Integer) sortedIndices.elementAt(pickerList.getSelectedIndex())).intValue());
                }
                manager.refresh();
            }
        } else if (command == applySortCommand) {
            // Position 0 is the active track, stored as -1; other positions subtract 1 for that
            // header before any sort mapping.
            if (sortOptionsList.getSelectedIndex() == 0) {
                mapCanvas.selectTrack(-1);
            } else {
                if (manager.midlet.getSortLists() == 0) {
                    mapCanvas.selectTrack(sortOptionsList.getSelectedIndex() - 1);
                } else {
                    mapCanvas.selectTrack(((Integer) sortedIndices.elementAt(sortOptionsList.getSelectedIndex() - 1)).intValue());
                }
            }
            manager.refresh();
        } else if (command == closeCommand) {
            // Returns from the route list to the point menu.
            show();
        }
    }

    /**
     * Save a waypoint and report the result.
     */
    public void showStatus() {
        String status;

        // A null status means the waypoint was saved; "0" means it was not added; any other string
        // is a storage error shown with its text.
        if ((status = mapCanvas.saveWaypoint()) == null) {
            // Mode 0 reports the active position and mode 1 the selected one; other modes show no
            // alert.
            if (mapCanvas.getMode() == 0) {
                manager.midlet.showAlert(manager.midlet.lang.okTitle,
                        manager.midlet.lang.activeWaypointAddedMessage, 2, mapCanvas);
            } else if (mapCanvas.getMode() == 1) {
                manager.midlet.showAlert(manager.midlet.lang.okTitle,
                        manager.midlet.lang.selectedWaypointAddedMessage, 2, mapCanvas);
            }
        } else if (status.equals("0")) {
            if (mapCanvas.getMode() == 0) {
                manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                        manager.midlet.lang.activeWaypointNotAddedMessage, 1, mapCanvas);
            } else if (mapCanvas.getMode() == 1) {
                manager.midlet.showAlert(manager.midlet.lang.errorTitle,
                        manager.midlet.lang.selectedWaypointNotAddedMessage, 1, mapCanvas);
            }
        } else {
            manager.midlet.showAlert(manager.midlet.lang.errorTitle, new StringBuffer().append(manager.midlet.lang.savingDataFailedMessage).append("\n").append(status).toString(), 1, mapCanvas);
        }
    }
}
