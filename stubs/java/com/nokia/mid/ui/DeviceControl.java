/*
 * Stand-in for the phone maker's light control API (not served for this emulator): records the
 * level it is given, so a run or test can see what the app asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The last level set per light number */
    public static final int[] levels = new int[4];

    /**
     * Records the level only; no light is switched.
     */
    public static void setLights(int light, int level) {
        levels[light] = level;
    }
}
