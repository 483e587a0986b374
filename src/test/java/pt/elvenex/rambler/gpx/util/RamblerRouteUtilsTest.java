package pt.elvenex.rambler.gpx.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.elvenex.gpx.beans.Route;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.types.Hint;

/** Robolectric for android.location.Location, which simplifyRoundabouts measures with */
@RunWith(RobolectricTestRunner.class)
public class RamblerRouteUtilsTest {

	/** 0.001 degree of latitude, in metres */
	private static final double MDEG = 111.195;

	private static Route route(double... latLon) {
		Route rte = new Route();
		for (int i = 0; i < latLon.length; i += 2) {
			Waypoint wpt = new Waypoint();
			wpt.setLatitude(latLon[i]);
			wpt.setLongitude(latLon[i + 1]);
			rte.getRoutePoints().add(wpt);
		}
		return rte;
	}

	private static Waypoint wpt(Route rte, int idx) {
		return (Waypoint) rte.getRoutePoints().get(idx);
	}

	private static Hint[] hints(Route rte) {
		Hint[] hints = new Hint[rte.getRoutePoints().size()];
		for (int i = 0; i < hints.length; i++)
			hints[i] = wpt(rte, i).getHint();
		return hints;
	}

	@Test
	public void distanceToRouteAndIndexOfNearestSegment() {
		// eastwards along the equator, 0.001 degree apart
		RamblerRouteUtils rru = new RamblerRouteUtils(route(0, 0, 0, 0.001, 0, 0.002, 0, 0.003));
		double[] r = rru.horizontalDistance(0.0001, 0.0015);
		assertEquals(0.1 * MDEG, r[0], 0.01);
		assertEquals(1, (int) r[1]);
		assertEquals(0.5, r[2], 1e-6);
		// before the start: head for point 0 itself
		assertArrayEquals(new double[] { MDEG, 0, 0 }, rru.horizontalDistance(0, -0.001), 0.01);
		// past the end: the last segment, to its end
		assertArrayEquals(new double[] { MDEG, 2, 1 }, rru.horizontalDistance(0, 0.004), 0.01);
		assertEquals(3 * MDEG, rru.lengthOfSection(0, 3), 0.01);
		assertEquals(0., rru.lengthOfSection(2, 2), 0.);
		assertEquals(3, rru.lastPointIdx);
		assertArrayEquals(new double[] { MDEG, 0, 0 }, new RamblerRouteUtils(route(0.001, 0)).horizontalDistance(0, 0), 0.01);
	}

	@Test
	public void hintifyAndForcedHintify() {
		// east, east, then a right turn south at point 2, straight on at 3
		Route rte = route(0, 0, 0, 0.001, 0, 0.002, -0.001, 0.002, -0.002, 0.002);
		wpt(rte, 3).setHint(Hint.VEER_LEFT);
		new RamblerRouteUtils(rte).hintify();
		assertArrayEquals(new Hint[] { null, null, Hint.AUTO, Hint.VEER_LEFT, null }, hints(rte));

		wpt(rte, 0).setHint(Hint.GO_STRAIGHT);
		new RamblerRouteUtils(rte).forcedHintify();
		assertArrayEquals(new Hint[] { Hint.GO_STRAIGHT, null, Hint.TURN_RIGHT, Hint.VEER_LEFT, Hint.STOP }, hints(rte));
	}

	@Test
	public void reverseSwapsLeftAndRightAndDropsRoundaboutExits() {
		Route rte = route(0, 0, 0, 0.001, 0, 0.002, 0.001, 0.002, 0.002, 0.002);
		Waypoint last = wpt(rte, 4);
		Hint[] before = { Hint.TURN_LEFT, Hint.ROUNDABOUT_EXIT2, Hint.SHARP_RIGHT, Hint.VEER_LEFT, Hint.STOP };
		for (int i = 0; i < before.length; i++)
			wpt(rte, i).setHint(before[i]);
		RamblerRouteUtils rru = new RamblerRouteUtils(rte);
		rru.reverse();
		// the route's own list is reversed, and the bearings with it: south, then west
		assertSame(last, rte.getRoutePoints().get(0));
		assertArrayEquals(new Hint[] { Hint.STOP, Hint.VEER_RIGHT, Hint.SHARP_LEFT, null, Hint.TURN_RIGHT }, hints(rte));
		assertEquals(Hint.TURN_RIGHT, rru.hintStatic(2, 0));
	}

