package pt.elvenex.gpx.util;

import pt.elvenex.gpx.beans.GpxBeanFactory;

/** Track utilities; the project handles no tracks, so none are built here yet. */
public class GpxTrackUtils {

	public GpxTrackUtils(GpxBeanFactory factory) {
	}
}
