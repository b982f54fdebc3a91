/*
 * Builds filled LanguageStrings objects holding the application's user-visible texts, with one
 * static factory per language: englishPack for English and polishPack for Polish. Each factory
 * creates a new instance, assigns its public fields one after another and returns it, so a caller
 * can keep or change the result without affecting later calls. A few messages are composed from
 * fields assigned earlier in the same method, which ties them to assignment order. Menu and choice
 * arrays have matching lengths and entry order in both packs, so an index names the same option in
 * either language.
 */
package strings.jezyk;

/**
 * Holds only static factories and no state. Nothing is cached, so calling a factory twice builds
 * two separate LanguageStrings objects.
 */
public final class LanguagePacks {

    /**
     * Returns the English pack. Most fields are plain literal assignments. The StringBuffer-built
     * messages below read fields set earlier in this method, so moving a base field below its
     * first use would make the append read that field's prior value instead of the English text.
     */
    public static LanguageStrings englishPack() {
        // A fresh object is made on every call, and every assignment below writes into this one
        // instance before it is returned.
        LanguageStrings strings = new LanguageStrings();
        strings.deviceLabel = "GPS device";
        strings.menuTitle = "Menu";
        // Eight entries in display order. The first three read the same as autostartModes below.
        // The Polish pack keeps the same count and order, so positions line up across languages.
        strings.mainMenuItems = new String[]{"GPS information", "Compass", "Map", "Waypoints", "Tracks", "Setup", "About GPS/J", "Close"};
        strings.importLabel = "Import";
        strings.exportAllLabel = "Export all";
        strings.nameLabel = "Name";
        strings.descriptionLabel = "Description";
        strings.waypointsTitle = "Waypoints";
        strings.addNewLabel = "Add new";
        // Five per-waypoint actions. trackOptions uses the same layout (details, an edit entry,
        // delete, export, send to), so both lists share positions 0 to 4 by meaning.
        strings.waypointOptions = new String[]{"Details", "Edit", "Delete", "Export", "Send to ..."};
        strings.waypointLabel = "Waypoint";
        strings.latitudeLabel = "Latitude";
        strings.longitudeLabel = "Longitude";
        strings.altitudeLabel = "Altitude";
        // waypointRecordedLabel and trackRecordedLabel hold equal text in both packs but are
        // separate fields, so either can be reworded without touching the other.
        strings.waypointRecordedLabel = "Recorded";
        strings.showOnMapLabel = "Show on map";
        strings.incorrectParametersMessage = "Incorrect parameters";
        // Built from incorrectParametersMessage, which must already be assigned. The result is
        // "Incorrect parameters.\nPoint not added!", a two-line message split at the \n. The
        // string is fixed at this point, so later changing incorrectParametersMessage on the
        // returned object does not update it.
        strings.pointNotAddedMessage = (new StringBuffer()).append(strings.incorrectParametersMessage).append(".\nPoint not added!").toString();
        strings.pointNotModifiedMessage = (new StringBuffer()).append(strings.incorrectParametersMessage).append(".\nPoint not modified!").toString();
        strings.waypointInUseMessage = "Waypoint in use can't be canceled.\nChange selected waypoint.";
        strings.tracksTitle = "Tracks";
        strings.settingsLabel = "Settings";
        strings.trackOptions = new String[]{"Details", "Change name/description", "Delete", "Export", "Send to ..."};
        strings.trackLabel = "Track";
        strings.lengthLabel = "Length";
        strings.numberOfPointsLabel = "Number of points";
        strings.altitudeIncludedLabel = "Altitude included";
        strings.timestampIncludedLabel = "Timestamp included";
        strings.startedLabel = "Started";
        strings.trackRecordedLabel = "Recorded";
        // The unit, seconds, is given in brackets inside the label text itself.
        strings.waypointIntervalLabel = "Waypoint interval [s]";
        strings.tracksSettingsTitle = "Tracks settings";
        // States the 1-120 second range in the label text only; nothing in this method enforces
        // that range.
        strings.waypointIntervalRangeLabel = "Waypoint interval 1-120 [s]";
        strings.saveAltitudeLabel = "Save altitude";
        strings.saveTimestampLabel = "Save timestamp";
        strings.restartRequiredMessage = "Restart application or clear active track to make the changes applicable!";
        strings.websiteLabel = "GPS/J - http://www.mapsite.example";
        strings.exportWaypointsName = "MyPOIs";
        strings.exportTracksName = "Tracks";
        strings.trackStartLabel = "Start";
        strings.trackEndLabel = "End";
        strings.selectMethodTitle = "Select method";
        // Two transfer methods in a fixed order, filesystem first and Portal second; the Polish
        // array keeps that order.
        strings.transferMethods = new String[]{"Filesystem (JSR-75)", "Portal"};
        strings.selectFormatTitle = "Select format";
        // Three export format labels, each with its file extension in brackets. The Polish pack
        // uses the identical three strings in the same order.
        strings.exportFormats = new String[]{"Excel [csv]", "Google Earth [kml]", "GPS Exchange [gpx]"};
        strings.selectWaypointTitle = "Select waypoint";
        strings.selectTrackTitle = "Select track";
        strings.sendToTitle = "Send to ...";
        strings.enterRecipientLoginPrompt = "Enter recipient login";
        strings.setupTitle = "Setup";
        // Eleven setup entries. The Polish setupMenuItems also has eleven, in the same order.
        strings.setupMenuItems = new String[]{"Select GPS receiver", "Connect/Disconnect", "Autostart", "Autosave", "Unit of length", "Portal profile", "Night mode", "Device backlight", "No GPS signal background", "Sort lists lexicographically", "SE anti-screensaver"};
        strings.selectReceiverPrompt = "Select GPS receiver:";
        strings.searchingMessage = "Searching in progress...";
        strings.connectingTitle = "Connecting";
        strings.disconnectingTitle = "Disconnecting";
        strings.disconnectedTitle = "Disconnected";
        strings.closingTitle = "Closing";
        strings.confirmCloseMessage = "Are you sure you want to close?";
        strings.saveActiveTrackQuestion = "Do you want to save active track?";
        strings.autostartTitle = "Autostart";
        // Three modes that match the first three mainMenuItems entries word for word.
        strings.autostartModes = new String[]{"GPS information", "Compass", "Map"};
        strings.selectAutostartModePrompt = "Select autostart mode: ";
        strings.autosaveTitle = "Autosave";
        strings.trackAutosavePrompt = "Track autosave: ";
        // Three choices, ordered as no autosave, ask on exit, then save on exit; the Polish array
        // keeps this order.
        strings.autosaveModes = new String[]{"No autosave", "Ask on exit", "Save on exit"};
        strings.unitOfLengthTitle = "Unit of length";
        // Two units with kilometre first; the Polish lengthUnits keeps that order.
        strings.lengthUnits = new String[]{"kilometre", "statute mile"};
        strings.selectUnitPrompt = "Select unit:";
        strings.portalProfileTitle = "Portal profile";
        strings.loginLabel = "Login";
        strings.passwordLabel = "Password";
        strings.removeProfileLabel = "Remove";
        strings.areYouSureMessage = "Are you sure?";
        // Command labels, one short text each. Several repeat text found elsewhere, such as
        // menuTitle or importLabel, but they are independent fields.
        strings.menuCommand = "Menu";
        strings.okCommand = "OK";
        strings.backCommand = "Back";
        strings.optionsCommand = "Options";
        strings.saveCommand = "Save";
        strings.selectCommand = "Select";
        strings.connectCommand = "Connect";
        strings.yesCommand = "Yes";
        strings.noCommand = "No";
        strings.downloadCommand = "Download";
        strings.activateCommand = "Activate";
        strings.removeCommand = "Remove";
        strings.searchCommand = "Search";
        strings.importCommand = "Import";
        strings.exploreCommand = "Explore";
        strings.goToCommand = "Go to";
        strings.exitCommand = "Exit";
        strings.sendCommand = "Send";
        strings.errorTitle = "Error";
        strings.bluetoothErrorTitle = "Bluetooth error";
        strings.bluetoothTitle = "Bluetooth";
        strings.okTitle = "OK";
        strings.warningTitle = "Warning";
        // A fixed line of ten dashes, identical in both packs.
        strings.separator = "----------";
        strings.pleaseWaitMessage = "Please wait.";
        // Composed as pleaseWaitMessage plus "\nConnecting to ", giving "Please wait.\nConnecting
        // to " with a trailing space and no target name. connectingToPortalMessage below appends
        // its target to this value.
        strings.connectingToMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nConnecting to ").toString();
        // Same composition as connectingToMessage, also ending in a space with nothing after it.
        strings.disconnectingFromMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nDisconnecting to ").toString();
        strings.disconnectedSuccessfullyMessage = "Disconnected successfuly.";
        strings.noReceiverSelectedMessage = "No selected GPS receiver!";
        strings.connectionInProgressMessage = "Current connection not completed!";
        // Ends in a space and carries no object name, so the sentence is complete only once more
        // text is joined after it.
        strings.cannotConnectToMessage = "Can't connect to ";
        strings.bluetoothCannotStartMessage = "Bluetooth cannot start!";
        strings.bluetoothSearchErrorMessage = "Bluetooth searching error!";
        strings.noBluetoothDevicesMessage = "No Bluetooth devices available.";
        strings.bluetoothSearchCompletedMessage = "Bluetooth searching completed.";
        strings.savingDataFailedMessage = "Saving data failed!";
        strings.operationSucceededMessage = "Operation succeeded!";
        strings.operationFailedMessage = "Operation failed!";
        // Another two-line message led by pleaseWaitMessage, yielding "Please wait.\nCreating
        // output data...".
        strings.creatingOutputMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nCreating output data...").toString();
        strings.exportSuccessfulMessage = "Export successful!";
        // This field prefixes pleaseWaitMessage. readingDataMessage further down holds the bare
        // "Reading data..." text without it.
        strings.readingDataWaitMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nReading data...").toString();
        strings.importFormatErrorMessage = "Import format error!";
        strings.importSuccessfulMessage = "Import successful!";
        strings.fileApiUnsupportedMessage = "File system API (JSR-75) is not supported on this phone!";
        strings.fileSystemUnavailableMessage = "File system is not available!";
        strings.fileLabel = "File";
        strings.existsLabel = "exists!";
        strings.cannotCreateFileMessage = "Can't create file";
        strings.cannotWriteFileMessage = "Can't write file";
        strings.outOfMemoryTitle = "Out of memory";
        strings.notEnoughMemoryMessage = "Not enough memory";
        strings.downloadingTitle = "Downloading";
        strings.downloadingErrorTitle = "Downloading error";
        // Two levels of composition: connectingToMessage already starts with pleaseWaitMessage, so
        // this yields "Please wait.\nConnecting to Portal". It must come after both of those
        // assignments.
        strings.connectingToPortalMessage = (new StringBuffer()).append(strings.connectingToMessage).append("Portal").toString();
        strings.mapOptionsTitle = "Options";
        strings.mapSelectWaypointTitle = "Select waypoint";
        // List placeholder text, separate from the "<NONE>" entry of the display field arrays.
        strings.noneItem = "--- none ---";
        strings.showWwwMapLabel = "Show WWW map";
        // Sixteen display field names in a fixed order, ending with "<NONE>". Index positions
        // match the Polish displayFieldNames entry for entry.
        strings.displayFieldNames = new String[]{"ACCURACY", "BEARING", "COMPASS", "DIST TO NEXT", "ELEVATION", "HEADING", "HEADING (DGR)", "LOCATION DM", "LOCATION DMS", "LOCATION UTM", "POINTER", "SATS", "SPEED", "TIME UTC", "WAYPOINT", "<NONE>"};
        // The same sixteen names as displayFieldNames in alphabetical order, with "<NONE>" kept
        // last. By plain character code its leading '<' would sort it first. In English the
        // alphabetical order equals the unsorted one, so both arrays read the same, but they are
        // separate array objects, so changing one leaves the other as it is.
        strings.sortedDisplayFieldNames = new String[]{"ACCURACY", "BEARING", "COMPASS", "DIST TO NEXT", "ELEVATION", "HEADING", "HEADING (DGR)", "LOCATION DM", "LOCATION DMS", "LOCATION UTM", "POINTER", "SATS", "SPEED", "TIME UTC", "WAYPOINT", "<NONE>"};
        // Six map-screen menu entries, in the same order as the Polish mapMenuItems.
        strings.mapMenuItems = new String[]{"Add waypoint", "Go to waypoint", "Save track", "Select track", "Clear active track", "Manage maps"};
        strings.mapSelectTrackTitle = "Select track";
        // Marks the active track in a track list, written in the same dashed form as noneItem.
        strings.activeTrackItem = "--- active ---";
        strings.activeWaypointAddedMessage = "Active waypoint added.";
        strings.activeWaypointNotAddedMessage = "Active waypoint not added!";
        strings.selectedWaypointAddedMessage = "Selected waypoint added.";
        strings.selectedWaypointNotAddedMessage = "Selected waypoint not added!";
        strings.activeTrackSavedMessage = "Active track saved.";
        strings.noCurrentTrackMessage = "There is no current track!";
        strings.trackInUseMessage = "Track in use can't be canceled.\nChange selected track.";
        strings.manageMapsTitle = "Manage maps";
        // Five map management entries. The first three carry the same text as downloadCommand,
        // activateCommand and removeCommand.
        strings.manageMapsItems = new String[]{"Download", "Activate", "Remove", "Remove all", "Search POI"};
        strings.statusLabel = "Status";
        strings.downloadTitle = "Download";
        strings.enterActivationKeyPrompt = "Enter activation key";
        strings.loadingTitle = "Loading";
        strings.activateTitle = "Activate";
        strings.searchTitle = "Search";
        strings.enterPoiNamePrompt = "Enter POI name";
        strings.searchResultsTitle = "Search results";
        // Three search result actions, in the same order in both packs.
        strings.searchResultOptions = new String[]{"Download", "Go to waypoint", "Settings"};
        strings.mapSettingsTitle = "Settings";
        strings.downloadOnEnterLabel = "Download when enter";
        strings.showPositionFromLabel = "Show position from";
        // Two position sources, GPS first and map centre second; Polish keeps the same order.
        strings.positionSources = new String[]{"GPS", "Map center"};
        strings.noPositionFixMessage = "No position fix.";
        strings.downloadCanceledMessage = "Download canceled.";
        strings.readingDataMessage = "Reading data...";
        strings.settingUpMapMessage = "Setting up map... ";
        strings.creatingGuiMessage = "Creating GUI...";
        // Three version status messages followed by two license messages. This method only
        // supplies the texts and makes no choice between them.
        strings.trialVersionMessage = "This is a trial version.";
        strings.fullVersionMessage = "This is a full version.";
        strings.testVersionMessage = "This is a test version.";
        strings.licenseErrorMessage = "License error.";
        strings.licenseExpiredMessage = "License expired.";
        strings.aboutTitle = "About GPS/J";
        strings.aboutText = "Up-to-date information can be found on www.mapsite.example.\nYou can ask any question by sending email to: info@mapsite.example.";
        strings.licenseTitle = "License";
        strings.licenseExpiredDetails = "License expired.\nGPS information won't be presented.\nInstall a valid version again!\nAll information is available on www.mapsite.example.";
        strings.fullVersionOnlyMessage = "This option is available in full version.";
        strings.serialNumberLabel = "Serial number";
        strings.filesDamagedMessage = "Application files damaged.";
        // Two-letter language code: "en" here and "pl" in polishPack, matching ISO 639-1 codes.
        strings.langCode = "en";
        strings.fieldChoiceLabel = "Field";
        // Returns the object filled by every assignment above; no field is read back or checked.
        return strings;
    }

