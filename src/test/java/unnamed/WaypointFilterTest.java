package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class WaypointFilterTest {

    @Test
    public void onlyPointsNearTheCentreAreCandidates() {
        Vector points = new Vector();
        // Longitude comes before latitude.
        points.addElement(new Sample(5, 7.8600D, 46.6800D, 0, 0, 0)); // 0: at the centre
        points.addElement(new Sample(5, 7.8600D, 46.6900D, 0, 0, 0)); // 1: 0.01 deg north, outside the box
        points.addElement(new Sample(5, 7.8630D, 46.6820D, 0, 0, 0)); // 2: inside, 300 m away
        points.addElement(new Sample(5, 7.8700D, 46.6800D, 0, 0, 0)); // 3: 0.01 deg east, outside
        WaypointFilter filter = new WaypointFilter();
        // filterCandidates keeps only points inside a box around this centre; nearestIndex looks
        // at those alone.
        filter.setCenter(46.6830D, 7.8635D);
        filter.filterCandidates(points);
        // Point 1 is nearer to (46.688, 7.860) than point 2, but only candidates count.
        assertEquals(2, filter.nearestIndex(points, 46.6880D, 7.8600D));
        // Of candidates 0 and 2, point 0 is the nearer.
        assertEquals(0, filter.nearestIndex(points, 46.6801D, 7.8601D));

        // A centre far away leaves no candidate.
        filter.setCenter(47.0D, 8.0D);
        filter.filterCandidates(points);
        // -1 when there is no candidate.
        assertEquals(-1, filter.nearestIndex(points, 46.68D, 7.86D));
    }
}
