package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import evvivex.data.POI;

/**
 * Map tiles kept in an RMS record store, so the map can be drawn without the server. A record
 * holds zoom, layer, map id, the N, W, S, E bounds, the route flag and the image bytes; bounds and
 * record ids are also kept in memory to find a tile without reading the images.
 */
public final class TileCache {
    private RecordStore records;
    /** Per tile: {zoom, layer, N, W, S, E, record id} */
    private Vector index = new Vector();

    public TileCache() throws RecordStoreException, java.io.IOException {
        open();
        // Record ids start at 1. The id of a deleted record throws a RecordStoreException and is
        // skipped, so the index holds live records only.
        for (int id = 1; id < records.getNextRecordID(); id++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
                // The index keeps zoom and layer first. The map id is read next and dropped,
                // because it plays no part in finding a tile.
                double[] entry = { in.readInt(), in.readInt(), 0, 0, 0, 0, id };
                in.readInt();
                for (int i = 2; i < 6; i++) {
                    entry[i] = in.readDouble();
                }
                index.addElement(entry);
            } catch (RecordStoreException e) {
                // a deleted record
            }
        }
    }

    private void open() throws RecordStoreException {
        if (records == null) {
            records = RecordStore.openRecordStore("tiles", true);
        }
    }

    /** Inactive, the record store is closed until the next tile is needed. */
    public final synchronized void setActive(boolean active) {
        try {
            if (active) {
                open();
            } else if (records != null) {
                records.closeRecordStore();
                records = null;
            }
        } catch (RecordStoreException e) {
            // Failures are only logged, so callers keep going with the store in whatever state it
            // was left.
            MapCanvas.logError(" cacheact " + e.toString());
        }
    }

    private int indexOf(double lat, double lon, int zoom, int layer) {
        for (int i = 0; i < index.size(); i++) {
            double[] entry = (double[]) index.elementAt(i);
            // Edges are inclusive: S <= lat <= N and W <= lon <= E. A point on an edge shared by
            // two tiles matches whichever comes first in the index.
            if (entry[0] == zoom && entry[1] == layer && lat <= entry[2] && lat >= entry[4] && lon >= entry[3]
                    && lon <= entry[5]) {
                return i;
            }
        }
        return -1;
    }

    /** The tile of this zoom and layer that holds the point, or null. */
    public final synchronized MapTile findTile(double lat, double lon, int zoom, int layer) {
        int i = indexOf(lat, lon, zoom, layer);
        if (i == -1) {
            return null;
        }
        try {
            open();
            // The record id is kept as a double in the index and cast back here. An int id is held
            // exactly.
            int id = (int) ((double[]) index.elementAt(i))[6];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
            MapTile tile = new MapTile();
            tile.zoom = (short) in.readInt();
            tile.mapType = (short) in.readInt();
            tile.mapId = in.readInt();
            // A tile is taken as a lat/lon rectangle, so its four corners come from only two
            // latitudes and two longitudes.
            tile.topLeftLat = tile.topRightLat = in.readDouble();
            tile.topLeftLon = tile.bottomLeftLon = in.readDouble();
            tile.bottomRightLat = tile.bottomLeftLat = in.readDouble();
            tile.bottomRightLon = tile.topRightLon = in.readDouble();
            // The center is the midpoint of the bounds; for example, N 48.0 and S 47.0 give 47.5.
            tile.centerLat = (tile.topLeftLat + tile.bottomRightLat) / 2.0D;
            tile.centerLon = (tile.topLeftLon + tile.topRightLon) / 2.0D;
            tile.onRoute = in.readBoolean();
            tile.noData = in.readBoolean();
            tile.imageData = new byte[in.readInt()];
            in.readFully(tile.imageData);
            tile.recordId = id;
            return tile;
        } catch (Exception e) {
            MapCanvas.logError(" findtile " + e.toString());
            return null;
        }
    }

    /**
     * The field order here must match every reader: the constructor, findTile, and the 44-byte
     * skip in update.
     */
    private static byte[] toRecord(MapTile tile) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(tile.zoom);
        out.writeInt(tile.mapType);
        out.writeInt(tile.mapId);
        out.writeDouble(tile.topLeftLat);
        out.writeDouble(tile.topLeftLon);
        out.writeDouble(tile.bottomRightLat);
        out.writeDouble(tile.topRightLon);
        out.writeBoolean(tile.onRoute);
        out.writeBoolean(tile.noData);
        // A null image is written with length 0 and is read back as an empty array, not null.
        out.writeInt(tile.imageData == null ? 0 : tile.imageData.length);
        if (tile.imageData != null) {
            out.write(tile.imageData);
        }
        return bytes.toByteArray();
    }

    /** Keeps a tile from the server, in place of a cached one at the same place. */
    public final synchronized void storeTile(MapTile tile) {
        try {
            open();
            byte[] record = toRecord(tile);
            // A cached tile is replaced when it contains the new tile's centre at the same zoom
            // and layer, even if its bounds differ.
            int i = indexOf(tile.centerLat, tile.centerLon, tile.zoom, tile.mapType);
            if (i != -1) {
                tile.recordId = (int) ((double[]) index.elementAt(i))[6];
                records.setRecord(tile.recordId, record, 0, record.length);
                // The old entry is removed and a new one added at the end, so the index carries
                // the new bounds.
                index.removeElementAt(i);
            } else {
                tile.recordId = records.addRecord(record, 0, record.length);
            }
            index.addElement(new double[] { tile.zoom, tile.mapType, tile.topLeftLat, tile.topLeftLon, tile.bottomRightLat,
                    tile.topRightLon, tile.recordId });
        } catch (Exception e) {
            MapCanvas.logError(" storetile " + e.toString());
        }
    }

    /** Saves the route flag (onRoute) of a cached tile. */
    public final synchronized void update(MapTile tile) {
        try {
            open();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(tile.recordId)));
            // This skips zoom, layer and map id (3 ints, 12 bytes) and N, W, S, E (4 doubles, 32
            // bytes): 44 bytes in all.
            in.skip(4 * 3 + 8 * 4);
            // The stored route flag is dropped, because the tile's own onRoute is what gets
            // written. noData and the image are taken from the store.
            in.readBoolean();
            tile.noData = in.readBoolean();
            tile.imageData = new byte[in.readInt()];
            in.readFully(tile.imageData);
            byte[] record = toRecord(tile);
            records.setRecord(tile.recordId, record, 0, record.length);
        } catch (Exception e) {
            MapCanvas.logError(" updtile " + e.toString());
        }
    }

    /**
     * The saved points of interest inside the bounds, each also given to the map view's bounding
     * box; favourites always, the map's points on layer 0 only. Null when there are none.
     */
    public final POI[] findPois(double north, double south, double west, double east, MapView mapView,
            boolean mapPoints) {
        Vector found = new Vector();
        // This reads only the settings and never the record store, so it does not depend on
        // setActive.
        Vector pois = AppCore.settings.pois;
        for (int i = 0; i < pois.size(); i++) {
            POI poi = (POI) pois.elementAt(i);
            if ((mapPoints || poi.category.equals("fav")) && poi.latitude <= north && poi.latitude >= south
                    && poi.longitude >= west && poi.longitude <= east) {
                found.addElement(poi);
                // The view's bounding box grows by every point returned, not only by the first.
                mapView.updateBounds(poi.latitude, poi.longitude);
            }
        }
        if (found.size() == 0) {
            return null;
        }
        POI[] result = new POI[found.size()];
        found.copyInto(result);
        return result;
    }
}
