package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import evvivex.data.POI;

public final class ServerLink implements Runnable {
    private SocketConnection socket;
    private String serverUrl;
    private AppCore mainApp;
    private long responseStart;
    private long lastConnectTime;
    private Thread worker;
    public boolean connected;
    private boolean infoSent;
    private boolean overviewMode;
    private DataStream responseReader;
    private DataStream requestWriter;
    private Lock outbox;
    private SendQueue dispatcher;
    private SocketStream socketBuffer;

    private int responseCode;
    private int retryCount;
    private POI currentPoi;
    private Route currentRoute;
    private Sample currentRoutePoint;
    private GpsFixData currentMapInfo;
    private ActorState currentTile;

    private boolean hasMaps;
    private boolean hasPois;
    private boolean hasDescription;
    private boolean mapUpdated;
    private boolean poiChanged;

    private boolean running;
    private boolean errorSent;
    public boolean retryEnabled;
    public static String fullError = "";

    public ServerLink(AppCore midlet, String url) {
        this.socket = null;
        this.serverUrl = "";
        this.responseStart = 0L;
        this.lastConnectTime = 1L;
        this.connected = false;
        this.infoSent = false;
        this.overviewMode = false;
        this.responseReader = null;
        this.socketBuffer = new SocketStream();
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
        this.dispatcher = new SendQueue(16, 1);
        this.requestWriter = new DataStream(this.dispatcher);
        this.outbox = new Lock();
    }

    private void resetState() {
        this.connected = false;
        this.outbox.release();
        this.socketBuffer.close();
    }

