/*
 * The shared empty, unmodifiable list.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class NoItemsList {
    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.emptyList();
}
