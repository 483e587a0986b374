package pt.elvenex.commons.util;

public final class StringUtils {

	private StringUtils() {
	}

	/** @return true when s holds at least one character that isn't white space */
	public static boolean hasText(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** Compares ignoring case; null comes after any text. */
	public static int compareIgnoreCase(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : 1) : -1;
		return a.compareToIgnoreCase(b);
	}
}
