/*
 * Base list screen for a GPSMIDlet that builds its lists, forms and commands on demand. setUpList
 * creates the main list and its commands, and show runs the initCommands hook before BaseScreen's
 * show. Each of the other helpers builds one list or form, registers this object as its listener
 * and makes it current. importData, exportData and initCommands have empty bodies here.
 */
package gpsj.gui;

import gps.display.GPSMIDlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class ListScreen extends BaseScreen {
  protected int selectedIndex = 0;
  protected List mainList = null;
  protected Command okCommand2 = null;
  protected Command backCommand2 = null;
  protected List secondList = null;
  protected Command editCommand = null;
  protected Command cancelCommand2 = null;
  protected List popupList = null;
  protected Command addCommand = null;
  protected Command deleteCommand = null;
  protected Command refreshCommand = null;
  protected List thirdList = null;
  protected Command infoCommand = null;
  protected int pageIndex = 0;
  protected Form infoForm = null;
  protected Command saveCommand = null;
  protected Command discardCommand = null;
  protected Form inputForm = null;
  protected TextField textField = null;
  protected Command submitCommand = null;
  protected Vector items = null;

  public ListScreen(GPSMIDlet app) {
    super(app);
  }

  /**
   * title goes to initList, while mainList itself gets an empty title. backCommand2 is created
   * only here and showTextInputScreen adds it, so this method must run first.
   */
  protected final void setUpList(String title, String[] items) {
    super.initList(title, null, null);

    okCommand2 = new Command(midlet.lang.okCommand, 4, 1);
    backCommand2 = new Command(midlet.lang.backCommand, 2, 1);
    // These commands share the OK label and type, so listeners can tell them apart only by object
    // identity.
    addCommand = new Command(midlet.lang.okCommand, 4, 1);
    deleteCommand = new Command(midlet.lang.okCommand, 4, 1);
    refreshCommand = new Command(midlet.lang.okCommand, 4, 1);
    editCommand = new Command(midlet.lang.okCommand, 4, 1);
    cancelCommand2 = new Command(midlet.lang.okCommand, 4, 1);
    new Command(midlet.lang.okCommand, 4, 1);
    infoCommand = new Command(midlet.lang.downloadCommand, 4, 1);

    mainList = new List("", 3, items, null);
    mainList.addCommand(okCommand2);
    // cancelCommand is inherited from BaseScreen.
    mainList.addCommand(cancelCommand);
    mainList.setSelectCommand(okCommand2);
  }

  public final void show() {
    initCommands();
    super.show();
  }

  public void initCommands() {}

  public void showMainList() {
    mainList.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(mainList);
  }

  /**
   * When canProceed returns true for the access level, message form 3 is shown instead and no list
   * is built. List type 3 is IMPLICIT, so choosing an entry fires the default command.
   */
  protected final void showListScreen(int accessLevel, String title,
          String[] itemLabels, Command defaultCommand, Command backCommand) {
    if (midlet.canProceed(accessLevel)) {
      midlet.showMessageForm(3);
      return;
    }
    popupList = new List(title, 3, itemLabels, null);
    popupList.addCommand(defaultCommand);
    popupList.addCommand(backCommand);
    popupList.setSelectCommand(defaultCommand);
    popupList.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(popupList);
  }

  protected final void showSecondListScreen(int accessLevel, String title,
          String[] itemLabels, Command defaultCommand, Command backCommand) {
    if (midlet.canProceed(accessLevel)) {
      midlet.showMessageForm(3);
      return;
    }
    // Works like showListScreen but stores the list in secondList, so it does not replace
    // popupList.
    secondList = new List(title, 3, itemLabels, null);
    secondList.addCommand(defaultCommand);
    secondList.addCommand(backCommand);
    secondList.setSelectCommand(defaultCommand);
    secondList.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(secondList);
  }

  /**
   * Builds a yes/no confirmation titled with the remove label followed by title; yes is
   * saveCommand and no is discardCommand.
   */
  protected final void showFormScreen(String title) {
    saveCommand = new Command(midlet.lang.yesCommand, 4, 1);
    discardCommand = new Command(midlet.lang.noCommand, 2, 1);
    infoForm = new Form(midlet.lang.removeProfileLabel + " " + title);
    infoForm.append(midlet.lang.areYouSureMessage);
    infoForm.addCommand(saveCommand);
    infoForm.addCommand(discardCommand);
    infoForm.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(infoForm);
  }

  protected final void showTextInputScreen() {
    if (midlet.canProceed(1)) {
      midlet.showMessageForm(3);
      return;
    }
    submitCommand = new Command(midlet.lang.sendCommand, 4, 1);
    // The recipient login may be at most 15 characters, and constraint 0 is TextField.ANY. The
    // access check in this method uses level 1.
    textField = new TextField(midlet.lang.enterRecipientLoginPrompt + ": ", "", 15, 0);
    inputForm = new Form(midlet.lang.sendToTitle);
    inputForm.append(textField);
    inputForm.addCommand(submitCommand);
    inputForm.addCommand(backCommand2);
    inputForm.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(inputForm);
  }

  public void importData(String username, String password,
          InputStream inputStream) throws Exception {}

  public void exportData(String destination, OutputStream outputStream)
          throws Exception {}
}
