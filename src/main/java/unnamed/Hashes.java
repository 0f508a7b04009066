/*
 * A set holding exactly one element, compared with other sets by membership.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class Hashes {

    public static <T> Set<T> setOf(T item) {
        return Collections.singleton(item);
    }
}
