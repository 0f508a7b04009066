/*
 * Joins the bytes of an array into one string, each byte turned to text by the given formatter and
 * the pieces separated by the separator.
 */
package unnamed;

public abstract class ArrayUtils {

    public static String joinToString(byte[] bytes, CharSequence separator, ByteFormatter formatter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) out.append(separator);
            out.append(formatter.format(bytes[i]));
        }
        return out.toString();
    }
}
