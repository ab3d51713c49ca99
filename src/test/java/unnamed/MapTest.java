package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import evvivex.data.POI;

/** The map against the map server stand-in on 127.0.0.1. */
public class MapTest {
    /**
     * The same Interlaken position as in GeoMathTest.
     */
    static final double LAT = 46.6863D, LON = 7.8632D;
    static int port;
    AppCore core;

    @BeforeClass
    public static void startServer() throws Exception {
        // A free port is taken and released, so the map server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                stubs.mapserver.MapServer.main(new String[] { "" + port, "stubs/data/maps", "128" });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon, so the server thread does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // the purchase page through the web stand-in (the HTTP proxy)
        System.setProperty("http.proxyHost", "127.0.0.1");
        // HTTP requests go through the proxy to the web server started here, on a port it chose.
        System.setProperty("http.proxyPort", "" + stubs.web.WebServer.start(0, new java.io.File("stubs/data/web")).getPort());
    }

    private void start(int serverPort) throws Exception {
        // Set before the app starts.
        Emulator.setAppProperty("Map-Server", "socket://127.0.0.1:" + serverPort);
        core = Emulator.startCore();
    }

    private MapTile[] tiles() throws Exception {
        Field field = MapView.class.getDeclaredField("tiles");
        field.setAccessible(true);
        return (MapTile[]) field.get(core.canvas.mapView);
    }

