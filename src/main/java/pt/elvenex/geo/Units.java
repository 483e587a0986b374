package pt.elvenex.geo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Units of distance and speed, each identified by a numeric code */
public enum Units {

	METRIC(0),
	IMPERIAL(1),
	NAUTICAL(2);

	public static final double METERS_PER_MILE = 1609.344;
	public static final double METERS_PER_FOOT = 0.3048;
	public static final double METERS_PER_NAUTICAL_MILE = 1852.;

	private int code;
	private static final Map<Integer, Units> codeLookup = new HashMap<Integer, Units>();

	private Units(int code) {
		this.code = code;
	}

	public int getCode() { return code; }

	static {
		for (Units u : EnumSet.allOf(Units.class)) {
			codeLookup.put(u.getCode(), u);
		}
	}

	/** Gives METRIC for an unknown code, since callers use the result unguarded. */
	public static Units get(int code) {
		Units u = codeLookup.get(code);
		return u == null ? METRIC : u;
	}

	/**
	 * @return {number text, unit label}: below 1000 m in m, else km; below 0.1 mi in ft, else mi;
	 * below 0.1 nmi in m, else nmi. Null for no units or a distance that isn't a positive number.
	 */
	public static String[] formatDistance(double meters, Units units) {
		if (units == null || Double.isNaN(meters) || Double.isInfinite(meters) || meters < 0)
			return null;
		switch (units) {
		case IMPERIAL:
			if (meters < 0.1 * METERS_PER_MILE)
				return new String[] { String.valueOf(Math.round(meters / METERS_PER_FOOT)), "ft" };
			return new String[] { String.format(Locale.US, "%.2f", meters / METERS_PER_MILE), "mi" };
		case NAUTICAL:
			if (meters < 0.1 * METERS_PER_NAUTICAL_MILE)
				return new String[] { String.valueOf(Math.round(meters)), "m" };
			return new String[] { String.format(Locale.US, "%.2f", meters / METERS_PER_NAUTICAL_MILE), "nmi" };
		default:
			if (meters < 1000)
				return new String[] { String.valueOf(Math.round(meters)), "m" };
			return new String[] { String.format(Locale.US, "%.2f", meters / 1000), "km" };
		}
	}

	/** The threshold distance adjusted to the speed: never less than the distance covered in the given seconds. */
	public static double speedAdjustedDistance(double distanceMtr, double seconds, double speedMps) {
		return speedMps > 0 ? Math.max(distanceMtr, speedMps * seconds) : distanceMtr;
	}
}
