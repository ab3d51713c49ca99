/*
 * Builds the app's shared state from stored settings and application properties, creates the
 * screens and the server link, and then acts as the hub that screens, forms and the server call
 * back into. The tab bar holds the map in slot 1 and the main menu in slot 2, and paint and key
 * events go to it, or to the message box while dialogVisible is set. The lifecycle runs start,
 * pause, shutdown and quit, and start tells a first start from a resume through started. Menu
 * entries are built fresh in getMenuItems and dispatched in menuAction. The favourites and
 * search-result lists share listForm, which commandAction answers by matching the selected index
 * against favourites or searchResults; items fetched from the server pass through pendingItems to
 * onItemsLoaded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evvivex.MainMidlet;
import evvivex.data.POI;

/**
 * The application core: holds the screens, the server link, the settings and the state that they
 * share, starts and stops them, routes paint and keys to the tabs, and carries out what the
 * menus and dialogs ask for.
 */
public class AppCore implements CommandListener {

    /**
     * Created once when the class loads and shared by all screens; defaultFont, smallFont and
     * tinyFont ask for the same face, style and size.
     */
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font buttonFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font softKeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** The soft key bar at the bottom of every tab and box */
    public static Image softKeyBar;
    /**
     * Filled by loadImages from the constructor; an icon that fails to load becomes a 1x1 image
     * instead of staying null.
     */
    public static Image leftKeyImage;
    public static Image leftKeyMenuImage;
    public static Image centerKeyImage;
    public static Image centerKeyMenuImage;
    public static Image rightKeyImage;
    public static Image mainMenuLeftKey;
    public static Image mainMenuRightKey;
    public static Image subMenuLeftKey;
    public static Image subMenuRightKey;
    public static Image gridModeIcon;
    public static Image listModeIcon;
    public static Image rotateModeIcon;

    /**
     * Static so that other classes reach the stores through AppCore; both are assigned in the
     * constructor before any screen is built.
     */
    public static SettingsStore settings;
    public static TileCache tileCache;

    /**
     * Labels of menu 10 ("Activity"); the chosen label is stored under "activity", and a non-empty
     * stored value marks recording as configured.
     */
    private static final String[] ACTIVITIES = { "Hiking", "Mountainbiking", "Cycling", "Walking", "Running",
            "Cross-Country Skiing", "Alpine Skiing", "Snowmobile", "Ski Touring", "Other activity" };

    public MainMidlet midlet;
    public Display display;
    public MainCanvas mainScreen;
    public boolean mainScreenVisible;
    public TopBar screens;
    public MainMenu mainMenu;
    public MapCanvas canvas;
    public MessageBox messageBox;
    public ServerLink server;
    public NetworkMonitor networkMonitor = new NetworkMonitor();
    public String pendingMessage = "";

    // editions and device
    public boolean activeEdition;
    public boolean partnerEdition;
    public boolean fullVersion;
    public boolean standaloneMode = true;
    public boolean simpleGraphics;
    public boolean touchScreen;
    public boolean remapKeysA;
    public boolean remapKeysB;
    public boolean bluetoothAvailable;
    public boolean hidden;
    public boolean compactLayout;
    public boolean menuTheme;
    public boolean dmsMode;
    /**
     * Read from the Tile-Size application property, 128 when the property is absent.
     */
    public int tileSize;

    // settings
    public boolean imperialUnits;
    public boolean autoScroll;
    public boolean autoConnectGps;
    public boolean offtrackWarnings;
    public boolean gridCoordinates;
    public boolean useIntegratedGps;
    public String gpsUrl;
    public String btName;
    public String activity;
    public int bodyWeight;
    public boolean recordingConfigured;
    public int zoomLevel;
    public int mapType;
    public double defaultLat;
    public double defaultLon;
    public boolean noPositionRestore;
    public boolean noDefaultPosition;

