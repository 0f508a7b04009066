/*
 * Collection helpers: an insertion-ordered set copy of an iterable, and an iterable's first element
 * (NoSuchElementException when it is empty).
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class CollectionUtils {

    public static <T> Set<T> toSet(Iterable<T> items) {
        Set<T> out = new LinkedHashSet<>();
        for (T item : items) out.add(item);
        return out;
    }

    public static Object first(Iterable<?> items) {
        for (Object item : items) return item;
        throw new NoSuchElementException("Collection is empty.");
    }
}
