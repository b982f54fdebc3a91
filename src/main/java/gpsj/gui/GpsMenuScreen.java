/*
 * Drives the settings menu: a list whose entries open the Bluetooth receiver search, connect or
 * disconnect the receiver, open single-choice forms for autostart, autosave and length unit, fetch
 * or submit the portal account, or flip on/off toggles whose state is shown as check images. The
 * BtDeviceScanner built here calls back into onDeviceSearchDone, appendDevice, removeLastDevice
 * and enableSelect to fill deviceList, and the Connect command then hands the chosen device to the
 * MIDlet. Account requests run on a background thread via run(), selected by workMode. The
 * defaultIndex counter is shared between run() and the cancel command so that a cancelled
 * request's result is dropped.
 */
package gpsj.gui;

import gps.display.GPSMIDlet;
import gps.display.BacklightTimer;
import gpsj.btgps.BtDeviceInfo;
import gpsj.btgps.BtDeviceScanner;
import gpsj.btgps.GpsConnection;
import gpsj.dane.GpsFileUtils;
import gpsj.dane.ServerClient;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

//========================= GPS Menu Screen =========================
// Settings menu: Bluetooth device selection, option forms,
// on/off toggles and the account form.
public final class GpsMenuScreen extends BaseScreen implements Runnable {

    /**
     * Account form fields, created in run() for workMode 1 and read in workMode 2, so a save can
     * only follow a successful fetch.
     */
    private TextField nameField, passwordField;
    /**
     * Each settings form gets its own command object, so commandAction can tell from the command
     * alone which setting the shared choiceGroup belongs to.
     */
    private Command saveCommand, applyCommand, confirmCommand;

    // --- State ---
    private List deviceList = null;
    /**
     * Rebuilt for each option form; it and choiceGroup always refer to the most recently opened
     * form.
     */
    private Form settingsForm = null;
    private ChoiceGroup choiceGroup = null;

    /**
     * Current autostart mode, 1-based, so the matching choice index is mode - 1.
     */
    private byte mode;

    // Menu positions of the toggle items
    private int nightModeToggleIndex     = 6;
    /**
     * Positions in midlet.lang.setupMenuItems. The toggle cases in commandAction and the icon
     * updates use the same numbers, so moving an item means changing both.
     */
    private int backlightToggleIndex = 7;
    /**
     * Each toggle position must match its case number in commandAction, since the switch runs on
     * the selected list index.
     */
    private int backgroundToggleIndex     = 8;
    private int sortToggleIndex    = 9;
    /**
     * Last menu item; set to -1 when the DeviceControl class is missing, and then the item is
     * deleted and every icon update skips it.
     */
    private int deviceControlIndex = 10;

    //threads
    private Thread t;
    /**
     * Read by run(), so it must be set before each new thread is started.
     */
    private int workMode = 0; // 1=fetch settings, 2=save settings


    /**
     * Replaced with a new instance whenever a backlight mode is switched on; the old one is
     * stopped first.
     */
    private BacklightTimer backlightTimer = null;

    // --- Sub-components ---
    private GpsConnection bluetooth;
    private BtDeviceScanner deviceSearch;
    /**
     * Created only in run() for workMode 1; saveCommand handling assumes it exists.
     */
    private Form inputForm = null;
    // --- Commands ---
    private Command connectCommand = null, backCommand4 = null, okCommand4 = null;

    // ==================== Construction ====================

    public GpsMenuScreen(GPSMIDlet midlet, byte mode, GpsConnection bluetooth,
            String subtitleText, String titleText, String secondText, String firstText) {
        // Sets up midlet and the shared commands and list used below.
        super(midlet);
        this.mode = mode;
        this.bluetooth = bluetooth;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.secondText = secondText;
        // These four strings are passed unchanged to every ServerClient request made in run().
        this.firstText = firstText;
        //    Check for device control support (Nokia-specific)
        try {
            // Only the presence of the class is tested; it decides whether the device-control
            // toggle is offered.
            Class.forName("com.nokia.mid.ui.DeviceControl");
        } catch (ClassNotFoundException e) {
            deviceControlIndex = -1;
        }
        // The menu must exist before updateToggles, which writes icons into list.
        initMenu();
        this.backlightTimer = new BacklightTimer(this);
        updateToggles();
    }

    // ==================== Menu initialisation ====================