    // start-up and shell state
    public int startupStage = 1;
    public boolean ready;
    public boolean online;
    public boolean started;
    public boolean inSetup;
    public boolean setupDone;
    public boolean returnToMap;
    public boolean dialogVisible;
    public boolean cancelRequested;
    public boolean redrawAll;
    public boolean gpsConfigured;
    public boolean askMoveToGps = true;
    public boolean detailsFromSearch;
    public boolean recordRequested;
    public boolean dirtyMap;
    public boolean pointsLoaded;
    public boolean muted;
    public boolean showRoute;

    // routes
    public Route currentRoute;
    public Route recordingRoute;
    public Route receivedRoute;
    public Route routeToRecord;
    public Route sendRoute;
    public boolean recording;
    public boolean routeLeft;
    public boolean pathConfirmed;
    public boolean destinationReached;
    public POI newFavourite;
    /**
     * Labels of menu 11 in the same order as settings.routes, so menuAction finds a route by the
     * position of its label.
     */
    private Vector routeChoices = new Vector();
    /**
     * The "fav" points in the order they were appended to listForm, so a selected list index is
     * also an index here.
     */
    private Vector favourites = new Vector();
    /**
     * One form reused for both favourites and search results; commandAction tells them apart by
     * its title.
     */
    private SelectForm listForm;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    // server link
    public boolean offline;
    public boolean needsLocation;
    public boolean trackEnabled;
    public boolean awaitingMapData;
    public boolean tileRequested;
    public boolean overviewRequested;
    public boolean pollEnabled = true;
    public String installationId;
    public String userName = "";
    public String deviceName;
    public String imei = "";
    public String peerName;
    public String licenseKey = "";
    public String ownerName;
    public String ownerEmail;
    public String userId = "";
    public int languageCode;
    public int counter;
    public int requestType;
    public int currentMapId;
    public MapInfo currentMap;
    public MapInfo pendingMap;
    public Vector mapInfos = new Vector();
    public POI detailPoi;
    /**
     * The last point whose description was requested, so showDetails asks the server once and
     * shows the box on the next call for the same point.
     */
    private POI describedPoi;

    // search
    public Object searchState;
    public String searchText = "";
    public boolean searchMode;
    /**
     * Empty arrays rather than null, so loops over them run zero times before the server has sent
     * any types.
     */
    public String[] poiTypeNames = new String[0];
    public int[] poiTypeIds = new int[0];
    public int savedTypeId;
    public int selectedTypeIndex;
    public int searchTypeIndex;
    public String[] categoryNames = new String[0];
    public String[] regionNames;
    public String[] districtNames;
    public int[] categoryCodes;
    public Object[] searchResults;
    public int[] searchCounts;
    public Vector routeIds;
    public Vector poiIds;
    /**
     * Items ready to show; onItemsLoaded walks them and then sets this back to null.
     */
    public Object[] pendingItems;
    public int loadedCount;
    public int[] zoomLevels;
    public int[] zoomLevelIds;
    public double[] zoomScales;

