/*
 * Runs the app's server jobs (search, POI details, favourites, coordinate entry and messages)
 * against the stubs package's MapServer serving stubs/data/maps on a free local port. setUp sends
 * System.out into serverLog before that server starts, so the line it prints for each request can
 * be checked alongside the app's own state. The test thread polls the log and app fields with
 * waitFor and settle while the server link works on its own thread. Each test starts a new core,
 * and stop destroys it afterwards. Private fields and the canvas's menu action are reached by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import evvivex.data.POI;

/** Search, POI details, favourites, coordinates and messages, against the map server stand-in. */
public class ServerJobsTest {
    static int port;
    /**
     * Shared by all tests and never cleared, so checks use contains rather than exact content; its
     * monitor guards it because the server writes while tests read.
     */
    static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    AppCore core;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.init();
        final PrintStream out = System.out;
        // Each byte goes both to the real console and into serverLog; the PrintStream flushes
        // automatically.
        System.setOut(new PrintStream(new OutputStream() { // the stand-in logs each request here
            public void write(int b) {
                out.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true));
        // Port 0 lets the system pick a free port; serving runs on a daemon thread so it does not
        // keep the JVM alive after the tests.
        final ServerSocket listener = stubs.mapserver.MapServer.start(0, new File("stubs/data/maps"), 128);
        port = listener.getLocalPort();
        Thread t = new Thread(() -> stubs.mapserver.MapServer.serve(listener));
        t.setDaemon(true);
        t.start();
    }

    /** Starts the app; with online, its server link is one to the stand-in (the JAD's address in a run). */
    AppCore start(boolean online) throws Exception {
        return start(online, "");
    }

    /** Starts the app with the partner name it keeps in its settings ("peer"). */
    AppCore start(boolean online, String peerName) throws Exception {
        core = Emulator.startCore();
        core.peerName = peerName;
        if (online) {
            // The link created by startCore is stopped and replaced by one to the local server;
            // waiting for a non-empty poiTypeIds means data has come over the link, not only that
            // it connected.
            core.server.stop();
            core.server = new ServerLink(core, "socket://127.0.0.1:" + port);
            core.server.start();
            waitFor(() -> core.server.connected && core.poiTypeIds.length > 0);
        }
        return core;
    }

    @After
    public void stop() throws Exception {
        core.midlet.destroyApp(true);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, then checks once more so a timeout fails the
        // assertion.
        for (int i = 0; i < 200 && !c.holds(); i++) {
            Thread.sleep(25);
        }
        assertTrue(c.holds());
    }

    /** Waits until the map has stopped asking the server (no request for 0.75 s). */
    void settle() throws Exception {
        // idle counts checks in a row, 50 ms apart, with no change in the log's length; 15 of them
        // is 0.75 s of quiet. size starts at -1, so the first check never counts. After 400 checks
        // (about 20 s) it returns without failing.
        for (int idle = 0, size = -1, i = 0; idle < 15 && i < 400; i++) {
            idle = log().length() == size ? idle + 1 : 0;
            size = log().length();
            Thread.sleep(50);
        }
    }

    static String log() {
        synchronized (serverLog) {
            return new String(serverLog.toByteArray());
        }
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The text of the message box, null when none shows. */
    String message() throws Exception {
        return core.dialogVisible ? (String) get(core.messageBox, "text") : null;
    }

    /** Chooses an entry of a map menu as fire does. */
    void menu(int id, String item) throws Exception {
        // openMenu fills mainMenuItems; clearing subMenuItems and selecting the item's position
        // sets the state that runMenuAction reads. An item missing from the list gives index -1.
        core.canvas.openMenu(id, 1);
        set(core.canvas, "subMenuItems", null);
        set(core.canvas, "selectedIndex", ((Vector) get(core.canvas, "mainMenuItems")).indexOf(item));
        Method run = MapCanvas.class.getDeclaredMethod("runMenuAction", int.class, boolean.class);
        run.setAccessible(true);
        run.invoke(core.canvas, id, false);
    }

    SelectForm list(String title) throws Exception {
        // Waiting for a selected index too avoids returning the form before it has focused its
        // first entry.
        waitFor(() -> core.display.getCurrent() instanceof SelectForm && title.equals(core.display.getCurrent().getTitle())
                && ((SelectForm) core.display.getCurrent()).getSelectedIndex() != -1); // focused when shown
        return (SelectForm) core.display.getCurrent();
    }

    /** "Search here" for Harder Kulm at Interlaken: the list of hits. */
    SelectForm searchHarderKulm() throws Exception {
        start(true);
        // Settling first lets the map's requests for the new position end before the search
        // request goes out.
        core.canvas.setPosition(46.6863, 7.8632, false);
        settle();
        SearchForm form = new SearchForm(core, true, "Harder Kulm", "", -1, null, null);
        // The form's private searchCommand is passed in, as pressing that command would do.
        form.commandAction((Command) get(form, "searchCommand"), form);
        SelectForm hits = list("Search results");
        return hits;
    }

    @Test
    public void aSearchHitIsLoadedOntoTheMapAndItsDescriptionAsked() throws Exception {
        SelectForm hits = searchHarderKulm();
        assertEquals(0, hits.getSelectedIndex()); // the POI; the route "Harder Kulm ascent" follows
        core.commandAction(SelectForm.SELECT_COMMAND, hits);
        waitFor(() -> core.canvas.centerLat == 46.6977 && core.canvas.centerLon == 7.8510);
        // Request 40, with the query lowercased, mode 0 and the position searched around.
        assertTrue(log().contains("40 search 'harder kulm' mode 0 46.6863, 7.8632 '' '' type 0: 2 hits"));
        assertTrue(log().contains("7 POI 101 Harder Kulm"));
        POI poi = (POI) AppCore.settings.pois.lastElement();
        assertEquals("Harder Kulm", poi.name);

        // The map moves away, then asks for maps there; a centre still at 46.0 after the reply and
        // 300 ms shows the reply did not recentre on the hit.
        core.canvas.setPosition(46.0, 7.0, false); // later replies leave the map where it is
        core.server.sendMapOverview(true, false, 46.0, 7.0);
        waitFor(() -> log().contains("4 maps at 46.0, 7.0"));
        Thread.sleep(300);
        assertEquals(46.0, core.canvas.centerLat, 0.0);

        core.showDetails(poi);
        // The message box joins the POI's name and description with ": ".
        waitFor(() -> "Harder Kulm: View over both lakes to Eiger, Mönch and Jungfrau.".equals(message()));
        assertEquals("View over both lakes to Eiger, Mönch and Jungfrau.", poi.description);
    }

    @Test
    public void aRouteHitBecomesTheRouteToFollow() throws Exception {
        SelectForm hits = searchHarderKulm();
        hits.keyPressed(hits.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertEquals(1, hits.getSelectedIndex());
        core.commandAction(SelectForm.SELECT_COMMAND, hits);
        // the route to follow, shown from its start (set on the server link's thread)
        waitFor(() -> core.currentRoute != null && "Harder Kulm ascent".equals(core.currentRoute.title)
                && core.canvas.centerLat == 46.6905);
    }

    @Test
    public void noHitsNearbyAsksToSearchAllOfTheTypeThenFinds() throws Exception {
        start(true);
        core.canvas.setPosition(46.6863, 7.8632, false);
        settle();
        SearchForm form = new SearchForm(core, true, "Hafelekar", "", -1, null, null);
        form.commandAction((Command) get(form, "searchCommand"), form);
        // Nothing matches near Interlaken, so the app asks; Yes (key -6) sends the search again,
        // which the log shows as mode 1 around 0.0, 0.0.
        waitFor(() -> "The search returned no results. Would like to search in all of All maps?".equals(message()));
        core.messageBox.handleKey(-6, 0); // Yes
        SelectForm hits = list("Search results");
        assertTrue(log().contains("40 search 'hafelekar' mode 1 0.0, 0.0 '' '' type 0: 1 hits"));
        core.commandAction(SelectForm.SELECT_COMMAND, hits);
        waitFor(() -> core.canvas.centerLat == 47.3125 && core.canvas.centerLon == 11.3839);
        // After settling, map 3 has been switched to and the centre is still exactly on the hit.
        settle(); // the map of Innsbruck is switched to, and the hit stays in view
        assertEquals(3, core.currentMap.id);
        assertEquals(47.3125, core.canvas.centerLat, 0.0);
    }

    @Test
    public void aFavouriteIsListedAfterARestart() throws Exception {
        start(false);
        core.canvas.setPosition(46.6520, 7.9118, false);
        menu(4, "Add to Favourites");
        assertEquals("Added to your favourites.", message());
        // The core is destroyed and started again, so the favourite must come back from the saved
        // settings.
        core.midlet.destroyApp(true);

        start(false);
        // Moving elsewhere first means a centre on the favourite afterwards can only come from
        // choosing it.
        core.canvas.setPosition(46.0, 7.0, false);
        core.showFavourites();
        SelectForm favourites = list("Favourites");
        core.commandAction(SelectForm.SELECT_COMMAND, favourites);
        assertEquals(46.6520, core.canvas.centerLat, 0.0);
        assertEquals(7.9118, core.canvas.centerLon, 0.0);
    }

    /** Fills the fields of a CoordinateForm in the given format and opens the position. */
    CoordinateForm coordinates(int format, String... fieldsAndValues) throws Exception {
        CoordinateForm form = new CoordinateForm(core);
        ChoiceGroup formats = (ChoiceGroup) get(form, "formatChoice");
        // itemStateChanged is called by hand after changing the format, so the form switches to
        // the fields for that format.
        formats.setSelectedIndex(format, true);
        form.itemStateChanged(formats);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // "W" has no value after it: it chooses the second longitude entry, and i-- makes the
            // next step of 2 land on the following field name.
            if (fieldsAndValues[i].equals("W")) {
                ((ChoiceGroup) get(form, "longitudeChoice")).setSelectedIndex(1, true);
                i--;
                continue;
            }
            ((TextField) get(form, fieldsAndValues[i])).setString(fieldsAndValues[i + 1]);
        }
        // Centring on 1.0, 1.0 first means rejected input leaves that centre, which the range test
        // checks.
        core.canvas.setPosition(1.0, 1.0, false);
        form.commandAction(new Command("Open", Command.OK, 1), form);
        return form;
    }

    @Test
    public void eachCoordinateFormatGivesThePosition() throws Exception {
        start(false);
        coordinates(0, "latDecimal", "46.69771", "lonDecimal", "7.851012");
        assertEquals(46.69771, core.canvas.centerLat, 1e-9);
        assertEquals(7.851012, core.canvas.centerLon, 1e-9);

        coordinates(1, "latDegrees", "46", "latMinutes", "41", "latSeconds", "51", "W", "lonDegrees", "151",
                "lonMinutes", "12", "lonSeconds", "36");
        // 46 + 41/60 + 51/3600 = 46.6975; with W, 151°12'36" becomes -(151 + 0.2 + 0.01) =
        // -151.21.
        assertEquals(46 + 41 / 60.0 + 51 / 3600.0, core.canvas.centerLat, 1e-9);
        assertEquals(-151.21, core.canvas.centerLon, 1e-9);

        coordinates(2, "latDegrees", "46", "latDecimal", "41.8626", "lonDegrees", "7", "lonDecimal", "51.0607");
        // Degrees with decimal minutes: 41.8626/60 = 0.69771 and 51.0607/60 ≈ 0.851011667.
        assertEquals(46.69771, core.canvas.centerLat, 1e-9);
        assertEquals(7.851011667, core.canvas.centerLon, 1e-9);

        // With gridCoordinates set, format 3 takes east and north values; the result must fall
        // within 1 m of the expected point.
        core.gridCoordinates = true; // swisstopo's example: E 700000, N 100000 = 46.044130, 8.730497
        coordinates(3, "eastField", "700000", "northField", "100000");
        assertTrue(GeoMath.distanceKm(core.canvas.centerLat, core.canvas.centerLon, 46.044130, 8.730497) < 0.001);
    }

    @Test
    public void aCoordinateOutOfRangeOrMissingShowsTheFormAgainWithItsMessage() throws Exception {
        start(false);
        // Latitude 95 is over 90: the message goes into the form's first item and the centre stays
        // at 1.0.
        CoordinateForm form = coordinates(0, "latDecimal", "95", "lonDecimal", "7.85");
        assertEquals("Incorrect GPS position!", ((StringItem) form.get(0)).getText());
        assertEquals(1.0, core.canvas.centerLat, 0.0);
        // An empty latitude field gives the same message.
        form = coordinates(0, "latDecimal", "", "lonDecimal", "7.85");
        assertEquals("Incorrect GPS position!", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void sendCoordinateAndRescueReachTheServer() throws Exception {
        start(true);
        core.canvas.setPosition(46.6977, 7.851, false);
        settle();
        menu(4, "Send Coordinate");
        // The server logs the coordinate with comma decimal separators.
        waitFor(() -> log().contains("31 message: Hi, my current position is:  Lon: 7,851 Lat: 46,6977"));

        // The rescue event carries gpsLat and gpsLon, not the map centre set above.
        core.canvas.gpsLat = 46.5853;
        core.canvas.gpsLon = 7.9612;
        menu(1, "Mountain rescue");
        assertEquals("Do you really want to call the rescue service for help?", message());
        core.messageBox.handleKey(-6, 0); // Yes
        waitFor(() -> log().contains("27 event at 46.5853, 7.9612, type 1"));
        for (int i = 0; i < 200 && !"Message sent.".equals(message()); i++) Thread.sleep(25);
        assertEquals("Message sent.", message());
    }

    @Test
    public void aRouteSharedByThePartnerIsOfferedAndUsed() throws Exception {
        start(true, "partner");
        String question = "Route Lakeside walk to Neuhaus received from partner loaded. Do you want to use it?";
        // Up to 800 × 25 ms, about 20 s, so one 15-second poll fits in the wait.
        for (int i = 0; i < 800 && !question.equals(message()); i++) Thread.sleep(25); // the map polls every 15 s
        assertEquals(question, message());
        assertTrue(log().contains("34 route 1 partner: Lakeside walk to Neuhaus"));
        // The route is already saved before the question is answered.
        assertTrue(AppCore.settings.hasRoute(core.receivedRoute.pointTotal, "Lakeside walk to Neuhaus")); // saved
        core.messageBox.handleKey(-6, 0); // Yes
        // Yes makes the received route current and centres the map on 46.6830.
        assertEquals("Lakeside walk to Neuhaus", core.currentRoute.title);
        assertEquals(46.6830, core.canvas.centerLat, 0.0);
    }
}
