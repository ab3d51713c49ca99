package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import stubs.gps.GpsReceiver;

/** GPS input: NMEA sentences through GpsReader, LineBuffer and NmeaParser into the map. */
public class GpsTest {
    /**
     * NMEA positions are degrees and minutes: 4641.1780 N is 46 + 41.178/60 = 46.6863, and
     * 00751.0000 E is 7 + 51/60 = 7.85; 2.70 knots times 1.852 is about 5.0 km/h, as asserted.
     */
    static final String FIX1 = "$GPRMC,101500.00,A,4641.1780,N,00751.0000,E,2.70,90.0,120624,,,A*5E\r\n"
            + "$GPGGA,101500.00,4641.1780,N,00751.0000,E,1,08,0.9,568.0,M,48.0,M,,*65\r\n";
    /**
     * The good RMC gives 46 + 41.208/60 = 46.6868 and 7 + 51.116/60 = 7.8519333; 5.40 knots is
     * about 10.0 km/h.
     */
    static final String FIX2 = "$GPRMC,101501.00,A,4641.2080,N,00751.1160,E,5.40,45.0,120624,,,A*51\r\n"
            // a wrong checksum (the position is 50 N)
            + "$GPRMC,101501.00,A,5000.0000,N,00751.1160,E,5.40,45.0,120624,,,A*00\r\n"
            + "$GPGGA,101501.00,4641.2080,N,00751.1160,E,1,05,0.9,570.5,M,48.0,M,,*67\r\n";
    /**
     * Status V and GGA quality 0: a pair with no position.
     */
    static final String NO_FIX = "$GPRMC,101502.00,V,,,,,,,120624,,,N*79\r\n"
            + "$GPGGA,101502.00,,,,,0,00,99.9,,M,,M,,*58\r\n";

    private static GpsFix lastFix(MapCanvas canvas) throws Exception {
        Field field = MapCanvas.class.getDeclaredField("lastFix");
        field.setAccessible(true);
        return (GpsFix) field.get(canvas);
    }

    private static GpsFix waitFix(MapCanvas canvas, double lat) throws Exception {
        // Polls up to 5 s for a fix within 1e-6 of the expected latitude; it returns the latest
        // fix even on no match, so the asserts after it show the mismatch.
        for (int i = 0; i < 100 && (lastFix(canvas) == null || Math.abs(lastFix(canvas).lat - lat) > 1e-6); i++) {
            Thread.sleep(50);
        }
        return lastFix(canvas);
    }

    private static AppCore startApp() throws Exception {
        return Emulator.startCore();
    }

