/*
 * Keeps a grid of map tiles around the current position, filled from AppCore.tileCache or
 * requested through midlet.server, and runs route guidance on a background loop. setScreenSize and
 * then allocateTiles build the grid of placeholders, and setCenter or reloadAt places the centre
 * tile; computeOffsets and placeTile give every slot its coordinates, and recenterOn turns a
 * position into the screen offset in mapCanvas.mapX/mapY. Tiles that arrive through addTile wait
 * in tileQueue until run hands them to setTile on the loop thread. When the offset leaves a gap on
 * screen, the shift methods roll the grid one row or column and loadVisibleTiles fills the empty
 * slots. The tiles array is locked while slots are placed or moved, and loadPending allows only
 * one network tile request at a time.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import evvivex.data.POI;

/**
 * The map behind MapCanvas: the grid of tiles around the centre, loaded from the tile cache or the
 * server, and the guidance along a route (track points, off-track check and its sound, arrival).
 */
public final class MapView implements Runnable, PlayerListener {

	/**
	 * The loop in run keeps going while the running thread is this one; stop clears it so the loop
	 * ends after its current pass.
	 */
	private Thread thread;
	private AppCore midlet;
	private MapCanvas mapCanvas;
	/**
	 * Row-major: the slot at row r, column c is index r * columns + c, so tiles[0] is the top-left
	 * slot and the last slot is the bottom-right.
	 */
	private MapTile[] tiles = null;

	/**
	 * Used only inside markRouteTiles and set back to null at its end.
	 */
	private Route track = null;
	private Graphics graphics;
	/**
	 * offTrack as of the last updateOffTrack; when the two differ, the route target may move
	 * forward and the icons are reset.
	 */
	private short lastOffTrack = 0;
	
	/**
	 * Screen width in whole tiles plus 2.
	 */
	public int columns = 0;
	private int rows = 0;
	private int tileSize = 0; //In pixels
	
	private int screenWidth = 0; //In pixels
	private int screenHeight = 0; //In pixels
	/**
	 * Middle column of the second row: with 4 columns it is 4 / 2 + 4 = 6, that is row 1, column
	 * 2.
	 */
	private int centerIndex = 0;
	private int tileCenterX = 0;
	private int tileCenterY = 0;
	private int tileCount = 0;
	private int centerCol = 0;
	private int centerRow = 0;
	/**
	 * Counts the 100 ms passes of run from 1 to 600; the periodic jobs key off its remainders.
	 */
	private int frame = 1;
	
	/**
	 * 0 below 70 m from the route, 1 above 100 m, 2 above 250 m; between 70 and 100 m the earlier
	 * level is kept.
	 */
	public short offTrack = 0;
	/**
	 * Static, so every instance draws from one counter; each placeholder gets a new id, which a
	 * server reply uses to find its slot.
	 */
	private static int nextTileId = 0;
	
	//Tile boundaries
	public double latPerPixel = 0.0d;
	/**
	 * Degrees per screen pixel; zero means not yet known, and setTile then derives it from the
	 * first tile it accepts.
	 */
	public double lonPerPixel = 0.0d;
	/**
	 * One tile's extent in degrees, always the per-pixel value times tileSize.
	 */
	private double tileLonSpan = 0.0d;
	private double tileLatSpan = 0.0d;
	
	/**
	 * Copy of the centre tile's top-left corner; placeTile measures every other slot from it, so
	 * it is refreshed before each layout.
	 */
	private double centerTopLat = 0.0d;
	private double centerLeftLon = 0.0d;

	/**
	 * Bounding box kept by updateBounds. A zero min means unset, and a zero maxLat and maxLon are
	 * read by refreshPois as a signal to recenter.
	 */
	private double minLat = 0.0d;
	private double minLon = 0.0d;
	private double maxLat = 0.0d;
	private double maxLon = 0.0d;
	/**
	 * Zero means no heading has been seen yet.
	 */
	private double lastHeading = 0.0d;
	/**
	 * Working values of updateNearest: minDistance is the best distance in metres so far in one
	 * updateOffTrack call, distanceM the latest one.
	 */
	private double minDistance = 0.0d;
	private double distanceM = 0.0d;

	/**
	 * Set by playSound and cleared by stopSound; the loop checks it before starting the
	 * end-of-turn sound.
	 */
	private boolean soundPlaying = false;
	/**
	 * When set, the loop stops the sound at the next eight-frame step and clears the flag.
	 */
	private boolean stopSoundPending = false;
	/**
	 * While set and no sound is playing, the loop starts the end-of-turn sound at each 30-frame
	 * step.
	 */
	private boolean turnEndPending = false;
	private boolean nearWaypoint = false;
	/**
	 * Set by setTile; the loop then runs loadVisibleTiles on its own thread and clears it.
	 */
	private boolean needsRefresh = false;

	public boolean initializing = true;
	public boolean fixReceived = false;
	public boolean suspended = false;
	/**
	 * True from a network tile request until the next tile goes through setTile; loadVisibleTiles
	 * sends nothing more while it is set.
	 */
	public boolean loadPending = false;
	/**
	 * Taken over into turnEndPending at the next eight-frame step.
	 */
	public boolean turnEndRequested = false;
	public boolean initialized = false;

	/**
	 * Distance from the route for display, in feet or metres; "-" while on track or after an
	 * error.
	 */
	public String distanceText = "-";
	public String distanceToGo = "-";

	private MapTile pendingTile = null;
	public POI[] pois = null;
	
	/**
	 * Used only while off track: every two seconds it gets the GPS position and the route points,
	 * and updateOffTrack asks it for the nearest point index.
	 */
	private WaypointFilter waypointFilter = new WaypointFilter();

	/**
	 * Time in ms after which the next track point is due; 0 means due at once.
	 */
	private long nextTrackPointTime = 0L;
	private InputStream soundStream;
	private Player player;
	private VolumeControl volume;
	
	private Vector routePoints;
	/**
	 * Queue of arrived tiles: addTile appends, and run processes one per pass from the front.
	 */
	private Vector tileQueue = new Vector(9, 3);

	/**
	 * The route point that updateOffTrack last found nearest to the position.
	 */
	public Sample offTrackPoint;
	/**
	 * Nearest points found by updateNearest on the current segment (mode 1), the segment after the
	 * nearest point (mode 2) and the segment before it (mode 3).
	 */
	private Sample nearestOnRoute;
	private Sample nearestAhead;
	private Sample nearestBehind;


	/**
	 * Keeps references only; setScreenSize and allocateTiles must run before any method that reads
	 * tiles.
	 */
	public MapView(AppCore midlet, MapCanvas mapCanvas) {
		this.midlet = midlet;
		this.mapCanvas = mapCanvas;
	}

	public final void setScreenSize(int width, int height) {
		this.screenWidth = width;
		this.screenHeight = height;
	}