    private void initMenu() {
        // Main menu
        super.initList(midlet.lang.setupTitle, midlet.lang.setupMenuItems,null);

        if (deviceControlIndex == -1) {
            // Removes the last menu item, which is the device-control toggle, so the list ends at
            // the sort toggle.
            list.delete(list.size() - 1);
        }

        // Theme values other than 0 or 1 leave the item's initial image as set by initList.
        if (midlet.getTheme() == 1) {
            list.set(nightModeToggleIndex, midlet.lang.setupMenuItems[nightModeToggleIndex], midlet.checkOnImage);
        } else if (midlet.getTheme() == 0) {
            list.set(nightModeToggleIndex, midlet.lang.setupMenuItems[nightModeToggleIndex], midlet.checkOffImage);
        }

        if (midlet.getNoSignalBackground() == 1) {
            list.set(backgroundToggleIndex, midlet.lang.setupMenuItems[backgroundToggleIndex], midlet.checkOnImage);
        } else if (midlet.getNoSignalBackground() == 0) {
            list.set(backgroundToggleIndex, midlet.lang.setupMenuItems[backgroundToggleIndex], midlet.checkOffImage);
        }

        if (midlet.getSortLists() == 1) {
            list.set(sortToggleIndex, midlet.lang.setupMenuItems[sortToggleIndex], midlet.checkOnImage);
        } else if (midlet.getSortLists() == 0) {
            list.set(sortToggleIndex, midlet.lang.setupMenuItems[sortToggleIndex], midlet.checkOffImage);
        }

        // Sub-menu commands
        connectCommand = new Command(midlet.lang.connectCommand, Command.SCREEN, 1);
        // The device list's Back; commandAction also cancels the running scan when it is pressed.
        backCommand4 = new Command(midlet.lang.backCommand, Command.BACK, 1);
    }

    /**
     * Only mode 0 builds a device list and starts a scanner; other values do nothing. The
     * parameter shadows the autostart mode field.
     */
    public void showDevices(int mode) {
        // Mirrors the device search in commandAction case 0, but without the Bluetooth API check.
        if (mode == 0) {
            deviceList = new List(midlet.lang.selectReceiverPrompt, List.IMPLICIT);
            deviceList.addCommand(backCommand4);
            deviceList.append(midlet.lang.searchingMessage, null);
            deviceSearch = new BtDeviceScanner(this);
        }
    }

    // ==================== Command handling ====================

