/*
 * Formats one byte as two lowercase hex digits, so joined digests and keys read as plain hex.
 */
package unnamed;

public final class ByteFormatter {
    public String format(byte value) {
        return String.format("%02x", value & 0xff);
    }
}