	/**
	 * Each pass takes at most one queued tile, then runs the jobs whose period divides frame: 150
	 * (15 s) stops the sound and checks server timeouts, 120 (12 s) restores the last position and
	 * retries stuck tiles, 100 (10 s) checks the heading, 30 (3 s) the end-of-turn sound and
	 * statistics, 20 (2 s) track points and distance to go, 10 and 8 redraw and destination
	 * checks; startup stages and refreshes run on every pass. Each job has its own try, so a
	 * failing job does not stop the ones after it.
	 */
	public final void run() {

		// Runs every 100 ms; the frame counter schedules the periodic jobs
		while (Thread.currentThread() == this.thread) {
			
			try {
				// The element is removed only after setTile returns, so a burst of arrivals drains
				// at one tile per 100 ms.
				if (tileQueue.size() > 0) {
					this.setTile((MapTile) this.tileQueue.elementAt(0));
					this.tileQueue.removeElementAt(0);
				}

				try {
					// 600 is a multiple of 150, 120, 100, 30, 20, 10 and 8, so wrapping back to 1
					// keeps every job on its period.
					if (this.frame > 600) {
						this.frame = 1;
					}
				} catch (Exception e) {
					MapCanvas.logError(" 60: " + e.toString());
				}

				try {
					if (this.frame % 150 == 0) {
						if (this.soundPlaying) {
							this.stopSound();
						}

						this.midlet.server.checkTimeouts();
					}
				} catch (Exception e) {
					MapCanvas.logError(" 15: " + e.toString());
				}

				try {
					if (this.frame % 120 == 0) {
						// && binds tighter than ||: the position is restored when there is no
						// centre yet and the app is online, and either an external GPS has a fix
						// with gpsStatus above 1, or gpsStatus is 1.
						if (this.mapCanvas.centerLat == 0.0D && this.midlet.online 
								&& (!this.midlet.gpsUrl.equals("") 
								&& this.fixReceived 
								&& this.mapCanvas.gpsStatus > 1 
								|| this.mapCanvas.gpsStatus == 1)) {
							this.mapCanvas.restoreLastPosition();
						}
							
						// Stuck tiles are retried only after startup has finished.
						if (!this.initializing) {
							this.retryStuckTiles();
						}
					}
				} catch (Exception e) {
					MapCanvas.logError(" 12: " + e.toString());
				}

				try {
					if (this.frame % 100 == 0 && this.midlet.recording) {
						this.checkHeadingChange();
					}
				} catch (Exception e) {
					MapCanvas.logError(" 10: " + e.toString());
				}

				if (this.frame % 30 == 0) {
					if (this.turnEndPending && !this.soundPlaying) {
						this.playSound(1, "endofturn");
					}

					if (this.midlet.dirtyMap) {
						this.mapCanvas.statsPanel.renderStats();
					}

					if (this.midlet.autoScroll) {
						this.mapCanvas.statsPanel.scrollPage();
					}
				}

				try {
					if (this.frame % 20 == 0) {
						// Runs when no tile load is in progress (positionSet false), points are
						// loaded and the map is not being moved by keys.
						if (!this.mapCanvas.positionSet && this.midlet.pointsLoaded && !this.mapCanvas.keyScrolling) 
						{
							AppCore.tileCache.setActive(false);
						}

						if (this.midlet.online && !this.initializing) 
						{
							this.midlet.canvas.updateGpsStatus();
						}

						// With speed 0 the due time is not moved, so a point is tried every two
						// seconds; the 200 m check in addTrackPoint still filters them.
						if (this.nextTrackPointTime < System.currentTimeMillis() || this.nextTrackPointTime == 0L) 
						{
							this.addTrackPoint(true);
							if (this.mapCanvas.speed > 0) 
							{
								// The next track point is due after travelling 100 m at the current speed.
								// For example, 36 km/h is 10 m/s, giving 10 000 ms.
								this.nextTrackPointTime = System.currentTimeMillis()
										+ (long) (100.0D / (this.mapCanvas.speed / 3.6D) * 1000.0D);
							}
						}

						if (this.midlet.recording) 
						{
							// The distance to go is shown only for a predefined route that has not
							// been finished, and only once a GPS latitude exists.
							if (this.midlet.currentRoute != null && this.midlet.currentRoute.predefined
									&& !this.midlet.destinationReached && this.mapCanvas.gpsLat != 0.0D) 
							{
								try 
								{	
									this.distanceToGo = (int) this.midlet.currentRoute
											.getDistanceAhead(this.midlet.imperialUnits,
													this.mapCanvas.gpsLat,
													this.mapCanvas.gpsLon)
											+ (this.midlet.imperialUnits ? " ft" : " m");
								} 
								catch (Exception e) 
								{
									this.distanceToGo = "-";
									MapCanvas.logError( " disttogo " + e.toString());
								}

								// The waypoint filter is fed only while off track, the only time
								// updateOffTrack reads it.
								if (this.offTrack > 0) 
								{
									this.waypointFilter.setCenter(
										this.mapCanvas.gpsLat,
										this.mapCanvas.gpsLon);
									this.waypointFilter.filterCandidates(
											this.midlet.currentRoute.points);
								}
							}

							// A speed of 2 or more counts as moving. movingPercent is the moving
							// share of ticks: 30 moving out of 40 gives 100 / 40 * 30 = 75.
							if (mapCanvas.speed >= 2) 
							{
								this.mapCanvas.movingTicks++;
							}

							this.mapCanvas.totalTicks++;
							this.mapCanvas.movingPercent = (int) (100.0D / this.mapCanvas.totalTicks * this.mapCanvas.movingTicks);
						}
					}
				} catch (Exception e) {
					MapCanvas.logError(" 2: " + e.toString());
				}

				try {
					// Stats are redrawn each second only after startup and while messageBox.state
					// is 0.
					if (this.frame % 10 == 0 && !this.initializing && this.midlet.messageBox.state == 0) 
					{
						this.mapCanvas.statsPanel.renderStats();
					}
				} catch (Exception e) 
				{
					MapCanvas.logError(" 1: " + e.toString());
				}

				try 
				{
					if (this.frame % 8 == 0) 
					{
						// The request is turned into a pending sound here, and the 30-frame step
						// then plays it.
						if (this.turnEndRequested) 
						{
							this.turnEndPending = true;
							this.turnEndRequested = false;
						}

						this.checkDestination();
						
						if (this.stopSoundPending)
						{
							this.stopSound();
							this.stopSoundPending = false;
						}
					}
				} catch (Exception e) 
				{
					MapCanvas.logError(" 08: " + e.toString());
				}

				try 
				{
					if (this.initializing) 
					{
						// Stages 1 and 2 do not advance startupStage here, so they run again on
						// each pass while it keeps that value.
						switch (this.midlet.startupStage) 
						{
							case 1:
								this.midlet.showSplash();
								break;
							case 2:
								System.gc();
								this.mapCanvas.loadIcons();
								break;
							case 3:
								if (this.midlet.useIntegratedGps) 
								{
									this.mapCanvas.startLocation();
								} 
								else if (!this.midlet.gpsUrl
										.equals("")) 
								{
									this.mapCanvas.connectGps();
								}

								this.midlet.startupStage++;
								break;
							// No break: after raising the stage and calling showStartPosition it
							// falls through to the empty case 5.
							case 4:
								// showStartPosition sets the position that stage 5 waits for.
								this.midlet.startupStage++;
								this.midlet.showStartPosition();
							case 5:
							default:
								break;
							// Stage 6 ends startup; without recording the route is hidden.
							case 6:
								this.midlet.ready = true;
								if (!this.midlet.recording) 
								{
									this.midlet.showRoute = false;
								}

								this.initializing = false;
						}
					}

					// Tile arrivals only set this flag, so the reload runs here on the loop
					// thread.
					if (this.needsRefresh) 
					{
						this.loadVisibleTiles(false);
						this.needsRefresh = false;
					}
				} catch (Exception e) 
				{
					MapCanvas.logError(" 07: " + e.toString());
				}

				++this.frame;

				try 
				{
					// An interrupt only cuts the sleep short; the loop goes on.
					Thread.sleep(100L);
				} catch (InterruptedException e) 
				{
				}
			} catch (Exception e) 
			{
				MapCanvas.logError(" TileArray " + e.toString());
			}
		}

		MapCanvas.logDebug(" Tilearray aus ");
	}

