/*
 * The process-wide glyph registry that glyph spans draw through.
 */
package unnamed;

public final class GlyphRegistry {
    private static final GlyphRegistry INSTANCE = new GlyphRegistry();

    private GlyphRegistry() {
    }

    public static GlyphRegistry get() {
        return INSTANCE;
    }
}
