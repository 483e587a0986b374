package pt.elvenex.gpx.comparator;

import java.util.Comparator;

import pt.elvenex.commons.util.StringUtils;
import pt.elvenex.gpx.beans.Route;

public enum RouteComparator implements Comparator<Route> {

	/** by name ignoring case, unnamed routes last */
	NAME;

	@Override
	public int compare(Route a, Route b) {
		return StringUtils.compareIgnoreCase(a.getName(), b.getName());
	}
}
