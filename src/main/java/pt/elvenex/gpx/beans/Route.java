package pt.elvenex.gpx.beans;

import java.util.ArrayList;
import java.util.List;

/** A GPX route: its texts, its number and its points in order */
public class Route {

	private String name;
	private String comment;
	private String description;
	private String src;
	private String type;
	private Integer number;
	private List<RoutePoint> routePoints = new ArrayList<RoutePoint>();
	private boolean changed;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; changed = true; }

	public String getComment() { return comment; }

	public void setComment(String comment) { this.comment = comment; changed = true; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; changed = true; }

	public String getSrc() { return src; }

	public void setSrc(String src) { this.src = src; changed = true; }

	public String getType() { return type; }

	public void setType(String type) { this.type = type; changed = true; }

	public Integer getNumber() { return number; }

	public void setNumber(Integer number) { this.number = number; changed = true; }

	/** @return the route's own list, never null; changes to it change the route */
	public List<RoutePoint> getRoutePoints() { return routePoints; }

	/** Replaces the points with a copy of the given list. */
	public void setRoutePoints(List<? extends RoutePoint> routePoints) {
		this.routePoints = new ArrayList<RoutePoint>(routePoints);
		changed = true;
	}

	/** Marks the route and all its points as unmodified. */
	public void resetIsChanged() {
		changed = false;
		for (RoutePoint rtePt : routePoints)
			rtePt.resetIsChanged();
	}
}
