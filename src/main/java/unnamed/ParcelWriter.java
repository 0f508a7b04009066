/*
 * Writes the safe-parcel layout. A field header is one int, size << 16 | id. An object header
 * is the int 0xFFFF << 16 | id, meaning "length follows", then the length int, written as 0 and
 * patched by endObjectHeader to the number of bytes after it.
 */
package unnamed;

import android.os.Parcel;

public final class ParcelWriter {

    private ParcelWriter() {
    }

    // Returns the position where the object's contents start, which endObjectHeader needs.
    public static int beginObjectHeader(int id, Parcel parcel) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        parcel.writeInt(size << 16 | id);
    }

    public static void endObjectHeader(int start, Parcel parcel) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
