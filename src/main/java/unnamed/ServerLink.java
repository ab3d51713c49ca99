/*
 * Runs one socket session with a map server on a background thread and converts between the app
 * and the server's tagged binary messages. run() opens serverUrl and writes the opening messages
 * straight to socketData: an activation flag on the full version, an init record and a POI-type
 * request. It then hands that stream to sendQueue and reads one tagged response per loop pass.
 * parseResponse clears the per-response scratch fields and flags, dispatches on the tag to a
 * parser that reads the result code and payload into AppCore and AppCore.settings, and then
 * applyResponseState acts on whatever flags the parser raised. The public send methods write into
 * requestWriter, which is backed by sendQueue; each goes through ensureConnected (start the worker
 * if needed, take requestLock, stamp responseStart) and releases the lock in finally, while
 * checkTimeouts drops the session when a reply is more than 70 seconds late.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import evvivex.data.POI;

/**
 * Only run() and the parsers it calls read from socketData. Requests from the public send methods
 * go through requestWriter and sendQueue instead, so they are written to the queue rather than to
 * the socket itself.
 */
public final class ServerLink implements Runnable {
    /**
     * Connection opened by run(); socketStream wraps it once an open succeeds.
     */
    private SocketConnection socket;
    private String serverUrl;
    private AppCore mainApp;
    /**
     * Time in milliseconds when the last request was sent, or 0 while no reply is awaited.
     * ensureConnected sets it, parseResponse clears it on every reply, and checkTimeouts compares
     * it against a 70 second limit.
     */
    private long responseStart;
    /**
     * Holds one of three states: 1 before any attempt, 0 after a successful open (which tells
     * run() to send the opening messages), or the wall-clock time of the last failed attempt, used
     * to space retries 70 seconds apart once retryEnabled is off.
     */
    private long lastConnectTime;
    private Thread worker;
    /**
     * True from the end of the opening messages until resetState; checkTimeouts only polls while
     * it is set.
     */
    public boolean connected;
    /**
     * Set after checkTimeouts asks for the peer's route and not cleared in this class, so that
     * request goes out at most once per instance.
     */
    private boolean peerRouteRequested;
    /**
     * Remembers whether the last map list request was the general one (requestUserMaps false), and
     * is passed to MapSelectForm when the list arrives.
     */
    private boolean overviewMode;
    /**
     * Stream over the current socket, rebuilt on every connection; run() writes the opening
     * messages to it and every parser reads from it.
     */
    private DataStream socketData;
    /**
     * Created once over sendQueue and reused across reconnects, so every public send method writes
     * here rather than to the socket.
     */
    private DataStream requestWriter;
    /**
     * Brackets each request: taken in ensureConnected, released in the finally block of every send
     * method and again in resetState.
     */
    private Lock requestLock;
    private SendQueue sendQueue;
    private SocketStream socketStream;

    /**
     * Result code read first by every parser; those that branch on it treat 100 as success, and
     * where 105 is handled it reports an empty result.
     */
    private int responseCode;
    /**
     * Failed connection attempts since the last success or resetRetry; run() turns quick retries
     * off from this count.
     */
    private int retryCount;
    /**
     * Scratch results of the response being parsed, cleared at the start of parseResponse and read
     * by applyResponseState; currentTile is cleared by parseTile itself.
     */
    private POI currentPoi;
    private Route currentRoute;
    private Sample currentRoutePoint;
    private MapInfo currentMapInfo;
    private MapTile currentTile;

    /**
     * Flags a parser raises for applyResponseState, all reset before each response is parsed.
     */
    private boolean hasMaps;
    private boolean hasPois;
    private boolean hasDescription;
    private boolean mapUpdated;
    private boolean poiChanged;

    /**
     * Loop condition of run(); set when the thread starts and cleared by stop, and ensureConnected
     * starts the worker whenever it is false.
     */
    private boolean running;
    /**
     * Set when checkTimeouts sends the fullError report, so parseErrorAck shows no message for
     * that reply.
     */
    private boolean errorSent;
    /**
     * While true, run() reconnects without waiting; the fourth failed attempt in a row clears it
     * and resetRetry sets it again.
     */
    public boolean retryEnabled;
    /**
     * Text waiting to be reported: checkTimeouts sends any non-empty value with the prefix
     * FullERR: and then empties it.
     */
    public static String fullError = "";

    /**
     * Only builds state; no thread or socket exists until start or the first send.
     */
    public ServerLink(AppCore midlet, String url) {
        this.socket = null;
        this.serverUrl = "";
        this.responseStart = 0L;
        this.lastConnectTime = 1L;
        this.connected = false;
        this.peerRouteRequested = false;
        this.overviewMode = false;
        this.socketData = null;
        this.socketStream = new SocketStream();
        this.responseCode = 0;
        this.retryCount = 0;
        this.currentPoi = null;
        this.currentRoute = null;
        this.currentRoutePoint = null;
        this.currentMapInfo = null;
        this.currentTile = null;
        this.hasMaps = false;
        this.hasPois = false;
        this.hasDescription = false;
        this.mapUpdated = false;
        this.poiChanged = false;
        this.running = false;
        this.errorSent = false;
        this.retryEnabled = true;
        this.mainApp = midlet;
        this.serverUrl = url;
        this.sendQueue = new SendQueue(16, 1);
        this.requestWriter = new DataStream(this.sendQueue);
        this.requestLock = new Lock();
    }

    /**
     * Shared teardown for stop, timeouts and read failures. It clears connected, frees
     * requestLock, and closes socketStream so that the next pass of run() takes the reconnect
     * branch.
     */
    private void resetState() {
        this.connected = false;
        this.requestLock.release();
        this.socketStream.close();
    }

