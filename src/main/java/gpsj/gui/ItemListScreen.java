/*
 * Base for screens that show a PointList of waypoints. showList builds an implicit options list
 * with its commands, and show puts that list on the display. showPicker builds and shows a
 * waypoint picker in which the entry matching the midlet's pending action gets the on radio image.
 * Both lists report commands to this object, whose commandAction has an empty body.
 */
package gpsj.gui;

import gpsj.dane.PointList;
import gpsj.dane.Waypoint;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ItemListScreen implements CommandListener {
	protected List list = null;
	protected Command okCommand = null;
	protected Command backCommand = null;
	protected Command closeCommand = null;
	protected List pickerList = null;
	protected PointList items;
	protected MainScreen manager;
	/**
	 * Maps a sorted picker position to the waypoint's index in items; it is set only by showPicker
	 * when sorting is on.
	 */
	protected Vector sortedIndices = null;

	public ItemListScreen(MainScreen manager, PointList items) {
		this.manager = manager;
		this.items = items;
	}

	/**
	 * The items parameter hides the items field; a null array gives an empty list.
	 */
	protected final void showList(String[] items) {
		okCommand = new Command(manager.midlet.lang.okCommand, 4, 1);
		backCommand = new Command(manager.midlet.lang.backCommand, 2, 1);
		// Has the same label and type as backCommand but is a separate object, so a listener can
		// tell the picker's back from the list's back by identity.
		closeCommand = new Command(manager.midlet.lang.backCommand, 2, 1);

		if (items == null) {
			list = new List(manager.midlet.lang.mapOptionsTitle, 3);
		} else {
			list = new List(manager.midlet.lang.mapOptionsTitle, 3, items, null);
		}
		list.addCommand(okCommand);
		list.addCommand(backCommand);
		list.setSelectCommand(okCommand);
	}

	public final void showPicker(Command actionCommand, boolean includeNoneOption) {
		pickerList = new List(manager.midlet.lang.mapSelectWaypointTitle, 3);

		if (includeNoneOption) {
			// A pending action of -1 marks the none entry as the chosen one.
			if (manager.midlet.getPendingAction() == -1) {
				pickerList.append(manager.midlet.lang.noneItem, manager.midlet.radioOnImage);
			} else {
				pickerList.append(manager.midlet.lang.noneItem, manager.midlet.radioOffImage);
			}
		}

		// With getSortLists() == 0, waypoints keep their stored order and a list position equals the
		// waypoint index, plus one when the none entry is present.
		if (manager.midlet.getSortLists() == 0) {
			for (int i = 0; i < items.size(); ++i) {
				Waypoint waypoint = (Waypoint) items.elementAt(i);
				if (manager.midlet.getPendingAction() == i) {
					pickerList.append(waypoint.name, manager.midlet.radioOnImage);
				} else {
					pickerList.append(waypoint.name, manager.midlet.radioOffImage);
				}
			}
		} else {
			// names sorted case-insensitively, keeping each one's original index
			Vector sortedNames = new Vector<>();
			sortedIndices = new Vector<>();

			for (int i = 0; i < items.size(); ++i) {
				int position = 0;
				String name = ((Waypoint) items.elementAt(i)).name;

				// Insertion sort: the position moves past every name that is not greater when case
				// is ignored, so equal names keep their input order. For names b, A, a the result
				// is A, a, b with indices 1, 2, 0.
				while (true) {
					if (position < sortedNames.size()) {
						String existing = (String) sortedNames.elementAt(position);
						if (existing.toUpperCase()
								.compareTo(name.toUpperCase()) > 0) {
							break;
						}
						++position;
						continue;
					}
					break;
				}

				sortedNames.insertElementAt(name, position);
				sortedIndices.insertElementAt(new Integer(i), position);
			}

			for (int i = 0; i < sortedNames.size(); ++i) {
				String label = (String) sortedNames.elementAt(i);
				// The radio state is checked against the waypoint's original index, not its sorted
				// position.
				if (manager.midlet.getPendingAction() == ((Integer) sortedIndices.elementAt(i))
						.intValue()) {
					pickerList.append(label, manager.midlet.radioOnImage);
				} else {
					pickerList.append(label, manager.midlet.radioOffImage);
				}
			}
		}

		pickerList.addCommand(actionCommand);
		pickerList.addCommand(closeCommand);
		pickerList.setSelectCommand(actionCommand);
		pickerList.setCommandListener(this);
		Display.getDisplay(manager.midlet).setCurrent(pickerList);
	}

	public void show() {
		list.setCommandListener(this);
		Display.getDisplay(manager.midlet).setCurrent(list);
	}

	@Override
	public void commandAction(Command command, Displayable displayable){
	}
}