    /** Paints (a wait box runs its action once painted) until the box is closed and every tile is in. */
    private MapTile[] loaded() throws Exception {
        // An offscreen 240 × 320 image to paint into.
        Image screen = Image.createImage(240, 320);
        // Up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300; i++) {
            if (core.dialogVisible && core.messageBox.state == 1) {
                core.messageBox.hide(); // "No connection to the server..."
            }
            try {
                core.mainScreen.paint(screen.getGraphics());
            } catch (RuntimeException e) {
                // a message box shown by the server's thread during this paint: the next paint lays it out
            }
            // Done only when the view is initialized, no dialog is open and every tile has
            // loadState 1.
            boolean all = core.canvas.mapView.initialized && !core.dialogVisible;
            for (MapTile tile : tiles()) {
                all &= tile.loadState == 1;
            }
            if (all) {
                return tiles();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("tiles not loaded");
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 400 × 50 ms = 20 s; the condition is then checked once more, so a timeout fails
        // the test.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void tilesFromTheServerThenTheCacheZoomMapChoiceAndOffline() throws Exception {
        start(port);
        waitFor(() -> core.server.connected);
        core.canvas.setPosition(LAT, LON, false);
        MapTile[] grid = loaded();
        // the map at the position was chosen by itself
        waitFor(() -> core.currentMap != null);
        assertEquals("Interlaken", core.currentMap.label);
        MapTile centre = AppCore.tileCache.findTile(LAT, LON, 0, 0);
        assertNotNull(centre);
        // The centre tile's bounds enclose the position: top above and bottom below it, left west
        // and right east of it.
        assertTrue(centre.topLeftLat > LAT && centre.bottomRightLat < LAT && centre.topLeftLon < LON && centre.topRightLon > LON);
        // Throws if the cached bytes do not decode as an image.
        Image.createImage(centre.imageData, 0, centre.imageData.length);
        for (MapTile tile : grid) {
            assertEquals(1, tile.mapId);
            assertNotNull(tile.image);
        }

        // the same place again: every tile comes from the cache (tile id -1), none is requested
        core.canvas.mapView.reloadAt(LAT, LON);
        for (MapTile tile : loaded()) {
            assertEquals(-1, tile.tileId);
        }

        // zoom out (key 0): the wait box, then the grid at level 1
        core.canvas.onKeyRelease(Canvas.KEY_NUM0, 0);
        assertEquals(1, core.zoomLevel);
        assertEquals(5, core.messageBox.state);
        loaded();
        // The third argument follows zoomLevel: 0 above, 1 after zooming out.
        assertNotNull(AppCore.tileCache.findTile(LAT, LON, 1, 0));
        core.canvas.onKeyRelease(Canvas.KEY_NUM5, 0);
        assertEquals(0, core.zoomLevel);

        // Select Map: the server's maps; choosing one switches to it
        core.server.sendMapOverview(false, false, 0.0D, 0.0D);
        waitFor(() -> core.display.getCurrent() instanceof MapSelectForm);
        MapSelectForm list = (MapSelectForm) core.display.getCurrent();
        assertEquals(3, core.mapInfos.size());
        // Two presses move from the first of the three maps to the third.
        list.keyPressed(list.getKeyCode(Canvas.DOWN));
        list.keyPressed(list.getKeyCode(Canvas.DOWN));
        list.commandAction(SelectForm.SELECT_COMMAND, list);
        waitFor(() -> core.currentMap.label.equals("Innsbruck"));
        loaded(); // its map data and tiles are in before the next request

        // back to the map just left (its map is chosen by itself there): the server routes of both are kept
        core.canvas.setPosition(LAT, LON, false);
        waitFor(() -> core.currentMap.label.equals("Interlaken"));
        loaded();
        // Each title ends with ";", so contains matches whole titles.
        String routes = "";
        for (Object route : AppCore.settings.routes) {
            routes += ((Route) route).title + ";";
        }
        assertTrue(routes, routes.contains("Harder Kulm ascent;") && routes.contains("Nordkette ridge;"));

        // a map not bought: the purchase question, whose Yes opens that map's purchase page
        core.messageBox.hide();
        core.pendingMap = new MapInfo();
        core.server.sendMapData(1, 2, false, 0.0D, 0.0D, 2, "", "");
        waitFor(() -> core.messageBox.state == 2);
        Field action = MessageBox.class.getDeclaredField("action");
        action.setAccessible(true);
        assertEquals(3, action.getInt(core.messageBox));
        core.messageBox.handleKey(-6, 0);
        waitFor(() -> !Browser.getInstance().loading
                && "http://services-1-eu.services.example/purchase?map=2".equals(NavigationHistory.getInstance().current()));
        Browser.getInstance().destroy(true);

        // a route sent by e-mail reaches the server, which stores it and says so
        core.messageBox.hide();
        java.io.File uploads = new java.io.File("stubs/data/maps/uploads");
        // Counted before sending, so the wait below needs exactly one more file; 0 if the folder
        // does not exist yet.
        int sent = uploads.exists() ? uploads.list().length : 0;
        core.sendRoute = new Route(0, "Sent", "", "", 2, 0, 0, false, new java.util.Vector(), 0);
        core.sendRoute.addPoint(1, LON, LAT, 560, 0, 0);
        core.sendRoute.addPoint(2, LON, LAT + 0.01D, 600, 5, 0);
        core.sendRouteByMail();
        Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        waitFor(() -> uploads.exists() && uploads.list().length == sent + 1
                && "The e-mail has been sent successfully".equals(text.get(core.messageBox)));
        // The MIDlet is destroyed before the app is started again on the closed port.
        core.midlet.destroyApp(true);

        // no server: the grid around the position comes from the cache
        int closed;
        // Released at once, so nothing listens there and the app cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        start(closed);
        core.canvas.setPosition(LAT, LON, false);
        for (MapTile tile : loaded()) {
            assertEquals(-1, tile.tileId);
        }
        assertTrue(!core.server.connected);
        core.midlet.destroyApp(true);
    }

    /** A map asked for twice: its second record finds no switch waiting, and the reply after it is still read. */
    @Test
    public void aMapRecordWithNoSwitchWaitingKeepsTheRepliesInStep() throws Exception {
        start(port);
        waitFor(() -> core.server.connected);
        // Only one switch is waiting; the second map record arrives without one.
        core.pendingMap = new MapInfo();
        core.server.sendMapData(1, 2, false, 0.0D, 0.0D, 1, "", "");
        core.server.sendMapData(1, 2, false, 0.0D, 0.0D, 1, "", "");
        POI poi = new POI();
        poi.id = 101;
        core.showDetails(poi); // asks the server for its description
        waitFor(() -> "View over both lakes to Eiger, M\u00f6nch and Jungfrau.".equals(poi.description));
        assertEquals("Interlaken", core.currentMap.label);
        core.midlet.destroyApp(true);
    }

    /** Zoom levels (33) whose second list is the longer: the first list keeps its scales, the next reply is read. */
    @Test
    public void zoomLevelsKeepTheFirstListsScales() throws Exception {
        // The test itself plays the server; accept waits for the app to connect.
        try (ServerSocket server = new ServerSocket(0)) {
            start(server.getLocalPort());
            try (Socket client = server.accept()) {
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                // DataOutputStream writes ints and doubles big-endian, the layout DataStream
                // reads, as DataStreamTest shows with tag 42.
                out.writeInt(33);
                out.writeInt(100);
                out.writeInt(0);
                out.writeInt(0);
                // Two levels with scales 0.5 / (i + 1): 0.5 and 0.25.
                out.writeInt(2); // levels and their scales
                for (int i = 0; i < 2; i++) {
                    out.writeInt(i);
                    out.writeDouble(0.5D / (i + 1));
                }
                // Four entries, longer than the first list; the scales 5.0 to 8.0 must not reach
                // zoomScales.
                out.writeInt(4); // level ids and theirs
                for (int i = 0; i < 4; i++) {
                    out.writeInt(10 + i);
                    out.writeDouble(5.0D + i);
                }
                // This reply shows up only if all four entries above were read.
                out.writeInt(9); // then: an e-mail sent
                out.writeInt(100);
                out.flush();
                Field text = MessageBox.class.getDeclaredField("text");
                text.setAccessible(true);
                waitFor(() -> "The e-mail has been sent successfully".equals(text.get(core.messageBox)));
                assertArrayEquals(new double[] { 0.5D, 0.25D }, core.zoomScales, 0.0D);
            }
        }
        core.midlet.destroyApp(true);
    }
}
