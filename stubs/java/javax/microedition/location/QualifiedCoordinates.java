/*
 * Stand-in for the JSR-179 location API (not served for this emulator): only what the app's
 * LocationHandler calls. Positions come from the track file named by the system property
 * "location.track" (lines "lat,lon,altitude,speed km/h,course").
 */
package javax.microedition.location;

/**
 * Does not extend Coordinates here, so there are no distance or accuracy methods.
 */
public class QualifiedCoordinates {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    QualifiedCoordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
}
