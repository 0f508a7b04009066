/*
 * Fixed lists: a view of an array, and a list of one element.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Lists {

    @SafeVarargs
    public static <T> List<T> fromArray(T... items) {
        return Arrays.asList(items);
    }

    public static <T> List<T> singleton(T item) {
        return Collections.singletonList(item);
    }
}
