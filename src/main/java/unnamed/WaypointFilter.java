/*
 * Keeps a box around a center point and the indices of the points inside it, so the nearest-point
 * search scans only nearby samples. setCenter moves the box when the center drifts far enough,
 * filterCandidates rescans only after such a move, and nearestIndex searches the stored indices.
 */
package unnamed;

import java.util.Vector;

public final class WaypointFilter
{

    public WaypointFilter()
    {
        maxLat = 0.0D;
        minLat = 0.0D;
        maxLon = 0.0D;
        minLon = 0.0D;
        centerLat = 0.0D;
        centerLon = 0.0D;
        candidates = new Vector();
        needsUpdate = true;
    }

    public final void setCenter(double lat, double lon)
    {
        // The box spans ±0.0045 in latitude and ±0.007 in longitude, and is rebuilt on first use
        // or after a move of more than half of either. Example: moving from 47.0 to 47.002 shifts
        // 0.002 < 0.00225, so nothing is rebuilt.
        if(maxLat == 0.0D || Math.abs(lat - centerLat) > 0.00225D || Math.abs(lon - centerLon) > 0.0035D)
        {
            centerLat = lat;
            centerLon = lon;
            maxLat = centerLat + 0.0045D;
            minLat = centerLat - 0.0045D;
            maxLon = centerLon + 0.007D;
            minLon = centerLon - 0.007D;
            needsUpdate = true;
        } else
        {
            needsUpdate = false;
        }
    }

    public final void filterCandidates(Vector points)
    {
        // Without a preceding move, the old indices are kept even if points has changed.
        if(needsUpdate)
        {
            try
            {
                candidates = new Vector(points.size() / 2);
                for(int i = points.size() - 1; i >= 0; i--)
                {
                    Sample sample;
                    // Bounds are strict, so points exactly on an edge are left out; indices are
                    // stored in descending order.
                    if((sample = (Sample)points.elementAt(i)).lat < maxLat && sample.lat > minLat && sample.lon < maxLon && sample.lon > minLon)
                        candidates.addElement(new Integer(i));
                }

                candidates.trimToSize();
            }
            catch(Exception exception)
            {
                candidates = new Vector(0);
                MapCanvas.logError((new StringBuffer()).append(" setWP ").append(exception.toString()).toString());
            }
            return;
        } else
        {
            return;
        }
    }

    /**
     * Returns the index into points of the nearest candidate to (lat, lon), or -1 with no
     * candidates. Call filterCandidates first with the same points.
     */
    public final int nearestIndex(Vector points, double lat, double lon)
    {
        int nearest = -1;
        double minDistance = -1D;
        // Walking the list backwards visits ascending point indices, so on equal distance the
        // lowest index wins.
        for(int i = candidates.size() - 1; i >= 0; i--)
        {
            int index = ((Integer)candidates.elementAt(i)).intValue();
            double distance = GeoMath.squaredDistance(lat, lon, ((Sample)points.elementAt(index)).lat, ((Sample)points.elementAt(index)).lon);
            if(minDistance == -1D || minDistance > distance)
            {
                minDistance = distance;
                nearest = index;
            }
        }

        return nearest;
    }

    private double maxLat;
    private double minLat;
    private double maxLon;
    private double minLon;
    private double centerLat;
    private double centerLon;
    private Vector candidates;
    private boolean needsUpdate;
}
