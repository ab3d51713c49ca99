/*
 * Stand-in for a Bluetooth GPS receiver: a device on BlueCove's emulated Bluetooth stack (see
 * stubs.bluetooth.EmulatorServer; its properties file gives this device, bluecove.deviceID 99, the
 * name "GPS Receiver") offering a serial-port service (btspp, UUID 0x1101, over RFCOMM). To each
 * client it sends the positions of a track file ("lat,lon,altitude m,speed km/h,course" a line, as
 * for the location API's stand-in) as NMEA $GPRMC + $GPGGA pairs, CRLF, one pair a second, round
 * and round.
 *
 * Usage: GpsReceiver <track.csv> [emulator port, default 8090]
 */
package stubs.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public final class GpsReceiver implements Runnable {
    /** The emulated device's number; the emulator's properties file names its address. */
    public static final String DEVICE_ID = "99";

    private final List<String[]> track;

    public GpsReceiver(List<String[]> track) {
        this.track = track;
    }

    public static List<String[]> readTrack(String file) throws IOException {
        List<String[]> track = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                track.add(line.trim().split(","));
            }
        }
        return track;
    }

    /** Offers the serial service on the current thread's Bluetooth stack and serves each client. */
    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
                    .open("btspp://localhost:" + new UUID(0x1101) + ";name=NMEA");
            System.out.println(local.getFriendlyName() + " " + local.getBluetoothAddress() + " offers "
                    + local.getRecord(notifier).getConnectionURL(0, false));
            while (true) {
                StreamConnection client = notifier.acceptAndOpen();
                Thread sender = new Thread(() -> send(client), "nmea");
                sender.setDaemon(true);
                sender.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(StreamConnection client) {
        System.out.println("client connected");
        try (OutputStream out = client.openOutputStream()) {
            for (int i = 0; ; i = (i + 1) % track.size()) {
                String[] f = track.get(i);
                out.write(pair(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4]), System.currentTimeMillis())
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("client gone: " + e);
        }
        try {
            client.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** One $GPRMC and one $GPGGA sentence for a position, each ending in CRLF. */
    public static String pair(double lat, double lon, double altitude, double kmh, double course, long time) {
        java.text.SimpleDateFormat hms = new java.text.SimpleDateFormat("HHmmss.00", Locale.ROOT);
        java.text.SimpleDateFormat dmy = new java.text.SimpleDateFormat("ddMMyy", Locale.ROOT);
        hms.setTimeZone(TimeZone.getTimeZone("UTC"));
        dmy.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date(time);
        String position = degrees(Math.abs(lat), 2) + (lat < 0 ? ",S," : ",N,") + degrees(Math.abs(lon), 3)
                + (lon < 0 ? ",W" : ",E");
        // Fix quality 1, 08 satellites, HDOP 0.9 and a geoid separation of 48.0 m are fixed here;
        // a real receiver reports its own values and marks a lost fix with V.
        return sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%.2f,%.1f,%s,,,A", hms.format(now), position,
                kmh / 1.852, course, dmy.format(now)))
                + sentence(String.format(Locale.ROOT, "GPGGA,%s,%s,1,08,0.9,%.1f,M,48.0,M,,", hms.format(now),
                        position, altitude));
    }

    /** ddmm.mmmm (or dddmm.mmmm) */
    private static String degrees(double value, int digits) {
        int whole = (int) value;
        return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", whole, (value - whole) * 60);
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GpsReceiver <track.csv> [emulator port]");
            System.exit(2);
        }
        List<String[]> track = readTrack(args[0]);
        BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistryPort", args.length > 1 ? args[1] : "8090");
        BlueCoveImpl.setConfigProperty("bluecove.deviceID", DEVICE_ID);
        new GpsReceiver(track).run();
    }
}
