package pt.elvenex.geo;

/** Great-circle calculations on WGS84 coordinates in degrees; distances in metres */
public final class Geo {

	/** mean Earth radius */
	public static final double EARTH_RADIUS_MTR = 6371000.;

	private Geo() {
	}

	/** @return initial bearing from point 1 to point 2, degrees clockwise from true north, in [0,360) */
	public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
		double dLambda = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLambda) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
		double deg = Math.toDegrees(Math.atan2(y, x));
		return (deg + 360.) % 360.;
	}

	/** @return haversine distance between the two points */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dPhi = Math.toRadians(lat2 - lat1);
		double dLambda = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		return 2 * EARTH_RADIUS_MTR * Math.asin(Math.min(1., Math.sqrt(a)));
	}
}