	/**
	 * Creates the thread only when none is set; after stop a later start makes a new one.
	 */
	public final void start() 
	{
		if (this.thread == null) 
		{
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	public final void stop() 
	{
		this.thread = null;
	}

	/**
	 * True once allocateTiles has filled the grid.
	 */
	public final boolean isReady() 
	{
		return this.tiles != null && this.tileCount > 0;
	}

	/**
	 * Strict tests against the outer edges of the grid, tiles[0] top-left and the last slot
	 * bottom-right, so a point exactly on an edge counts as outside.
	 */
	private boolean containsPoint(double latitude, double longitude) 
	{
		return this.tiles[0].topLeftLat > latitude
				&& this.tiles[this.tileCount - 1].bottomRightLat < latitude
				&& this.tiles[this.tileCount - 1].topRightLon > longitude
				&& this.tiles[0].topLeftLon < longitude;
	}

	/**
	 * Returns true only when a request went out. Without a current map and with mapType not 1, an
	 * overview is sent once and later calls return false; otherwise mapType -1 sends nothing, and
	 * the rest ask for the tile around (latitude, longitude) under the current map id, or map id 0
	 * when there is none. A suspended view or a zero coordinate sends nothing.
	 */
	private boolean requestTileLoad(double latitude, double longitude, int tileId) {
		if (!this.suspended && latitude != 0.0D && longitude != 0.0D) {
			if (this.midlet.currentMap == null && this.midlet.mapType != 1) {
				if (!this.midlet.overviewRequested) {
					this.midlet.server.sendMapOverview(true, false,
							this.midlet.canvas.centerLat, this.midlet.canvas.centerLon);
					this.midlet.overviewRequested = true;
					return true;
				}
			} else if (this.midlet.mapType != -1) {
				if (this.midlet.currentMap == null) {
					this.midlet.server.sendMapTileId(latitude, longitude,
							0, this.midlet.zoomLevel, this.midlet.mapType,
							tileId);
					return true;
				}

				this.midlet.server
						.sendMapTileId(latitude, longitude, this.midlet.currentMap.id,
								this.midlet.zoomLevel, this.midlet.mapType, tileId);
				return true;
			}
		}

		return false;
	}

	/**
	 * Logs which slot lacks a tile or an image, then returns the image as is.
	 */
	public final Image getTileImage(int index) {
		if (this.tiles[index] == null) {
			MapCanvas.logError(" Tilenull: " + index);
		} else if (this.tiles[index].image == null) {
			MapCanvas.logError(" Imagenull: " + index);
		}

		return this.tiles[index].image;
	}

	/**
	 * Example with a 240x320 screen and tileSize 100: columns = 2 + 2 = 4, rows = 3 + 2 = 5,
	 * tileCount 20, centerIndex 6, mapX = 120 - 200 = -80 and mapY = 160 - 250 = -90, which
	 * centres the grid on the screen. Any earlier grid is dropped.
	 */
	public final int allocateTiles() {
		
		tiles = null;
		tileSize = this.midlet.tileSize;
		tileCount = (int) ((Math.floor((double) this.screenWidth / tileSize) + 2.0D) * (Math
						.floor((double) this.screenHeight / tileSize) + 2.0D));
		
		columns = (int) Math.floor((double) this.screenWidth / tileSize) + 2;
		rows = this.tileCount / this.columns;
		centerIndex = this.columns / 2 + this.columns;
		this.mapCanvas.mapX = this.screenWidth / 2
				- tileSize * this.columns / 2;
		this.mapCanvas.mapY = this.screenHeight / 2
				- tileSize * this.rows / 2;
		this.tiles = new MapTile[this.tileCount];

		MapCanvas.logDebug(" Arrsize: " + this.tileCount + " Col: "
						+ this.columns);

		// Every slot is filled with a fresh "loading" placeholder that has its own tileId. Later
		// lookups index tiles[] without null checks, so every slot must be non-null.
		for (int index = this.tileCount - 1; index >= 0; --index) {
			// Placeholder ids count up from the last slot towards slot 0.
			this.buildTileImage(null, 1, index);
		}

		return this.tileCount;
	}

	public final void unlock() {
		this.suspended = false;
	}

	/**
	 * Acts only while initialized is false and the position is non-zero; after that, moves go
	 * through updatePosition until reloadAt clears initialized.
	 */
	public final void setCenter(double latitude, double longitude) 
	{
		// Without a server connection the map runs from the tile cache alone.
		this.suspended = !this.midlet.server.connected;
		if (!this.initialized && latitude != 0.0D && longitude != 0.0D) 
		{
			// Fixed per-pixel scale values; both spans follow as value times tileSize.
			this.latPerPixel = 7.137761931929277E-5D;
			this.lonPerPixel = 1.0562059181427941E-4D;
			this.tileLatSpan = this.latPerPixel * tileSize;
			this.tileLonSpan = this.lonPerPixel * tileSize;
			
			this.tiles[this.centerIndex].centerLat = latitude;
			this.tiles[this.centerIndex].centerLon = longitude;
			// The centre tile's top edge sits half a tile above the given latitude.
			this.tiles[this.centerIndex].topLeftLat = latitude + this.tileLatSpan / 2.0D;
			this.tiles[this.centerIndex].topLeftLon = longitude
					- this.tileLonSpan / 2.0D;
			this.tiles[this.centerIndex].topRightLat = this.tiles[this.centerIndex].topLeftLat;
			this.tiles[this.centerIndex].bottomLeftLat = this.tiles[this.centerIndex].topLeftLat
					- this.tileLatSpan;
			this.tiles[this.centerIndex].bottomRightLat = this.tiles[this.centerIndex].bottomLeftLat;
			this.tiles[this.centerIndex].bottomRightLon = this.tiles[this.centerIndex].topLeftLon
					+ this.tileLonSpan;
			this.tiles[this.centerIndex].bottomLeftLon = this.tiles[this.centerIndex].topLeftLon;
			this.tiles[this.centerIndex].topRightLon = this.tiles[this.centerIndex].bottomRightLon;
			// Order matters: computeOffsets lays out the whole grid, which containsPoint in
			// updateRouteFlags and the offset from tiles[0] in recenterOn both read, and
			// recenterOn may shift the grid right away.
			this.computeOffsets();
			this.updateRouteFlags();
			this.initialized = true;
			this.recenterOn(latitude, longitude);
		}

	}
	
	/**
	 * Lays out the edges of every tile from the centre tile's top and left edges. It needs
	 * tiles[centerIndex] to hold a valid topLeftLat and topLeftLon.
	 */
	private void computeOffsets() {
		
		// Example with 4 columns and centerIndex 6: centerRow 1 and centerCol 2.
		this.centerRow = this.centerIndex / this.columns;
		this.centerCol = this.centerIndex - this.centerRow * this.columns;
		this.centerTopLat = this.tiles[this.centerIndex].topLeftLat;
		this.centerLeftLon = this.tiles[this.centerIndex].topLeftLon;
		int tileIndex = 0;
		
		for (int row = 0; row < this.rows; ++row) {
			
			for (int tileCol = 0; tileCol < this.columns; ++tileCol) {
				
				placeTile(false, tileCol, row, tileIndex);
				++tileIndex;
			}
		}
	}

	/**
	 * With keepCenter set and the slot being the centre slot, its corner comes from tiles[0] plus
	 * whole tile spans; any other slot is placed relative to centerTopLat and centerLeftLon, one
	 * span per row or column of distance from the centre.
	 */
	private void placeTile(boolean keepCenter, int col, int row, int index)
	{

		if (row == this.centerRow && col == this.centerCol && keepCenter) {
			if (row > 0) {
				this.tiles[index].topLeftLat = this.tiles[0].topLeftLat - row
						* this.tileLatSpan;
			} else if (row == 0) {
				this.tiles[index].topLeftLat = this.tiles[0].topLeftLat;
			}

			if (col > 0) {
				this.tiles[index].topLeftLon = this.tiles[0].topLeftLon
						+ col * this.tileLonSpan;
			} else if (col == 0) {
				this.tiles[index].topLeftLon = this.tiles[0].topLeftLon;
			}
		} else {
			
			// Rows above the centre lie at higher latitudes, so topLeftLat grows by one tileLatSpan for
			// each row of difference.
			if (row < this.centerRow) {
				this.tiles[index].topLeftLat = this.centerTopLat
						+ (this.centerRow - row) * this.tileLatSpan;
			} else if (row > this.centerRow) {
				// Example with centerRow 1 and row 3: topLeftLat = centerTopLat - 2 * tileLatSpan.
				this.tiles[index].topLeftLat = this.centerTopLat
						- (row - this.centerRow) * this.tileLatSpan;
			} else if (row == this.centerRow) {
				this.tiles[index].topLeftLat = this.centerTopLat;
			}

			if (col < this.centerCol) {
				this.tiles[index].topLeftLon = this.centerLeftLon
						- (this.centerCol - col) * this.tileLonSpan;
			} else if (col > this.centerCol) {
				this.tiles[index].topLeftLon = this.centerLeftLon
						+ (col - this.centerCol) * this.tileLonSpan;
			} else if (col == this.centerCol) {
				this.tiles[index].topLeftLon = this.centerLeftLon;
			}
		}

		// All other corners are derived from the top-left one, so a tile always spans exactly one
		// tileLatSpan by one tileLonSpan.
		this.tiles[index].topRightLat = this.tiles[index].topLeftLat;
		this.tiles[index].bottomLeftLat = this.tiles[index].topLeftLat - this.tileLatSpan;
		this.tiles[index].bottomRightLat = this.tiles[index].bottomLeftLat;
		this.tiles[index].bottomRightLon = this.tiles[index].topLeftLon
				+ this.tileLonSpan;
		this.tiles[index].bottomLeftLon = this.tiles[index].topLeftLon;
		this.tiles[index].topRightLon = this.tiles[index].bottomRightLon;
		// centerLat/centerLon is the midpoint of the tile. It is the coordinate used for the cache
		// lookup and for the network request in loadVisibleTiles.
		this.tiles[index].centerLat = this.tiles[index].topLeftLat - this.tileLatSpan
				/ 2.0D;
		this.tiles[index].centerLon = this.tiles[index].topLeftLon
				+ this.tileLonSpan / 2.0D;
	}

	/**
	 * Only queues the tile; it is applied later on the loop thread by run through setTile.
	 */
	public final void addTile(MapTile tile) {
		this.tileQueue.addElement(tile);
	}

	/**
	 * Runs only on the loader thread, taking tiles from tileQueue. A tile is dropped only when
	 * both its layer (mapType) and zoom differ from the current ones. A tile that matches
	 * either one is kept.
	 */
	private void setTile(MapTile tile) 
	{
		if (tile.mapType != this.midlet.mapType
				&& tile.zoom != this.midlet.zoomLevel) {
			return;
		}

		try {
			this.loadPending = false;
			// After reloadAt cleared the scale, the first tile sets it from its own corners: a
			// tile 0.01 degrees tall at tileSize 100 gives 0.0001 per pixel.
			if (this.latPerPixel == 0.0D) {
				this.latPerPixel = (tile.topLeftLat - tile.bottomLeftLat)
						/ tileSize;
				this.tileLatSpan = this.latPerPixel * tileSize;
			}

			if (this.lonPerPixel == 0.0D) {
				this.lonPerPixel = (tile.bottomRightLon - tile.topLeftLon)
						/ tileSize;
				this.tileLonSpan = this.lonPerPixel * tileSize;
			}

			// Locks against the shift and retry code, which move and replace slots under the same
			// lock.
			synchronized (this.tiles) {
				// The first tile after a reload always becomes the centre tile. It is accepted
				// only if its tileId matches a placeholder, or if it has tileId -1, the value
				// that marks a tile coming from the cache.
				if (!this.initialized) {
					boolean known = false;

					for (int index = 0; index < this.tiles.length; ++index) {
						if (this.tiles[index].tileId == tile.tileId) {
							known = true;
						}
					}

					if (!known && tile.tileId != -1) {
						return;
					}

					// Three outcomes: a tile of another map is drawn as such (mode 3), a tile with
					// data is decoded (mode 0), and a tile with no data gets the "No data
					// available" image (mode 2).
					if (tile.mapId != -1
							&& this.midlet.currentMap != null
							&& tile.mapId != this.midlet.currentMap.id) {
						this.buildTileImage(tile, 3, this.centerIndex);
					} else if (!tile.noData) {
						this.buildTileImage(tile, 0, this.centerIndex);
					} else {
						this.buildTileImage(tile, 2, this.centerIndex);
						// mapId -2 marks a "no data" tile. chooseMapTile counts these, and a
						// majority of them ends the route.
						this.tiles[this.centerIndex].mapId = -2;
					}

					// buildTileImage has put the incoming tile object into the slot, so from here
					// on the slot's fields are those of the arrived tile.
					this.tiles[this.centerIndex].loadState = 1;
					if (!this.tiles[this.centerIndex].noData) {
						// Only tiles with data go to the cache; the image data is then dropped and
						// the decoded image kept.
						AppCore.tileCache.storeTile(this.tiles[this.centerIndex]);
					}

					this.tiles[this.centerIndex].imageData = null;
					// Order matters: the slots are laid out around the new centre tile first, and
					// only then are the route flags, the screen offset and the route marks worked
					// out from them.
					this.computeOffsets();
					this.updateRouteFlags();
					this.recenterOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
					this.markRouteTiles(this.centerIndex);
					this.initialized = true;
					this.refreshPois(true);
				} else {
					// A tile whose id matches no slot, for example after its placeholder was
					// replaced by a shift, is not placed.
					int index = 0;
					boolean found = false;

					for (int row = 0; row < this.rows; ++row) {
						for (int col = 0; col < this.columns; ++col) {
							if (this.tiles[index].tileId != tile.tileId) {
								++index;
								continue;
							}

							if (tile.mapId != -1
									&& this.midlet.currentMap != null
									&& tile.mapId != this.midlet.currentMap.id) {
								this.buildTileImage(tile, 3, index);
							} else if (!tile.noData) {
								this.buildTileImage(tile, 0, index);
							} else {
								this.buildTileImage(tile, 2, index);
								this.tiles[index].mapId = -2;
							}

							// Only the local reference is cleared; the slot still holds the
							// object.
							tile = null;
							this.markRouteTiles(index);
							if (!this.tiles[index].noData) {
								AppCore.tileCache.storeTile(this.tiles[index]);
							}

							this.tiles[index].imageData = null;
							this.tiles[index].loadState = 1;
							found = true;
							break;
						}

						if (found) {
							break;
						}
					}
				}

				// Set even when no slot matched, so the loop runs another fill pass.
				this.needsRefresh = true;
			}
		} catch (Exception e) {
			MapCanvas.logError(" setTile " + e.toString());
		}
	}

	/**
	 * Fills the tiles whose loadState is 0 (0 = empty, 1 = loaded, 2 = requested). Only one
	 * network request is in flight at a time, guarded by loadPending. Tiles that come from the
	 * cache are placed at once.
	 */
	private void loadVisibleTiles(boolean force) {

		try {

			// Stays true until a pass finds the grid complete and resets it below.
			this.mapCanvas.positionSet = true;
			boolean allLoaded = true;
			int tileIndex = 0;
			// -1 means no slot was empty. Otherwise it counts the empty slots in view that neither
			// the cache nor a request could fill; a cache hit takes its count back.
			int missingCount = -1;

			for (int tileRow = 0; tileRow < this.rows; ++tileRow) {

				for (int tileCol = 0; tileCol < this.columns; ++tileCol) {

					if (this.tiles[tileIndex].loadState == 0) {
						allLoaded = false;
						if (missingCount == -1) {
							missingCount = 0;
						}

						// Pixel centre of the slot on screen. Example with mapX -80, tileSize 100
						// and column 0: -80 + 50 = -30, which is 150 px from the centre of a 240
						// px screen and is then compared to visibleRangeX.
						this.tileCenterX = this.mapCanvas.mapX
								+ (tileSize * tileCol + tileSize / 2);
						this.tileCenterY = this.mapCanvas.mapY
								+ (tileSize * tileRow + tileSize / 2);
						// Unless forced, slots whose centre is too far from the screen centre are
						// skipped in this pass.
						if (!force
								&& (Math.abs(this.tileCenterX - this.screenWidth / 2) >= this.mapCanvas.visibleRangeX || Math
																.abs(this.tileCenterY
																		- this.screenHeight
																		/ 2) >= this.mapCanvas.visibleRangeY)) {
							;
						} else {

							this.pendingTile = AppCore.tileCache
									.findTile(
											this.tiles[tileIndex].centerLat,
											this.tiles[tileIndex].centerLon,
											this.midlet.zoomLevel,
											this.midlet.mapType);
							++missingCount;
							if (this.pendingTile != null) 
							{
								this.midlet.messageBox.dismissIfMatch(0);
								this.buildTileImage(this.pendingTile, 0,
										tileIndex);
								this.pendingTile = null;
								this.markRouteTiles(tileIndex);
								this.tiles[tileIndex].loadState = 1;
								// allLoaded is reset at every empty slot and set again on a cache
								// hit, so it ends true only if no slot was empty or the last empty
								// slot was filled from the cache.
								allLoaded = true;
								--missingCount;
							} 
							else if (!this.loadPending 
									&& this.requestTileLoad(
											this.tiles[tileIndex].centerLat,
											this.tiles[tileIndex].centerLon,
											this.tiles[tileIndex].tileId)) 
							{
								this.tiles[tileIndex].loadState = 2;
								this.loadPending = true;
							}
						}
					}

					++tileIndex;
				}
			}

			this.pendingTile = null;
			// Empty slots were found but none in view was left unfilled, so a forced pass covers
			// the slots out of view; that pass never recurses again, as force is set.
			if (missingCount == 0 && !force) {
				this.loadVisibleTiles(true);
			}

			// Once the grid is complete and nothing is pending, the map is chosen by majority and
			// the loading state is cleared.
			if (!this.loadPending && allLoaded) {
				this.chooseMapTile();
				this.mapCanvas.positionSet = false;
				this.midlet.pointsLoaded = true;
				return;
			}
		} catch (Exception e) {
			MapCanvas.logError(" loadNI: " + e.toString());
		}
	}

	/**
	 * Positions before the first tile has been placed are ignored.
	 */
	public final void updatePosition(double latitude, double longitude) {
		if (this.initialized) {
			this.recenterOn(latitude, longitude);
		}
	}

	/**
	 * Screen offset of the grid such that (latitude, longitude) lands at the screen centre.
	 * Longitude is divided by lonPerPixel and latitude by latPerPixel.
	 */
	private void recenterOn(double latitude, double longitude) {

		try {
			this.mapCanvas.mapX = this.screenWidth / 2
					- (int) ((longitude - this.tiles[0].topLeftLon) / this.lonPerPixel);
			this.mapCanvas.mapY = this.screenHeight / 2
					- (int) ((this.tiles[0].topLeftLat - latitude) / this.latPerPixel);
			// A shift calls recenterOn again after moving the grid, so this repeats one tile at a
			// time until the grid covers the screen.
			this.shiftIfNeeded(this.mapCanvas.mapX,
					this.mapCanvas.mapY);
		} catch (Exception e) {
			MapCanvas.logError(" setxy " + e.toString());
		}
	}

	/**
	 * Drops the grid and starts again from (latitude, longitude). The cache is looked up first; on
	 * a hit the tile goes straight to setTile on the caller's thread, and otherwise the centre
	 * placeholder's id goes with the request, so the reply is accepted as the first tile.
	 */
	public final void reloadAt(double latitude, double longitude) {

		try {
			this.pendingTile = AppCore.tileCache.findTile(latitude, longitude,
					this.midlet.zoomLevel, this.midlet.mapType);
			// Zero scale makes setTile derive it from the first accepted tile, and initialized
			// false makes that tile the centre.
			this.latPerPixel = 0.0D;
			this.lonPerPixel = 0.0D;
			this.initialized = false;
			synchronized (this.tiles) 
			{
				if (this.tiles != null) 
				{
					for (int index = this.tileCount - 1; index >= 0; --index) 
					{
						this.buildTileImage(null, 1, index);
						this.tiles[index].loadState = 0;
					}
				}
			}

			if (this.pendingTile != null) 
			{
				this.midlet.messageBox.dismissIfMatch(0);
				this.setTile(this.pendingTile);
			} 
			else if (this
					.requestTileLoad(latitude, longitude, this.tiles[this.centerIndex].tileId)) {
				this.loadPending = true;
			}

			this.pendingTile = null;
		} catch (Exception e) {
			MapCanvas.logError(" setmid " + e.toString());
		}
	}

	/**
	 * mode 0 decodes tile.imageData; 1 makes a new placeholder with the next tileId; 2 marks no data;
	 * 3 marks a tile from another map. A decode failure falls back to a drawn "Wrong image" tile
	 * so that the slot is never left empty.
	 */
	private void buildTileImage(MapTile tile, int mode, int index) {

		try {
			if (mode == 1) {
				// A new placeholder with the next id from the shared counter.
				tile = new MapTile();
				tile.tileId = nextTileId++;
			}

			// Every mode but 0 draws a white tile with a grey frame and a one-line label.
			if (mode != 0) {
				tile.image = Image.createImage(tileSize, tileSize);
				this.graphics = tile.image.getGraphics();
				this.graphics.setColor(255, 255, 255);
				this.graphics.fillRect(0, 0, tileSize, tileSize);
				this.graphics.setColor(192, 192, 192);
				this.graphics.drawRect(1, 1, tileSize - 1, tileSize - 1);
				this.graphics.setColor(192, 192, 192);
				this.graphics.setFont(AppCore.labelFont);
				if (mode == 1) 
				{
					this.graphics.drawString("loading", tileSize / 2, tileSize / 2, Graphics.HCENTER | Graphics.BASELINE);
				} 
				else if (mode == 2) 
				{
					this.graphics.drawString("No data available", tileSize / 2, tileSize / 2, Graphics.HCENTER | Graphics.BASELINE);
				} 
				else if (mode == 3) 
				{
					this.graphics.drawString("Other terrain map", tileSize / 2 - 10,	tileSize / 2, Graphics.HCENTER | Graphics.BASELINE);
				}
			} 
			else 
			{
				try 
				{
					// Decodes the encoded bytes that the tile carries in imageData.
					tile.image = Image.createImage(tile.imageData, 0, tile.imageData.length);
				} catch (Exception e) 
				{
					MapCanvas.logError(" cT " + e.toString());
					tile.image = Image.createImage(tileSize, tileSize);
					this.graphics = tile.image.getGraphics();
					this.graphics.setColor(255, 255, 255);
					this.graphics.fillRect(0, 0, tileSize, tileSize);
					this.graphics.setColor(192, 192, 192);
					this.graphics.drawRect(1, 1, tileSize - 1, tileSize - 1);
					this.graphics.setColor(192, 192, 192);
					this.graphics.setFont(AppCore.labelFont);
					this.graphics.drawString("Wrong image", tileSize / 2 - 10, tileSize / 2, Graphics.HCENTER | Graphics.BASELINE);
				}
			}

			// The slot takes the passed tile object itself, with its tileId, mapId and loadState.
			this.tiles[index] = tile;
			this.graphics = null;
		} catch (Exception e) 
		{
			MapCanvas.logError(" CT " + e.toString());
		}
		
	}

	/**
	 * 2 when the pixel offset lies more than 8 px inside the tile on both axes, 1 when it lies
	 * within 8 px of the tile on both axes, and 0 otherwise. With tileSize 100: (50, 50) gives 2,
	 * (3, 50) gives 1 and (120, 50) gives 0.
	 */
	private int classifyRegion(int dx, int dy) {
		return dx < tileSize - 8 && dx > 8 && dy < tileSize - 8 && dy > 8 ? 2
				: (dx < tileSize + 8 && dx > -8 && dy < tileSize + 8 && dy > -8 ? 1
						: 0);
	}

	private void setTileOnRoute(boolean onRoute, int index) 
	{	
		// A tile with recordId -1 is never toggled. Taking a tile off the route also resets it to empty,
		// so it will be loaded again.
		if (this.tiles[index].recordId != -1
				&& this.tiles[index].onRoute != onRoute) 
		{			
			if (!onRoute) 
			{
				this.tiles[index].loadState = 0;
			}

			this.tiles[index].onRoute = onRoute;
			// The cache is told only when the flag actually changes.
			AppCore.tileCache.update(this.tiles[index]);
		}
	}

	/**
	 * With index -1 the whole grid is scanned until the first tile that is clearly inside (zone 2)
	 * is found; with index -1 and clear false, only that tile is changed. With a given index,
	 * only that tile is checked, and it can only be marked as on the route.
	 */
	public final void markTilesNear(Sample sample, int index,
			boolean clear) {
		int region = 0;
		if (this.containsPoint(sample.lat, sample.lon)) {
			
			if (index == -1) 
			{
				int tileIndex = 0;
				
				for (int row = 0; row < this.rows; ++row) 
				{
					
					for (int col = 0; col < this.columns; ++col) 
					{
						
						int zone = this.classifyRegion(this.columnDistance(
								this.tiles[tileIndex].topLeftLon, sample.lon),
									this.rowDistance(this.tiles[tileIndex].topLeftLat, sample.lat));
						
						// Zone 1 tiles met before the first zone 2 tile are changed too; the scan
						// ends at that zone 2 tile.
						switch (zone) 
						{
							case 0:
							default:
								break;
							case 1:
								if (clear) 
								{
									this.setTileOnRoute(false, tileIndex);
								} 
								else 
								{		
									this.setTileOnRoute(true, tileIndex);
								}
								break;
							case 2:
								if (clear) 
								{
									this.setTileOnRoute(false, tileIndex);
								} 
								else 
								{
									this.setTileOnRoute(true, tileIndex);
								}
								region = 1;
						}

						if (region != 0) 
						{
							break;
						}

						++tileIndex;
					}

					if (region != 0) 
					{
						break;
					}
				}
			} 
			else 
			{
				int zone = this.classifyRegion(
						this.columnDistance(this.tiles[index].topLeftLon, sample.lon),
								this.rowDistance(this.tiles[index].topLeftLat, sample.lat));
				
				switch (zone) 
				{
					// Falls through to the break after marking.
					case 1:
						this.setTileOnRoute(true, index);
					case 0:
					default:
						break;
					case 2:
						this.setTileOnRoute(true, index);
				}
			}
		}
	}

	/**
	 * Prefers currentRoute over recordingRoute and checks every point of the chosen route against
	 * the one given slot; with index -1 each point runs the whole-grid scan of markTilesNear.
	 */
	private void markRouteTiles(int index) {
		if (this.midlet.currentRoute != null) {
			this.track = this.midlet.currentRoute;
		} else if (this.midlet.recordingRoute != null) {
			this.track = this.midlet.recordingRoute;
		}

		if (this.track != null) 
		{
			this.routePoints = this.track.points;
			int size;
			
			// The size is read before the lock, so the loop covers the points that existed at that
			// moment.
			if ((size = this.routePoints.size()) > 0) 
			{
				synchronized (this.routePoints) 
				{
					for (int i = 0; i < size; ++i) 
					{
						this.markTilesNear(
								(Sample) this.routePoints.elementAt(i), index, false);
					}

					this.routePoints = null;
				}
			}
		}

		this.track = null;
	}

	/**
	 * Unsigned pixel distance across longitude, whichever side is larger.
	 */
	private int columnDistance(double from, double to) {
		return from > to ? (int) ((from - to) / this.lonPerPixel)
				: (int) ((to - from) / this.lonPerPixel);
	}

	/**
	 * Signed: positive when 'to' lies south of 'from'.
	 */
	private int rowDistance(double from, double to) {
		return (int) ((from - to) / this.latPerPixel);
	}

	public final void refreshPois(boolean recenterIfEmpty) {
		if (this.initialized) {
			// The search box is the outer edges of the grid.
			this.pois = AppCore.tileCache.findPois(this.tiles[0].topLeftLat,
					this.tiles[this.tileCount - 1].bottomRightLat,
					this.tiles[0].topLeftLon,
					this.tiles[this.tileCount - 1].topRightLon, this,
					this.midlet.mapType == 0);
			if (this.pois == null) {
				this.maxLat = 0.0D;
				this.maxLon = 0.0D;
			}
		}

		// Zero maxLat and maxLon, from a null result or a reset in updateBounds, ask the app to
		// centre again on the canvas position, but only on layer 0.
		if (recenterIfEmpty && this.maxLat == 0.0D && this.maxLon == 0.0D
				&& this.midlet.mapType == 0) {
			this.midlet.centerOn(this.mapCanvas.centerLat,
					this.mapCanvas.centerLon);
		}

	}

	public final void clearPois() {
		this.pois = null;
		this.mapCanvas.selectedPoi = null;
		this.mapCanvas.poiFocused = false;
	}

	/**
	 * A positive offset leaves a gap at the left or top edge, and an offset plus the grid size
	 * below the screen size leaves one at the right or bottom. Example with 4 columns of 100 px on
	 * a 240 px screen: mapX 20 calls shiftRight, and mapX -170 gives 230 < 240 and calls
	 * shiftLeft.
	 */
	public final void shiftIfNeeded(int offsetX, int offsetY) {
		if (this.initialized) {
			if (offsetX > 0) {
				this.shiftRight();
			} else if (offsetX + tileSize * this.columns < this.screenWidth) {
				this.shiftLeft();
			}

			if (offsetY > 0) {
				this.shiftDown();
			} else if (offsetY + tileSize * this.rows < this.screenHeight) {
				this.shiftUp();
			}
		}

	}

	/**
	 * Refreshes the centre snapshot first, because the shift has just moved a different tile into
	 * the centre slot.
	 */
	private void recycleTile(int index) {
		int row = index / this.columns;
		int col = index - row * this.columns;
		this.centerTopLat = this.tiles[this.centerIndex].topLeftLat;
		this.centerLeftLon = this.tiles[this.centerIndex].topLeftLon;
		this.placeTile(true, col, row, index);
	}

	/**
	 * stopRouteDrawing is held true while the visible flags change. A route point is visible only
	 * when containsPoint finds it inside the grid.
	 */
	private void updateRouteFlags() {
		if (this.midlet.currentRoute != null) {
			this.mapCanvas.stopRouteDrawing = true;
			this.routePoints = this.midlet.currentRoute.points;
			int size = this.routePoints.size();

			for (int index = 0; index < size; ++index) {
				if (this.containsPoint(((Sample) this.routePoints.elementAt(index)).lat,
						((Sample) this.routePoints.elementAt(index)).lon)) {
					((Sample) this.routePoints.elementAt(index)).visible = true;
				} else {
					((Sample) this.routePoints.elementAt(index)).visible = false;
				}
			}

			this.mapCanvas.stopRouteDrawing = false;
		}
	}

	/**
	 * Each tile moves one row down, the top row gets new placeholders laid out one span north of
	 * their neighbours, and then the route flags, offset, fill and POIs are brought up to date.
	 */
	private void shiftDown() 
	{
		synchronized (this.tiles) 
		{
			// Runs from the end so that each slot is copied before it is overwritten.
			for (int index = this.tileCount - 1; index >= this.columns; --index) 
			{
				this.tiles[index] = this.tiles[index - this.columns];
			}

			for (int index = 0; index < this.columns; ++index) 
			{
				this.buildTileImage(null, 1, index);
				this.recycleTile(index);
			}

			this.updateRouteFlags();
			this.recenterOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
			this.loadVisibleTiles(false);
			this.refreshPois(true);
		}
	}

	private void shiftUp() 
	{
		synchronized (this.tiles) 
		{
			for (int index = this.columns; index < this.tileCount; ++index) 
			{
				this.tiles[index - this.columns] = this.tiles[index];
			}

			for (int index = this.tileCount - 1; index >= this.tileCount - this.columns; --index) 
			{
				this.buildTileImage(null, 1, index);
				this.recycleTile(index);
			}

			this.updateRouteFlags();
			this.recenterOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
			this.loadVisibleTiles(false);
			this.refreshPois(true);
		}
	}

	private void shiftRight() 
	{
		synchronized (this.tiles) 
		{
			// Columns are moved from right to left so that each tile is copied before its slot is
			// overwritten; the first column then gets new placeholders.
			for (int index = this.columns - 2; index >= 0; --index) 
			{
				for (int index2 = index; index2 < this.tileCount; index2 += this.columns) 
				{
					this.tiles[index2 + 1] = this.tiles[index2];
				}
			}

			for (int index = 0; index <= this.tileCount - this.columns; index += this.columns) 
			{
				this.buildTileImage(null, 1, index);
				this.recycleTile(index);
			}

			this.updateRouteFlags();
			this.recenterOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
			this.loadVisibleTiles(false);
			this.refreshPois(true);
		}
	}

	private void shiftLeft() 
	{
		synchronized (this.tiles) 
		{
			// Columns are moved from left to right, the mirror of shiftRight; the last column is
			// refilled.
			for (int index = 1; index <= this.columns - 1; ++index) 
			{
				for (int index2 = index; index2 < this.tileCount; index2 += this.columns) 
				{
					this.tiles[index2 - 1] = this.tiles[index2];
				}
			}

			for (int index = this.tileCount - 1; index >= this.columns - 1; index -= this.columns) 
			{
				this.buildTileImage(null, 1, index);
				this.recycleTile(index);
			}

			this.updateRouteFlags();
			this.recenterOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
			this.loadVisibleTiles(false);
			this.refreshPois(true);
		}
	}

	/**
	 * Only when the server queue is empty are requested slots (state 2) set back to empty, so the
	 * next fill pass asks for them again.
	 */
	private void retryStuckTiles() 
	{
		boolean changed = false;
		synchronized (this.tiles) 
		{
			for (int index = this.tileCount - 1; index >= 0; --index) 
			{
				if ((this.tiles[index].loadState == 2 || this.tiles[index].loadState == 0) 
						&& this.midlet.server.getQueueSize() == 0) 
				{
					this.tiles[index].loadState = 0;
					changed = true;
				}
			}

			if (changed) 
			{
				this.loadVisibleTiles(false);
			}
		}
	}

	/**
	 * Majority vote on mapId across all tiles. With fewer than half of them agreeing, the
	 * result is -3 and nothing happens. Otherwise -1 forces a reload, -2 (all no-data) finishes
	 * the route on layer 0, and a different map tile id triggers a switch.
	 */
	private void chooseMapTile() 
	{
		int bestCount = 0;
		int bestMapId = 0;
		
		// Counts each slot's mapId over the grid. Only a strictly higher count replaces the best,
		// so on a tie the mapId first met, scanning from the last slot, wins.
		for (int index = this.tileCount - 1; index >= 0; --index) 
		{
			int mapId = this.tiles[index].mapId;
			int count = 0;
			
			for (int index2 = this.tileCount - 1; index2 >= 0; --index2) 
			{
				if (this.tiles[index2].mapId == mapId) 
				{
					++count;
				}
			}

			if (bestCount == 0 || count > bestCount) 
			{
				bestCount = count;
				bestMapId = mapId;
			}
		}

		// Example with 20 slots: 12 sharing mapId 7 gives 12 >= 10, and if the current map id is
		// not 7 and no switch is pending, a switch starts; with only 9 the result is -3 and
		// nothing happens.
		if (bestCount < this.tileCount / 2) 
		{
			bestMapId = -3;
		}

		if (bestMapId == -1) 
		{
			this.midlet.server.sendMapOverview(true, false,
					this.midlet.canvas.centerLat, this.midlet.canvas.centerLon);
		} 
		else if (bestMapId == -2) 
		{
			if (this.midlet.mapType == 0) 
			{
				this.midlet.showNoData();
			}
		} 
		else if (bestMapId != -3 && this.midlet.currentMap != null && this.midlet.pendingMap == null 
				&& this.midlet.currentMap.id != bestMapId) 
		{
			this.midlet.messageBox.show(5, 10, "Switching to another map tile...", true);
			this.midlet.pendingMap = new MapInfo();
			this.midlet.server.sendMapData(1, 2, false, 
					0.0D, 0.0D, bestMapId, "", "");
		}
	}

	/**
	 * Runs every eight frames. While a predefined route is followed, it updates the off-track
	 * state, then advances to the next waypoint once within 60 m while on track; when advance
	 * returns false the destination counts as reached. POI focus is checked afterwards either way.
	 */
	private void checkDestination() 
	{
		try 
		{
			if (this.midlet.recording && this.mapCanvas.gpsLat != 0.0D 
					&& this.midlet.currentRoute != null && this.midlet.currentRoute.predefined 
					&& !this.midlet.destinationReached && !this.mapCanvas.routePaused) 
			{
				if (this.midlet.offtrackWarnings && !this.midlet.currentRoute.directLine) 
				{
					this.updateOffTrack();
				}

				try 
				{
					this.nearWaypoint = 0.06D > GeoMath.distanceKm(this.mapCanvas.gpsLat,
							this.mapCanvas.gpsLon,
							this.midlet.currentRoute.current().lat,
							this.midlet.currentRoute.current().lon);
				} catch (Exception e) 
				{
					MapCanvas.logError(" calcDPix " + e.toString());
				}

				if (this.nearWaypoint && this.offTrack == 0 
						&& !this.midlet.currentRoute.advance()) 
				{
					this.midlet.destinationReached = true;
					this.midlet.messageBox.show(2, 24, "You have reached your destination. Do you want to continue the route? If you choose NO you are able to save your route.", true);
				}
			}

			if (this.pois != null) 
			{
				this.checkPois();
			} 
			else if (this.mapCanvas.poiFocused) 
			{
				this.mapCanvas.poiFocused = false;
				this.mapCanvas.selectedPoi = null;
			}
		} catch (Exception e) {
			MapCanvas.logError(" checking " + e.toString());
		}
	}

	/**
	 * Index of the route point with the smallest squared distance to the GPS position; the squared
	 * value is used only for ranking. An empty route, or an exception, gives 0 or the best index
	 * found so far.
	 */
	public final int nearestWaypointIndex() 
	{
		int nearestIndex = 0;
		double minDistance = -1.0D;
		double distance = 0.0D;

		try {
			this.routePoints = this.midlet.currentRoute.points;
			synchronized (this.routePoints) 
			{
				int size = this.routePoints.size();

				for (int index = 0; index < size; ++index) 
				{
					distance = GeoMath.squaredDistance(this.mapCanvas.gpsLat,
							this.mapCanvas.gpsLon,
							((Sample) this.routePoints.elementAt(index)).lat, 
							((Sample) this.routePoints.elementAt(index)).lon);
					if (minDistance == -1.0D || minDistance > distance) 
					{
						minDistance = distance;
						nearestIndex = index;
					}
				}

				this.routePoints = null;
			}
		} catch (Exception e) 
		{
			MapCanvas.logError(" gNWP " + e.toString());
		}

		return nearestIndex;
	}

	/**
	 * Mode 1 always resets the running minimum to the current-segment distance, so a mode 2 or 3
	 * point is kept only when it is closer than that. The distance is returned in every mode, even
	 * when nothing is kept.
	 */
	private double updateNearest(double x1, double y1, double x2,
			double y2, double px, double py, int mode) {
		Sample closest = projectOntoSegment(x1, y1, x2, y2, px, py);
		this.distanceM = GeoMath.distanceKm(closest.lat, closest.lon, px, py) * 1000.0D;
		switch (mode) 
		{
			case 1:
				this.minDistance = this.distanceM;
				this.nearestOnRoute = closest;
				break;
			case 2:
				if (this.distanceM < this.minDistance) 
				{
					this.minDistance = this.distanceM;
					this.nearestAhead = closest;
				}
				break;
			case 3:
				if (this.distanceM < this.minDistance) 
				{
					this.minDistance = this.distanceM;
					this.nearestBehind = closest;
				}
		}

		return this.distanceM;
	}

	// Closest point to (px, py) on the segment from (x1, y1) to (x2, y2)
	private static Sample projectOntoSegment(double x1, double y1, double x2,
			double y2, double px, double py) {
		// Equal coordinates are nudged by 1e-4 so that neither the slope nor its negative inverse
		// divides by zero.
		if (x1 == x2) {
			x2 += 1.0E-4D;
		}

		if (y1 == y2) {
			y2 += 1.0E-4D;
		}

		double slope = (y2 - y1) / (x2 - x1);
		double intercept = y1 - slope * x1;
		double perpSlope = -1.0D / slope;
		double perpIntercept = py - perpSlope * px;
		// Where the line through the segment meets the perpendicular through (px, py).
		double footX = (perpIntercept - intercept) / (slope - perpSlope);
		double footY = slope * footX + intercept;
		double distStart = (footX - x1) * (footX - x1) + (footY - y1)
				* (footY - y1);
		double distEnd = (footX - x2) * (footX - x2) + (footY - y2)
				* (footY - y2);
		double segmentLength = (x2 - x1) * (x2 - x1) + (y2 - y1)
				* (y2 - y1);
		// The foot is taken when neither end lies farther from it than the squared segment length;
		// otherwise the nearer end is used. Example: segment (0,0)-(2,2) and point (2,0) give the
		// foot (1,1), with both end distances 2 against a length of 8.
		return !(distStart > segmentLength) && !(distEnd > segmentLength) ? new Sample(0, footY, footX,
				0, 0, 0) : (distStart < distEnd ? new Sample(0, y1, x1, 0, 0, 0)
				: new Sample(0, y2, x2, 0, 0, 0));
	}

	private void updateOffTrack() 
	{
		try 
		{
			double routeDistance = 0.0D;
			double aheadDistance = 0.0D;
			double behindDistance = 0.0D;
			// At the first waypoint the segment runs from the next point back to the current one;
			// later it runs from the previous point to the current one.
			if (this.midlet.currentRoute.currentIndex() == 0) 
			{
				if (this.midlet.currentRoute.next() != null) 
				{
					routeDistance = this.updateNearest(this.midlet.currentRoute.next().lat,
							this.midlet.currentRoute.next().lon,
							this.midlet.currentRoute.current().lat,
							this.midlet.currentRoute.current().lon,
							this.mapCanvas.gpsLat, this.mapCanvas.gpsLon, 1);
				}
			} 
			else 
			{
				routeDistance = this.updateNearest(this.midlet.currentRoute.previous().lat,
						this.midlet.currentRoute.previous().lon,
						this.midlet.currentRoute.current().lat,
						this.midlet.currentRoute.current().lon,
						this.mapCanvas.gpsLat, this.mapCanvas.gpsLon, 1);
			}

			int pointIndex = -1;
			// The segments next to the nearest route point are checked only while already off
			// track.
			if (this.offTrack > 0) 
			{
				Vector points = this.midlet.currentRoute.points;
				if ((pointIndex = this.waypointFilter.nearestIndex(points, this.mapCanvas.gpsLat,
					this.mapCanvas.gpsLon)) != -1) 
				{
					if (pointIndex + 1 < points.size()) 
					{
						aheadDistance = this.updateNearest(((Sample) points.elementAt(pointIndex)).lat,
								((Sample) points.elementAt(pointIndex)).lon,
								((Sample) points.elementAt(pointIndex + 1)).lat,
								((Sample) points.elementAt(pointIndex + 1)).lon,
								this.mapCanvas.gpsLat, this.mapCanvas.gpsLon, 2);
					}

					if (pointIndex - 1 >= 0) 
					{
						behindDistance = this.updateNearest(((Sample) points.elementAt(pointIndex)).lat,
								((Sample) points.elementAt(pointIndex)).lon,
								((Sample) points.elementAt(pointIndex - 1)).lat,
								((Sample) points.elementAt(pointIndex - 1)).lon,
								this.mapCanvas.gpsLat, this.mapCanvas.gpsLon, 3);
					}
				}
			}

			double nearest;
			if (this.offTrack > 0) 
			{
				// A zero distance means that candidate was not computed, so it is left out of the
				// minimum. Example: route 180, ahead 90, behind unset gives 90.
				if (aheadDistance == 0.0D && behindDistance == 0.0D) 
				{
					nearest = routeDistance;
				} 
				else if (aheadDistance == 0.0D) 
				{
					nearest = Math.min(behindDistance, routeDistance);
				} 
				else if (behindDistance == 0.0D) 
				{
					nearest = Math.min(aheadDistance, routeDistance);
				} 
				else 
				{
					nearest = Math.min(behindDistance,
							Math.min(routeDistance, aheadDistance));
				}
				this.distanceText = (int) (this.midlet.imperialUnits ? AppCore.toFeet(nearest) : nearest) + (this.midlet.imperialUnits ? " ft" : " m");
			} 
			else 
			{
				this.distanceText = "-";
				nearest = routeDistance;
				this.offTrackPoint = null;
			}

			int nearestKind;
			// The kind is found by exact equality, checking the current segment first, so a tie
			// goes to it.
			if (nearest == routeDistance) 
			{
				nearestKind = 1;
				this.offTrackPoint = this.nearestOnRoute;
			} 
			else if (nearest == aheadDistance) 
			{
				nearestKind = 2;
				this.offTrackPoint = this.nearestAhead;
			} 
			else 
			{
				nearestKind = 3;
				this.offTrackPoint = this.nearestBehind;
			}

			// Below 70 m counts as back on track and any sound is stopped.
			if (nearest < 70.0D) 
			{
				if (this.soundPlaying) 
				{
					this.stopSound();
				}

				this.offTrack = 0;
			}

			if (nearest > 250.0D) 
			{
				if (this.soundPlaying) 
				{
					this.stopSound();
				}

				// Above 250 m the user is asked once whether to leave the route, except at the
				// first waypoint or after the path was confirmed.
				if (this.midlet.currentRoute.currentIndex() != 0
						&& !this.midlet.pathConfirmed) 
				{
					this.midlet.messageBox.show(2, 27, "Would you like to leave the pre-defined route? The recording will continue.", true);
				}

				this.offTrack = 2;
			} 
			else if (nearest > 100.0D) 
			{
				// Crossing 100 m from on track raises a warning and queues the end-of-turn sound,
				// except at the first waypoint.
				if (this.offTrack < 1 && this.midlet.currentRoute.currentIndex() != 0) 
				{
					this.turnEndPending = true;
					this.midlet.messageBox.show(1, 4, "You are now off-track!", true);
				}

				this.offTrack = 1;
			}

			if (this.lastOffTrack != this.offTrack) 
			{
				this.lastOffTrack = this.offTrack;
				int targetIdx;
				// On return to the track, the route moves forward to the point after the matched
				// segment, never backwards.
				if (this.offTrack == 0 && (targetIdx = this.targetIndex(nearestKind,
						pointIndex)) != -1 && this.midlet.currentRoute.currentIndex() < targetIdx) 
				{
					this.midlet.currentRoute.startAt(targetIdx);
				}

				this.mapCanvas.resetIcons();
			}
		} catch (Exception e) 
		{
			MapCanvas.logError(" offtrack " + e.toString());
			this.distanceText = "-";
		}
	}

	/**
	 * Kind 1 gives the waypoint after the current one, kind 2 the point after the nearest one and
	 * kind 3 the nearest one itself. Example: nearest index 12 on the segment ahead gives 13.
	 */
	private int targetIndex(int nearestKind, int pointIndex) 
	{
		switch (nearestKind) 
		{
			case 1:
				return this.midlet.currentRoute.currentIndex() + 1;
			case 2:
				return pointIndex + 1;
			case 3:
				return pointIndex;
			default:
				return -1;
		}
	}

	/**
	 * Grows the bounding box of the points seen so far. A zero min counts as unset. When the
	 * canvas position lies outside the box, maxLat and maxLon are reset, which later makes refreshPois
	 * recenter.
	 */
	public final boolean updateBounds(double latitude, double longitude) 
	{
		if (latitude > this.maxLat) 
		{
			this.maxLat = latitude;
		}

		if (this.minLat == 0.0D) 
		{
			this.minLat = latitude;
		} 
		else if (latitude < this.minLat) 
		{
			this.minLat = latitude;
		}

		if (longitude > this.maxLon) 
		{
			this.maxLon = longitude;
		}

		if (this.minLon == 0.0D) 
		{
			this.minLon = longitude;
		} 
		else if (longitude < this.minLon) 
		{
			this.minLon = longitude;
		}

		// True when the canvas centre lies inside the box, edges included.
		if (!(this.maxLat < this.mapCanvas.centerLat) 
				&& !(this.minLat > this.mapCanvas.centerLat)
				&& !(this.maxLon < this.mapCanvas.centerLon) 
				&& !(this.minLon > this.mapCanvas.centerLon)) 
		{
			return true;
		} 
		else 
		{
			this.maxLat = 0.0D;
			this.maxLon = 0.0D;
			return false;
		}
	}

	private void checkPois() 
	{
		try 
		{
			// A focused POI loses focus once the centre lies more than 20 px from it on either
			// axis.
			if (this.mapCanvas.poiFocused 
					&& !this.isNear(this.mapCanvas.centerLat, 
							this.mapCanvas.centerLon, 
							this.mapCanvas.selectedPoi.latitude, 
							this.mapCanvas.selectedPoi.longitude, 20)) 
			{
				this.mapCanvas.poiFocused = false;
				this.mapCanvas.selectedPoi = null;
			}

			if (!this.mapCanvas.poiFocused) 
			{
				// The list is scanned from the end; the first POI within 20 px stops the scan, and
				// it is focused only if its name is not the route title.
				for (int index = this.pois.length - 1; index >= 0; --index) 
				{
					if (this.isNear(this.mapCanvas.centerLat, this.mapCanvas.centerLon, 
							this.pois[index].latitude, this.pois[index].longitude, 20)) 
					{
						if (this.midlet.currentRoute == null
								|| !this.midlet.currentRoute.title.equals(this.pois[index].name)) 
						{
							this.mapCanvas.selectedPoi = this.pois[index];
							this.mapCanvas.poiFocused = true;
						}
						break;
					}
				}
			}

			// When the box is set and the centre has left it, the app is asked to centre on the
			// canvas position again.
			if (this.maxLat != 0.0D && this.minLon != 0.0D 
					&& (this.maxLat < this.mapCanvas.centerLat || this.minLat > this.mapCanvas.centerLat 
					|| this.maxLon < this.mapCanvas.centerLon || this.minLon > this.mapCanvas.centerLon)) 
			{
				this.midlet.centerOn(this.mapCanvas.centerLat, this.mapCanvas.centerLon);
			}
		} catch (Exception e) 
		{
			MapCanvas.logError(" checkPOI:" + e.toString());
		}
	}

	/**
	 * With checkDistance set, no point is recorded within 200 m of the previous one. A heading
	 * change of 45° or more bypasses that check through checkHeadingChange.
	 */
	private void addTrackPoint(boolean checkDistance) 
	{
		if (this.midlet.currentRoute != null && this.mapCanvas.gpsLat != 0.0D 
				&& this.midlet.recording && !this.mapCanvas.routePaused) 
		{
			if (checkDistance) 
			{
				Sample lastPoint = null;
				if (this.midlet.currentRoute.predefined) 
				{
					if (this.midlet.recordingRoute != null) 
					{
						lastPoint = this.midlet.recordingRoute.previous();
					}
				} 
				else 
				{
					lastPoint = this.midlet.currentRoute.previous();
				}

				// The check is against the point that previous() returns on the route being
				// written: the recording route on a predefined route, otherwise the current route.
				if (lastPoint != null 
						&& GeoMath.distanceKm(this.mapCanvas.gpsLat,
								this.mapCanvas.gpsLon, lastPoint.lat, lastPoint.lon) < 0.2D) 
				{
					return;
				}
			}

			// On a predefined route the point is added to the recording route with type 5;
			// otherwise it goes to the current route with type 3 and the grid tiles near it are
			// marked.
			if (this.midlet.currentRoute.predefined) 
			{
				if (this.midlet.recordingRoute != null) 
				{
					this.midlet.recordingRoute.addPoint(5, this.mapCanvas.gpsLon, 
							this.mapCanvas.gpsLat, this.mapCanvas.altitude,
							this.mapCanvas.speed, this.mapCanvas.heading);
				}
			} 
			else 
			{
				this.midlet.currentRoute.addPoint(3, this.mapCanvas.gpsLon, 
						this.mapCanvas.gpsLat, this.mapCanvas.altitude,
						this.mapCanvas.speed, this.mapCanvas.heading);
				this.markTilesNear(this.midlet.currentRoute.lastPoint(), -1, false);
			}
		}

	}

	/**
	 * A square test in pixels, not a circle: both axis offsets must be within radius.
	 */
	private boolean isNear(double lat1, double lon1, double lat2,
			double lon2, int radius) {
		int columnOffset = this.columnDistance(lon1, lon2);
		int rowOffset = this.rowDistance(lat1, lat2);
		return radius >= columnOffset && -radius <= columnOffset && radius >= rowOffset
				&& -radius <= rowOffset;
	}

	private void checkHeadingChange() 
	{
		// A heading of -10000 is skipped, and lastHeading keeps its value.
		if (this.mapCanvas.heading != -10000) 
		{
			// Zero counts as unset, so a heading of exactly 0 is seeded again on the next call.
			if (this.lastHeading == 0.0D) 
			{
				this.lastHeading = this.mapCanvas.heading;
			}

			// A turn across north (e.g. 350 to 10 degrees) is 20 degrees, not 340.
			double turn = Math.abs(this.lastHeading - this.mapCanvas.heading);
			// Example: 90 to 150 degrees is a 60 degree turn and adds a point whatever the
			// distance.
			if (turn >= 45.0D && turn <= 315.0D) 
			{
				this.addTrackPoint(false);
			}

			this.lastHeading = this.mapCanvas.heading;
		}

	}

	private void playSound(int loopCount, String soundName) {
		
		// Set before anything can fail, so a sound that does not start still counts as playing
		// until stopSound clears it.
		this.soundPlaying = true;
		try 
		{
			this.soundStream = this.getClass().getResourceAsStream(
					"/snd/" + soundName + ".mp3");
		
			// Plays the resource /snd/<soundName>.mp3 at full volume, muted when the app is muted,
			// repeating loopCount times.
			this.player = Manager.createPlayer(this.soundStream, "audio/mp3");
			this.player.addPlayerListener(this);
			this.player.realize();
			this.player.setLoopCount(loopCount);
			this.volume = (VolumeControl) this.player
					.getControl("VolumeControl");
			if (this.volume != null) 
			{
				this.volume.setLevel(100);
				this.volume.setMute(this.midlet.muted);
			}

			this.player.prefetch();
			this.player.start();
		} catch (Exception e) 
		{
			MapCanvas.logError(" playS: " + e.toString());
		}
	}

	/**
	 * Clears both sound flags before closing, so the end-of-turn sound is not queued again.
	 */
	public final void stopSound() 
	{
		MapCanvas.logDebug(" stopSound ");
		this.turnEndPending = false;
		this.soundPlaying = false;

		try 
		{
			this.closePlayer();
		} catch (Exception e) 
		{
			MapCanvas.logError(" stopS: " + e.toString());
		}

		this.closeStream();
	}

	public final void playerUpdate(Player player, String event, Object eventData) 
	{
		MapCanvas.logDebug(" plUpdate " + event);
		// At the end of the media the player and stream are closed; closing posts CLOSED, whose
		// handling calls stopSound and clears soundPlaying.
		if (event.equals(PlayerListener.END_OF_MEDIA)) 
		{
			try 
			{
				this.closePlayer();
			} catch (MediaException e) 
			{
			}

			this.closeStream();
		}

		if (event.equals(PlayerListener.CLOSED)) 
		{
			this.stopSound();
		} 
		else if (event.equals(PlayerListener.ERROR)) 
		{
			MapCanvas.logError(" plUpd " + eventData.toString());
		}
	}

	/**
	 * Stepping down through the player states in order lets close run from any state.
	 */
	private void closePlayer() throws MediaException {
		if (this.player != null) 
		{
			if (this.player.getState() == Player.STARTED) 
			{
				this.player.stop();
			}

			if (this.player.getState() == Player.PREFETCHED) 
			{
				this.player.deallocate();
			}

			if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) 
			{
				this.player.close();
			}
		}

		this.player = null;
	}

	private void closeStream() 
	{
		// The player reference is dropped here as well, so after this call no player is
		// referenced.
		this.player = null;

		try 
		{
			if (this.soundStream != null) 
			{
				this.soundStream.close();
			}
		} catch (Exception e) 
		{
			MapCanvas.logError(" clis " + e.toString());
		} finally 
		{
			this.soundStream = null;
		}

	}
}
