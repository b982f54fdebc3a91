/*
 * Lets the user walk the device file system through FileConnection and then either write the
 * host's exported data into a new file in the chosen directory or read a chosen file into the
 * host. startSave and startOpen set mode and start a worker thread, and run then dispatches on the
 * action field to loadDirectory (11) or transferFile (12), so the file I/O stays off the event
 * thread. commandAction either moves through directories with changeDirectory, which reloads on
 * another new thread, or starts the transfer. currentPath, mode, fileName and extension are state
 * shared across these calls, and any listing failure sends the browser back to the root.
 */
package gpsj.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A simple browser that allows to locate a single file in a file system tree.
 */
public final class FileBrowser implements CommandListener, Runnable {

    private List fileList = null;
    private Command saveCommand = null, openCommand = null, selectCommand = null, backCommand = null;

    /**
     * Each icon falls back to null when its resource cannot be loaded, and List.append accepts a
     * null image.
     */
    private Image FILE_ICON, DIR_ICON;
    private String currentPath;
    private ListScreen host;

    /**
     * Decides which of the open or save commands updateList adds and which branch transferFile
     * takes; with 0, neither command is added.
     */
    private int mode = 0; // 1 = zapis, 2 = odczyt
    /**
     * Set just before each worker thread starts, because run reads it to choose between listing a
     * directory (11) and transferring a file (12).
     */
    private int action = 0;
    /**
     * A fresh thread is created for every action, and earlier threads are not joined or stopped.
     */
    private Thread worker;

    /**
     * Used only when saving, where it is appended to currentPath to name the new file; it is
     * cleared after a save or on cancel.
     */
    private String fileName = null;
    private String extension = null;
    // -------------------------------------------

    // Constructor
    public FileBrowser(ListScreen parent) {
        host = parent;
        currentPath = "/";

        try {
            FILE_ICON = Image.createImage("/pliki/obrazki/file.png");
        } catch (IOException e) {
            FILE_ICON = null;
        }

        try {
            DIR_ICON = Image.createImage("/pliki/obrazki/dir.png");
        } catch (IOException e) {
            DIR_ICON = null;
        }

        buildCommands();
    }

    private void buildCommands() {
        // Polecenie "zapisz"
        saveCommand = new Command(host.midlet.lang.saveCommand, Command.OK, 1);

        // Polecenie "otwórz"
        openCommand = new Command(host.midlet.lang.importCommand, Command.OK, 1);

        // Polecenie "wybierz"
        selectCommand = new Command(host.midlet.lang.exploreCommand, Command.OK, 3);

        // Polecenie "anuluj"
        backCommand = new Command(host.midlet.lang.backCommand, Command.BACK, 3);
    }

    /**
     * Must run after each new fileList is built, since loadDirectory replaces the List and the new
     * one has no commands or listener.
     */
    private void updateList() {

        // Pokaż polecenie "otwórz" tylko gdy odczytujemy plik, "zapisz" gdy zapisujemy
        if (mode == 2) {
            fileList.addCommand(openCommand);
        } else if (mode == 1) {
            fileList.addCommand(saveCommand);
        }

        // With selectCommand as the select command, choosing an entry navigates, while the save
        // and open commands act separately.
        fileList.setSelectCommand(selectCommand);
        fileList.addCommand(backCommand);

        fileList.setCommandListener(this);

    }

    // -----------------------------------
    // Metody do odczytywania i zapisywania plików

    // Otwórz okno, aby wybrać katalog i zapisz coś
    public final void startSave(String fileName, String fileExtension) {
        // The save job writes into whichever directory is current when saveCommand is pressed, so
        // fileName and extension are stored here until transferFile needs them.
        mode = 1;
        this.fileName = fileName;
        this.extension = fileExtension;
        action = 11; // wczytanie katalogu
        worker = new Thread(this); // exec
        worker.start();
    }

    // Otwórz okno, aby wybrać nazwę pliku i odczytać.
    public final void startOpen(String fileExtension) {
        // fileName is left as it is because the open path takes the name from the selected list
        // entry.
        mode = 2;
        extension = fileExtension;

        action = 11; // wczytanie katalogu
        worker = new Thread(this); // exec
        worker.start();
    }