    public AppCore(MainMidlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        try {
            // A failure to open either store is logged and construction goes on.
            settings = new SettingsStore();
            tileCache = new TileCache();
        } catch (Exception e) {
            MapCanvas.logError(" stores " + e.toString());
        }
        // Flags are stored as the text "true"; offtrack is the one inverted case, on unless stored
        // as "false", so a fresh install has off-track warnings on and the other flags off.
        imperialUnits = settings.get("imperial").equals("true");
        autoConnectGps = settings.get("autogps").equals("true");
        offtrackWarnings = !settings.get("offtrack").equals("false");
        gridCoordinates = "true".equals(midlet.getAppProperty("Grid-Coordinates"));
        useIntegratedGps = settings.get("intgps").equals("true");
        gpsUrl = settings.get("bturl");
        btName = settings.get("btname");
        activity = settings.get("activity");
        // Recording counts as configured once an activity label has been stored.
        recordingConfigured = !activity.equals("");
        // An empty stored value reads as 0, so on a fresh install zoom, weight and map id are 0
        // and the default position is 0,0.
        zoomLevel = readInt("zoom");
        bodyWeight = readInt("weight");
        currentMapId = readInt("mapid");
        defaultLat = readDouble("deflat");
        defaultLon = readDouble("deflong");
        // the map last chosen, as ServerLink stored it
        if (currentMapId != 0) {
            currentMap = new MapInfo();
            currentMap.id = currentMapId;
            currentMap.label = settings.get("mapname");
            currentMap.description = settings.get("mapdesc");
            // The stored default position doubles as the centre of the remembered map.
            currentMap.lat = defaultLat;
            currentMap.lon = defaultLon;
            // Bounds as centerOn reads them: lat1 is the northern and lat2 the southern limit,
            // long1 the western and long2 the eastern.
            currentMap.lat1 = readDouble("lat1");
            currentMap.lat2 = readDouble("lat2");
            currentMap.long1 = readDouble("long1");
            currentMap.long2 = readDouble("long2");
        }
        installationId = settings.get("installationid");
        peerName = settings.get("peer");
        ownerName = settings.get("ownername");
        ownerEmail = settings.get("owneremail");
        deviceName = System.getProperty("microedition.platform");
        String size = midlet.getAppProperty("Tile-Size");
        // The property is trimmed first, so " 256" gives 256; text that is not a number throws
        // NumberFormatException out of the constructor.
        tileSize = size == null ? 128 : Integer.parseInt(size.trim());
        bluetoothAvailable = GpsDeviceSelector.isBluetoothAvailable();
        loadImages();

        // The main canvas comes first because its width and height size the message box, the menu
        // and the map.
        mainScreen = new MainCanvas(this);
        int width = mainScreen.getWidth();
        int height = mainScreen.getHeight();
        messageBox = new MessageBox(this);
        messageBox.setScreenSize(width, height);
        // Three tab slots; the menu is put in slot 2 and the map in slot 1, the indices that
        // closeMenu, showMenu and openMenu switch between.
        screens = new TopBar(3, this);
        mainMenu = new MainMenu(this);
        mainMenu.setSize(width, height);
        screens.setTab(mainMenu, 2);
        canvas = new MapCanvas(this, mainScreen);
        screens.setTab(canvas, 1);
        canvas.setSize(width, height);
        // The backlight flag and the last centre that pause stored are handed to the map before it
        // starts.
        canvas.backlightActive = settings.get("backlight").equals("true");
        canvas.savedLat = readDouble("lastlat");
        canvas.savedLon = readDouble("lastlon");
        // The server link is built last with the Map-Server property, but is only started by
        // start().
        server = new ServerLink(this, midlet.getAppProperty("Map-Server"));
    }

    /**
     * Empty text gives 0; e.g. "12" gives 12, while any other non-numeric text throws
     * NumberFormatException.
     */
    private int readInt(String key) {
        String value = settings.get(key);
        return value.equals("") ? 0 : Integer.parseInt(value);
    }

    private double readDouble(String key) {
        String value = settings.get(key);
        return value.equals("") ? 0.0D : Double.parseDouble(value);
    }

    /**
     * Loads /icons/<name>.png; on any failure the error is logged and a blank 1x1 image is
     * returned, so code measuring the icon sees 1x1 rather than null.
     */
    private static Image image(String name) {
        try {
            return Image.createImage("/icons/" + name + ".png");
        } catch (Exception e) {
            MapCanvas.logError(" coreimg " + name + e.toString());
            return Image.createImage(1, 1);
        }
    }

    private static void loadImages() {
        softKeyBar = image("softbar");
        leftKeyImage = image("key_left");
        leftKeyMenuImage = image("key_left_menu");
        centerKeyImage = image("key_center");
        centerKeyMenuImage = image("key_center_menu");
        rightKeyImage = image("key_right");
        mainMenuLeftKey = image("menu_left");
        mainMenuRightKey = image("menu_right");
        subMenuLeftKey = image("submenu_left");
        subMenuRightKey = image("submenu_right");
        gridModeIcon = image("mode_grid");
        listModeIcon = image("mode_list");
        rotateModeIcon = image("mode_rotate");
    }

    /**
     * E.g. 10 km/h gives 6.21371 mph.
     */
    public static double toMph(double kmh) {
        return kmh * 0.621371D;
    }

    /**
     * E.g. 100 m gives 328.084 ft.
     */
    public static double toFeet(double metres) {
        return metres * 3.28084D;
    }

