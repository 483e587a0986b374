package pt.elvenex.gpx.beans;

/** Creates the beans that parsers fill; a subclass may hand out its own subclasses of them. */
public class GpxBeanFactory {

	public Point newPoint() { return new Point(); }

	public Route newRoute() { return new Route(); }

	public RoutePoint newRoutePoint() { return new RoutePoint(); }
}
