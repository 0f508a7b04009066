/*
 * Replaces a span of text with one glyph taken from a glyph table, and computes a scale that maps
 * the glyph's stored height to the paint's line height. getSize reads the glyph's height and width
 * from the metadata table and stores that scale. It returns the scaled width and copies the font's
 * own metrics, so the line keeps its height. draw swaps in the glyph's typeface, draws the glyph's
 * two chars and then restores the previous typeface.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

public final class GlyphSpan extends ReplacementSpan {
    public final GlyphMetadata metadata;
    /**
     * Set by getSize to the line height divided by the glyph height; it stays 1.0 until getSize
     * runs.
     */
    public float scale = 1.0f;
    /**
     * Scratch metrics object that is refilled from the paint on every getSize call.
     */
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();

    public GlyphSpan(GlyphMetadata metadata) {
        Checks.checkNotNull("metadata cannot be null", metadata);
        this.metadata = metadata;
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        GlyphRegistry.get();
        GlyphInfo glyphInfo = metadata.glyphInfo;
        Typeface previousTypeface = paint.getTypeface();
        paint.setTypeface(glyphInfo.typeface);
        // Each glyph occupies two chars in glyphInfo.chars, so glyph 5 is drawn from indices 10
        // and 11 at baseline y.
        canvas.drawText(glyphInfo.chars, metadata.glyphIndex * 2, 2, x, y, paint);
        // Restoring the typeface leaves the shared Paint as it was for the text drawn after this
        // span.
        paint.setTypeface(previousTypeface);
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        paint.getFontMetricsInt(fontMetrics);
        // E.g. ascent -30 and descent 8 give a line height of 38; a stored glyph height of 19 then
        // gives scale 2.0, and a stored width of 25 makes getSize return 50.
        float fontLineHeight = Math.abs(fontMetrics.descent - fontMetrics.ascent) * 1.0f;
        // The glyph height is the short at table field offset 14, the width the one at offset 12.
        MetadataTable heightTable = metadata.table();
        // An offset of 0 means the field is absent, and the height is then taken as 0.
        int heightOffset = heightTable.offset(14);
        this.scale = fontLineHeight / (heightOffset != 0
                ? heightTable.buffer.getShort(heightOffset + heightTable.position) : (short) 0);
        MetadataTable widthTable = metadata.table();
        int widthOffset = widthTable.offset(12);
        // The scaled width is truncated toward zero and then narrowed to short.
        short width = (short) (int) ((widthOffset != 0
                ? widthTable.buffer.getShort(widthOffset + widthTable.position) : (short) 0) * this.scale);
        // The font's metrics are copied into fm so the line's ascent and descent stay those of the
        // font; when fm is null, only the width is returned.
        if (fm != null) {
            fm.ascent = fontMetrics.ascent;
            fm.descent = fontMetrics.descent;
            fm.top = fontMetrics.top;
            fm.bottom = fontMetrics.bottom;
        }
        return width;
    }
}
