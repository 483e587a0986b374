package pt.elvenex.gpx.beans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Contents of a GPX file: points of interest and routes, each in file order */
public class Gpx {

	private List<Point> points = new ArrayList<Point>();
	private List<Route> routes = new ArrayList<Route>();
	private boolean changed;

	/** @return the live list */
	public List<Route> getRoutes() { return routes; }

	/** Replaces the routes with a copy of the given list. */
	public void setRoutes(List<Route> routes) { this.routes = new ArrayList<Route>(routes); changed = true; }

	public void addRoute(Route route) { routes.add(route); changed = true; }

	public void addRoutes(Collection<? extends Route> routes) { this.routes.addAll(routes); changed = true; }

	public void clearRoutes() { routes.clear(); changed = true; }

	/** @return the live list */
	public List<Point> getPoints() { return points; }

	/** Replaces the points with a copy of the given list. */
	public void setPoints(List<Point> points) { this.points = new ArrayList<Point>(points); changed = true; }

	public void addPoint(Point point) { points.add(point); changed = true; }

	public void addPoints(Collection<? extends Point> points) { this.points.addAll(points); changed = true; }

	public void clearPoints() { points.clear(); changed = true; }

	/** Marks the Gpx with all its points and routes as unmodified. */
	public void resetIsChanged() {
		changed = false;
		for (Point point : points)
			point.resetIsChanged();
		for (Route route : routes)
			route.resetIsChanged();
	}
}
