/*
 * Formats one byte as two lowercase hex digits, so joined digests and keys read as plain hex. The
 * kind is the number its callers built it with; every kind formats the same way.
 */
package unnamed;

public final class ByteFormatter {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    public String format(byte value) {
        return String.format("%02x", value & 0xff);
    }
}
