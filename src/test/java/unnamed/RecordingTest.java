package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import stubs.gps.GpsReceiver;

/** Recording a route from GPS fixes, saving it, and following it again. */
public class RecordingTest {
    /**
     * Origin of every driven fix: distances north and east are in metres from this point.
     */
    static final double LAT = 46.6863D, LON = 7.8632D;
    AppCore core;
    OutputStream gps;
    ServerSocket receiver;
    Socket client;
    Image screen;

    /**
     * The GPS URL must be set before connectGps, and accept then blocks until the app has
     * connected to this socket.
     */
    private void start() throws Exception {
        core = Emulator.startCore();
        screen = Image.createImage(240, 320);
        // Port 0 takes any free port and the backlog of 1 is enough for the app's single
        // connection; loopback only.
        receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        core.gpsUrl = "socket://127.0.0.1:" + receiver.getLocalPort();
        core.canvas.connectGps();
        client = receiver.accept();
        gps = client.getOutputStream();
    }

    private void stop() throws Exception {
        client.close();
        receiver.close();
        core.midlet.destroyApp(true);
    }

    private void paint() {
        try {
            core.mainScreen.paint(screen.getGraphics());
        } catch (RuntimeException e) {
            // a message box shown by another thread during this paint: the next paint lays it out
        }
    }

    /**
     * The box's action is private and read by reflection; 0 also stands for "no box showing".
     */
    private int action() throws Exception {
        Field field = MessageBox.class.getDeclaredField("action");
        field.setAccessible(true);
        return core.dialogVisible ? field.getInt(core.messageBox) : 0;
    }

    /**
     * Fixes every 0.25 s, metres north of (LAT, LON) and east, at 360 km/h (or 90 km/h, slow enough for
     * waypoints to be passed within 60 m), until the box with awaitedAction shows; painted in between.
     */
    private void drive(double fromNorth, double toNorth, double east, int awaitedAction) throws Exception {
        drive(fromNorth, toNorth, east, awaitedAction, 100.0D);
    }

    private void drive(double fromNorth, double toNorth, double east, int awaitedAction, double speed) throws Exception {
        // Speed is in m/s with one fix every 0.25 s, so speed / 4 metres per fix. At 100 that is
        // 25 m, so 300 m takes 12 steps; at 25 it is 6.25 m. Math.max keeps a stretch shorter than
        // one step to a single step of its full length.
        double step = (toNorth - fromNorth) / Math.max(1, Math.abs(toNorth - fromNorth) / (speed / 4.0D));
        for (double north = fromNorth; step > 0 ? north <= toNorth : north >= toNorth; north += step) {
            // About 111195 m per degree of latitude and 76330 m per degree of longitude at this
            // latitude. Altitude rises 1 m per 100 m north, speed goes out in km/h, and the
            // heading is 0 going north and 180 going south.
            gps.write(GpsReceiver.pair(LAT + north / 111195.0D, LON + east / 76330.0D, 600.0D + north / 100.0D, speed * 3.6D,
                    step > 0 ? 0.0D : 180.0D, System.currentTimeMillis()).getBytes("US-ASCII"));
            // Painting between fixes lets boxes and statistics update as they would on the device.
            paint();
            Thread.sleep(250);
            // With awaitedAction 0 the whole stretch is driven without stopping early.
            if (awaitedAction != 0 && action() == awaitedAction) {
                return;
            }
        }
        // Fails unless the awaited box is showing at the end. With 0, no box with an action may be
        // showing.
        assertEquals(awaitedAction, action());
    }

    /** How often the icons, side by side, stand on the screen (their opaque pixels). */
    private int drawn(String... icons) throws Exception {
        Image[] parts = new Image[icons.length];
        int width = 0, height = 0;
        for (int i = 0; i < icons.length; i++) {
            parts[i] = Image.createImage("/icons/" + icons[i] + ".png");
            width += parts[i].getWidth();
            height = Math.max(height, parts[i].getHeight());
        }
        int[] glyphs = new int[width * height];
        // x is the left edge of part i in the strip, whose rows are width pixels long.
        for (int i = 0, x = 0; i < parts.length; x += parts[i++].getWidth()) {
            parts[i].getRGB(glyphs, x, width, 0, 0, parts[i].getWidth(), parts[i].getHeight());
        }
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int count = 0;
        // Only positions where the whole strip fits on the 240 x 320 screen are tried.
        for (int y = 0; y + height <= 320; y++) {
            search: for (int x = 0; x + width <= 240; x++) {
                for (int i = 0; i < glyphs.length; i++) {
                    // Only fully opaque icon pixels must match, and then only in RGB; the alpha
                    // byte is masked off.
                    if (glyphs[i] >>> 24 == 0xFF && ((pixels[(y + i / width) * 240 + x + i % width] ^ glyphs[i]) & 0xFFFFFF) != 0) {
                        continue search;
                    }
                }
                count++;
            }
        }
        return count;
    }

