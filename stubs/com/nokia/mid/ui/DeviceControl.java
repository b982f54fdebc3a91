package com.nokia.mid.ui;

/**
 * Stand-in for the device maker's DeviceControl API, which no registry serves. It only lets the
 * program's calls run in MicroEmulator, which has no backlight to switch.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
