/*
 * Argument checks that throw NullPointerException with the caller's message.
 */
package unnamed;

import com.google.common.base.Preconditions;

public final class Checks {

    private Checks() {
    }

    public static void checkNotNull(String message, Object value) {
        Preconditions.checkNotNull(value, message);
    }
}
