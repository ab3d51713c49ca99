package unnamed;

import java.util.Vector;

/**
 * Keeps indexes of samples in a box around a centre so nearest searches look at nearby points
 * only.
 */
public final class WaypointFilter
{

    public WaypointFilter()
    {
        minLat = 0.0D;
        lowerLat = 0.0D;
        maxLon = 0.0D;
        minLon = 0.0D;
        centerLat = 0.0D;
        centerLon = 0.0D;
        candidates = new Vector();
        needsUpdate = true;
    }

    public final void setCenter(double d1, double d2)
    {
        // The box is rebuilt only on first use or when the centre moves more than half the box:
        // 0.00225 of 0.0045 and 0.0035 of 0.007.
        if(minLat == 0.0D || Math.abs(d1 - centerLat) > 0.00225D || Math.abs(d2 - centerLon) > 0.0035D)
        {
            centerLat = d1;
            centerLon = d2;
            // minLat holds the upper bound of the box, lowerLat the lower one.
            minLat = centerLat + 0.0045D;
            lowerLat = centerLat - 0.0045D;
            maxLon = centerLon + 0.007D;
            minLon = centerLon - 0.007D;
            needsUpdate = true;
        } else
        {
            needsUpdate = false;
        }
    }

    public final void filterCandidates(Vector vector)
    {
        if(needsUpdate)
        {
            try
            {
                candidates = new Vector(vector.size() / 2);
                for(int i2 = vector.size() - 1; i2 >= 0; i2--)
                {
                    Sample sample;
                    if((sample = (Sample)vector.elementAt(i2)).lat < minLat && sample.lat > lowerLat && sample.lon < maxLon && sample.lon > minLon)
                        candidates.addElement(new Integer(i2));
                }

                candidates.trimToSize();
            }
            catch(Exception exception)
            {
                // On any error the candidate list is left empty, so nearestIndex returns -1.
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
     * Returns the index into vector of the nearest candidate to (d2, d3), or -1 with no
     * candidates. Call filterCandidates first with the same vector.
     */
    public final int nearestIndex(Vector vector, double d2, double d3)
    {
        int i2 = -1;
        int j2 = 0;
        double d4 = -1D;
        double d5 = 0.0D;
        for(int k2 = candidates.size() - 1; k2 >= 0; k2--)
        {
            int l2 = ((Integer)candidates.elementAt(k2)).intValue();
            double d6 = GeoMath.squaredDistance(d2, d3, ((Sample)vector.elementAt(l2)).lat, ((Sample)vector.elementAt(l2)).lon);
            if(d4 == -1D || d4 > d6)
            {
                d4 = d6;
                i2 = l2;
            }
        }

        return i2;
    }

    private double minLat;
    private double lowerLat;
    private double maxLon;
    private double minLon;
    private double centerLat;
    private double centerLon;
    private Vector candidates;
    private boolean needsUpdate;
}
