/*
 * Set helper: a read-only copy of a set that keeps its order.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetCopies {
    private SetCopies() {
    }

    public static <T> Set<T> toSet(Set<? extends T> set) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }
}