    /** Standing still: the pace is a dash, and each recording's calories count from its own start. */
    @Test
    public void paceAndCaloriesStandingStill() throws Exception {
        core = Emulator.startCore();
        screen = Image.createImage(240, 320);
        core.activity = "Running";
        core.bodyWeight = 70;
        double[] kcal = new double[2];
        for (int i = 0; i < 2; i++) {
            core.currentRoute = new Route(0, "", "", "", 2, 0, 0, false, new java.util.Vector(), 0);
            core.canvas.startRoute();
            // started 60, then 10 minutes ago, still at the start point
            core.canvas.routeStartTime -= (60 - 50 * i) * 60000L;
            core.canvas.setScrollIndex(2); // min/km, then KCAL (0)
            core.canvas.statsPanel.renderStats();
            core.canvas.statsPanel.paint(screen.getGraphics());
            assertEquals("the pace's dash, no other", 1, drawn("na"));
            // moving all the time
            core.canvas.movingTicks = core.canvas.totalTicks = 1000000;
            core.canvas.movingPercent = 100;
            core.canvas.toggleRecording();
            paint();
            paint();
            kcal[i] = ((Route) AppCore.settings.routes.lastElement()).calories;
        }
        // running at 0 km/h: 10 + (0 - 12) * 0.5 = 4 a minute and kg
        assertEquals(4 * 60 * 70, kcal[0], 100);
        assertEquals(4 * 10 * 70, kcal[1], 100);
        core.midlet.destroyApp(true);
    }

    @Test
    public void recordSaveAndFollow() throws Exception {
        start();
        drive(0, 300, 0, 0);
        core.messageBox.hide(); // "move the map to your location?"
        assertTrue(core.canvas.gpsStatus > 1);
        core.canvas.onKeyRelease(Canvas.KEY_NUM3, 0); // key 3: record
        assertTrue(core.recording);
        // 3000 m at 25 m per fix is 120 fixes, about 30 s, ending near 633 m of altitude.
        drive(300, 3300, 0, 0);
        // the statistics pages "Max. Altitude" and "Current Altitude" show the fix's altitude, not its speed or heading
        assertTrue(core.canvas.altitude > 620);
        core.canvas.setScrollIndex(13);
        core.canvas.statsPanel.paint(screen.getGraphics());
        // split("") yields one string per digit, each matched against its own icon.
        assertEquals(2, drawn(String.valueOf(core.canvas.altitude).split("")));
        assertEquals(2, drawn("m"));
        // Settings > System > "Units: Metric": in feet, with the feet image
        core.mainMenu.pushScreen(8, false);
        core.mainMenu.onKeyRelease(Canvas.KEY_NUM1, 0); // its first entry
        assertTrue(core.imperialUnits);
        core.canvas.statsPanel.paint(screen.getGraphics());
        assertEquals(2, drawn(String.valueOf((int) AppCore.toFeet(core.canvas.altitude)).split("")));
        assertEquals(2, drawn("ft"));
        // "AutoScroll": the next page within 3 s
        core.mainMenu.onKeyRelease(Canvas.KEY_NUM2, 0);
        assertTrue(core.autoScroll);
        // Just over the 3 s of auto-scrolling.
        Thread.sleep(3200);
        core.canvas.statsPanel.renderStats();
        core.canvas.statsPanel.paint(screen.getGraphics());
        assertEquals(0, drawn("ft"));
        // stop: the box saves the route once painted
        core.canvas.toggleRecording();
        paint();
        paint();
        assertTrue(!core.recording);
        Route recorded = (Route) AppCore.settings.routes.lastElement();
        int points = recorded.pointCount();
        assertTrue("points " + points, points >= 5);
        // automatic points: none within 200 m of the one before (the end point is added at the stop)
        for (int i = 1; i < points - 1; i++) {
            Sample a = (Sample) recorded.points.elementAt(i - 1);
            Sample b = (Sample) recorded.points.elementAt(i);
            assertTrue(i + " " + GeoMath.distanceKm(a.lat, a.lon, b.lat, b.lon), GeoMath.distanceKm(a.lat, a.lon, b.lat, b.lon) >= 0.2D);
        }
        double km = recorded.getTotalDistance(false, 0.0D, 0.0D);
        // the track runs straight north: along its points as far as from its start to its end, about 3 km
        Sample first = recorded.firstPoint();
        Sample last = recorded.lastPoint();
        // A straight track's summed legs equal its start-to-end distance to within 1 m.
        assertEquals(GeoMath.distanceKm(first.lat, first.lon, last.lat, last.lon), km, 0.001D);
        assertEquals(3.0D, km, 0.4D);
        // altitudes from the fixes (600 m + 1 m per 100 m north)
        assertEquals(recorded.firstPoint().altitude, recorded.startAltitude);
        assertEquals(last.altitude, recorded.endAltitude);
        assertEquals(recorded.endAltitude, recorded.maxAltitude);
        assertTrue(recorded.maxAltitude > 620);
        stop();

        // after a restart the route is listed; following it: off track, then "leave the route?"
        start();
        // 250 to 300 at 25 m per fix gives three fixes, just enough for a position.
        drive(250, 300, 0, 0);
        core.messageBox.hide();
        java.util.Vector items = core.getMenuItems(11);
        String label = ((MenuEntry) items.elementAt(AppCore.settings.routes.size())).label;
        core.menuAction(label, "Take a route");
        assertEquals(points, core.currentRoute.pointCount());
        assertTrue(core.currentRoute.predefined);
        assertEquals(6, action()); // "Start route immediatelly?"
        core.mainScreen.keyPressed(-6); // Yes
        core.mainScreen.keyReleased(-6);
        assertTrue(core.recording);
        // 25 m/s is 6.25 m per fix.
        drive(300, 900, 0, 0, 25.0D);
        assertEquals(0, core.canvas.mapView.offTrack);
        assertTrue(core.currentRoute.currentIndex() > 0);
        // 180 m east of the track.
        drive(900, 1000, 180, 4, 25.0D);  // "You are now off-track!"
        core.messageBox.hide();
        // 400 m east, further off.
        drive(1000, 1100, 400, 27, 25.0D); // "Would you like to leave the pre-defined route?"
        core.messageBox.hide();

        // back on the route to its end: the destination question
        drive(1100, 3400, 0, 24);
        stop();
    }
}
