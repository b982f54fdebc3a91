/*
 * Shows the stored waypoints as a selectable list, followed by import, export-all and add-new
 * rows, and handles everything done to them: viewing details, editing or adding through one shared
 * form, deleting, file import and export, and server transfers on a worker thread. commandAction
 * handles the commands of the lists and forms built here and routes purely by which command fired.
 * Before it starts the file browser or a thread, it records the pending job in the inherited
 * selectedIndex: 1 and 2 for file export, 11 to 15 for worker jobs. selectedIndex2 holds the
 * points index of the waypoint being worked on, and showMainList, the edit and delete branches,
 * exportData and run all read that same entry. Each change to points is followed by
 * midlet.saveWaypoints and undone when that returns an error text, while worker threads compare
 * defaultIndex with the value they saved at start and drop their result when it has changed.
 */
package gpsj.gui;

import gps.display.GPSMIDlet;
import gpsj.dane.GeoMath;
import gpsj.dane.GpsFileUtils;
import gpsj.dane.PointList;
import gpsj.dane.ServerClient;
import gpsj.dane.Waypoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Holds the shared edit form and its fields, the four commands that put that form into edit or add
 * mode, the file browser and the most recent worker thread. Rows of the main list map to points
 * directly when getSortLists() is 0 and through the inherited items vector otherwise.
 * selectedIndex2 holds a points index, not a row index, so it stays valid whether or not the list
 * is sorted.
 */
