package pt.elvenex.rambler.gpx.beans;

import pt.elvenex.gpx.beans.GpxBeanFactory;
import pt.elvenex.gpx.beans.RoutePoint;

/** Bean factory whose route points are Waypoints, as Rambler code casts them. */
public class RamblerGpxBeanFactory extends GpxBeanFactory {

	public static final RamblerGpxBeanFactory INSTANCE = new RamblerGpxBeanFactory();

	private RamblerGpxBeanFactory() {
	}

	@Override
	public RoutePoint newRoutePoint() { return new Waypoint(); }
}
