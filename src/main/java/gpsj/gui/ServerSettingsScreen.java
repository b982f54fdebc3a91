/*
 * Menu of map operations on mapCanvas.mapHost: downloading a map by activation key, activating a
 * stored map, deleting one, clearing all, and searching points of interest by name. commandAction
 * dispatches on the command object and opens forms or lists. The download and the search run in
 * run on a worker thread chosen by state, while a second thread polls mapHost.progress into
 * statusItem every 100 ms until busy is cleared. Search results and stored map names share
 * trackList.
 */
package gpsj.gui;

import gps.display.MapCanvas;
import gpsj.btgps.GpsData;
import gpsj.dane.GeoMath;
import gpsj.dane.GpsFileUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ServerSettingsScreen implements CommandListener, Runnable {
	/**
	 * 0 means no job, 1 a map download and 2 a search. It must be set before startStatusUpdates,
	 * since both run and the poller read it to pick their job.
	 */
	private int state = 0;
	private Thread worker;
	private MapCanvas mapCanvas = null;
	public PointListScreen owner;
	private Command backCommand = null;
	private List serverList = null;
	private Command okCommand = null;
	private Command cancelCommand = null;
	private Command confirmCommand = null;
	private Command closeCommand = null;
	private Command selectServerCommand = null;
	private Command openCommand = null;
	private Command resetCommand = null;
	private Command cancelFormCommand = null;
	private Command okFormCommand = null;
	private Command cancelTrackCommand = null;
	private Command startCommand = null;
	private Command discardCommand = null;
	private Command showTrackCommand = null;
	private List trackList = null;
	private Form form = null;
	private TextField input = null;
	private StringItem statusItem = null;
	/**
	 * Read by the UI, worker and poller threads. It blocks new downloads or searches, turns
	 * discard and close into cancel actions, and ends the poller loop when cleared.
	 */
	private volatile boolean busy = false;

	public ServerSettingsScreen(PointListScreen owner, MapCanvas mapCanvas) {
		this.owner = owner;
		this.mapCanvas = mapCanvas;
		buildCommands();
	}

	private void buildCommands() {
		cancelCommand = new Command(owner.manager.midlet.lang.backCommand, 2, 1);
		confirmCommand = new Command(owner.manager.midlet.lang.downloadCommand, 4, 1);
		closeCommand = new Command(owner.manager.midlet.lang.backCommand, 2, 1);
		selectServerCommand = new Command(owner.manager.midlet.lang.activateCommand, 4, 1);
		openCommand = new Command(owner.manager.midlet.lang.removeCommand, 4, 1);
		resetCommand = new Command(owner.manager.midlet.lang.removeCommand, 4, 1);
		startCommand = new Command(owner.manager.midlet.lang.searchCommand, 4, 1);
		discardCommand = new Command(owner.manager.midlet.lang.backCommand, 2, 1);
		showTrackCommand = new Command(owner.manager.midlet.lang.goToCommand, 4, 1);
		serverList = new List(owner.manager.midlet.lang.manageMapsTitle, 3, owner.manager.midlet.lang.manageMapsItems, null);
		okCommand = new Command(owner.manager.midlet.lang.okCommand, 4, 1);
		backCommand = new Command(owner.manager.midlet.lang.backCommand, 2, 1);
		serverList.addCommand(okCommand);
		serverList.addCommand(backCommand);
		serverList.setSelectCommand(okCommand);
	}

	public final void show() {
		serverList.setCommandListener(this);
		Display.getDisplay(owner.manager.midlet).setCurrent(serverList);
	}

	/**
	 * A null error shows only the generic failure text; otherwise the exception summary is
	 * appended. serverList is passed on to showAlert.
	 */
	private void showError(Exception error) {
		if (error == null) {
			owner.manager.midlet.showAlert(owner.manager.midlet.lang.errorTitle, owner.manager.midlet.lang.operationFailedMessage, 1, serverList);
		} else {
			owner.manager.midlet.showAlert(owner.manager.midlet.lang.errorTitle,
					owner.manager.midlet.lang.operationFailedMessage
							+ "\n"
							+ owner.manager.midlet.lang.errorTitle
							+ ": "
							+ GpsFileUtils.exceptionSummary(error),
					1, serverList);
		}
	}

	/**
	 * With rebuild false, the names, title and command are ignored and the already built trackList
	 * is shown again with this object as its listener; the search results rely on this.
	 */
	private void showServerList(boolean rebuild, String[] names, String title, Command selectCommand) {
		if (rebuild) {
			trackList = new List(title, 3);

			// only the first entry matching the current selection gets the marked icon
			boolean markedCurrent = false;
			for (int i = 0; i < names.length; ++i) {
				// Only the first name equal to the active map's key gets the on image, so with
				// duplicate names only one entry is marked.
				if (markedCurrent == false && names[i].equals(mapCanvas.mapHost.getKey())) {
					trackList.append(names[i], owner.manager.midlet.radioOnImage);
					markedCurrent = true;
				} else {
					trackList.append(names[i], owner.manager.midlet.radioOffImage);
				}
			}
			trackList.addCommand(cancelCommand);
			// The select command is added only to a non-empty list, so it never fires with no
			// entry selected.
			if (trackList.size() > 0) {
				trackList.addCommand(selectCommand);
				trackList.setSelectCommand(selectCommand);
			}
		}
		trackList.setCommandListener(this);
		Display.getDisplay(owner.manager.midlet).setCurrent(trackList);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			owner.show();
		} else if (command == okCommand) {
			// Position 0 opens the key form, 1 the activate list, 2 the delete list, 3 the
			// clear-all confirmation and 4 the search form.
			switch (serverList.getSelectedIndex()) {
			case 0:
				// While a job runs no second form is opened, because both jobs share form, input
				// and statusItem.
				if (busy) {
					return;
				}
				form = new Form(owner.manager.midlet.lang.downloadTitle);
				// The activation key field takes at most 6 characters.
				input = new TextField(owner.manager.midlet.lang.enterActivationKeyPrompt + ": ", "", 6, 0);
				form.append(input);
				form.addCommand(confirmCommand);
				form.addCommand(closeCommand);
				form.setCommandListener(this);
				Display.getDisplay(owner.manager.midlet).setCurrent(form);
				break;
			case 1:
				try {
					String[] names = mapCanvas.mapHost.listMaps();
					if (names == null) {
						showError(null);
						return;
					}
					showServerList(true, names, owner.manager.midlet.lang.activateTitle, selectServerCommand);
				} catch (Exception e) {
					showError(e);
				}
				break;
			case 2:
				try {
					String[] names = mapCanvas.mapHost.listMaps();
					if (names == null) {
						showError(null);
						return;
					}
					showServerList(true, names, owner.manager.midlet.lang.removeProfileLabel, openCommand);
				} catch (Exception e) {
					showError(e);
				}
				break;
			case 3:
				// resetCommand and cancelFormCommand are recreated with the yes and no labels each
				// time this confirmation opens, replacing the ones from buildCommands.
				resetCommand = new Command(owner.manager.midlet.lang.yesCommand, 4, 1);
				cancelFormCommand = new Command(owner.manager.midlet.lang.noCommand, 2, 2);
				form = new Form(owner.manager.midlet.lang.manageMapsItems[3]);
				form.append(owner.manager.midlet.lang.areYouSureMessage);
				form.addCommand(resetCommand);
				form.addCommand(cancelFormCommand);
				form.setCommandListener(this);
				Display.getDisplay(owner.manager.midlet).setCurrent(form);
				break;
			case 4:
				if (busy) {
					return;
				}
				form = new Form(owner.manager.midlet.lang.searchTitle);
				input = new TextField(owner.manager.midlet.lang.enterPoiNamePrompt + ": ", "", 20, 0);
				form.append(input);
				form.addCommand(startCommand);
				form.addCommand(discardCommand);
				form.setCommandListener(this);
				Display.getDisplay(owner.manager.midlet).setCurrent(form);
				break;
			}
		} else if (command == confirmCommand) {
			if (input.getString().length() > 0) {
				// Removing the command stops the job from being started twice from the same form;
				// an empty key does nothing.
				form.removeCommand(confirmCommand);
				statusItem = new StringItem(owner.manager.midlet.lang.statusLabel + ": ", "");
				form.append(statusItem);
				state = 1;
				startStatusUpdates();
			}
		} else if (command == selectServerCommand) {
			String selectedName = trackList.getString(trackList.getSelectedIndex());
			try {
				// Activation passes true, then the map is recentered on the GPS position and the
				// manager switches to screen 3.
				mapCanvas.mapHost.activate(selectedName, true);
				mapCanvas.recenterOnGps();
				owner.manager.showScreen(3);
			} catch (Exception e) {
				showError(e);
			}
		} else if (command == openCommand) {
			okFormCommand = new Command(owner.manager.midlet.lang.yesCommand, 4, 1);
			cancelTrackCommand = new Command(owner.manager.midlet.lang.noCommand, 2, 2);
			form = new Form(owner.manager.midlet.lang.removeProfileLabel + " "
					+ trackList.getString(trackList.getSelectedIndex()));
			form.append(owner.manager.midlet.lang.areYouSureMessage);
			form.addCommand(okFormCommand);
			form.addCommand(cancelTrackCommand);
			form.setCommandListener(this);
			Display.getDisplay(owner.manager.midlet).setCurrent(form);
		} else if (command == okFormCommand) {
			String selectedName = trackList.getString(trackList.getSelectedIndex());
			try {
				mapCanvas.mapHost.deleteMap(selectedName);
				show();
			} catch (Exception e) {
				showError(e);
			}
		} else if (command == cancelTrackCommand) {
			// Answering no to a deletion returns to a freshly listed delete screen rather than to
			// the menu.
			try {
				String[] names = mapCanvas.mapHost.listMaps();
				if (names == null) {
					showError(null);
					return;
				}
				showServerList(true, names, owner.manager.midlet.lang.removeProfileLabel, openCommand);
			} catch (Exception e) {
				showError(e);
			}
		} else if (command == resetCommand) {
			try {
				mapCanvas.mapHost.clearAll();
				show();
			} catch (Exception e) {
				showError(e);
			}
		} else if (command == startCommand) {
			if (input.getString().length() > 0) {
				form.removeCommand(startCommand);
				statusItem = new StringItem(owner.manager.midlet.lang.statusLabel + ": ", "");
				form.append(statusItem);
				state = 2;
				startStatusUpdates();
			}
		} else if (command == showTrackCommand) {
			int index = trackList.getSelectedIndex();
			// The selected position indexes the search result arrays, and the ys entry is passed
			// before the xs entry.
			mapCanvas.centerOn(mapCanvas.mapHost.ys[index], mapCanvas.mapHost.xs[index]);
			owner.manager.showScreen(3);
		} else if (command == cancelCommand || command == cancelFormCommand) {
			show();
		} else if (command == discardCommand) {
			// During a search, discard cancels it and is removed until the worker adds it back
			// after an error; otherwise it returns to the menu.
			if (busy) {
				mapCanvas.mapHost.cancel();
				form.removeCommand(discardCommand);
			} else {
				show();
			}
		} else if (command == closeCommand) {
			// closeCommand plays the same part for a download, stopping it through stopLoading.
			if (busy) {
				mapCanvas.mapHost.stopLoading();
				form.removeCommand(closeCommand);
			} else {
				show();
			}
		}
	}

	/**
	 * Runs on the worker thread started by startStatusUpdates, with state picking the job. Each
	 * job clears busy when mapHost returns or throws, which also stops the poller.
	 */
	public final void run() {
		if (state == 1) {
			try {
				String code = input.getString();
				busy = true;
				mapCanvas.mapHost.loadMap2(code);
				busy = false;
				// When isLoaded returns false, the map screen is shown, recentered on GPS; when it
				// returns true, the menu is shown again.
				if (!mapCanvas.mapHost.isLoaded()) {
					mapCanvas.recenterOnGps();
					owner.manager.showScreen(3);
				} else {
					show();
				}
			} catch (Exception e) {
				// On failure busy is cleared, closeCommand is put back so the form can be left,
				// and the status line shows the error summary.
				busy = false;
				form.addCommand(closeCommand);
				statusItem.setText(
						owner.manager.midlet.lang.errorTitle + ": " + GpsFileUtils.exceptionSummary(e));
			}
		}

		if (state == 2) {
			try {
				String query = input.getString();
				busy = true;
				// The query goes to mapHost as UTF-8 bytes; the loops below read the first count
				// entries of names, types, xs and ys.
				int count = mapCanvas.mapHost.searchByName(GpsFileUtils.encodeUtf8(query));
				busy = false;
				if (count > 0) {
					GpsData position = mapCanvas.gps.getData();
					trackList = new List(owner.manager.midlet.lang.searchResultsTitle, 3);
					trackList.addCommand(cancelCommand);

					// without a position fix no distances are shown
					if (position.latitude == 0.0f
							|| position.longitude == 0.0f) {
						for (int i = 0; i < count; ++i) {
							// Types 0 to 30 index cityIcons. Other types, or a missing icon, get
							// no image.
							if (mapCanvas.mapHost.types[i] >= 0
									&& mapCanvas.mapHost.types[i] < mapCanvas.cityIcons.length) {
								if (mapCanvas.cityIcons[mapCanvas.mapHost.types[i]] != null) {
									trackList.append(mapCanvas.mapHost.names[i],
											mapCanvas.cityIcons[mapCanvas.mapHost.types[i]]);
								} else {
									trackList.append(mapCanvas.mapHost.names[i], null);
								}
							} else {
								trackList.append(mapCanvas.mapHost.names[i], null);
							}
						}
					} else {
						for (int i = 0; i < count; ++i) {
							float km = GeoMath.distance(
									position.latitude,
									position.longitude,
									mapCanvas.mapHost.ys[i],
									mapCanvas.mapHost.xs[i]);
							// Truncates to three decimals: 12.34567 km becomes 12345.67, then
							// 12345, then 12.345.
							float roundedKm = (int) (km * 1000.0f) / 1000.0f;
							if (mapCanvas.mapHost.types[i] >= 0
									&& mapCanvas.mapHost.types[i] < mapCanvas.cityIcons.length) {
								if (mapCanvas.cityIcons[mapCanvas.mapHost.types[i]] != null) {
									trackList.append(
											mapCanvas.mapHost.names[i] + " , " + roundedKm + " km",
											mapCanvas.cityIcons[mapCanvas.mapHost.types[i]]);
								} else {
									trackList.append(
											mapCanvas.mapHost.names[i] + " , " + roundedKm + " km", null);
								}
							} else {
								trackList.append(
										mapCanvas.mapHost.names[i] + " , " + roundedKm + " km", null);
							}
						}
					}
					trackList.addCommand(showTrackCommand);
					trackList.setSelectCommand(showTrackCommand);
					showServerList(false, null, null, null);
				} else {
					// When there are no results the menu returns, with no message shown.
					show();
				}
				return;
			} catch (Exception e) {
				busy = false;
				form.addCommand(discardCommand);
				statusItem.setText(
						owner.manager.midlet.lang.errorTitle + ": " + GpsFileUtils.exceptionSummary(e));
				return;
			}
		}
	}

	/**
	 * Starts the worker running run and an anonymous poller thread. The poller remembers the last
	 * progress it showed, starting at -1 so any other first value is shown. It rewrites the status
	 * text only when mapHost.progress changes, using the loading label for state 1 and the
	 * searching label for state 2.
	 */
	private void startStatusUpdates() {
		// set before either thread starts, so the poller cannot see it still clear
		busy = true;
		worker = new Thread(this);
		worker.start();
		// polls the progress while the worker is busy
		new Thread(new Runnable() {
			private final ServerSettingsScreen screen;

			{
				screen = ServerSettingsScreen.this;
			}
			public final void run() {
				byte lastProgress = -1;
				// state is read at the start; a poller started with any other state does nothing.
				if (getState(screen) == 1) {
					while (isBusy(screen)) {
						if (getMapCanvas(screen).mapHost.progress != lastProgress) {
							getStatusItem(screen).setText(
									screen.owner.manager.midlet.lang.loadingTitle + " " +
											getMapCanvas(screen).mapHost.progress + "%");
							lastProgress = getMapCanvas(screen).mapHost.progress;
						}

						synchronized (this) {
							try {
								// Nothing notifies the poller's own monitor, so this wait works as
								// a 100 ms pause between checks.
								wait(100L);
							} catch (InterruptedException ignored) {
							}
						}
					}
				} else if (getState(screen) == 2) {
					while (isBusy(screen)) {
						if (getMapCanvas(screen).mapHost.progress != lastProgress) {
							getStatusItem(screen).setText(
									screen.owner.manager.midlet.lang.searchingMessage + " " +
											getMapCanvas(screen).mapHost.progress + "%");
							lastProgress = getMapCanvas(screen).mapHost.progress;
						}

						synchronized (this) {
							try {
								wait(100L);
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
			}
		}).start();
	}

	/**
	 * These static accessors give the anonymous poller access to the private fields.
	 */
	static int getState(ServerSettingsScreen screen) {
		return screen.state;
	}

	static boolean isBusy(ServerSettingsScreen screen) {
		return screen.busy;
	}

	static MapCanvas getMapCanvas(ServerSettingsScreen screen) {
		return screen.mapCanvas;
	}

	static StringItem getStatusItem(ServerSettingsScreen screen) {
		return screen.statusItem;
	}
}
