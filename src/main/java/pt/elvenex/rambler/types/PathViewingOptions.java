/*
 * Holds five public on/off switches for drawing a path: first, middle and last point markers,
 * point names and points of interest.
 */
package pt.elvenex.rambler.types;

public class PathViewingOptions {

	/**
	 * Each preset is one shared instance with public fields, so changing a field is seen by every
	 * holder of that reference.
	 */
	public static PathViewingOptions DEFAULT = new PathViewingOptions();
	/**
	 * ALLOFF and ALLON pass the same value for all five flags.
	 */
	public static PathViewingOptions ALLOFF = new PathViewingOptions(false, false, false, false, false);
	public static PathViewingOptions ALLON = new PathViewingOptions(true, true, true, true, true);

	/** constructor with all params */
	public PathViewingOptions(boolean showFirstPointMarker,
			boolean showMiddlePointMarker, boolean showLastPointMarker,
			boolean showPointNames, boolean showPoi) {
		this.showFirstPointMarker = showFirstPointMarker;
		this.showMiddlePointMarker = showMiddlePointMarker;
		this.showLastPointMarker = showLastPointMarker;
		this.showPointNames = showPointNames;
		this.showPoi = showPoi;
	}

	/** default is all markers ON, just names and poi OFF */
	public PathViewingOptions() {
		this(true, true, true, false, false);
	}

	public boolean showFirstPointMarker;
	public boolean showMiddlePointMarker;
	public boolean showLastPointMarker;
	public boolean showPointNames;
	public boolean showPoi;
}
