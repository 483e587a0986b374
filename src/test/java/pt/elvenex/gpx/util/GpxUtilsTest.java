/*
 * Exercises the route and point helpers on small hand-built routes whose points lie 0.001° of
 * latitude (about 111 m) apart on the meridian, so every expected length, label and order can be
 * worked out by hand. The sorting helpers return labels and fill a caller-supplied list in the
 * matching order. The other tests cover loop detection, splitting a route at a chosen point, and
 * purging duplicate points and routes.
 */
package pt.elvenex.gpx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;

public class GpxUtilsTest {

	/**
	 * Sets the position and returns the same point, so creating and placing a point fit in one
	 * expression.
	 */
	private static <T extends GenericPoint> T at(T pt, double lat, double lon) {
		pt.setLatitude(lat);
		pt.setLongitude(lon);
		return pt;
	}

	/** a route northwards from (lat, 0), nPoints 0.001 degree apart */
	private static Route route(String name, String type, double lat, int nPoints) {
		Route rte = new Route();
		rte.setName(name);
		rte.setType(type);
		// Each step is 0.001° ≈ 111.2 m, so 2, 3 and 4 points make 111, 222 and 334 m.
		for (int i = 0; i < nPoints; i++)
			rte.getRoutePoints().add(at(new RoutePoint(), lat + 0.001 * i, 0));
		return rte;
	}

	private static Point point(String name, String type, double lat, Long time) {
		Point pt = at(new Point(), lat, 0);
		pt.setName(name);
		pt.setType(type);
		// A null time leaves the point without one.
		pt.setTime(time == null ? null : new Date(time));
		return pt;
	}

	@Test
	public void sortedNamesLabelTheSortedLists() {
		Route a = route("alps", "hike", 1, 3), b = route("Beach", "walk", 0, 2), c = route(null, "bike", 2, 4);
		b.getRoutePoints().get(0).setTime(new Date(2000));
		a.getRoutePoints().get(0).setTime(new Date(1000));
		List<Route> routes = Arrays.asList(c, b, a);
		List<Route> sorted = new ArrayList<Route>();
		// Names compare without case, so alps comes before Beach, and the null name is labelled -
		// and comes last; the input list stays c, b, a.
		assertEquals(Arrays.asList("alps (222 m)", "Beach (111 m)", "- (334 m)"),
				GpxUtils.getRouteNamesSortedAlphabeticaly_Length(routes, Units.METRIC, sorted));
		assertEquals(Arrays.asList(a, b, c), sorted);
		assertEquals(Arrays.asList(c, b, a), routes);
		// By type, bike, hike, walk gives c, a, b; in imperial, 334 m is 0.21 mi, 222 m is 0.14 mi
		// and 111 m is 365 ft.
		assertEquals(Arrays.asList("- (0.21 mi)", "alps (0.14 mi)", "Beach (365 ft)"), GpxUtils.getRouteNamesSortedByType(routes, Units.IMPERIAL, sorted));
		assertEquals(Arrays.asList(c, a, b), sorted);
		// Length ascending: 111, 222, 334 m.
		GpxUtils.getRouteNamesSortedByLength(routes, Units.NAUTICAL, sorted);
		assertEquals(Arrays.asList(b, a, c), sorted);
		// from (0, 0.01): x's path runs through there, but its start is farther than y's point
		Route x = new Route(), y = route("y", null, 0.05, 1);
		x.getRoutePoints().addAll(Arrays.asList(at(new RoutePoint(), 0, 0.1), at(new RoutePoint(), 0, 0)));
		// By start, y's point is about 5.7 km away (0.05° north, 0.01° west) and x's start (0,
		// 0.1) about 10 km, so y leads. By distance to the path, x passes through (0, 0.01) and
		// leads.
		GpxUtils.getRouteNamesSortedByDistanceToStart(Arrays.asList(x, y), 0, 0.01, 0, Units.METRIC, sorted);
		assertEquals(Arrays.asList(y, x), sorted);
		GpxUtils.getRouteNamesSortedByDistance(Arrays.asList(y, x), 0, 0.01, 0, Units.METRIC, true, sorted);
		assertEquals(Arrays.asList(x, y), sorted);
		// Newest first: b at 2000 ms comes before a at 1000, and c, with no time, is last; the
		// points below follow the same rule (r 900, q 500, p none).
		assertEquals(Arrays.asList("Beach", "alps", "-"), GpxUtils.getRouteNamesSortedByTime(routes, sorted));
		assertEquals(Arrays.asList(b, a, c), sorted);

		Point p = point("well", "water", 1, null), q = point(null, "food", 0, 500L), r = point("Inn", "food", 3, 900L);
		List<Point> points = Arrays.asList(p, q, r);
		List<Point> sortedPoints = new ArrayList<Point>();
		assertEquals(Arrays.asList("Inn", "well", "-"), GpxUtils.getPointNamesSortedAlphabeticaly(points, null, sortedPoints));
		assertEquals(Arrays.asList(r, p, q), sortedPoints);
		assertEquals(Arrays.asList("Inn", "-", "well"), GpxUtils.getPointNamesSortedByType(points, null, sortedPoints));
		// From latitude 2, p and r are both one degree away and q is two, so q comes last.
		assertEquals(Arrays.asList("well", "Inn", "-"), GpxUtils.getPointNamesSortedByDistance(points, 2, 0, 0, sortedPoints));
		assertEquals(Arrays.asList("Inn", "-", "well"), GpxUtils.getPointNamesSortedByTime(points, sortedPoints));
		assertEquals(Arrays.asList(r, q, p), sortedPoints);
	}

