/*
 * Stand-in for the JSR-179 location API (not served for this emulator): only what the app's
 * LocationHandler calls. Positions come from the track file named by the system property
 * "location.track" (lines "lat,lon,altitude,speed km/h,course").
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class LocationProvider {
    public static final int AVAILABLE = 1;

    private final List<String> track;
    private volatile Thread updates;

    private LocationProvider(List<String> track) {
        this.track = track;
    }

    /**
     * The criteria are ignored here, unlike JSR-179.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.track");
        if (file == null) {
            throw new LocationException("No track file (location.track)");
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
            lines.removeIf(line -> line.trim().isEmpty() || line.startsWith("#"));
            return new LocationProvider(lines);
        } catch (IOException e) {
            throw new LocationException(e.toString());
        }
    }

    /** Sends the track's positions, one each interval seconds, round and round. */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        updates = null;
        if (listener == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            for (int i = 0; ; i = (i + 1) % track.size()) {
                try {
                    Thread.sleep(Math.max(1, interval) * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                if (updates != Thread.currentThread()) {
                    return; // stopped or replaced while waiting
                }
                String[] f = track.get(i).split(",");
                QualifiedCoordinates at = new QualifiedCoordinates(Double.parseDouble(f[0]),
                        Double.parseDouble(f[1]), Float.parseFloat(f[2]));
                listener.locationUpdated(this, new Location(at, Float.parseFloat(f[3]) / 3.6f, Float.parseFloat(f[4])));
            }
        }, "location");
        thread.setDaemon(true);
        updates = thread;
        thread.start();
    }
}