    public final void start() {
        MapCanvas.logDebug(" startDD ");
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public final void stop() {
        this.running = false;
        this.worker = null;
        this.resetState();
    }

    public final void run() {
        this.running = true;
        int tag = 0;
        while (this.running) {
            try {
                if (!this.socketBuffer.isOpen()) {
                    // reconnect at once while retries are enabled, otherwise at most every 70 seconds
                    if (this.retryEnabled || this.lastConnectTime == 1L || System.currentTimeMillis() - this.lastConnectTime > 70000L) {
                        try {
                            if (this.mainApp.networkMonitor.state == 1) {
                                this.mainApp.canvas.keyScrolling = false;
                            }
                            this.socket = (SocketConnection)Connector.open(this.serverUrl);
                            this.mainApp.networkMonitor.reset();
                            this.socket.setSocketOption((byte)2, 1);
                            this.lastConnectTime = 0L;
                            this.retryCount = 0;
                            this.mainApp.canvas.mapView.unlock();
                        }
                        catch (SecurityException e) {
                            this.mainApp.onSecurityError();
                        }
                        catch (Exception e) {
                            this.mainApp.networkMonitor.reset();
                            this.mainApp.offline = true;
                            this.lastConnectTime = System.currentTimeMillis();
                            this.mainApp.messageBox.dismissIfMatch(0);
                            this.mainApp.canvas.mapView.setCenter(this.mainApp.canvas.centerLat, this.mainApp.canvas.centerLon);
                            if (this.retryCount >= 3) {
                                this.retryEnabled = false;
                                this.mainApp.messageBox.show(1, 0, "No connection to the server. Please connect to the server manually (Options menu) when having network coverage again.", true);
                            }
                            ++this.retryCount;
                        }
                    }
                    if (this.lastConnectTime == 0L) {
                        this.socketBuffer.open(this.socket);
                        this.responseReader = new DataStream(this.socketBuffer);
                        if (this.mainApp.fullVersion) {
                            this.sendActivation();
                        }
                        this.sendInit(this.mainApp.installationId, this.mainApp.userName, this.mainApp.deviceName, this.mainApp.imei, this.mainApp.languageCode, "1.32", this.mainApp.fullVersion, this.mainApp.peerName);
                        this.sendPoiInit();
                        this.connected = true;
                        if (this.mainApp.fullVersion) {
                            this.dispatcher.setSender(this.responseReader, 3);
                            continue;
                        }
                        this.dispatcher.setSender(this.responseReader, 2);
                        continue;
                    }
                    Thread.sleep(200L);
                    continue;
                }
                else {
                    tag = this.responseReader.readLength();
                    this.parseResponse(tag);
                    this.dispatcher.acknowledge();
                }
            }
            catch (Exception e) {
                MapCanvas.logError(new StringBuffer(" DD: ").append(e.toString()).toString());
                this.mainApp.messageBox.show(1, 0, "No connection to the server", false);
                this.resetState();
            }
        }
        this.resetState();
    }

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
                default: {
                    throw new IOException(new StringBuffer("Illegal Message Code ").append(code).toString());
                }
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" parseresponse: ").append(e.toString()).toString());
        }

        try {
            this.applyResponseState();
        } catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" handleresp: ").append(e.toString()).toString());
        }
    }

    private void applyResponseState() throws Exception {
        if (this.mapUpdated) {
            int previousMapId = 0;
            if (this.mainApp.canvas.centerLat == 0.0 && this.mainApp.canvas.centerLon == 0.0) {
                this.mainApp.canvas.centerLat = this.mainApp.pendingMap.lat;
                this.mainApp.canvas.centerLon = this.mainApp.pendingMap.lon;
                this.mainApp.needsLocation = false;
            }
            if (this.mainApp.trackEnabled) {
                ++this.mainApp.counter;
            }
            if (this.mainApp.currentMap != null) {
                previousMapId = this.mainApp.currentMap.id;
            }
            else {
                previousMapId = this.mainApp.pendingMap.id;
            }
            this.mainApp.currentMap = this.mainApp.pendingMap;
            AppCore.settings.put("mapid", new StringBuffer(String.valueOf(this.mainApp.currentMap.id)).toString());
            AppCore.settings.put("mapname", this.mainApp.currentMap.label);
            AppCore.settings.put("mapdesc", this.mainApp.currentMap.description);
            AppCore.settings.put("deflat", new StringBuffer(String.valueOf(this.mainApp.currentMap.lat)).toString());
            AppCore.settings.put("deflong", new StringBuffer(String.valueOf(this.mainApp.currentMap.lon)).toString());
            AppCore.settings.put("lat1", new StringBuffer(String.valueOf(this.mainApp.currentMap.lat1)).toString());
            AppCore.settings.put("lat2", new StringBuffer(String.valueOf(this.mainApp.currentMap.lat2)).toString());
            AppCore.settings.put("long1", new StringBuffer(String.valueOf(this.mainApp.currentMap.long1)).toString());
            AppCore.settings.put("long2", new StringBuffer(String.valueOf(this.mainApp.currentMap.long2)).toString());
            AppCore.settings.put("lastmapid", new StringBuffer(String.valueOf(previousMapId)).toString());
            if (this.mainApp.currentMap.id != this.mainApp.currentMapId) {
                if (this.mainApp.currentMapId != 0) {
                    AppCore.settings.moveMap(this.mainApp.currentMap.id, this.mainApp.currentMapId);
                    AppCore.settings.removeMap(this.mainApp.currentMap.id, this.mainApp.currentMapId);
                }
                this.mainApp.messageBox.show(3, 0, "Request data...", true);
                this.mainApp.requestType = 1;
                this.sendMapDate(1, 4, false, 0.0, 0.0, this.mainApp.currentMap.id, "", "");
                this.mainApp.centerOn(this.mainApp.currentMap.lat, this.mainApp.currentMap.lon);
            }
            this.mainApp.currentMapId = this.mainApp.currentMap.id;
            this.mainApp.pendingMap = null;
            this.mainApp.onMapChanged();
        }

        if (this.poiChanged) {
            this.mainApp.canvas.mapView.refreshPois(false);
        }
        if (this.hasMaps) {
            if (this.mainApp.mapInfos.size() == 1) {
                this.mainApp.overviewRequested = false;
                this.mainApp.pendingMap = new GpsFixData();
                this.mainApp.server.sendMapDate(1, 2, false, 0.0, 0.0, ((GpsFixData)this.mainApp.mapInfos.elementAt(0)).id, "", "");
            }
            else {
                this.mainApp.display.setCurrent(new MapSelectForm(this.mainApp, this.overviewMode, false));
            }
        }
        if (this.hasPois) {
            this.mainApp.onSearchResults();
            return;
        }

        if (this.mainApp.detailPoi != null && this.hasDescription) {
            this.mainApp.showDetails((Object)this.mainApp.detailPoi);
        }
        if (this.currentRoute != null) {
            this.currentRoute.markEndpoints();
            if (this.mainApp.routeIds == null) {
                if (this.mainApp.routeToRecord != null) {
                    if (this.mainApp.routeToRecord.pointCount() == 1) {
                        this.mainApp.routeToRecord.points = this.currentRoute.points;
                    }
                    this.mainApp.routeToRecord.predefined = true;
                    AppCore.settings.storeRoute(this.mainApp.routeToRecord);
                    this.currentRoute = null;
                    this.mainApp.canvas.setPosition(((Sample)this.mainApp.routeToRecord.points.elementAt(0)).lat, ((Sample)this.mainApp.routeToRecord.points.elementAt(0)).lon, false);
                    if (this.mainApp.canvas.gpsStatus > 1) {
                        this.mainApp.messageBox.show(2, 6, "Start route immediatelly?", true);
                    }
                    else {
                        this.mainApp.messageBox.show(1, 0, "You need a valid GPS position for route recording!", false);
                    }
                }
                else {
                    if (!AppCore.settings.hasRoute(this.currentRoute.pointTotal, this.currentRoute.title)) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.saveRoute(this.currentRoute, this.mainApp.currentMap.id);
                        }
                        else {
                            AppCore.settings.saveRoute(this.currentRoute, -1);
                        }
                        this.currentRoute.isLoop = true;
                    }
                    this.mainApp.messageBox.show(2, 8, new StringBuffer("Route ").append(this.currentRoute.title).append(" received from ").append(this.mainApp.peerName).append(" loaded. Do you want to use it?").toString(), true);
                    this.mainApp.receivedRoute = this.currentRoute;
                    this.currentRoute = null;
                }
            }
        }
        if (this.mainApp.pendingItems != null && !this.hasDescription) {
            try {
                if (this.mainApp.pendingItems.length > this.mainApp.loadedCount) {
                    if (this.currentRoute != null) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.saveRoute(this.currentRoute, this.mainApp.currentMap.id);
                        }
                        else {
                            AppCore.settings.saveRoute(this.currentRoute, -1);
                        }
                        this.mainApp.pendingItems[this.mainApp.routeIds.indexOf(new StringBuffer().append(this.currentRoute.kind).toString())] = this.currentRoute;
                        this.mainApp.routeIds.setElementAt("-1", this.mainApp.routeIds.indexOf(new StringBuffer().append(this.currentRoute.kind).toString()));
                        ++this.mainApp.loadedCount;
                    }
                    if (this.currentPoi != null) {
                        if (this.mainApp.currentMap != null) {
                            AppCore.settings.savePoi(this.currentPoi, this.mainApp.currentMap.id, false);
                        }
                        else {
                            AppCore.settings.savePoi(this.currentPoi, -1, false);
                        }
                        this.mainApp.pendingItems[this.mainApp.poiIds.indexOf(new StringBuffer().append(this.currentPoi.id).toString())] = this.currentPoi;
                        this.mainApp.poiIds.setElementAt("-1", this.mainApp.poiIds.indexOf(new StringBuffer().append(this.currentPoi.id).toString()));
                        ++this.mainApp.loadedCount;
                    }
                    this.mainApp.messageBox.setMessage(new StringBuffer("Loading... ").append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / this.mainApp.pendingItems.length * this.mainApp.loadedCount, 0))).append("%").toString());
                    // request the next item still marked as pending
                    if (this.mainApp.poiIds.size() > 0) {
                        for (int j = 0; j < this.mainApp.poiIds.size(); ++j) {
                            if (!((String)this.mainApp.poiIds.elementAt(j)).equals("-1")) {
                                this.sendLoadPoi(Integer.parseInt((String)this.mainApp.poiIds.elementAt(j)));
                                return;
                            }
                        }
                    }
                    if (this.mainApp.routeIds.size() > 0) {
                        for (int j = 0; j < this.mainApp.routeIds.size(); ++j) {
                            if (!((String)this.mainApp.routeIds.elementAt(j)).equals("-1")) {
                                this.sendLoadTour(2, null, Integer.parseInt((String)this.mainApp.routeIds.elementAt(j)));
                                return;
                            }
                        }
                    }
                    this.mainApp.onItemsLoaded();
                }
                else {
                    this.mainApp.onItemsLoaded();
                }
            }
            catch (Exception e) {
                MapCanvas.logError(new StringBuffer(" searchresid ").append(e.toString()).toString());
            }
        }
    }

    private void parseMailResult() throws IOException {

      try {
          this.responseCode = this.responseReader.readInt();
          if (this.responseCode != 100) {
              this.mainApp.messageBox.show(1, 0, "An error occured when sending the e-mail", false);
              return;
          }
          this.mainApp.messageBox.show(1, 0, "The e-mail has been sent successfully", false);
        } catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prsendt: " + e.toString());
        }
    }

    private void parseMapOverview() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.mainApp.mapInfos = new Vector(this.responseReader.readInt());
                this.hasMaps = true;
                for (int j = this.mainApp.mapInfos.capacity() - 1; j >= 0; --j) {
                    this.currentMapInfo = new GpsFixData();
                    this.currentMapInfo.id = this.responseReader.readInt();
                    this.currentMapInfo.label = this.responseReader.readString();
                    this.currentMapInfo.description = this.responseReader.readString();
                    this.mainApp.mapInfos.addElement(this.currentMapInfo);
                }
                this.mainApp.messageBox.hide();
            }
            else {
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
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prmapo: " + e.toString());
        }
    }

    private void parseMapData() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            this.mainApp.awaitingMapData = false;
            if (this.responseCode == 100) {
                // a map record no switch waits for is read into a map of its own and dropped
                GpsFixData map = this.mainApp.pendingMap;
                if (map != null) {
                    this.mapUpdated = true;
                }
                else {
                    map = new GpsFixData();
                }
               int j = this.responseReader.readInt();
                if (j > 0) {
                    map.id = this.responseReader.readInt();
                    map.label = this.responseReader.readString();
                    map.description = this.responseReader.readString();
                    map.lat1 = this.responseReader.readDouble();
                    map.long1 = this.responseReader.readDouble();
                    map.lat2 = this.responseReader.readDouble();
                    map.long2 = this.responseReader.readDouble();
                    map.lat = this.responseReader.readDouble();
                    map.lon = this.responseReader.readDouble();
                    map.source = this.responseReader.readString();
                    final int j2 = this.responseReader.readInt();
                    for (int k = 0; k < j2; ++k) {
                        this.responseReader.readDouble();
                    }
                }
                j = this.responseReader.readInt();
                if (this.mainApp.requestType == 3 && j == 0) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no POIs", false);
                }
                else if (this.mainApp.requestType == 3) {
                    this.mainApp.messageBox.hide();
                }
                if (j > 0) {
                    final long timeStamp = this.responseReader.readLong();
                    if (this.mainApp.requestType == 3) {
                        AppCore.settings.put("poitime", new StringBuffer(String.valueOf(timeStamp)).toString());
                    }
                }
                for (int j2 = 0; j2 < j; ++j2) {
                    this.currentPoi = new POI();
                    this.readPoi();
                    this.mainApp.messageBox.setMessage(new StringBuffer("Points of Interest (POIs): ").append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / j * j2, 0))).append("%").toString());
                    if (!AppCore.settings.hasPoi(this.currentPoi.id)) {
                        this.poiChanged = true;
                        AppCore.settings.savePoi(this.currentPoi, this.mainApp.currentMap != null ? this.mainApp.currentMap.id : -1, false);
                    }
                    if (this.poiChanged) {
                        this.mainApp.canvas.mapView.updateBounds(this.currentPoi.latitude, this.currentPoi.longitude);
                    }
                    else {
                        this.mainApp.canvas.mapView.updateBounds(this.currentPoi.latitude, this.currentPoi.longitude);
                    }
                }
                j = this.responseReader.readInt();
                if (this.mainApp.requestType == 2 && j == 0) {
                    this.mainApp.messageBox.show(1, 0, "This map contains no routes", false);
                }
                else if (this.mainApp.requestType == 2) {
                    this.mainApp.messageBox.hide();
                }
                if (j > 0) {
                    AppCore.settings.put("routetime", new StringBuffer(String.valueOf(this.responseReader.readLong())).toString());
                }
                for (int j2 = 0; j2 < j; ++j2) {
                    this.currentRoute = new Route();
                    this.readRoute();
                    this.mainApp.messageBox.setMessage(new StringBuffer("Routes: ").append(MapCanvas.formatDouble(MapCanvas.roundTo(100.0 / j * j2, 0))).append("%").toString());
                    int j3 = this.responseReader.readInt();
                    this.currentRoute.setCapacity(j3);
                    for (int k2 = 0; k2 < j3; ++k2) {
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

                this.currentRoute = null;
                this.currentPoi = null;
            }
            else if (this.responseCode == 105) {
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
                this.mainApp.pendingMap.id = this.responseReader.readInt();
                this.mainApp.messageBox.show(2, 3, "You haven't bought terrain maps for this area - Would you like to purchase them now?", true);
            }
            else if (this.responseCode == 117) {
                this.mainApp.messageBox.show(1, 0, "No new data.", false);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
                this.currentMapInfo = null;
                this.mainApp.pendingMap = null;
            }
        }
        catch (IOException e2) {
            throw e2;
        }
        catch (Exception e) {
            MapCanvas.logError(" prmapdata: " + e.toString());
        }
    }

    private void parseTile() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            this.mainApp.tileRequested = false;
            if (this.responseCode == 100) {
                try {
                    this.currentTile = new ActorState();
                    this.currentTile.groupId = this.responseReader.readInt();
                    this.currentTile.parentId = this.responseReader.readInt();
                    this.currentTile.dead = this.responseReader.readBoolean();
                    this.currentTile.posX = this.responseReader.readDouble();
                    this.currentTile.accelerationX = this.responseReader.readDouble();
                    this.currentTile.posY = this.responseReader.readDouble();
                    this.currentTile.accelerationY = this.responseReader.readDouble();
                    this.currentTile.velocityX = this.responseReader.readDouble();
                    this.currentTile.angle = this.responseReader.readDouble();
                    this.currentTile.velocityY = this.responseReader.readDouble();
                    this.currentTile.angularSpeed = this.responseReader.readDouble();
                    this.currentTile.opacity = (this.currentTile.posX + this.currentTile.velocityY) / 2.0;
                    this.currentTile.scale = (this.currentTile.accelerationX + this.currentTile.angle) / 2.0;
                    this.currentTile.width = (short)this.responseReader.readInt();
                    this.currentTile.height = (short)this.responseReader.readInt();
                }
                catch (IOException e) {
                    throw (e);
                }
                catch (Exception e) {
                    MapCanvas.logError(new StringBuffer(" til1 ").append(e.toString()).toString());
                }
                // only tiles matching the current tile size are used; others are skipped
                if (this.currentTile.width == this.mainApp.mapType && this.currentTile.height == this.mainApp.zoomLevel) {
                    this.mainApp.messageBox.dismissIfMatch(0);
                    if (this.currentTile.dead) {
                        this.mainApp.canvas.mapView.addTile(this.currentTile);
                    }
                    else {
                        this.currentTile.data = this.responseReader.readRemaining();
                        this.mainApp.canvas.mapView.addTile(this.currentTile);

                    }
                }
                else {
                    this.responseReader.readRemaining();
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
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prtile: " + e.toString());
        }
    }

    private void parseDescription() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.responseReader.readInt();
                final int j = this.responseReader.readInt();
                final String str = this.responseReader.readString();
                this.hasDescription = true;
                if (this.mainApp.detailPoi != null && this.mainApp.detailPoi.id == j) {
                    if (str.equals("")) {
                        this.mainApp.detailPoi.description = "No description available";
                    }
                    else {
                        this.mainApp.detailPoi.description = str;

                    }
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prdescr: " + e.toString());
        }
    }

    private void parseActivation() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" pract " + e.toString());
        }
    }

    private void parseMailAck() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prmail " + e.toString());
        }
    }

    private void parseInit() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.mainApp.canvas.reservedLat = this.responseReader.readDouble();
                this.mainApp.canvas.reservedLon = this.responseReader.readDouble();
                if (this.mainApp.fullVersion) {
                    this.mainApp.installationId = this.responseReader.readString();
                    AppCore.settings.writeRecord(new StringBuffer("installationid=").append(this.mainApp.installationId).toString().getBytes());
                    final int tag2 = this.responseReader.readLength();
                    if (tag2 == 29) {
                        this.mainApp.setSecret(this.responseReader.readString());
                    }
                }
            }
            else if (this.responseCode == 112) {
                this.mainApp.canvas.reservedLat = this.responseReader.readDouble();
                this.mainApp.canvas.reservedLon = this.responseReader.readDouble();
                if (this.mainApp.fullVersion) {
                    this.mainApp.installationId = this.responseReader.readString();
                    AppCore.settings.writeRecord(new StringBuffer("installationid=").append(this.mainApp.installationId).toString().getBytes());
                    final int tag2 = this.responseReader.readLength();
                    if (tag2 == 29) {
                        this.mainApp.setSecret(this.responseReader.readString());
                    }
                }
                this.mainApp.messageBox.show(1, 0, new StringBuffer("A new version (").append(this.responseReader.readString()).append(") is available. Please update your application!").toString(), true);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
                return;
            }
            AppCore.settings.put("fbres", new StringBuffer(String.valueOf(this.mainApp.canvas.reservedLat)).toString());
            AppCore.settings.put("wfres", new StringBuffer(String.valueOf(this.mainApp.canvas.reservedLon)).toString());
            if (this.mainApp.mapType == 0) {
                return;
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prinit: " + e.toString());
        }
    }

    private void parsePoiTypes() throws IOException {
        int j;
        int k;
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                j = this.responseReader.readInt();
                this.mainApp.poiTypeNames = new String[j];
                this.mainApp.poiTypeIds = new int[j];
                for (k = 0; k < j; ++k) {
                    this.mainApp.poiTypeIds[k] = this.responseReader.readInt();
                    this.mainApp.poiTypeNames[k] = this.responseReader.readString();
                    if (this.mainApp.savedTypeId != -1 && this.mainApp.savedTypeId == this.mainApp.poiTypeIds[k]) {
                        this.mainApp.selectedTypeIndex = k;
                    }
                }
                final int l = this.responseReader.readInt();
                this.mainApp.districtNames = new String[l];
                this.mainApp.regionNames = new String[l];
                this.mainApp.categoryNames = new String[l];
                this.mainApp.categoryCodes = new int[l];
                for (int i = 0; i < l; ++i) {
                    this.mainApp.categoryNames[i] = this.responseReader.readString();
                    this.mainApp.regionNames[i] = this.responseReader.readString();
                    this.mainApp.districtNames[i] = this.responseReader.readString();
                    this.mainApp.categoryCodes[i] = this.responseReader.readInt();
                }
                this.mainApp.canvas.mapView.loadPending = false;
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prinitps " + e.toString());
        }
    }

    private void parseZoomLevels() throws IOException {
        int j;
        int k;
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.responseReader.readInt();
                this.responseReader.readInt();
                j = this.responseReader.readInt();
                this.mainApp.zoomLevels = new int[j];
                this.mainApp.zoomScales = new double[j];
                for (k = 0; k < j; ++k) {
                    this.mainApp.zoomLevels[k] = this.responseReader.readInt();
                    this.mainApp.zoomScales[k] = this.responseReader.readDouble();
                }
                k = this.responseReader.readInt();
                this.mainApp.zoomLevelIds = new int[k];
                for (int i = 0; i < k; ++i) {
                    this.mainApp.zoomLevelIds[i] = this.responseReader.readInt();
                    this.responseReader.readDouble();
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prZoom " + e.toString());
        }
    }

    private void parseSearchResult() throws IOException {
        int j;
        int k;
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.hasPois = true;
                j = this.responseReader.readInt();
                this.mainApp.searchResults = new Object[j];
                k = 0;
                final int l = this.responseReader.readInt();
                this.mainApp.searchCounts = new int[this.mainApp.categoryNames.length];
                for (int i = 0; i < l; ++i) {
                    this.currentPoi = new POI();
                    this.currentPoi.name = this.responseReader.readString();
                    this.currentPoi.category = this.responseReader.readString();
                    for (int n = 0; n < this.mainApp.categoryNames.length; ++n) {
                        if (this.currentPoi.category.equals(this.mainApp.categoryNames[n])) {
                            ++this.mainApp.searchCounts[n];
                        }
                    }
                    this.currentPoi.latitude = this.responseReader.readDouble();
                    this.currentPoi.longitude = this.responseReader.readDouble();
                    this.mainApp.searchResults[k++] = this.currentPoi;
                }
                this.currentPoi = null;
                final int i2 = this.responseReader.readInt();
                for (int i3 = 0; i3 < i2; ++i3) {
                    final int l2 = this.responseReader.readInt();
                    final String s = this.responseReader.readString();
                    for (int i4 = 0; i4 < this.mainApp.categoryNames.length; ++i4) {
                        if (s.equals(this.mainApp.categoryNames[i4])) {
                            this.mainApp.searchCounts[i4] = l2;
                        }
                    }
                    for (int i4 = 0; i4 < l2; ++i4) {
                        this.currentPoi = new POI();
                        this.currentPoi.id = this.responseReader.readInt();
                        this.currentPoi.category = s;
                        this.mainApp.searchResults[k++] = this.currentPoi;
                    }
                }
                final int j2 = this.responseReader.readInt();
                for (int i5 = 0; i5 < j2; ++i5) {
                    final int l3 = this.responseReader.readInt();
                    final String s2 = this.responseReader.readString();
                    for (int i6 = 0; i6 < this.mainApp.categoryNames.length; ++i6) {
                        if (s2.equals(this.mainApp.categoryNames[i6])) {
                            this.mainApp.searchCounts[i6] = l3;
                        }
                    }
                    for (int i6 = 0; i6 < l3; ++i6) {
                        this.currentRoute = new Route();
                        this.currentRoute.kind = this.responseReader.readInt();
                        this.currentRoute.description = s2;
                        this.mainApp.searchResults[k++] = this.currentRoute;
                    }
                }
            }
            else if (this.responseCode == 105) {
                if (this.mainApp.searchMode) {
                    this.mainApp.messageBox.show(1, 21, "The search returned no results. Please redefine your search!", true);
                }
                else {
                    this.mainApp.messageBox.show(2, 23, new StringBuffer("The search returned no results. Would like to search in all of ").append(this.mainApp.poiTypeNames[this.mainApp.searchTypeIndex]).append("?").toString(), true);
                }
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prpsearch " + e.toString());
        }
    }

    private void parsePoi() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.currentPoi = new POI();
                this.readPoi();
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prloadpoi: " + e.toString());
        }
    }

    private void parseErrorAck() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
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
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prerror: " + e.toString());
        }
    }

    private void parseEventAck() throws IOException {
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.mainApp.messageBox.show(1, 0, "Message sent.", false);
            }
            else {
                this.mainApp.messageBox.show(1, 0, "No server response received", false);
            }
        }
        catch (IOException e) {
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prevent: " + e.toString());
        }
    }

    private void parseTour() throws IOException {
        int j;
        try {
            this.responseCode = this.responseReader.readInt();
            if (this.responseCode == 100) {
                this.currentRoute = new Route();
                this.currentRoute.predefined = true;
                this.readRoute();
                j = this.responseReader.readInt();
                this.currentRoute.setCapacity(j);
                for (int k = 0; k < j; ++k) {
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
            throw (e);
        }
        catch (Exception e) {
            MapCanvas.logError(" prloadtour: " + e.toString());
        }
    }

    // optional fields are announced by a tag; the tag is read even when the field is absent
    private void readPoi() throws IOException {
        this.currentPoi.id = this.responseReader.readInt();
        this.currentPoi.category = this.responseReader.readString();
        this.currentPoi.name = this.responseReader.readString();
        int tag = this.responseReader.readLength();
        if (tag == 13) {
            this.currentPoi.extraText = this.responseReader.readString();
        }
        tag = this.responseReader.readLength();
        if (tag == 14) {
            this.currentPoi.info = this.responseReader.readString();
        }
        tag = this.responseReader.readLength();
        if (tag == 15) {
            this.currentPoi.altitude = this.responseReader.readInt();
        }
        tag = this.responseReader.readLength();
        this.currentPoi.latitude = this.responseReader.readDouble();
        this.currentPoi.longitude = this.responseReader.readDouble();
    }

    private void readRoutePoint() throws IOException {
        currentRoutePoint.kind = 5;
        int tag = 0;
        currentRoutePoint.lat = this.responseReader.readDouble();
        this.currentRoutePoint.lon = this.responseReader.readDouble();
        tag = this.responseReader.readLength();
        if (tag == 15) {
            this.currentRoutePoint.altitude = this.responseReader.readInt();
        }
        tag = this.responseReader.readLength();
        if (tag == 21) {
            this.currentRoutePoint.timeMillis = this.responseReader.readLong();
        }
        tag = this.responseReader.readLength();
        if (tag == 22) {
            this.currentRoutePoint.speed = this.responseReader.readInt();
        }
        tag = this.responseReader.readLength();
        if (tag == 23) {
            this.currentRoutePoint.heading = this.responseReader.readInt();
        }
        tag = this.responseReader.readLength();
    }

    private void readRoute() throws IOException {
        this.currentRoute.predefined = true;
        this.currentRoute.kind = this.responseReader.readInt();
        this.currentRoute.title = this.responseReader.readString();
        this.currentRoute.lapCount = this.responseReader.readInt();
        
         int tag = this.responseReader.readLength();
        if (tag == 16) {
            this.currentRoute.subtitle = this.responseReader.readString();
        }
        tag = this.responseReader.readLength();
        this.currentRoute.description = this.responseReader.readString();
        this.currentRoute.speed = this.responseReader.readDouble();
        this.currentRoute.setBaseDistance(this.responseReader.readDouble());
        this.currentRoute.startAltitude = this.responseReader.readInt();
        this.currentRoute.sourceType = this.responseReader.readInt();
        this.currentRoute.closed = this.responseReader.readBoolean();
        if (this.currentRoute.closed) {
            this.currentRoute.pointTotal = 1;
        }
        else {
            this.currentRoute.pointTotal = 2;
        }
    }

    public final int getQueueSize() {
        if (this.dispatcher != null) {
            return this.dispatcher.count;
        }
        return 0;
    }

    public final int getReadCount() {
        return this.socketBuffer.bytesRead;
    }

    public final int getWriteCount() {
        return this.socketBuffer.bytesSent;
    }

    public final void resetRetry() {
        this.retryCount = 0;
        this.retryEnabled = true;
    }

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
            if (!this.infoSent && !this.mainApp.peerName.equals("")) {
                this.sendLoadTour(1, this.mainApp.peerName, 0);
                this.infoSent = true;
            }
            if (ServerLink.fullError != null && ServerLink.fullError.length() > 0) {
                this.errorSent = true;
                this.sendError(new StringBuffer("FullERR: ").append(ServerLink.fullError).toString());
                ServerLink.fullError = "";
            }
        }
    }

    private void writeRoutePoint(Sample p) {
        try {
            this.requestWriter.writeDouble(p.lat);
            this.requestWriter.writeDouble(p.lon);
            if (p.altitude != 0) {
                this.requestWriter.writeLength(15);
                this.requestWriter.writeInt(p.altitude);
            }
            if (p.timeMillis != 0L) {
                this.requestWriter.writeLength(21);
                this.requestWriter.writeLong(p.timeMillis);
            }
            if (p.speed != 0) {
                this.requestWriter.writeLength(22);
                this.requestWriter.writeInt(p.speed);
            }
            if (p.heading != 0) {
                this.requestWriter.writeLength(23);
                this.requestWriter.writeInt(p.heading);
            }
            this.requestWriter.writeLength(1);
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" wp: ").append(e.toString()).toString());
        }
    }

        private void writeRoute(final Route t) {
            try {
                this.requestWriter.writeString(t.description);
                this.requestWriter.writeInt(t.recordId);
                this.requestWriter.writeString(t.title);
                this.requestWriter.writeString(t.subtitle);
                this.requestWriter.writeLong(t.startTime);
                this.requestWriter.writeLong(t.endTime);
                this.requestWriter.writeDouble(t.averageSpeed());
                this.requestWriter.writeDouble(t.getTotalDistance(false, 0.0, 0.0));
                this.requestWriter.writeDouble(t.totalDistance);
                this.requestWriter.writeDouble(t.averageSpeed);
                final Vector v = t.points;
                final int j = v.size();
                this.requestWriter.writeInt(j);
                for (int i = 0; i < j; ++i) {
                    this.writeRoutePoint((Sample)v.elementAt(i));
                }
            }
            catch (Exception e) {
                MapCanvas.logError(new StringBuffer(" tour: ").append(e.toString()).toString());
            }
        }


    private void sendActivation() {
        try {
            this.responseReader.writeLength(30);
            this.responseReader.writeBoolean(this.mainApp.fullVersion);
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" isact ").append(e.toString()).toString());
        }
    }

    private void sendInit(final String installationId, final String userName, final String deviceName, final String imei, final int langCode, final String version, final boolean callDetails, final String peerName) {
        try {
            this.responseReader.writeLength(42);
            this.responseReader.writeString(installationId);
            this.responseReader.writeString(userName);
            this.responseReader.writeString(deviceName);
            this.responseReader.writeString(imei);
            this.responseReader.writeInt(langCode);
            this.responseReader.writeString(version);
            if (callDetails) {
                this.responseReader.writeBoolean(callDetails);
                if (this.mainApp.ownerName != null && this.mainApp.ownerName.length() > 0) {
                    this.responseReader.writeString(this.mainApp.ownerName);
                }
                else {
                    this.responseReader.writeString(" ");
                }
                if (this.mainApp.ownerEmail != null && this.mainApp.ownerEmail.length() > 0) {
                    this.responseReader.writeString(this.mainApp.ownerEmail);
                }
                else {
                    this.responseReader.writeString(" ");
                }
                if (peerName != null && peerName.length() > 0) {
                    this.responseReader.writeLength(29);
                    this.responseReader.writeString(peerName);
                }
                else {
                    this.responseReader.writeLength(1);
                }
                final String marketing = AppCore.settings.get("marketing");
                if (marketing != null && marketing.length() > 0) {
                    this.responseReader.writeInt(Integer.parseInt(marketing));
                }
            }
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" init: ").append(e.toString()).toString());
        }
    }

    private void sendPoiInit() {
        try {
            this.responseReader.writeLength(39);
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" initps ").append(e.toString()).toString());
        }
    }

    public final void sendTour(final String desc, final Route tour) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(32);
            this.requestWriter.writeString(desc);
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
            MapCanvas.logError(new StringBuffer(" sendtour: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendLoadTour(int tourId, final String desc, final int kind) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(34);
            this.requestWriter.writeInt(tourId);
            if (tourId == 1) {
                this.requestWriter.writeString(desc);
            }
            else {
                this.requestWriter.writeInt(kind);
            }
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" loadtour: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendLoadPoi(int kind) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(7);
            this.requestWriter.writeInt(kind);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" loadpoi: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendMapOverview(final boolean requestUserMaps, final boolean requestAllMaps, final double lat, final double lng) {
        this.mainApp.messageBox.show(5, 0, "Loading Map List...", true);
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(4);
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
            MapCanvas.logError(new StringBuffer(" mapoverview: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendMapDate(final int mapId, final int regionId, final boolean requestAllMaps, final double lat, final double lng, final int requestType, final String requestMode, final String timeStamp) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(41);
            this.requestWriter.writeInt(mapId);
            this.requestWriter.writeInt(regionId);
            this.requestWriter.writeBoolean(requestAllMaps);
            if (mapId == 3 || requestAllMaps) {
                this.requestWriter.writeDouble(lat);
                this.requestWriter.writeDouble(lng);
            }
            if (mapId == 1) {
                this.requestWriter.writeInt(requestType);
            }
            if (mapId == 2) {
                this.requestWriter.writeString(requestMode);
            }
            if (!timeStamp.equals("") && !requestAllMaps) {
                this.requestWriter.writeLength(25);
                this.requestWriter.writeString(timeStamp);
            }
            else {
                this.requestWriter.writeLength(1);
            }
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" mapdate: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendSearch(final String filter, final int searchMode, final double lat, final double lng, final String locationKey, final String baseName, final int searchType) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(40);
            this.requestWriter.writeString(filter);
            this.requestWriter.writeInt(searchMode);
            if (searchMode == 0) {
                this.requestWriter.writeDouble(lat);
                this.requestWriter.writeDouble(lng);
            }
            else {
                this.requestWriter.writeString(locationKey);
            }
            this.requestWriter.writeString(baseName);
            this.requestWriter.writeInt(searchType);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" psearch ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendMapTileId(final double lat, final double lng, final int tileZoom, final int zoomCode, final int zoomIndex, final int zoomType) {
       try {
            this.ensureConnected();
            this.requestWriter.writeLength(6);
            this.requestWriter.writeDouble(lat);
            this.requestWriter.writeDouble(lng);
            this.requestWriter.writeInt(zoomType);
            this.requestWriter.writeInt(tileZoom);
            this.requestWriter.writeInt(zoomCode);
            this.requestWriter.writeInt(zoomIndex);
            this.requestWriter.writeLength(24);
            this.requestWriter.writeBoolean(false);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" maptileid: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendDescription(final int poiId, final int poiType) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(10);
            this.requestWriter.writeInt(poiType);
            this.requestWriter.writeInt(poiId);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" descr: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendError(String text) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(26);
            this.requestWriter.writeString(text);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" errorreq: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendEvent(double lat, double lng, int type) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(27);
            this.requestWriter.writeDouble(lat);
            this.requestWriter.writeDouble(lng);
            this.requestWriter.writeInt(type);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" event: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    public final void sendMessage(String text) {
        try {
            this.ensureConnected();
            this.requestWriter.writeLength(31);
            this.requestWriter.writeString(text);
            this.requestWriter.flush();
        }
        catch (Exception e) {
            MapCanvas.logError(new StringBuffer(" event: ").append(e.toString()).toString());
        }
        finally {
            this.outbox.release();
        }
    }

    private void ensureConnected() {
        if (!this.running) {
            this.start();
        }
        this.outbox.acquire();
        this.responseStart = System.currentTimeMillis();
    }
}
