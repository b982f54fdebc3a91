/*
 * Lets the user choose which field name fills each of the six slots on the gpsView page selected
 * by pageIndex, and edits gpsView.pageFields in place. show rebuilds the list from pageFields. A
 * slot row opens editSlot's single-choice form, and okCommand3 writes the choice back and returns
 * to the list. The two rows after the slots either open a picker whose confirmed row is stored
 * through setPendingAction, or call manager.showDevice(2, null). Leaving with backCommand
 * serializes the whole layout with gpsView.toBytes and saves it.
 */
package gpsj.gui;

import gps.display.GpsDisplayCanvas;
import gpsj.dane.PointList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Edits the six field slots of the current page in gpsView. Two more rows lead to route choice
 * and device setup.
 */
public final class ProfileScreen extends ItemListScreen {
    private GpsDisplayCanvas gpsView = null;
    private Form editForm = null;
    private ChoiceGroup valueChoice = null;
    /**
     * Index of the slot being edited, 0 to 5. editSlot sets it before showing the form, and
     * okCommand3 writes the chosen value into this slot.
     */
    private int slot = 0;
    private Command okCommand3 = null;
    private Command saveCommand = null;

    public ProfileScreen(MainScreen mainScreen, GpsDisplayCanvas gpsView, PointList points) {
        super(mainScreen, points);
        this.gpsView = gpsView;
        this.initCommands();
    }

    private void initCommands() {
        super.showList(null);
        // Confirms the picker opened from row 6. It has the same label as okCommand3, so
        // commandAction tells the two apart only by object identity.
        this.saveCommand = new Command(manager.midlet.lang.selectCommand, 4, 1);
    }

    public final void show() {
        this.fillSlots();
        super.show();
    }

    private void fillSlots() {
        this.list.deleteAll();

        // List rows 0 to 5 are the slots in order, so commandAction uses the selected row directly
        // as the slot index. Each row shows the toStoredName form of the stored value, for example
        // "3> " in front of slot 2.
        for (int i = 0; i < 6; ++i) {
            this.list.append(i + 1 + "> " + this.gpsView.toStoredName(this.gpsView.pageFields[this.gpsView.pageIndex][i]), null);
        }

        this.list.append(manager.midlet.lang.mapSelectWaypointTitle, null);
        this.list.append(manager.midlet.lang.showWwwMapLabel, null);
    }

    /**
     * lang.fieldTitles must have at least gpsView.fieldNames.length entries. The title whose
     * display name matches the slot is preselected, and the first title is used when none matches.
     */
    private void editSlot(int slot) {
        int selected = 0;
        this.slot = slot;
        this.okCommand3 = new Command(manager.midlet.lang.selectCommand, 4, 1);
        this.editForm = new Form("");
        this.valueChoice = new ChoiceGroup(manager.midlet.lang.fieldChoiceLabel, 1);

        // If several titles match, the last one wins, because selected is overwritten on each
        // match.
        for (int i = 0; i < this.gpsView.fieldNames.length; ++i) {
            this.valueChoice.append(manager.midlet.lang.sortedDisplayFieldNames[i], null);
            if (this.gpsView.pageFields[this.gpsView.pageIndex][this.slot].equals(this.gpsView.toDisplayName(manager.midlet.lang.sortedDisplayFieldNames[i]))) {
                selected = i;
            }
        }

        this.valueChoice.setSelectedIndex(selected, true);
        this.editForm.append(this.valueChoice);
        this.editForm.addCommand(this.okCommand3);
        this.editForm.addCommand(this.closeCommand);
        this.editForm.setCommandListener(this);
        Display display = Display.getDisplay(manager.midlet);
        Form form = this.editForm;
        display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Settings are saved before leaving this screen. On failure the screen is not refreshed
        // and the alert returns to gpsView.
        if (command == this.backCommand) {
            String error;
            if ((error = manager.midlet.saveFieldLayout(this.gpsView.toBytes())) != null) {
                manager.midlet.showAlert(manager.midlet.lang.errorTitle, "" + manager.midlet.lang.savingDataFailedMessage + "\n" + error, 1, this.gpsView);
                return;
            }

            manager.refresh();
        } else if (command == this.okCommand) {
            if (this.list.getSelectedIndex() < 6) {
                this.editSlot(this.list.getSelectedIndex());
                return;
            }

            if (this.list.getSelectedIndex() == 6) {
                this.showPicker(this.saveCommand, true);
                return;
            }

            if (this.list.getSelectedIndex() == 7) {
                manager.showDevice(2, null);
                return;
            }
        } else {
            if (command == this.okCommand3) {
                // The value stored is toDisplayName of the chosen title, the same transform
                // editSlot compares against, so reopening this slot preselects the title just
                // picked.
                this.gpsView.pageFields[this.gpsView.pageIndex][this.slot] = this.gpsView.toDisplayName(manager.midlet.lang.sortedDisplayFieldNames[this.valueChoice.getSelectedIndex()]);
                this.show();
                return;
            }

            if (command == this.saveCommand) {
                // Picker row 0 stores -1, and every other row is shifted down by one. For example,
                // row 3 stores 2 when lists are unsorted, or the value at sortedIndices position 2
                // when they are sorted.
                if (this.pickerList.getSelectedIndex() == 0) {
                    manager.midlet.setPendingAction(-1);
                } else if (manager.midlet.getSortLists() == 0) {
                    manager.midlet.setPendingAction(this.pickerList.getSelectedIndex() - 1);
                } else {
                    manager.midlet.setPendingAction(((Integer) this.sortedIndices.elementAt(this.pickerList.getSelectedIndex() - 1)).intValue());
                }

                this.show();
                return;
            }

            // Cancelling the edit form leaves pageFields unchanged and redraws the slot list.
            if (command == this.closeCommand) {
                this.show();
            }
        }

    }
}
