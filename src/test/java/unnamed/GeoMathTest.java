/*
 * Checks GeoMath against known values: great-circle distance between two Swiss cities, its atan2
 * against Math.atan2 in all quadrants and on the axes, and conversion between WGS84 and the Swiss
 * CH1903 grid both ways.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoMathTest {

    @Test
    public void distanceBetweenBernAndZurich() {
        // Bern 46.9480 N 7.4474 E, Zurich 47.3769 N 8.5417 E: 95.5 km great circle.
        double km = GeoMath.distanceKm(46.9480D, 7.4474D, 47.3769D, 8.5417D);
        // The tolerance is 0.5 % of 95.5 km, about 0.48 km.
        assertEquals(95.5D, km, 95.5D * 0.005D);
        assertTrue(GeoMath.squaredDistance(46.9480D, 7.4474D, 47.0D, 7.5D)
                < GeoMath.squaredDistance(46.9480D, 7.4474D, 47.3769D, 8.5417D));
    }

    @Test
    public void atan2InAllFourQuadrants() {
        // Each pair is y then x; the last two lie on the axes.
        double[][] points = { { 1, 1 }, { 1, -1 }, { -1, -1 }, { -1, 1 }, { 0.3, 2 }, { -5, 0.1 }, { 1, 0 }, { 0, -1 } };
        for (int i = 0; i < points.length; i++) {
            double y = points[i][0];
            double x = points[i][1];
            assertEquals(y + "," + x, Math.atan2(y, x), GeoMath.atan2(y, x), 1.0E-12D);
        }
    }

    @Test
    public void ch1903BothWays() {
        // The old observatory of Bern, origin of the grid: 600000 E / 200000 N.
        double[] wgs = GeoMath.ch1903ToWgs84(200000.0D, 600000.0D);
        assertEquals(46.95108D, wgs[0], 0.0001D);
        assertEquals(7.43864D, wgs[1], 0.0001D);

        double lat = 46.6863D;
        double lon = 7.8632D;
        assertTrue(GeoMath.inGridArea(lat, lon));
        assertFalse(GeoMath.inGridArea(48.8566D, 2.3522D));
        double[] grid = GeoMath.toGrid(lat, lon);
        double[] back = GeoMath.ch1903ToWgs84(grid[0], grid[1]);
        // The round trip must land within 1 m: kilometres times 1000, tolerance 1.
        assertEquals(0.0D, GeoMath.distanceKm(lat, lon, back[0], back[1]) * 1000.0D, 1.0D);
        // Interlaken lies about 632 km east and 170 km north in the grid.
        assertEquals(632000.0D, grid[1], 2000.0D);
        assertEquals(170000.0D, grid[0], 2000.0D);
    }
}
