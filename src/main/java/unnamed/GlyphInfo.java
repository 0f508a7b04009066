/*
 * A glyph font: its typeface and the chars of its glyphs, two chars per glyph in glyph order.
 */
package unnamed;

import android.graphics.Typeface;

public final class GlyphInfo {
    public final Typeface typeface;
    public final char[] chars;

    public GlyphInfo(Typeface typeface, char[] chars) {
        this.typeface = typeface;
        this.chars = chars;
    }
}