    /**
     * Creates the worker only when none exists, so repeated calls from ensureConnected during
     * start-up still leave a single thread.
     */
    public final void start() {
        MapCanvas.logDebug(" startDD ");
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Clearing running ends run()'s loop after its current pass, and nulling worker lets a later
     * start create a fresh thread.
     */
    public final void stop() {
        this.running = false;
        this.worker = null;
        this.resetState();
    }

    /**
     * Each pass either reconnects when socketStream is closed or reads and handles exactly one
     * response. Any exception in a pass shows a message and tears the session down, and the next
     * pass reconnects.
     */
    public final void run() {
        this.running = true;
        while (this.running) {
            try {
                if (!this.socketStream.isOpen()) {
                    // reconnect at once while retries are enabled, otherwise at most every 70 seconds
                    if (this.retryEnabled || this.lastConnectTime == 1L || System.currentTimeMillis() - this.lastConnectTime > 70000L) {
                        try {
                            if (this.mainApp.networkMonitor.state == 1) {
                                this.mainApp.canvas.keyScrolling = false;
                            }
                            // The result is cast to SocketConnection, so serverUrl must name a
                            // socket connection.
                            this.socket = (SocketConnection)Connector.open(this.serverUrl);
                            this.mainApp.networkMonitor.reset();
                            this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                            // 0 is the success marker checked just below; retryCount restarts so
                            // the next outage gets its full set of quick retries.
                            this.lastConnectTime = 0L;
                            this.retryCount = 0;
                            this.mainApp.canvas.mapView.unlock();
                        }
                        catch (SecurityException e) {
                            // A refused permission only notifies the app; lastConnectTime keeps
                            // its value, so no new session is set up unless it was already 0.
                            this.mainApp.onSecurityError();
                        }
                        catch (Exception e) {
                            // A failed open marks the app offline and stamps the attempt time,
                            // which spaces later attempts once retryEnabled is off.
                            this.mainApp.networkMonitor.reset();
                            this.mainApp.offline = true;
                            this.lastConnectTime = System.currentTimeMillis();
                            this.mainApp.messageBox.dismissIfMatch(0);
                            this.mainApp.canvas.mapView.setCenter(this.mainApp.canvas.centerLat, this.mainApp.canvas.centerLon);
                            // With retryCount starting at 0, failures one to three only count up.
                            // The fourth finds 3, turns quick retries off and asks the user to
                            // reconnect by hand; after that, attempts come at most every 70
                            // seconds.
                            if (this.retryCount >= 3) {
                                this.retryEnabled = false;
                                this.mainApp.messageBox.show(1, 0, "No connection to the server. Please connect to the server manually (Options menu) when having network coverage again.", true);
                            }
                            ++this.retryCount;
                        }
                    }
                    // Entered once lastConnectTime is 0, which a successful open in this pass
                    // sets; after a failed or skipped attempt the loop sleeps 200 ms instead.
                    if (this.lastConnectTime == 0L) {
                        // The stream wrapper and a new DataStream over it are built for each
                        // connection, replacing socketData from any earlier session.
                        this.socketStream.open(this.socket);
                        this.socketData = new DataStream(this.socketStream);
                        // Opening order is the activation flag (full version only), the init
                        // record, then the POI-type request. All of them go straight to socketData
                        // before connected is set and sendQueue is given the stream.
                        if (this.mainApp.fullVersion) {
                            this.sendActivation();
                        }
                        this.sendInit(this.mainApp.installationId, this.mainApp.userName, this.mainApp.deviceName, this.mainApp.imei, this.mainApp.languageCode, "1.32", this.mainApp.fullVersion, this.mainApp.peerName);
                        this.sendPoiInit();
                        this.connected = true;
                        if (this.mainApp.fullVersion) {
                            this.sendQueue.setSender(this.socketData, 3);
                            continue;
                        }
                        this.sendQueue.setSender(this.socketData, 2);
                        continue;
                    }
                    // A short pause before checking again, so a closed link with retries paused
                    // does not spin.
                    Thread.sleep(200L);
                    continue;
                }
                else {
                    // readTag returns the message code and the parser consumes the rest of that
                    // message, so the stream stays aligned on the next tag; acknowledge runs only
                    // after the response was handled.
                    this.parseResponse(this.socketData.readTag());
                    this.sendQueue.acknowledge();
                }
            }
            catch (Exception e) {
                // Any failure lands here, including an IOException from a parser or an unknown
                // tag; resetState closes the stream so the next pass reconnects and sends the
                // opening messages again.
                MapCanvas.logError(" DD: " + e.toString());
                this.mainApp.messageBox.show(1, 0, "No connection to the server", false);
                this.resetState();
            }
        }
        this.resetState();
    }

    /**
     * Resets the per-response scratch fields and flags so nothing from the previous message
     * reaches applyResponseState, then parses and applies one message whose tag run() has already
     * read.
     */
    private void parseResponse(final int code) throws IOException {
        this.responseStart = 0L;
        this.currentPoi = null;
        this.currentRoute = null;
        this.currentRoutePoint = null;
        this.currentMapInfo = null;
        this.hasDescription = false;
        this.mapUpdated = false;

        this.hasMaps = false;
        this.hasPois = false;
        this.poiChanged = false;

        try {
            switch (code) {
                case 4: {
                    this.parseMapOverview();
                    break;
                }
                case 6: {
                    this.parseTile();
                    break;
                }
                case 7: {
                    this.parsePoi();
                    break;
                }
                case 9: {
                    this.parseMailResult();
                    break;
                }
                case 10: {
                    this.parseDescription();
                    break;
                }
                case 27: {
                    this.parseEventAck();
                    break;
                }
                case 30: {
                    this.parseActivation();
                    break;
                }
                case 31: {
                    this.parseMailAck();
                    break;
                }
                case 26: {
                    this.parseErrorAck();
                    break;
                }
                case 33: {
                    this.parseZoomLevels();
                    break;
                }
                case 34: {
                    this.parseTour();
                    break;
                }
                case 40: {
                    this.parseSearchResult();
                    break;
                }
                case 41: {
                    this.parseMapData();
                    break;
                }
                case 39: {
                    this.parsePoiTypes();
                    break;
                }
                case 42: {
                    this.parseInit();
                    break;
                }
                // An unknown code leaves its payload unread, so it is raised as an IOException and
                // run() drops the connection instead of reading on from a wrong position.
                default: {
                    throw new IOException("Illegal Message Code " + code);
                }
            }
        }
        catch (IOException e) {
            // Stream errors propagate to run() and end the session.
            throw e;
        }
        catch (Exception e) {
            // Other exceptions only cut this message's parsing short; applying still follows.
            MapCanvas.logError(" parseresponse: " + e.toString());
        }

        // Runs even when parsing failed part-way, acting on whatever flags the parser had set by
        // then; its own errors are logged and do not end the session.
        try {
            this.applyResponseState();
        } catch (Exception e) {
            MapCanvas.logError(" handleresp: " + e.toString());
        }
    }

    /**
     * Acts on the flags and scratch fields left by the parser, in a fixed order: map switch, POI
     * refresh, map list, search results (which ends the method), POI details, a received route,
     * and finally the step that requests the next pending item.
     */
    private void applyResponseState() throws Exception {
        if (this.mapUpdated) {
            int previousMapId = 0;
            // A canvas centre of exactly 0,0 is taken as unset and replaced by the new map's
            // default centre.
            if (this.mainApp.canvas.centerLat == 0.0 && this.mainApp.canvas.centerLon == 0.0) {
                this.mainApp.canvas.centerLat = this.mainApp.pendingMap.lat;
                this.mainApp.canvas.centerLon = this.mainApp.pendingMap.lon;
                this.mainApp.needsLocation = false;
            }
            if (this.mainApp.trackEnabled) {
                ++this.mainApp.counter;
            }
            // On the very first map there is no currentMap, so the new map's own id is stored as
            // lastmapid.
            if (this.mainApp.currentMap != null) {
                previousMapId = this.mainApp.currentMap.id;
            }
            else {
                previousMapId = this.mainApp.pendingMap.id;
            }
            this.mainApp.currentMap = this.mainApp.pendingMap;
            // The new map's id, label, description, default centre and bounding coordinates are
            // copied into AppCore.settings under fixed keys.
            AppCore.settings.put("mapid", String.valueOf(this.mainApp.currentMap.id));
            AppCore.settings.put("mapname", this.mainApp.currentMap.label);
            AppCore.settings.put("mapdesc", this.mainApp.currentMap.description);
            AppCore.settings.put("deflat", String.valueOf(this.mainApp.currentMap.lat));
            AppCore.settings.put("deflong", String.valueOf(this.mainApp.currentMap.lon));
            AppCore.settings.put("lat1", String.valueOf(this.mainApp.currentMap.lat1));
            AppCore.settings.put("lat2", String.valueOf(this.mainApp.currentMap.lat2));
            AppCore.settings.put("long1", String.valueOf(this.mainApp.currentMap.long1));
            AppCore.settings.put("long2", String.valueOf(this.mainApp.currentMap.long2));
            AppCore.settings.put("lastmapid", String.valueOf(previousMapId));
            // A map other than currentMapId triggers a full data fetch. Stored data is moved and
            // removed when an old map id exists, a busy box opens, and requestType 1 marks the
            // request. sendMapData then asks for the map by id with content 4, and the view
            // centres on the map.
            if (this.mainApp.currentMap.id != this.mainApp.currentMapId) {
                if (this.mainApp.currentMapId != 0) {
                    AppCore.settings.moveMap(this.mainApp.currentMap.id, this.mainApp.currentMapId);
                    AppCore.settings.removeMap(this.mainApp.currentMap.id, this.mainApp.currentMapId);
                }
                this.mainApp.messageBox.show(3, 0, "Request data...", true);
                this.mainApp.requestType = 1;
                this.sendMapData(1, 4, false, 0.0, 0.0, this.mainApp.currentMap.id, "", "");
                this.mainApp.centerOn(this.mainApp.currentMap.lat, this.mainApp.currentMap.lon);
            }
            // pendingMap is cleared so that a later map record with no switch waiting is read into
            // a throwaway object by parseMapData.
            this.mainApp.currentMapId = this.mainApp.currentMap.id;
            this.mainApp.pendingMap = null;
            this.mainApp.onMapChanged();
        }

        if (this.poiChanged) {
            this.mainApp.canvas.mapView.refreshPois(false);
        }
        if (this.hasMaps) {
            // A list of exactly one map skips the selection form. A fresh pendingMap is set up, so
            // the reply to this by-id record request (content 2) is applied as a map switch by the
            // mapUpdated branch above.
            if (this.mainApp.mapInfos.size() == 1) {
                this.mainApp.overviewRequested = false;
                this.mainApp.pendingMap = new MapInfo();
                this.mainApp.server.sendMapData(1, 2, false, 0.0, 0.0, ((MapInfo)this.mainApp.mapInfos.elementAt(0)).id, "", "");
            }
            else {
                // With zero or several maps the selection form opens, given overviewMode as
                // sendMapOverview recorded it.
                this.mainApp.display.setCurrent(new MapSelectForm(this.mainApp, this.overviewMode, false));
            }
        }
        // Search results end handling here; none of the later steps run for them.
        if (this.hasPois) {
            this.mainApp.onSearchResults();
            return;
        }

        // Details are shown only when this reply was a description and a POI is being viewed;
        // parseDescription has already stored the text on detailPoi if the ids matched.
        if (this.mainApp.detailPoi != null && this.hasDescription) {
            this.mainApp.showDetails(this.mainApp.detailPoi);
        }
        // A route here normally comes from parseTour; parseMapData clears its own after a complete
        // batch.
        if (this.currentRoute != null) {
            this.currentRoute.markEndpoints();
            // With no pending route id list, the route either becomes the template for
            // routeToRecord or is offered to the user as a received route. Both branches clear
            // currentRoute, so the pending-items step below ignores it.
            if (this.mainApp.routeIds == null) {
                if (this.mainApp.routeToRecord != null) {
                    // A routeToRecord holding a single point takes the received route's point list
                    // whole. In either case it is stored as predefined and the canvas moves to its
                    // first point.
                    if (this.mainApp.routeToRecord.pointCount() == 1) {
                        this.mainApp.routeToRecord.points = this.currentRoute.points;
                    }
                    this.mainApp.routeToRecord.predefined = true;
                    AppCore.settings.storeRoute(this.mainApp.routeToRecord);
                    this.currentRoute = null;
                    this.mainApp.canvas.setPosition(((Sample)this.mainApp.routeToRecord.points.elementAt(0)).lat, ((Sample)this.mainApp.routeToRecord.points.elementAt(0)).lon, false);
                    // Starting is offered only when gpsStatus is above 1; otherwise the user is
                    // told a GPS position is needed.
                    if (this.mainApp.canvas.gpsStatus > 1) {
                        this.mainApp.messageBox.show(2, 6, "Start route immediatelly?", true);
                    }
                    else {
                        this.mainApp.messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
                    }
                }
                else {
                    // Duplicates are detected by pointTotal and title. A new route is saved under
                    // the current map id, or -1 without a map, and marked saved.
                    if (!AppCore.settings.hasRoute(this.currentRoute.pointTotal, this.currentRoute.title)) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.saveRoute(this.currentRoute, this.mainApp.currentMap.id);
                        }
                        else {
                            AppCore.settings.saveRoute(this.currentRoute, -1);
                        }
                        this.currentRoute.saved = true;
                    }
                    // The prompt names mainApp.peerName, and the route is parked in receivedRoute
                    // for the answer to the dialog.
                    this.mainApp.messageBox.show(2, 8, "Route " + this.currentRoute.title + " received from " + this.mainApp.peerName + " loaded. Do you want to use it?", true);
                    this.mainApp.receivedRoute = this.currentRoute;
                    this.currentRoute = null;
                }
            }
        }
        // Loads a list of POIs and routes one request at a time. Each reply is stored, its id is
        // marked "-1" in poiIds or routeIds, and the next unmarked id is requested, so the chain
        // advances only as replies arrive. Description replies do not advance it.
        if (this.mainApp.pendingItems != null && !this.hasDescription) {
            try {
                // loadedCount below the array length means items are outstanding; otherwise the
                // load is reported finished at once.
                if (this.mainApp.pendingItems.length > this.mainApp.loadedCount) {
                    if (this.currentRoute != null) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.saveRoute(this.currentRoute, this.mainApp.currentMap.id);
                        }
                        else {
                            AppCore.settings.saveRoute(this.currentRoute, -1);
                        }
                        // The slot in pendingItems is the position of the route's id in routeIds,
                        // and that entry becomes "-1" so the request loop below skips it; POIs use
                        // their position in poiIds the same way.
                        this.mainApp.pendingItems[this.mainApp.routeIds.indexOf(String.valueOf(this.currentRoute.id))] = this.currentRoute;
                        this.mainApp.routeIds.setElementAt("-1", this.mainApp.routeIds.indexOf(String.valueOf(this.currentRoute.id)));
                        ++this.mainApp.loadedCount;
                    }
                    if (this.currentPoi != null) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.savePoi(this.currentPoi, this.mainApp.currentMap.id, false);
                        }
                        else {
                            AppCore.settings.savePoi(this.currentPoi, -1, false);
                        }
                        this.mainApp.pendingItems[this.mainApp.poiIds.indexOf(String.valueOf(this.currentPoi.id))] = this.currentPoi;
                        this.mainApp.poiIds.setElementAt("-1", this.mainApp.poiIds.indexOf(String.valueOf(this.currentPoi.id)));
                        ++this.mainApp.loadedCount;
                    }
                    // Progress is 100 divided by the item count, times loadedCount, rounded to
                    // whole percent: 4 items with 3 loaded gives 75%.
                    this.mainApp.messageBox.setMessage("Loading... " + MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / this.mainApp.pendingItems.length * this.mainApp.loadedCount, 0)) + "%");
                    // request the next item still marked as pending
                    if (this.mainApp.poiIds.size() > 0) {
                        for (int j = 0; j < this.mainApp.poiIds.size(); ++j) {
                            if (!((String)this.mainApp.poiIds.elementAt(j)).equals("-1")) {
                                this.sendLoadPoi(Integer.parseInt((String)this.mainApp.poiIds.elementAt(j)));
                                return;
                            }
                        }
                    }
                    // Route ids are reached only when every POI id is already marked, so POIs
                    // always load first.
                    if (this.mainApp.routeIds.size() > 0) {
                        for (int j = 0; j < this.mainApp.routeIds.size(); ++j) {
                            if (!((String)this.mainApp.routeIds.elementAt(j)).equals("-1")) {
                                this.sendLoadTour(2, null, Integer.parseInt((String)this.mainApp.routeIds.elementAt(j)));
                                return;
                            }
                        }
                    }
                    // No unmarked id remained in either list, so the load is complete.
                    this.mainApp.onItemsLoaded();
                }
                else {
                    this.mainApp.onItemsLoaded();
                }
            }
            catch (Exception e) {
                MapCanvas.logError(" searchresid " + e.toString());
            }
        }
    }

    /**
     * Reply to a mail request: only code 100 counts as sent, and the code is kept in responseCode.
     */
    private void parseMailResult() throws IOException {

      try {
          this.responseCode = this.socketData.readInt();
          if (this.responseCode != 100) {
              this.mainApp.messageBox.show(1, 0, "An error occured when sending the e-mail", false);
              return;
          }
          this.mainApp.messageBox.show(1, 0, "The e-mail has been sent successfully", false);
        } catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prsendt: " + e.toString());
        }
    }

    /**
     * Reply to sendMapOverview. Code 100 carries a count and that many records of id, label and
     * description, which replace mainApp.mapInfos and raise hasMaps. Codes 105 and 114 lead to the
     * no-data view or, for 114 on the full version, a purchase prompt.
     */
    private void parseMapOverview() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.mainApp.mapInfos = new Vector(this.socketData.readInt());
                this.hasMaps = true;
                // A new Vector's capacity equals the count it was built with, so this loop runs
                // count times and appends records in the order received. A count of 0 yields an
                // empty list, which applyResponseState shows in the selection form.
                for (int i = this.mainApp.mapInfos.capacity() - 1; i >= 0; --i) {
                    this.currentMapInfo = new MapInfo();
                    this.currentMapInfo.id = this.socketData.readInt();
                    this.currentMapInfo.label = this.socketData.readString();
                    this.currentMapInfo.description = this.socketData.readString();
                    this.mainApp.mapInfos.addElement(this.currentMapInfo);
                }
                this.mainApp.messageBox.hide();
            }
            else {
                // Unlike the other failure codes, 105 leaves overviewRequested as it was.
                if (this.responseCode == 105) {
                    this.mainApp.showNoData();
                    return;
                }
                if (this.responseCode == 114) {
                    this.mainApp.overviewRequested = false;
                    if (this.mainApp.fullVersion) {
                        this.mainApp.messageBox.show(2, 3, "You haven't bought terrain maps for this area - Would you like to purchase them now?", true);
                    }
                    else {
                        this.mainApp.showNoData();
                    }
                    return;
                }
                this.mainApp.overviewRequested = false;
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prmapo: " + e.toString());
        }
    }

    /**
     * Reply to sendMapData, laid out as the code, a map count with a map record, a POI count with
     * a timestamp and POIs, then a route count with a timestamp and routes with their points.
     * requestType tells which request this answers, and so which progress and empty messages
     * apply.
     */
    private void parseMapData() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            this.mainApp.awaitingMapData = false;
            if (this.responseCode == 100) {
                // a map record no switch waits for is read into a map of its own and dropped
                MapInfo map = this.mainApp.pendingMap;
                if (map != null) {
                    this.mapUpdated = true;
                }
                else {
                    map = new MapInfo();
                }
                // One map record is read when the count is positive; the doubles after its source
                // string are counted by extraCount and skipped.
                int count = this.socketData.readInt();
                if (count > 0) {
                    map.id = this.socketData.readInt();
                    map.label = this.socketData.readString();
                    map.description = this.socketData.readString();
                    map.lat1 = this.socketData.readDouble();
                    map.long1 = this.socketData.readDouble();
                    map.lat2 = this.socketData.readDouble();
                    map.long2 = this.socketData.readDouble();
                    map.lat = this.socketData.readDouble();
                    map.lon = this.socketData.readDouble();
                    map.source = this.socketData.readString();
                    final int extraCount = this.socketData.readInt();
                    for (int i = 0; i < extraCount; ++i) {
                        this.socketData.readDouble();
                    }
                }
                // In the POI section, requestType 3 is the only case that reports an empty list or
                // closes the box here, and the only one whose timestamp is kept as poitime.
                count = this.socketData.readInt();
                if (this.mainApp.requestType == 3 && count == 0) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no POIs", false);
                }
                else if (this.mainApp.requestType == 3) {
                    this.mainApp.messageBox.hide();
                }
                // The timestamp is present only when the count is positive, and it is consumed
                // even when it is not stored.
                if (count > 0) {
                    final long timeStamp = this.socketData.readLong();
                    if (this.mainApp.requestType == 3) {
                        AppCore.settings.put("poitime", String.valueOf(timeStamp));
                    }
                }
                // Progress is shown before each item, so for 8 POIs the values run 0, 12.5 … 87.5
                // before rounding. Only POIs unknown to settings are saved, and any such save
                // raises poiChanged for a marker refresh. Every POI, known or not, widens the map
                // view bounds.
                for (int i = 0; i < count; ++i) {
                    this.currentPoi = new POI();
                    this.readPoi();
                    this.mainApp.messageBox.setMessage("Points of Interest (POIs): " + MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / count * i, 0)) + "%");
                    if (!AppCore.settings.hasPoi(this.currentPoi.id)) {
                        this.poiChanged = true;
                        AppCore.settings.savePoi(this.currentPoi, this.mainApp.currentMap != null ? this.mainApp.currentMap.id : -1, false);
                    }
                    this.mainApp.canvas.mapView.updateBounds(this.currentPoi.latitude, this.currentPoi.longitude);
                }
                count = this.socketData.readInt();
                if (this.mainApp.requestType == 2 && count == 0) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no routes", false);
                }
                else if (this.mainApp.requestType == 2) {
                    this.mainApp.messageBox.hide();
                }
                // Unlike poitime, routetime is stored whatever the request type.
                if (count > 0) {
                    AppCore.settings.put("routetime", String.valueOf(this.socketData.readLong()));
                }
                // Each route record is followed by its point count and points: setCapacity sizes
                // the route first, and finish runs after the last point. A route already held
                // under the same pointTotal and title is not saved again.
                for (int i = 0; i < count; ++i) {
                    this.currentRoute = new Route();
                    this.readRoute();
                    this.mainApp.messageBox.setMessage("Routes: " + MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / count * i, 0)) + "%");
                    int pointCount = this.socketData.readInt();
                    this.currentRoute.setCapacity(pointCount);
                    for (int k = 0; k < pointCount; ++k) {
                        this.currentRoutePoint = new Sample();
                        this.readRoutePoint();
                        this.currentRoute.addPoint(this.currentRoutePoint);

                    }
                    this.currentRoute.finish();
                    if (!AppCore.settings.hasRoute(this.currentRoute.pointTotal, this.currentRoute.title)) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.saveRoute(this.currentRoute, this.mainApp.currentMap.id);
                        }
                        else {
                            AppCore.settings.saveRoute(this.currentRoute, -1);
                        }
                    }
                }
                // The "Request data..." box of a map change (type 1) closes once its data is in.
                if (this.mainApp.requestType > 1) {
                    this.mainApp.requestType = 0;
                }
                else {
                    this.mainApp.requestType = 0;
                    this.mainApp.messageBox.hide();
                }

                // Clearing these keeps applyResponseState from treating the batch's last route or
                // POI as a received route or a pending item.
                this.currentRoute = null;
                this.currentPoi = null;
            }
            else if (this.responseCode == 105) {
                // Types 2 and 3 get their empty message here; any non-zero type is then reset, and
                // with type 0 the box is just closed.
                if (this.mainApp.requestType == 2) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no routes", false);
                }
                if (this.mainApp.requestType == 3) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no POIs", false);
                }
                if (this.mainApp.requestType != 0) {
                    this.mainApp.requestType = 0;
                }
                else {
                    this.mainApp.messageBox.hide();
                }
            }
            else if (this.responseCode == 114) {
                // Code 114 carries the refused map's id, stored on pendingMap, which the requester
                // must have set before asking; the user is offered a purchase.
                this.mainApp.pendingMap.id = this.socketData.readInt();
                this.mainApp.messageBox.show(2, 3, "You haven't bought terrain maps for this area - Would you like to purchase them now?", true);
            }
            else if (this.responseCode == 117) {
                this.mainApp.messageBox.show(1, 0, "No new data.", false);
            }
            else {
                // Any other code abandons the pending map, so no switch is applied later.
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
                this.currentMapInfo = null;
                this.mainApp.pendingMap = null;
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prmapdata: " + e.toString());
        }
    }

    /**
     * Reply to sendMapTileId. The tile header is read field by field; the image bytes after it are
     * kept or discarded depending on whether the tile matches the app's current map type and zoom.
     */
    private void parseTile() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            // Cleared whatever the reply code is.
            this.mainApp.tileRequested = false;
            if (this.responseCode == 100) {
                try {
                    this.currentTile = new MapTile();
                    this.currentTile.tileId = this.socketData.readInt();
                    this.currentTile.mapId = this.socketData.readInt();
                    this.currentTile.noData = this.socketData.readBoolean();
                    this.currentTile.topLeftLat = this.socketData.readDouble();
                    this.currentTile.topLeftLon = this.socketData.readDouble();
                    this.currentTile.bottomRightLat = this.socketData.readDouble();
                    this.currentTile.bottomRightLon = this.socketData.readDouble();
                    this.currentTile.topRightLat = this.socketData.readDouble();
                    this.currentTile.topRightLon = this.socketData.readDouble();
                    this.currentTile.bottomLeftLat = this.socketData.readDouble();
                    this.currentTile.bottomLeftLon = this.socketData.readDouble();
                    // The centre is the mean of the left edge's two latitudes and of the top
                    // edge's two longitudes; top-left 48.2 and bottom-left 48.0 give a centre
                    // latitude of 48.1.
                    this.currentTile.centerLat = (this.currentTile.topLeftLat + this.currentTile.bottomLeftLat) / 2.0;
                    this.currentTile.centerLon = (this.currentTile.topLeftLon + this.currentTile.topRightLon) / 2.0;
                    this.currentTile.mapType = (short)this.socketData.readInt();
                    this.currentTile.zoom = (short)this.socketData.readInt();
                }
                catch (IOException e) {
                    throw e;
                }
                catch (Exception e) {
                    // A non-stream error while reading the header is logged, and handling goes on
                    // with the partly filled tile.
                    MapCanvas.logError(" til1 " + e.toString());
                }
                // only tiles matching the current tile size are used; others are skipped
                if (this.currentTile.mapType == this.mainApp.mapType && this.currentTile.zoom == this.mainApp.zoomLevel) {
                    this.mainApp.messageBox.dismissIfMatch(0);
                    // A tile flagged noData carries no image bytes and is added as it is;
                    // otherwise readRemaining supplies its image.
                    if (this.currentTile.noData) {
                        this.mainApp.canvas.mapView.addTile(this.currentTile);
                    }
                    else {
                        this.currentTile.imageData = this.socketData.readRemaining();
                        this.mainApp.canvas.mapView.addTile(this.currentTile);

                    }
                }
                else {
                    // A tile for another map type or zoom is still read out, so the next readTag
                    // starts on the following message.
                    this.socketData.readRemaining();
                }
                this.currentTile = null;
            }
            else if (this.responseCode == 114) {
                this.mainApp.messageBox.show(2, 3, "You haven't bought terrain maps for this area - Would you like to purchase them now?", true);
            }
            else if (this.responseCode == 116) {
                AppCore.settings.clear();
                this.mainApp.canvas.followLastPosition();
            }
            else if (this.responseCode == 115) {
                this.mainApp.messageBox.show(1, 0, "Incorrect GPS position!", false);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prtile: " + e.toString());
        }
    }

    /**
     * Reply to sendDescription: after the code come an int that is read and dropped, the POI id
     * and the text. hasDescription is raised for any successful reply, but the text is stored only
     * when it belongs to detailPoi, and an empty text becomes a fixed notice.
     */
    private void parseDescription() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.socketData.readInt();
                final int poiId = this.socketData.readInt();
                final String description = this.socketData.readString();
                this.hasDescription = true;
                if (this.mainApp.detailPoi != null && this.mainApp.detailPoi.id == poiId) {
                    if (description.equals("")) {
                        this.mainApp.detailPoi.description = "No description available";
                    }
                    else {
                        this.mainApp.detailPoi.description = description;

                    }
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prdescr: " + e.toString());
        }
    }

    /**
     * Reply to the activation flag sent on connect; only the code is consumed.
     */
    private void parseActivation() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" pract " + e.toString());
        }
    }

    /**
     * Reply to sendMessage; the code is consumed without any message to the user.
     */
    private void parseMailAck() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prmail " + e.toString());
        }
    }

    /**
     * Reply to the init record. Codes 100 and 112 share a body of two doubles for the canvas plus,
     * on the full version, the installation id and an optional secret announced by tag 29; 112
     * adds the new version string shown to the user. Both then store the two doubles under fbres
     * and wfres, while any other code returns before storing.
     */
    private void parseInit() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.mainApp.canvas.reservedLat = this.socketData.readDouble();
                this.mainApp.canvas.reservedLon = this.socketData.readDouble();
                if (this.mainApp.fullVersion) {
                    this.mainApp.installationId = this.socketData.readString();
                    // The installation id is written to the record store as the bytes of
                    // installationid=<id>, encoded with getBytes' platform default charset.
                    AppCore.settings.writeRecord(("installationid=" + this.mainApp.installationId).getBytes());
                    // On the full version this tag is always read, whether or not a secret follows
                    // it.
                    final int tag2 = this.socketData.readTag();
                    if (tag2 == 29) {
                        this.mainApp.setSecret(this.socketData.readString());
                    }
                }
            }
            else if (this.responseCode == 112) {
                this.mainApp.canvas.reservedLat = this.socketData.readDouble();
                this.mainApp.canvas.reservedLon = this.socketData.readDouble();
                if (this.mainApp.fullVersion) {
                    this.mainApp.installationId = this.socketData.readString();
                    AppCore.settings.writeRecord(("installationid=" + this.mainApp.installationId).getBytes());
                    final int tag2 = this.socketData.readTag();
                    if (tag2 == 29) {
                        this.mainApp.setSecret(this.socketData.readString());
                    }
                }
                this.mainApp.messageBox.show(1, 0, "A new version (" + this.socketData.readString() + ") is available. Please update your application!", true);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
                return;
            }
            AppCore.settings.put("fbres", String.valueOf(this.mainApp.canvas.reservedLat));
            AppCore.settings.put("wfres", String.valueOf(this.mainApp.canvas.reservedLon));
            if (this.mainApp.mapType == 0) {
                return;
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prinit: " + e.toString());
        }
    }

    /**
     * Reply to the POI-type request sent on connect. It holds parallel id and name arrays for POI
     * types, then four parallel arrays per category, read as name, region, district and code.
     * parseSearchResult tallies hits per entry of categoryNames, so it depends on this reply
     * having arrived first.
     */
    private void parsePoiTypes() throws IOException {
        int typeCount;
        int i;
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                typeCount = this.socketData.readInt();
                this.mainApp.poiTypeNames = new String[typeCount];
                this.mainApp.poiTypeIds = new int[typeCount];
                for (i = 0; i < typeCount; ++i) {
                    this.mainApp.poiTypeIds[i] = this.socketData.readInt();
                    this.mainApp.poiTypeNames[i] = this.socketData.readString();
                    // A savedTypeId of -1 means none is saved. Otherwise the index of the matching
                    // id becomes selectedTypeIndex, and if ids repeat, the last match wins.
                    if (this.mainApp.savedTypeId != -1 && this.mainApp.savedTypeId == this.mainApp.poiTypeIds[i]) {
                        this.mainApp.selectedTypeIndex = i;
                    }
                }
                final int categoryCount = this.socketData.readInt();
                this.mainApp.districtNames = new String[categoryCount];
                this.mainApp.regionNames = new String[categoryCount];
                this.mainApp.categoryNames = new String[categoryCount];
                this.mainApp.categoryCodes = new int[categoryCount];
                for (i = 0; i < categoryCount; ++i) {
                    this.mainApp.categoryNames[i] = this.socketData.readString();
                    this.mainApp.regionNames[i] = this.socketData.readString();
                    this.mainApp.districtNames[i] = this.socketData.readString();
                    this.mainApp.categoryCodes[i] = this.socketData.readInt();
                }
                // Cleared only after both lists are complete; an exception on the way leaves it as
                // it was.
                this.mainApp.canvas.mapView.loadPending = false;
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prinitps " + e.toString());
        }
    }

    /**
     * Reply with zoom data. Two leading ints are skipped, then count pairs of level and scale fill
     * zoomLevels and zoomScales. A second list fills zoomLevelIds, with the double after each id
     * dropped, and the fresh arrays replace the old ones.
     */
    private void parseZoomLevels() throws IOException {
        int count;
        int i;
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.socketData.readInt();
                this.socketData.readInt();
                count = this.socketData.readInt();
                this.mainApp.zoomLevels = new int[count];
                this.mainApp.zoomScales = new double[count];
                for (i = 0; i < count; ++i) {
                    this.mainApp.zoomLevels[i] = this.socketData.readInt();
                    this.mainApp.zoomScales[i] = this.socketData.readDouble();
                }
                count = this.socketData.readInt();
                this.mainApp.zoomLevelIds = new int[count];
                for (i = 0; i < count; ++i) {
                    this.mainApp.zoomLevelIds[i] = this.socketData.readInt();
                    this.socketData.readDouble();
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prZoom " + e.toString());
        }
    }

    /**
     * Reply to sendSearch. total sizes searchResults, which is filled in order from three
     * sections: full POIs with name, category and position, then POI id groups per category, then
     * route id groups per category. searchCounts holds one tally per entry of categoryNames.
     */
    private void parseSearchResult() throws IOException {
        int total;
        int next;
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                // Raised before parsing, so even a reply cut short by an error goes to
                // onSearchResults with the slots filled so far.
                this.hasPois = true;
                total = this.socketData.readInt();
                this.mainApp.searchResults = new Object[total];
                next = 0;
                final int poiCount = this.socketData.readInt();
                // Each full POI adds one to its category's tally, and a later group for the same
                // category overwrites that tally with its own count. Two full POIs in a category
                // followed by a group of 5 leave that tally at 5.
                this.mainApp.searchCounts = new int[this.mainApp.categoryNames.length];
                for (int i = 0; i < poiCount; ++i) {
                    this.currentPoi = new POI();
                    this.currentPoi.name = this.socketData.readString();
                    this.currentPoi.category = this.socketData.readString();
                    for (int n = 0; n < this.mainApp.categoryNames.length; ++n) {
                        if (this.currentPoi.category.equals(this.mainApp.categoryNames[n])) {
                            ++this.mainApp.searchCounts[n];
                        }
                    }
                    this.currentPoi.latitude = this.socketData.readDouble();
                    this.currentPoi.longitude = this.socketData.readDouble();
                    // next runs across all three sections, so total must cover the full POIs plus
                    // every group count; 2 full POIs and a group of 3 fill slots 0 to 4.
                    this.mainApp.searchResults[next++] = this.currentPoi;
                }
                this.currentPoi = null;
                final int poiGroupCount = this.socketData.readInt();
                for (int group = 0; group < poiGroupCount; ++group) {
                    final int count = this.socketData.readInt();
                    final String category = this.socketData.readString();
                    for (int n = 0; n < this.mainApp.categoryNames.length; ++n) {
                        if (category.equals(this.mainApp.categoryNames[n])) {
                            this.mainApp.searchCounts[n] = count;
                        }
                    }
                    for (int n = 0; n < count; ++n) {
                        this.currentPoi = new POI();
                        this.currentPoi.id = this.socketData.readInt();
                        this.currentPoi.category = category;
                        this.mainApp.searchResults[next++] = this.currentPoi;
                    }
                }
                final int routeGroupCount = this.socketData.readInt();
                for (int group = 0; group < routeGroupCount; ++group) {
                    final int count = this.socketData.readInt();
                    final String category = this.socketData.readString();
                    for (int n = 0; n < this.mainApp.categoryNames.length; ++n) {
                        if (category.equals(this.mainApp.categoryNames[n])) {
                            this.mainApp.searchCounts[n] = count;
                        }
                    }
                    for (int n = 0; n < count; ++n) {
                        // Route entries carry only an id, with the group's category stored in
                        // description.
                        this.currentRoute = new Route();
                        this.currentRoute.id = this.socketData.readInt();
                        this.currentRoute.description = category;
                        this.mainApp.searchResults[next++] = this.currentRoute;
                    }
                }
            }
            else if (this.responseCode == 105) {
                // With no results, in searchMode the user is asked to change the search; otherwise
                // the dialog offers a search across the whole type at searchTypeIndex.
                if (this.mainApp.searchMode) {
                    this.mainApp.messageBox.show(1, 21, "The search returned no results. Please redefine your search!", true);
                }
                else {
                    this.mainApp.messageBox.show(2, 23, "The search returned no results. Would like to search in all of " + this.mainApp.poiTypeNames[this.mainApp.searchTypeIndex] + "?", true);
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prpsearch " + e.toString());
        }
    }

    /**
     * Reply to sendLoadPoi: a full POI lands in currentPoi, which the pending-items step of
     * applyResponseState stores.
     */
    private void parsePoi() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.currentPoi = new POI();
                this.readPoi();
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prloadpoi: " + e.toString());
        }
    }

    /**
     * Reply to sendError. When errorSent marks the report as coming from checkTimeouts, no box
     * appears for any code; the flag is cleared after every reply.
     */
    private void parseErrorAck() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode != 100) {
                if (!this.errorSent) {
                    this.mainApp.messageBox.show(1, 0, "No server response received", false);
                }
            }
            else if (!this.errorSent) {
                this.mainApp.messageBox.show(1, 0, "Message sent.", false);
            }
            this.errorSent = false;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prerror: " + e.toString());
        }
    }

    /**
     * Reply to sendEvent: code 100 confirms, anything else reports no response.
     */
    private void parseEventAck() throws IOException {
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.mainApp.messageBox.show(1, 0, "Message sent.", false);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prevent: " + e.toString());
        }
    }

    /**
     * Reply to sendLoadTour: a route record followed by its point count and points, left in
     * currentRoute for applyResponseState. requestType 4 marks a request with a busy box to close;
     * codes 109 and 105 pass silently.
     */
    private void parseTour() throws IOException {
        int pointCount;
        try {
            this.responseCode = this.socketData.readInt();
            if (this.responseCode == 100) {
                this.currentRoute = new Route();
                this.currentRoute.predefined = true;
                this.readRoute();
                pointCount = this.socketData.readInt();
                this.currentRoute.setCapacity(pointCount);
                for (int i = 0; i < pointCount; ++i) {
                    this.currentRoutePoint = new Sample();
                    this.readRoutePoint();
                    this.currentRoute.addPoint(this.currentRoutePoint);
                }
                this.currentRoute.finish();
                if (this.mainApp.requestType == 4) {
                    this.mainApp.requestType = 0;
                    this.mainApp.messageBox.hide();
                }
            }
            else if (this.responseCode != 109 && this.responseCode != 105) {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(" prloadtour: " + e.toString());
        }
    }

    // optional fields are announced by a tag; the tag is read even when the field is absent
    private void readPoi() throws IOException {
        // Field order must match the server exactly: id, category, name, optional fields behind
        // tags 13, 14 and 15, a fourth tag that is read and ignored, then latitude and longitude.
        // The caller must have put a fresh POI in currentPoi.
        this.currentPoi.id = this.socketData.readInt();
        this.currentPoi.category = this.socketData.readString();
        this.currentPoi.name = this.socketData.readString();
        int tag = this.socketData.readTag();
        if (tag == 13) {
            this.currentPoi.extraText = this.socketData.readString();
        }
        tag = this.socketData.readTag();
        if (tag == 14) {
            this.currentPoi.info = this.socketData.readString();
        }
        tag = this.socketData.readTag();
        if (tag == 15) {
            this.currentPoi.altitude = this.socketData.readInt();
        }
        tag = this.socketData.readTag();
        this.currentPoi.latitude = this.socketData.readDouble();
        this.currentPoi.longitude = this.socketData.readDouble();
    }

    /**
     * Reads one received point into currentRoutePoint and marks it kind 5. Five tags are read in
     * fixed slots after the coordinates. A value follows a slot only when its tag is 15
     * (altitude), 21 (time), 22 (speed) or 23 (heading), and the fifth tag is read and dropped.
     */
    private void readRoutePoint() throws IOException {
        currentRoutePoint.kind = 5;
        int tag = 0;
        currentRoutePoint.lat = this.socketData.readDouble();
        this.currentRoutePoint.lon = this.socketData.readDouble();
        tag = this.socketData.readTag();
        if (tag == 15) {
            this.currentRoutePoint.altitude = this.socketData.readInt();
        }
        tag = this.socketData.readTag();
        if (tag == 21) {
            this.currentRoutePoint.timeMillis = this.socketData.readLong();
        }
        tag = this.socketData.readTag();
        if (tag == 22) {
            this.currentRoutePoint.speed = this.socketData.readInt();
        }
        tag = this.socketData.readTag();
        if (tag == 23) {
            this.currentRoutePoint.heading = this.socketData.readInt();
        }
        tag = this.socketData.readTag();
    }

    /**
     * Reads a route header: id, title, lapCount, a subtitle behind tag 16, a further tag that is
     * dropped, then description, speed, base distance, start altitude, source type and the closed
     * flag. pointTotal becomes 1 for a closed route and 2 otherwise, and hasRoute later compares
     * it with the title to spot duplicates.
     */
    private void readRoute() throws IOException {
        this.currentRoute.predefined = true;
        this.currentRoute.id = this.socketData.readInt();
        this.currentRoute.title = this.socketData.readString();
        this.currentRoute.lapCount = this.socketData.readInt();
        
         int tag = this.socketData.readTag();
        if (tag == 16) {
            this.currentRoute.subtitle = this.socketData.readString();
        }
        tag = this.socketData.readTag();
        this.currentRoute.description = this.socketData.readString();
        this.currentRoute.speed = this.socketData.readDouble();
        this.currentRoute.setBaseDistance(this.socketData.readDouble());
        this.currentRoute.startAltitude = this.socketData.readInt();
        this.currentRoute.sourceType = this.socketData.readInt();
        this.currentRoute.closed = this.socketData.readBoolean();
        if (this.currentRoute.closed) {
            this.currentRoute.pointTotal = 1;
        }
        else {
            this.currentRoute.pointTotal = 2;
        }
    }

    /**
     * Entries waiting in sendQueue, or 0 before it exists.
     */
    public final int getQueueSize() {
        if (this.sendQueue != null) {
            return this.sendQueue.count;
        }
        return 0;
    }

    /**
     * Byte counters kept by socketStream for the current and earlier sessions.
     */
    public final int getReadCount() {
        return this.socketStream.bytesRead;
    }

    public final int getWriteCount() {
        return this.socketStream.bytesSent;
    }

    /**
     * Restores quick reconnects and restarts the count of four failures that turns them off.
     */
    public final void resetRetry() {
        this.retryCount = 0;
        this.retryEnabled = true;
    }

    /**
     * Checks the reply deadline and, when no reply is awaited, sends deferred messages. A request
     * stamped at time t with no reply by t + 70000 ms resets the session. The timeout message
     * appears only if lastConnectTime is 0, meaning the last connection attempt succeeded.
     */
    public final void checkTimeouts() {
        if (this.responseStart != 0L) {
            if (System.currentTimeMillis() - this.responseStart > 70000L) {
                this.responseStart = 0L;
                if (this.lastConnectTime == 0L) {
                    this.mainApp.messageBox.show(1, 0, "No response from the server, please try again later.", false);
                }
                this.resetState();
            }
        }
        else if (this.mainApp.pollEnabled && this.connected) {
            // With polling on and no reply outstanding, the peer route is asked for once when a
            // peer name is set; peerName must be non-null here.
            if (!this.peerRouteRequested && !this.mainApp.peerName.equals("")) {
                this.sendLoadTour(1, this.mainApp.peerName, 0);
                this.peerRouteRequested = true;
            }
            // A pending fullError report is sent and cleared, with errorSent suppressing the box
            // for its acknowledgement.
            if (ServerLink.fullError != null && ServerLink.fullError.length() > 0) {
                this.errorSent = true;
                this.sendError("FullERR: " + ServerLink.fullError);
                ServerLink.fullError = "";
            }
        }
    }

    /**
     * Writes a route point in tagged form: coordinates, then altitude (15), time (21), speed (22)
     * and heading (23), each only when non-zero, then a closing tag 1. A true zero in any of those
     * fields is therefore not sent.
     */
    private void writeRoutePoint(Sample point) {
        try {
            this.requestWriter.writeDouble(point.lat);
            this.requestWriter.writeDouble(point.lon);
            if (point.altitude != 0) {
                this.requestWriter.writeTag(15);
                this.requestWriter.writeInt(point.altitude);
            }
            if (point.timeMillis != 0L) {
                this.requestWriter.writeTag(21);
                this.requestWriter.writeLong(point.timeMillis);
            }
            if (point.speed != 0) {
                this.requestWriter.writeTag(22);
                this.requestWriter.writeInt(point.speed);
            }
            if (point.heading != 0) {
                this.requestWriter.writeTag(23);
                this.requestWriter.writeInt(point.heading);
            }
            this.requestWriter.writeTag(1);
        }
        catch (Exception e) {
            MapCanvas.logError(" wp: " + e.toString());
        }
    }

    /**
     * Writes a route body: description, recordId, title, subtitle, start and end times, and the
     * computed averageSpeed() and getTotalDistance(false, 0, 0). Then come the stored
     * totalDistance and averageSpeed fields, the point count and each point.
     */
    private void writeRoute(final Route route) {
        try {
            this.requestWriter.writeString(route.description);
            this.requestWriter.writeInt(route.recordId);
            this.requestWriter.writeString(route.title);
            this.requestWriter.writeString(route.subtitle);
            this.requestWriter.writeLong(route.startTime);
            this.requestWriter.writeLong(route.endTime);
            this.requestWriter.writeDouble(route.averageSpeed());
            this.requestWriter.writeDouble(route.getTotalDistance(false, 0.0, 0.0));
            this.requestWriter.writeDouble(route.totalDistance);
            this.requestWriter.writeDouble(route.averageSpeed);
            final Vector points = route.points;
            final int count = points.size();
            this.requestWriter.writeInt(count);
            for (int i = 0; i < count; ++i) {
                this.writeRoutePoint((Sample)points.elementAt(i));
            }
        }
        catch (Exception e) {
            MapCanvas.logError(" tour: " + e.toString());
        }
    }


    /**
     * Activation message, tag 30, carrying the fullVersion flag and written directly to the socket
     * stream.
     */
    private void sendActivation() {
        try {
            this.socketData.writeTag(30);
            this.socketData.writeBoolean(this.mainApp.fullVersion);
        }
        catch (Exception e) {
            MapCanvas.logError(" isact " + e.toString());
        }
    }

    /**
     * Init record, tag 42: identity strings, language code and version, always sent. On the full
     * version (callDetails) it adds a true flag and the owner name and e-mail, writing a single
     * space for a missing value so a string is always present. Then come the peer name behind tag
     * 29, or a bare tag 1 when there is none, and the marketing setting as an int, only when it is
     * set.
     */
    private void sendInit(final String installationId, final String userName, final String deviceName, final String imei, final int langCode, final String version, final boolean callDetails, final String peerName) {
        try {
            this.socketData.writeTag(42);
            this.socketData.writeString(installationId);
            this.socketData.writeString(userName);
            this.socketData.writeString(deviceName);
            this.socketData.writeString(imei);
            this.socketData.writeInt(langCode);
            this.socketData.writeString(version);
            if (callDetails) {
                this.socketData.writeBoolean(callDetails);
                if (this.mainApp.ownerName != null && this.mainApp.ownerName.length() > 0) {
                    this.socketData.writeString(this.mainApp.ownerName);
                }
                else {
                    this.socketData.writeString(" ");
                }
                if (this.mainApp.ownerEmail != null && this.mainApp.ownerEmail.length() > 0) {
                    this.socketData.writeString(this.mainApp.ownerEmail);
                }
                else {
                    this.socketData.writeString(" ");
                }
                if (peerName != null && peerName.length() > 0) {
                    this.socketData.writeTag(29);
                    this.socketData.writeString(peerName);
                }
                else {
                    this.socketData.writeTag(1);
                }
                // Integer.parseInt throws on a non-numeric setting, and the catch below only logs
                // it.
                final String marketing = AppCore.settings.get("marketing");
                if (marketing != null && marketing.length() > 0) {
                    this.socketData.writeInt(Integer.parseInt(marketing));
                }
            }
        }
        catch (Exception e) {
            MapCanvas.logError(" init: " + e.toString());
        }
    }

    /**
     * Tag 39 with no body asks for the POI types; parsePoiTypes handles the reply.
     */
    private void sendPoiInit() {
        try {
            this.socketData.writeTag(39);
        }
        catch (Exception e) {
            MapCanvas.logError(" initps " + e.toString());
        }
    }

    /**
     * Sends a route by e-mail request, tag 32: address, licenseKey on the full version only, five
     * route ints, then the route body from writeRoute. The lock is released in finally even when
     * writing fails.
     */
    public final void sendTour(final String email, final Route tour) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(32);
            this.requestWriter.writeString(email);
            if (this.mainApp.fullVersion) {
                this.requestWriter.writeString(this.mainApp.licenseKey);
            }
            this.requestWriter.writeInt(tour.startAltitude);
            this.requestWriter.writeInt(tour.typeCode);
            this.requestWriter.writeInt(tour.flags);
            this.requestWriter.writeInt(tour.sourceType);
            this.requestWriter.writeInt(tour.mode);
            this.writeRoute(tour);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" sendtour: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /** mode 1 asks for the route of the partner name, 2 for the route of tourId. */
    public final void sendLoadTour(int mode, final String name, final int tourId) {
        try {
            this.ensureConnected();
            // The reply arrives as tag 34 and is handled by parseTour. checkTimeouts uses mode 1
            // with the peer name, and the pending-items chain uses mode 2 with a route id.
            this.requestWriter.writeTag(34);
            this.requestWriter.writeInt(mode);
            if (mode == 1) {
                this.requestWriter.writeString(name);
            }
            else {
                this.requestWriter.writeInt(tourId);
            }
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" loadtour: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Asks for one POI by id with tag 7; the reply feeds the pending-items chain through parsePoi.
     */
    public final void sendLoadPoi(int poiId) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(7);
            this.requestWriter.writeInt(poiId);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" loadpoi: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Asks for the map list with tag 4 and opens the loading box before the request is written. A
     * position is sent only with requestUserMaps, and overviewMode records the other case for the
     * selection form.
     */
    public final void sendMapOverview(final boolean requestUserMaps, final boolean requestAllMaps, final double lat, final double lng) {
        this.mainApp.messageBox.show(5, 0, "Loading Map List...", true);
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(4);
            this.requestWriter.writeBoolean(requestUserMaps);
            this.requestWriter.writeBoolean(requestAllMaps);
            if (requestUserMaps) {
                this.overviewMode = false;
                this.requestWriter.writeDouble(lat);
                this.requestWriter.writeDouble(lng);
            }
            else {
                this.overviewMode = true;
            }
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" mapoverview: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Asks for a map's data, the map chosen by selector: 1 by mapId, 2 by mapName, 3 by position;
     * content 2 asks for the map record alone.
     */
    public final void sendMapData(final int selector, final int content, final boolean requestAllMaps, final double lat, final double lng, final int mapId, final String mapName, final String timeStamp) {
        // The map switch in applyResponseState calls this as (1, 4, false, 0, 0, id, "", ""),
        // which writes tag 41, 1, 4, false, the id and a closing tag 1, since neither position nor
        // timestamp applies.
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(41);
            this.requestWriter.writeInt(selector);
            this.requestWriter.writeInt(content);
            this.requestWriter.writeBoolean(requestAllMaps);
            // A position goes out for a by-position request and for every requestAllMaps request.
            // A non-empty timestamp is sent behind tag 25 only when requestAllMaps is false;
            // otherwise tag 1 ends the request.
            if (selector == 3 || requestAllMaps) {
                this.requestWriter.writeDouble(lat);
                this.requestWriter.writeDouble(lng);
            }
            if (selector == 1) {
                this.requestWriter.writeInt(mapId);
            }
            if (selector == 2) {
                this.requestWriter.writeString(mapName);
            }
            if (!timeStamp.equals("") && !requestAllMaps) {
                this.requestWriter.writeTag(25);
                this.requestWriter.writeString(timeStamp);
            }
            else {
                this.requestWriter.writeTag(1);
            }
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" mapdate: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Search request, tag 40: filter and mode, then coordinates for mode 0 or locationKey for any
     * other mode, then userId and poiTypeId; parseSearchResult handles the reply.
     */
    public final void sendSearch(final String filter, final int searchMode, final double lat, final double lng, final String locationKey, final String userId, final int poiTypeId) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(40);
            this.requestWriter.writeString(filter);
            this.requestWriter.writeInt(searchMode);
            if (searchMode == 0) {
                this.requestWriter.writeDouble(lat);
                this.requestWriter.writeDouble(lng);
            }
            else {
                this.requestWriter.writeString(locationKey);
            }
            this.requestWriter.writeString(userId);
            this.requestWriter.writeInt(poiTypeId);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" psearch " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Tile request, tag 6: position, groupId, mapId, zoom and type, closed by tag 24 with false.
     * parseTile matches the reply against mainApp.mapType and zoomLevel.
     */
    public final void sendMapTileId(final double lat, final double lng, final int mapId, final int zoomLevel, final int mapType, final int groupId) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(6);
            this.requestWriter.writeDouble(lat);
            this.requestWriter.writeDouble(lng);
            this.requestWriter.writeInt(groupId);
            this.requestWriter.writeInt(mapId);
            this.requestWriter.writeInt(zoomLevel);
            this.requestWriter.writeInt(mapType);
            this.requestWriter.writeTag(24);
            this.requestWriter.writeBoolean(false);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" maptileid: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Description request, tag 10, with the type written before the id; parseDescription reads
     * them back in that order and matches the id against detailPoi.
     */
    public final void sendDescription(final int poiId, final int poiType) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(10);
            this.requestWriter.writeInt(poiType);
            this.requestWriter.writeInt(poiId);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" descr: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Free-text report, tag 26, acknowledged through parseErrorAck; checkTimeouts also uses it for
     * fullError.
     */
    public final void sendError(String text) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(26);
            this.requestWriter.writeString(text);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" errorreq: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Position event, tag 27, confirmed through parseEventAck.
     */
    public final void sendEvent(double lat, double lng, int type) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(27);
            this.requestWriter.writeDouble(lat);
            this.requestWriter.writeDouble(lng);
            this.requestWriter.writeInt(type);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" event: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Text message, tag 31; parseMailAck only consumes the reply code.
     */
    public final void sendMessage(String text) {
        try {
            this.ensureConnected();
            this.requestWriter.writeTag(31);
            this.requestWriter.writeString(text);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(" event: " + e.toString());
        }
        finally {
            this.requestLock.release();
        }
    }

    /**
     * Common start of every public send: starts the worker if run() is not looping, takes
     * requestLock, and stamps responseStart so checkTimeouts can time the reply. It does not wait
     * for a connection, since the request is written into sendQueue through requestWriter.
     */
    private void ensureConnected() {
        if (!this.running) {
            this.start();
        }
        this.requestLock.acquire();
        this.responseStart = System.currentTimeMillis();
    }
}
