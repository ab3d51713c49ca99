package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import evvivex.data.POI;

/**
 * Canvas to display all graphic infomations
 * 
 */
public final class MapCanvas extends View {
	
	/** Thread to repaint the screen*/
	private static Thread renderThread;
	
	/** Reference to parent canvas view*/
	private MainCanvas canvas;
	
	/** Pending number of pixels to move the map horizontally */
	private int moveX = 0;

	/** Pending number of pixels to move the map vertically */
	private int moveY = 0;

	/** Index of the selected menu entry*/
	private int selectedIndex = 0;
	
	/** Offset used to scroll the text of the selected menu entry*/
	private int textScrollOffset = 0;

	/** The last three headings, used to compute an average heading*/
	private int olderHeading = 0, previousHeading = 0, latestHeading = 0;
	
	/** Number of tile columns of the map*/
	private int tileColumns = 0;
	
	/** Current tile column while painting the tiles*/
	private int tileColumn = 0;
	
	/** Current tile row while painting the tiles*/
	private int tileRow = 0;
	
	/** Direction of the held key: 0 = left, 1 = right, 2 = up, 3 = down*/
	private int keyDirection = 0;
	
	/** Current frame of the transmit icon*/
	private int gprsFrame = 0;

	/** Screen x coordinate of the tile being painted*/
	private int tileX = 0;
	
	/** Screen y coordinate of the tile being painted*/
	private int tileY = 0;
	
	/** Off track state the indicator background was loaded for*/
	private int lastOffTrack = 0;
	
	/** Height of the menu list*/
	private int menuHeight = 0;
	
	/** Current view type 0 = normal; 1 = toned down map; 2 = no routes*/
	private int viewMode = 0;
	
	/** Horizontal scroll position of the debug log*/
	private int logScrollX = 2;
	
	/** Number of map tiles*/
	private int tileCount = 0;
	
	/** Number of pixels the map moves per step while a key is held*/
	private int moveSpeed = 0;
	
	/** Width of the widest main menu entry*/
	private int mainMenuWidth = 0;
	
	/** Width of the widest sub menu entry*/
	private int subMenuWidth = 0;
	
	/** Index of the first visible menu entry (vertical scrolling)*/
	private int menuScrollTop = 0;
	
	/** The number of elements visible for the option menu*/
	private int visibleItems = 0;

	/**
	*	The number of items of the menu being drawn
	*/
	private int menuItemCount = 0;
	
	/** Animation frame of the position point*/
	private int crosshairFrame = 0;

	/** Canvas X coordinate of the GPS position*/
	private int crosshairX = 0;
	
	/** Canvas Y coordinate of the GPS position*/
	private int crosshairY = 0;

	/** Map position in pixels of the LEFT border*/
	public int mapX = 0;

	/** Map position in pixels of the TOP border*/
	public int mapY = 0;

	/** Current smoothed altitude*/
	public int altitude = 0;

	/** Maximum altitude of the route*/
	public int maxAltitude = 0;

	/** Minimum altitude of the route*/
	public int minAltitude = 0;
	
	/** Selected main menu entry while a sub menu is open*/
	public int parentMenuIndex = 0;

	/** Number of satellites of the last fix*/
	public int satellites = 0;

	/** Maximum speed of the route*/
	public int maxSpeed = 0;

	/** Statistics ticks of the recording spent moving, reset when a recording starts or ends*/
	public int movingTicks = 0;

	/** All statistics ticks of the recording, reset when a recording starts or ends*/
	public int totalTicks = 0;

	/** Percentage used for the energy calculation*/
	public int movingPercent = 0;

	/** Heading in degrees, -10000 means don't display any data*/
	public int heading = -10000;

	/** Maximum horizontal distance from the screen center at which tiles are painted*/
	public int visibleRangeX = 0;

	/** Maximum vertical distance from the screen center at which tiles are painted*/
	public int visibleRangeY = 0;

	/** GPS status: 0 = not connected, 1 = no signal, 2-4 = signal quality*/
	public int gpsStatus = 0;

	/** Size of a map tile*/
	public int tileSize = 0;

	/** Current smoothed speed*/
	public int speed = 0;

	/** Longitude of the map center*/
	public double centerLon = 0.0;

	/** Latitude of the map center*/
	public double centerLat = 0.0;

	/** Saved longitude to restore the map position*/
	public double savedLon = 0.0;

	/** Saved latitude to restore the map position*/
	public double savedLat = 0.0;

	public double reservedLat = 0.0;

	public double reservedLon = 0.0;

	/** Latitude of the last GPS fix */
	public double gpsLat = 0.0;

	/** Longitude of the last GPS fix */
	public double gpsLon = 0.0;

	/** The last three speeds, used for the smoothed speed */
	private double speedOldest = 0.0;
	
	private double speedPrevious = 0.0;
	
	private double speedLatest = 0.0;

	/** Speed of a rejected fix, -1 if the last fix was accepted*/
	private double rejectedSpeed = 0.0;
	
	/** Previous altitude*/
	private double altitudePrevious = 0.0;

	/** Latest altitude*/
	private double altitudeLatest = 0.0;

	/** Average altitude*/
	private double altitudeAverage = 0.0;

	/** Highest energy burn computed for the route*/
	private double maxBurn = 0.0;

	/** It's true if the cursor is on a POI*/
	public boolean poiFocused = false;

	/** It's true while a direction key is held*/
	public boolean keyScrolling = false;

	/** It's true once a map position has been set*/
	public boolean positionSet = false;

	/** Stops drawing the route lines*/
	public boolean stopRouteDrawing = false;

	/** It's true in full screen mode*/
	public boolean fullScreen = false;

	/** It's true if the menu is displayed*/
	public boolean menuOpen = false;

	/** Are we supposed to follow the GPS*/
	public boolean followGps = false;

	/** It's true if the route recording is paused*/
	public boolean routePaused = false;

	/** Let the render thread keep the backlight on*/
	public boolean backlightActive = false;

	/** It's true after * has been pressed*/
	private boolean starPressed = false;

	/** It's true if the keypad is locked*/
	private boolean keypadLocked = false;

	/** Show the compass*/
	private boolean compassShown = false;

	/** Show the route direction indicator*/
	private boolean directionShown = false;

	/** The menu bar has to be rebuilt*/
	private boolean menuBarDirty = false;
	
	/** Skip the next fix, set after an invalid fix*/
	private boolean skipNextFix = false;

	/** Heading is ignored until a consistent fix arrives*/
	private boolean headingUnstable = false;

	/** Debug mode*/
	private static boolean debugEnabled = false;

	/** Entries of the main menu*/
	private Vector mainMenuItems = null;
	
	/** Entries of the sub menu*/
	private Vector subMenuItems = null;

	/** The most recent GPS fix that has been received*/
	private GpsFix lastFix;

	/** The time stamp of when the user started moving the map*/
	private long keyPressTime = 0L;

	/** Time stamp of when the route recording was paused*/
	public long pauseStart = 0L;

	/** Misc icons*/
	private Image cursorImage, cursorFocusImage, menuBarImage, gpsIcon, gprsIcon, menuLeftBg, menuRightBg, listArrowImage, listRightImage;

	/** Misc icons*/
	private Image pointImage, pointSelImage, northImage, routeStartImage, copyrightImage, routeEndImage, favImage, poiImage;

	/** Misc icons*/
	private Image recordImage, menuListLeftImage, menuListRightImage, overlayImage, compassImage, indicatorBgImage;

	/** Misc icons*/
	private Image arrow0Image, arrow45Image, arrow180Image, arrow135Image, arrow90Image, arrow225Image, arrow270Image, arrow315Image;

	/** Currently selected POI, this is used for options coloum menu purposes*/
	public POI selectedPoi = null;

	/** Debug stringbuffer*/
	private static StringBuffer debugLog = null;

	/** Error stringbuffer*/
	private static StringBuffer errorLog = null;

	/** State stringbuffer*/
	private static StringBuffer stateLog = null;

	/** The map object*/
	public MapView mapView = null;

	/** Route point being drawn*/
	private Sample currentPoint;

	/** Points of the route being drawn*/
	private Vector tourPoints;

	/** Start time of the route recording*/
	public long routeStartTime = 0L;

	/** Time of the last valid fix*/
	public long lastFixTime = 0L;

	/** Currently selected text in the options menu*/
	private String selectedText = "";

	/** The device we get our data from*/
	private GpsReader gpsConnection;

	/** Location API handler */
	private LocationHandler locationHandler = null;

    /** Calendar storage*/
    private static Calendar calendar = Calendar.getInstance();
	
	/** Statistics tab that displays the route data*/
	public StatsPanel statsPanel;
	
    /** Keeps the backlight on */
	private static BacklightController backlightController = null;
	
	/** Folder of the online manual*/
	public String manualName = "";
	
	/** 
	 * Constructor
	 */
	public MapCanvas(AppCore app, MainCanvas canvas) {
		this.canvas = canvas;
		// Set reference to main app
		this.app = app;
		// In simple graphics mode, the log buffers and the backlight controller are never created.
		// The log methods then do nothing.
		if (!this.app.simpleGraphics) {
		backlightController = new BacklightController(app);
		debugLog = new StringBuffer(256);
		errorLog = new StringBuffer(256);
		stateLog = new StringBuffer(256);
		}
		statsPanel = new StatsPanel(this.app, this);

		this.app.screens.setTab(statsPanel,0);
		// Tile size
		tileSize = this.app.tileSize;
		
		if(this.app.activeEdition){
        	if(this.app.partnerEdition){
        		manualName = "allenmanual";
        	} else {
        		manualName = "activemanual";
        	}
        }else{
        	manualName = "outdoormanual";
        }
	}

	/**
	 * Load the map icons into memory
	 */
	public final void loadIcons() {

		try {
			app.screens.loadIcons();
			/* Load current images*/
			try {
				gpsIcon = Image.createImage("/icons/gps_noconn.png");
			} catch (Exception e) {
				logError(" loadpDM1 " + e.toString());
			}
			try {
				cursorImage = Image.createImage("/icons/cursor_standard.png");
			} catch (Exception e) {
				logError(" loadpDM2 " + e.toString());
			}
			try {
				cursorFocusImage = Image.createImage("/icons/cursor_focus.png");
			} catch (Exception e) {
				logError(" loadpDM3 " + e.toString());
			}
			try {
				northImage = Image.createImage("/icons/N.png");
			} catch (Exception e) {
				logError(" loadpDM4 " + e.toString());
			}
			try {
				routeStartImage = Image.createImage("/icons/route_start.png");
			} catch (Exception e) {
				logError(" loadpDM5 " + e.toString());
			}

			try {
				routeEndImage = Image.createImage("/icons/route_end.png");
			} catch (Exception e) {
				logError(" loadpDM6 " + e.toString());
			}
			try {
				copyrightImage = Image.createImage("/icons/copyright.png");
			} catch (Exception e) {
				logError(" loadpDM7 " + e.toString());
			}
			try {
				favImage = Image.createImage("/icons/fav.png");
			} catch (Exception e) {
				logError(" loadpDM10 " + e.toString());
			}
			try {
				poiImage = Image.createImage("/icons/poi_myt.png");
			} catch (Exception e) {
				logError(" loadpDM11 " + e.toString());
			}

			try {
				recordImage = Image.createImage("/icons/record.png");
			} catch (Exception e) {
				logError(" loadpDM12 " + e.toString());
			}
			try {
				pointImage = Image.createImage("/icons/point.png");
			} catch (Exception e) {
				logError(" loadpDM13 " + e.toString());
			}			
			try {
				pointSelImage = Image.createImage("/icons/point_s.png");
			} catch (Exception e) {
				logError(" loadpDM14 " + e.toString());
			}
			System.gc();
			// Load own icons
			statsPanel.loadIcons();

		} catch (Exception e) {
			logError(" loadpDM " + e.toString());
		}

		buildMenuBar();

		app.startupStage++;
	}

	/**
	 * Update the size and the translucent overlay
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// The overlay leaves out 30 pixels at the top and 27 at the bottom. It is drawn at y = 30
		// in paint, so its height must stay height - 57. On a 240x320 screen that gives 240x263.
		overlayImage = Image.createImage(width, height - 27 - 30);
		int pixels[] = new int[width * (height - 27 - 30)];
		overlayImage.getRGB(pixels, 0, width, 0, 0, width, height - 27 - 30);
		// Clears the alpha byte down to 0x80 so the later RGB image is half transparent. The loop
		// stops at index 1 and never reaches pixel 0, which keeps its original alpha.
		for (int f = pixels.length - 1; f > 0; f--) {
			pixels[f] = pixels[f] & 0x80FFFFFF;
		}
		overlayImage = Image.createRGBImage(pixels, width, height - 27 - 30, true);

		app.screens.setSize(width, height);
		statsPanel.setSize(width, height);
	}

	/**
	 * Passes the scroll index on to the stats panel
	 */
	public final void setScrollIndex(int scroll) {
		statsPanel.setScrollIndex(scroll);
	}

	/**
	 * Creates the map
	 * creates a MapView object, set the size of the tiles and allocates the memory for them.
	 */
	public final void initMapView() {
		mapView = new MapView(app, this);
		mapView.setScreenSize(width, height);
		// Tiles further away from the center than this are not painted
		visibleRangeX = tileSize / 2 + width / 2;
		visibleRangeY = tileSize / 2 + height / 2;
		tileCount = mapView.allocateTiles();
		mapView.start();
	}

	/**
	 * Start the GPS connection.
	 * The device is created on first use, otherwise it is reset before connecting again
	 */

	public final void connectGps() {
		if (gpsConnection == null) {
			gpsConnection = new GpsReader(app);				
		} else {
			try {
				gpsConnection.reset(false);
			} catch (Exception e) {
				logError(" setgpsurl: " + e.toString());
			}
		}
		gpsConnection.url = app.gpsUrl;
		try {
			gpsConnection.start();
		} catch (Exception e) {
			logError(" setgpsurl: " + e.toString());
		}
	}