public final class WaypointScreen
	extends  ListScreen
	implements Runnable 
    {
    /**
     * Lista z waypointami.
     */
    private PointList points = null;

    /**
     * Numer zaznaczonego (na głównej liście) waypointa.
     */
    private int selectedIndex2;

    /**
     * Okno edycji waypointa. Jest wspólne dla okna dodawania nowego waypointa.
     */
    private Form editForm = null;

    /**
     * Pole edycji z nazwą waypointa.
     */
    private TextField nameField = null;

    /**
     * Pole edycji ze współrzędnymi geograficznymi waypointa.
     */
    private TextField latField = null, lonField = null;

    /**
     * Pole edycji z wysokością waypointa.
     */
    private TextField altField = null;

    /**
     * Pole edycji z opisem waypointa.
     */
    private TextField descField = null;

    /**
     * Przełącznik wyboru, czy widoczny.
     */
    private ChoiceGroup typeGroup = null;

    /**
     * Komendy okna edycji i okna dodawania nowego punktu.
     */
    private Command editOkCommand = null, addOkCommand = null, editCancelCommand = null, addCancelCommand = null;

    /**
     * Obiekt do natywnego otwierania i zapisywania plików.
     */
    private FileBrowser fileExporter = null;

    /**
     * Wątek komunikacji z serwerem.
     */
    private Thread worker;

    //========================================================================

    /**
     * Konstruktor.
     * @param midlet Obiekt klasy MIDlet.
     * @param points Pointer do listy waypointów.
     * @param listTitle Pierwszy parametr żądań do serwera.
     * @param secondTitle Drugi parametr żądań do serwera.
     * @param listItems Trzeci parametr żądań do serwera.
     * @param listOptions Czwarty parametr żądań do serwera.
     */
    public WaypointScreen(
        GPSMIDlet midlet, PointList points, String listTitle, String secondTitle,
        String listItems, String listOptions
        )
        {
        //Wywołaj konstruktor klasy bazowej.
        super(midlet);
        // Stored as given and not copied, so every add, edit, delete and import below acts on the
        // caller's PointList.
        this.points = points;
        // The browser receives this screen. The format strings later passed to its startOpen and
        // startSave (csv, kml, gpx) are the same ones importData and exportData accept.
        this.fileExporter = new FileBrowser(this);
        // These four constructor strings are passed unchanged as the second to fifth arguments of
        // each ServerClient.sendRequest call in run, in the order subtitleText, titleText,
        // secondText, firstText.
        super.subtitleText = listTitle;
        super.titleText = secondTitle;
        super.secondText = listItems;
        super.firstText = listOptions;
        // Builds the list setup, the four form commands and the shared edit form once. Later code
        // only refills the fields and attaches or removes commands.
        buildForm();
        }

    /**
     * Tworzy te wszystkie listy, formy, komendy...
     */
    private void buildForm()
        {
        // The name rows and the trailing option rows are not added here; initCommands appends
        // them.
        super.setUpList(
            midlet.lang.waypointsTitle,
            midlet.lang.waypointOptions
            );
        //Komendy.
        this.editOkCommand = new Command(midlet.lang.backCommand, Command.BACK, 1);
        // editOkCommand and addOkCommand carry the back label and type BACK, and commandAction
        // treats them as leaving the form without saving. The two cancel-named commands below
        // carry the ok label and type OK, and their branches call saveEntry.
        this.addOkCommand = new Command(midlet.lang.backCommand, Command.BACK, 1);
        // Four separate objects are needed because commandAction tells edit mode from add mode
        // only by object identity. editCancelCommand writes into the selected point, while
        // addCancelCommand appends a new one.
        this.editCancelCommand = new Command(midlet.lang.okCommand, Command.OK, 1);
        this.addCancelCommand = new Command(midlet.lang.okCommand, Command.OK, 1);
        //Formularz edycji.
        {
            // One form serves both edit and add. The mode depends only on which command pair is
            // attached at the moment, so the pair must be removed whenever the form is left.
            editForm = new Form(midlet.lang.waypointLabel);
            // The name field accepts up to 30 characters.
            nameField = new TextField(
                midlet.lang.nameLabel + ": ", "", 30, TextField.ANY
                );
            // The coordinate fields use ANY so the user can type the hemisphere letters and spaces
            // that parseCoord accepts, e.g. N 52 30 36.
            latField = new TextField(
                midlet.lang.latitudeLabel + ": ", "", 20, TextField.ANY
                );
            lonField = new TextField(
                midlet.lang.longitudeLabel + ": ", "", 20, TextField.ANY
                );
            // The DECIMAL constraint limits input, but saveEntry still parses the text with
            // Float.parseFloat and turns any failure into result 0.
            altField = new TextField(
                midlet.lang.altitudeLabel + ": ", "", 20, TextField.DECIMAL
                );
            // The description field accepts up to 250 characters.
            descField = new TextField(
                midlet.lang.descriptionLabel + ": ", "", 250, TextField.ANY
                );
            // Index 0 (yes) means visible and index 1 (no) means hidden. saveEntry reads
            // isSelected(0), and the edit branch selects by the same rule.
            typeGroup = new ChoiceGroup(
                midlet.lang.showOnMapLabel + ": ",
                Choice.EXCLUSIVE,
                new String[] {
                    midlet.lang.yesCommand,
                    midlet.lang.noCommand
                    },
                null
                );
            // The fields appear in this order: name, description, latitude, longitude, altitude,
            // visibility.
            editForm.append(nameField);
            editForm.append(descField);
            editForm.append(latField);
            editForm.append(lonField);
            editForm.append(altField);
            editForm.append(typeGroup);
        }
        //Koniec.
        }

    /**
     * Pokazuje listę opcji wybranego waypointa.
     */
    public final void showMainList()
        {
        //Zmień tytuł.
        mainList.setTitle(((Waypoint) points.elementAt(selectedIndex2)).name);
        //Wywołaj taką samą metodę w klasie bazowej.
        super.showMainList();
        }

    //========================================================================

    /**
     * Metoda wywoływana, kiedy użytkownik wykona jakąś akcję na jednym
     * z komponentów.
     */
	public final void commandAction(
        final Command	command,
        final Displayable d
        )
        {
        //Ekran główny.
        if (command == backCommand)
            {
            // commandAction dispatches by command identity in one if-else chain. Each branch ends
            // by showing a screen, starting a file dialog or starting a worker thread, and several
            // branches first remove the command that brought them here. backCommand leaves this
            // screen for the main menu.
            this.midlet.showMainMenu();
            return;
            }
        //Naciśnięto Ok.
        if (command == okCommand)
            {
            //Jeśli zaznaczono punkt z listy, to:
            int index = list.getSelectedIndex();
            // Rows 0 to size-1 are waypoint names. Every row from size on belongs to the separator
            // and option rows that initCommands appends after the names.
            if (index < this.points.size())
                {
                // In unsorted mode the row index equals the points index.
                if (midlet.getSortLists() == 0)
                    {
                    selectedIndex2 = list.getSelectedIndex();
                    }
                else
                    {
                    // With getSortLists() nonzero the list shows names in sorted order, so the visible
                    // row is mapped back through items to the index in points. items is rebuilt by
                    // initCommands and must match the rows currently shown.
                    selectedIndex2 = ((Integer) items.elementAt(list.getSelectedIndex())).intValue();
                    }
                // showMainList titles the options list with the name at selectedIndex2, so that
                // index has to be set first.
                showMainList();
                return;
                }
            //Zależnie od tego, co ostatecznie zaznaczono.
            switch (index - this.points.size() - 1)
                {
                //Menu options.
                case 0:
                    {
                    // The offset index - size - 1 maps the rows after the names. With 4 points,
                    // row 4 is the first separator (-1, default), row 5 is import (0), row 6 is
                    // export all (1), row 7 is add new (2), and row 8 is the last separator (3,
                    // default). Case 0 starts the import path: a transfer-method list whose choice
                    // comes back through editCommand.
                    super.showSecondListScreen(
                        1,
                        super.midlet.lang.selectMethodTitle,
                        super.midlet.lang.transferMethods,
                        super.editCommand,
                        super.cancelCommand
                        );
                    return;
                    }
                //Menu Clear...
                case 1:
                    {
                    if (this.points.size() > 0)
                        {
                        // Exporting the whole list shows a format list whose choice comes back
                        // through refreshCommand. That branch sets selectedIndex to 2 so
                        // exportData writes every point.
                        super.showListScreen(
                            0,
                            super.midlet.lang.selectFormatTitle,
                            super.midlet.lang.exportFormats,
                            super.refreshCommand,
                            super.cancelCommand
                            );
                        return;
                        }
                    // With an empty list nothing is shown; control leaves the switch and returns,
                    // and the current screen stays as it is.
                    break;
                    }
                //Menu AddNew...
                case 2:
                    {
                    // In add mode all text fields are cleared and visibility defaults to yes
                    // before the add command pair is attached.
                    this.nameField.setString("");
                    this.latField.setString("");
                    this.lonField.setString("");
                    this.typeGroup.setSelectedIndex(0, true);
                    this.altField.setString("");
                    this.descField.setString("");
                    // Only the add pair is attached here. The branch handling either add command
                    // removes both again before it acts.
                    this.editForm.addCommand(this.addOkCommand);
                    this.editForm.addCommand(this.addCancelCommand);
                    this.editForm.setCommandListener(this);
                    Display.getDisplay(this.midlet).setCurrent(editForm);
                    return;
                    }
                // The separator rows and any other offset do nothing.
                default:
                    {
                    return;
                    }
                }
            return;
            }
        //Naciśnięto anuluj.
        else if (command == cancelCommand || command == extraCommand)
            {
            // extraCommand is the cancel command on the waiting form built in run. Incrementing
            // defaultIndex makes the running worker see a counter different from the one it saved,
            // so it returns without showing its result. Example: the worker saved 7, this makes 8,
            // and its check 8 != 7 stops it.
            if (command == extraCommand)
                {
                defaultIndex++;
                }
            this.show();
            return;
            }
        //Wybrano opcję z listy opcji punktu.
        else if (command == okCommand2)
            {
            // Rows of the per-waypoint options list: 0 is details, 1 is edit, 2 is a form screen
            // or an in-use alert, 3 is export or send, and 4 is text input before sending.
            switch (mainList.getSelectedIndex())
                {
                //Szczegóły.
                case 0:
                    {
                    //Dane, aktualne itp.
                    Waypoint waypoint = (Waypoint) this.points.elementAt(this.selectedIndex2);
                    String bindString = new String();
                    String latString = null, lonString = null;
                    //Utwórz nowy formularz.
                    Form details = new Form(midlet.lang.waypointLabel);
                    //Nazwa.
                    String name = null;
                    name = waypoint.name;
                    // An empty name is shown as a single space in its StringItem; the description
                    // below is treated the same way.
                    if (name.length() == 0)
                        {
                        name = " ";
                        }
                    details.append(new StringItem(
                        midlet.lang.nameLabel + ":\n",
                        name + "\n"
                        ));
                    //Opis.
                    String desc = null;
                    desc = waypoint.description;
                    if (desc.length() == 0)
                        {
                        desc = " ";
                        }
                    details.append(new StringItem(
                        midlet.lang.descriptionLabel + ":\n",
                        desc + "\n"
                        ));
                    //Zrób współrzędne geograficzne.
                    if (waypoint.latitude >= 0) //N
                        {
                        latString = "N ";
                        }
                    else //S
                        {
                        latString = "S ";
                        }
                    // formatCoord takes the absolute value, so the N or S letter carries the sign.
                    // Three lines are built from formats 3, 2 and 1. For 52.51 they read roughly
                    // 52°30'36" then 52°30.6' then 52.51°, after a leading N.
                    latString += "= " + formatCoord(waypoint.latitude, 3, true) + "\n   = " +
                        formatCoord(waypoint.latitude, 2, true) + "\n   = " +
                        formatCoord(waypoint.latitude, 1, true);
                    //To do stringów.
                    details.append(new StringItem(
                        midlet.lang.latitudeLabel + ":\n",
                        latString + "\n"
                        ));
                    //Zrób współrzędne geograficzne.
                    if (waypoint.longitude >= 0) //E
                        {
                        lonString = "E ";
                        }
                    else //W
                        {
                        lonString = "W ";
                        }
                    // Longitude is built the same way: E for zero and positive values, W for
                    // negative ones.
                    lonString += "= " + formatCoord(waypoint.longitude, 3, true) + "\n   = " +
                        formatCoord(waypoint.longitude, 2, true) + "\n   = " +
                        formatCoord(waypoint.longitude, 1, true);
                    //To do stringów.
                    details.append(new StringItem(
                        midlet.lang.longitudeLabel + ":\n",
                        lonString + "\n"
                        ));
                    //Wysokość...
                    details.append(new StringItem(
                        midlet.lang.altitudeLabel + ":\n",
                        waypoint.altitude + " m\n"
                        ));
                    //Czas...
                    String timeString = null;
                    // A zero timestamp means no recorded time and is shown as ---. Any other value
                    // is taken by java.util.Date as milliseconds and printed with its toString.
                    if (waypoint.getTimestamp() == 0L)
                        {
                        timeString = "---";
                        }
                    else
                        {
                        timeString = new Date(waypoint.getTimestamp()).toString();
                        }
                    details.append(new StringItem(
                        midlet.lang.waypointRecordedLabel + ":\n",
                        timeString + "\n"
                        ));
                    //Viewable.
                    String viewable = null;
                    // The stored visible flag picks the yes or no label, matching the typeGroup
                    // order used in the edit form.
                    if (waypoint.visible == true)
                        {
                        viewable = midlet.lang.yesCommand;
                        }
                    else
                        {
                        viewable = midlet.lang.noCommand;
                        }
                    details.append(new StringItem(
                        midlet.lang.showOnMapLabel + ":\n",
                        viewable + "\n"
                        ));
                    //Ekran.
                    details.addCommand(backCommand2);
                    // Leaving the details form goes through backCommand2. The last branch of
                    // commandAction handles it by calling showMainList.
                    details.setCommandListener(this);
                    Display.getDisplay(this.midlet).setCurrent(details);
                    //Koniec.
                    break;
                    }
                //Zmień.
                case 1:
                    {
                    //Uzupełnij pola.
                    Waypoint waypoint = (Waypoint) this.points.elementAt(this.selectedIndex2);
                    // In edit mode the fields are filled from the selected waypoint. Coordinates
                    // go in as text through fillFields, so saving without changes writes back
                    // whatever parseCoord reads from that text.
                    nameField.setString(waypoint.name);
                    //Zależnie od formatu...
                    this.fillFields(waypoint);
                    if (waypoint.visible)
                        {
                        typeGroup.setSelectedIndex(0, true);
                        }
                    else
                        {
                        typeGroup.setSelectedIndex(1, true);
                        }
                    // The float is turned into text by concatenation, e.g. 120.0.
                    altField.setString(waypoint.altitude + "");
                    descField.setString(waypoint.description);
                    //Dodaj komendę, ustaw komendę nasłuchującą.
                    editForm.addCommand(editOkCommand);
                    // This attaches the edit pair. The branches for editOkCommand and
                    // editCancelCommand remove both commands before doing anything else.
                    editForm.addCommand(editCancelCommand);
                    editForm.setCommandListener(this);
                    Display.getDisplay(this.midlet).setCurrent(editForm);
                    //Koniec.
                    break;
                    }
                case 2:
                    {
                    // getPendingAction is compared with selectedIndex2 as a points index here and
                    // in the delete branch. When it names this waypoint, an error alert is shown
                    // instead of showFormScreen.
                    if (this.selectedIndex2 != midlet.getPendingAction())
                        {
                        this.showFormScreen(
                            ((Waypoint) this.points.elementAt(this.selectedIndex2)).name
                            );
                        }
                    else
                        {
                        //Zaznaczony punkt jest aktualnym!!!
                        midlet.showAlert(
                            midlet.lang.errorTitle,
                            midlet.lang.waypointInUseMessage,
                            1,
                            super.mainList
                            );
                        }
                    return;
                    }
                //Eksport lub wysyłka punktu.
                case 3:
                    {
                    // The transfer-method list covers this single waypoint. Its choice comes back
                    // through cancelCommand2, and backCommand2 returns to the options list.
                    super.showSecondListScreen(
                        0,
                        super.midlet.lang.selectMethodTitle,
                        super.midlet.lang.transferMethods,
                        super.cancelCommand2,
                        super.backCommand2
                        );
                    return;
                    }
                case 4:
                    {
                    // The text-input screen is for sending the point with a message. Submitting it
                    // returns as submitCommand, which starts worker job 15.
                    super.showTextInputScreen();
                    return;
                    }
                default:
                    {
                    break;
                    }
                }
            }
        //Zapis nowego waypointa.
        else if (command == addCancelCommand)
            {
            //Wpierw usun komende(y), która i które raz dodał wydarzyć.
            editForm.removeCommand(addOkCommand);
            // Both add commands are removed first, so the form keeps them only if they are
            // re-added below.
            editForm.removeCommand(addCancelCommand);
            //Zapisz zmiany.
            switch (this.saveEntry(true)) //Nowy
                {
                // Result 1 means the point was appended and saved, and the main screen is rebuilt
                // with show().
                case 1:
                    {
                    this.show();
                    break;
                    }
                // Result 0 means a value could not be parsed or another exception occurred. The
                // pair goes back on the form for another try. Result -1 has no case here:
                // saveEntry has already undone the change and shown its own alert.
                case 0:
                    {
                    //Komentarz j/w.
                    editForm.addCommand(addOkCommand);
                    editForm.addCommand(addCancelCommand);
                    midlet.showAlert(
                        midlet.lang.errorTitle,
                        midlet.lang.pointNotAddedMessage,
                        1,
                        null
                        );
                    break;
                    }
                }
            }
        else if (command == editCancelCommand)
            {
             //Wpierw usun komende(y), która i które raz dodał wydarzyć.
            editForm.removeCommand(editOkCommand);
            // As in the add branch, the edit pair comes off before saving and goes back on only
            // for result 0.
            editForm.removeCommand(editCancelCommand);
            //Zapisz zmiany.
            switch (this.saveEntry(false)) //Nie nowy
                {
                // On success the options list is shown again, titled with the name as just saved.
                case 1:
                    {
                    this.showMainList();
                    break;
                    }
                case 0:
                    {
                    //Komentarz j/w.
                    editForm.addCommand(editOkCommand);
                    editForm.addCommand(editCancelCommand);
                    midlet.showAlert(
                        midlet.lang.errorTitle,
                        midlet.lang.pointNotModifiedMessage,
                        1,
                        null
                        );
                    break;
                    }
                }
            }
        //Usuń punkt.
        else if (command == this.saveCommand)
            {
            //Usuwam z vectora.
            Waypoint waypoint = (Waypoint) this.points.elementAt(this.selectedIndex2);
            // The removed object is kept in waypoint, so it can be put back at the same index if
            // saving fails.
            this.points.removeElementAt(this.selectedIndex2);
            //Zapisuje.
            String errorString = null;
            if ((errorString = midlet.saveWaypoints()) != null)
                {
                //Wycofaj.
                this.points.insertElementAt(waypoint, this.selectedIndex2);
                //Blad!
                midlet.showAlert(
                    midlet.lang.errorTitle,
                    midlet.lang.savingDataFailedMessage + "\n" + errorString,
                    1,
                    super.list
                    );
                return;
                }
            //Ok.
            int temp = midlet.getPendingAction();
            // Deleting a point below the pending index shifts later points down by one, so the
            // pending index is decremented to keep naming the same waypoint. Example: with pending
            // 5, deleting 2 gives 4, while deleting 7 leaves 5.
            if (this.selectedIndex2 < temp)
                {
                midlet.setPendingAction(temp - 1);
                }
            this.show();
            return;
            }
        //Eksport lub wysyłka wybranego punktu.
        else if (command == this.cancelCommand2)
            {
            // The command is taken off the list before the choice is acted on. The editCommand,
            // addCommand, deleteCommand, refreshCommand and submitCommand branches do the same.
            super.secondList.removeCommand(super.cancelCommand2);
            //Zależnie od opcji.
            switch (super.secondList.getSelectedIndex())
                {
                case 0:
                    {
                    // Row 0 saves this waypoint to a file. The format list's choice comes back
                    // through deleteCommand.
                    super.showListScreen(
                        0,
                        super.midlet.lang.selectFormatTitle,
                        super.midlet.lang.exportFormats,
                        super.deleteCommand,
                        super.backCommand2
                        );
                    break;
                    }
                //Wysyłka na serwer.
                case 1:
                    {
                    // If canProceed(1) is true, showMessageForm(3) is called and nothing is sent.
                    // Otherwise worker job 11 sends the waypoint at selectedIndex2.
                    if (super.midlet.canProceed(1) == true)
                        {
                        midlet.showMessageForm(3);
                        }
                    else
                        {
                        super.secondList.removeCommand(super.backCommand2);
                        super.selectedIndex = 11;
                        // A new Thread is created for each job. The worker field keeps only the
                        // latest one, and older ones are silenced through defaultIndex in run.
                        this.worker = new Thread(this);
                        this.worker.start();
                        }
                    break;
                    }
                default:
                    {
                    // Any other row returns to the options list of the current point.
                    this.showMainList();
                    break;
                    }
                }
            return;
            }
        //Import lub pobranie punktów.
        else if (command == this.editCommand)
            {
            super.secondList.removeCommand(super.editCommand);
            //Zależnie od opcji.
            switch (super.secondList.getSelectedIndex())
                {
                case 0:
                    {
                    // Row 0 imports from a file. The format list's choice comes back through
                    // addCommand, which opens the file dialog.
                    super.showListScreen(
                        1,
                        super.midlet.lang.selectFormatTitle,
                        super.midlet.lang.exportFormats,
                        super.addCommand,
                        super.cancelCommand
                        );
                    break;
                    }
                //Pobranie listy z serwera.
                case 1:
                    {
                    super.secondList.removeCommand(super.backCommand2);
                    // Job 13 asks the server for a list of waypoint names, which run shows in
                    // thirdList.
                    super.selectedIndex = 13;
                    this.worker = new Thread(this);
                    this.worker.start();
                    break;
                    }
                default:
                    {
                    this.showMainList();
                    break;
                    }
                }
            }
        //Ze strony listy odpowiedzi.
        else if (command == super.infoCommand)
            {
            //Potrzebne do identyfikacji.
            super.pageIndex = super.thirdList.getSelectedIndex();
            //Wywołuj wątek.
            super.selectedIndex = 14;
            // pageIndex holds the row chosen in thirdList, taken before the thread starts, and job
            // 14 sends it as text to fetch that waypoint.
            this.worker = new Thread(this);
            this.worker.start();
            }
        //Import z CSV (KML, GPX).
        else if (command == this.addCommand)
            {
            //Usun komende.
            super.popupList.removeCommand(super.addCommand);
            //Jesli istnieje FileConnection, uzywaj.
            if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                {
                // A non-null microedition.io.file.FileConnection.version property means the
                // optional file API is present; without it an alert is shown and no dialog starts.
                // Rows 0, 1 and 2 of the format list select csv, kml and gpx.
                switch (super.popupList.getSelectedIndex())
                    {
                    case 0:
                        {
                        fileExporter.startOpen("csv");
                        return;
                        }
                    case 1:
                        {
                        fileExporter.startOpen("kml");
                        return;
                        }
                    case 2:
                        {
                        fileExporter.startOpen("gpx");
                        return;
                        }
                    default:
                        {
                        // Any other row goes back to the main screen.
                        super.show();
                        return;
                        }
                    }
                }
            //Gdy nie ma FileConnection.
            else
                {
                //Brak dostepu.
                midlet.showAlert(
                    midlet.lang.errorTitle,
                    midlet.lang.fileApiUnsupportedMessage,
                    1,
                    null
                    );
                }
            }
        //Zapisz na telefon (ze strony listy popup).
        else if (command == this.deleteCommand)
            {
            //Usun komende.
            super.popupList.removeCommand(super.deleteCommand);
            //Uzupełnij zmienne.
            super.selectedIndex = 1;
            //Jesli istnieje FileConnection, uzywaj.
            if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                {
                // The file name is the waypoint name passed through GpsFileUtils.sanitizeFileName
                // plus the format extension. selectedIndex was set to 1 above, so exportData
                // writes only this waypoint.
                switch (super.popupList.getSelectedIndex())
                    {
                    case 0:
                        {
                        fileExporter.startSave(
                            GpsFileUtils.sanitizeFileName(((Waypoint)
                                this.points.elementAt(this.selectedIndex2)).name, 0) + ".csv",
                            "csv"
                            );
                        return;
                        }
                    case 1:
                        {
                        fileExporter.startSave(
                            GpsFileUtils.sanitizeFileName(((Waypoint)
                                this.points.elementAt(this.selectedIndex2)).name, 0) + ".kml",
                            "kml"
                            );
                        return;
                        }
                    case 2:
                        {
                        fileExporter.startSave(
                            GpsFileUtils.sanitizeFileName(((Waypoint)
                                this.points.elementAt(this.selectedIndex2)).name, 0) + ".gpx",
                            "gpx"
                            );
                        return;
                        }
                    default:
                        {
                        this.showMainList();
                        return;
                        }
                    }
                }
            //Gdy nie ma FileConnection.
            else
                {
                //Brak dostepu.
                midlet.showAlert(
                    midlet.lang.errorTitle,
                    midlet.lang.fileApiUnsupportedMessage,
                    1,
                    null
                    );
                }
            }
        //Zapisz wszystko na tel.
        else if (command == this.refreshCommand)
            {
            //Usun komende.
            super.popupList.removeCommand(super.refreshCommand);
            //Uzupełnij zmienne.
            super.selectedIndex = 2;
            //Jesli istnieje FileConnection, uzywaj.
            if (System.getProperty("microedition.io.file.FileConnection.version") != null)
                {
                // The whole list is saved under the exportWaypointsName label plus extension.
                // selectedIndex 2 above makes exportData write all points.
                switch (super.popupList.getSelectedIndex())
                    {
                    case 0:
                        {
                        fileExporter.startSave(
                            midlet.lang.exportWaypointsName + ".csv",
                            "csv");
                        return;
                        }
                    case 1:
                        {
                        fileExporter.startSave(
                            midlet.lang.exportWaypointsName + ".kml",
                            "kml"
                            );
                        return;
                        }
                    case 2:
                        {
                        fileExporter.startSave(
                            midlet.lang.exportWaypointsName + ".gpx",
                            "gpx"
                            );
                        return;
                        }
                    default:
                        {
                        super.show();
                        return;
                        }
                    }
                }
            //Gdy nie ma FileConnection.
            else
                {
                //Brak dostepu.
                midlet.showAlert(
                    midlet.lang.errorTitle,
                    midlet.lang.fileApiUnsupportedMessage,
                    1,
                    null
                    );
                }
            }
        //Wysłanie punktu z tekstem z formularza.
        else if (command == super.submitCommand)
            {
            //Usun komende.
            super.inputForm.removeCommand(super.submitCommand);
            //Uzupełnij zmienne.
            super.selectedIndex = 15;
            //Wywołuj wątek.
            this.worker = new Thread(this);
            // Job 15 sends the point at selectedIndex2 together with the text from the input
            // field.
            this.worker.start();
            }
        //Powrót z formularzy.
        else if (command == editOkCommand    ||
                 command == addOkCommand     ||
                 command == super.discardCommand ||
                 command == super.backCommand2)
            {
            // editOkCommand, discardCommand and backCommand2 lead back to the options list of the
            // current point, while addOkCommand leads to the main screen. Fields changed on the
            // form are not written anywhere on these paths.
            if (command == editOkCommand)
                {
                //Wpierw usun komende.
                editForm.removeCommand(editOkCommand);
                editForm.removeCommand(editCancelCommand);
                }
            else if (command == addOkCommand)
                {
                //Wpierw usun komende.
                editForm.removeCommand(addOkCommand);
                editForm.removeCommand(addCancelCommand);
                this.show();
                return;
                }
            //Pokaz liste.
            this.showMainList();
            return;
            }
        }

    //========================================================================

    /**
     * Robi główną listę.
     */
    public final void initCommands()
        {
        // initCommands clears and refills the main list. The okCommand branch indexes points by
        // row, so the list has to be rebuilt after points changes; run calls it after a server
        // import.
        list.deleteAll();
        if (midlet.getSortLists() == 0)
            {
            // Unsorted: row i shows the name at points index i, with an empty name shown as a
            // single space.
            for (int i = 0; i < this.points.size(); i++)
                {
                //Pokaż nazwę punktu.
                String itemName = ((Waypoint) this.points.elementAt(i)).name;
                if (itemName.length() == 0)
                    {
                    list.append(" ", null);
                    }
                else
                    {
                    list.append(itemName, null);
                    }
                }
            }
        //Jeśli ma być sortowane.
        else
            {
            //Sortuj nazwy rosnąco bez względu na wielkość liter, zapamiętując
            //numery punktów.
            Vector names = new Vector();
            // items is rebuilt in step with names, so the element at each row position is the
            // points index shown in that row.
            this.items = new Vector();
            for (int i = 0; i < this.points.size(); i++)
                {
                // This is an insertion sort. added counts how many existing names are not greater
                // than the new one, compared case-insensitively, and the new name goes at that
                // position, so equal names keep their points order. Example: names b, A, c give
                // rows A, b, c and items 1, 0, 2.
                int added = 0;
                String element = ((Waypoint) this.points.elementAt(i)).name;
                for (int j = 0; j < names.size(); j++, added++)
                    {
                    String temp = (String) names.elementAt(j);
                    //Porownaj (w upcase ofc.).
                    if (temp.toUpperCase().compareTo(element.toUpperCase()) > 0)
                        {
                        break;
                        }
                    }
                //Dodaj do listy...
                names.insertElementAt(element, added);
                this.items.insertElementAt(new Integer(i), added);
                }
            //A teraz dodaj to do listdisplay.
            for (int i = 0; i < names.size(); i++)
                {
                String itemName = (String) names.elementAt(i);
                if (itemName.length() == 0)
                    {
                    list.append(" ", null);
                    }
                else
                    {
                    list.append(itemName, null);
                    }
                }
            }
        //Ciąg dalszy.
        list.append(midlet.lang.separator, null);
        list.append(midlet.lang.importLabel, null);
        list.append(midlet.lang.exportAllLabel, null);
        list.append(midlet.lang.addNewLabel, null);
        list.append(midlet.lang.separator, null);
        }

    //========================================================================

    /**
     * Wpisuje do pól współrzędnych formularza edycji wartości z parametru.
     * @param waypoint Edytowany punkt.
    */
    private void fillFields(Waypoint waypoint)
        {
        //Jeśli N, to bez minusa.
        if (waypoint.latitude >= 0) //N
            {
            // The hemisphere letter is followed by the space-separated D M S form from
            // formatCoord, so -33.5 is written with S followed by 33, 30 and a seconds part of 0.
            // parseCoord reads it back as -33.5.
            latField.setString("N " + formatCoord(waypoint.latitude, 3, false));
            }
        else //S
            {
            latField.setString("S " + formatCoord(waypoint.latitude, 3, false));
            }
        //Dokładnie to j/w.
        if (waypoint.longitude >= 0) //E
            {
            lonField.setString("E " + formatCoord(waypoint.longitude, 3, false));
            }
        else //W
            {
            lonField.setString("W " + formatCoord(waypoint.longitude, 3, false));
            }
        }

    /**
     * Formatuje wartość bezwzględną współrzędnej.
     * @param value Współrzędna.
     * @param format Format współrzędnych:
     *   <p>
     *   1)  format D.ddddd°.
     *   2)  format D°M.mmm'.
     *   3)  format D°M'S.ss".
     * @param symbol Jeśli true, to z symbolami stopni, minut i sekund.
     * Natomiast, gdy false, to części oddzielone są spacjami.
     * @return Tekst lub null dla nieznanego formatu.
     */
	private static String formatCoord(float value, int format, boolean symbol)
        {
        // Every format works on Math.abs(value), so the result never has a sign and callers add
        // the hemisphere letter. Format 1 is rounded with GeoMath.roundTo and precision argument
        // 5.
        if (format == 1)
            {
            if (symbol)
                {
                //Symbol.
                return new String(GeoMath.roundTo(Math.abs(value), 5) + "\u00B0");
                }
            //W przeciwnym wypadku tekst.
            else
                {
                return new String(GeoMath.roundTo(Math.abs(value), 5) + "");
                }
            }
        else if (format == 2)
            {
            // Format 2 example: 52.51 gives degree 52 and minutes 0.51 * 60 = 30.6, which then go
            // through GeoMath.roundTo with argument 3.
            int degree = (int) Math.abs(value);
            float minutes = (Math.abs(value) - degree)*60;
            if (symbol)
                {
                //Symbol.
                return new String(degree + "\u00B0" + GeoMath.roundTo(minutes, 3) + "\'");
                }
            //W przeciwnym wypadku tekst.
            else
                {
                return new String(degree + " " + GeoMath.roundTo(minutes, 3));
                }
            }
        else if (format == 3)
            {
            // Format 3 example: 52.51 gives 52, minutes (int) 30.6 = 30, and seconds 0.6 * 60 =
            // 36, all within float error. The seconds go through GeoMath.roundTo with argument 2.
            int degree = (int) Math.abs(value),
                minutes = (int) ((Math.abs(value) - degree)*60);
            float seconds = (((Math.abs(value) - degree)*60) - minutes)*60;
            if (symbol)
                {
                //Symbol.
                return new String((degree + "\u00B0" + minutes + "\'" + GeoMath.roundTo(seconds, 2)) + "\"");
                }
            //W przeciwnym wypadku tekst.
            else
                {
                return new String((degree + " " + minutes + " " + GeoMath.roundTo(seconds, 2)));
                }
            }
        else
            {
            return null;
            }
        }

    //========================================================================

    /**
     * Zapisuje edycję w pliku, dodaje nowy punkt.
     * @param newItem Czy dodać, czy edytować.
     * @return 1 gdy zapisano, 0 gdy dane są błędne, -1 gdy zapis się nie powiódł.
     */
    private int saveEntry (
        boolean newItem
        )
        {
        // All fields are read and parsed before points is touched, so a bad field ends in the
        // catch with result 0 before anything in the list is changed.
        try
            {
            //Zapisz wszystkie dane; w przypadku błędu zapisu pliku
            //wróć do tego co było.
            String name = null, desc = null;
            String latString = null, lonString = null;
            boolean isVisible = false;
            float altitude = 0.0f;
            //Zapisz zmiany.
            name = this.nameField.getString();
            latString = this.latField.getString();
            lonString = this.lonField.getString();
            // Index 0 of typeGroup is yes, so visibility follows that row.
            isVisible = this.typeGroup.isSelected(0);
            //Wysokość.
            if (altField.getString().length() > 0)
                {
                // An empty altitude field keeps 0.0. Any other text that Float.parseFloat rejects
                // throws, which gives result 0.
                altitude = Float.parseFloat(altField.getString());
                }
            desc = this.descField.getString();
            //Parsowanie współrzędnych.
            float
                lat = parseCoord(latString, true),
                lon = parseCoord(lonString, false);
            // lat and lon come from parseCoord, which throws on unknown forms and out-of-range
            // values, so only values within -90..90 and -180..180 get this far.
            Waypoint temp = null;
            //Dane oryginalne.
            if (newItem)
                {
                temp = null;
                }
            else
                {
                // For an edit, temp holds a Waypoint built from the current entry. If the save
                // fails, temp is put back in place of the edited object.
                temp = new Waypoint((Waypoint) this.points.elementAt(this.selectedIndex2));
                }
            //Zapisz w liście.
            if (newItem)
                {
                // A new waypoint gets the six form values. Its other fields keep whatever the
                // no-argument Waypoint constructor sets.
                Waypoint newWaypoint = new Waypoint();
                newWaypoint.name = name;
                newWaypoint.latitude = lat;
                newWaypoint.longitude = lon;
                newWaypoint.visible = isVisible;
                newWaypoint.altitude = altitude;
                newWaypoint.description = desc;
                this.points.addElement(newWaypoint);
                }
            else
                {
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).name = name;
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).latitude = lat;
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).longitude = lon;
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).visible = isVisible;
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).altitude = altitude;
                ((Waypoint) this.points.elementAt(this.selectedIndex2)).description = desc;
                }
            //Zapis do pliku.
            String errorString = null;
            // saveWaypoints returns null on success and an error text otherwise. On failure the
            // change is undone so the list is as it was before this call.
            if ((errorString = midlet.saveWaypoints()) == null)
                {
                return 1;
                }
            else
                {
                //Wycofuj.
                if (newItem)
                    {
                    // The new point was appended last, so removing the last element undoes the
                    // add.
                    this.points.removeElementAt(this.points.size() - 1);
                    }
                else
                    {
                    this.points.setElementAt(temp, this.selectedIndex2);
                    }
                //Alert.
                midlet.showAlert(
                    midlet.lang.errorTitle,
                    midlet.lang.savingDataFailedMessage + "\n" + errorString,
                    1,
                    this.list
                    );
                // Result -1 reports that saving failed after the change was undone and the alert
                // was shown over the list.
                return -1;
                }
            }
        //Jesli wystapi blad.
        catch (Exception ioe)
            {
            // Parse failures and any other exception give 0. The caller then re-attaches the form
            // commands and shows its own alert.
            return 0;
            }
        }

    /**
     * Parsuje współrzędną geograficzną, wywolywana
     * ze strony metody zapisu punktu.
     * @param data Wpisywany do latField lub lonField tekst.
     * @param mode Jeśli true, to latitude. Jeśli false, to longitude.
     * @return Sparsowana wartość.
     */
    private static float parseCoord
        (
        String data,
        boolean mode
        ) throws Exception
        {
        // Accepted forms, by number of spaces: none is a plain signed decimal. One space is a
        // letter and a decimal, or signed degrees and minutes. Two spaces are a letter with
        // degrees and minutes, or signed degrees, minutes and seconds. Three spaces are a letter
        // with degrees, minutes and seconds. Anything else throws.
        float value = 0.0f;
        //Znajdź ewentualne spacje.
        int index = 0, space_count = 0;
        boolean loop = false;
        while (loop == false)
            {
            // Each search starts one position after the previous hit, and the first search starts
            // at offset 1, so a space at offset 0 is not counted. Example: N 52 30 has spaces at 1
            // and 4, so space_count is 2.
            if ((index = data.indexOf(" ", index + 1)) != -1)
                {
                //Zwiększ ilość juz wystapionych spacji o 1.
                space_count++;
                }
            else
                {
                //KONIEC.
                loop = true;
                }
            }
        //Wybierz dzialanie w zaleznosci od tego, jaka wartosc spacji zostala
        //wykryta.
        if (space_count == 0 && data.length() > 0) //Gdy ma 0 spacji, ale nie jest pusty.
            {
            // No spaces means a signed decimal such as -33.5. An empty string skips this branch
            // and reaches the final throw.
            value = Float.parseFloat(data);
            }
        else if (space_count == 1)
            {
            //Podziel.
            int space_index = data.indexOf(" ", 0);
            // The text is split at the single space: for N 52.5, sign is N and string is 52.5. An
            // empty side, as in a trailing space, throws.
            String
                sign = data.substring(0, space_index),
                string = data.substring(space_index + 1, data.length());
            //Pomiedzy format.
            if (sign.length() > 0 && string.length() > 0)
                {
                if (mode) //Latitude.
                    {
                    // With N or S the number must be non-negative, and S negates it. S 33.5 gives
                    // -33.5, while S -33.5 throws.
                    if (sign.equalsIgnoreCase("N"))
                        {
                        value = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (value < 0)
                            {
                            throw new Exception();
                            }
                        }
                    else if (sign.equalsIgnoreCase("S"))
                        {
                        value = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (value < 0)
                            {
                            throw new Exception();
                            }
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        //To pierwsze to stopnie.
                        float degree = Float.parseFloat(sign);
                        // Without a letter, the first part is signed degrees and the second
                        // unsigned minutes, and the minutes push the value away from zero in the
                        // direction of the degrees. Example: -33 30 gives -33 - 0.5 = -33.5.
                        float minutes = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (minutes < 0)
                            {
                            throw new Exception();
                            }
                        //Minuty do stopni.
                        if (degree > 0)
                            {
                            value = degree + minutes / 60;
                            }
                        else if (degree < 0)
                            {
                            value = degree - minutes / 60;
                            }
                        else
                            {
                            //Gdy zero.
                            if (sign.startsWith("-"))
                                {
                                // Float.parseFloat of -0 gives -0.0, which is neither above nor
                                // below 0, so the minus is read from the text. -0 30 gives -0.5,
                                // while 0 30 gives 0.5.
                                value = degree - minutes / 60;
                                }
                            else
                                {
                                value = degree + minutes / 60;
                                }
                            }
                        }
                    }
                else //Longitude.
                    {
                    // Longitude repeats the latitude rules, with E as positive and W as negative.
                    if (sign.equalsIgnoreCase("E"))
                        {
                        value = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (value < 0)
                            {
                            throw new Exception();
                            }
                        }
                    else if (sign.equalsIgnoreCase("W"))
                        {
                        value = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (value < 0)
                            {
                            throw new Exception();
                            }
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        //To pierwsze to stopnie.
                        float degree = Float.parseFloat(sign);
                        float minutes = Float.parseFloat(string);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (minutes < 0)
                            {
                            throw new Exception();
                            }
                        //Minuty do stopni.
                        if (degree > 0)
                            {
                            value = degree + minutes / 60;
                            }
                        else if (degree < 0)
                            {
                            value = degree - minutes / 60;
                            }
                        else
                            {
                            //Gdy zero.
                            if (sign.startsWith("-"))
                                {
                                value = degree - minutes / 60;
                                }
                            else
                                {
                                value = degree + minutes / 60;
                                }
                            }
                        }
                    }
                }
            else //Pusta część.
                {
                //Poprzez to wyjatek.
                throw new Exception();
                }
            }
        else if (space_count == 2)
            {
            float degree, minutes, seconds;
            //Skomplkikowane.
            int index0 = data.indexOf(" ", 0);
            // The two spaces split the text into three parts. For S 33 30 these are S, 33 and 30,
            // giving -(33 + 0.5) = -33.5; with a letter, negative degrees or minutes throw.
            int index1 = data.indexOf(" ", index0 + 1);
            String
                temp0 = data.substring(0, index0),
                temp1 = data.substring(index0 + 1, index1),
                temp2 = data.substring(index1 + 1, data.length());
            //Pomiedzy format.
            if (temp0.length() > 0 && temp1.length() > 0 && temp2.length() > 0)
                {
                if (mode) //Latitude.
                    {
                    if (temp0.equalsIgnoreCase("N"))
                        {
                        //Dwa ostatnie to stopnie i minuty. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0)
                            {
                            throw new Exception();
                            }
                        value = degree + minutes / 60;
                        }
                    else if (temp0.equalsIgnoreCase("S"))
                        {
                        //Dwa ostatnie to stopnie i minuty. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0)
                            {
                            throw new Exception();
                            }
                        value = degree + minutes / 60;
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        //Stopnie, minuty i sekundy.
                        degree = Float.parseFloat(temp0);
                        // Without a letter the three parts are signed degrees, minutes and
                        // seconds. 52 30 36 gives 52 + 0.5 + 0.01 = 52.51, and the same sign rule
                        // for -0 applies as in the one-space form.
                        minutes = Float.parseFloat(temp1);
                        seconds = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        if (degree > 0)
                            {
                            value = degree + minutes / 60 + seconds / 3600;
                            }
                        else if (degree < 0)
                            {
                            value = degree - minutes / 60 - seconds / 3600;
                            }
                        else
                            {
                            //Gdy zero.
                            if (temp0.startsWith("-"))
                                {
                                value = degree - minutes / 60 - seconds / 3600;
                                }
                            else
                                {
                                value = degree + minutes / 60 + seconds / 3600;
                                }
                            }
                        }
                    }
                else //Longitude.
                    {
                    if (temp0.equalsIgnoreCase("E"))
                        {
                        //Dwa ostatnie to stopnie i minuty. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0)
                            {
                            throw new Exception();
                            }
                        //Jako pozytywna.
                        value = degree + minutes / 60;
                        }
                    else if (temp0.equalsIgnoreCase("W"))
                        {
                        //Dwa ostatnie to stopnie i minuty. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0)
                            {
                            throw new Exception();
                            }
                        value = degree + minutes / 60;
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        //Stopnie, minuty i sekundy.
                        degree = Float.parseFloat(temp0);
                        // This mirrors the latitude branch, so -5 30 0 gives -5.5.
                        minutes = Float.parseFloat(temp1);
                        seconds = Float.parseFloat(temp2);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        if (degree > 0)
                            {
                            value = degree + minutes / 60 + seconds / 3600;
                            }
                        else if (degree < 0)
                            {
                            value = degree - minutes / 60 - seconds / 3600;
                            }
                        else
                            {
                            //Gdy zero.
                            if (temp0.startsWith("-"))
                                {
                                value = degree - minutes / 60 - seconds / 3600;
                                }
                            else
                                {
                                value = degree + minutes / 60 + seconds / 3600;
                                }
                            }
                        }
                    }
                }
            else //Pusta część.
                {
                //Poprzez to wyjatek.
                throw new Exception();
                }
            }
        else if (space_count == 3)
            {
            float degree, minutes, seconds;
            //Skomplkikowane.
            int index0 = data.indexOf(" ", 0);
            int index1 = data.indexOf(" ", index0 + 1);
            // Three spaces need a hemisphere letter first, which is the form fillFields writes. N
            // 52 30 36 gives 52.51, and S or W negates the sum.
            int index2 = data.indexOf(" ", index1 + 1);
            String
                temp0 = data.substring(0, index0),
                temp1 = data.substring(index0 + 1, index1),
                temp2 = data.substring(index1 + 1, index2),
                temp3 = data.substring(index2 + 1, data.length());
            //Pomiedzy format.
            if (temp0.length() > 0 && temp1.length() > 0 && temp2.length() > 0 && temp3.length() > 0)
                {
                if (mode) //Latitude.
                    {
                    if (temp0.equalsIgnoreCase("N"))
                        {
                        //Trzy ostatnie to stopnie, minuty i sekundy. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        seconds = Float.parseFloat(temp3);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        value = degree + minutes / 60 + seconds / 3600;
                        }
                    else if (temp0.equalsIgnoreCase("S"))
                        {
                        //Trzy ostatnie to stopnie, minuty i sekundy. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        seconds = Float.parseFloat(temp3);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        value = (degree + minutes / 60 + seconds / 3600);
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        // Four parts without a recognised letter are rejected.
                        throw new Exception();
                        }
                    }
                else //Longitude.
                    {
                    if (temp0.equalsIgnoreCase("E"))
                        {
                        //Trzy ostatnie to stopnie, minuty i sekundy. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        seconds = Float.parseFloat(temp3);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        value = degree + minutes / 60 + seconds / 3600;
                        }
                    else if (temp0.equalsIgnoreCase("W"))
                        {
                        //Trzy ostatnie to stopnie, minuty i sekundy. Pierwszy to kierunek.
                        degree = Float.parseFloat(temp1);
                        minutes = Float.parseFloat(temp2);
                        seconds = Float.parseFloat(temp3);
                        //Rzuc wyjatek, gdyby ta wartosc bylaby ujemna.
                        if (degree < 0 || minutes < 0 || seconds < 0)
                            {
                            throw new Exception();
                            }
                        value = (degree + minutes / 60 + seconds / 3600);
                        //Do formatu ujemnego.
                        value = 0 - value;
                        }
                    else
                        {
                        throw new Exception();
                        }
                    }
                }
            else //Pusta część.
                {
                //Poprzez to wyjatek.
                throw new Exception();
                }
            }
        else //Nieobsługiwana liczba spacji.
            {
            throw new Exception();
            }
        //Sprawdz zakres.
        if (mode)
            {
            // The final value is range-checked with both ends included. Latitude must be within
            // -90 to 90 and longitude within -180 to 180, so E 180 passes and E 180.5 throws.
            if (value < -90 || value > 90)
                {
                //Wyjatek.
                throw new Exception();
                }
            }
        else
            {
            if (value < -180 || value > 180)
                {
                //Wyjatek.
                throw new Exception();
                }
            }
        //Zwraca.
        return value;
        }

    //========================================================================

    /**
     * Importuje dane ze źródła.
     * @param fileFormat Format danych. Możliwe wartości to csv, kml lub gpx.
     * @param filename Nazwa źródłowego pliku.
     * @param source Źródło danych.
     * @throws Exception Jeśli wystąpi błąd.
     */
    public final void importData (
        final String fileFormat,
        final String filename,
        final InputStream source
        ) throws Exception
        {
        //Dane tymczasowe.
        Vector oldData = new Vector();
        // oldData starts empty, so an unrecognised format adds nothing but still leads to a save.
        int firstIndex, lastIndex;
        //Wczytaj dane do wektora.
        if (fileFormat.equals("csv"))
            {
            // Exceptions from the readers propagate before points is touched.
            oldData = Waypoint.readCsv(filename, source);
            }
        else if (fileFormat.equals("kml"))
            {
            oldData = Waypoint.readKml(filename, source);
            }
        else if (fileFormat.equals("gpx"))
            {
            oldData = Waypoint.readGpx(filename, source);
            }
        //Wstaw do oryginalnej listy.
        firstIndex = this.points.size();
        // firstIndex and lastIndex bracket the appended points. Example: 10 existing points plus 3
        // read gives 10 and 13.
        for (int i = 0; i < oldData.size(); i++)
            {
            this.points.addElement((Waypoint) oldData.elementAt(i));
            }
        lastIndex = this.points.size();
        //Zapisz dane, jeśli błąd, to wycofaj zmiany.
        String errorString = null;
        if ((errorString = midlet.saveWaypoints()) != null)
            {
            //Wycofaj.
            for (int i = firstIndex; i < lastIndex; i++)
                {
                // lastIndex - firstIndex removals from the end take off exactly the appended
                // points. In the example, three removals bring the list back to 10.
                this.points.removeElementAt(this.points.size() - 1);
                }
            //Blad!
            throw new Exception(errorString);
            }
        }

    /**
     * Eksportuje dane do źródła.
     * @param fileFormat Format danych. Możliwe wartości to csv, kml lub gpx.
     * @param dest Miejsce zapisu.
     * @throws Exception Jeśli wystąpi błąd.
     */
    public final void exportData (
        final String fileFormat,
        final OutputStream dest
        ) throws Exception
        {
        //Zależnie od metody.
        switch (super.selectedIndex)
            {
            //Od ekranu listy opcji, tj. tylko wybrany waypoint.
            case 1:
                {
                // Mode 1 is set by deleteCommand before the file browser starts, and only the
                // waypoint at selectedIndex2 is written. Mode 2 is set by refreshCommand and
                // writes the whole list. selectedIndex is also used for worker jobs, so it must
                // still hold 1 or 2 when the browser calls back.
                if (fileFormat.equals("csv"))
                    {
                    ((Waypoint) this.points.elementAt(this.selectedIndex2)).writeCsv(dest);
                    return;
                    }
                else if (fileFormat.equals("kml"))
                    {
                    ((Waypoint) this.points.elementAt(this.selectedIndex2)).writeKml(dest);
                    return;
                    }
                else if (fileFormat.equals("gpx"))
                    {
                    ((Waypoint) this.points.elementAt(this.selectedIndex2)).writeGpx(this.midlet.lang.websiteLabel, dest);
                    return;
                    }
                // An unrecognised format writes nothing.
                break;
                }
            //Od ekranu listy, tj. wszystkie waypointy.
            case 2:
                {
                if (fileFormat.equals("csv"))
                    {
                    // All points go through the PointList writers. The kml writer also gets a
                    // title string built from the waypoints title, and both gpx writers get the
                    // website label.
                    this.points.writeCsv(dest);
                    return;
                    }
                else if (fileFormat.equals("kml"))
                    {
                    this.points.writeKml("GPS/J - " + this.midlet.lang.waypointsTitle, dest);
                    return;
                    }
                else if (fileFormat.equals("gpx"))
                    {
                    this.points.writeGpx(this.midlet.lang.websiteLabel, dest);
                    return;
                    }
                break;
                }
            default:
                {
                // Any other selectedIndex shows the main screen and writes nothing.
                this.show();
                break;
                }
            }
        }

    //========================================================================

    /**
     * Metoda wykorzystywana przez wątek do komunikacji z serwerem.
     */
    public final void run()
        {
        //Licznik, do porównywania instancji.
        defaultIndex++;
        // run performs the job chosen by selectedIndex behind a waiting form. The counter is
        // incremented and saved, so any later worker or a cancel from the waiting form changes it;
        // each check below compares it with oldCounter after the blocking request returns.
        int oldCounter = defaultIndex;
        //Na wypadek błędu.
        String tag = "01";
        // tag stays 01 until a response has arrived and becomes 02 before parsing, so the failure
        // message tells the two stages apart.
        try
            {
            //Zmienne.
            byte[] response = null;
            //Ekran oczekiwania.
            Form form = new Form(midlet.lang.connectingTitle + "..");
            form.append(midlet.lang.connectingToPortalMessage + "..");
            // The waiting form carries extraCommand, whose branch in commandAction cancels this
            // job through defaultIndex.
            form.addCommand(this.extraCommand);
            form.setCommandListener(this);
            Display.getDisplay(this.midlet).setCurrent(form);
            String error = null;
            //Wysyłka waypointa na serwer.
            if (super.selectedIndex == 11 || super.selectedIndex == 15)
                {
                // Jobs 11 and 15 both send the waypoint at selectedIndex2 as it stands when the
                // thread reaches this line.
                Waypoint waypoint = (Waypoint) this.points.elementAt(this.selectedIndex2);
                //Wyślij sam punkt.
                if (super.selectedIndex == 11)
                    {
                    // The first argument differs per job: 3 here, then 8, 5 and 4 for jobs 15, 13
                    // and 14. Job 11 sends no text argument.
                    response = ServerClient.sendRequest(
                        (byte) 3,
                        super.subtitleText,
                        super.titleText,
                        super.secondText,
                        super.firstText,
                        null,
                        waypoint.toBytes()
                        );
                    }
                //Wyślij punkt wraz z tekstem z formularza.
                else if (super.selectedIndex == 15)
                    {
                    response = ServerClient.sendRequest(
                        (byte) 8,
                        super.subtitleText,
                        super.titleText,
                        super.secondText,
                        super.firstText,
                        super.textField.getString(),
                        waypoint.toBytes()
                        );
                    }
                // The counter is checked after the request returns, since the user may have
                // cancelled or started another job while it was blocked.
                if (defaultIndex != oldCounter)
                    {
                    return;
                    }
                tag = "02";
                //Analiza odpowiedzi.
                String value = new String(response);
                // The reply is read as text in the platform default encoding. OK at the start
                // means success. ERR: or WAR: replies longer than five characters show the text
                // from offset 5 onward. Anything else is shown as a failure followed by the raw
                // reply.
                if (value.startsWith("OK") == true)
                    {
                    super.showAlert(
                        midlet.lang.okTitle,
                        midlet.lang.operationSucceededMessage,
                        2
                        );
                    //Nara.
                    return;
                    }
                else if (value.startsWith("ERR:") == true &&
                         value.length() > 5)
                    {
                    //Komunikat o błędzie.
                    error = value.substring(5, value.length());
                    super.showError(
                        midlet.lang.operationFailedMessage + ": " + error,
                        null
                        );
                    //Nara.
                    return;
                    }
                else if (value.startsWith("WAR:") == true &&
                         value.length() > 5)
                    {
                    //Komunikat o ostrzeżeniu.
                    error = value.substring(5, value.length());
                    super.showAlert(
                        midlet.lang.warningTitle,
                        midlet.lang.operationSucceededMessage + "\n\n" + error,
                        3
                        );
                    //Nara.
                    return;
                    }
                //W przeciwnym wypadku komunikat o błędzie.
                else
                    {
                    super.showError(
                        midlet.lang.operationFailedMessage + value,
                        null
                        );
                    //Nara.
                    return;
                    }
                }
            //Nic do zrobienia.
            else if (super.selectedIndex == 12)
                {
                // Job 12 returns at once, leaving the waiting form on screen.
                return;
                }
            //Pobierz listę waypointów.
            else if (super.selectedIndex == 13)
                {
                // Job 13 decodes the reply with GpsFileUtils.decodeUtf8 before checking for ERR.
                response = ServerClient.sendRequest(
                    (byte) 5,
                    super.subtitleText,
                    super.titleText,
                    super.secondText,
                    super.firstText,
                    null,
                    null
                    );
                //Zebrane dane.
                if (defaultIndex != oldCounter)
                    {
                    return;
                    }
                tag = "02";
                //Sparsuj dane.
                String value = GpsFileUtils.decodeUtf8(response);
                //Bad.
                if (value.startsWith("ERR") == true)
                    {
                    //Komunikat o błędzie.
                    String message = "";
                    // The text from offset 5 is added only when the reply is longer than five
                    // characters. A bare ERR shows just the generic failure text.
                    if (value.length() > 5)
                        {
                        message = ": " + value.substring(5, value.length());
                        }
                    //Poinformuj użytkownika.
                    super.showError(
                        midlet.lang.operationFailedMessage + message,
                        null
                        );
                    //Nara.
                    return;
                    }
                //Output to second list.
                String[] strings = new String[value.length() / 50];
                //Podziel ciąg wyjściowy na 50-znakowe kawałki...
                for (int i = 0; i < value.length() / 50; i++)
                    {
                    // Names arrive as fixed 50-character blocks, each trimmed. The integer
                    // division drops a trailing block shorter than 50, so 130 characters give two
                    // entries and the last 30 characters are not shown.
                    int first = i * 50, last = first + 50;
                    strings[i] = value.substring(first, last).trim();
                    }
                //Drugi ekran.
                super.thirdList = new List(midlet.lang.selectWaypointTitle, List.IMPLICIT, strings, null);
                //Ustawienia.
                super.thirdList.addCommand(super.infoCommand);
                super.thirdList.addCommand(super.cancelCommand);
                // infoCommand is both a command and the select command, so choosing a row starts
                // job 14 with that row's index.
                super.thirdList.setSelectCommand(super.infoCommand);
                super.thirdList.setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(super.thirdList);
                return;
                }
            //Pobierz wybrany waypoint z listy.
            else if (super.selectedIndex == 14)
                {
                response = ServerClient.sendRequest(
                    (byte) 4,
                    super.subtitleText,
                    super.titleText,
                    super.secondText,
                    super.firstText,
                    super.pageIndex + "",
                    null
                    );
                //Zebrane dane.
                if (defaultIndex != oldCounter)
                    {
                    return;
                    }
                tag = "02";
                //Sprobuj zbudowac punkt z buforka. Jesli nie zlapalem wyjatku,
                //to znakomicie. Jesli jednak wyjatek zostanie zlapany, sprawdz,
                //czy nie byl to czasem komunikat ERR z serwera.
                try
                    {
                    // The reply is parsed as an uncompressed waypoint. If the constructor throws,
                    // the catch below checks whether the server sent an ERR reply.
                    boolean isCompressed = false;
                    //Zbuduj waypoint.
                    Waypoint waypoint = new Waypoint(response, isCompressed);
                    //Dodaj waypoint do listy.
                    this.points.addElement(waypoint);
                    //Zapisz zmiany w pliku.
                    String errorString = null;
                    // If saving fails, the appended point is removed again and the error text is
                    // shown.
                    if ((errorString = midlet.saveWaypoints()) != null)
                        {
                        //Wycofaj.
                        this.points.removeElementAt(this.points.size() - 1);
                        //Blad.
                        super.showError(
                            midlet.lang.operationFailedMessage + "\n" + errorString,
                            null
                            );
                        return;
                        }
                    //Wszystko ok. Poinformuj usera.
                    initCommands();
                    // initCommands runs before the alert, so the main list already contains the
                    // new row.
                    super.showAlert(
                        midlet.lang.okTitle,
                        midlet.lang.importSuccessfulMessage,
                        2
                        );
                    }
                //Catch.
                catch (Exception ioe)
                    {
                    //Sprawdz, czy mial do czynienia z ERR.
                    if (response.length <= 3)
                        {
                        // A reply of three bytes or less cannot hold ERR, so the exception goes to
                        // the outer catch, which shows the failure with tag 02.
                        throw ioe;
                        }
                    else
                        {
                        //Porownaj. Wyjatkowo sa to pierwsze trzy litery :P.
                        byte[] buffer = "ERR".getBytes();
                        // The first three bytes are compared with the bytes of ERR without
                        // decoding the whole reply.
                        if (response[0] == buffer[0] && response[1] == buffer[1] &&
                            response[2] == buffer[2])
                            {
                            //Do stringa.
                            String responseString = GpsFileUtils.decodeUtf8(response);
                            //Komunikat o bledzie.
                            String message = "";
                            // The same offset-5 rule applies as in job 13.
                            if (responseString.length() > 5)
                                {
                                message = ": " + responseString.substring(5, responseString.length());
                                }
                            //Poinformuj usera.
                            super.showError(
                                midlet.lang.operationFailedMessage + message,
                                null
                                );
                            }
                        else
                            {
                            // Any other reply goes to the outer catch as a short one does.
                            throw ioe;
                            }
                        return;
                        }
                    }
                }
            else
                {
                return;
                }
            }
        //Jesli wystapi blad.
        catch (Exception ioe)
            {
            //Jesli inna funkcja została wywołana, to sobie idź.
            if (defaultIndex != oldCounter)
                {
                // A failure in a job that was cancelled or replaced is dropped without any
                // message.
                return;
                }
            // Any other failure shows the operation-failed text with the stage tag and passes the
            // exception to showError.
            super.showError(
                midlet.lang.operationFailedMessage + " " + tag,
                ioe
                );
            return;
            }
        }
    }
