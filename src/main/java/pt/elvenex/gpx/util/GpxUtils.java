package pt.elvenex.gpx.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pt.elvenex.commons.util.StringUtils;
import pt.elvenex.geo.Geo;
import pt.elvenex.geo.Units;
import pt.elvenex.gpx.beans.GenericPoint;
import pt.elvenex.gpx.beans.Gpx;
import pt.elvenex.gpx.beans.Point;
import pt.elvenex.gpx.beans.Route;
import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.gpx.comparator.RouteComparator;

/**
 * Lengths, distances, splitting, duplicate purges and sorted name lists of points and routes.
 * Distances are in metres (Geo.distance between points).
 */
public final class GpxUtils {

	/** label of an item without a name */
	private static final String UNNAMED = "-";
	/** points closer than this are one place to the purges */
	private static final double SAME_PLACE_MTR = 1.;

	private GpxUtils() {
	}

	/** @return the sum of the route's segment lengths */
	public static double lengthOfRoute(Route route) {
		return lengthOfPath(route.getRoutePoints(), 0, route.getRoutePoints().size() - 1);
	}

	/** @return the length of the path from point fromIdx to point toIdx; 0 when fromIdx >= toIdx */
	public static double lengthOfPath(List<? extends GenericPoint> path, int fromIdx, int toIdx) {
		double length = 0;
		for (int i = fromIdx; i < toIdx; i++)
			length += distance(path.get(i), path.get(i + 1));
		return length;
	}

	/** @return true when the route has two points or more and its first and last lie within thresholdMtr */
	public static boolean isRouteLooped(Route route, double thresholdMtr) {
		List<RoutePoint> rtePts = route.getRoutePoints();
		return rtePts.size() >= 2 && distance(rtePts.get(0), rtePts.get(rtePts.size() - 1)) <= thresholdMtr;
	}

	/**
	 * @return {metres to the nearest point of the path; index of the first point of the nearest
	 * segment (the earliest on a tie); fraction of that segment before the nearest point, 0 when
	 * it is the segment's start and 1 at its end}. A single point gives {distance, 0, 0}, an empty
	 * path {Double.MAX_VALUE, 0, 0}. Segments are measured in a flat projection around (lat, lon).
	 */
	public static double[] horizontalDistanceToPath(double lat, double lon, List<? extends GenericPoint> path) {
		double[] results = { Double.MAX_VALUE, 0, 0 };
		if (path.size() == 1)
			results[0] = Geo.distance(lat, lon, path.get(0).getLatitude(), path.get(0).getLongitude());
		double mtrPerDegLat = Math.toRadians(Geo.EARTH_RADIUS_MTR);
		double mtrPerDegLon = mtrPerDegLat * Math.cos(Math.toRadians(lat));
		for (int i = 0; i + 1 < path.size(); i++) {
			GenericPoint from = path.get(i), to = path.get(i + 1);
			double x = (from.getLongitude() - lon) * mtrPerDegLon, y = (from.getLatitude() - lat) * mtrPerDegLat;
			double dx = (to.getLongitude() - lon) * mtrPerDegLon - x, dy = (to.getLatitude() - lat) * mtrPerDegLat - y;
			double len2 = dx * dx + dy * dy;
			double t = len2 > 0 ? Math.max(0., Math.min(1., -(x * dx + y * dy) / len2)) : 0.;
			double d = Math.hypot(x + t * dx, y + t * dy);
			if (d < results[0]) {
				results[0] = d;
				results[1] = i;
				results[2] = t;
			}
		}
		return results;
	}

	/**
	 * Makes point idx the route's first, in the route's own list: the points before it are dropped,
	 * or (keepHead) move after the last one and a copy of point idx closes the loop back to it. An
	 * idx outside 1..size-1 changes nothing.
	 */
	public static void splitRoute(Route route, int idx, boolean keepHead) {
		List<RoutePoint> rtePts = route.getRoutePoints();
		if (idx <= 0 || idx >= rtePts.size())
			return;
		List<RoutePoint> head = new ArrayList<RoutePoint>(rtePts.subList(0, idx));
		rtePts.subList(0, idx).clear();
		if (keepHead) {
			rtePts.addAll(head);
			rtePts.add((RoutePoint) rtePts.get(0).clone());
		}
	}

	/** Removes every route whose points each lie within a metre of those of an earlier route. @return the number removed */
	public static int purgeRoutesOverlapping(Gpx gpx) {
		List<Route> kept = firstOfEach(gpx.getRoutes(), (a, b) -> {
			List<RoutePoint> p = a.getRoutePoints(), q = b.getRoutePoints();
			if (p.size() != q.size())
				return false;
			for (int i = 0; i < p.size(); i++)
				if (distance(p.get(i), q.get(i)) >= SAME_PLACE_MTR)
					return false;
			return true;
		});
		int removed = gpx.getRoutes().size() - kept.size();
		if (removed > 0)
			gpx.setRoutes(kept);
		return removed;
	}

	/** Removes every point within a metre of an earlier one. @return the number removed */
	public static int purgePointsOverlapping(Gpx gpx) {
		return purgePoints(gpx, false);
	}

	/** Removes every point within a metre of an earlier one of the same name. @return the number removed */
	public static int purgePointsSimilar(Gpx gpx) {
		return purgePoints(gpx, true);
	}

	private static int purgePoints(Gpx gpx, boolean sameName) {
		List<Point> kept = firstOfEach(gpx.getPoints(), (a, b) -> distance(a, b) < SAME_PLACE_MTR
				&& (!sameName || (a.getName() == null ? b.getName() == null : a.getName().equals(b.getName()))));
		int removed = gpx.getPoints().size() - kept.size();
		if (removed > 0)
			gpx.setPoints(kept);
		return removed;
	}