    /**
     * First start: the consent form until the licence is accepted, else the main screen; the map,
     * its render thread and the server link start once. A resume restarts what pause stopped.
     */
    public final void start() {
        online = true;
        // started tells the first call from later calls, which are treated as a resume after
        // pause.
        if (!started) {
            started = true;
            // Until "license" is stored as "true" the consent form shows first; onDeclined then
            // quits, onAccepted goes into GPS setup.
            if (!settings.get("license").equals("true")) {
                display.setCurrent(new ConsentForm(this, false, "Licence", false));
            } else {
                showMainScreen();
            }
            // The map view and the server link start even while the consent form is on screen.
            canvas.initMapView();
            server.start();
        } else {
            canvas.mapView.start();
            // On resume an external GPS is reconnected when auto-connect is on and a device URL is
            // stored; otherwise the integrated location is used if chosen.
            if (autoConnectGps && !gpsUrl.equals("")) {
                canvas.connectGps();
            } else if (useIntegratedGps) {
                canvas.startLocation();
            }
            // Setting the current displayable again brings it back to the front after a resume.
            display.setCurrent(display.getCurrent());
        }
        // Reached in both branches, matching the stopRenderThread call in pause.
        canvas.startRenderThread();
    }

    public final void pause() {
        // The centre is stored as text under lastlat/lastlon, which the constructor reads back
        // into savedLat/savedLon on the next launch.
        online = false;
        settings.put("lastlat", String.valueOf(canvas.centerLat));
        settings.put("lastlon", String.valueOf(canvas.centerLon));
        canvas.pauseMap();
        MapCanvas.stopRenderThread();
    }

    public final void shutdown() {
        // pause runs first because its puts need the settings store, which is closed only
        // afterwards.
        pause();
        server.stop();
        settings.close();
        tileCache.setActive(false);
    }

    public final void quit(int code) {
        shutdown();
        // Called after shutdown, so settings are saved and the server link is stopped before the
        // MIDlet reports itself destroyed.
        midlet.notifyDestroyed();
    }

    /** Yes to "Exit?": ends the app. */
    public final void exitApp() {
        quit(0);
    }

    /** Start-up stage 1: no splash screen, on to stage 2. */
    public final void showSplash() {
        startupStage = 2;
    }

    /**
     * Start-up stage 5: the map goes to the last position, the current map's centre or the
     * default position, which ends the stage.
     */
    public final void showStartPosition() {
        // a position set before this stage (GPS, a search hit) stays
        if (canvas.centerLat == 0.0D && canvas.centerLon == 0.0D) {
            // Both coordinates at 0 means nothing has placed the map yet, so the position from the
            // last session gets its chance.
            canvas.restoreLastPosition();
        }
        // nothing moved the map: it stays where it was put before, else goes to the default position
        if (startupStage == 5) {
            // E.g. on a fresh install with no stored positions the centre is still 0,0 here and
            // deflat/deflong read as 0, so the map goes to 0.0, 0.0.
            if (canvas.centerLat != 0.0D || canvas.centerLon != 0.0D) {
                canvas.setPosition(canvas.centerLat, canvas.centerLon, false);
            } else {
                canvas.setPosition(defaultLat, defaultLon, false);
            }
        }
    }

    public final void onAccepted() {
        // inSetup marks the guided first-run path; the true argument opens the GPS form in that
        // mode.
        inSetup = true;
        display.setCurrent(new GpsSettingsForm(this, true));
    }

    public final void onMandatoryAccepted() {
        // Unlike onAccepted, no GPS setup form follows.
        showMainScreen();
    }

    public final void onDeclined() {
        quit(0);
    }

    public final void showMainScreen() {
        midlet.showMainScreen();
    }

    public final void paint(Graphics g) {
        // A one-shot flag: cleared before the tabs are invalidated, so only the next paint does
        // the full redraw.
        if (redrawAll) {
            redrawAll = false;
            screens.invalidate();
        }
        screens.paint(g);
        if (dialogVisible) {
            // The clip is widened to the whole screen so the box drawn over the tabs is not cut
            // off by the clip the tab painting left.
            g.setClip(0, 0, mainScreen.getWidth(), mainScreen.getHeight());
            messageBox.paint(g);
        }
    }

