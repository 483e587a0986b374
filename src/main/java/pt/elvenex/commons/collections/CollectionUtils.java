package pt.elvenex.commons.collections;

import java.util.Collection;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/** Adds o unless it is null; @return true when the collection changed */
	public static <T> boolean addIgnoreNull(Collection<T> c, T o) {
		return o != null && c.add(o);
	}
}
