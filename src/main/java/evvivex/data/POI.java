package evvivex.data;

/**
 * A point of interest: from the map server, a route's start point ("st..."), or a favourite ("fav").
 */
public class POI {
    public int id;
    public String name = "";
    public double latitude;
    public double longitude;
    public String category = "";
    public String extraText = "";
    public int altitude;
    public String description = "";
    public String info = "";

    public POI() {
    }

    /**
     * Takes longitude before latitude, the reverse of the field order, so a call that swaps them
     * puts the point at the wrong place.
     */
    public POI(int id, String name, double longitude, double latitude, String category, String extraText,
            int altitude, String description, String info) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
        this.category = category;
        this.extraText = extraText;
        this.altitude = altitude;
        this.description = description;
        this.info = info;
    }
}
