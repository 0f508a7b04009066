/*
 * Text checks: a null or zero-length text is empty.
 */
package unnamed;

public abstract class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