	private interface Same<T> {
		boolean same(T a, T b);
	}

	private static <T> List<T> firstOfEach(List<T> items, Same<T> same) {
		List<T> kept = new ArrayList<T>();
		next: for (T item : items) {
			for (T k : kept)
				if (same.same(k, item))
					continue next;
			kept.add(item);
		}
		return kept;
	}

	/** @return the route's name with its length in the given units, e.g. "Hill walk (5.21 km)"; the name alone for null units */
	public static String getRouteNameAnnotated(Route route, Units units) {
		String name = route.getName() != null ? route.getName() : UNNAMED;
		String[] length = Units.formatDistance(lengthOfRoute(route), units);
		return length == null ? name : name + " (" + length[0] + " " + length[1] + ")";
	}

	/*
	 * The sorters below fill sortedOut with the items in their order and return the names that
	 * label them, name i for item i. The input list is left as it is. Route names are annotated
	 * with the length in the given units. alt is not used: distances are horizontal.
	 */

	/** by name */
	public static List<String> getRouteNamesSortedAlphabeticaly_Length(List<Route> routes, Units units, List<Route> sortedOut) {
		return sort(routes, RouteComparator.NAME, units, sortedOut);
	}

	/** by type, then name */
	public static List<String> getRouteNamesSortedByType(List<Route> routes, Units units, List<Route> sortedOut) {
		return sort(routes, (a, b) -> {
			int byType = StringUtils.compareIgnoreCase(a.getType(), b.getType());
			return byType != 0 ? byType : RouteComparator.NAME.compare(a, b);
		}, units, sortedOut);
	}

	/** shortest first */
	public static List<String> getRouteNamesSortedByLength(List<Route> routes, Units units, List<Route> sortedOut) {
		return sort(routes, (a, b) -> Double.compare(lengthOfRoute(a), lengthOfRoute(b)), units, sortedOut);
	}

	/** nearest first point first */
	public static List<String> getRouteNamesSortedByDistanceToStart(List<Route> routes, double lat, double lon, double alt, Units units, List<Route> sortedOut) {
		return sort(routes, (a, b) -> Double.compare(distanceToPath(lat, lon, a, 1), distanceToPath(lat, lon, b, 1)), units, sortedOut);
	}

	/** nearest path first; only the horizontal distance (true) is known */
	public static List<String> getRouteNamesSortedByDistance(List<Route> routes, double lat, double lon, double alt, Units units, boolean horizontal, List<Route> sortedOut) {
		return sort(routes, (a, b) -> Double.compare(distanceToPath(lat, lon, a, Integer.MAX_VALUE), distanceToPath(lat, lon, b, Integer.MAX_VALUE)), units, sortedOut);
	}

	/** newest time of the first point (last used) first, routes without one last; names only */
	public static List<String> getRouteNamesSortedByTime(List<Route> routes, List<Route> sortedOut) {
		return sort(routes, (a, b) -> newestFirst(firstTime(a), firstTime(b)), null, sortedOut);
	}

	/** by name; units is not used, as point names carry no length */
	public static List<String> getPointNamesSortedAlphabeticaly(List<Point> points, Units units, List<Point> sortedOut) {
		return sort(points, (a, b) -> StringUtils.compareIgnoreCase(a.getName(), b.getName()), null, sortedOut);
	}

	/** by type, then name; units is not used */
	public static List<String> getPointNamesSortedByType(List<Point> points, Units units, List<Point> sortedOut) {
		return sort(points, (a, b) -> {
			int byType = StringUtils.compareIgnoreCase(a.getType(), b.getType());
			return byType != 0 ? byType : StringUtils.compareIgnoreCase(a.getName(), b.getName());
		}, null, sortedOut);
	}

	/** nearest first */
	public static List<String> getPointNamesSortedByDistance(List<Point> points, double lat, double lon, double alt, List<Point> sortedOut) {
		return sort(points, (a, b) -> Double.compare(Geo.distance(lat, lon, a.getLatitude(), a.getLongitude()),
				Geo.distance(lat, lon, b.getLatitude(), b.getLongitude())), null, sortedOut);
	}

	/** newest first, points without a time last */
	public static List<String> getPointNamesSortedByTime(List<Point> points, List<Point> sortedOut) {
		return sort(points, (a, b) -> newestFirst(a.getTime(), b.getTime()), null, sortedOut);
	}

	/** stable sort into sortedOut; routes are labelled by getRouteNameAnnotated, points by name */
	private static <T> List<String> sort(List<T> items, Comparator<? super T> order, Units units, List<T> sortedOut) {
		sortedOut.clear();
		sortedOut.addAll(items);
		Collections.sort(sortedOut, order);
		List<String> names = new ArrayList<String>();
		for (T item : sortedOut) {
			if (item instanceof Route)
				names.add(getRouteNameAnnotated((Route) item, units));
			else
				names.add(((GenericPoint) item).getName() != null ? ((GenericPoint) item).getName() : UNNAMED);
		}
		return names;
	}

	/** distance to the path of the route's first nPoints points; Double.MAX_VALUE for no points */
	private static double distanceToPath(double lat, double lon, Route route, int nPoints) {
		List<RoutePoint> path = route.getRoutePoints();
		return horizontalDistanceToPath(lat, lon, path.subList(0, Math.min(nPoints, path.size())))[0];
	}

	private static Date firstTime(Route route) {
		return route.getRoutePoints().isEmpty() ? null : route.getRoutePoints().get(0).getTime();
	}

	private static int newestFirst(Date a, Date b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		return b.compareTo(a);
	}

	private static double distance(GenericPoint a, GenericPoint b) {
		return Geo.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}
}
