/*
 * Holds package-level constants for Data Layer paths and unit codes. It also has static helpers
 * that format distance, speed and elapsed time as display text, and a writer for one value in
 * encoded polyline form. The distance and speed formatters choose their unit from
 * Data.watchConfig.units.getCode(), so that configuration must be in place before they run. An
 * unrecognised code gives a question-mark placeholder.
 */
package pl.brarizo.dev.wear.rambler;

import java.util.concurrent.TimeUnit;

class Utils {
    /**
     * Common data registries.
     */
    // Constants vs watchface
    static final String PATH_WITH_FEATURE = "/watch_face_config/Rambler177";
    static final String PATH_W3W_RESULT = "/Rambler/w3wResult";
    static final String PATH_W3W_DATA = "/Rambler/w3wData";
    /**
     * These codes are compared with Data.watchConfig.units.getCode() in the formatters below.
     */
    static final int UNITS_METRIC = 0;
    static final int UNITS_IMPERIAL = 1;
    static final int UNITS_NAUTICAL = 2;
    static String mPeerId;
    static boolean mProEnabled = false;
    static String CALLED_FROM_ACTIVITY;

    /** Format distance text to be shown. */
    static String formattedDistanceTxt(float meters, boolean add_units) {
        String string_to_return;
        switch (Data.watchConfig.units.getCode()) {
            case UNITS_METRIC: // KILOMETERS
                // Under 1 m the result is fixed at "0.000". A smaller quotient would fall below
                // 0.001, where Float.toString switches to scientific notation.
                if (meters >= 1) {
                    // Convert to km
                    string_to_return = "-.---";
                    // If a substring call below throws, this placeholder is what gets returned.
                    try {
                        // For 1000 to 9999 km the quotient prints like "1234.5", and the first 4
                        // chars drop the decimal point. Padding with zeros and cutting to 5 chars
                        // gives a fixed width otherwise: 1234 m → "1.234000" → "1.234", and 12345
                        // m → "12.345000" → "12.34".
                        if (meters >= 1000000f && meters <= 9999999f) {
                            string_to_return = String.valueOf(meters / 1e3f).substring(0, 4);
                        } else {
                            string_to_return = (String.valueOf(meters / 1e3f) + "000").substring(0, 5);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    string_to_return = "0.000";
                }
                if (add_units) {
                    string_to_return += " km";
                }
                break;
            case UNITS_IMPERIAL: // MILES
                if (meters >= 1.0) {
                    // Convert to miles
                    string_to_return = "-.---";
                    try {
                        // Same width rule in miles. 1609344 m is 1000 mi and 16091830 m is about
                        // 9999 mi. For example, 3218.688 m → "2.0" + "000" → "2.000".
                        if (meters >= 1609344f && meters <= 16091830f) {
                            string_to_return = String.valueOf(meters / 1609.344f).substring(0, 4);
                        } else {
                            string_to_return = (String.valueOf(meters / 1609.344f) + "000").substring(0, 5);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    string_to_return = "0.000";
                }
                if (add_units) {
                    string_to_return += " mi";
                }
                break;
            case UNITS_NAUTICAL: // NAUTICAL MILES
                if (meters >= 1) {
                    // Convert to nautical miles
                    string_to_return = "-.---";
                    try {
                        // Same width rule in nautical miles. 1852000 m is 1000 nmi and 18518148 m
                        // is 9999 nmi.
                        if (meters >= 1852000f && meters <= 18518148f) {
                            string_to_return = String.valueOf(meters / 1852f).substring(0, 4);
                        } else {
                            string_to_return = (String.valueOf(meters / 1852f) + "000").substring(0, 5);
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    string_to_return = "0.000";
                }
                if (add_units) {
                    string_to_return += " nmi";
                }
                break;
            default:
                string_to_return = "?.???";
                break;
        }
        return string_to_return;
    }

    /** Format speed text to be shown. */
    static String formattedSpeedTxt(double speed, boolean add_units) {
        String string_to_return;
        switch (Data.watchConfig.units.getCode()) {
            case UNITS_METRIC:
                // The result is labelled kph after multiplying by 3.6, so the input is in metres
                // per second. The imperial and nautical factors below convert the same input to
                // mph and knots.
                speed *= 3.6;
                // With units, the suffix is added and the case ends here. Otherwise the same text
                // is built again below without a suffix.
                if (add_units) {
                    string_to_return = "0.0";
                    try {
                        // The whole part is followed by one decimal taken as chars 1 to 3 of the
                        // fraction's text. The fraction is truncated, not rounded: 1.25 m/s → 4.5
                        // → "4" + ".5" = "4.5", and 5 m/s → 18.0 → "18.0".
                        string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                    } catch (Exception e) {
                        string_to_return = "0.0";
                    }
                    string_to_return += " kph";
                    break;
                }
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                } catch (Exception e) {
                    string_to_return = "0.0";
                }
                break;
            case UNITS_IMPERIAL:
                speed *= 2.23693629;
                if (add_units) {
                    string_to_return = "0.0";
                    try {
                        string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                    } catch (Exception e) {
                        string_to_return = "0.0";
                    }
                    string_to_return += " mph";
                    break;
                }
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                } catch (Exception e) {
                    string_to_return = "0.0";
                }
                break;
            case UNITS_NAUTICAL:
                speed *= 1.9438461718;
                if (add_units) {
                    string_to_return = "0.0";
                    try {
                        string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                    } catch (Exception e) {
                        string_to_return = "0.0";
                    }
                    string_to_return += " kn";
                    break;
                }
                string_to_return = "0.0";
                try {
                    string_to_return = String.valueOf((int) (speed)) + String.valueOf(speed - (int) speed).substring(1, 3);
                } catch (Exception e) {
                    string_to_return = "0.0";
                }
                break;
            default:
                string_to_return = "?.?";
                break;
        }
        return string_to_return;
    }

    /**
     * Each component is the total in that unit minus the part already counted in the next larger
     * unit. For example, 90061000 ms gives 1 day, 1 h, 1 min, 1 s and formats as "1d01:01:01",
     * while 3725000 ms gives "01:02:05".
     */
    static String formattedTimeTxt(long ms) {
        long days = TimeUnit.MILLISECONDS.toDays(ms);
        long hours = TimeUnit.MILLISECONDS.toHours(ms) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(ms));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms));
        String res;
        if (days == 0) {
            res = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            res = String.format("%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        }
        return res;
    }

    /**
     * Appends a value in encoded polyline format.
     */
    private static void encode(long v, StringBuffer result) {
        // Zig-zag step that makes the sign the lowest bit: 3 → 6, and -1 → ~(-2) = 1, so small
        // negatives stay small.
        v = v < 0 ? ~(v << 1) : v << 1;
        // The value is sent 5 bits at a time, lowest first. Each chunk except the last carries the
        // 0x20 continuation bit, and 63 is added to land in printable ASCII. For example, 17 → 34
        // → chunk 2|0x20 = 34 + 63 = 'a', then 1 + 63 = '@', giving "a@".
        while (v >= 0x20) {
            result.append(Character.toChars((int) ((0x20 | (v & 0x1f)) + 63)));
            v >>= 5;
        }
        result.append(Character.toChars((int) (v + 63)));
    }
}