    @Test
    public void nmeaFixesReachTheMap() throws Exception {
        AppCore core = startApp();
        MapCanvas canvas = core.canvas;
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            core.gpsUrl = "socket://127.0.0.1:" + receiver.getLocalPort();
            // connectGps dials the URL just put in core.gpsUrl.
            canvas.connectGps();
            try (Socket client = receiver.accept()) {
                OutputStream out = client.getOutputStream();
                out.write(FIX1.getBytes("US-ASCII"));
                GpsFix fix = waitFix(canvas, 46.68630);
                assertEquals(7.85, fix.lon, 1e-6);
                assertEquals(5.0, fix.speed, 0.01);
                assertEquals(90.0, fix.heading, 1e-6);
                assertEquals(568.0, fix.altitude, 1e-6);
                assertEquals(8, fix.satellites);
                assertEquals(1, fix.quality);
                // the first fix sets the status (more than 5 satellites) and asks to move the map there
                assertEquals(4, canvas.gpsStatus);
                assertEquals(46.6863, canvas.gpsLat, 1e-6);
                assertTrue(core.dialogVisible);

                // a pair without a fix reaches nothing, else the map would skip the next good fix
                out.write(NO_FIX.getBytes("US-ASCII"));
                out.write(FIX2.getBytes("US-ASCII"));
                fix = waitFix(canvas, 46.68680);
                assertEquals(7.8519333, fix.lon, 1e-6);
                assertEquals(10.0, fix.speed, 0.01);
                assertEquals(45.0, fix.heading, 1e-6);
                assertEquals(570.5, fix.altitude, 1e-6);
                // The satellite count comes from the later GGA, 05.
                assertEquals(5, canvas.satellites);
            }
        } finally {
            canvas.stopGps();
            core.midlet.destroyApp(true);
        }
    }

    /** The GPS setup's Next with the integrated GPS ticked or not. */
    private static void chooseGps(AppCore core, boolean integrated) throws Exception {
        // Index 0 of the form's choice is the integrated GPS; the choice and the Next command are
        // fields read by reflection.
        GpsSettingsForm form = new GpsSettingsForm(core, false);
        Field choice = GpsSettingsForm.class.getDeclaredField("gpsChoice");
        choice.setAccessible(true);
        ((ChoiceGroup) choice.get(form)).setSelectedIndex(0, integrated);
        Field next = GpsSettingsForm.class.getDeclaredField("nextCommand");
        next.setAccessible(true);
        form.commandAction((Command) next.get(form), form);
    }

    /** The integrated GPS (JSR-179, the track of the location stand-in) runs only while it is chosen. */
    @Test
    public void integratedGpsStopsWhileBluetoothIsChosen() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("location.track", "stubs/data/track/interlaken.csv");
        AppCore core = startApp();
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            chooseGps(core, true);
            // The track's first fix matches FIX1's latitude, and its longitude is within 0.003.
            assertEquals(7.85, waitFix(core.canvas, 46.6863).lon, 0.003);
            core.gpsUrl = "socket://127.0.0.1:" + receiver.getLocalPort();
            // With the integrated GPS unticked, Next dials gpsUrl, here the loopback listener.
            chooseGps(core, false);
            try (Socket client = receiver.accept()) {
                client.getOutputStream().write(FIX2.getBytes("US-ASCII"));
                waitFix(core.canvas, 46.68680);
                Thread.sleep(2500); // the track would have sent two fixes
                // Still FIX2's latitude: the integrated source stopped while Bluetooth was chosen.
                assertEquals(46.68680, lastFix(core.canvas).lat, 1e-6);
                chooseGps(core, true);
                assertEquals(46.6863, waitFix(core.canvas, 46.6863).lat, 1e-6);
            }
        } finally {
            core.canvas.stopLocation();
            core.midlet.destroyApp(true);
        }
    }

    /**
     * On BlueCove's emulated stack, run in this JVM, with the receiver stand-in in a stack of its
     * own: the search finds it, its serial service gives the URL, Next connects and fixes arrive.
     */
    @Test
    public void searchFindsTheReceiverAndNextConnects() throws Exception {
        System.setProperty("bluecove.emulator.properties", "stubs/data/bluetooth/bluecove.emulator.properties");
        // BlueCove runs on its emulator stack, with the in-process server linking the emulated
        // devices.
        BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        java.util.List<String[]> track = GpsReceiver.readTrack("stubs/data/track/interlaken.csv");
        Thread receiver = new Thread(() -> {
            try {
                // The receiver thread gets a stack of its own under the receiver's device id.
                EmulatorTestsHelper.useThreadLocalEmulator(GpsReceiver.DEVICE_ID, null);
                new GpsReceiver(track).run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        // Half a second for the receiver to start before the app searches.
        Thread.sleep(500);
        // the phone's stack, for every thread of the app
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads with no stack of their own, the app's among them, default to the phone's stack.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        AppCore core = startApp();
        try {
            GpsDeviceSelector selector = new GpsDeviceSelector(core, false);
            // a device with an empty name, found before the receiver (the first after 0.6 s): not listed
            selector.deviceDiscovered(new RemoteDevice("0B1000000062") {
                @Override
                public String getFriendlyName(boolean alwaysAsk) {
                    return "";
                }
            }, null);
            // Polls up to 10 s for the selector's title to turn to "Select GPS".
            for (int i = 0; i < 200 && !"Select GPS".equals(selector.getTitle()); i++) {
                Thread.sleep(50);
            }
            // The empty-named device is not listed, so the selected entry is the receiver.
            assertEquals("GPS Receiver", selector.getString(selector.getSelectedIndex()));
            selector.commandAction(List.SELECT_COMMAND, selector);
            for (int i = 0; i < 100 && !(core.display.getCurrent() instanceof GpsSettingsForm); i++) {
                Thread.sleep(50);
            }
            // The chosen service's URL is kept both in core.gpsUrl and in the settings under
            // bturl, with the device's name under btname.
            assertTrue(core.gpsUrl, core.gpsUrl.startsWith("btspp://0B1000000063:1;"));
            assertEquals(core.gpsUrl, AppCore.settings.get("bturl"));
            assertEquals("GPS Receiver", AppCore.settings.get("btname"));

            GpsSettingsForm form = (GpsSettingsForm) core.display.getCurrent();
            Field next = GpsSettingsForm.class.getDeclaredField("nextCommand");
            next.setAccessible(true);
            form.commandAction((Command) next.get(form), form);
            // After Next the integrated GPS is stored as off, so fixes come from the Bluetooth
            // receiver.
            assertEquals("false", AppCore.settings.get("intgps"));
            GpsFix fix = waitFix(core.canvas, 46.6863);
            assertEquals(7.85, fix.lon, 0.003);
            assertEquals(55.0, fix.speed, 0.01);
        } finally {
            core.canvas.stopGps();
            // AppCore.settings is static and outlives this midlet, so the stored receiver is
            // blanked for later tests.
            AppCore.settings.put("bturl", "");
            AppCore.settings.put("btname", "");
            core.midlet.destroyApp(true);
        }
    }
}
