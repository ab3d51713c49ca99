package unnamed;

/**
 * Distances, bearings and the Swiss CH1903 grid, with CLDC 1.1's Math only (it has no atan2, asin,
 * log or pow).
 */
public final class GeoMath {

    /** Mean earth radius in km */
    private static final double EARTH_RADIUS = 6371.0D;

    private GeoMath() {
    }

    /**
     * A measure that grows with the distance between two points, for comparisons only: the
     * squared flat distance in degrees of latitude.
     */
    public static double squaredDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = lat2 - lat1;
        // Longitude degrees are scaled by the cosine of the mean latitude: at 60° one degree of
        // longitude counts as half a degree.
        double dLon = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0D));
        return dLat * dLat + dLon * dLon;
    }

    /**
     * Great circle distance in km (haversine).
     */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double sinLat = Math.sin(Math.toRadians(lat2 - lat1) / 2.0D);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2.0D);
        double a = sinLat * sinLat
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinLon * sinLon;
        // atan2(sqrt a, sqrt(1 - a)) equals asin(sqrt a), which CLDC lacks; EARTH_RADIUS turns the
        // angle into km.
        return 2.0D * EARTH_RADIUS * atan2(Math.sqrt(a), Math.sqrt(1.0D - a));
    }

    /**
     * The angle of (x, y) in radians, -PI..PI.
     */
    public static double atan2(double y, double x) {
        if (x > 0.0D) {
            return atan(y / x);
        }
        if (x < 0.0D) {
            // Adding or subtracting PI moves the result into the left half plane: atan2(1, -1) is
            // atan(-1) + PI = 3PI/4.
            return y < 0.0D ? atan(y / x) - Math.PI : atan(y / x) + Math.PI;
        }
        // Both zero gives 0 rather than NaN.
        if (y == 0.0D) {
            return 0.0D;
        }
        return y > 0.0D ? Math.PI / 2.0D : -Math.PI / 2.0D;
    }

    private static double atan(double x) {
        if (x < 0.0D) {
            // atan is odd, so negative arguments reuse the positive case.
            return -atan(-x);
        }
        if (x > 1.0D) {
            // atan(x) = PI/2 - atan(1/x) keeps the series argument at 1 or below.
            return Math.PI / 2.0D - atan(1.0D / x);
        }
        // atan(x) = PI/6 + atan((x*sqrt3 - 1) / (sqrt3 + x)) brings x under tan(PI/12).
        double offset = 0.0D;
        if (x > 0.2679491924D) {
            double sqrt3 = Math.sqrt(3.0D);
            x = (x * sqrt3 - 1.0D) / (sqrt3 + x);
            offset = Math.PI / 6.0D;
        }
        // Taylor series x - x^3/3 + x^5/5 ...
        double sum = 0.0D;
        double power = x;
        double square = x * x;
        // After reduction |x| is at most about 0.268, so the term test ends the loop before the
        // cap of 40.
        for (int n = 1; n < 40; n += 2) {
            double term = power / n;
            // (n & 2) is 0 for n = 1, 5, 9, which gives the alternating signs.
            sum = ((n & 2) == 0) ? sum + term : sum - term;
            if (Math.abs(term) < 1.0E-17D) {
                break;
            }
            power *= square;
        }
        return offset + sum;
    }

    /**
     * True where the Swiss CH1903 grid applies.
     */
    public static boolean inGridArea(double lat, double lon) {
        // Open bounds: a point exactly on an edge counts as outside.
        return lat > 45.8D && lat < 47.9D && lon > 5.9D && lon < 10.6D;
    }

    /**
     * WGS84 to CH1903 (swisstopo's approximate formulas, about 1 m): [0] north (x), [1] east (y),
     * in metres.
     */
    public static double[] toGrid(double lat, double lon) {
        // Degrees become arc seconds (× 3600) before the offset and the division by 10000.
        double phi = (lat * 3600.0D - 169028.66D) / 10000.0D;
        double lambda = (lon * 3600.0D - 26782.5D) / 10000.0D;
        double east = 600072.37D + 211455.93D * lambda - 10938.51D * lambda * phi
                - 0.36D * lambda * phi * phi - 44.54D * lambda * lambda * lambda;
        double north = 200147.07D + 308807.95D * phi + 3745.25D * lambda * lambda + 76.63D * phi * phi
                - 194.56D * lambda * lambda * phi + 119.79D * phi * phi * phi;
        // North comes first, then east.
        return new double[] { north, east };
    }

    /**
     * CH1903 to WGS84 (swisstopo's approximate formulas): {lat, lon} in degrees.
     */
    public static double[] ch1903ToWgs84(double north, double east) {
        double y = (east - 600000.0D) / 1000000.0D;
        double x = (north - 200000.0D) / 1000000.0D;
        double lambda = 2.6779094D + 4.728982D * y + 0.791484D * y * x + 0.1306D * y * x * x
                - 0.0436D * y * y * y;
        double phi = 16.9023892D + 3.238272D * x - 0.270978D * y * y - 0.002528D * x * x
                - 0.0447D * y * y * x - 0.0140D * x * x * x;
        // The formulas yield units of 10000 arc seconds; × 100 / 36 turns them into degrees.
        return new double[] { phi * 100.0D / 36.0D, lambda * 100.0D / 36.0D };
    }

    /**
     * Degrees as decimal text with at most four decimals, e.g. 46.6863.
     */
    public static String formatCoordinate(float degrees) {
        // Rounds to the nearest 0.0001 with halves going up; trailing zeros are not printed, so
        // 7.5 stays 7.5.
        return String.valueOf(Math.floor(degrees * 10000.0D + 0.5D) / 10000.0D);
    }
}