	@Test
	public void routeNameAnnotatedInEachUnit() {
		// Ten steps make 1112 m: 1.11 km, 0.69 mi, and 0.60 nmi at 1852 m each.
		Route rte = route("Walk", null, 0, 11);
		assertEquals("Walk (1.11 km)", GpxUtils.getRouteNameAnnotated(rte, Units.METRIC));
		assertEquals("Walk (0.69 mi)", GpxUtils.getRouteNameAnnotated(rte, Units.IMPERIAL));
		assertEquals("Walk (0.60 nmi)", GpxUtils.getRouteNameAnnotated(rte, Units.NAUTICAL));
	}

	@Test
	public void loopedRoutes() {
		Route loop = route("loop", null, 0, 3);
		// The closing point is 0.0002° ≈ 22 m from the start, so the route counts as a loop within
		// 30 m but not within 20 m.
		loop.getRoutePoints().add(at(new RoutePoint(), 0.0002, 0));
		assertTrue(GpxUtils.isRouteLooped(loop, 30));
		assertFalse(GpxUtils.isRouteLooped(loop, 20));
		// One point or none never counts as a loop.
		assertFalse(GpxUtils.isRouteLooped(route("one", null, 0, 1), 30));
		assertFalse(GpxUtils.isRouteLooped(new Route(), 30));
	}

	@Test
	public void splitRouteStartsAtTheChosenPoint() {
		Route rte = route("r", null, 0, 4);
		rte.getRoutePoints().add(at(new RoutePoint(), 0.00001, 0)); // a loop back to its start
		List<RoutePoint> pts = new ArrayList<RoutePoint>(rte.getRoutePoints());
		// Splitting at the first index or at the size changes nothing.
		GpxUtils.splitRoute(rte, 0, true);
		GpxUtils.splitRoute(rte, 5, true);
		assertEquals(pts, rte.getRoutePoints());
		double loop = GpxUtils.lengthOfRoute(rte);
		// Split at 2 and looped, the route is points 2, 3, 4, 0, 1 plus a new closing point at
		// point 2's place. The length goes from 666.1 m to 667.2 m, gaining only the 1.1 m step
		// from point 4 to point 0.
		GpxUtils.splitRoute(rte, 2, true);
		List<RoutePoint> split = rte.getRoutePoints();
		RoutePoint closing = split.get(5);
		assertEquals(Arrays.asList(pts.get(2), pts.get(3), pts.get(4), pts.get(0), pts.get(1)), split.subList(0, 5));
		assertTrue(closing != pts.get(2));
		assertEquals(pts.get(2).getLatitude(), closing.getLatitude());
		assertEquals(loop, GpxUtils.lengthOfRoute(rte), 2);
		// Split at 4 without looping keeps the tail from there, point 1 and the closing point, and
		// adds nothing.
		GpxUtils.splitRoute(rte, 4, false);
		assertEquals(Arrays.asList(pts.get(1), closing), rte.getRoutePoints());
	}

	@Test
	public void purgesKeepTheFirstOfEachDuplicate() {
		Gpx gpx = new Gpx();
		Point p = point("A", null, 1, null);
		// Three of these points lie within 0.000001° (about 0.1 m) of each other; each purge
		// removes one point, and p stays first.
		gpx.addPoints(Arrays.asList(p, point("B", null, 1.000001, null), point("A", null, 1.000001, null), point("A", null, 2, null)));
		assertEquals(1, GpxUtils.purgePointsSimilar(gpx));
		assertEquals(1, GpxUtils.purgePointsOverlapping(gpx));
		assertSame(p, gpx.getPoints().get(0));
		assertEquals(2, gpx.getPoints().size());
		Route r = route("r", null, 0, 3);
		// again repeats r's three points and longer extends them by one; one route goes, and r,
		// the first, stays.
		gpx.addRoutes(Arrays.asList(r, route("again", null, 0, 3), route("longer", null, 0, 4)));
		assertEquals(1, GpxUtils.purgeRoutesOverlapping(gpx));
		assertSame(r, gpx.getRoutes().get(0));
	}
}
