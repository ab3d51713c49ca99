/*
 * Drives the app core in the emulator and checks its web entries against an HTTP server on
 * stubs/data/web used as proxy: each entry opens its page and URL, closing the browser restores
 * the menu level, cancelling a first load leaves no focus, and the backlight setting decides
 * whether the render loop lights the screen. Each test starts a fresh core and tears down the
 * browser and MIDlet afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.*;

import com.nokia.mid.ui.DeviceControl;

/** The core's web entries against the web stand-in of stubs/ (the HTTP proxy), and the backlight. */
public class WebPagesTest {
    static final String HOST = "http://services-1-eu.services.example/";
    static stubs.web.WebServer server;
    AppCore core;
    Image image;

    @BeforeClass
    public static void setUp() throws Exception {
        Emulator.init();
        // Port 0 lets the system pick a free port, which start() reads back for the proxy setting.
        server = stubs.web.WebServer.start(0, new File("stubs/data/web"));
    }

    /** A fresh start of the app, its menu at the root */
    @Before
    public void start() throws Exception {
        // Sends the app's HTTP through the local server instead of the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        core = Emulator.startCore();
        image = Image.createImage(core.mainScreen.getWidth(), core.mainScreen.getHeight());
        core.mainScreen.paint(image.getGraphics());
    }

    @After
    public void close() throws Exception {
        if (Browser.getInstance() != null) {
            Browser.getInstance().destroy(false);
        }
        core.midlet.destroyApp(true);
    }

    /** A key pressed and released on the main screen, after any message box is closed. */
    void key(int keyCode) {
        // Hides any open message box first, so the keys go to the menu.
        if (core.dialogVisible) {
            core.messageBox.hide();
        }
        core.mainScreen.keyPressed(keyCode);
        core.mainScreen.keyReleased(keyCode);
        core.mainScreen.paint(image.getGraphics());
    }

    void action(int gameAction) {
        key(core.mainScreen.getKeyCode(gameAction));
    }

    static BrowserScreen screen() throws Exception {
        Field field = Browser.class.getDeclaredField("screen");
        field.setAccessible(true);
        return (BrowserScreen) field.get(Browser.getInstance());
    }

    /** The browser's screen once it holds the loaded page. */
    static BrowserScreen loaded() throws Exception {
        BrowserScreen screen = screen();
        // Polls every 10 ms for at most 500 rounds (about 5 s) until loading ends and a page
        // exists; on timeout it returns the screen anyway, so the caller's assertion fails.
        for (int i = 0; i < 500 && (Browser.getInstance().loading || screen.page == null); i++) {
            Thread.sleep(10);
        }
        return screen;
    }

    void opens(String url, String title) throws Exception {
        assertEquals(title, loaded().page.title);
        assertEquals(url, NavigationHistory.getInstance().current());
        Browser.getInstance().destroy(true);
    }

    @Test
    public void eachEntryOpensItsPage() throws Exception {
        core.showServices();
        opens("http://services-1-eu.services.example?s=eu&l=de&c=CLIENT_ID&v=0.76", "Services");
        core.purchaseMaps();
        opens(HOST + "purchase?map=0", "Purchase"); // no map yet
        core.showWeather("46.6863", "7.8632");
        opens(HOST + "weather?lat=46.6863&lon=7.8632", "Weather");
        core.openUrl("http://manuals.example/speedalert/outdoormanual/legend.html");
        opens("http://manuals.example/speedalert/outdoormanual/legend.html", "Legend");
    }

    @Test
    public void closeReturnsToTheMenuWhereItWasLeft() throws Exception {
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);   // Settings
        action(Canvas.DOWN);
        action(Canvas.FIRE);   // General
        action(Canvas.FIRE);   // Additional features
        action(Canvas.FIRE);   // Services
        BrowserScreen screen = loaded();
        assertEquals("Services", screen.page.title);
        // Waits up to about 2 s for the browser screen to become current before sending the close
        // command.
        for (int i = 0; i < 200 && core.display.getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        // the emulator fires the left soft key's command on the press and hands the release to
        // the screen then shown
        screen.commandAction(Browser.getInstance().host.closeCommand, screen);
        core.mainScreen.keyReleased(-6);
        // Gives the close time to take effect before checking that the browser is gone and the
        // menu shows.
        Thread.sleep(200);
        assertNull(Browser.getInstance());
        assertSame(core.mainScreen, core.display.getCurrent());
        // The top of MainMenu's private screen stack shows the menu came back at the level where
        // Services was chosen.
        assertEquals("Additional features", ((ListMenu) menus().lastElement()).title);
    }

    java.util.Vector menus() throws Exception {
        Field field = MainMenu.class.getDeclaredField("screenStack");
        field.setAccessible(true);
        return (java.util.Vector) field.get(core.mainMenu);
    }

    @Test
    public void cancelOfAFirstLoadLeavesNoItemOfAnEarlierPage() throws Exception {
        core.showServices();
        loaded();
        Browser.getInstance().destroy(true);
        // The socket is never accepted, so the request to it stays pending and the cancel reaches
        // a load that has not finished.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            core.openUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            BrowserScreen screen = screen();
            // BrowserScreen is a MenuScreen whose cancel command is private, so it is fetched by
            // reflection.
            Field cancel = MenuScreen.class.getDeclaredField("cancelCommand");
            cancel.setAccessible(true);
            screen.commandAction((Command) cancel.get(screen), screen);
            // No focused item from the earlier Services page may survive the cancel.
            assertNull(FocusNavigator.getInstance().current());
        }
    }

    /** System menu: Units, AutoScroll, Backlight; a toggle shows the menu anew. */
    void toggleBacklight() {
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
    }

    @Test
    public void renderLoopKeepsTheLightOnOnlyWithTheSetting() throws Exception {
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);   // Settings
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);   // System
        // Turns the setting off first if it is on, so the next toggle always switches it on.
        if (core.canvas.backlightActive) {
            toggleBacklight();
        }
        toggleBacklight();
        assertTrue(core.canvas.backlightActive);
        // Clears the recorded level for light 0; within 300 ms the render loop must have set it to
        // 100 again.
        DeviceControl.levels[0] = -1;
        Thread.sleep(300);
        assertEquals(100, DeviceControl.levels[0]);
        toggleBacklight();
        assertFalse(core.canvas.backlightActive);
        // With the setting off, nothing may write light 0 during the wait, so the -1 remains.
        DeviceControl.levels[0] = -1;
        Thread.sleep(300);
        assertEquals(-1, DeviceControl.levels[0]);
    }
}