    /**
     * Builds the Polish pack, assigning the same fields as englishPack in largely the same order.
     * The composed messages follow the same rule: each base field (incorrectParametersMessage,
     * pleaseWaitMessage, connectingToMessage) is set before its first use.
     */
    public static LanguageStrings polishPack() {
        LanguageStrings strings = new LanguageStrings();
        strings.deviceLabel = "GPS";
        strings.menuTitle = "Menu";
        // Eight entries that match the English mainMenuItems position by position. The first three
        // again equal this pack's autostartModes.
        strings.mainMenuItems = new String[]{"GPS informacje", "Kompas", "Mapka", "Punkty", "Drogi", "Ustawienia", "O aplikacji", "Zamknij"};
        strings.importLabel = "Importuj";
        strings.exportAllLabel = "Eksportuj wszystkie";
        strings.nameLabel = "Nazwa";
        strings.descriptionLabel = "Opis";
        strings.waypointsTitle = "Punkty";
        strings.addNewLabel = "Nowy";
        
        strings.waypointOptions = new String[]{"Szczegóły", "Edytuj", "Usuń", "Eksportuj", "Wyślij do ..."};
        strings.waypointLabel = "Punkt";
        
        
        
        
        strings.latitudeLabel = "Szerokość";
        
        strings.longitudeLabel = "Długość";
        
        strings.altitudeLabel = "Wysokość";
        
        strings.waypointRecordedLabel = "Czas zapisania";
        
        strings.showOnMapLabel = "Pokazuj na mapce";
        
        strings.incorrectParametersMessage = "Złe parametry";
        
        // Yields "Złe parametry.\nPunkt nie został dodany!", built the same way as the English
        // two-line message.
        strings.pointNotAddedMessage = (new StringBuffer()).append(strings.incorrectParametersMessage).append(".\nPunkt nie został dodany!").toString();
        strings.pointNotModifiedMessage = (new StringBuffer()).append(strings.incorrectParametersMessage).append(".\nPunkt nie został zmodyfikowany!").toString();
        strings.waypointInUseMessage = "Aktualnie używany punkt nie może zostać usunięty.\nZmień wybrany punkt.";
        strings.tracksTitle = "Drogi";
        strings.settingsLabel = "Ustawienia";
        // Five entries in the same slots as waypointOptions: details, edit, delete, export, send
        // to.
        strings.trackOptions = new String[]{"Szczegóły", "Zmień nazwę/opis", "Usuń", "Exportuj", "Wyślij do ..."};
        strings.trackLabel = "Droga";
        
        strings.lengthLabel = "Długość";
        
        
        
        strings.numberOfPointsLabel = "Liczba punktów";
        
        strings.altitudeIncludedLabel = "Zawiera wysokość";
        
        strings.timestampIncludedLabel = "Zawiera znacznik czasu";
        
        strings.startedLabel = "Czas rozpoczęcia";
        
        strings.trackRecordedLabel = "Czas zapisania";
        
        strings.waypointIntervalLabel = "Interwał zapisu [s]";
        
        strings.tracksSettingsTitle = "Ustawienia dróg";
        
        strings.waypointIntervalRangeLabel = "Interwał zapisu 1-120 [s]";
        
        strings.saveAltitudeLabel = "Zapis wysokości";
        
        strings.saveTimestampLabel = "Zapis znacznika czasu";
        
        
        strings.restartRequiredMessage = "Zmiany ustawień zostaną uwzględnione po ponownym uruchomieniu aplikacji lub wyczyszczeniu aktualnej drogi";
        strings.websiteLabel = "GPS/J - http://www.mapsite-pl.example";
        
        strings.exportWaypointsName = "Punkty";
        
        strings.exportTracksName = "Drogi";
        
        strings.trackStartLabel = "Początek";
        strings.trackEndLabel = "Koniec";
        strings.selectMethodTitle = "Wybierz metodę";
        strings.transferMethods = new String[]{"System plików (JSR-75)", "Portal"};
        strings.selectFormatTitle = "Wybierz format";
        strings.exportFormats = new String[]{"Excel [csv]", "Google Earth [kml]", "GPS Exchange [gpx]"};
        strings.selectWaypointTitle = "Wybierz punkt";
        strings.selectTrackTitle = "Wybierz drogę";
        strings.sendToTitle = "Wyślij do ...";
        strings.enterRecipientLoginPrompt = "Podaj login odbiorcy";
        strings.setupTitle = "Ustawienia";
        
        // Eleven entries, in the same order as the English setupMenuItems.
        strings.setupMenuItems = new String[]{"Wybierz odbiornik GPS", "Połącz/Rozłącz", "Autostart", "Autozapis", "Jednostka długości", "Konto na Portalu", "Tryb nocny", "Podświetlenie", "Tło braku zasięgu", "Sortuj listy alfabetycznie", "SE anty-wygaszacz"};
        strings.selectReceiverPrompt = "Wybierz odbiornik GPS:";
        strings.searchingMessage = "Wyszukiwanie...";
        strings.connectingTitle = "Łączenie";
        strings.disconnectingTitle = "Rozłączanie";
        strings.disconnectedTitle = "Rozłączono";
        strings.closingTitle = "Zamykanie";
        strings.confirmCloseMessage = "Na pewno chcesz wyjść?";
        strings.saveActiveTrackQuestion = "Chcesz zapisać aktualną drogę?";
        strings.autostartTitle = "Autostart";
        // Equals the first three mainMenuItems texts of this pack.
        strings.autostartModes = new String[]{"GPS informacje", "Kompas", "Mapka"};
        strings.selectAutostartModePrompt = "Wybierz tryb: ";
        strings.autosaveTitle = "Autozapis";
        strings.trackAutosavePrompt = "Autozapis drogi: ";
        strings.autosaveModes = new String[]{"Brak", "Zapytaj przy wyjściu", "Zapisz przy wyjściu"};
        strings.unitOfLengthTitle = "Jednostka długości";
        // Kilometre first and statute mile second, the same order as the English units.
        strings.lengthUnits = new String[]{"kilometr", "mila angielska"};
        strings.selectUnitPrompt = "Wybierz jedostkę:";
        strings.portalProfileTitle = "Konto na Portalu";
        strings.loginLabel = "Login";
        strings.passwordLabel = "Hasło";
        strings.removeProfileLabel = "Usuń";
        strings.areYouSureMessage = "Jesteś pewien?";
        strings.menuCommand = "Menu";
        strings.okCommand = "OK";
        strings.backCommand = "Powrót";
        strings.optionsCommand = "Opcje";
        strings.saveCommand = "Zapisz";
        strings.selectCommand = "Wybierz";
        strings.connectCommand = "Połącz";
        strings.yesCommand = "Tak";
        strings.noCommand = "Nie";
        strings.downloadCommand = "Pobierz";
        strings.activateCommand = "Aktywuj";
        strings.removeCommand = "Usuń";
        strings.searchCommand = "Szukaj";
        strings.importCommand = "Importuj";
        strings.exploreCommand = "Eksploruj";
        strings.goToCommand = "Idź do";
        strings.exitCommand = "Wyjście";
        strings.sendCommand = "Wyślij";
        
        strings.errorTitle = "Błąd";
        strings.bluetoothErrorTitle = "Błąd Bluetooth";
        strings.bluetoothTitle = "Bluetooth";
        strings.okTitle = "OK";
        strings.warningTitle = "Uwaga";
        strings.separator = "----------";
        strings.pleaseWaitMessage = "Proszę czekać.";
        // Gives "Proszę czekać.\nŁączenie z  ". As in the English version,
        // connectingToPortalMessage extends this prefix.
        strings.connectingToMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nŁączenie z  ").toString();
        strings.disconnectingFromMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nRozłączanie z  ").toString();
        strings.disconnectedSuccessfullyMessage = "Rozłączono pomyślnie.";
        strings.noReceiverSelectedMessage = "Brak wybranego odbiornika GPS!";
        strings.connectionInProgressMessage = "Bieżące połączenie trwa!";
        strings.cannotConnectToMessage = "Nie można połączyć z ";
        strings.bluetoothCannotStartMessage = "Bluetooth nie może rozpocząć działania!";
        strings.bluetoothSearchErrorMessage = "Błąd wyszukiwania urządzeń Bluetooth!";
        strings.noBluetoothDevicesMessage = "Brak dostępnych urządzeń Bluetooth.";
        strings.bluetoothSearchCompletedMessage = "Zakończono wyszukiwanie urządzeń Bluetooth.";
        strings.savingDataFailedMessage = "Zapis do pamięci telefonu nie powiódł się!";
        strings.operationSucceededMessage = "Operacja powiodła się!";
        strings.operationFailedMessage = "Operacja nie powiodła się!";
        strings.creatingOutputMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nTworzenie danych wyjściowych...").toString();
        strings.exportSuccessfulMessage = "Eksport zakończony powodzeniem!";
        strings.readingDataWaitMessage = (new StringBuffer()).append(strings.pleaseWaitMessage).append("\nWczytywanie danych...").toString();
        strings.importFormatErrorMessage = "Import nie powiódł się!";
        strings.importSuccessfulMessage = "Import zakończony powodzeniem!";
        strings.fileApiUnsupportedMessage = "Ten telefon nie wspiera API systemu plików (JSR-75)!";
        strings.fileSystemUnavailableMessage = "System plików jest niedostępny!";
        strings.fileLabel = "Plik";
        strings.existsLabel = "istnieje!";
        strings.cannotCreateFileMessage = "Nie można stworzyć pliku";
        strings.cannotWriteFileMessage = "Nie można odczytać pliku";
        strings.outOfMemoryTitle = "Brak pamięci";
        strings.notEnoughMemoryMessage = "Za mało pamięci";
        strings.downloadingTitle = "Pobieranie";
        strings.downloadingErrorTitle = "Błąd pobierania";
        // Builds on connectingToMessage, which already holds pleaseWaitMessage, to yield "Proszę
        // czekać.\nŁączenie z  Portalem". It must stay after both base assignments.
        strings.connectingToPortalMessage = (new StringBuffer()).append(strings.connectingToMessage).append("Portalem").toString();
        strings.mapOptionsTitle = "Opcje";
        strings.mapSelectWaypointTitle = "Wybierz punkt";
        // Placeholder text in the same dashed form used for activeTrackItem.
        strings.noneItem = "--- brak ---";
        strings.showWwwMapLabel = "Pokaż mapę WWW";
        // Sixteen names in the same order as the English displayFieldNames, so an index selects
        // the same field in either language. "<NIC>" takes the final "<NONE>" slot.
        strings.displayFieldNames = new String[]{"DOKŁADNOŚĆ", "NAMIAR", "KOMPAS", "DYST DO PKT", "WYSOKOŚĆ", "KIERUNEK", "KIERUNEK (ST)", "POZYCJA DM", "POZYCJA DMS", "POZYCJA UTM", "WSKAŹNIK", "SATELIT", "PRĘDKOŚĆ", "CZAS UTC", "PUNKT", "<NIC>"};
        // The same sixteen strings as displayFieldNames, rearranged alphabetically with "<NIC>"
        // last. For example, "CZAS UTC" sits at index 13 in displayFieldNames but comes first
        // here. Because the two orders differ, a position in this array does not match the same
        // position there.
        strings.sortedDisplayFieldNames = new String[]{"CZAS UTC", "DOKŁADNOŚĆ", "DYST DO PKT", "KIERUNEK", "KIERUNEK (ST)", "KOMPAS", "NAMIAR", "POZYCJA DM", "POZYCJA DMS", "POZYCJA UTM", "PRĘDKOŚĆ", "PUNKT", "SATELIT", "WSKAŹNIK", "WYSOKOŚĆ", "<NIC>"};
        strings.mapMenuItems = new String[]{"Zapisz punkt", "Idź do punktu", "Zapisz drogę", "Wybór drogi", "Wyczyść aktualną drogę", "Zarządzanie mapami"};
        strings.mapSelectTrackTitle = "Wybór drogi";
        
        // Marks the active track in a list, in the same dashed form as the English "--- active
        // ---".
        strings.activeTrackItem = "--- aktualna ---";
        strings.activeWaypointAddedMessage = "Dodano aktualny punkt.";
        strings.activeWaypointNotAddedMessage = "Nie dodano aktualnego punktu!";
        strings.selectedWaypointAddedMessage = "Dodano wybrany punkt.";
        strings.selectedWaypointNotAddedMessage = "Nie dodano wybranego punktu!";
        strings.activeTrackSavedMessage = "Zapisano aktualną drogę.";
        strings.noCurrentTrackMessage = "Brak aktualnej drogi!";
        strings.trackInUseMessage = "Aktualnie używana droga nie może zostać usunięta.\nZmień wybraną drogę.";
        strings.manageMapsTitle = "Zarządzanie mapami";
        strings.manageMapsItems = new String[]{"Pobierz", "Aktywuj", "Usuń", "Usuń wszystko", "Szukaj punktu"};
        strings.statusLabel = "Status";
        strings.downloadTitle = "Pobierz";
        strings.enterActivationKeyPrompt = "Podaj klucz aktywacyjny";
        strings.loadingTitle = "Pobieranie";
        strings.activateTitle = "Aktywuj";
        strings.searchTitle = "Szukaj";
        strings.enterPoiNamePrompt = "Podaj nazwę punktu";
        strings.searchResultsTitle = "Wyniki wyszukiwania";
        strings.searchResultOptions = new String[]{"Pobierz", "Idź do punktu", "Ustawienia"};
        strings.mapSettingsTitle = "Ustawienia";
        strings.downloadOnEnterLabel = "Pobierz przy wejściu";
        strings.showPositionFromLabel = "Pokaż pozycję z";
        // GPS first and map centre second, the order of the English positionSources.
        strings.positionSources = new String[]{"GPS", "środek mapki"};
        strings.noPositionFixMessage = "Położenie nieznane.";
        strings.downloadCanceledMessage = "Pobieranie anulowano.";
        strings.readingDataMessage = "Wczytywanie danych...";
        strings.settingUpMapMessage = "Konfigurowanie mapy... ";
        strings.creatingGuiMessage = "Tworzenie GUI...";
        // aboutTitle and aboutText come before the version messages here, the reverse of
        // englishPack. The order does not matter, since none of these fields is composed from
        // another.
        strings.aboutTitle = "O aplikacji";
        strings.aboutText = "Aktualne informacje o GPS/J znajdziesz na stronie www.mapsite-pl.example.\nWszelkie pytania należy słać na adres info@mapsite-pl.example.";
        strings.trialVersionMessage = "To jest wersja ewaluacyjna.";
        strings.fullVersionMessage = "To jest pełna wersja.";
        strings.testVersionMessage = "To jest wersja testowa.";
        strings.licenseErrorMessage = "Błąd licencji.";
        strings.licenseExpiredMessage = "Licencja wygasła.";
        strings.licenseTitle = "Licencja";
        strings.licenseExpiredDetails = "Upłynął termin licencji.\nInformacje z systemu GPS nie będą prezentowane.\nZainstaluj ponownie aplikację.\nWszelkie informacje znajdziesz na stronie www.mapsite-pl.example";
        strings.fullVersionOnlyMessage = "Ta opjca jest dostępna w pełnej wersji.";
        strings.serialNumberLabel = "Numer seryjny";
        strings.filesDamagedMessage = "Pliki aplikacji uszkodzone.";
        // Language code "pl", the counterpart of "en" in englishPack.
        strings.langCode = "pl";
        strings.fieldChoiceLabel = "Pole";
        // Returns the filled Polish object. As with englishPack, each call returns a new instance.
        return strings;
    }
}
