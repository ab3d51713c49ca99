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
        for (int id = 1; id < records.getNextRecordID(); id++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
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
            MapCanvas.logError(" cacheact " + e.toString());
        }
    }

    private int indexOf(double lat, double lon, int zoom, int layer) {
        for (int i = 0; i < index.size(); i++) {
            double[] entry = (double[]) index.elementAt(i);
            if (entry[0] == zoom && entry[1] == layer && lat <= entry[2] && lat >= entry[4] && lon >= entry[3]
                    && lon <= entry[5]) {
                return i;
            }
        }
        return -1;
    }

    /** The tile of this zoom and layer that holds the point, or null. */
    public final synchronized ActorState findTile(double lat, double lon, int zoom, int layer) {
        int i = indexOf(lat, lon, zoom, layer);
        if (i == -1) {
            return null;
        }
        try {
            open();
            int id = (int) ((double[]) index.elementAt(i))[6];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
            ActorState tile = new ActorState();
            tile.height = (short) in.readInt();
            tile.width = (short) in.readInt();
            tile.parentId = in.readInt();
            tile.posX = tile.velocityX = in.readDouble();
            tile.accelerationX = tile.angularSpeed = in.readDouble();
            tile.posY = tile.velocityY = in.readDouble();
            tile.accelerationY = tile.angle = in.readDouble();
            tile.opacity = (tile.posX + tile.posY) / 2.0D;
            tile.scale = (tile.accelerationX + tile.angle) / 2.0D;
            tile.visible = in.readBoolean();
            tile.dead = in.readBoolean();
            tile.data = new byte[in.readInt()];
            in.readFully(tile.data);
            tile.targetId = id;
            return tile;
        } catch (Exception e) {
            MapCanvas.logError(" findtile " + e.toString());
            return null;
        }
    }

    private static byte[] toRecord(ActorState tile) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(tile.height);
        out.writeInt(tile.width);
        out.writeInt(tile.parentId);
        out.writeDouble(tile.posX);
        out.writeDouble(tile.accelerationX);
        out.writeDouble(tile.posY);
        out.writeDouble(tile.angle);
        out.writeBoolean(tile.visible);
        out.writeBoolean(tile.dead);
        out.writeInt(tile.data == null ? 0 : tile.data.length);
        if (tile.data != null) {
            out.write(tile.data);
        }
        return bytes.toByteArray();
    }

    /** Keeps a tile from the server, in place of a cached one at the same place. */
    public final synchronized void storeTile(ActorState tile) {
        try {
            open();
            byte[] record = toRecord(tile);
            int i = indexOf(tile.opacity, tile.scale, tile.height, tile.width);
            if (i != -1) {
                tile.targetId = (int) ((double[]) index.elementAt(i))[6];
                records.setRecord(tile.targetId, record, 0, record.length);
                index.removeElementAt(i);
            } else {
                tile.targetId = records.addRecord(record, 0, record.length);
            }
            index.addElement(new double[] { tile.height, tile.width, tile.posX, tile.accelerationX, tile.posY,
                    tile.angle, tile.targetId });
        } catch (Exception e) {
            MapCanvas.logError(" storetile " + e.toString());
        }
    }

    /** Saves the route flag (visible) of a cached tile. */
    public final synchronized void update(ActorState tile) {
        try {
            open();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.getRecord(tile.targetId)));
            in.skip(4 * 3 + 8 * 4);
            in.readBoolean();
            tile.dead = in.readBoolean();
            tile.data = new byte[in.readInt()];
            in.readFully(tile.data);
            byte[] record = toRecord(tile);
            records.setRecord(tile.targetId, record, 0, record.length);
        } catch (Exception e) {
            MapCanvas.logError(" updtile " + e.toString());
        }
    }

    /**
     * The saved points of interest inside the bounds, each also given to the loader's bounding
     * box; favourites always, the map's points on layer 0 only. Null when there are none.
     */
    public final POI[] findPois(double north, double south, double west, double east, TileLoader loader,
            boolean mapPoints) {
        Vector found = new Vector();
        Vector pois = AppCore.settings.pois;
        for (int i = 0; i < pois.size(); i++) {
            POI poi = (POI) pois.elementAt(i);
            if ((mapPoints || poi.category.equals("fav")) && poi.latitude <= north && poi.latitude >= south
                    && poi.longitude >= west && poi.longitude <= east) {
                found.addElement(poi);
                loader.updateBounds(poi.latitude, poi.longitude);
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
