/*
 * The shared empty, unmodifiable set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public abstract class NoItemsSet {
    @SuppressWarnings("rawtypes")
    public static final Set INSTANCE = Collections.emptySet();
}
