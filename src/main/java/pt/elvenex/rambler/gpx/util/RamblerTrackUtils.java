/*
 * Track utilities bound to the Rambler bean factory, with a shared INSTANCE; the public
 * constructor still allows separate instances.
 */
package pt.elvenex.rambler.gpx.util;

import pt.elvenex.gpx.util.GpxTrackUtils;
import pt.elvenex.rambler.gpx.beans.RamblerGpxBeanFactory;

public class RamblerTrackUtils extends GpxTrackUtils {
	
	public static final RamblerTrackUtils INSTANCE = new RamblerTrackUtils();

	public RamblerTrackUtils() {
		super(RamblerGpxBeanFactory.INSTANCE);
	}
}