	/**
	 * Stops the GPS connection, the location handler and the map
	 */
	public final void pauseMap() {
		if (gpsConnection != null) {
			gpsConnection.shutdown();
		}
		stopLocation();
		if (this.mapView != null){
			this.mapView.stop();	
		}
	}

	/**
	 * Make sure all GPS stuff is stopped
	 */
	public final void stopGps() {
		if (gpsConnection != null) {
			gpsConnection.reset(false);
		}
	}

	/**
	 * Connect to the location API handler
	 */
	public final void startLocation() {

		if (System.getProperty("microedition.location.version") != null) {
			
			if (locationHandler == null) {
				locationHandler = new LocationHandler(this);
				if(mapView.initializing){
					followGps = true;
				}
				else{
					enableFollow(false);
				}
				updateGpsStatus();
			}
		}
	}

	/**
	 * Disconnect from the location API handler
	 */
	public final void stopLocation() {
		if (System.getProperty("microedition.location.version") != null) {
			if (locationHandler != null) {
				locationHandler.scheduleRestart();
				locationHandler = null;
			}
		}
	}

	/**
	 * Handle key presses
	 * Starts moving the map while a direction key is held.
	 */
	public final void onKeyPress(int key) {
		
		// If we are showing message
		if (app.dialogVisible) {
			app.dismissMessage();
			return;
		}
		// If we have a key_lock or the menu don't let anything through
		if (keypadLocked || menuOpen) {
			return;
		}
		if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM5) {
			// do nothing
		} else {
			if (canvas.getGameAction(key) == Canvas.LEFT) {
				keyScrolling = true;
				keyDirection = 0;
			} else if (canvas.getGameAction(key) == Canvas.RIGHT) {
				keyScrolling = true;
				keyDirection = 1;
			} else if (canvas.getGameAction(key) == Canvas.UP) {
				keyScrolling = true;
				keyDirection = 2;
			} else if (canvas.getGameAction(key) == Canvas.DOWN) {
				keyScrolling = true;
				keyDirection = 3;
			}
		}
		if (keyScrolling && app.touchScreen) {
			keyScrolling = false;
		}
		if (keyScrolling) {
			keyPressTime = System.currentTimeMillis();
			followGps = false;
			moveSpeed = 1;
		}
	}

	/**
	 * Handle key releases
	 * @param key The key code
	 * @param action The game action of the key
	 */
	public final void onKeyRelease(int key, int action) {
		// Left soft key: toggles the key lock after *, otherwise opens the menu
		if (key == -6) {
			if (!starPressed) {
				if (!keypadLocked && !debugEnabled) {
					runMenuAction(0,false);
				}
				return;
			}
			if (keypadLocked) {
				keypadLocked = false;
				app.messageBox.show(1, 0, "Keypad unlocked", false);
			} else {
				keypadLocked = true;
				app.messageBox.show(1, 0, "Keypad locked", false);
			}
			starPressed = false;
			menuBarDirty = true;
		}
		// * and 8 opens or closes the debug screen
		if (starPressed && key == Canvas.KEY_NUM8) {
			if (!keypadLocked) {
				if (debugEnabled) {
					debugEnabled = false;
				} else {
					debugEnabled = true;
				}
			}
			starPressed = false;
		}
		if (key == Canvas.KEY_STAR) {
			if (starPressed) {
				starPressed = false;
			} else {
				starPressed = true;
			}
			menuBarDirty = true;
			return;
		} else {
			starPressed = false;
		}
		menuBarDirty = true;
		if (key == Canvas.KEY_NUM9) {
			enableFollow(true);
			return;
		}
		if (key == Canvas.KEY_POUND) {
			cycleViewMode();
			return;
		}
		if (key == Canvas.KEY_NUM7) {
			app.screens.setCurrentIndex(0);
			return;
		}
		if (key == Canvas.KEY_NUM1) {

			if (!debugEnabled) {
				addWaypoint();
				return;
			}
			logScrollX = 1; // debug
		}

		if (!keypadLocked && !app.dialogVisible) {

			if (key == Canvas.KEY_NUM3) {

				if (app.currentRoute == null) {
					if (gpsStatus > 1) {
						app.currentRoute = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), 0);
						startRoute();
					} else {
						app.messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
					}
				}
				return;
			}

			if (key == Canvas.KEY_NUM5) {
				/* Zoom in */
				if (debugEnabled) {
					debugLog = new StringBuffer(256);
					errorLog = new StringBuffer(256);
					stateLog = new StringBuffer(256);
				} else {
					zoomIn();
				}
			} else if (key == Canvas.KEY_NUM0) {
				/* Zoom out */
				if (debugEnabled) {
					/* Send the log to the server */
					if (debugLog != null) {
						app.server.sendError("ERROR: " + errorLog.toString() + " DEBUG: " + debugLog.toString()
								+ " STATE: " + stateLog.toString());
					}
				} else {
					zoomOut();
				}
			} else if (key == Canvas.KEY_NUM4) {
				moveX = 3;
				if (!menuOpen) {
					followGps = false;
				}
			} else if (key == Canvas.KEY_NUM6) {
				moveX = -3;
				if (!menuOpen) {
					followGps = false;
				}
			} else if (key == Canvas.KEY_NUM2) {
				if (debugEnabled && debugLog != null) {
					/* Scroll to the end of the longest log */
					int len = errorLog.length();
					int pos = 0;
					if (debugLog.length() > len) {
						len = debugLog.length();
						pos = 1;
					}
					if (stateLog.length() > len) {
						pos = 2;
					}
					switch (pos) {
					case 0:
						logScrollX = width - AppCore.menuFont.stringWidth(errorLog.toString());
						break;
					case 1:
						logScrollX = width - AppCore.menuFont.stringWidth(debugLog.toString());
						break;
					case 2:
						logScrollX = width - AppCore.menuFont.stringWidth(stateLog.toString());
						break;
					}
				}
				moveY = 3;
				if (!menuOpen) {
					followGps = false;
				}
			} else if (key == Canvas.KEY_NUM8) {
				moveY = -3;
				if (!menuOpen) {
					followGps = false;
				}
			} else if (action == Canvas.LEFT) {
				if (debugEnabled) {
					logScrollX = logScrollX + 12;
				} else if (menuOpen) {
					closeMenu(false);
				} else {
					moveX = moveSpeed;
				}
				clearMove();
			} else if (action == Canvas.RIGHT) {
				if (debugEnabled) {
					logScrollX = logScrollX - 12;
				} else if (menuOpen) {
					runMenuAction(0,true);
				} else {
					moveX = -moveSpeed;
				}
				clearMove();
			} else if (action == Canvas.UP) {
				if (menuOpen) {
					moveY = 20;
				} else {
					moveY = moveSpeed;
				}
				clearMove();
			} else if (action == Canvas.DOWN) {
				if (menuOpen) {
					moveY = -20;
				} else {
					moveY = -moveSpeed;
				}
				clearMove();
			} 
			// -11 and -8 act as back keys. They close a menu level, or switch to view 2.
			if (key == -11 || key == -8) {
				if (menuOpen) {
					closeMenu(false);
				} else {
					app.screens.setCurrentIndex(2);
				}
			}
			// Right soft key
			if (key == -7) {
				if (!menuOpen) {
					if (!debugEnabled && !starPressed) {
						app.screens.setCurrentIndex(2);	
					}
					return;
				} else {
					closeMenu(false);
					menuBarDirty = true;
					return;
				}
			}
			// Key 5 is excluded because many devices also report it as FIRE, and 5 is already
			// handled as zoom in.
			if (action == Canvas.FIRE && key != Canvas.KEY_NUM5) {
				if (debugEnabled) {
					return;
				} else {
					runMenuAction(0,false);
					return;
				}
			}
			applyMovement();

		} else if (!starPressed && !app.touchScreen) {
			app.messageBox.show(1, 0, "Keylock: * and Release", false);
			menuBarDirty = true;
		}
	}

	/**
	 * Zooms out, cannot zoom out beyond level three
	 */
	private void zoomOut() {
		app.zoomLevel++;
		// Zoom is limited to 0..3. The level is saved only when it actually changed.
		if (app.zoomLevel > 3) {
			app.zoomLevel = 3;
			app.messageBox.show(1, 0, "No more zoomlevels!", false);
		} else {
			app.messageBox.show(5, 4, "Map zoom out...", true);
			AppCore.settings.put("zoom", app.zoomLevel + "");
		}
	}

	/**
	 *	Zooms in, cannot zoom in beyond level zero
	 */
	private void zoomIn() {
		app.zoomLevel--;
		if (app.zoomLevel < 0) {
			app.zoomLevel = 0;
			app.messageBox.show(1, 0, "No more zoomlevels!", false);
		} else {
			app.messageBox.show(5, 4, "Map zoom in...", true);
			AppCore.settings.put("zoom", app.zoomLevel + "");
		}
	}

	/**
	 *	Stops the continuous movement of a held key
	 */
	private void clearMove() {		
		keyScrolling = false;
	}

	/**
	* 	Closes the sub menu, or the whole menu
	*/
	private void closeMenu(boolean all) {
		if (all) {
		   subMenuItems = null;
		   menuListRightImage = null;
     	   mainMenuItems = null;
	       menuListLeftImage = null;
    	   menuOpen = false;
           menuLeftBg = null;
	       menuRightBg = null;
           listArrowImage = null;
           listRightImage = null;
		} else if (subMenuItems != null) {
			menuScrollTop = 0;
			// back to the entry that opened the submenu
			selectedIndex = parentMenuIndex;
			parentMenuIndex = 0;
			subMenuItems = null;
			menuListRightImage = null;
			menuRightBg = null;
		} else {
			mainMenuItems = null;
			menuListLeftImage = null;
			menuOpen = false;
			menuLeftBg = null;
			listArrowImage = null;
			listRightImage = null;
		} 
	}

	/**
	* 	Run the corresponding action chosen by the user from the menu bar
	*/
	private void runMenuAction(int id,boolean rightKey) {
		menuBarDirty = true;
		if (menuOpen) {
			String entry = null;
			boolean closeAll = true;
			if (subMenuItems != null) {
				entry = (String) subMenuItems.elementAt(selectedIndex);
			} else {
				entry = (String) mainMenuItems.elementAt(selectedIndex);
			}

			// The right key only opens entries ending in "...", which are the sub menus. Every
			// other entry needs fire or the soft key.
			if (rightKey && !entry.endsWith("...")) {
				return;
			}

			if (entry.equals("Search here")) {
				app.display.setCurrent(new SearchForm(app, true, "", "", -1, app.searchState, null));				
			} else if (entry.equals("As Start")) {
				app.currentRoute.addPoint(1, centerLon, centerLat, altitude, speed, heading);
				app.currentRoute.startAltitude = altitude;
				this.mapView.markTilesNear(app.currentRoute.lastPoint(), -1, false);
			} else if (entry.equals("As Waypoint (1)")) {
				addWaypoint();
			} else if (entry.equals("Remove last Waypoint")) {
				this.mapView.markTilesNear(app.currentRoute.removeLastPoint(), -1, true);
			} else if (entry.equals("As Destination")) {
				app.messageBox.show(5, 16, "Saving route...", true);
			} else if (entry.equals("Use POI as Waypoint")) {
				app.currentRoute.addPoint(5, this.selectedPoi.longitude, this.selectedPoi.latitude, altitude, speed, heading);
				this.mapView.markTilesNear(app.currentRoute.lastPoint(), -1, false);
			} else if (entry.equals("Cancel route")) {
				app.currentRoute = null;
				app.recordingRoute = null;
				app.recording = false;
				app.messageBox.show(5, 12, "Cancel route...", true);
			} else if (entry.equals("Send as e-mail")) {
				if (app.recordingRoute != null) {
					app.sendRoute = app.recordingRoute;
				} else {
					app.sendRoute = app.currentRoute;
				}
				app.sendRouteByMail();
			} else if (entry.equals("Save route")) {
				app.messageBox.show(5, 16, "Saving route...", true);
			} else if (entry.equals("POI Details") || entry.equals("Startpoint Details")) {
				app.detailsFromSearch = false;
				app.showDetails(this.selectedPoi);
			} else if (entry.equals("Route detail")) {
				app.detailsFromSearch = false;
				app.showDetails(app.currentRoute);
			} else if (entry.equals("Add to Favourites")) {
				boolean destroy = false;
				if (poiFocused) {
					if (this.selectedPoi != null) {
						app.newFavourite = new POI(0, this.selectedPoi.name, this.selectedPoi.longitude, this.selectedPoi.latitude, "fav", "", this.selectedPoi.altitude, this.selectedPoi.description, this.selectedPoi.info);
						destroy = true;
					} else {
						app.newFavourite = new POI(0, "", centerLon, centerLat, "fav", "", altitude, "", "");
					}
				} else {
					app.newFavourite = new POI(0, "", centerLon, centerLat, "fav", "", altitude, "", "");
				}
				app.saveFavourite(false, false, destroy);
			} else if (entry.equals("Take me to")) {
				app.currentRoute = null;
				app.currentRoute = new Route(0, "Take me to", "", "", 2, 0, 0, true, new Vector(2), 0);
				app.routeLeft = false;
				routePaused = false;
				app.currentRoute.addPoint(1, gpsLon, gpsLat, altitude, speed, 0);
				app.currentRoute.addPoint(2, centerLon, centerLat, 0, 0, 0);
				app.currentRoute.directLine = true;
				app.currentRoute.predefined = true;
				startRoute();
			} else if (entry.equals("Start now!") || entry.equals("Set Waypoints automatically")) {
				startRoute();
			} else if (entry.equals("Stop route")) {
				app.messageBox.show(5, 13, "Saving route...", true);
			} else if (entry.equals("Reverse route")) {
				app.currentRoute.reverse();
			} else if (entry.equals("Pause Route")) {
				app.messageBox.show(1, 0, "The Route recording is now paused!", false);
				routePaused = true;
				pauseStart = System.currentTimeMillis();
			} else if (entry.equals("Resume Route")) {
				app.messageBox.show(1, 0, "The Route recording continues!", false);
				routePaused = false;
				/* Add the paused time to the route */
				if (pauseStart != 0) {
					if (app.recordingRoute!= null) {
						app.recordingRoute.pausedTime += System.currentTimeMillis() - pauseStart;
					} else if (app.currentRoute != null) {
						app.currentRoute.pausedTime += System.currentTimeMillis() - pauseStart;
					}
				}
				pauseStart = 0L;
			} else if (entry.equals("Send Coordinate")) {
				if (app.gridCoordinates && GeoMath.inGridArea(centerLat,centerLon)) {
					double xy[] = GeoMath.toGrid(centerLat,centerLon);
					app.sendMessage("Hi, my current position is:  " + (int) xy[1] + "/" + (int) xy[0]);					
				} else {
				 	app.sendMessage("Hi, my current position is:  Lon: " + formatDouble(roundTo(centerLon, 4)) + " Lat: "
									+ formatDouble(roundTo(centerLat, 4)));
				}
			} else if (entry.equals("Follow GPS (9)")) {
				enableFollow(true);
			} else if (entry.equals("Connect to GPS   ")) {
				if (!app.gpsUrl.equals("") && app.gpsConfigured) {
					connectGps();
				} else {
					app.selectGpsDevice();
				}
			} else if (entry.equals("Full screen")) {
				if (this.fullScreen) {
					this.fullScreen = false;
				} else {
					this.fullScreen = true;
				}
				app.screens.invalidate();
			} else if (entry.equals("Legend")){
				app.openUrl("http://manuals.example/speedalert/"+ manualName +"/legend.html");	
			} else if (entry.equals("Leave Route")) {
				app.messageBox.show(2, 27,  "Would you like to leave the pre-defined route? The recording will continue.", true);	
			} else if (entry.equals("View mode (#)")) {
				cycleViewMode();
			} else if (entry.equals("Zoom + (5)")) {
				zoomIn();
			} else if (entry.equals("Zoom - (0)")) {
				zoomOut();
			} else if (entry.equals("Use Terrain Maps")) {
				app.useTerrainMaps();
			} else if (entry.equals("Use Street Maps")) {
				app.useStreetMaps();
			} else if (entry.equals("Report event")) {
				parentMenuIndex = selectedIndex;
				openMenu(1, 2);
				closeAll = false;
			} else if (entry.equals("Map...")) {
				parentMenuIndex = selectedIndex;
				openMenu(3, 2);
				closeAll = false;
			} else if (entry.equals("Location...")) {
				parentMenuIndex = selectedIndex;
				openMenu(4, 2);
				closeAll = false;
			} else if (entry.equals("Record")) {
				app.recordRequested = true;
				app.openMenu(10,false);
				app.screens.setCurrentIndex(2);
			} else if (entry.equals("Exit")) {
				app.messageBox.show(2, 1, app.activeEdition ? "Exit Pathgate Active?" : "Exit Pathgate Outdoor?", true);
			} else if (entry.equals("Mountain rescue")) {
				app.messageBox.show(2, 9, "Do you really want to call the rescue service for help?", true);
			} else if (entry.equals("Connect to server")) {
				app.server.resetRetry();
			} else if (entry.startsWith("AutoScroll")) {
				if (app.autoScroll) {
					app.autoScroll = false;
					app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned OFF.", true);
				} else {
					app.autoScroll = true;
					app.messageBox.show(1, 0, "Automatic statistics scrolling is now turned ON.", false);
				}
			} else if (entry.startsWith("Compass")) {
				if (compassShown) {
					compassShown = false;
					compassImage = null;
				} else {
					compassShown = true;
				}
			} else if (entry.startsWith("Direction")) {
				if (directionShown) {
					directionShown = false;
					resetIcons();
				} else {
					directionShown = true;
				}
			} else if (entry.equals("Current Weather")) {
				showLocalWeather();
			} else if (entry.equals("Favourites")) {
				app.showFavourites();
			} else if (entry.equals("Settings")) {
				app.openMenu(2, false);
			} else if (entry.equals("Info")) {
				app.openMenu(4, false);
			} else if (entry.equals("Help")) { 
				if(app.screens.currentIndex == 1){					
					app.openUrl("http://manuals.example/speedalert/"+ manualName +"/map.html");
				} else if(app.screens.currentIndex == 0){					
					app.openUrl("http://manuals.example/speedalert/"+ manualName +"/stats.html");
				} else{
					app.openUrl("http://manuals.example/speedalert/"+ manualName +"/index.html");
				}
			} else if (entry.equals("Select Map")) {
				app.server.sendMapOverview(false,false,0.0,0.0);	
			} else if (entry.equals("Map Info")) {
				app.showMapInfo();	
			} else if (entry.equals("Enter Coordinates")) {
				app.display.setCurrent(new CoordinateForm(app));
			} else if (entry.equals("Back")) {
				app.screens.setCurrentIndex(2);
			}
			// Sub menu entries keep the menu open. Any other action closes both lists and releases
			// their images.
			if (closeAll) {
				closeMenu(true);
			}
		} else {
			openMenu(id, 1); 
		}
	}

	/**
	 *	Opens a menu based on the id send in from the caller
     *	@param id The id of the menu the calling function want's
     *	@param type 1 for the main menu, otherwise a sub menu
     */
	public final void openMenu(int id, int type) {
		menuOpen = true;
		selectedIndex = 0;
		if (type == 1) {	
			mainMenuItems = new Vector();
			buildMenuItems(id, mainMenuItems);
			mainMenuWidth = 0;
			for (int i = 0; i < mainMenuItems.size(); i++) {
				if (AppCore.menuFont.stringWidth((String) mainMenuItems.elementAt(i)) > mainMenuWidth) {
					mainMenuWidth = AppCore.menuFont.stringWidth((String) mainMenuItems.elementAt(i));
				}
			}
		} else {
			subMenuItems = new Vector();
			buildMenuItems(id, subMenuItems);
			subMenuWidth = 0;
			for (int i = 0; i < subMenuItems.size(); i++) {
				if (AppCore.menuFont.stringWidth((String) subMenuItems.elementAt(i)) > subMenuWidth) {
					subMenuWidth = AppCore.menuFont.stringWidth((String) subMenuItems.elementAt(i));
				}
			}
		}
	}

	/**
	 *	Add a waypoint at the map center to the current route and
	 *	stop the automatic recording
	 */
	private void addWaypoint() {
		
		if (app.currentRoute != null){
			if (app.currentRoute.pointCount() == 0) {
				app.currentRoute.addPoint(1, centerLon, centerLat, altitude, speed, heading);
			} else {
				app.currentRoute.addPoint(5, centerLon, centerLat, altitude, speed, heading);
			}

			this.mapView.markTilesNear(app.currentRoute.lastPoint(), -1, false);
		}
		if (app.recording) {
			app.recording = false;
			app.messageBox.show(1, 0,
					"Automatic recording has been stopped. You may set additional waypoints via the Options menu or continue the recording.",
					true);
		}
	}

	/**
	 *	Switch to the next view mode
	 */
	private void cycleViewMode() {
		viewMode++;
		if (viewMode > 2) {
			viewMode = 0;
		}
		
		switch (viewMode) {
		case 0:
			app.messageBox.show(1, 0, "All Information is shown on the map again!", false);
			break;
		case 1:
			app.messageBox.show(1, 0, "Map contrast is now toned down for better visibility of the route!", false);
			break;
		case 2:
			app.messageBox.show(1, 0, "Routes are now hidden from the map!", false);
			break;
		}
	}

	/**
	 *	Apply the pending pixel movement to the map, or to the menu selection while the menu is open
	 */
	private void applyMovement() {

		if (moveX != 0) {
			/* Move the map */
			this.mapView.shiftIfNeeded(mapX + moveX, mapY);
			// A positive moveX shifts the map right, so the centre moves west. centerLon falls by
			// moveX pixels times the longitude per pixel.
			centerLon = centerLon - moveX * this.mapView.lonPerPixel;
			/* Loop around the number of pixels */
			while (moveX != 0) {
				if (moveX > 0) {
					if (menuOpen) {
						moveX = 0;
					} else {
						moveX--;
						mapX++;
					}
				} else if (menuOpen) {
					moveX = 0;
				} else {
					moveX++;
					mapX--;
				}
			}
			moveX = 0;
		}

		if (moveY != 0) {
			this.mapView.shiftIfNeeded(mapX, mapY + moveY);
			// With the menu open, vertical keys only move the selection, so the centre latitude
			// stays put.
			if (!menuOpen) {
				centerLat = centerLat + moveY * this.mapView.latPerPixel;
			}
			/* Loop around the number of pixels */
			textScrollOffset = 0;
			while (moveY != 0) {
				/* Up */
				if (moveY > 0) {
					if (menuOpen) {
						moveY = 0;
						selectedIndex--;
						if (selectedIndex < 0) {
							// Moving up past the first entry wraps to the last one and scrolls so
							// the last visibleItems entries are shown.
							selectedIndex = menuItemCount - 1;
							if (menuItemCount > visibleItems) {
								menuScrollTop = menuItemCount - visibleItems;
							} else {
								menuScrollTop = 0;
							}
						}
						if (selectedIndex < menuScrollTop) {
							menuScrollTop--;
						}
					} else {
						moveY--;
						mapY++;
					}
				}
				/* Down */
				else {
					if (menuOpen) {
						moveY = 0;
						selectedIndex++;
						// Once the selection passes the visible count, the window scrolls down one
						// step. menuScrollTop is capped at menuItemCount - visibleItems.
						if (selectedIndex >= visibleItems) {
							menuScrollTop++;
							if (menuScrollTop > menuItemCount - visibleItems) {
								menuScrollTop--;
							}
						}
						// Moving down past the last entry wraps to the top.
						if (selectedIndex >= menuItemCount) {
							selectedIndex = 0;
							menuScrollTop = 0;
						}
					} else {
						moveY++;
						mapY--;
					}
				}
			}
			moveY = 0;
		}

	}

	/** 
	 * Paint the map, routes, POIs, crosshair and menus, or the debug screen
	 * @param g The graphics object to be used for drawing.
	 */
	public final void paint(Graphics g) {
		g.setFont(AppCore.menuFont);
		try {
			if (!debugEnabled) {
				/* Paint the tiles */
				if (this.mapView.isReady()) {
					tileRow = 0;
					tileColumn = 0;
					tileColumns = this.mapView.columns;
					for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
						/* Center of the current tile */
						tileX = mapX + (tileSize * tileColumn + tileSize / 2);
						tileY = mapY + (tileSize * tileRow + tileSize / 2);
						/* Only paint the tiles near the screen */
						if (Math.abs(tileX - width / 2) < visibleRangeX && Math.abs(tileY - height / 2) < visibleRangeY) {
							try {
								g.drawImage(this.mapView.getTileImage(tileIndex), tileX, tileY, Graphics.HCENTER | Graphics.VCENTER);

							} catch (Exception e) {
								logError(" drI ");

							}
						}
						/* Next row */
						tileColumn++;
						if (tileColumn >= tileColumns) {
							tileColumn = 0;
							tileRow++;
						}
					}
				}
				/* Tone down the map */
				if (viewMode == 1) {
					g.drawImage(overlayImage, 0, 30, Graphics.TOP | Graphics.LEFT);
				}

				/* Draw POIs and routes except when routes are hidden */
				if (viewMode == 0 || viewMode == 1) {
					drawPois(g);
					if (app.routeLeft) {
						if (app.recordingRoute != null) {
							drawRoute(g, app.recordingRoute);
						}
					} else if (app.currentRoute != null) {
						drawRoute(g, app.currentRoute);
					}
				}
				
				drawGprsIcon(g);
				if (compassShown) {
					drawCompass(g);
				}
				if (directionShown && !app.routeLeft) {
					drawRouteIndicator(g,app.currentRoute);
				}
				drawCrosshair(g);

				if (!this.fullScreen) {
					drawMenuBar(g);
				}
				if (menuOpen) {
					drawMenuBar(g);
					drawMenuOverlay(g);
				}
			}
			else {
				drawLogScreen(g);
			}

		} catch (Exception e) {
			logError(" paint: " + e.toString());

		}
		/* This makes sure the map moves if we have pressed a key */
		if (keyScrolling) {
			// Every 200 ms of holding a key the step grows by one pixel. Since the check is <= 16,
			// the step tops out at 17 pixels per repaint.
			if (System.currentTimeMillis() - keyPressTime > 200) {
				if (moveSpeed <= 16) {
					moveSpeed++;
				}
				keyPressTime = System.currentTimeMillis();
			}
			
			if (keyDirection == 0) {
				moveX = moveSpeed;			
			} else if (keyDirection == 1) {
				moveX = -moveSpeed;
			} else if (keyDirection == 2) {
				moveY = moveSpeed;
			} else if (keyDirection == 3) {
				moveY = -moveSpeed;
			}
			if (debugEnabled) {
				logScrollX = logScrollX + moveX;
			} else {
				applyMovement();
			}
			// On touch screens a held move only applies one step per press.
			if (app.touchScreen) {
				clearMove();
			}
		}
	}

	/**
	 * Moves the map to the saved position, the area position or the default position
	 */
	public final void restoreLastPosition() {
		try {
			if (app.noPositionRestore) {
				return;
			} 
			
			if (savedLon != 0.0 || savedLat != 0.0){
				setPosition(savedLat,savedLon,false);
				savedLon = 0.0;
				savedLat = 0.0;
			} else if (app.currentMap != null && app.currentMap.lat != 0.0) {
	            setPosition(app.currentMap.lat, app.currentMap.lon, false);
	        } else if (!this.mapView.initializing && !app.noDefaultPosition) {
				setPosition(app.defaultLat, app.defaultLon, false);
	        }
		} catch (Exception e) {
			logError(" getoldpos " + e.toString());
		}
	}

	/**
	 * The weather at the map centre, if the map has one
	 */
	public final void showLocalWeather() {
		if (centerLat == 0.0 && centerLon == 0.0) {
			app.messageBox.show(1, 0, "No GPS data available", true);
		} else {
			app.showWeather(GeoMath.formatCoordinate((float) centerLat),GeoMath.formatCoordinate((float) centerLon));
		}
	}

	/**
	 * Set the position on the map
	 * @param lat The latitude to go to.
	 * @param lon The longitude to go to.
	 * @param follow Keep following the GPS
	 */
	public final void setPosition(double lat, double lon, boolean follow) {
		try {
			// Advances the startup stage once, when the first position is set during start-up at
			// stage 5.
			if ( this.mapView.initializing && app.startupStage == 5) {
				app.startupStage++;
			}
			boolean moved = lat != centerLat || lon != centerLon;
			positionSet = true;
			centerLat = lat;
			centerLon = lon;
			/* Set position on map */
			this.mapView.setCenter(centerLat, centerLon);
			// setCenter places only a map not yet laid out; a laid-out one starts again at a new position
			if (moved && this.mapView.initialized) {
				this.mapView.reloadAt(centerLat, centerLon);
			}
			// When following, followGps keeps its current value. Any other position jump turns
			// following off.
			if (follow) {
				return;
			}
			followGps = false;
		} catch (Exception e) {
			logError(" setpos " + e.toString());
		}
	}

	/**
	 * Start recording a route
	 * Resets the statistics and adds the start point, for a pre-defined route a recording route is created
	 */
	public final void startRoute() {
		System.gc();
		Runtime.getRuntime().gc();
		app.recording = true;
		maxAltitude = 0;
		minAltitude = 0;
		maxSpeed = 0;
		movingPercent = 0;
		totalTicks = 0;
		movingTicks = 0;
		maxBurn = 0;
		routeStartTime = System.currentTimeMillis();
		enableFollow(true);

		app.routeLeft = false;
		routePaused = false;
		// Predefined routes start at the nearest point. If that is the end point, the user is
		// asked about turning around instead.
		if (app.currentRoute.predefined) {
			app.currentRoute.prepare();

			/* Offer to turn around if the end of the route is the nearest point */
			int pos = this.mapView.nearestWaypointIndex();
			if (pos == app.currentRoute.pointCount() - 1) {
				app.messageBox.show(2, 19,
						"The end of the route is closer than the start, do you want to turn around?", true);
			} else {
				app.currentRoute.startAt(pos);
			}
			/* Record into a separate route so the pre-defined one is kept */
			app.recordingRoute = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), app.currentRoute.category);
			app.recordingRoute.startAltitude = altitude;
			app.recordingRoute.startTime = routeStartTime;
			if (gpsLat != 0) {
				app.recordingRoute.addPoint(5, gpsLon, gpsLat, altitude, speed, heading);
			} else {
				app.recordingRoute.addPoint(5, centerLon, centerLat, altitude, speed, heading);
			}
			directionShown = true;
		} else {
			app.currentRoute.startTime = routeStartTime;
			app.currentRoute.startAltitude = altitude;
			if (gpsLat != 0) {
				app.currentRoute.addPoint(1, gpsLon, gpsLat, altitude, speed, heading);
			} else {
				app.currentRoute.addPoint(1, centerLon, centerLat, altitude, speed, heading);
			}
		}
		app.screens.invalidate();
	}

	/**
	 * Start or stop the GPS recording from the main menu: a new route, or the route chosen to be
	 * followed, starts at the GPS position; stopping saves the route
	 */
	public final void toggleRecording() {
		if (app.recording) {
			app.messageBox.show(5, 13, "Saving route...", true);
		} else if (gpsStatus > 1) {
			if (app.currentRoute == null) {
				app.currentRoute = new Route(0, "", "", "", 2, 0, 0, false, new Vector(30, 10), 0);
			}
			startRoute();
		} else {
			app.messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
		}
		app.screens.setCurrentIndex(1);
	}

	/**
	 * Finish the route: ends the recording, or adds the map center as destination and stores the route
	 */
	public final void confirmRoute() {
		
		if (app.recording) {
			finishRecording();
			return;
		}
		
		directionShown = false;
		app.routeLeft = false;
		routePaused = false;
		
		app.currentRoute.addPoint(2, centerLon, centerLat, altitude, speed, heading);
		this.mapView.markTilesNear(app.currentRoute.lastPoint(), -1, false);
		app.sendRoute = app.currentRoute;
		if (app.currentMap != null) {
			app.sendRoute.areaId = app.currentMap.id;
		} else {
			app.sendRoute.areaId = -1;
		}
		app.recording = false;
		app.storeRoute(false, false, false);
 	}

	/**
	 * Terminate the recording
	 * Copies the statistics into the route, adds the end point and stores the route
	 */
	public final void finishRecording() {

		directionShown = false;
		app.routeLeft = false;
		routePaused = false;
		if (app.recordingRoute != null) {
			app.recordingRoute.maxAltitude = maxAltitude;
			app.recordingRoute.minAltitude = minAltitude;
			app.recordingRoute.endAltitude = altitude;
			app.recordingRoute.maxSpeed = maxSpeed;
			app.recordingRoute.movingPercent = movingPercent;
			app.recordingRoute.calories = this.computeBurn();
			app.recordingRoute.addPoint(2, gpsLon, gpsLat, altitude, speed, heading);
			app.recordingRoute.finish();
			app.currentRoute = app.recordingRoute;
			app.sendRoute = app.recordingRoute;
			app.recordingRoute = null;
		} else {
			app.currentRoute.maxAltitude = maxAltitude;
			app.currentRoute.minAltitude = minAltitude;
			app.currentRoute.endAltitude = altitude;
			app.currentRoute.maxSpeed = maxSpeed;
			app.currentRoute.movingPercent = movingPercent;
			app.currentRoute.calories = this.computeBurn();
			app.currentRoute.addPoint(2, gpsLon, gpsLat, altitude, speed, heading);
			app.currentRoute.finish();
			app.sendRoute = app.currentRoute;
		}
		maxAltitude = 0;
		minAltitude = 0;
		maxSpeed = 0;
		movingPercent = 0;
		totalTicks = 0;
		movingTicks = 0;
		
		if (app.currentMap != null) {
			app.sendRoute.areaId = app.currentMap.id;
		} else {
			app.sendRoute.areaId = -1;
		}
		app.sendRoute.setTimes(routeStartTime, System.currentTimeMillis());
		app.storeRoute(false, false, false);
		app.recording = false;
	}

	/**
	 * Moves the map back to the current center position if there is one
	 */
	public final void followLastPosition() {
		// A latitude of exactly 0 counts as having no position.
		if (centerLat != 0.0d) {
			setPosition(centerLat, centerLon, followGps);
		}
	}

	/**
	 * To get the X-value for a specific longitude
	 * @param lon The longitude
	 * @return Returns the correct X-value
	 */
	private int lonToScreenX(double lon) {
		// Converts longitude to screen x relative to the centre, which maps to width / 2. A
		// point one lonPerPixel west of the centre lands one pixel left of the middle.
		return (int) (width / 2.0 - (centerLon - lon) / this.mapView.lonPerPixel);
	}

	/**
	 * To get the Y-value for a specific latitude
	 * @param lat The latitude
	 * @return Returns the correct Y-value
	 */
	private int latToScreenY(double lat) {
		// Latitude grows upward while screen y grows downward, hence the reversed sign compared
		// with lonToScreenX.
		return (int) (height / 2.0 - (lat - centerLat) / this.mapView.latPerPixel);
	}

	/**
	 * Adds an error to the error log, a full log is handed to the error report
	 * @param message The log message to save.
	 */
	public static void logError(String message) {
		if (errorLog != null) {
			System.out.println(message);

			// When the error buffer would go past 256 characters, all three logs are copied into
			// the error report and the error buffer is restarted. This assumes debugLog and
			// stateLog were created together with errorLog.
			if (((errorLog.length() + message.length()) > 256)) {
				ServerLink.fullError = "Error: " + errorLog.toString() + message + "  DEBUG: " + debugLog.toString()
						+ "  STATE: " + stateLog.toString();
				errorLog = new StringBuffer(300);
			}
			errorLog.append(message);
		}
	}

	/**
	 * To add debug to the stringbuf
	 * @param message The log message to save.
	 */
	public static void logDebug(String message) {
		if (debugLog != null) {
			// The debug log is simply dropped when it fills, without being reported.
			if (((debugLog.length() + message.length()) > 256)) {
				debugLog = new StringBuffer(256);
			}
			debugLog.append(message);
		}
	}

	/**
	 * To add state to the stringbuf
	 * @param message The state message to save
	 */
	public static void logState(String message) {
		if (stateLog != null) {
			if (((stateLog.length() + message.length()) > 256)) {
				ServerLink.fullError = "VALUES: " + stateLog.toString();
				stateLog = new StringBuffer(256);
			}
			stateLog.append(message);
		}
	}

	/**
	 * Draw the debug log screen
	 * @param g The graphics object to be used for drawing.
	 */
	private void drawLogScreen(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		int y = 15;
		y += 15;
		g.drawString("0...send log", 2, y, 0);
		y += 15;
		g.drawString("1...goto log begin", 2, y, 0);
		y += 15;
		g.drawString("2...goto log end", 2, y, 0);
		y += 15;
		g.drawString("5...delete log", 2, y, 0);
		y += 15;
		g.drawString("* + 8...open/close debug", 2, y, 0);
		if (errorLog != null) {
			y += 15;
			g.drawString("Error:", 2, y, 0);
			y += 15;
			g.drawString(errorLog.toString(), logScrollX, y, 0);
		}
		if (debugLog != null) {
			y += 15;
			g.drawString("Debug:", 2, y, 0);
			y += 15;
			g.drawString(debugLog.toString(), logScrollX, y, 0);
		}
		if (stateLog != null) {
			y += 15;
			g.drawString("State: ", 2, y, 0);
			y += 15;
			g.drawString(stateLog.toString(), logScrollX, y, 0);
		}
	}

	/**
	 * Draws the favourites and start points of the loaded POIs
	 * @param g The graphics object to be used for drawing.
	 */
	private void drawPois(Graphics g) {

		POI poi;
		if (this.mapView.pois != null) {
			for (int j = this.mapView.pois.length - 1; j >= 0; j--) {
				poi = this.mapView.pois[j];
				if (poi.category.equals("fav")) {
					drawMarker(g, this.lonToScreenX(poi.longitude), this.latToScreenY(poi.latitude), 6);
				} else if (poi.category.startsWith("st") && poi.id == 0 && (app.currentRoute == null
						||  !app.currentRoute.title.equals(poi.name))) {
					drawMarker(g, this.lonToScreenX(poi.longitude), this.latToScreenY(poi.latitude), 7);
				}
			}
		}
	}

	/**
	 * Display a route on the screen
	 * Draws the route lines, the lines from the GPS position to the neighbouring waypoints and the start and end flags
	 * @param g The graphics object to be used for drawing.
	 * @param tour The route object to draw
	 */
	private final void drawRoute(Graphics g, Route tour) {

		try {
			int x = 0;
			int y = 0;
			int nextX = 0;
			int nextY = 0;
			int neighbourX = 0;
			int neighbourY = 0;
			int targetX = 0;
			int targetY = 0;
			tourPoints = tour.points;
			int pointCount = tourPoints.size();
			/* Index of the current route segment */
			int pointPos = tour.currentIndex();
			if (!tour.directLine) {
				/* First pass draws the white outline, second pass the route */
				for (int i = 0; i < 2; i++) {
					for (int stepPos = 0; stepPos < pointCount && !stopRouteDrawing; stepPos++) {
						currentPoint = (Sample) tourPoints.elementAt(stepPos);
						if (currentPoint.visible) {
							x = this.lonToScreenX(currentPoint.lon);
							y = this.latToScreenY(currentPoint.lat);

							if (stepPos + 1 < pointCount) {
								currentPoint = (Sample) tourPoints.elementAt(stepPos + 1);
								nextX = this.lonToScreenX(currentPoint.lon);
								nextY = this.latToScreenY(currentPoint.lat);
								if (i == 0) {
									g.setColor(255, 255, 255);
									g.drawLine(nextX + 3, nextY, x + 3, y);
									g.drawLine(nextX, nextY + 3, x, y + 3);
									g.drawLine(nextX - 3, nextY, x - 3, y);
									g.drawLine(nextX, nextY - 3, x, y - 3);
									g.drawLine(nextX + 4, nextY, x + 4, y);
									g.drawLine(nextX, nextY + 4, x, y + 4);
									g.drawLine(nextX - 4, nextY, x - 4, y);
									g.drawLine(nextX, nextY - 4, x, y - 4);
								} else {
									/* Segments before the current one get a darker colour */
									if (stepPos < pointPos && pointPos != 0) {
										g.setColor(128, 0, 128);
									} else {
										g.setColor(255, 0, 255);
									}
									g.drawLine(nextX, nextY, x, y);
									g.drawLine(nextX + 1, nextY, x + 1, y);
									g.drawLine(nextX, nextY + 1, x, y + 1);
									g.drawLine(nextX - 1, nextY, x - 1, y);
									g.drawLine(nextX, nextY - 1, x, y - 1);
									g.drawLine(nextX + 2, nextY, x + 2, y);
									g.drawLine(nextX, nextY + 2, x, y + 2);
									g.drawLine(nextX - 2, nextY, x - 2, y);
									g.drawLine(nextX, nextY - 2, x, y - 2);
								}
							}
						}
					}
				}

				// The guide lines to the neighbouring waypoints are only drawn when recording, on
				// track, not paused, and with a GPS position on screen.
				if (pointPos != -1 && app.recording) {
					if (this.crosshairX != 0 && this.crosshairY != 0 && this.mapView.offTrack == 0 && !routePaused) {
						/* Line from the GPS position to the previous or next waypoint */
						if (tour.predefined) {
							if (pointPos - 1 > -1) {
								currentPoint = (Sample) tourPoints.elementAt(pointPos - 1);
							} else {
								currentPoint = null;
							}
						} else if (pointPos + 1 < pointCount) {
							currentPoint = (Sample) tourPoints.elementAt(pointPos + 1);
						} else {
							currentPoint = null;
						}

						if (currentPoint != null) {
							neighbourX = this.lonToScreenX(currentPoint.lon);
							neighbourY = this.latToScreenY(currentPoint.lat);
							if (tour.predefined) {
								g.setColor(128, 0, 128);
							} else {
								g.setColor(255, 0, 255);
							}
							g.drawLine(this.crosshairX, this.crosshairY, neighbourX, neighbourY);
							g.drawLine(this.crosshairX + 1, this.crosshairY, neighbourX + 1, neighbourY);
							g.drawLine(this.crosshairX, this.crosshairY + 1, neighbourX, neighbourY + 1);
							g.drawLine(this.crosshairX - 1, this.crosshairY, neighbourX - 1, neighbourY);
							g.drawLine(this.crosshairX, this.crosshairY - 1, neighbourX, neighbourY - 1);
							g.drawLine(this.crosshairX + 2, this.crosshairY, neighbourX + 2, neighbourY);
							g.drawLine(this.crosshairX, this.crosshairY + 2, neighbourX, neighbourY + 2);
							g.drawLine(this.crosshairX - 2, this.crosshairY, neighbourX - 2, neighbourY);
							g.drawLine(this.crosshairX, this.crosshairY - 2, neighbourX, neighbourY - 2);
						}
						if (pointPos < pointCount && pointPos >-1) {
							/* Line from the GPS position to the current waypoint */
							currentPoint = (Sample) tourPoints.elementAt(pointPos);
							targetX = this.lonToScreenX(currentPoint.lon);
							targetY = this.latToScreenY(currentPoint.lat);
							if (tour.predefined) {
								g.setColor(255, 0, 255);
							} else {
								g.setColor(128, 0, 128);
							}
							g.drawLine(this.crosshairX, this.crosshairY, targetX, targetY);
							g.drawLine(this.crosshairX + 1, this.crosshairY, targetX + 1, targetY);
							g.drawLine(this.crosshairX, this.crosshairY + 1, targetX, targetY + 1);
							g.drawLine(this.crosshairX - 1, this.crosshairY, targetX - 1, targetY);
							g.drawLine(this.crosshairX, this.crosshairY - 1, targetX, targetY - 1);
							g.drawLine(this.crosshairX + 2, this.crosshairY, targetX + 2, targetY);
							g.drawLine(this.crosshairX, this.crosshairY + 2, targetX, targetY + 2);
							g.drawLine(this.crosshairX - 2, this.crosshairY, targetX - 2, targetY);
							g.drawLine(this.crosshairX, this.crosshairY - 2, targetX, targetY - 2);
						}
					}
				}
				if (tour.pointCount() > 0) {
					currentPoint = tour.firstPoint();
					if (currentPoint.visible) {
						/* Draw the start flag */
						this.drawMarker(g, this.lonToScreenX(currentPoint.lon) + 1, this
								.latToScreenY(currentPoint.lat) + 2, 1);
					}
				}
			}
			if (tour.predefined) {
				currentPoint = tour.lastPoint();
				if (currentPoint.visible) {
					/* Draw the finish flag */
					this.drawMarker(g, this.lonToScreenX(currentPoint.lon) + 1, this
							.latToScreenY(currentPoint.lat) + 2, 2);
				}
			}
			currentPoint = null;
			tourPoints = null;
		} catch (Exception e) {
			logError(" drTour " + e.toString());
		}
	}

    /** 
     * Draw a marker on the map
     * @param g The graphics object to be used for drawing.
     * @param x The x coordinate on the screen
     * @param y The y coordinate on the screen
	 * @param mode Indicates the kind of marker
	 */
	private void drawMarker(Graphics g, int x, int y, int mode) {
		try {
			switch (mode) {
			case 0: /* Draw the north marker */
				g.drawImage(northImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1: /* Draw the start */
				g.drawImage(routeStartImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 2: /* Draw the end */
				g.drawImage(routeEndImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
				break;
			case 6: /* Draw a favorite */
				g.drawImage(this.favImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 7: /* Draw a POI */
				g.drawImage(this.poiImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 8:
				if (arrow0Image == null) {
					arrow0Image = Image.createImage("/icons/r0.png");
				}
				g.drawImage(arrow0Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 9:
				if (arrow45Image == null) {
					arrow45Image = Image.createImage("/icons/r45.png");
				}
				g.drawImage(arrow45Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 10:
				if (arrow90Image == null) {
					arrow90Image = Image.createImage("/icons/r90.png");
				}
				g.drawImage(arrow90Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 11:
				if (arrow135Image == null) {
					arrow135Image = Image.createImage("/icons/r135.png");
				}
				g.drawImage(arrow135Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 12:
				if (arrow180Image == null) {
					arrow180Image = Image.createImage("/icons/r180.png");
				}
				g.drawImage(arrow180Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 13:
				if (arrow225Image == null) {
					arrow225Image = Image.createImage("/icons/r225.png");
				}
				g.drawImage(arrow225Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 14:
				if (arrow270Image == null) {
					arrow270Image = Image.createImage("/icons/r270.png");
				}
				g.drawImage(arrow270Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 15:
				if (arrow315Image == null) {
					arrow315Image = Image.createImage("/icons/r315.png");
				}
				g.drawImage(arrow315Image, x, y, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}

		} catch (Exception e) {
			logError(" drPo " + e.toString());
		}
	}

	/**
	 * Draw the main menu and the open sub menu
	 * @param g The graphics object to be used for drawing.
	 */
	public final void drawMenuOverlay(Graphics g) {
		try {
			if (mainMenuItems != null) {
				drawMenuList(g, mainMenuItems, 0, subMenuItems == null ? selectedIndex : parentMenuIndex,true,mainMenuWidth);
			}
			if (subMenuItems == null) {
				return;
			}
			drawMenuList(g, subMenuItems,(int)(width * 0.25) - 10, selectedIndex,false,subMenuWidth);
		} catch (Exception e) {
			logError(" drCo " + e.toString());
		}
	}
	
	/** 
	 * Draw the menu list
	 * @param g The graphics object to be used for drawing.
	 * @param list All the menu items
	 * @param x The x coordinate of the list
	 * @param current The current highlighted element in the vector
	 * @param left True for the main menu, false for the sub menu
	 * @param longestElement Width of the widest entry
     */
	private void drawMenuList(Graphics g,Vector list, int x,int current,boolean left,int longestElement) {
		
		menuItemCount = list.size();
		g.setFont(AppCore.listFont);
		int sWidth = (int) (width*0.75);
		/* Build the cached backgrounds on first use */
		if (left && menuListLeftImage == null || !left && menuListRightImage == null) {
			Image conTop = null, conRight = null, conLeft = null, listRightEmpty = null, listLeft = null, listBg = null;
			try {
				conTop = Image.createImage("/icons/contop.png");
				listArrowImage = Image.createImage("/icons/listarrow.png");
				listRightImage = Image.createImage("/icons/listright.png");
				if(!app.simpleGraphics){
					conLeft = Image.createImage("/icons/conleft.png");
					conRight = Image.createImage("/icons/conright.png");
					listRightEmpty = Image.createImage("/icons/listright_empty.png");
					listLeft = Image.createImage("/icons/listleft.png");
					listBg = Image.createImage("/icons/listbg.png");
				}
				
			} catch (IOException e) {
				logError(" conicons " + e.toString());
			}
			
			if(longestElement < sWidth){
				sWidth = longestElement + listArrowImage.getWidth() + 15;
			}
			int textWidth = sWidth - listArrowImage.getWidth();
			if(!app.simpleGraphics){
				/* Background of the selected entry */
				Image selectedBg = Image.createImage(textWidth, listBg.getHeight());
				Graphics bgGraphics = selectedBg.getGraphics();

				for (int i = listLeft.getWidth(); i < selectedBg.getWidth() - listRightEmpty.getWidth(); i++) {
					bgGraphics.drawImage(listBg, i, 0, Graphics.TOP | Graphics.HCENTER);
				}

				bgGraphics.drawImage(listLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
				bgGraphics.drawImage(listRightEmpty, selectedBg.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
				if (left){
					menuLeftBg = selectedBg;
				} else {
					menuRightBg = selectedBg;
				}
			}
			
			int rowHeight = listArrowImage.getHeight();
			// This counts how many rows fit in the height available. visibleItems is recomputed
			// below with a fixed 151, so this value only sizes the cached backgrounds.
			visibleItems = (130 + conTop.getHeight() + rowHeight - 27) / rowHeight;
			if (visibleItems >= menuItemCount) {
				visibleItems = menuItemCount;
				menuHeight = menuItemCount * rowHeight + 23;
			} else {
				menuHeight = visibleItems * rowHeight + 23;
			}
			
			if(!app.simpleGraphics){
				/* Background of the whole list */
				Image menuBg = Image.createImage(sWidth, menuHeight);
				Graphics bgGraphics = menuBg.getGraphics();
				for (int i = 0; i < menuBg.getWidth(); i++) {
					bgGraphics.drawImage(conTop, i, 0, Graphics.TOP | Graphics.HCENTER);
				}
				bgGraphics.setColor(95, 165, 24);
				bgGraphics.fillRect(0, conTop.getHeight(), menuBg.getWidth(), menuHeight);
				bgGraphics.setColor(0, 0, 0);
				bgGraphics.drawLine(0, conTop.getHeight(), 0, menuHeight);
				bgGraphics.drawLine(menuBg.getWidth() - 1, conTop.getHeight(), menuBg.getWidth() - 1, menuHeight);
				bgGraphics.drawImage(conLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
				bgGraphics.drawImage(conRight, menuBg.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
				bgGraphics.drawLine(0, conLeft.getHeight(), 0, menuBg.getHeight());
				bgGraphics.drawLine(sWidth - 1, conRight.getHeight(), sWidth - 1, menuBg.getHeight());

				/* Make the top corners transparent */
				int[] data = new int[menuBg.getWidth() * menuBg.getHeight()];
				menuBg.getRGB(data, 0, menuBg.getWidth(), 0, 0, menuBg.getWidth(), menuBg.getHeight());
				// Clears the alpha of the top corner pixels to make them round, using 0x00 for
				// fully clear and 0x40 or 0x80 for partial. The index is x + y * sWidth, so the
				// image must be exactly sWidth wide.
				data[0 + 0 * sWidth] = data[0 + 0 * sWidth] & 0x00FFFFFF;
				data[1 + 0 * sWidth] = data[1 + 0 * sWidth] & 0x00FFFFFF;
				data[2 + 0 * sWidth] = data[2 + 0 * sWidth] & 0x00FFFFFF;
				data[3 + 0 * sWidth] = data[3 + 0 * sWidth] & 0x00FFFFFF;
				data[4 + 0 * sWidth] = data[4 + 0 * sWidth] & 0x00FFFFFF;
				data[5 + 0 * sWidth] = data[5 + 0 * sWidth] & 0x00FFFFFF;
				data[0 + 1 * sWidth] = data[0 + 1 * sWidth] & 0x00FFFFFF;
				data[1 + 1 * sWidth] = data[1 + 1 * sWidth] & 0x00FFFFFF;
				data[2 + 1 * sWidth] = data[2 + 1 * sWidth] & 0x40FFFFFF;
				data[3 + 1 * sWidth] = data[3 + 1 * sWidth] & 0x80FFFFFF;
				data[0 + 2 * sWidth] = data[0 + 2 * sWidth] & 0x00FFFFFF;
				data[1 + 2 * sWidth] = data[1 + 2 * sWidth] & 0x40FFFFFF;
				data[2 + 2 * sWidth] = data[2 + 2 * sWidth] & 0x80FFFFFF;
				data[0 + 3 * sWidth] = data[0 + 3 * sWidth] & 0x00FFFFFF;
				data[1 + 3 * sWidth] = data[1 + 3 * sWidth] & 0x40FFFFFF;
				data[0 + 4 * sWidth] = data[0 + 4 * sWidth] & 0x00FFFFFF;
				data[1 + 4 * sWidth] = data[1 + 4 * sWidth] & 0x40FFFFFF;
				data[sWidth - 1] = data[sWidth - 1] & 0x00FFFFFF;
				data[sWidth - 2] = data[sWidth - 2] & 0x00FFFFFF;
				data[sWidth - 3] = data[sWidth - 3] & 0x00FFFFFF;
				data[sWidth - 4] = data[sWidth - 4] & 0x00FFFFFF;
				data[sWidth - 5] = data[sWidth - 5] & 0x00FFFFFF;
				data[sWidth - 6] = data[sWidth - 6] & 0x00FFFFFF;
				data[sWidth - 1 + 1 * sWidth] = data[sWidth - 1 + 1 * sWidth] & 0x00FFFFFF;
				data[sWidth - 2 + 1 * sWidth] = data[sWidth - 2 + 1 * sWidth] & 0x00FFFFFF;
				data[sWidth - 3 + 1 * sWidth] = data[sWidth - 3 + 1 * sWidth] & 0x40FFFFFF;
				data[sWidth - 4 + 1 * sWidth] = data[sWidth - 4 + 1 * sWidth] & 0x80FFFFFF;
				data[sWidth - 1 + 2 * sWidth] = data[sWidth - 1 + 2 * sWidth] & 0x00FFFFFF;
				data[sWidth - 2 + 2 * sWidth] = data[sWidth - 2 + 2 * sWidth] & 0x40FFFFFF;
				data[sWidth - 3 + 2 * sWidth] = data[sWidth - 3 + 2 * sWidth] & 0x80FFFFFF;
				data[sWidth - 1 + 3 * sWidth] = data[sWidth - 1 + 3 * sWidth] & 0x00FFFFFF;
				data[sWidth - 2 + 3 * sWidth] = data[sWidth - 2 + 3 * sWidth] & 0x40FFFFFF;
				data[sWidth - 1 + 4 * sWidth] = data[sWidth - 1 + 4 * sWidth] & 0x00FFFFFF;
				data[sWidth - 2 + 4 * sWidth] = data[sWidth - 2 + 4 * sWidth] & 0x40FFFFFF;
				Image roundedBg = Image.createRGBImage(data, sWidth, menuBg.getHeight(), true);

				if (left){
					menuListLeftImage = roundedBg;
				} else {
					menuListRightImage = roundedBg;
				}
			}
		}
		
		// sWidth is recomputed on every draw. It has to match the width used when the cached
		// background was built.
		if(longestElement < sWidth){
			sWidth = longestElement + listArrowImage.getWidth() + 15;
		}
		int rowHeight = listArrowImage.getHeight();
		visibleItems = (151 + rowHeight - 27) / rowHeight;
		if (visibleItems >= menuItemCount) {
			visibleItems = menuItemCount;
			menuHeight = menuItemCount * rowHeight + 23;
		} else {
			menuHeight = visibleItems * rowHeight + 23;
		}
		int textWidth = sWidth - listArrowImage.getWidth();
		int rightX = x + sWidth;
		g.setColor(114, 175, 30);
		if (left){
			if(app.simpleGraphics){
				g.fillRoundRect(x + 5, height - menuHeight - 26, sWidth, menuHeight, 10, 10);
			} else {
				g.drawImage(menuListLeftImage, x + 5, height - menuHeight - 26, Graphics.TOP | Graphics.LEFT);
			}
			
		} else if(app.simpleGraphics){
			g.fillRoundRect(x + 5, height - menuHeight - 26, sWidth, menuHeight, 10, 10);
		} else {
			g.drawImage(menuListRightImage, x + 5, height - menuHeight - 26, Graphics.TOP | Graphics.LEFT);	
		}
		
		g.setColor(0, 0, 0);
		
		/* Arrow for more entries below */
		if (current < (this.menuItemCount - 1) && visibleItems < menuItemCount) {
			g.fillTriangle(x + 20, height - 38, x + 10, height - 38, x + 15, height - 28);
		}
		int index = 0;
		int scrollTop = menuScrollTop;
		// The main list scrolls only while no sub menu is open. Behind a sub menu it is drawn from
		// the top with scrollTop 0.
		if(left && subMenuItems == null || !left){
			/* Arrow for more entries above */
			if (menuScrollTop > 0) {
				g.fillTriangle(x + 30, height - 28, x + 20, height - 28, x + 25, height - 38);
			}
			if(menuScrollTop < 0){
				index = 0;
			} else {
				index = menuScrollTop;
			}
		} else {
			scrollTop = 0;
		}
		int textTop = height - menuHeight - 15;
		int y = textTop - (listArrowImage.getHeight() - AppCore.listFont.getHeight()) / 2;
		
		for (int j = 0; j < visibleItems && j < menuItemCount && menuItemCount > index; j++, index++) {
			if (j == current - scrollTop) {
				selectedText = list.elementAt(index).toString();

				/* Draw bg */
				if (app.simpleGraphics){
					g.setColor(0,0,0);	
					g.fillRoundRect(rightX - textWidth, y + (rowHeight * j + 3), textWidth, 21, 10, 10);
				}else if (left){
					g.drawImage(menuLeftBg, rightX, y + (rowHeight * j + 3), Graphics.TOP | Graphics.RIGHT);
				} else {
					g.drawImage(menuRightBg, rightX, y + (rowHeight * j + 3), Graphics.TOP | Graphics.RIGHT);
				}
				if (list.elementAt(index).toString().endsWith("...")) {
					g.drawImage(listRightImage, rightX, y + (rowHeight * j + 3), Graphics.TOP | Graphics.RIGHT);
				}
				
				g.setColor(255, 255, 255);

				/* Scroll the text if it is too wide */
				if (AppCore.listFont.stringWidth(selectedText) >= textWidth) {
					// Text that is too wide scrolls by one character per repaint. It restarts
					// after half its length.
					g.drawString(truncateText(selectedText.substring(textScrollOffset, selectedText.length()), textWidth, false), x + 14, textTop + (rowHeight * j + 3), 0);
					textScrollOffset++;
					if (textScrollOffset > selectedText.length() / 2) {
						textScrollOffset = 0;
					}
				} else {
					/* Draw selected text */
					g.drawString(list.elementAt(index).toString(), x + 14, textTop + (rowHeight * j + 3), 0);
				}

				g.setColor(0, 0, 0);
			} else {
				if (list.elementAt(index).toString().endsWith("...")) {
					g.drawImage(listArrowImage, rightX, y + (rowHeight * j + 3), Graphics.TOP | Graphics.RIGHT);
				}
				
				if (AppCore.listFont.stringWidth(list.elementAt(index).toString()) >= textWidth) {
					g.drawString(truncateText(list.elementAt(index).toString(), textWidth, true), x + 14, textTop + (rowHeight * j + 3), 0);
				} else {
					g.drawString(list.elementAt(index).toString(), x + 14, textTop + (rowHeight * j + 3), 0);
				}
			}
		}
		selectedText = null;
	}
	
	/** 
	 * Truncate text to specific width
	 * @param value The string to truncate
	 * @param length The maximum width of the string
	 * @param extended Append "..." to the truncated text
     */
	private static String truncateText(String value, int length,boolean extended) {
		String extend = "";
		if (extended) {
			extend = "...";
		}
		int i = 0;
		int pos = value.length();
		// Characters are removed from the end until the text plus the suffix fits. If nothing
		// fits, only the suffix is left.
		while (pos > 0 && AppCore.listFont.stringWidth(value.substring(i, pos) + extend) > length) {
			pos--;
		}
		return value.substring(i, pos) + extend;
	}

	/**
	 * Draw the crosshair and the GPS position
	 * @param g Specifies the graphics object to be used for drawing
	 */
	private void drawCrosshair(Graphics g) {
		try {
			/* Cursor on a POI */
			if (poiFocused && !followGps) {
				g.drawImage(cursorFocusImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			if (gpsStatus > 1) {
				/* Only draw if we have a GPS position */
				try {
					if (followGps) {
						crosshairX = width / 2;
						crosshairY = height / 2;
					} else {
						crosshairX = lonToScreenX(gpsLon);
						crosshairY = latToScreenY(gpsLat);
					}
					if (!followGps) {
						g.drawImage(cursorImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					/* Blink the position point */
					switch (crosshairFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						g.drawImage(pointImage, crosshairX, crosshairY, Graphics.HCENTER | Graphics.VCENTER);
						break;
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						/* Only do if we have a valid value */
						if (heading != -10000) {
							drawTriangleArrow(g, heading, 9, crosshairX, crosshairY, 1.1f, 1.9f, 0, 0xFF8040);
						}
						g.drawImage(pointSelImage, crosshairX, crosshairY, Graphics.HCENTER | Graphics.VCENTER);
						break;
					}
					crosshairFrame++;
					// There are 16 frames in total: 8 with the plain point and 8 with the heading
					// arrow. At about 110 ms per repaint, each half lasts roughly 0.9 s.
					if (crosshairFrame > 15) {
						crosshairFrame = 0;
					}
				} catch (Exception e) {
					logError(" cross: " + e.toString());
				}
			}
			else {
				crosshairX = 0;
				crosshairY = 0;
				/* Draw the image in the center of the canvas */
				g.drawImage(cursorImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		} catch (Exception e) {
			logError(" drCr " + e.toString());
		}
	}
	
	/**
	 * Draw the animated transmission activity icon
	 * @param g Specifies the graphics object to be used for drawing
	 */
	private void drawGprsIcon(Graphics g) {
		if (positionSet && !this.mapView.suspended) {
			try {
				if (gprsFrame == 0) {
					gprsIcon = Image.createImage("/icons/gprsactivity.png");
				} else if (gprsFrame == 1) {
					gprsIcon = Image.createImage("/icons/gprsactivity1.png");
				} else if (gprsFrame == 2) {
					gprsIcon = Image.createImage("/icons/gprsactivity2.png");
				} else if (gprsFrame == 3) {
					gprsIcon = Image.createImage("/icons/gprsactivity3.png");
				}
				
				gprsFrame++;
				if (gprsFrame > 3) {
					gprsFrame = 0;
				}
				g.drawImage(gprsIcon, width - 35, height - menuBarImage.getHeight() - 35, 0);
			} catch (Exception e) {
				logError(" activ" + gprsFrame + " " + e.toString());
			}
		}
	}

	/**
	 * Start following the GPS position
	 * @param all Show a message if there is no GPS data
	 */
	public final void enableFollow(boolean all) {
		if (!this.followGps) {
			try {
				if (gpsStatus > 1) {
					followGps = true;
					setPosition(gpsLat, gpsLon, this.followGps);
				} else if (all) {
					app.messageBox.show(1, 0, "No GPS data available", false);
					return;
				}
			} catch (Exception e) {
				logError(" follON " + e.toString());
			}
		}
	}

	/**
	 * To update the current GPS status
	 */
	public final void updateGpsStatus() {
		try {
			int status = 0;
			
			/* No fix for 20 seconds: reset the fix data */
			if (lastFixTime != 0 && System.currentTimeMillis() - lastFixTime > 20000) {
				lastFix = new GpsFix();
				speed = -10000;
				altitude = -10000;
				satellites = 0;
				heading = -10000;
				lastFixTime = 0;
			}
			/* Signal quality from the number of satellites */
			if (lastFix !=null && lastFix.lat != 0.0 && lastFix.lon != 0.0) {
				// The signal level depends on satellite count: up to 3 gives 2, 4 or 5 gives 3,
				// and more gives 4. This only applies when the last fix has non-zero coordinates.
				if (satellites <= 3) {
					status = 2;
				} else if (satellites <= 5) { 
					status = 3;
				} else {
					status = 4;
				}
			}
			// With no connection and no simulation, the status is forced to 0 whatever the fix
			// says. A connected device with no usable fix gives 1.
			if (this.gpsConnection != null && this.gpsConnection.isConnected() || app.useIntegratedGps) {
				if (lastFix == null || lastFix.quality == 0) {
					status = 1;
				}
			} else {
				status = 0;
				satellites = 0;
			}
			/* If we are following GPS, get coords */
			if (status > 1 && lastFix != null) {
				if (followGps) {
					if (!this.mapView.initializing) {
						// The map is recentred hard when there is no center yet or the map is not
						// centred. Otherwise it pans smoothly.
						if (centerLat == 0.0 && centerLon == 0.0 || !this.mapView.initialized) {
							setPosition(lastFix.lat, lastFix.lon, true);
						} else {
							this.mapView.updatePosition(lastFix.lat, lastFix.lon);
						}
					}
					centerLat = lastFix.lat;
					centerLon = lastFix.lon;
				}
				gpsLat = lastFix.lat;
				gpsLon = lastFix.lon;
			}
			/* Retrieve old position */
			if (centerLat == 0.0 && centerLon == 0.0 && status == 0) {
				restoreLastPosition();
			}
			try {
				// Icons are only reloaded and the screen is only refreshed when the status level
				// changes.
				if (status == gpsStatus) {
					return;
				}
				if(app.askMoveToGps && status > 1){
					app.askMoveToGps = false;
					app.messageBox.show(2, 20, "GPS Signal received! Would you like to move the map to your current location?", true);
				}
				
				gpsStatus = status;
				switch (gpsStatus) {
				case 0:
					gpsIcon = Image.createImage("/icons/gps_noconn.png");
					break;
				case 1:
					gpsIcon = Image.createImage("/icons/gps_nosignal.png");
					break;
				case 2:
					gpsIcon = Image.createImage("/icons/gps_low.png");
					break;
				case 3:
					gpsIcon = Image.createImage("/icons/gps_middle.png");
					break;
				case 4:
					gpsIcon = Image.createImage("/icons/gps_full.png");
					break;
				} 
				app.screens.invalidate();
			} catch (Exception e) {
				logError(" gpsicon " + e.toString());
			}
		} catch (Exception e) {
			logError(" checksat " + e.toString());
		}
	}

	/**
	 * Draws the status of the GPS connection and the recording icon
	 * @param g Specifies the graphics object to be used for drawing
	 * @param x The x-value of the point in 2D space from which to draw.
	 * @param y The y-value of the point in 2D space from which to draw.
	 */
	public final void drawGpsStatus(Graphics g, int x, int y) {
		if (gpsIcon != null) {
		
			if (app.recording && recordImage != null) {
				g.drawImage(recordImage, x, y, Graphics.LEFT | Graphics.VCENTER);	
			}
			// The GPS icon is always offset by the record icon's width, even when that icon is not
			// drawn.
			g.drawImage(gpsIcon, x + recordImage.getWidth() + 2, y, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Calculate the energy burned during the route for the current activity
	 * @return The highest value computed so far, rounded to two decimals
	 */
	public final double computeBurn() {
		double burn = 0.0;
		double MET = 0;
		double threshold = 0;
		double sensitivity = 0;
		/* Get current activity */
		if (!app.activity.equals("")) {
			if (app.activity.equals("Hiking")) {
				MET = 5.0;
				threshold = 4.0;
				sensitivity = 1.5;
			} else if (app.activity.equals("Mountainbiking")) {
				MET = 8.3;
				threshold = 12.0;
				sensitivity = 0.5;
			} else if (app.activity.equals("Cycling")) {
				MET = 7.0;
				threshold = 20.0;
				sensitivity = 0.3;
			} else if (app.activity.equals("Walking")) {
				MET = 5.0;
				threshold = 7.0;
				sensitivity = 0.9;
			} else if (app.activity.equals("Running")) {
				MET = 10.0;
				threshold = 12.0;
				sensitivity = 0.5;
			} else if (app.activity.equals("Cross-Country Skiing")) {
				MET = 7.5;
				threshold = 12.0;
				sensitivity = 0.5;
			} else if (app.activity.equals("Alpine Skiing")) {
				MET = 4.0;
				threshold = 15.0;
				sensitivity = 0.3;
			} else if (app.activity.equals("Snowmobile")) {
				MET = 3.0;
				threshold = 50.0;
				sensitivity = 0.1;
			} else if (app.activity.equals("Ski Touring")) {
				MET = 7.0;
				threshold = 4.0;
				sensitivity = 0.3;
			}
		}
		if (MET != 0 && app.bodyWeight != 0) {
			// burn = MET + (average speed - threshold) * sensitivity, multiplied by minutes since
			// the start, by the moving share and by body weight. Example for hiking at 6 km/h, 60
			// min, 50% moving and 70 kg: (5 + 2 * 1.5) * 60 * 0.5 * 70 = 16800.
			burn = MET + ((app.recordingRoute != null ? app.recordingRoute.averageSpeed() : app.currentRoute.averageSpeed()) - threshold) * sensitivity;
			burn = burn * ((System.currentTimeMillis() - routeStartTime) / 60000.0) * (movingPercent / 100.0) * app.bodyWeight;
		}
		/* Store the highest value */
		if (burn > maxBurn) {
			maxBurn = burn;
		}
		return roundTo(maxBurn, 2);
	}

	/**
	 * Draw the compass needle
	 * @param g Specifies the graphics object to be used for drawing
	 * @param xc The x coordinate of the center
	 * @param yc The y coordinate of the center
	 * @param radius The length of the needle
	 * @param radian The direction of the needle.
	 */
	private static void drawNeedle(Graphics g, int xc, int yc, int radius, double radian) {
		/* Calculate the endpoints of the needle. */
		int dx = (int) (radius * Math.sin(radian));
		int dy = (int) (radius * Math.cos(radian));
		g.translate(0, 0);
		int x0 = xc - dx;
		int y0 = yc - dy;
		// The side points sit at a third of the needle length, at right angles to it, giving two
		// triangles that meet there.
		int x1 = xc - dy / 3;
		int y1 = yc + dx / 3;
		int x2 = xc + dx;
		int y2 = yc + dy;
		int x3 = xc + dy / 3;
		int y3 = yc - dx / 3;
		/* Red and black half of the needle */
		g.setColor(0xFF0000);
		g.fillTriangle(x0, y0, x1, y1, x3, y3);
		g.setColor(0x000000);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
		g.translate(0, 0);
	}

	/**
	 * Draw a triangle arrow
	 * @param g Specifies the graphics object to be used for drawing
	 * @param angle The direction of the triangle in degrees.
	 * @param length The distance between the start point and the arrow
	 * @param Ax The x value of the start point
	 * @param Ay The y value of the start point
	 * @param K Position of the arrow base relative to the length
	 * @param Kb Size of the arrow relative to the length
	 * @param fillColor The fill color
	 * @param outlineColor The outline color
	 * 
	 */
	private static void drawTriangleArrow(Graphics g, double angle, int length, float Ax, float Ay, float K, float Kb,
			int fillColor, int outlineColor) {
		// The angle is rotated by -90 so that 0 degrees points up on screen. It is then converted
		// to radians.
		double angleOrtho = angle - 90;
		if (angleOrtho < 0.0)
			angleOrtho += 360.0;
		angleOrtho = (angleOrtho / 180.0) * Math.PI;
		float Bx = Ax + (float) (Math.cos(angleOrtho) * length);
		float By = Ay + (float) (Math.sin(angleOrtho) * length);
		float Cx = Ax + K * (Bx - Ax);
		float Cy = Ay + K * (By - Ay);
		float Nx = Kb * (Bx - Ax);
		float Ny = Kb * (By - Ay);
		float Dx = Cx + 0.4f * Ny;
		float Dy = Cy - 0.4f * Nx;
		float Ex = Cx - 0.4f * Ny;
		float Ey = Cy + 0.4f * Nx;
		float Fx = Cx + Nx;
		float Fy = Cy + Ny;
		g.setColor(fillColor);
		g.fillTriangle((int) Fx, (int) Fy, (int) Dx, (int) Dy, (int) Ex, (int) Ey);
		g.setColor(outlineColor);
		/* Draw the outline */
		g.drawLine((int) Fx, (int) Fy, (int) Dx, (int) Dy);
		g.drawLine((int) Dx, (int) Dy, (int) Ex, (int) Ey);
		g.drawLine((int) Ex, (int) Ey, (int) Fx, (int) Fy);
	}

    /** 
     * Draw a marker at the given distance and direction from a point
     * @param g Specifies the graphics object to be used for drawing
	 * @param x The x coordinate of the center
	 * @param y The y coordinate of the center
	 * @param length The distance between the center and the marker
	 * @param angle The direction in radians
	 * @param marker The marker; if not 0 the arrow matching the angle is used
	 */
	private void drawDirectionArrow(Graphics g, int x, int y, int length, double angle, int marker) {
		if (marker != 0) {
			boolean negative = false;
			if (angle < 0.0)
				negative = true;
			angle = Math.abs(angle);
			// The absolute angle is mapped to one of eight 45-degree sectors, each bounded at 22.5
			// degrees (0.3927 rad). Sectors map to markers 8..15, and 8 covers both ends of the
			// circle.
			if (angle >= 0 && angle < 0.3927 || angle <= 6.2832 && angle >= 5.8905) {
				marker = 8;
			}
			if (angle >= 0.3927 && angle < 1.1781) {
				marker = 15;
			}
			if (angle >= 1.1781 && angle < 1.9635) {
				marker = 14;
			}
			if (angle >= 1.9635 && angle < 2.7489) {
				marker = 13;
			}
			if (angle >= 2.7489 && angle < 3.5343) {
				marker = 12;
			}
			if (angle >= 3.5343 && angle < 4.3197) {
				marker = 11;
			}
			if (angle >= 4.3197 && angle < 5.1051) {
				marker = 10;
			}
			if (angle >= 5.1051 && angle < 5.8905) {
				marker = 9;
			}
			if (negative) {
				angle = -1.0 * angle;
			}
		}
		g.translate(0, 0);
		drawMarker(g, x - (int) (Math.sin(angle) * length), y - (int) (Math.cos(angle) * length), marker);
		g.translate(0, 0);
	}

	/**
	 * Release the direction icons, they are loaded again when needed
	 */
	public final void resetIcons() {
		indicatorBgImage = null;
		arrow315Image = null;
		arrow270Image = null;
		arrow225Image = null;
		arrow180Image = null;
		arrow135Image = null;
		arrow90Image = null;
		arrow45Image = null;
		arrow0Image = null;
	}

	/**
	 * Draw the route indicator with the direction and distance to the next waypoint
	 * @param g Specifies the graphics object to be used for drawing
	 * @param route The route being followed
	 */
	private void drawRouteIndicator(Graphics g,Route route) {

		/* Draw the base */
		try {
			if(indicatorBgImage == null || lastOffTrack != this.mapView.offTrack){
				 lastOffTrack = this.mapView.offTrack;
				 if(lastOffTrack > 0){
					 indicatorBgImage = Image.createImage("/icons/off_bg.png");
				 } else {
					 indicatorBgImage = Image.createImage("/icons/on_bg.png");	
				 }
			}
			g.drawImage(indicatorBgImage, width - 45, height - 70, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
			logError(" indicator " + e.toString());
		}
		int circleSize = 40;
		float circleKB = 0.5f;
		float circleK = 0.5f;
		int fillColor = 0xE6E6E6;
		int outlineColor = 0;
		/* Check if we are recording a pre-defined route */
		if (app.recording && route != null && route.predefined) {
			/* Nearest waypoint */
			if (heading != -10000) {
				try {
					if (this.mapView.offTrack > 0) {
						if (this.mapView.offTrackPoint != null) {
							drawTriangleArrow(g, bearingTo(this.mapView.offTrackPoint.lat, this.mapView.offTrackPoint.lon) - heading,
									circleSize, width - 45, height - 70, circleK, circleKB, fillColor, outlineColor);
						}
					} else {
						drawTriangleArrow(g, bearingTo(route.current().lat, route.current()
								.lon)
								- heading, circleSize, width - 45, height - 70, circleK, circleKB,
								fillColor, outlineColor);
					}
				} catch (Exception e) {
					logError(" indnextwp " + e.toString());
				}
			}
			g.setFont(AppCore.smallFont);
			g.setColor(255, 255, 255);
			if (this.mapView.offTrack > 0) {
				g.drawString("Route", width - 45, height - 73, Graphics.BASELINE | Graphics.HCENTER);
				if (gpsStatus > 1) {
					g.drawString(this.mapView.distanceText, width - 45, height - 71, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("-", width - 45, height - 71, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			g.drawString("Destination", width - 45, height - 73, Graphics.BASELINE | Graphics.HCENTER);
			if (gpsStatus > 1) {
				g.drawString(this.mapView.distanceToGo, width - 45, height - 71, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("-", width - 45, height - 71, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		g.setFont(AppCore.smallFont);
		g.setColor(255, 255, 255);
		g.drawString("No", width - 45, height - 83, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("Route", width - 45, height - 81, Graphics.TOP | Graphics.HCENTER);
		g.drawString("loaded!", width - 45, height - 81 + AppCore.smallFont.getHeight(),
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw the compass
	 * @param g Specifies the graphics object to be used for drawing
	 */
	private void drawCompass(Graphics g) {
		try {
			if (compassImage == null) {
				compassImage = Image.createImage( "/icons/compass.png");
			}
			g.drawImage(compassImage, 45, height - 70, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
			logError(" compass " + e.toString());
		}

		/* Draw the needle and the north marker */
		if (heading != -10000) {
			drawNeedle(g, 45, height - 70, 20, Math.toRadians(heading));
			drawDirectionArrow(g, 45, height - 70, 30, Math.toRadians(heading), 0);
		}
	}

	/**
	 * Bearing from the GPS position to a point
	 * @param lat The latitude of the point
	 * @param lon The longitude of the point
	 * @return The bearing in degrees from 0 to 360
	 */
	private double bearingTo(double lat, double lon) {
		double result = 0.0;
		double dLat = lat - gpsLat;
		double dLon = lon - gpsLon;
		/* Convert to degrees */
		result = GeoMath.atan2(dLon, dLat) * 180.0 / Math.PI;
		if (result < 0.0)
			result = 360 + result;
		return result;
	}

	/** 
	 * Build the menu item for the specefic menu
	 * @param menuId Define what menu was clicked
	 * @param items Vector to store the menu items in
     */
	private void buildMenuItems(int menuId, Vector items) {
		items.removeAllElements();
		menuScrollTop = 0;

		if (menuId == 5) {
			items.addElement("Current Weather");
			if(app.activeEdition || app.standaloneMode){
				items.addElement("Favourites");	
			}
			items.addElement("Settings");
			items.addElement("Help");
			items.addElement("Info");
			
			if(app.standaloneMode){
				items.addElement("Exit");
				items.addElement("Close Options");
			}
		} else if (menuId == 3) {
			if (app.zoomLevel > 0) {
				items.addElement("Zoom + (5)");
			}
			if (app.zoomLevel < 3) {
				items.addElement("Zoom - (0)");
			}
			if(!app.activeEdition){
			items.addElement("Select Map");	
			}
			
			items.addElement(app.mapType == 1 ?  "Use Terrain Maps":"Use Street Maps"); 
				if(app.mapType == 0){
			items.addElement("Map Info");
			}
			items.addElement("View mode (#)");
			items.addElement("Full screen");
			items.addElement("Legend");
		} else if (menuId == 4) {
			if(centerLon != 0.0){
				items.addElement("Add to Favourites");
				
				if(app.currentRoute == null && gpsStatus > 1 && !followGps){
					items.addElement("Take me to");
				}
				
				items.addElement("Compass: "+(!compassShown ? "Off" : "On"));
				items.addElement("Direction: "+(!directionShown ? "Off" : "On"));
				items.addElement("Send Coordinate");
				items.addElement("Enter Coordinates");
				items.addElement("Current Weather");
			}	
		} else if (menuId == 1) {
			items.addElement("Mountain rescue");
		} else {
			if (!app.server.connected) {
				items.addElement("Connect to server");
			}
			if (gpsStatus == 0) {
				items.addElement("Connect to GPS   ");
			}
			/*
			 * Check if we have a POI to display for menu id 0
			 */
			if (menuId == 0 && this.poiFocused) {
				if (this.selectedPoi != null && this.selectedPoi.category.startsWith("st_")) {
					items.addElement("Startpoint Details");
				} else {
					items.addElement("POI Details");
				}
			}
			// Check if we should allow setting start and points
			if (app.currentRoute != null && menuId == 0) {
				if (!app.currentRoute.predefined) {
					if (!routePaused) {
					    if (app.currentRoute.pointCount() > 0) {
							if (this.poiFocused) {
								items.addElement("Use POI as Waypoint");
							}
							items.addElement("As Waypoint (1)");
	
							items.addElement("Remove last Waypoint");
							items.addElement("As Destination");
						}
						if (app.currentRoute.pointCount() == 0) {
							items.addElement("As Start");
						}
					}
					if (!app.recording) {
						if (this.gpsStatus > 1) {
							items.addElement("Set Waypoints automatically");
						}
						items.addElement("Cancel route");
					}

				} else {
					if (!app.recording) {
						// Show start options if the recording hasn't started
						if (this.gpsStatus > 1) {
							items.addElement("Start now!");
						}
						items.addElement("Reverse route");
					}
	
				}
				
				if (app.recording) {
					if(app.activeEdition){
					    if (routePaused){
					  	    items.addElement("Resume Route");	
					    } else {
					  	    items.addElement("Pause Route");	 
					    }
					}
					if(!routePaused){
						items.addElement("Stop route");
						if (app.currentRoute != null) {
							if (app.currentRoute.predefined && !app.routeLeft) {
								items.addElement("Leave Route");
							}
						}
					}
				}
			} else {
				/* Only support single recording */
				if (!app.recording) {
					items.addElement("Record");
				}
				if (menuId == 0) {
					items.addElement("Search here");
				}
			} 
			// Check if we should present an option to end recording
			if (app.currentRoute != null && menuId == 2 && app.recording) {
				if(app.activeEdition){
				    if (routePaused){
				  	    items.addElement("Resume Route");	
				    } else {
				  	    items.addElement("Pause Route");	 
				    }
				}
				if(!routePaused){
					items.addElement("Stop route");
					if (app.currentRoute != null) {
						if (app.currentRoute.predefined && !app.routeLeft) {
							items.addElement("Leave Route");
						}
					}
				}
			} 
			// Check if we shall present a sent as e-mail option
			if (app.currentRoute != null && !app.recording) {
				if (app.currentRoute.predefined) {
					items.addElement("Route detail");
					items.addElement("Cancel route");
					if(app.currentRoute.sourceType == 2){
						items.addElement("Send as e-mail");
						items.addElement("Save route");
					} else if (app.recordingRoute != null && !app.recording && app.recordingRoute.predefined) {
						items.addElement("Send as e-mail");
						items.addElement("Save route");
					}
				}
			}
			if (!followGps && this.gpsStatus > 1) {
				items.addElement("Follow GPS (9)");
			}
			if (menuId == 0) {
				items.addElement("Map...");
				items.addElement("Location...");
				items.addElement("Report event");
			}
			if (menuId == 2) {
				// Give the user an option to disable/enable AutoScroll
				items.addElement("AutoScroll: " + (!app.autoScroll ? "Off" : "On"));
			}
			items.addElement("Help");
			if(app.standaloneMode){
				items.addElement("Back");
				items.addElement("Close Options");
			}
		}
	}

	/**
	 * Build the menu bar image for the current state
	 */
	private void buildMenuBar() {
		try {
			menuBarImage = Image.createImage(width, AppCore.centerKeyMenuImage.getHeight());
			Graphics g = menuBarImage.getGraphics();
			g.setFont(AppCore.smallFont);
			g.drawImage(AppCore.softKeyBar, width / 2, menuBarImage.getHeight() - AppCore.softKeyBar.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			/* Draw text over image */
			g.setColor(0, 0, 0);
			boolean override = false;
			/* No soft key icons while the keypad is locked */
			if(this.keypadLocked) {
				override = true;
			}
			if (starPressed && keypadLocked) {
				g.drawString("Release", 12, menuBarImage.getHeight() - 23, Graphics.TOP | Graphics.LEFT);
				override = true;
			} else if (starPressed && !keypadLocked) {
				g.drawString("Lock", 12, menuBarImage.getHeight() - 23, Graphics.TOP | Graphics.LEFT);
				override = true;
			} else if (menuOpen) {
				g.drawImage(AppCore.rightKeyImage, width, menuBarImage.getHeight() - AppCore.rightKeyImage.getHeight() / 2, Graphics.RIGHT
						| Graphics.VCENTER);
				g.drawImage(AppCore.leftKeyMenuImage, 0, menuBarImage.getHeight() - AppCore.leftKeyMenuImage.getHeight() / 2, Graphics.LEFT
						| Graphics.VCENTER);
				g.drawImage(AppCore.centerKeyMenuImage, width / 2, menuBarImage.getHeight() - AppCore.centerKeyMenuImage.getHeight() / 2, Graphics.HCENTER
						| Graphics.VCENTER);
				override = true;
			}
			if (override) {
				return;
			}
			g.drawImage(AppCore.rightKeyImage, width, menuBarImage.getHeight() - AppCore.rightKeyImage.getHeight() / 2, Graphics.RIGHT
					| Graphics.VCENTER);
			g.drawImage(AppCore.leftKeyImage, 0, menuBarImage.getHeight() - AppCore.leftKeyImage.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
			g.drawImage(AppCore.centerKeyImage, width / 2, menuBarImage.getHeight() - AppCore.centerKeyImage.getHeight() / 2, Graphics.HCENTER
					| Graphics.VCENTER);
		} catch (Exception e) {
			logError(" createM " + e.toString());
		}
	}

	/**
	 * Draw the menu bar and the copyright line
	 * @param g Specifies the graphics object to be used for drawing
	 */
	private void drawMenuBar(Graphics g) {
		if (menuBarImage != null) {
			if (menuBarDirty) {
				buildMenuBar();
				menuBarDirty = false;
			}
			g.drawImage(menuBarImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(0, 0, 0);
			g.setFont(AppCore.tinyFont);
			if(app.mapType == 1){
				g.drawString("\u00a9 Pathgate, Tele Atlas", 1, height - menuBarImage.getHeight() - 1, Graphics.BOTTOM
						| Graphics.LEFT);
			} else if(!app.activeEdition){
				g.drawImage(copyrightImage, 1, height - menuBarImage.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);	
			} else {
				if(app.currentMap != null){
					g.drawString(app.currentMap.label, 1, height - menuBarImage.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
	}

    /**
     * Format the date as day and month
     * @param d The date object to convert
     * @return Formated date as 01.10.
     */
	public static String formatDate(Date d){		
		calendar.setTime(d);
		// Calendar.MONTH is zero based, hence the + 1. The calendar is shared and static, so
		// concurrent calls would overwrite each other.
		return padTwo(calendar.get( Calendar.DATE )) + "." + padTwo(calendar.get( Calendar.MONTH ) + 1) + ".";
	}
	
	/**
	 * Format the time of a date
	 * @param d The date object to convert
	 * @return Formated time as 10:32
	 */
	public static String formatTime(Date d){		
		calendar.setTime( d );
		return padTwo(calendar.get( Calendar.HOUR_OF_DAY )) + ":" + padTwo(calendar.get( Calendar.MINUTE ));
	}
	
	/**
	 * Format the time between two time stamps as hours and minutes
	 * @param start Start time in milliseconds
	 * @param end End time in milliseconds
	 * @return Formated hour difference as 01:30
	 */
	public static String formatElapsedHours(long start,long end){
		double interval = 0.0;
		if(start > 0 && end > start){
			/* Convert to hours */
			interval = (end - start) / (3600.0 * 1000);
		}

		int elapsedHours = (int) Math.floor(interval);
		// Example: 1.5 hours gives 01:30. Inputs that are zero or reversed give 00:00.
		int elapsedMinutes = (int) Math.floor((interval-elapsedHours)*(double)60);
		return padTwo(elapsedHours) + ":"
				+ padTwo(elapsedMinutes);
	}
	
	
	/**
	 * Format the time between two time stamps as minutes and seconds
	 * @param start Start time in milliseconds
	 * @param end End time in milliseconds
	 * @return Formated minute difference as 01:30
	 */
	public static String formatElapsedMinutes(long start,long end){
		double interval = 0.0;
		if(start > 0){
			interval = end - start;
		}
		// Example: 90000 ms gives 01:30. Unlike the hours version, it does not check for end < start.
		int elapsedMinutes = (int) Math.floor(interval / (60f * 1000f));
		int elapsedSeconds = (int) Math.floor((interval / (60f * 1000f)-elapsedMinutes)*(double)60);
		return padTwo(elapsedMinutes) + ":"
				+ padTwo(elapsedSeconds);
	}
	
	/**
	 * Returns the number with a leading 0 on all values less than 10
	 * @param value The value to convert
	 * @return Returns the number with a leading 0, example 7 -> 07
	 */
	public static String padTwo(int value){
		// Negative values also get a leading 0. Example: -3 becomes "0-3".
		if(value < 10){
			return "0" + value;
		}
		return value + "";
	}
	
	/**
	 * Cuts the value to the number of decimals specified
	 * @param value The value to round
	 * @param digits The number of digits to use
	 * @return Returns the rounded value
	 */
	public static double roundTo(double value, int digits) {
		double base = 1;
		if (digits != 0) {
			for (int i = 1; i <= digits; i++) {
				base = base * 10;
			} 
		} else {
			base = 1;
		}
		// This truncates rather than rounds. Example: 2.349 with 2 digits gives 2.34, and -1.5
		// with 0 digits gives -1.
		double result = (int) (value * base) / base;
		/* Return as integer */
		if (digits == 0) {
			return (int) result;
		} else {
			return result;
		}
	}
	
	/**
	 * Force the decimal symbol
	 * @param value The value to convert
	 * @return Returns the string with comma as decimal symbol
	 */
	public static String formatDouble(double value) {
		String text = String.valueOf(value);
		// Uses a comma as the decimal separator in outgoing coordinate messages.
		text = text.replace('.', ',');
		return text;
	}
	
	/**
	 * This method is called whenever there is a new gps location.
	 * Updates speed, heading and altitude from the fix.
	 * @param fix The new fix
	 */
	public final void onLocationFix(GpsFix fix) {

		try {
			if (fix.quality > 0 && !skipNextFix) {
				lastFixTime = System.currentTimeMillis();
				this.lastFix = fix;
				speedOldest = speedPrevious;
				speedPrevious = speedLatest;
				speedLatest = fix.speed;
				/* Reject the speed if it jumped by more than 40% */
				if (speedLatest - (rejectedSpeed != -1.0 ? rejectedSpeed : speedPrevious) > speedLatest / 10.0 * 4.0) {
					rejectedSpeed = speedLatest;
				} else {
					rejectedSpeed = -1.0;
					/* Weighted average of the last three speeds */
					speed = (int) (speedLatest * 0.5 + speedPrevious * 0.3 + speedOldest * 0.2);
					if (speed  > maxSpeed) {
						maxSpeed = speed;
					}
				}
				/* Only use the heading while moving */
				if (rejectedSpeed == -1.0 && speedLatest >= 2.5 && !Double.isNaN(fix.heading) && fix.heading != -1.0 && !headingUnstable) {
					olderHeading = previousHeading;
					previousHeading = latestHeading;
					latestHeading = (int) fix.heading;
					heading = averageAngle(latestHeading, previousHeading, olderHeading);
				} else {
					heading = -10000;
					if (!headingUnstable) {
						headingUnstable = true;
					} else {
						if (speedLatest >= 2.5 && !Double.isNaN(fix.heading) && fix.heading != -1.0) {
							headingUnstable = false;
						}
					}
				}
				
				altitudePrevious  = altitudeLatest;
				altitudeLatest = fix.altitude;
				
				/* We got our first value */
				if (altitudeAverage == 0.0) {
					altitudeAverage = altitudeLatest;
				}
				/* Average value */
				altitudeAverage = (altitudeAverage + altitudeLatest + altitudePrevious) / 3.0;
				altitude = (int) altitudeAverage;
				if (altitude > maxAltitude) {
					maxAltitude = altitude;
				}
				// A minimum of 0 counts as unset, so the first altitude always becomes the
				// minimum.
				if (this.minAltitude == 0 || altitude < this.minAltitude) {
					this.minAltitude = altitude;
				}
				satellites = fix.satellites;
			} else if (!skipNextFix) {
				skipNextFix = true;
			} else if (fix.quality > 0) {
				skipNextFix = false;
			}
			/* Update the GPS status once after the first fix */
			if (this.mapView.fixReceived) {
				return;
			}
			updateGpsStatus();
			this.mapView.fixReceived = true;
		} catch (Exception e) {
			logError(" newR " + e.toString());
		}
	}
	
	/**
	 * Compute the average of three headings, handling the wrap around at 360 degrees.
	 * @param latest The latest heading
	 * @param previous The previous heading
	 * @param oldest The oldest heading
	 * @return The average heading
	 */
	private static int averageAngle(int latest, int previous, int oldest) {
		int max = 0;
		int min = 0;
		int med = 0;
		/* find max and min */
		if (latest > previous) {
			if (latest > oldest) {
				max = latest;
				min = Math.min(previous, oldest);
				med = Math.max(previous, oldest);
			} else {
				max = oldest;
				min = Math.min(latest, previous);
				med = Math.max(latest, previous);
			}
		} else {
			if (previous > oldest) {
				max = previous;
				min = Math.min(latest, oldest);
				med = Math.max(latest, oldest);
			} else {
				max = oldest;
				min = Math.min(latest, previous);
				med = Math.max(latest, previous);
			}
		}
		// Headings more than 180 degrees away from the minimum are moved down by 360 so the
		// average does not cross the wrap. Example: 350, 10 and 20 become -10, 10 and 20, giving
		// 20 / 3 = 6.
		if (max - min > 180)
			max -= 360;
		if (med - min > 180)
			med -= 360;
		int result = (max + med + min) / 3;
		// Brings a negative average back into 0..359. Example: 350, 355 and 5 become -10, -5 and
		// 5, giving -3, which becomes 357.
		if (result < 0)
			result += 360;
		return result;
	}
	/**
	 * Start the rendering thread, it runs until another thread is started or it is stopped
	 */
	public final void startRenderThread() {
		renderThread = new Thread() {
			public final void run() {
				// The thread runs only while it is still the registered render thread. Starting a
				// new thread or setting the field to null ends the old loop after its current
				// sleep.
				while (MapCanvas.getRenderThread() == Thread.currentThread()) {
					try {
						MapCanvas.getDisplayOf(MapCanvas.this).repaint();
						/* Keep the backlight on if enabled */
						if ( MapCanvas.this.backlightActive &&  MapCanvas.getBacklightController() != null) {
							 MapCanvas.getBacklightController().pulseBacklight();
						}
						// The loop repaints about every 110 ms. The blink counters and the held
						// key acceleration in paint run at this rate.
						sleep(110L);
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		};
		renderThread.start();
	}
	
	/** Stops the rendering thread */
	public static void stopRenderThread(){
		renderThread = null;
	}
	
	/** */
	public static Thread getRenderThread(){
		return renderThread;
	}
	
	/** */
	public static MainCanvas getDisplayOf(MapCanvas map){
		return map.canvas;
	} 
	
	/** */
	public static BacklightController getBacklightController(){
		return backlightController;
	}
}
