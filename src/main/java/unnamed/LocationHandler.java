/*
 * Feeds JSR-179 location updates to the map. The constructor registers as listener on a
 * default-criteria provider every second, with default timeout and maximum age, and each update
 * becomes a GpsFix passed to onLocationFix. scheduleRestart unregisters the listener. A setup
 * failure is only logged, leaving provider null.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * The phone's integrated GPS (JSR-179): each location becomes a GpsFix for the map.
 */
public final class LocationHandler implements LocationListener {
    private MapCanvas map;
    private LocationProvider provider;

    public LocationHandler(MapCanvas map) {
        this.map = map;
        try {
            provider = LocationProvider.getInstance(new Criteria());
            provider.setLocationListener(this, 1, -1, -1);
        } catch (Exception e) {
            MapCanvas.logError(" location " + e.toString());
        }
    }

    /** Stops the location updates; the map starts a new handler for the next ones. */
    public final void scheduleRestart() {
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
        }
    }

    public final void locationUpdated(LocationProvider provider, Location location) {
        GpsFix fix = new GpsFix();
        QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
        // An invalid location still reaches the map, as a fix with none of these fields set here.
        if (location.isValid() && coordinates != null) {
            fix.quality = 1;
            fix.lat = coordinates.getLatitude();
            fix.lon = coordinates.getLongitude();
            fix.altitude = coordinates.getAltitude();
            // getSpeed is in metres per second, and times 3.6 gives km/h: 5 m/s becomes 18.
            fix.speed = location.getSpeed() * 3.6D;
            fix.heading = location.getCourse();
        }
        map.onLocationFix(fix);
    }

    public final void providerStateChanged(LocationProvider provider, int newState) {
    }
}
