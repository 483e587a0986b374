/*
 * Tests RSON's JSON conversion of WatchConfig, Stats, routes, waypoints and POIs. Each value is
 * stringified, parsed back and stringified again, and the two texts must be equal, so a field lost
 * or changed along the way shows up as a difference. cloneRoute must give new Waypoint objects
 * that keep names, full-precision coordinates, millisecond times and hints. The last test feeds
 * fields of the wrong type and checks that only those fields keep their defaults while the rest
 * are still read.
 */
package pt.elvenex.rambler.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.rambler.gpx.beans.Waypoint;
import pt.elvenex.rambler.types.Hint;
import pt.elvenex.rambler.types.Stats;
import pt.elvenex.rambler.types.WatchConfig;

public class RSONTest {

	@Test
	public void watchConfigRoundTrip() {
		// every field off its default, so a field lost on the way back shows in the text
		WatchConfig wc = new WatchConfig();
		wc.clStatus = 2;
		wc.trueNorth = wc.twelveHours = wc.forceDate = wc.layoutAnalog = wc.vibrateWhenOffcourseTransitions = wc.use3D = true;
		wc.vibrateOnHintedWaypoints = wc.vibrateOnNamedWaypoints = false;
		wc.units = Units.NAUTICAL;
		wc.proximityThreshold = 30;
		wc.speedHistory = 7;
		wc.swapRate = 9;
		wc.refreshRate = 4;
		wc.set1.topLeft = 1;
		wc.set2.topRight = 2;
		wc.set3.bottomLeft = 3;
		wc.setC1.bottomRight = 4;
		wc.setC2.topLeft = 5;
		wc.setC3.bottomRight = 6;
		String json = RSON.stringifyWatchConfig(wc);
		WatchConfig back = RSON.parseWatchConfig(json);
		assertEquals(Units.NAUTICAL, back.units);
		// Comparing the two texts checks every field at once. Units is also checked on its own, so
		// the enum is known to come back as the right constant.
		assertEquals(json, RSON.stringifyWatchConfig(back));
	}

	@Test
	public void statsRoundTrip() {
		Stats st = new Stats();
		st.counter = 3;
		st.tripTimeSec = 3600;
		st.tripDST = 5210.5;
		st.tripAVS = 1.45;
		st.totalTimeSec = 7200;
		st.totalDST = 12000.25;
		st.totalAVS = 1.67;
		String json = RSON.stringifyStats(st);
		Stats back = RSON.parseStats(json);
		// A zero tolerance means the double must come back exactly, here 5210.5.
		assertEquals(5210.5, back.tripDST, 0.);
		assertEquals(json, RSON.stringifyStats(back));
	}

	@Test
	public void routeWithHintedWaypointsRoundTrip() {
		Route rte = new Route();
		rte.setName("Hill walk");
		rte.setComment("c");
		rte.setDescription("d");
		rte.setSrc("s");
		rte.setType("t");
		for (int i = 0; i < 3; i++) {
			Waypoint wpt = new Waypoint();
			wpt.setLatitude(38.712345678901 + i);
			wpt.setLongitude(-9.123456789012);
			rte.getRoutePoints().add(wpt);
		}
		Waypoint first = (Waypoint) rte.getRoutePoints().get(0);
		first.setName("Start");
		first.setElevation(45.5);
		first.setTime(new Date(1588327200123L));
		((Waypoint) rte.getRoutePoints().get(1)).setHint(Hint.TURN_LEFT);
		((Waypoint) rte.getRoutePoints().get(2)).setHint(Hint.STOP);

		Route clone = RSON.cloneRoute(rte);
		assertEquals(RSON.stringifyRoute(rte), RSON.stringifyRoute(clone));
		Waypoint cloneFirst = (Waypoint) clone.getRoutePoints().get(0);
		assertNotSame(first, cloneFirst);
		assertEquals("Start", cloneFirst.getName());
		assertEquals(38.712345678901, cloneFirst.getLatitude(), 0.);
		assertEquals(1588327200123L, cloneFirst.getTime().getTime());
		// The first point had no hint, and the clone must keep null there rather than a default
		// hint.
		assertNull(cloneFirst.getHint());
		assertEquals(Hint.TURN_LEFT, ((Waypoint) clone.getRoutePoints().get(1)).getHint());
		assertEquals(Hint.STOP, ((Waypoint) clone.getRoutePoints().get(2)).getHint());
	}

	@Test
	public void badFieldIsSkippedAndTheRestRead() {
		// "pt" is a string, so proximityThreshold keeps 50. "s1" is a number, not an object, so
		// set1 stays at 0. "u" and "s2" are still read: 1 gives IMPERIAL, and TL gives
		// set2.topLeft = 3.
		WatchConfig wc = RSON.parseWatchConfig("{\"tn\":true,\"pt\":\"far\",\"u\":1,\"s1\":7,\"s2\":{\"TL\":3}}");
		assertTrue(wc.trueNorth);
		assertEquals(50, wc.proximityThreshold);
		assertEquals(Units.IMPERIAL, wc.units);
		assertEquals(0, wc.set1.topLeft);
		assertEquals(3, wc.set2.topLeft);

		// "cnt" is not a number, so counter stays 0, while trDST is still read as 12.5.
		Stats st = RSON.parseStats("{\"cnt\":\"many\",\"trDST\":12.5}");
		assertEquals(0, st.counter);
		assertEquals(12.5, st.tripDST, 0.);

		// a bad point field still leaves the hint read
		Waypoint wpt = RSON.parseWaypoint("{\"lat\":\"north\",\"opt\":3}");
		// Hint code 3 is read as STOP even though "lat" could not be read.
		assertEquals(Hint.STOP, wpt.getHint());
		// "wpts" is not an array, yet the route's name is still read.
		assertEquals("R", RSON.parseRoute("{\"name\":\"R\",\"wpts\":\"none\"}").getName());
		// POIs: elements that aren't objects are dropped
		List<Point> pois = RSON.parsePoints("[{\"name\":\"A\",\"lat\":1,\"lon\":2}, 5]");
		// The element 5 is not an object, so only the point named A is kept.
		assertEquals(1, pois.size());
		assertEquals(2., pois.get(0).getLongitude(), 0.);
	}
}
