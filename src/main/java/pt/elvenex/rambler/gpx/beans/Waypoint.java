package pt.elvenex.rambler.gpx.beans;

import pt.elvenex.gpx.beans.RoutePoint;
import pt.elvenex.rambler.gpx.parser.RamblerGpxExtension;
import pt.elvenex.rambler.types.Hint;

/**
 * A route point with a hint. The hint is kept as its Integer code in the extension data under
 * RamblerGpxExtension.RTEPT_HINT, the form RamblerGpxExtensionParser reads and writes.
 */
public class Waypoint extends RoutePoint {

	/** Runtime state of route following; never stored. */
	public boolean wasReached;

	/** @return the hint, or null for none or an unknown code */
	public Hint getHint() {
		Object code = getExtensionData(RamblerGpxExtension.RTEPT_HINT);
		return code instanceof Integer ? Hint.get((Integer) code) : null;
	}

	/** Sets the hint; null clears it. */
	public void setHint(Hint hint) {
		setExtensionData(RamblerGpxExtension.RTEPT_HINT, hint == null ? null : hint.getCode());
	}
}
