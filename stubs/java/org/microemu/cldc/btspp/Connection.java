/*
 * Stand-in for the phone's Bluetooth serial-port connections (JSR-82 "btspp://" URLs), which
 * MicroEmulator does not serve: its Connector looks up org.microemu.cldc.<scheme>.Connection for a
 * URL's scheme; this one hands the URL to BlueCove, whose stack (here the emulated one,
 * bluecove.stack=emulator) opens it.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