    public void commandAction(Command command, Displayable displayable) {
        // Leaves the settings menu for the MIDlet's alternative menu.
        if (command == backCommand) {
            midlet.showAltMenu();


        } else if (command == okCommand) {
            // The index is the position in list, so cases follow the menu order; case 10 is
            // reachable only when the device-control item was kept.
            switch (list.getSelectedIndex()) {
                // --- 1. DEVICE SELECT ---
                case 0:
                    // Only state 1 starts a search; state 2 reports a connection in progress,
                    // state 5 shows message form 1, and any other state does nothing.
                    if (bluetooth.getState() == 1) {
                        try {
                            // Device search needs the JSR-82 Bluetooth API
                            Class.forName("javax.bluetooth.LocalDevice");
                            // The list opens with a placeholder entry; appendDevice keeps it last
                            // while names arrive.
                            deviceList = new List(midlet.lang.selectReceiverPrompt, List.IMPLICIT);
                            deviceList.addCommand(backCommand4);
                            deviceList.append(midlet.lang.searchingMessage, null);
                            // The scanner receives this screen and reports back through the
                            // callback methods below.
                            deviceSearch = new BtDeviceScanner(this);
                        } catch (ClassNotFoundException e) {
                            // Reached when the Bluetooth API class is missing on the device.
                            midlet.showAlert(midlet.lang.bluetoothErrorTitle, midlet.lang.bluetoothCannotStartMessage, 1, list);
                        }
                    } else if (bluetooth.getState() == 2) {
                        midlet.showAlert(midlet.lang.errorTitle, midlet.lang.connectionInProgressMessage, 1, list);
                    } else if (bluetooth.getState() == 5) {
                        midlet.showMessageForm(1);
                    }
                    break;
                case 1:
                    if (bluetooth.getState() == 5) {
                        midlet.showMessageForm(1);
                    } else {
                        int state;
                        // Result 2 means a disconnect happened and 0 means no receiver is chosen;
                        // other results show no alert.
                        if ((state = midlet.checkConnection()) == 2) {
                            midlet.showAlert(midlet.lang.disconnectedTitle, midlet.lang.disconnectedSuccessfullyMessage, 2, list);
                        } else if (state == 0) {
                            midlet.showAlert(midlet.lang.errorTitle, midlet.lang.noReceiverSelectedMessage, 1, list);
                        }
                    }
                    break;
                case 2:
                    settingsForm = new Form(midlet.lang.autostartTitle);
                    choiceGroup = new ChoiceGroup(midlet.lang.selectAutostartModePrompt, Choice.EXCLUSIVE, midlet.lang.autostartModes, null);
                    // Labelled as Back but handled as "save autostart choice and return" in
                    // commandAction.
                    okCommand4 = new Command(midlet.lang.backCommand, Command.BACK, 2);
                    settingsForm.addCommand(okCommand4);
                    settingsForm.append(choiceGroup);
                    // The stored mode is 1-based; for mode 3 the third choice, index 2, is
                    // preselected.
                    choiceGroup.setSelectedIndex(mode - 1, true);
                    settingsForm.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(settingsForm);
                    break;
                case 3:
                    settingsForm = new Form(midlet.lang.autosaveTitle);
                    choiceGroup = new ChoiceGroup(midlet.lang.trackAutosavePrompt, Choice.EXCLUSIVE, midlet.lang.autosaveModes, null);
                    applyCommand = new Command(midlet.lang.backCommand, Command.BACK, 2);
                    settingsForm.addCommand(applyCommand);
                    settingsForm.append(choiceGroup);
                    // Autosave and length unit are stored as 0-based choice indices, so they
                    // select directly.
                    choiceGroup.setSelectedIndex(midlet.getAutosave(), true);
                    settingsForm.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(settingsForm);
                    break;
                case 4:
                    settingsForm = new Form(midlet.lang.unitOfLengthTitle);
                    choiceGroup = new ChoiceGroup(midlet.lang.selectUnitPrompt, Choice.EXCLUSIVE, midlet.lang.lengthUnits, null);
                    confirmCommand = new Command(midlet.lang.backCommand, Command.BACK, 2);
                    settingsForm.addCommand(confirmCommand);
                    settingsForm.append(choiceGroup);
                    choiceGroup.setSelectedIndex(midlet.getLengthUnit(), true);
                    settingsForm.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(settingsForm);
                    break;
                // --- 6. ACCOUNT FORM ---
                case 5:
                    // When canProceed(1) is true a message form is shown instead of contacting the
                    // server.
                    if (midlet.canProceed(1)) {
                        midlet.showMessageForm(3);
                    } else {
                        // workMode is set before the thread starts so run() picks the fetch
                        // branch.
                        workMode = 1;
                        t = new Thread(this);
                        t.start();
                    }
                    break;
                case 6:
                    String errorMsg = null;
                    // Theme values other than 0 and 1 are left unchanged and leave errorMsg null.
                    if (midlet.getTheme() == 0) {
                        errorMsg = midlet.setTheme((byte) 1);
                        list.set(nightModeToggleIndex, midlet.lang.setupMenuItems[nightModeToggleIndex], midlet.checkOnImage);
                    } else if (midlet.getTheme() == 1) {
                        errorMsg = midlet.setTheme((byte) 0);
                        list.set(nightModeToggleIndex, midlet.lang.setupMenuItems[nightModeToggleIndex], midlet.checkOffImage);
                    }
                    if (errorMsg != null) {
                        midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(errorMsg).toString(), 1, list);
                    }
                    break;
                case 7:
                    String dbError = null;
                    // The backlight timer (mode 1) and device control (mode 2) share one setting, so turning
                    // one on turns the other off. A press on an active item sets the mode to 0.
                    if (midlet.getBacklightMode() == 1) {
                        // Turning off the active timer mode stores 0 and stops the timer, with no
                        // new timer created.
                        dbError = midlet.saveBacklightMode((byte) 0);
                        backlightTimer.stopTimer();
                    } else {
                        if (midlet.getBacklightMode() == 2) {
                            // Switching from device-control mode stops that timer before the new
                            // one replaces it, so only one runs.
                            backlightTimer.stopTimer();
                        }
                        dbError = midlet.saveBacklightMode((byte) 1);
                        // A fresh timer is built because the old instance has been stopped.
                        this.backlightTimer = new BacklightTimer(this);
                    }
                    if (dbError != null) {
                        midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(dbError).toString(), 1, list);
                    }
                    // Both backlight items are redrawn because changing one mode can clear the
                    // other.
                    updateToggles();
                    break;
                case 8:
                    String rmsError = null;
                    if (midlet.getNoSignalBackground() == 0) {
                        rmsError = midlet.saveNoSignalBackground((byte) 1);
                        list.set(backgroundToggleIndex, midlet.lang.setupMenuItems[backgroundToggleIndex], midlet.checkOnImage);
                    } else if (midlet.getNoSignalBackground() == 1) {
                        rmsError = midlet.saveNoSignalBackground((byte) 0);
                        list.set(backgroundToggleIndex, midlet.lang.setupMenuItems[backgroundToggleIndex], midlet.checkOffImage);
                    }
                    if (rmsError != null) {
                        midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(rmsError).toString(), 1, list);
                    }
                    break;
                case 9:
                    String rmcError = null;
                    if (midlet.getSortLists() == 0) {
                        rmcError = midlet.saveSortLists((byte) 1);
                        list.set(sortToggleIndex, midlet.lang.setupMenuItems[sortToggleIndex], midlet.checkOnImage);
                    } else if (midlet.getSortLists() == 1) {
                        rmcError = midlet.saveSortLists((byte) 0);
                        list.set(sortToggleIndex, midlet.lang.setupMenuItems[sortToggleIndex], midlet.checkOffImage);
                    }
                    if (rmcError != null) {
                        midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(rmcError).toString(), 1, list);
                    }
                    break;
                case 10:
                    String sleepError = null;
                    if (midlet.getBacklightMode() == 2) {
                        // Same scheme as case 7 with the modes swapped: 2 turns off to 0, anything
                        // else becomes 2.
                        sleepError = midlet.saveBacklightMode((byte) 0);
                        backlightTimer.stopTimer();
                    } else {
                        if (midlet.getBacklightMode() == 1) {
                            backlightTimer.stopTimer();
                        }
                        sleepError = midlet.saveBacklightMode((byte) 2);
                        this.backlightTimer = new BacklightTimer(this);
                    }
                    if (sleepError != null) {
                        midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(sleepError).toString(), 1, list);
                    }
                    updateToggles();
                    break;
            }

            // --- CONNECT BUTTON (select Bluetooth device) ---
        } else if (command == connectCommand) {
            // An empty list, reached when removeLastDevice dropped the placeholder, leaves nothing
            // to choose.
            if (deviceList.size() > 0) {
                BtDeviceInfo device;

                // The placeholder entry is not a device, so choosing it is ignored.
                if (!deviceList.getString(deviceList.getSelectedIndex()).equals(midlet.lang.searchingMessage)) {
                    // Removing Connect first stops a second selection while the chosen device is
                    // being set.
                    deviceList.removeCommand(connectCommand);
                    // The list position is used as the scanner's device index, which holds because
                    // appendDevice adds names in discovery order and the placeholder stays last.
                    device = deviceSearch.selectDevice(deviceList.getSelectedIndex());
                    // The scan is stopped once a device is picked.
                    deviceSearch.cancel();
                    midlet.setDevice(device);
                    midlet.showCurrentDevice();
                }
            }
        } else if (command == saveCommand) {
            // Removed so the same values cannot be submitted twice while the thread runs.
            inputForm.removeCommand(saveCommand);
            workMode = 2;
            t = new Thread(this);
            t.start();

        } else if (command == okCommand4) {
            // Choice index 0 is stored as mode 1, matching the mode - 1 used when the form was
            // opened.
            String error = midlet.saveAutostartMode((byte) (choiceGroup.getSelectedIndex() + 1));
            if (error == null) {
                // The field is updated only after a successful save, so a reopened form shows the
                // stored value.
                mode = (byte) (choiceGroup.getSelectedIndex() + 1);
                show();
            } else {
                midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(error).toString(), 1, list);
            }
        } else if (command == applyCommand) {
            String error = midlet.saveAutosave((byte) choiceGroup.getSelectedIndex());
            if (error == null) {
                show();
            } else {
                midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(error).toString(), 1, list);
            }
        } else if (command == confirmCommand) {
            String error = midlet.saveLengthUnit((byte) choiceGroup.getSelectedIndex());
            if (error == null) {
                show();
            } else {
                midlet.showAlert(midlet.lang.errorTitle, new StringBuffer().append(midlet.lang.savingDataFailedMessage).append("\n").append(error).toString(), 1, list);
            }
            // --- BACK / CANCEL (sub-screens) ---
        } else if (command == backCommand4 || command == cancelCommand) {
            if (command == backCommand4) {
                // Only the device list carries backCommand4, so the scan is cancelled only when
                // leaving that list; cancelCommand comes from the account form.
                deviceSearch.cancel();
            }
            show();
        }

        // --- Cancel a running background request ---
        if (command == extraCommand) {
            defaultIndex++;
            show();
        }
    }

    /** Refresh the visual feedback images on toggle items. */
    private void updateToggles() {
        // Units 1 is backlightTimer on. Units 2 counts only where DeviceControl exists. Otherwise, and
        // for 0, both are shown off.
        if (midlet.getBacklightMode() == 1) {
            // Mode 1 means the backlight timer item is on and the device-control item, if present,
            // is off.
            list.set(backlightToggleIndex, midlet.lang.setupMenuItems[backlightToggleIndex], midlet.checkOnImage);
            if (deviceControlIndex >= 0) {
                list.set(deviceControlIndex, midlet.lang.setupMenuItems[deviceControlIndex], midlet.checkOffImage);
            }
        } else if (midlet.getBacklightMode() == 2 && deviceControlIndex >= 0) {
            // Mode 2 is shown as on only when the device-control item exists; otherwise it falls
            // to the all-off branch.
            list.set(backlightToggleIndex, midlet.lang.setupMenuItems[backlightToggleIndex], midlet.checkOffImage);
            list.set(deviceControlIndex, midlet.lang.setupMenuItems[deviceControlIndex], midlet.checkOnImage);
        } else {
            list.set(backlightToggleIndex, midlet.lang.setupMenuItems[backlightToggleIndex], midlet.checkOffImage);
            if (deviceControlIndex >= 0) {
                list.set(deviceControlIndex, midlet.lang.setupMenuItems[deviceControlIndex], midlet.checkOffImage);
            }
        }
    }

    // ==================== Bluetooth callbacks ====================

    /**
     * Called by the device scanner when device discovery is complete.
     * @param success true if the device list can be shown
     */
    public void onDeviceSearchDone(boolean success) {
        // On success the collected list is shown with this screen as listener so Connect and Back
        // reach commandAction.
        if (success) {
            deviceList.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(deviceList);
        } else {
            showAlert(midlet.lang.bluetoothErrorTitle, midlet.lang.bluetoothCannotStartMessage);
        }
    }

    /**
     * Show an alert on behalf of the Bluetooth subsystem through the MIDlet.
     */
    public void showAlert(String title, String text) {
        // Routed through the MIDlet's error display rather than the screen's own alert helper.
        midlet.showError(title, text);
    }

    /**
     * Append a discovered device to the device list and re-append
     * the placeholder item after it.
     */
    public void appendDevice(String deviceName) {
        // The guard skips the update when the list is empty; otherwise the placeholder slot takes
        // the name and a new placeholder is added, so ["Searching"] becomes ["Receiver A",
        // "Searching"].
        if (deviceList.size() > 0) {
            deviceList.set(deviceList.size() - 1, deviceName, null);
            deviceList.append(midlet.lang.searchingMessage, null);
        }
    }

    /** Remove the last item from the device list (the placeholder). */
    public void removeLastDevice() {
        if (deviceList.size() > 0) {
            // Called at the end of a scan to drop the trailing placeholder.
            deviceList.delete(deviceList.size() - 1);
        }
    }

    /**
     * Enable device selection: adds the Connect command and sets it as
     * the default select command on the device list.
     */
    public void enableSelect() {
        // Guarded because the scanner may call this before or without a device list being built.
        if (deviceList != null) {
            deviceList.addCommand(connectCommand);
            // Making Connect the select command lets a plain press on an item choose the device.
            deviceList.setSelectCommand(connectCommand);
        }
    }

    /** Stop the backlightTimer timer. */
    public void stopBacklightTimer() {
        // Public so code holding this screen can stop the timer.
        backlightTimer.stopTimer();
    }

    /**
     * Background thread entry point.
     * <p>
     * workMode 1 requests the stored name and password and shows the
     * input form with them; workMode 2 sends the entered values.
     * A change of defaultIndex while a request runs drops its result.
     */
    public void run() {
        // Bumping the counter marks this run as the current request; a later run or a cancel bumps
        // it again.
        defaultIndex++;
        int location = defaultIndex; // token to detect cancellation
        // Appended to the generic failure text so the message shows whether the error came before
        // ("01") or after ("02") the server reply.
        String step  = "01";         // for error location

        try {

            // Show loading progress form
            Form progress = new Form(new StringBuffer().append(midlet.lang.connectingTitle).append("..").toString());
            progress.append(new StringBuffer().append(midlet.lang.connectingToPortalMessage).append("..").toString());
            // extraCommand lets the user cancel; commandAction handles it by changing
            // defaultIndex.
            progress.addCommand(extraCommand);
            progress.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(progress);

            if (workMode == 1) {
                // ── MODE 1: Fetch stored values and show form ──
                inputForm = new Form(midlet.lang.portalProfileTitle);
                nameField = new TextField(new StringBuffer().append(midlet.lang.loginLabel).append(": ").toString(), "", 10, TextField.ANY);
                passwordField = new TextField(new StringBuffer().append(midlet.lang.passwordLabel).append(": ").toString(), "", 10, TextField.ANY);
                saveCommand = new Command(midlet.lang.saveCommand, Command.SCREEN, 1);
                inputForm.append(nameField);
                inputForm.append(passwordField);
                inputForm.addCommand(saveCommand);
                inputForm.addCommand(cancelCommand);

                byte[] reply = ServerClient.sendRequest((byte) 11,
                    subtitleText, titleText, secondText, firstText, null, null);
                if (defaultIndex != location) return; // cancelled

                step = "02";
                // A reply whose first byte is zero is treated as "nothing stored" and keeps both
                // fields empty, including a 100-byte reply with an empty name.
                if (reply.length > 1 && reply[0] == 0) {
                    // Nothing stored — leave fields empty
                } else if (reply.length == 100) {
                    // Full 100-byte response: name from byte 0, password from byte 50
                    for (int i = 0; i < reply.length; i++) {
                        if (reply[i] == 0) {
                            byte[] n = new byte[i]; System.arraycopy(reply, 0, n, 0, i);
                            nameField.setString(new String(n)); break;
                        }
                    }
                    // The password starts at byte 50 and ends at the next zero byte.
                    for (int i = 50; i < reply.length; i++) {
                        if (reply[i] == 0) {
                            byte[] p = new byte[i - 50]; System.arraycopy(reply, 50, p, 0, i - 50);
                            passwordField.setString(new String(p)); break;
                        }
                    }
                } else {
                    // Any other reply is read as UTF-8 text; "ERR:" plus one more character are
                    // cut off, so "ERR: bad login" shows "bad login".
                    String resp = GpsFileUtils.decodeUtf8(reply);
                    String msg = new StringBuffer().append(": ").append(resp).toString();
                    if (resp.startsWith("ERR:") && resp.length() > 5) msg = new StringBuffer().append(": ").append(resp.substring(5, resp.length())).toString();
                    showError(new StringBuffer().append(midlet.lang.operationFailedMessage).append(msg).toString(), (Exception) null);
                    return;
                }
                // Reached only after the fields are filled; an error reply returns before the form
                // is shown.
                inputForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(inputForm);

            } else if (workMode == 2) {
                // ── MODE 2: Submit entered values ──
                byte[] reply = ServerClient.sendRequest((byte) 12,
                    subtitleText, titleText, secondText, firstText,
                    nameField.getString().trim(), passwordField.getString().trim().getBytes());
                // Name and password are trimmed; a reply starting with "OK" counts as success and
                // anything else is shown as an error, using the same "ERR:" trimming as the fetch.
                if (defaultIndex != location) return; // cancelled

                step = "02";
                String result = GpsFileUtils.decodeUtf8(reply);
                if (result.startsWith("OK")) {
                    showAlert(midlet.lang.okTitle, midlet.lang.operationSucceededMessage, 2);
                } else {
                    String msg = new StringBuffer().append(": ").append(result).toString();
                    if (result.startsWith("ERR:") && result.length() > 5) msg = new StringBuffer().append(": ").append(result.substring(5, result.length())).toString();
                    showError(new StringBuffer().append(midlet.lang.operationFailedMessage).append(msg).toString(), (Exception) null);
                }
            }
        } catch (Exception e) {
            // An exception from a request that was cancelled or replaced is dropped silently.
            if (defaultIndex != location) return; // superseded
            showError(new StringBuffer().append(midlet.lang.operationFailedMessage).append(" ").append(step).toString(), e);
        }
    }

}
