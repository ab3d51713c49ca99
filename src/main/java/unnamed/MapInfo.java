package unnamed;

/**
 * The record of a map area from the map server: its id, name and description, its bounds and the
 * default centre.
 */
public final class MapInfo {
    /**
     * The id that MapSelectForm and chooseMapTile send in sendMapData.
     */
    public int id;
    public String label = "";
    public String description = "";
    /** Bounds: lat1 north, long1 west, lat2 south, long2 east */
    public double lat1;
    public double long1;
    public double lat2;
    public double long2;
    /** Default centre of the map */
    public double lat;
    public double lon;
    public String source = "";
}
