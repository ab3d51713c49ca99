/*
 * Stand-in for the JSR-179 location API (not served for this emulator): only what the app's
 * LocationHandler calls. Positions come from the track file named by the system property
 * "location.track" (lines "lat,lon,altitude,speed km/h,course").
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