    public final void commandAction(Command c, Displayable s) {

        // Sprawdź aktywny element na liście: katalog otwieramy, plik odczytujemy
        String selectedItemName;

        // Anuluj - wyjdź z przeglądarki bez zapisu/odczytu
        if (c == backCommand) {
            // Clearing these makes the next start call set fresh values and leaves no filter
            // behind for a later listing.
            fileName = null;
            extension = null;
            host.show();
            return;
        }

        if (c == selectCommand) {
            selectedItemName = fileList.getString(fileList.getSelectedIndex());

            // Directory entries end in '/' and ".." means parent, so selecting a plain file does
            // nothing under this command.
            if (selectedItemName.endsWith("/") || selectedItemName.equals("..")) {
                changeDirectory(selectedItemName);
            }

            return;
        }

        // Saving uses currentPath and the stored fileName and ignores the highlighted entry.
        if (c == saveCommand) { // we're browsing a dir to save to
            // saving job here
            action = 12;
            worker = new Thread(this); // exec
            worker.start();
            return;
        }

        if (c == openCommand) { // we're browsing a dir to open from
            selectedItemName = fileList.getString(fileList.getSelectedIndex());

            // Only a file entry starts a read; if a directory or ".." is highlighted, the open
            // command does nothing.
            if (!(selectedItemName.endsWith("/") || selectedItemName.equals(".."))) {
                action = 12;
                worker = new Thread(this); // exec
                worker.start();
            }
        }

    }

    /**
     * Runs on the worker thread and reads action at that moment, which is why callers assign
     * action before calling start.
     */
    public final void run() {

        if (action == 11) {
            loadDirectory();
        } else if (action == 12) {
            transferFile();
        }

    }

// Wczytuje listę katalogu i pokazuje ją
    private void loadDirectory() {

        FileConnection curConnection = null;

        Enumeration e;
        String fileName;

        try {
            //List Root Directories
            if ("/".equals(currentPath)) {
                // At the top level only the registry's roots are shown, with no ".." entry and no
                // files.
                e = FileSystemRegistry.listRoots();
                fileList = new List(currentPath, List.IMPLICIT);

                while (e.hasMoreElements()) {
                    fileName = (String) e.nextElement();

                    // Entries without a trailing '/' are not added at the top level.
                    if (fileName.charAt(fileName.length() - 1) == '/') {
                        fileList.append(fileName, DIR_ICON);
                    }
                }
                // List current directory
            } else {
                // Opened read-only, because the connection is used only to enumerate the
                // directory's contents.
                curConnection = (FileConnection) Connector.open("file:///" + currentPath, Connector.READ);
                e = curConnection.list();
                fileList = new List(currentPath, List.IMPLICIT);
                // ".." goes first, so it is index 0 and changeDirectory can climb from any
                // non-root directory.
                fileList.append("..", DIR_ICON);

                while (e.hasMoreElements()) {
                    fileName = (String) e.nextElement();

                    if (fileName.charAt(fileName.length() - 1) == '/') {
                        fileList.append(fileName, DIR_ICON);
                    }
                }

                // list() is called a second time so that all directories are added before any
                // file, giving two groups in the list.
                e = curConnection.list();
                while (e.hasMoreElements()) {
                    fileName = (String) e.nextElement();

                    if (fileName.charAt(fileName.length() - 1) != '/') {
                        if (extension == null) { // wyświetlamy wszystko
                            fileList.append(fileName, FILE_ICON);

                        // tylko dopuszczalne do zaczytania rozszerzenia
                        } else if (fileName.endsWith("." + extension)) {
                            fileList.append(fileName, FILE_ICON);
                        }
                    }
                }
            }

            // Commands are attached before the connection is closed and the list shown, so the
            // user never sees a list without commands.
            updateList();
            // Close file connection
            if (curConnection != null) {
                curConnection.close();
            }
            Display.getDisplay(host.midlet).setCurrent(fileList);

        } catch (Exception e2) {
            // Any exception in the listing lands here, and the connection is closed quietly
            // because a failure on close must not hide the original error.
            try {
                if (curConnection != null) {
                    curConnection.close();
                }
            } catch (Exception e3) {
            }
            // Resetting to the root and dropping the filter means the next listing starts from the
            // registry roots and shows every file type.
            currentPath = "/";
            extension = null;

            host.showError(host.midlet.lang.fileSystemUnavailableMessage, e2);
        }
    }

