/*
 * Searches for nearby Bluetooth devices on its own thread, feeds their names to a GpsMenuScreen,
 * and turns the entry the user picks into a BtDeviceInfo. The constructor starts the thread. run
 * reads the local discovery agent and discoverable mode, tells the screen whether that worked, and
 * then runInquiry starts a general inquiry and waits on this object's monitor. The stack calls
 * deviceDiscovered for each device and inquiryCompleted at the end, which wakes the waiting
 * thread. selectDevice and cancel also wake it, cancelling a running inquiry first. The screen
 * list and the devices vector grow together, so a list index picks the matching device.
 */
package gpsj.btgps;

import gpsj.gui.GpsMenuScreen;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BtDeviceScanner implements Runnable, DiscoveryListener {

    /**
     * Stays null if run could not reach the local device, and then runInquiry never runs.
     */
    private DiscoveryAgent agent;

    /**
     * Saved in run so that cancel can restore it. -1 means it was never read, and cancel then
     * leaves the mode alone.
     */
    private int discoverableMode = -1;

    /**
     * Written by inquiryCompleted on the stack's thread and read by runInquiry after its wait
     * returns.
     */
    private int inquiryResult;
    /**
     * RemoteDevice objects, in the same order their names were handed to the listener.
     * selectDevice indexes it with the screen's list index.
     */
    private Vector devices = new Vector();

    private Thread thread;
    private GpsMenuScreen listener;

    private int selectedIndex = -1;
    private boolean cancelled;

    private static final int INQ_NOT_STARTED = 0;
    private static final int INQ_ACTIVE = 1;
    private static final int INQ_DONE = 2;
    /**
     * selectDevice and cancel call cancelInquiry only while this is INQ_ACTIVE.
     */
    private int inquiryState;

    public BtDeviceScanner(GpsMenuScreen listener) {
        this.listener = listener;
        cancelled = false;
        // The search begins as soon as the object is built, so the screen passed in must already
        // accept onDeviceSearchDone and appendDevice calls.
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        boolean success = false;

        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            discoverableMode = LocalDevice.getLocalDevice().getDiscoverable();
            success = true;
        } catch (Exception ex) {
        }

        // The screen hears the outcome before any device is reported. On failure run ends here and
        // no inquiry is made.
        listener.onDeviceSearchDone(success);

        if (!success) {
            return;
        }

        inquiryState = INQ_NOT_STARTED;
        runInquiry();
    }

    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
        // A device reported twice is listed once, because Vector.indexOf matches it through
        // equals.
        if (devices.indexOf(btDevice) == -1) {
            String nick;
            // Tries the cached name first without contacting the device, then asks the device
            // itself. It falls back to the Bluetooth address when the name is null, empty or the
            // query fails. Every branch appends to the screen and to devices together, so their
            // indexes stay aligned.
            try {
                nick = btDevice.getFriendlyName(false);
                listener.appendDevice(nick);
                devices.addElement(btDevice);
            } catch (IOException ex) {
                try {
                    nick = btDevice.getFriendlyName(true);
                    if (nick != null) {
                        if (nick.length() > 0) {
                            listener.appendDevice(nick);
                            devices.addElement(btDevice);
                        } else {
                            nick = btDevice.getBluetoothAddress();
                            listener.appendDevice(nick);
                            devices.addElement(btDevice);
                        }
                    } else {
                        nick = btDevice.getBluetoothAddress();
                        listener.appendDevice(nick);
                        devices.addElement(btDevice);
                    }
                } catch (IOException e) {
                    nick = btDevice.getBluetoothAddress();
                    listener.appendDevice(nick);
                    devices.addElement(btDevice);
                }
            }
        }
    }

    /**
     * Service search is never started here, so these two callbacks do nothing.
     */
    public final void servicesDiscovered(int trans, ServiceRecord[] rec) {
    }

    public final void serviceSearchCompleted(int trans, int res) {
    }

    public final void inquiryCompleted(int discType) {
        // Stored before notify so that the woken runInquiry sees the result. notify must be called
        // while holding the monitor.
        inquiryResult = discType;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Synchronized so that wait() below holds the monitor. wait releases it, which lets
     * inquiryCompleted, selectDevice and cancel enter and call notify.
     */
    private synchronized void runInquiry() {
        inquiryState = INQ_ACTIVE;
        try {
            // GIAC asks for all generally discoverable devices. The inquiry runs asynchronously
            // and reports through this object's DiscoveryListener methods.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException ex) {
            listener.showAlert(listener.midlet.lang.bluetoothErrorTitle,
                    new StringBuffer().append(listener.midlet.lang.bluetoothSearchErrorMessage).append(" ").append(listener.midlet.lang.errorTitle).append(
                    " BT 01").toString());
            return;
        }

        try {
            // Blocks until inquiryCompleted, selectDevice or cancel calls notify. An interrupt
            // ends the search without any alert.
            this.wait();
        } catch (InterruptedException ie) {
            return;
        }
        inquiryState = INQ_DONE;

        // cancel sets this flag before it notifies, so a cancelled search ends here silently.
        if (cancelled) {
            return;
        }

        // INQUIRY_TERMINATED is what the stack reports after cancelInquiry, so a search stopped by
        // selectDevice shows no alert. The other outcomes alert the user and, if any devices were
        // found, still enable selection.
        switch (inquiryResult) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (devices.size() == 0) {
                    listener.showAlert(listener.midlet.lang.bluetoothTitle,
                            listener.midlet.lang.noBluetoothDevicesMessage);
                } else {
                    listener.removeLastDevice();
                    listener.enableSelect();

                    listener.midlet.showAlert(listener.midlet.lang.bluetoothTitle,
                            listener.midlet.lang.bluetoothSearchCompletedMessage, 0, null);
                }
                break;

            case DiscoveryListener.INQUIRY_TERMINATED:
                break;

            case DiscoveryListener.INQUIRY_ERROR:
                if (devices.size() == 0) {
                    listener.showAlert(
                            listener.midlet.lang.bluetoothTitle,
                            new StringBuffer().append(listener.midlet.lang.bluetoothSearchErrorMessage).append(
                            " ").append(listener.midlet.lang.errorTitle).append(
                            " BT 02").toString());
                } else {
                    listener.removeLastDevice();
                    listener.enableSelect();

                    listener.midlet.showAlert(
                            listener.midlet.lang.bluetoothTitle,
                            new StringBuffer().append(listener.midlet.lang.bluetoothSearchErrorMessage).append(
                            " ").append(listener.midlet.lang.errorTitle).append(
                            " BT 03").toString(),
                            1, null);
                }
                break;

            default:
                if (devices.size() == 0) {
                    listener.showAlert(
                            listener.midlet.lang.bluetoothTitle,
                            new StringBuffer().append(listener.midlet.lang.bluetoothSearchErrorMessage).append(
                            " ").append(listener.midlet.lang.errorTitle).append(
                            " BT 04").toString());
                } else {
                    listener.removeLastDevice();
                    listener.enableSelect();

                    listener.midlet.showAlert(
                            listener.midlet.lang.bluetoothTitle,
                            new StringBuffer().append(listener.midlet.lang.bluetoothSearchErrorMessage).append(
                            " ").append(listener.midlet.lang.errorTitle).append(
                            " BT 05").toString(),
                            1, null);
                }
                break;
        }
    }

    public final BtDeviceInfo selectDevice(int index) {
        this.selectedIndex = index;
        // A running inquiry is cancelled, which makes the stack call inquiryCompleted and wake
        // runInquiry. Otherwise any waiting thread is woken directly.
        if (inquiryState == INQ_ACTIVE) {
            agent.cancelInquiry(this);
        } else {
            synchronized (this) {
                this.notify();
            }
        }

        BtDeviceInfo selectedDevice = null;
        // A negative index yields null, and an index past the end of devices makes elementAt
        // throw. The name is chosen as in deviceDiscovered, except that the fallback is the
        // language's device label rather than the address.
        if (selectedIndex >= 0) {
            RemoteDevice btDevice = (RemoteDevice) devices.elementAt(selectedIndex);
            try {
                selectedDevice = new BtDeviceInfo(btDevice.getFriendlyName(false), btDevice.getBluetoothAddress());
            } catch (IOException ex) {
                try {
                    String nick = btDevice.getFriendlyName(true);
                    if (nick != null) {
                        if (nick.length() > 0) {
                            selectedDevice = new BtDeviceInfo(nick, btDevice.getBluetoothAddress());
                        } else {
                            selectedDevice = new BtDeviceInfo(listener.midlet.lang.deviceLabel, btDevice.getBluetoothAddress());
                        }
                    } else {
                        selectedDevice = new BtDeviceInfo(listener.midlet.lang.deviceLabel, btDevice.getBluetoothAddress());
                    }
                } catch (IOException e) {
                    selectedDevice = new BtDeviceInfo(listener.midlet.lang.deviceLabel, btDevice.getBluetoothAddress());
                }
            }
        }

        return selectedDevice;
    }

    public final void cancel() {
        // Set before notifying so that runInquiry, once woken, returns without alerts.
        cancelled = true;

        synchronized (this) {
            if (inquiryState == INQ_ACTIVE) {
                agent.cancelInquiry(this);
            }

            try {
                // Restores the mode saved in run only if it was read and has changed since.
                // Failures are ignored.
                if (discoverableMode != -1) {
                    if (discoverableMode != LocalDevice.getLocalDevice().getDiscoverable()) {
                        LocalDevice.getLocalDevice().setDiscoverable(discoverableMode);
                    }
                }
            } catch (Exception ex) {
            }

            this.notify();
        }
    }
}
