/*
 * Tests Route's distance sums and its waypoint cursor on a three-point route that runs due north.
 * Each test builds a new route with threePointRoute, so cursor state left by prepare, advance or
 * reverse never carries over between tests. The cursor checks call prepare before advance or
 * reverse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class RouteTest {

    /** Three points 0.01 degrees of latitude apart, going north. */
    private static Route threePointRoute(boolean predefined) {
        // addPoint takes longitude before latitude, while GeoMath.distanceKm below takes latitude
        // first; the points sit 0.01 degrees of latitude apart on one meridian.
        Route route = new Route(0, "North", "", "", 2, 0, 0, predefined, new Vector(), 0);
        route.addPoint(1, 7.86D, 46.68D, 560, 0, 0);
        route.addPoint(5, 7.86D, 46.69D, 600, 4, 0);
        route.addPoint(2, 7.86D, 46.70D, 650, 4, 0);
        return route;
    }

    @Test
    public void distanceOfThreePointRoute() {
        Route route = threePointRoute(false);
        // 0.02 degrees of latitude at about 111.2 km per degree gives about 2.224 km; the middle
        // point lies on the same line, so the two legs add up to the direct distance.
        double km = GeoMath.distanceKm(46.68D, 7.86D, 46.70D, 7.86D);
        assertEquals(2.224D, km, 0.002D);
        assertEquals(km, route.getTotalDistance(false, 0.0D, 0.0D), 1.0E-9D);
        // With imperial set, the same kilometres are divided by 1.609344 to give miles.
        assertEquals(km / 1.609344D, route.getTotalDistance(true, 0.0D, 0.0D), 1.0E-9D);
        // The stretch from the last point to the position counts too.
        assertEquals(km * 1.5D, route.getTotalDistance(false, 46.71D, 7.86D), 0.001D);
        // While recording the last point is the one before the position.
        assertSame(route.lastPoint(), route.previous());
        // previous() is the last point and current() is null in this state.
        assertNull(route.current());
    }

    @Test
    public void followToTheEnd() {
        Route route = threePointRoute(true);
        // prepare puts the cursor on index 0 with all three points still ahead.
        route.prepare();
        assertEquals(0, route.currentIndex());
        assertEquals(3, route.remainingCount());
        // From 0.005 degrees south of the start: 0.5 + 1 + 1 hundredths of a degree.
        double m = route.getDistanceAhead(false, 46.675D, 7.86D);
        // From 46.675 it is 0.005 degrees to the first point, then 0.01 and 0.01 more: 0.025 ×
        // 111.2 km ≈ 2.78 km, so this distance comes back in metres (about 2780).
        assertEquals(2.5D * 111.2D * 10.0D, m, 5.0D);
        // The imperial form of the same distance is in feet, 3.2808399 per metre.
        assertEquals(m * 3.2808399D, route.getDistanceAhead(true, 46.675D, 7.86D), 1.0E-6D);

        assertTrue(route.advance());
        assertSame(route.firstPoint(), route.previous());
        assertTrue(route.advance());
        assertSame(route.lastPoint(), route.current());
        assertNull(route.next());
        // At the last index advance reports false and the cursor stays on index 2.
        assertFalse(route.advance());
        assertEquals(2, route.currentIndex());
    }

    @Test
    public void reverseHeadsBackToTheWaypointLastReached() {
        Route route = threePointRoute(true);
        route.prepare();
        Sample start = route.firstPoint();
        Sample end = route.lastPoint();
        // One advance makes the second point current, so the first point is the waypoint last
        // reached.
        route.advance();
        route.reverse();
        assertSame(end, route.firstPoint());
        assertSame(start, route.lastPoint());
        assertSame(start, route.current());

        // Turning round before the start: the new start is headed for.
        Route unstarted = threePointRoute(true);
        unstarted.prepare();
        Sample unstartedEnd = unstarted.lastPoint();
        // Reversing with no waypoint reached leaves the index at 0, which now holds the old end.
        unstarted.reverse();
        assertEquals(0, unstarted.currentIndex());
        assertSame(unstartedEnd, unstarted.current());
    }
}
