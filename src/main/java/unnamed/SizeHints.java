/*
 * Capacity hint for copying an iterable: its size when it is a collection, otherwise ten.
 */
package unnamed;

import java.util.Collection;

public abstract class SizeHints {

    public static int collectionSize(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
