package unnamed;

/**
 * One GPS fix from a $GPRMC/$GPGGA pair or the phone's location API. quality above 0 is usable;
 * -1 (or NaN) marks an unknown speed, heading or altitude.
 */
public final class GpsFix {
    public double lat;
    public double lon;
    public int quality;
    /** km/h */
    public double speed;
    /** Course over ground in degrees */
    public double heading;
    /** Metres */
    public double altitude;
    public int satellites;

    /** Knots to km/h; -1 (unknown) stays -1. */
    public final void setSpeedKnots(double knots) {
        // One knot is 1.852 km/h: 10 knots gives 18.52.
        speed = knots == -1D ? -1D : knots * 1.852D;
    }
}
