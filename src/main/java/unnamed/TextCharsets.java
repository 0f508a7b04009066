/*
 * The character set of request and response bodies.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class TextCharsets {
    public static final Charset BODY = StandardCharsets.UTF_8;
}
