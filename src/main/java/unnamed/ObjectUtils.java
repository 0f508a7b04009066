/*
 * Null-safe equality shared by the gateway code: two nulls are equal, otherwise the first value's
 * equals decides.
 */
package unnamed;

import java.util.Objects;

public abstract class ObjectUtils {

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