    /** A key pressed */
    public final void keyPressed(int keyCode) {
        // Presses always go to the tabs; only releases are diverted to a visible box.
        screens.keyPressed(keyCode);
    }

    /** A key released */
    public final void keyReleased(int keyCode, int gameAction) {
        // A visible box takes the release instead of the tabs, so dialogs react on key release.
        if (dialogVisible) {
            messageBox.handleKey(keyCode, gameAction);
        } else {
            screens.keyReleased(keyCode, gameAction);
        }
    }

    /** A key pressed while a box shows: the box takes the key's release. */
    public final void dismissMessage() {
    }

    public final void closeMenu() {
        // Slot 1 is the map tab set in the constructor.
        screens.setCurrentIndex(1);
    }

    public final void showMenu() {
        screens.setCurrentIndex(2);
    }

    /** Opens a menu of getMenuItems on the menu tab; closing it goes back to the map. */
    public final void openMenu(int menu, boolean carousel) {
        // The menu is pushed before the tab switch, so the menu tab shows the new menu when it
        // appears.
        mainMenu.pushScreen(menu, carousel);
        returnToMap = true;
        screens.setCurrentIndex(2);
    }

    private static void add(Vector items, String label) {
        // A plain entry carrying only its label, with no images.
        items.addElement(new MenuEntry(label, "", "", ""));
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    /**
     * The entries of a menu: element 0 is the header (title, frame image, "list" for list
     * layout), then one entry per item (label, image, inactive image, text image).
     */
    public final Vector getMenuItems(int menu) {
        Vector items = new Vector();
        // Indexed by menu number; slots 3 and 9 are empty, and a number above 12 throws
        // ArrayIndexOutOfBoundsException.
        String[] titles = { "Main Menu", "Route", "Settings", "", "Info", "Map Data", "GPS", "General", "System",
                "", "Activity", "Take a route", "Additional features" };
        items.addElement(new MenuEntry(titles[menu], "/icons/mm_frame.png", "", ""));
        if (menu == 0) {
            String[] labels = { "Map", "Statistics", "Route", "Find a Location", "Settings", "More" };
            String[] names = { "map", "stats", "route", "search", "settings", "more" };
            for (int i = 0; i < labels.length; i++) {
                // Image paths come from the names, e.g. "stats" gives /icons/mm_stats_active.png
                // and /icons/mm_stats_inactive.png.
                items.addElement(new MenuEntry(labels[i], "/icons/mm_" + names[i] + "_active.png",
                        "/icons/mm_" + names[i] + "_inactive.png", ""));
            }
            // Menu 0 returns before "Back" is added, so it has the header plus six entries, seven
            // elements in all.
            return items;
        }
        if (menu == 1) {
            // Labels that show state are computed here, so the menu has to be rebuilt to reflect a
            // change such as starting a recording.
            add(items, recording ? "Stop GPS Recording" : "Start GPS Recording");
            add(items, "Take a route");
            add(items, "Favourites");
        } else if (menu == 2) {
            add(items, "GPS");
            add(items, "General");
            add(items, "System");
            add(items, "Map Data");
            add(items, "Info");
        } else if (menu == 4) {
            add(items, "Help");
            add(items, "Legend");
        } else if (menu == 5) {
            add(items, "Select Map");
            add(items, "Map Info");
            // The entry offers the type not in use: with street maps (1) it reads "Use Terrain
            // Maps", which sets 0.
            add(items, mapType == 1 ? "Use Terrain Maps" : "Use Street Maps");
        } else if (menu == 6) {
            add(items, "Connect to GPS");
            add(items, "AutoConnect: " + onOff(autoConnectGps));
        } else if (menu == 7) {
            add(items, "Additional features");
            add(items, "Enter Coordinates");
        } else if (menu == 8) {
            add(items, "Units: " + (imperialUnits ? "Imperial" : "Metric"));
            add(items, "AutoScroll: " + onOff(autoScroll));
            add(items, "Backlight: " + onOff(canvas.backlightActive));
            add(items, "Offtrack warnings: " + onOff(offtrackWarnings));
        } else if (menu == 10) {
            for (int i = 0; i < ACTIVITIES.length; i++) {
                add(items, ACTIVITIES[i]);
            }
        } else if (menu == 11) {
            // Rebuilt on each call so it matches settings.routes; the 1-based number keeps labels
            // distinct, e.g. an untitled third route becomes "3 " plus its start date, so indexOf
            // in menuAction finds the right route even when titles repeat.
            routeChoices = new Vector();
            for (int i = 0; i < settings.routes.size(); i++) {
                Route route = (Route) settings.routes.elementAt(i);
                String label = (i + 1) + " " + (route.title.equals("") ? MapCanvas.formatDate(new java.util.Date(route.startTime)) : route.title);
                routeChoices.addElement(label);
                add(items, label);
            }
        } else if (menu == 12) {
            add(items, "Services");
            add(items, "Purchase Maps & more");
        }
        // Every menu except the main menu ends with "Back".
        add(items, "Back");
        return items;
    }

    /** A menu entry that the menu itself does not handle; menuTitle is the title of its menu. */
    public final void menuAction(String label, String menuTitle) {
        // Activity and route choices are matched by menu title because their labels are data; all
        // other entries are matched by label.
        if (menuTitle.equals("Activity")) {
            activity = label;
            settings.put("activity", label);
            recordingConfigured = true;
            recordRequested = false;
            screens.invalidate();
            // Choosing an activity starts a recording when none is running.
            if (!recording) {
                canvas.toggleRecording();
            }
        } else if (menuTitle.equals("Take a route")) {
            // The label's position in routeChoices equals the route's index in settings.routes,
            // since both lists were built in the same loop.
            takeRoute((Route) settings.routes.elementAt(routeChoices.indexOf(label)));
        } else if (label.equals("Connect to GPS")) {
            selectGpsDevice();
        } else if (label.equals("Select Map")) {
            // Asks the server for its map overview without a position.
            server.sendMapOverview(false, false, 0.0D, 0.0D);
        } else if (label.equals("Map Info")) {
            showMapInfo();
        } else if (label.equals("Use Terrain Maps")) {
            useTerrainMaps();
        } else if (label.equals("Use Street Maps")) {
            useStreetMaps();
        } else if (label.equals("Help")) {
            // Help and Legend open manual pages in the browser, chosen by canvas.manualName.
            openUrl("http://manuals.example/speedalert/" + canvas.manualName + "/index.html");
        } else if (label.equals("Legend")) {
            openUrl("http://manuals.example/speedalert/" + canvas.manualName + "/legend.html");
        } else if (label.equals("Enter Coordinates")) {
            display.setCurrent(new CoordinateForm(this));
        } else if (label.equals("Services")) {
            showServices();
        }
    }

    /** Makes a saved or received route the one to follow and offers to start it. */
    private void takeRoute(Route route) {
        // The route is marked to be followed, any recording route is dropped and the off-route and
        // arrival flags are reset so state from an earlier route does not carry over.
        route.predefined = true;
        currentRoute = route;
        recordingRoute = null;
        routeLeft = false;
        destinationReached = false;
        screens.setCurrentIndex(1);
        Sample start = route.firstPoint();
        // The map switches to the map tab and jumps to the route's first point.
        canvas.setPosition(start.lat, start.lon, false);
        // A gpsStatus above 1 counts as a valid fix here; without one only a notice is shown.
        if (canvas.gpsStatus > 1) {
            messageBox.show(2, 6, "Start route immediatelly?", true);
        } else {
            messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
        }
    }

    public final void selectGpsDevice() {
        display.setCurrent(new GpsSettingsForm(this, false));
    }

    public final void useTerrainMaps() {
        // Per the menu labels, 0 is terrain and 1 is street maps; tiles reload around the current
        // centre.
        mapType = 0;
        canvas.mapView.reloadAt(canvas.centerLat, canvas.centerLon);
    }

    public final void useStreetMaps() {
        mapType = 1;
        canvas.mapView.reloadAt(canvas.centerLat, canvas.centerLon);
    }

    public final void showMapInfo() {
        // With no map chosen, the no-data box shows instead.
        if (currentMap == null) {
            showNoData();
        } else {
            messageBox.show(1, 0, currentMap.label + ": " + currentMap.description, true);
        }
    }

    public final void showNoData() {
        messageBox.show(1, 0, "No map data available for this area.", true);
    }

    public final void onSecurityError() {
        messageBox.show(1, 0, "The connection to the server was not allowed.", true);
    }

    public final void setSecret(String secret) {
        settings.put("secret", secret);
    }

    /** A map switched to: its centre is shown unless the map already shows a place of that map. */
    public final void centerOn(double lat, double lon) {
        // E.g. with lat1 47.5 and lat2 47.0, a centre at latitude 48.0 is outside and the map
        // moves to lat, lon; a centre inside all four bounds stays, and a null currentMap always
        // moves.
        if (currentMap == null || canvas.centerLat > currentMap.lat1 || canvas.centerLat < currentMap.lat2 || canvas.centerLon < currentMap.long1
                || canvas.centerLon > currentMap.long2) {
            canvas.setPosition(lat, lon, false);
        }
    }

    /** A map was chosen: its tiles are loaded anew around the centre. */
    public final void onMapChanged() {
        canvas.mapView.reloadAt(canvas.centerLat, canvas.centerLon);
        screens.invalidate();
    }

    public final void sendMessage(String text) {
        server.sendMessage(text);
    }

    /** Sends sendRoute by e-mail to the owner's address. */
    public final void sendRouteByMail() {
        server.sendTour(ownerEmail, sendRoute);
    }

    /** Keeps the finished route (sendRoute) in the settings store. */
    public final void storeRoute(boolean unused1, boolean unused2, boolean unused3) {
        settings.saveRoute(sendRoute, sendRoute.areaId);
    }

    public final void saveFavourite(boolean unused1, boolean unused2, boolean fromPoi) {
        settings.savePoi(newFavourite, -1, true);
        canvas.mapView.refreshPois(false);
        messageBox.show(1, 0, "Added to your favourites.", false);
    }

    /** The list of favourites; choosing one shows it on the map. */
    public final void showFavourites() {
        // favourites and listForm are rebuilt together so each list index maps to the same point.
        favourites = new Vector();
        listForm = new SelectForm("Favourites", Choice.IMPLICIT, Styles.defaultStyle);
        for (int i = 0; i < settings.pois.size(); i++) {
            POI poi = (POI) settings.pois.elementAt(i);
            if (poi.category.equals("fav")) {
                favourites.addElement(poi);
                // A favourite without a name is listed by its latitude and longitude rounded to 4
                // decimals.
                listForm.append(poi.name.equals("") ? MapCanvas.formatDouble(MapCanvas.roundTo(poi.latitude, 4)) + " / "
                        + MapCanvas.formatDouble(MapCanvas.roundTo(poi.longitude, 4)) : poi.name, null, Styles.defaultStyle);
            }
        }
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
        display.setCurrent(listForm);
    }

    /** The search results, as the server sent them; choosing one loads and shows it. */
    public final void onSearchResults() {
        messageBox.hide();
        listForm = new SelectForm("Search results", Choice.IMPLICIT, Styles.defaultStyle);
        for (int i = 0; i < searchResults.length; i++) {
            Object result = searchResults[i];
            // A POI is labelled by its name, or by category and id when unnamed; a route by its
            // description and id; each result is cast as one of the two.
            listForm.append(result instanceof POI ? (((POI) result).name.equals("") ? ((POI) result).category + " "
                    + ((POI) result).id : ((POI) result).name) : ((Route) result).description + " " + ((Route) result).id,
                    null, Styles.defaultStyle);
        }
        listForm.addCommand(backCommand);
        listForm.setCommandListener(this);
        display.setCurrent(listForm);
    }

    /** The items asked for with poiIds and routeIds have arrived in pendingItems. */
    public final void onItemsLoaded() {
        messageBox.hide();
        showMainScreen();
        // Each POI moves the map, so with several the last one decides the centre; routes go
        // through takeRoute.
        for (int i = 0; i < pendingItems.length; i++) {
            if (pendingItems[i] instanceof POI) {
                POI poi = (POI) pendingItems[i];
                screens.setCurrentIndex(1);
                canvas.setPosition(poi.latitude, poi.longitude, false);
                canvas.mapView.refreshPois(false);
            } else if (pendingItems[i] instanceof Route) {
                takeRoute((Route) pendingItems[i]);
            }
        }
        // loaded: later replies must not show them again, and a route from a peer is offered again
        pendingItems = null;
        routeIds = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // getSelectedIndex gives -1 when nothing is selected, and then, like Back, this just ends
        // on the main screen.
        int index = listForm.getSelectedIndex();
        if (command == SelectForm.SELECT_COMMAND && index != -1) {
            if (listForm.getTitle().equals("Favourites")) {
                POI poi = (POI) favourites.elementAt(index);
                screens.setCurrentIndex(1);
                canvas.setPosition(poi.latitude, poi.longitude, false);
            } else {
                Object result = searchResults[index];
                // Fresh id vectors and a single-slot pendingItems for the one chosen item;
                // loadedCount restarts at 0.
                routeIds = new Vector();
                poiIds = new Vector();
                pendingItems = new Object[1];
                loadedCount = 0;
                messageBox.show(5, 0, "Loading...", true);
                if (result instanceof Route) {
                    routeIds.addElement(String.valueOf(((Route) result).id));
                    // Routes are always fetched from the server; the "Loading..." box stays until
                    // onItemsLoaded hides it.
                    server.sendLoadTour(2, null, ((Route) result).id);
                } else if (((POI) result).latitude != 0.0D) {
                    pendingItems[0] = result;
                    onItemsLoaded();
                    return;
                } else {
                    poiIds.addElement(String.valueOf(((POI) result).id));
                    server.sendLoadPoi(((POI) result).id);
                }
            }
        }
        showMainScreen();
    }

    /** Shows a point of interest, asking the server for its description first, or a route. */
    public final void showDetails(Object item) {
        if (item instanceof POI) {
            POI poi = (POI) item;
            // The first call for a server point (positive id, link connected) only requests its
            // description; describedPoi then lets the next call for the same point show the box,
            // while local or offline points show at once.
            if (poi.id > 0 && poi != describedPoi && server.connected) {
                describedPoi = poi;
                detailPoi = poi;
                server.sendDescription(poi.id, 0);
                return;
            }
            messageBox.show(1, 0, poi.name + ": " + (poi.description.equals("") ? "No description available" : poi.description), true);
        } else if (item instanceof Route) {
            Route route = (Route) item;
            // The total distance is rounded to 2 decimals and given in mi or km according to
            // imperialUnits.
            messageBox.show(1, 0, route.title + " " + MapCanvas.formatDouble(MapCanvas.roundTo(route.getTotalDistance(imperialUnits, 0.0D, 0.0D), 2))
                    + (imperialUnits ? " mi " : " km ") + route.pointCount() + " points", true);
        }
    }

    /** The web browser on the services page */
    public final void showServices() {
        openUrl("http://services-1-eu.services.example?s=eu&l=de&c=CLIENT_ID&v=0.76");
    }

    /** The purchase page of the map a purchase question is about (a map asked for), else of the current map */
    public final void purchaseMaps() {
        // A map asked for takes precedence over the current map; with neither, id 0 is sent.
        MapInfo map = pendingMap != null ? pendingMap : currentMap;
        openUrl("http://services-1-eu.services.example/purchase?map=" + (map == null ? 0 : map.id));
    }

    public final void showWeather(String lat, String lon) {
        openUrl("http://services-1-eu.services.example/weather?lat=" + lat + "&lon=" + lon);
    }

    public final void openUrl(String url) {
        new AppConfig(midlet, url);
    }

    /** The unused answers of boxes that are never shown */
    public final void continueAction() {
    }

    public final void confirmSelection() {
    }

    public final void handlePointLimit() {
    }

    public final void sendCommand(String command, String argument) {
    }
}
