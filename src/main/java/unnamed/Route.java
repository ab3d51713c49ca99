package unnamed;

import java.util.Vector;

/**
 * A route: recorded on the phone (sourceType 2) or loaded to be followed (predefined). index is the
 * waypoint being headed for; while recording it stays past the last point.
 */
public final class Route {
    /**
     * Holds Sample objects.
     */
    public Vector points;
    public int id;
    public String title = "";
    public String subtitle = "";
    public String description = "";
    public int sourceType;
    public int typeCode;
    public int flags;
    public int mode;
    public int category;
    public int recordId;
    public int lapCount;
    public int pointTotal;
    public int areaId;
    /** A route loaded to be followed */
    public boolean predefined;
    /** A "Take me to" route: the straight line from the position to the destination */
    public boolean directLine;
    /** Set once a route received from a partner is saved */
    public boolean saved;
    public boolean closed;
    public double speed;
    public double totalDistance;
    public double averageSpeed;
    public double calories;
    public int startAltitude;
    public int endAltitude;
    public int maxAltitude;
    public int minAltitude;
    public int maxSpeed;
    public int movingPercent;
    public long startTime;
    public long endTime;
    /** Time spent paused, in ms */
    public long pausedTime;
    /**
     * Ranges 0 to points.size(); equal to the size while recording, so current() is null and
     * previous() the last point.
     */
    private int index;

    public Route() {
        points = new Vector();
    }

    public Route(int id, String title, String subtitle, String description, int sourceType, int typeCode,
            int flags, boolean predefined, Vector points, int category) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.sourceType = sourceType;
        this.typeCode = typeCode;
        this.flags = flags;
        this.predefined = predefined;
        // The caller's Vector is used directly, so changes through either reference show in both.
        this.points = points;
        this.category = category;
    }

    public final void addPoint(int kind, double lon, double lat, int altitude, int speed, int heading) {
        Sample point = new Sample(kind, lon, lat, altitude, speed, heading);
        // Timestamped when added, not when the fix was taken.
        point.timeMillis = System.currentTimeMillis();
        addPoint(point);
    }

    public final void addPoint(Sample point) {
        points.addElement(point);
        index = points.size();
    }

    /**
     * On an empty route lastPoint throws NoSuchElementException before anything is removed.
     */
    public final Sample removeLastPoint() {
        Sample point = lastPoint();
        points.removeElementAt(points.size() - 1);
        index = points.size();
        return point;
    }

    public final Sample firstPoint() {
        return (Sample) points.firstElement();
    }

    public final Sample lastPoint() {
        return (Sample) points.lastElement();
    }

    public final int pointCount() {
        return points.size();
    }

    /**
     * Only reserves room; pointCount is unchanged.
     */
    public final void setCapacity(int count) {
        points.ensureCapacity(count);
    }

    /**
     * Frees spare capacity; a later addPoint makes the Vector grow again.
     */
    public final void finish() {
        points.trimToSize();
    }

    /** The first point becomes the start, the last the end. */
    public final void markEndpoints() {
        if (points.size() > 0) {
            // With one point it is set to 1, then 2, and ends as the end.
            firstPoint().kind = 1;
            lastPoint().kind = 2;
        }
    }

    /**
     * Only sets the field; getTotalDistance recomputes from the points and ignores it.
     */
    public final void setBaseDistance(double distance) {
        totalDistance = distance;
    }

    public final void setTimes(long start, long end) {
        startTime = start;
        endTime = end;
    }

    /** Sets the route up to be followed from its first point. */
    public final void prepare() {
        index = 0;
    }

    /** Turns the route around: the waypoint last reached becomes the one headed for. */
    public final void reverse() {
        int size = points.size();
        for (int i = 0; i < size / 2; i++) {
            Object first = points.elementAt(i);
            points.setElementAt(points.elementAt(size - 1 - i), i);
            points.setElementAt(first, size - 1 - i);
        }
        // Size 10, index 3 (point 2 last reached): old point 2 now sits at 7, so index becomes 7.
        // Index 0, or size while recording, becomes 0.
        index = index > 0 && index < size ? size - index : 0;
    }

    /**
     * No range check; out-of-range indexes make current() return null.
     */
    public final void startAt(int waypoint) {
        index = waypoint;
    }

    public final int currentIndex() {
        return index;
    }

    /**
     * 0 while recording.
     */
    public final int remainingCount() {
        return points.size() - index;
    }

    private Sample pointAt(int i) {
        // Out of range gives null instead of an exception.
        return i >= 0 && i < points.size() ? (Sample) points.elementAt(i) : null;
    }

    /** The waypoint headed for */
    public final Sample current() {
        return pointAt(index);
    }

    /** The waypoint after the current one */
    public final Sample next() {
        return pointAt(index + 1);
    }

    /** The last waypoint reached; while recording the last point */
    public final Sample previous() {
        return pointAt(index - 1);
    }

    /** Heads for the next waypoint; false when the current one is the destination. */
    public final boolean advance() {
        // Stays on the last point once it is current.
        if (index + 1 < points.size()) {
            index++;
            return true;
        }
        return false;
    }

    private double lengthKm(int from) {
        double km = 0.0D;
        // Sums the legs from point from to the end; with fewer than two points left the result is
        // 0.
        for (int i = from + 1; i < points.size(); i++) {
            Sample a = pointAt(i - 1);
            Sample b = pointAt(i);
            km += GeoMath.distanceKm(a.lat, a.lon, b.lat, b.lon);
        }
        return km;
    }

    /**
     * Length in km, or miles when imperial, with the stretch from the last point to (lat, lon)
     * unless that is 0,0.
     */
    public final double getTotalDistance(boolean imperial, double lat, double lon) {
        double km = lengthKm(0);
        // 0,0 stands for no position, so no extra stretch is added.
        if ((lat != 0.0D || lon != 0.0D) && points.size() > 0) {
            km += GeoMath.distanceKm(lastPoint().lat, lastPoint().lon, lat, lon);
        }
        // 1.609344 km per mile: 16.09344 km gives 10 miles.
        return imperial ? km / 1.609344D : km;
    }

    /**
     * Distance from (lat, lon) along the route to its end, in m or, when feet, ft.
     */
    public final double getDistanceAhead(boolean feet, double lat, double lon) {
        Sample target = current();
        double m = 0.0D;
        if (target != null) {
            // Straight distance to the waypoint headed for plus the route from it onward: 0.5 km +
            // 2 km gives 2500 m.
            m = (GeoMath.distanceKm(lat, lon, target.lat, target.lon) + lengthKm(index)) * 1000.0D;
        }
        // 3.2808399 ft per m: 100 m gives about 328 ft.
        return feet ? m * 3.2808399D : m;
    }

    /** km/h over the time moved, without pauses */
    public final double averageSpeed() {
        // endTime 0 means the route is still running, so the time so far is used.
        long end = endTime != 0L ? endTime : System.currentTimeMillis();
        // 90 minutes elapsed with 30 paused gives 1.0 hour.
        double hours = (end - startTime - pausedTime) / 3600000.0D;
        // No time moved gives 0 instead of dividing by zero; always km/h, never mph.
        return hours > 0.0D ? getTotalDistance(false, 0.0D, 0.0D) / hours : 0.0D;
    }
}
