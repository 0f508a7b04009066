/*
 * One glyph of a GlyphInfo: its index there and its metadata table (width, height, ...).
 */
package unnamed;

public final class GlyphMetadata {
    public final GlyphInfo glyphInfo;
    public final int glyphIndex;
    private final MetadataTable table;

    public GlyphMetadata(GlyphInfo glyphInfo, int glyphIndex, MetadataTable table) {
        this.glyphInfo = glyphInfo;
        this.glyphIndex = glyphIndex;
        this.table = table;
    }

    public MetadataTable table() {
        return table;
    }
}
