/*
 * Wraps an implicit LCDUI List with OK and back commands whose labels come from midlet.lang, and
 * sends alerts and errors through the midlet along with that list. A subclass must call initList
 * before show, showAlert or showError, because each of them uses the list field that initList
 * creates. The empty commandAction is the hook that subclasses override; show registers this
 * object as the list's listener, so the subclass's override receives the list's commands.
 */
package gpsj.gui;

import gps.display.GPSMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BaseScreen implements CommandListener {  // Basic screen class
    
    /**
     * Stays null until initList runs, so calling show first would throw NullPointerException.
     */
    protected List list = null;
    protected Command okCommand = null, backCommand = null, cancelCommand = null;
    protected String titleText = null, subtitleText = null, firstText = null, secondText = null;
    protected int defaultIndex = 0;
    protected Command extraCommand = null;
    public GPSMIDlet midlet;

    // Konstruktor
    public BaseScreen(GPSMIDlet psender) {
        midlet = psender;  // Używać w klasach potomnych
    }

    /**
     * Builds new Command objects on each call and replaces the list, so a second call drops the
     * commands and listener that were attached to the previous list.
     */
    protected final void initList(String title, String[] items, Image[] icons) {
        
        // Komendy
        // Polecenie "otwórz"
        okCommand = new Command(midlet.lang.okCommand, Command.OK, 1);
        // Polecenie "zamknij"
        backCommand = new Command(midlet.lang.backCommand, Command.BACK, 1);
        // Polecenie "anuluj"
        cancelCommand = new Command(midlet.lang.backCommand, Command.BACK, 1);

        extraCommand = new Command(midlet.lang.backCommand, Command.BACK, 1);

        // A null items array gives an empty list to which subclasses can append later; otherwise
        // the standard List constructor takes the items with the icons array, which may be null or
        // must match items in length.
        if (items == null) {
            list = new List(title, List.IMPLICIT);
        } else {
            list = new List(title, List.IMPLICIT, items, icons);
        }

        list.addCommand(okCommand);
        list.addCommand(backCommand);
        // Making okCommand the select command means that choosing an item fires okCommand at the
        // listener rather than List.SELECT_COMMAND, so subclasses test for okCommand alone.
        list.setSelectCommand(okCommand);

    }

    public void show() {
        // The listener is attached here rather than in initList, so each show re-registers this
        // object on the current list.
        list.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(list);
    }
    
    public void commandAction(Command c, Displayable s) {}

    public final void showAlert(String title, String message, int type) {
        // The list is passed as the last argument to midlet.showAlert, as showError does below for
        // midlet.showErrorAlert.
        midlet.showAlert(title, message, type, list);
    }

    public final void showError(String errorMessage, Exception e) {
        midlet.showErrorAlert(null, errorMessage, e, list); // its always for the list
    }

}
