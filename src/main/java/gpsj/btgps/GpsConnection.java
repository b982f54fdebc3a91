/*
 * Keeps a Bluetooth serial link to a GPS receiver and turns its stream into GpsData. connect
 * builds a btspp URL and starts a reader thread. run opens the link, reports the state to the
 * midlet, and checks whether the receiver sends NMEA or the binary protocol, sending a switch
 * packet in the binary case. It then reads CR-terminated lines and parses GGA and RMC sentences.
 * disconnect and stop end the link, and the reader checks the state and its own thread identity
 * between bytes to notice this.
 */
package gpsj.btgps;

import gps.display.GPSMIDlet;
import gpsj.szyfr.Cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GpsConnection implements Runnable {

	private StreamConnection connection;
	private InputStream inputStream;
	private StringBuffer url;

	private BtDeviceInfo device;

	/**
	 * Replaced as a whole after each parse. getData hands out copies of it.
	 */
	private GpsData data;
	private NmeaParser parser;

	// stan: 1 rozlaczony, 2 polaczony, 3 zamkniety, 4 rozlaczanie, 5 zatrzymany
	private int state;
	// odpowiedz: 11 NMEA, 12 protokol binarny, 13 brak odpowiedzi
	private int response;
	private boolean stopRequested = false;

	// the reader that the last connect started; an older reader leaves the link alone
	private volatile Thread thread;

	private boolean reconnect = false;

	private GPSMIDlet midlet;

	public GpsConnection(GPSMIDlet midlet) {
		this.midlet = midlet;
		data = new GpsData();
		parser = new NmeaParser();
		state = 1;
		response = 10;
	}

	/**
	 * On failure the state is left unchanged, so run sees no 2 and stops after reporting. The
	 * second open asks for read-only access when the default mode is refused.
	 */
	private synchronized void openConnection() {
		try {
			try {
				connection = (StreamConnection) Connector.open(url.toString());
			} catch (Exception ex) {
				connection = (StreamConnection) Connector.open(url.toString(), Connector.READ);
			}
			inputStream = connection.openInputStream();
			state = 2;
		} catch (Exception ex) {
		}
	}

	private synchronized void closeConnection() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException ioe) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ioe) {
		}
		state = 3;
		inputStream = null;
		connection = null;
	}

	public final void run() {
		Thread self = Thread.currentThread();
		openConnection();
		midlet.handleResult(this.getState());

		if (this.getState() == 2) {
			reconnect = true;

			try {
				response = this.readResponse();
				// 13 means no NMEA start or binary header turned up within 256 bytes. Only the
				// reader that owns the link may drop it.
				if (response == 13 && thread == self) {
					disconnect();
				} else if (response == 12) {
					boolean success = false;

					// pakiet przelaczajacy odbiornik z protokolu binarnego na NMEA
					byte[] setupPackage = Cipher.hexToBytes("A0A20018810201010001010105010101000100010001000100012580013AB0B3");

					OutputStream os = connection.openOutputStream();

					try {
					// The switch packet is sent up to three times. After each send, up to three
					// 256-byte scans look for an NMEA start.
					for (int attempt = 0; attempt < 3; attempt++) {
						os.write(setupPackage);
						os.flush();

						for (int scan = 0; scan < 3; scan++) {
							if (this.readResponse() == 11) {
								success = true;
								break;
							}
						}
						if (success) {
							break;
						}
					}
					} finally {
						os.close();
					}

					if (!success && thread == self) {
						disconnect();
					} else {
						response = 11;
					}
				}

				while (this.getState() == 2 && thread == self) {
					String line = new String();
					try {
						int b;
						// Each byte rechecks that this reader still owns the link and that the
						// link is still open.
						while ((b = inputStream.read()) != '\r') {
							if (thread != self) {
								return;
							}
							if (this.getState() != 2) {
								disconnect();
								return;
							}
							// End of stream triggers a reconnect when one is allowed. If the link
							// is not open afterwards, the reader quits.
							if (b == -1) {
								line = null;
								if (reconnect) {
									reconnect();
								}
								if (this.getState() != 2) {
									disconnect();
									return;
								}
							} else {
								line = line + ((char) b);
							}
						}

						try {
							if (line != null) {
								// Drops the first and last character before the prefix test. Lines
								// too short for this throw and are ignored by the catch below.
								String sentence = line.substring(1, line.length() - 1);

								if (NmeaParser.isValidSentence(sentence)) {
									// Parses into a copy and then swaps the reference, so the
									// object getData copies from is never half-updated.
									GpsData dataNew = this.getData();
									parser.parse(sentence, dataNew);
									data = dataNew;
								}
							}
						} catch (Exception npe) {
						}
					} catch (IOException ioe) {
						if (reconnect && thread == self) {
							this.reconnect();
						}
					}
				}
			} catch (Exception ex) {
			}
			if (thread == self) {
				disconnect();
			}
		}
	}

	public final int connect(BtDeviceInfo device) {
		// Only a disconnected object (state 1) accepts a device. The return value is 0 if refused
		// and 1 once a reader has started.
		if (this.getState() != 1) {
			return 0;
		}

		this.device = device;

		url = new StringBuffer("btspp://");
		// Opens RFCOMM channel 1 on the device's serial port profile.
		url.append(this.device.address).append(":1");

		thread = new Thread(this);
		thread.start();

		return 1;
	}

	public final synchronized void disconnect() {
		reconnect = false;
		state = 4;
		closeConnection();

		// After stop the final state is 5, which connect refuses. Otherwise state 1 lets connect
		// be called again.
		if (stopRequested) {
			state = 5;
		} else {
			state = 1;
		}
	}

	public final void stop() {
		stopRequested = true;
		disconnect();
	}

	private void reconnect() {
		if (stopRequested) {
			disconnect();
		} else {
			closeConnection();
			openConnection();
		}
	}

	public final synchronized GpsData getData() {
		return new GpsData(data);
	}

	public final synchronized int getState() {
		return state;
	}

	private int readResponse() throws Exception {
		int b;

		// Every byte read counts toward the 256 limit, including those read by the inner checks.
		// End of stream returns -1, which matches nothing, so the loop runs out and yields 13.
		for (int ind = 0; ind < 256; ind++) {
			if ((b = inputStream.read()) == '$') {
				if ((b = inputStream.read()) == 'G') {
					if ((b = inputStream.read()) == 'P') {
						return 11;
					}
					ind++;
				}
				ind++;
			} else if (b == 0xa0) {
				if ((b = inputStream.read()) == 0xa2) {
					if ((b = inputStream.read()) == 0) {
						return 12;
					}
					ind++;
				}
				ind++;
			}
		}

		return 13;
	}
}
