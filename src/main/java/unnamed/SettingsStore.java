package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import evvivex.data.POI;

/**
 * The app's settings as key=value records, and its saved routes and points of interest (map data
 * from the server under the map's id, favourites under -1), each in an RMS record store.
 */
public final class SettingsStore {
    /**
     * Map id used only by removeOldMaps: it selects every map except the current and the last.
     */
    private static final int OLD_MAPS = -2;
    private RecordStore settingsRecords;
    private RecordStore routeRecords;
    private RecordStore poiRecords;
    private Hashtable values = new Hashtable();
    private Hashtable valueIds = new Hashtable();
    /** Saved routes, with their map ids and record ids at the same index */
    public Vector routes = new Vector();
    private Vector routeMaps = new Vector();
    private Vector routeIds = new Vector();
    /** Saved points of interest, with their map ids and record ids at the same index */
    public Vector pois = new Vector();
    private Vector poiMaps = new Vector();
    private Vector poiIds = new Vector();

    public SettingsStore() throws RecordStoreException, IOException {
        settingsRecords = RecordStore.openRecordStore("settings", true);
        routeRecords = RecordStore.openRecordStore("routes", true);
        poiRecords = RecordStore.openRecordStore("pois", true);
        // Record ids start at 1. Ids of deleted records throw a RecordStoreException and are
        // skipped, so every id below getNextRecordID is tried.
        for (int id = 1; id < settingsRecords.getNextRecordID(); id++) {
            try {
                String record = new String(settingsRecords.getRecord(id));
                // The key ends at the first '=', so a value may itself contain '='.
                int split = record.indexOf('=');
                values.put(record.substring(0, split), record.substring(split + 1));
                // With duplicate keys the record with the highest id wins, because it is read
                // last.
                valueIds.put(record.substring(0, split), new Integer(id));
            } catch (RecordStoreException e) {
                // a deleted record
            }
        }
        for (int id = 1; id < routeRecords.getNextRecordID(); id++) {
            try {
                // Record layout: the map id as an int, then the route as written by writeRoute. A
                // record that fails to decode throws IOException out of the constructor.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(routeRecords.getRecord(id)));
                routeMaps.addElement(new Integer(in.readInt()));
                routes.addElement(readRoute(in));
                routeIds.addElement(new Integer(id));
            } catch (RecordStoreException e) {
                // a deleted record
            }
        }
        for (int id = 1; id < poiRecords.getNextRecordID(); id++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(poiRecords.getRecord(id)));
                poiMaps.addElement(new Integer(in.readInt()));
                pois.addElement(readPoi(in));
                poiIds.addElement(new Integer(id));
            } catch (RecordStoreException e) {
                // a deleted record
            }
        }
    }

    public final synchronized void put(String key, String value) {
        // The cached value changes even when the record write below fails; that failure is only
        // logged.
        values.put(key, value);
        byte[] record = (key + "=" + value).getBytes();
        try {
            Integer id = (Integer) valueIds.get(key);
            if (id != null) {
                settingsRecords.setRecord(id.intValue(), record, 0, record.length);
            } else {
                // The first write of a key adds a record and keeps its id, so later puts overwrite
                // that record.
                valueIds.put(key, new Integer(settingsRecords.addRecord(record, 0, record.length)));
            }
        } catch (RecordStoreException e) {
            MapCanvas.logError(" setput " + e.toString());
        }
    }

    /** The value, or "" when there is none. */
    public final String get(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    /** Stores a "key=value" record. */
    public final void writeRecord(byte[] record) {
        // The record must contain '='; the key is the text before the first one.
        String text = new String(record);
        int split = text.indexOf('=');
        put(text.substring(0, split), text.substring(split + 1));
    }

    public final void storeRoute(Route route) {
        // A route stored this way is filed under its own areaId.
        saveRoute(route, route.areaId);
    }

    public final synchronized void saveRoute(Route route, int mapId) {
        add(routes, routeMaps, routeIds, routeRecords, route, mapId);
    }

    /**
     * Routes match on point total and title, not on id.
     */
    public final boolean hasRoute(int pointTotal, String title) {
        for (int i = 0; i < routes.size(); i++) {
            Route route = (Route) routes.elementAt(i);
            if (route.pointTotal == pointTotal && route.title.equals(title)) {
                return true;
            }
        }
        return false;
    }

    /** A favourite is kept for every map. */
    public final synchronized void savePoi(POI poi, int mapId, boolean favourite) {
        add(pois, poiMaps, poiIds, poiRecords, poi, favourite ? -1 : mapId);
    }

    /** The record of a route or point of interest: its map id, then the item. */
    private static byte[] toRecord(Object item, int mapId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(mapId);
        // Anything that is not a POI is cast to Route, so any other type throws
        // ClassCastException.
        if (item instanceof POI) {
            writePoi((POI) item, out);
        } else {
            writeRoute((Route) item, out);
        }
        return bytes.toByteArray();
    }

    private void add(Vector items, Vector maps, Vector ids, RecordStore records, Object item, int mapId) {
        try {
            byte[] record = toRecord(item, mapId);
            // The record is added before the vectors change, so a failed encode or write leaves
            // the three vectors unchanged and still aligned.
            ids.addElement(new Integer(records.addRecord(record, 0, record.length)));
            items.addElement(item);
            maps.addElement(new Integer(mapId));
        } catch (Exception e) {
            MapCanvas.logError(" savedata " + e.toString());
        }
    }

    public final boolean hasPoi(int id) {
        for (int i = 0; i < pois.size(); i++) {
            if (((POI) pois.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    /** True for a favourite or a route recorded on the phone: kept when map data is removed. */
    private boolean isOwn(Object item) {
        return item instanceof POI ? ((POI) item).category.equals("fav") : ((Route) item).sourceType == 2;
    }

    /**
     * Whether the data stored under map goes when that of mapId is dropped: all maps for 0, for
     * OLD_MAPS those neither current nor last (settings "mapid", "lastmapid") nor still unknown (-1).
     */
    private boolean isDropped(int map, int mapId) {
        if (mapId != OLD_MAPS) {
            return mapId == 0 || map == mapId;
        }
        String id = String.valueOf(map);
        return map != -1 && !id.equals(get("mapid")) && !id.equals(get("lastmapid"));
    }

    /** Removes the map data of mapId (see isDropped) from items, with its records. */
    private void removeData(Vector items, Vector maps, Vector ids, RecordStore records, int mapId) {
        // The loop walks backwards so that removing entry i does not shift entries still to be
        // visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!isOwn(items.elementAt(i)) && isDropped(((Integer) maps.elementAt(i)).intValue(), mapId)) {
                try {
                    // A failed delete is only logged; the entry still leaves the in-memory
                    // vectors.
                    records.deleteRecord(((Integer) ids.elementAt(i)).intValue());
                } catch (RecordStoreException e) {
                    MapCanvas.logError(" deldata " + e.toString());
                }
                items.removeElementAt(i);
                maps.removeElementAt(i);
                ids.removeElementAt(i);
            }
        }
    }

    private void move(Vector items, Vector maps, Vector ids, RecordStore records, int mapId) {
        for (int i = 0; i < items.size(); i++) {
            // Only entries filed under -1 that are not own are refiled. Favourites and own routes
            // keep -1.
            if (((Integer) maps.elementAt(i)).intValue() == -1 && !isOwn(items.elementAt(i))) {
                try {
                    byte[] record = toRecord(items.elementAt(i), mapId);
                    // The record is rewritten before the map id in memory changes, so a failed
                    // write leaves both at -1.
                    records.setRecord(((Integer) ids.elementAt(i)).intValue(), record, 0, record.length);
                    maps.setElementAt(new Integer(mapId), i);
                } catch (Exception e) {
                    MapCanvas.logError(" movedata " + e.toString());
                }
            }
        }
    }

    /** Map data loaded before its map was known (-1) goes to the map now chosen. */
    public final synchronized void moveMap(int newMapId, int oldMapId) {
        move(pois, poiMaps, poiIds, poiRecords, newMapId);
        move(routes, routeMaps, routeIds, routeRecords, newMapId);
    }

    /**
     * Drops the map data of oldMapId, the map left, unless it is the last map (setting "lastmapid"):
     * the data of the map just left stays for the way back to it.
     */
    public final synchronized void removeMap(int newMapId, int oldMapId) {
        // oldMapId is compared with the setting as a decimal string.
        if (!get("lastmapid").equals(String.valueOf(oldMapId))) {
            removeMapData(oldMapId);
        }
    }

    /** Drops the map data of mapId (all maps for 0, the maps left before the last for OLD_MAPS). */
    private synchronized void removeMapData(int mapId) {
        removeData(pois, poiMaps, poiIds, poiRecords, mapId);
        removeData(routes, routeMaps, routeIds, routeRecords, mapId);
    }

    /** Drops the map data of every map; favourites and own routes stay. */
    public final void clear() {
        removeMapData(0);
    }

    /** Drops the map data of the maps left before the last one: a map switch keeps the current and the last. */
    public final void removeOldMaps() {
        removeMapData(OLD_MAPS);
    }

    /** Writes what the store holds to the state log. */
    public final void showLogs() {
        MapCanvas.logState(" store: " + values.size() + " settings, " + routes.size() + " routes, " + pois.size() + " pois ");
    }

    public final void close() {
        try {
            // If one close throws, the stores after it are not closed.
            settingsRecords.closeRecordStore();
            routeRecords.closeRecordStore();
            poiRecords.closeRecordStore();
        } catch (RecordStoreException e) {
            MapCanvas.logError(" setclose " + e.toString());
        }
    }

    /**
     * The field order must match readPoi exactly; records carry no version or field tags.
     */
    private static void writePoi(POI poi, DataOutputStream out) throws IOException {
        out.writeInt(poi.id);
        out.writeUTF(poi.name);
        out.writeDouble(poi.latitude);
        out.writeDouble(poi.longitude);
        out.writeUTF(poi.category);
        out.writeUTF(poi.extraText);
        out.writeInt(poi.altitude);
        out.writeUTF(poi.description);
        out.writeUTF(poi.info);
    }

    private static POI readPoi(DataInputStream in) throws IOException {
        POI poi = new POI();
        poi.id = in.readInt();
        poi.name = in.readUTF();
        poi.latitude = in.readDouble();
        poi.longitude = in.readDouble();
        poi.category = in.readUTF();
        poi.extraText = in.readUTF();
        poi.altitude = in.readInt();
        poi.description = in.readUTF();
        poi.info = in.readUTF();
        return poi;
    }

    /**
     * The field order must match readRoute exactly. The points follow as a count, then seven
     * fields for each point.
     */
    private static void writeRoute(Route route, DataOutputStream out) throws IOException {
        out.writeInt(route.id);
        out.writeUTF(route.title);
        out.writeUTF(route.subtitle);
        out.writeUTF(route.description);
        out.writeInt(route.sourceType);
        out.writeInt(route.category);
        out.writeInt(route.pointTotal);
        out.writeInt(route.areaId);
        out.writeLong(route.startTime);
        out.writeLong(route.endTime);
        out.writeLong(route.pausedTime);
        out.writeInt(route.startAltitude);
        out.writeInt(route.endAltitude);
        out.writeInt(route.maxAltitude);
        out.writeInt(route.minAltitude);
        out.writeInt(route.maxSpeed);
        out.writeInt(route.movingPercent);
        out.writeDouble(route.calories);
        out.writeInt(route.points.size());
        for (int i = 0; i < route.points.size(); i++) {
            Sample point = (Sample) route.points.elementAt(i);
            out.writeInt(point.kind);
            out.writeDouble(point.lat);
            out.writeDouble(point.lon);
            out.writeInt(point.altitude);
            out.writeInt(point.speed);
            out.writeInt(point.heading);
            out.writeLong(point.timeMillis);
        }
    }

    /**
     * Mirrors writeRoute field for field.
     */
    private static Route readRoute(DataInputStream in) throws IOException {
        Route route = new Route();
        route.id = in.readInt();
        route.title = in.readUTF();
        route.subtitle = in.readUTF();
        route.description = in.readUTF();
        route.sourceType = in.readInt();
        route.category = in.readInt();
        route.pointTotal = in.readInt();
        route.areaId = in.readInt();
        route.startTime = in.readLong();
        route.endTime = in.readLong();
        route.pausedTime = in.readLong();
        route.startAltitude = in.readInt();
        route.endAltitude = in.readInt();
        route.maxAltitude = in.readInt();
        route.minAltitude = in.readInt();
        route.maxSpeed = in.readInt();
        route.movingPercent = in.readInt();
        route.calories = in.readDouble();
        int count = in.readInt();
        route.setCapacity(count);
        for (int i = 0; i < count; i++) {
            Sample point = new Sample();
            point.kind = in.readInt();
            point.lat = in.readDouble();
            point.lon = in.readDouble();
            point.altitude = in.readInt();
            point.speed = in.readInt();
            point.heading = in.readInt();
            point.timeMillis = in.readLong();
            route.addPoint(point);
        }
        return route;
    }
}
