/*
 * Stand-in for the JSR-179 location API (not served for this emulator): only what the app's
 * LocationHandler calls. Positions come from the track file named by the system property
 * "location.track" (lines "lat,lon,altitude,speed km/h,course").
 */
package javax.microedition.location;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;

    Location(QualifiedCoordinates coordinates, float speed, float course) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** m/s */
    public float getSpeed() {
        return speed;
    }

    /**
     * Always the track file's value; JSR-179 gives NaN for an unknown course.
     */
    public float getCourse() {
        return course;
    }
}
