/*
 * Drives the app's browser end to end inside the emulator. A stub web server, started once, is set
 * as the JVM's HTTP proxy, so URLs on the example host are answered from stubs/data/web, while
 * pages that need slow or custom delivery come from a one-shot loopback socket made by serve. Each
 * test gets a fresh session on the main page and waits until loading ends and one paint has run.
 * It then presses keys or fires menu commands on the screen and checks the element tree, the focus
 * and the navigation history. close destroys the browser after every test; the midlet is started
 * once for the whole class.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;


import javax.microedition.lcdui.*;

import org.junit.*;

/** The browser against the web stand-in of stubs/, reached as the HTTP proxy. */
public class BrowserTest {
    /**
     * Start page of every test; history checks compare against it verbatim, query included.
     */
    static final String MAIN = "http://services-1-eu.services.example?s=eu&l=de&c=CLIENT_ID&v=0.76";
    /**
     * Prefix of the absolute URLs recorded for pages linked from the main page, e.g. HOST +
     * "news.html".
     */
    static final String HOST = "http://services-1-eu.services.example/";
    /**
     * Static, as with the midlet below: they are set up once in setUp and shared by every test.
     */
    static stubs.web.WebServer server;
    static evvivex.MainMidlet midlet;
    /**
     * Set anew by start for each session, read out of the Browser singleton by reflection.
     */
    BrowserScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // The emulator must be set up before the midlet starts and before anything touches Font,
        // Image or Canvas.
        Emulator.init();
        // The port actually used is read back with getPort for the proxy settings below.
        server = stubs.web.WebServer.start(0, new File("stubs/data/web"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        midlet = (evvivex.MainMidlet) Emulator.startApp();
    }

    @Before
    public void open() throws Exception {
        // Every test begins on a new session opened on MAIN; close ends it again.
        start(MAIN);
        // shown polls because setCurrent takes effect later, on the event thread.
        shown(Display.getDisplay(midlet), BrowserScreen.class);
        waitLoaded();
    }

    /** A browser session started on the page, as the core's web entries start one. */
    void start(String url) throws Exception {
        // The constructor is called only for its effect of opening a browser session on url; the
        // Browser singleton it leaves is then queried.
        new AppConfig(midlet, url);
        Field f = Browser.class.getDeclaredField("screen");
        f.setAccessible(true);
        screen = (BrowserScreen) f.get(Browser.getInstance());
    }

    /**
     * Serves one page on 127.0.0.1 (which the proxy leaves out) to one request: its head at once,
     * its rest once release is counted down.
     */
    static String serve(String head, CountDownLatch release, String rest) throws Exception {
        // Port 0 picks a free port, which goes into the returned URL; a backlog of 1 is enough, as
        // only the browser connects.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // try-with-resources closes the connection and the listener once the page is sent or
            // the wait fails, so the listener answers a single request.
            try (ServerSocket l = listener; Socket s = l.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads up to the blank line that ends the request; the request line and headers
                // are dropped.
                while (!in.readLine().isEmpty()) {
                    // headers are not read
                }
                OutputStream out = s.getOutputStream();
                // HTTP/1.0 with no Content-Length: the body ends only when the socket closes, so
                // the browser keeps loading until rest is written and the try block closes the
                // socket.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n" + head).getBytes("UTF-8"));
                out.flush();
                // A latch of count 0 returns at once, so the whole page goes out in one go; with
                // count 1 the browser sees only head until the test counts down.
                release.await();
                out.write(rest.getBytes("UTF-8"));
            } catch (Exception e) {
                // the browser gave up the page
            }
        });
        // A daemon, so a latch never counted down does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // Returned before accept runs; the bound listener queues the browser's connection until
        // the thread takes it.
        return "http://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    /** Waits until the page being loaded has registered a link. */
    static void linkParsed() throws Exception {
        // Polls every 10 ms for up to 5 s; a LinkItem gaining focus shows that the parser has
        // reached the anchor in the part already sent. It gives up silently, and the asserts after
        // it then fail.
        for (int i = 0; i < 500 && !(FocusNavigator.getInstance().current() instanceof LinkItem); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void close() {
        // getInstance is null when a test has already closed the browser itself, as
        // linkBackForwardMainPageAndClose does.
        Browser browser = Browser.getInstance();
        if (browser != null) {
            // a load that never ends (a failing case) is cancelled first, as destroy waits for it
            if (browser.loading) {
                browser.stopLoading();
            }
            browser.destroy(false);
        }
    }

    void waitLoaded() throws Exception {
        // Polls up to 500 times at 10 ms until no load runs and the screen holds a page.
        for (int i = 0; i < 500 && (Browser.getInstance().loading || screen.page == null); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        // One paint into an off-screen image of the screen's size, so whatever paint computes has
        // run before the asserts read positions; no visible display is needed.
        screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
    }

    void press(int gameAction) throws Exception {
        // The game action is mapped to the device key code, so the screen receives it as it would
        // a real key press.
        screen.keyPressed(screen.getKeyCode(gameAction));
        waitLoaded();
    }

    void command(String name) throws Exception {
        // Commands are fields of MenuScreen, looked up by their field name (e.g. backCommand) and
        // fired on the screen itself, as the display would fire them.
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        screen.commandAction((Command) f.get(screen), screen);
        waitLoaded();
    }

    /** Moves the focus with DOWN until it is on an item of the class. */
    Choice focus(Class<?> c) throws Exception {
        // At most 30 DOWN presses, each with its waitLoaded; whatever is focused is returned even
        // if no item of the class was reached.
        for (int i = 0; i < 30 && !c.isInstance(FocusNavigator.getInstance().current()); i++) {
            press(Canvas.DOWN);
        }
        return FocusNavigator.getInstance().current();
    }

    /**
     * Pre-order depth-first: a container comes before its children, so the list follows document
     * order, which the index lookups in the tests rely on.
     */
    static void collect(Element e, Class<?> c, List<Element> out) {
        if (c.isInstance(e)) out.add(e);
        if (e instanceof Container)
            for (Object child : ((Container) e).children) collect((Element) child, c, out);
    }

    List<Element> all(Class<?> c) {
        List<Element> out = new ArrayList<>();
        collect(screen.page, c, out);
        return out;
    }

    String text() {
        StringBuilder b = new StringBuilder();
        // Each text is followed by '|', the last one too, e.g. "Answer|You sent:|".
        for (Element e : all(TextItem.class)) b.append(((TextItem) e).text).append('|');
        return b.toString();
    }

    /** The screen the display shows once it is of the class (setCurrent takes effect later). */
    static <T> T shown(Display display, Class<T> c) throws Exception {
        // Up to 200 polls of 10 ms, 2 s in all.
        for (int i = 0; i < 200 && !c.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        // cast gives null if nothing is current, and throws ClassCastException if another screen
        // stayed current.
        return c.cast(display.getCurrent());
    }

    String current() {
        // The URL on top of the navigation history, as the browser recorded it.
        return NavigationHistory.getInstance().current();
    }

    @Test
    public void pageIsLaidOut() {
        LayoutBlock page = screen.page;
        assertEquals("Services", page.title);
        List<Element> texts = all(TextItem.class);
        // Document order puts the page's heading first and its first paragraph second.
        TextItem h1 = (TextItem) texts.get(0), p = (TextItem) texts.get(1);
        assertEquals("Services", h1.text);
        assertEquals(HtmlTables.boldLargeFont, h1.font);
        assertEquals(0, h1.x);
        assertEquals(h1.y + h1.height, p.y);
        // The line count comes from height over font height; it must equal what TextWrap yields at
        // the page's available width, so wrapping and measuring agree.
        int lines = p.height / p.font.getHeight();
        assertTrue(lines > 1);
        assertEquals(TextWrap.wrap(p.text, p.font, page.availableWidth, page.availableWidth).length, lines);
        assertTrue(p.width <= page.availableWidth);
        LinkItem link = (LinkItem) all(LinkItem.class).get(0);
        // The link colour sits on the link's first child, not on the LinkItem.
        assertEquals(0x0000dd, ((Element) link.children.get(0)).color);
        GridLayout table = (GridLayout) all(GridLayout.class).get(0);
        TableRow head = (TableRow) table.children.get(0), row = (TableRow) table.children.get(2);
        // a narrower cell is widened and shifted: its text ends at the right of the column
        Element h2 = (Element) ((FlowItem) head.children.get(1)).children.get(0);
        Element c2 = (Element) ((FlowItem) row.children.get(1)).children.get(0);
        assertEquals(h2.x + h2.width, c2.x + c2.width);
        // The row's cell moves left by the width difference: a 40 px header text over a 60 px cell
        // text puts the cell 20 px left of the header cell.
        assertEquals(((Element) head.children.get(1)).x - (c2.width - h2.width), ((Element) row.children.get(1)).x);
        assertTrue(row.y >= head.y + head.height);
        Element input = all(TextInput.class).get(0), box = all(CheckBox.class).get(0), combo = all(ComboBox.class).get(0);
        assertEquals(input.x + input.width + 2 + 5, box.x);
        // the drop-down does not fit after the check box: next line, at the form's margin
        assertTrue(box.x + 15 + 2 + combo.width > page.availableWidth);
        assertEquals(input.x, combo.x);
        assertEquals(input.y + input.height, combo.y);
        // the submit button follows the drop-down on its line
        Element send = all(Button.class).get(0);
        assertEquals(combo.y, send.y);
        assertTrue(send.x >= combo.x + combo.width);
    }

    @Test
    public void linkBackForwardMainPageAndClose() throws Exception {
        // The first focusable item of the main page is a link.
        assertSame(LinkItem.class, FocusNavigator.getInstance().current().getClass());
        press(Canvas.FIRE);
        assertEquals(HOST + "news.html", current());
        assertEquals("News", screen.page.title);
        focus(LinkItem.class);
        press(Canvas.FIRE);
        assertEquals(HOST + "purchase.html", current());
        command("backCommand");
        assertEquals(HOST + "news.html", current());
        command("backCommand");
        assertEquals(MAIN, current());
        // After two backs, next goes forward again to News.
        command("nextCommand");
        assertEquals("News", screen.page.title);
        command("mainPageCommand");
        assertEquals(MAIN, current());
        // closeCommand belongs to the browser's host, not to MenuScreen, so command() cannot reach
        // it.
        screen.commandAction(Browser.getInstance().host.closeCommand, screen);
        assertNull(Browser.getInstance());
        assertTrue(shown(Display.getDisplay(midlet), MainCanvas.class) instanceof MainCanvas);
    }

    @Test
    public void formIsEditedAndSubmitted() throws Exception {
        Display display = Display.getDisplay(midlet);
        focus(TextInput.class);
        command("editCommand");
        // Editing opens a separate InputBox screen; OK brings the text back to the field.
        InputBox input = shown(display, InputBox.class);
        input.setString("Anna");
        input.commandAction(input.okCommand, input);
        focus(CheckBox.class);
        press(Canvas.FIRE);
        focus(ComboBox.class);
        press(Canvas.FIRE);
        ChoiceList options = shown(display, ChoiceList.class);
        options.setSelectedIndex(1, true);
        // SELECT_COMMAND on the list takes the option at index 1.
        options.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, options);
        focus(Button.class);
        press(Canvas.FIRE);
        // The query follows the form's field order; the ticked check box sends true, and the
        // submit button's name and value come last.
        assertEquals(HOST + "answer?name=Anna&news=true&area=jura&s=eu&send=Send", current());
        assertEquals("Answer|You sent:|name|Anna|news|true|area|jura|s|eu|send|Send|Services|", text());
    }

    @Test
    public void untypedInputAndCellOutsideATableAreLaidOut() throws Exception {
        // Served in one piece, as the latch is already at zero.
        Browser.getInstance().navigate(serve("<html><head><title>Markup</title></head><body>"
                + "<p>Price <td>free</td></p><p>Next</p><form action=\"" + HOST + "answer\">"
                + "<input name=\"name\" value=\"Anna\"/><input type=\"password\" name=\"pin\" value=\"1\"/>"
                + "<input type=\"submit\" name=\"send\" value=\"Send\"/></form></body></html>",
                new CountDownLatch(0), ""), true, false);
        waitLoaded();
        assertEquals("Markup", screen.page.title);
        // the cell's left edge is no margin for what follows it
        TextItem next = (TextItem) all(TextItem.class).get(2);
        assertEquals("Next", next.text);
        assertEquals(0, next.x);
        // an input without a type is a text field; one of a type not known is left out
        assertEquals(1, all(TextInput.class).size());
        focus(Button.class);
        press(Canvas.FIRE);
        // The left-out password input is not sent either.
        assertEquals(HOST + "answer?name=Anna&send=Send", current());
    }

    @Test
    public void aPageOpenedWhileAnotherLoadsStaysShown() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String slow = serve("<html><head><title>Slow</title></head><body><p><a href=\"" + HOST + "news.html\">News</a>",
                release, "</p></body></html>");
        Browser.getInstance().navigate(slow, true, false);
        // The slow page stays open, as its rest is withheld.
        linkParsed();
        // Following the link while the slow page still loads switches to News.
        press(Canvas.FIRE);
        assertEquals("News", screen.page.title);
        release.countDown();
        // Once the slow page's remainder is released, the later load must neither replace News nor
        // leave loading set.
        Thread.sleep(300);
        assertEquals("News", screen.page.title);
        assertEquals(HOST + "news.html", current());
        assertFalse(Browser.getInstance().loading);
    }

    @Test
    public void downAfterACancelledFirstLoadScrolls() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String slow = serve("<html><head><title>Slow</title></head><body><p><a href=\"news.html\">News</a>",
                release, "</p></body></html>");
        // The session from open() is dropped so the slow page is the first load of a new one.
        Browser.getInstance().destroy(false);
        start(slow);
        linkParsed();
        // Cancels while the slow page's body is still withheld.
        command("cancelCommand");
        // the cancelled page's link stays in the list, with nothing focused
        assertNull(FocusNavigator.getInstance().current());
        assertNotNull(FocusNavigator.getInstance().peekNext());
        press(Canvas.DOWN);
        assertNull(FocusNavigator.getInstance().current());
        // Lets the serving thread finish, so its socket is closed.
        release.countDown();
    }
}