    /**
     * Computes the new currentPath and then reloads it on a new thread; ".." at the top level is
     * ignored, and a root picked at the top level becomes the whole path.
     */
    private void changeDirectory(String selected) {

        int lastslash;

        if (currentPath.equals("/")) {
            if (selected.equals("..")) {
                return;
            }

            currentPath = selected;
        } else if (selected.equals("..")) {
            // The search starts one character before the trailing slash so that it finds the
            // parent's slash: for "a/b/" (length 4) it searches from index 2, finds '/' at 1 and
            // yields "a/", while for "a/" the search from index 0 finds nothing and the path
            // returns to "/".
            if ((lastslash = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1) {
                currentPath = currentPath.substring(0, lastslash + 1);
            } else {
                currentPath = "/";
            }
        } else {
            // The selected directory name already ends in '/', so appending it keeps currentPath
            // in the trailing-slash form.
            currentPath += selected;
        }

        // Now refresh by existing call loadDirectory() at subthread.
        action = 11;
        // The listing is reloaded on a new worker thread, like the one started by the start calls.
        worker = new Thread(this); // exec
        worker.start();

    }

// Zapis lub odczyt wybranego pliku
    private void transferFile() {

        // Formularz informujący o trwającej operacji
        Form placeForm = new Form(host.midlet.lang.pleaseWaitMessage + "..");

        if (mode == 1) {
            placeForm.append(host.midlet.lang.creatingOutputMessage);
        } else if (mode == 2) {
            placeForm.append(host.midlet.lang.readingDataWaitMessage);
        }

        // The wait form replaces the file list before any I/O starts, so commands on the old list
        // cannot start a second transfer.
        Display.getDisplay(host.midlet).setCurrent(placeForm);

        // Zapisz
        if (mode == 1) {
            // Open connection and output stream
            FileConnection curFile = null;
            OutputStream os = null;

            try {
                // Connector.open without a mode argument opens for read and write, which create
                // and openOutputStream need.
                curFile = (FileConnection) Connector.open("file:///" + currentPath + fileName);

                // Write data to the file
                if (!curFile.exists()) {

                    // The file is created only after the existence check, so a file that is
                    // already there is reported instead of being overwritten.
                    curFile.create();

                    os = curFile.openOutputStream();

                    try {
                        // The host writes its data for the stored extension straight into the
                        // stream; success is reported only if that call returns without throwing.
                        host.exportData(extension, os);
                        host.showAlert(host.midlet.lang.okTitle, host.midlet.lang.exportSuccessfulMessage, 2);
                    } catch (Exception e) {
                        // After a failed export the stream is closed and the partly written file
                        // deleted, and os is nulled so that the shared close below skips it.
                        host.showError(host.midlet.lang.cannotCreateFileMessage + "!", e);
                        try {
                            os.close();
                            os = null;
                        } catch (Exception e2) {
                        }
                        // must delete the file
                        try { // silently
                            // Deletion errors are ignored, so the export error stays the one the
                            // user sees.
                            curFile.delete();
                        } catch (Exception e2) {
                        }
                    } catch (OutOfMemoryError e) {
                        host.showError(host.midlet.lang.outOfMemoryTitle + "\n" + host.midlet.lang.notEnoughMemoryMessage, null);
                        try {
                            os.close();
                            os = null;
                        } catch (Exception e2) {
                        }
                        // must delete the file
                        try { // silently
                            curFile.delete();
                        } catch (Exception e2) {
                        }
                    }

                } else {
                    // An existing file of the same name stops the save with an error message, and
                    // nothing is written.
                    host.showError(host.midlet.lang.fileLabel + " '" + fileName + "' "
                            + host.midlet.lang.existsLabel, null);
                }
            } catch (Exception e) {
                host.showError(host.midlet.lang.cannotCreateFileMessage + " '" + fileName + "'", e);
            }

            // Close file connection and stream
            fileName = null;
            // Cleared whatever the outcome, so every new save must supply its name and extension
            // again through startSave.
            extension = null;

            // The stream and the connection are closed in separate try blocks, so a failure
            // closing one does not skip the other.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                if (curFile != null) {
                    curFile.close();
                }
            } catch (Exception e) {
            }

        // Odczytaj        
        } else if (mode == 2) {
            // Open connection and input stream
            FileConnection curFile = null;
            InputStream is = null;
            // The name is read from whatever entry is highlighted when the worker runs, not from
            // the moment the command was pressed.
            String fName = fileList.getString(fileList.getSelectedIndex());

            // Read the file
            try {
                // The file is opened read-only because it is only read and passed on to the host.
                curFile = (FileConnection) Connector.open("file:///" + currentPath + fName, Connector.READ);
                is = curFile.openInputStream();

                try {
                    host.importData(extension, fName, is);

                    // initCommands runs only after a successful import, before the success alert
                    // is shown.
                    host.initCommands();
                    host.showAlert(host.midlet.lang.okTitle, host.midlet.lang.importSuccessfulMessage, 2);
                } catch (Exception e) {
                    host.showError(host.midlet.lang.importFormatErrorMessage, e);
                } catch (OutOfMemoryError e) {
                    host.showError(host.midlet.lang.outOfMemoryTitle + "\n" + host.midlet.lang.notEnoughMemoryMessage, null);
                }
            } catch (Exception e) {
                host.showError(host.midlet.lang.cannotWriteFileMessage + " '" + fName + "'", e);
            }

            // Close file connection and stream

            extension = null;
            // Streams and connections are closed quietly in the same order as on the save path.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (curFile != null) {
                    curFile.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
