/*
 * Two-item options menu that MainScreen opens from the compass screen: item 0 opens a waypoint
 * picker and item 1 shows the web map through showDevice(2), which loads only when
 * download-on-enter is set. The picker's first row stands for no waypoint and sets the pending
 * action to -1; every other row is shifted down by one before it is mapped to an items index. Back
 * returns to the screen recorded in MainScreen's mode through refresh.
 */
package gpsj.gui;

import gpsj.dane.PointList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class TrackListScreen extends ItemListScreen {

    private Command confirmCommand = null;

    // Konstruktor
    public TrackListScreen(MainScreen pparent, PointList proute) {

        super(pparent, proute);

        buildItems();

    }

    private void buildItems() {

        // Create List
        super.showList(null);
        list.append(manager.midlet.lang.mapSelectWaypointTitle, null);
        list.append(manager.midlet.lang.showWwwMapLabel, null);

        confirmCommand = new Command(manager.midlet.lang.selectCommand, Command.OK, 1);

    }

    // Obsługa poleceń
    public final void commandAction(Command c, Displayable s) {

        // refresh shows whatever screen mode holds, which is the compass when this menu was opened
        // from it.
        if (c == backCommand) {
            manager.refresh();
            return;
        }

        // Polecenie "otwórz" dla pozycji menu
        if (c == okCommand) {

            // Item 1 passes action 2, so the web map starts loading only when its
            // download-on-enter option is set.
            switch (list.getSelectedIndex()) {

                // Wczytaj trasę
                case (0):
                    showPicker(confirmCommand, true);
                    break;

                // Eksport trasy
                case (1):
                    manager.showDevice(2, null);
                    break;

                default:
                    break;
            }
            return;
        }

        // wybrać element
        if (c == confirmCommand) {
            // Row 0 is not backed by an element of items, so it sets -1 instead of an index.
            if (pickerList.getSelectedIndex() == 0) { // Pierwszy element
                manager.midlet.setPendingAction(-1);
            } else {
                // One is subtracted for the extra first row: unsorted picker row 3 gives index 2,
                // while sorted picker row 3 gives sortedIndices[2].
                if (manager.midlet.getSortLists() == 0) {
                    manager.midlet.setPendingAction(pickerList.getSelectedIndex() - 1);
                } else {
                    manager.midlet.setPendingAction(((Integer) sortedIndices.elementAt(pickerList.getSelectedIndex() - 1)).intValue());
                }
            }

            manager.refresh();

            return;
        }

        // Zamknij
        if (c == closeCommand) {
            // The close command returns from the picker to this two-item list.
            show();
        }

    }

}
