/*
 * Stand-in for the Bluetooth radio shared by the phone and the GPS receiver: starts BlueCove's
 * emulator server (bluecove-emu, as com.intel.bluetooth.emu.EmuServer does) on 127.0.0.1 only. The
 * app's JVM and the receiver's JVM reach it with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=<port>.
 *
 * Usage: EmulatorServer <port> [emulator properties file]; the file (BlueCove's
 * bluecove.emulator.properties) names the devices and sets the inquiry's length.
 */
package stubs.bluetooth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public final class EmulatorServer {

    /** Starts the server in this JVM; it runs until the JVM ends. */
    public static void start(int port, String properties) throws IOException {
        if (properties != null) {
            System.setProperty("bluecove.emulator.properties", properties);
        }
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        if (RMISocketFactory.getSocketFactory() == null) {
            RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                public Socket createSocket(String host, int p) throws IOException {
                    return new Socket(host, p);
                }

                public ServerSocket createServerSocket(int p) throws IOException {
                    return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
                }
            });
        }
        com.intel.bluetooth.rmi.Server.start(String.valueOf(port));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("Bluetooth emulator on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
