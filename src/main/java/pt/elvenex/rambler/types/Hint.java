package pt.elvenex.rambler.types;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Hints, each identified by a numeric code */
public enum Hint {

	TURN_LEFT(1), 
	TURN_RIGHT(2), 
	STOP(3), 
	TURN_BACK(4), 
	VEER_RIGHT(5), SHARP_RIGHT(6), 
	VEER_LEFT(7), SHARP_LEFT(8), 
	GO_STRAIGHT(9), 
	ROUNDABOUT_EXIT1(10), 
	ROUNDABOUT_EXIT2(11), 
	ROUNDABOUT_EXIT3(12), 
	ROUNDABOUT_EXIT4(13), 
	ROUNDABOUT_EXIT5(14), 
	ROUNDABOUT_EXIT6(15), 
	AUTO(99);
	
	private int code;
	private static final Map<Integer, Hint> codeLookup = new HashMap<Integer, Hint>();

	private Hint(int code) {
		this.code = code;
	}

	public int getCode() { return code; }

	static {
		for (Hint w : EnumSet.allOf(Hint.class)) {
			// Codes must stay unique, since a repeated code would overwrite the earlier constant.
			codeLookup.put(w.getCode(), w);
		}
	}

	public static Hint get(int code) {
		// Gives null for an unknown code.
		return codeLookup.get(code);
	}

	/** @param angleDeg relative to driver bearing, frontal=0, left=neg, right=pos
	 *  if single hint then angles outside [-45,45] give AUTO, else null
	 *  otherwise the angle is mapped to one of several direction ranges */
	public static Hint fromAngle(double angleDeg, int nHints) {
		// correct range to [-180,180]
		while (angleDeg > 180)
			angleDeg -= 360; 
		// Example: 200 becomes -160, a SHARP_LEFT; -190 becomes 170, a TURN_BACK.
		while (angleDeg < -180)
			angleDeg += 360;

		if (nHints == 1)
			return (angleDeg > 45 || angleDeg < -45) ? AUTO : null; 

		// Boundaries fall outward: exactly 15 veers, 60 and 120 turn, 165 is sharp; only NaN gets
		// null.
		if (angleDeg > -15 && angleDeg < 15) return GO_STRAIGHT;
		if (angleDeg <= -15 && angleDeg > -60) return VEER_LEFT;
		if (angleDeg >= 15 && angleDeg < 60) return VEER_RIGHT;
		if (angleDeg > 165 || angleDeg < -165) return TURN_BACK;
		if (angleDeg <= -60 && angleDeg >= -120) return TURN_LEFT;
		if (angleDeg >= 60 && angleDeg <= 120) return TURN_RIGHT;
		if (angleDeg < -120 && angleDeg >= -165) return SHARP_LEFT;
		if (angleDeg > 120 && angleDeg <= 165) return SHARP_RIGHT;
		return null;
	}
}
