package unnamed;

/**
 * A point of a route. kind: 1 start, 2 end, 3 automatic track point, 5 waypoint.
 */
public final class Sample {
    public int kind;
    public double lat;
    public double lon;
    /** Metres */
    public int altitude;
    /** km/h */
    public int speed;
    /** Degrees */
    public int heading;
    public long timeMillis;
    /** Set while the point lies on a loaded map tile */
    public boolean visible;

    /**
     * Leaves every field 0, so kind 0 is none of the listed kinds.
     */
    public Sample() {
    }

    /**
     * Takes lon before lat, the reverse of GeoMath.distanceKm's order.
     */
    public Sample(int kind, double lon, double lat, int altitude, int speed, int heading) {
        this.kind = kind;
        this.lon = lon;
        this.lat = lat;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
    }
}
