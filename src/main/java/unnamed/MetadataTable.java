/*
 * A flatbuffer table in a buffer: position is where the table starts, and offset looks a field up
 * in the table's vtable.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class MetadataTable {
    public final ByteBuffer buffer;
    public final int position;

    public MetadataTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /**
     * The field's offset from the table start, or 0 when the table lacks the field. vtableOffset
     * is 4 + 2 * field number; the table's first int is its distance back to its vtable, whose
     * first short is the vtable's size in bytes.
     */
    public int offset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