	@Test
	public void simplifyRoundaboutsKeepsOneHintPerRunOfCloseHintedPoints() {
		// east to a small roundabout (points 1-3, about 15 m apart), then out to the north
		Route rte = route(0, 0, 0, 0.001, 0.0001, 0.0011, 0.0002, 0.001, 0.001, 0.001, 0.002, 0.001, 0.003, 0.001, 0.004, 0.001);
		for (int i = 1; i <= 3; i++)
			wpt(rte, i).setHint(Hint.AUTO);
		new RamblerRouteUtils(rte).simplifyRoundabouts();
		// approach bearing east against the segment leaving the run northwards
		assertArrayEquals(new Hint[] { null, Hint.TURN_LEFT, null, null, null, null, null, null }, hints(rte));
	}

	@Test
	public void simplifyRoundaboutsStopsAtTheLastPointAndLeavesTheFirstPointsHint() {
		// east, then a close run northwards to the end of the route
		Route rte = route(0, 0, 0, 0.001, 0.0001, 0.001, 0.0002, 0.001, 0.0003, 0.001, 0.0004, 0.001, 0.0005, 0.001, 0.0006, 0.001);
		for (int i = 1; i <= 3; i++)
			wpt(rte, i).setHint(Hint.AUTO);
		new RamblerRouteUtils(rte).simplifyRoundabouts();
		assertArrayEquals(new Hint[] { null, Hint.TURN_LEFT, null, null, null, null, null, null }, hints(rte));

		// a hinted start point has no approach: the run from point 1 gets the hint
		rte = route(0, 0, 0, 0.0001, 0.0001, 0.0001, 0.0011, 0.0001, 0.0021, 0.0001, 0.0031, 0.0001, 0.0041, 0.0001, 0.0051, 0.0001);
		for (int i = 0; i <= 2; i++)
			wpt(rte, i).setHint(Hint.AUTO);
		new RamblerRouteUtils(rte).simplifyRoundabouts();
		assertArrayEquals(new Hint[] { Hint.AUTO, Hint.TURN_LEFT, null, null, null, null, null, null }, hints(rte));
	}

	@Test
	public void firstUnreachedAndFirstMeaningfulWaypoint() {
		Route rte = route(0, 0, 0, 0.001, 0, 0.002, 0, 0.003, 0, 0.004);
		wpt(rte, 0).wasReached = true;
		wpt(rte, 1).wasReached = true;
		RamblerRouteUtils rru = new RamblerRouteUtils(rte);
		// the constructor clears the reached flags
		assertEquals(Integer.valueOf(0), rru.getFirstUnreachedWaypointIndex(0));
		wpt(rte, 0).wasReached = true;
		wpt(rte, 1).wasReached = true;
		assertEquals(Integer.valueOf(2), rru.getFirstUnreachedWaypointIndex(0));
		for (int i = 2; i <= 4; i++)
			wpt(rte, i).wasReached = true;
		assertNull(rru.getFirstUnreachedWaypointIndex(1));

		assertEquals(Integer.valueOf(4), rru.getFirstMeaningfulWaypointIndex(1));
		wpt(rte, 3).setName("Well");
		wpt(rte, 2).setHint(Hint.TURN_LEFT);
		assertEquals(Integer.valueOf(2), rru.getFirstMeaningfulWaypointIndex(1));
		assertEquals(Integer.valueOf(3), rru.getFirstMeaningfulWaypointIndex(3));
	}
}
