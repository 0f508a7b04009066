/*
 * Parcelable.Creator of the safe-parcel classes, chosen by kind; kind 22 is BooleanFlags. It
 * reads the layout that ParcelWriter writes: fields come as (header, value) in any order until the
 * object's length is used up, and fields of unknown id are skipped by their size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("rawtypes")
public final class ParcelableCreator implements Parcelable.Creator {
    private final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        if (kind != 22) {
            throw new IllegalArgumentException("Unknown parcel kind " + kind);
        }
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int end = size(parcel, header);
        end += parcel.dataPosition();
        boolean[] flags = new boolean[6];
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int id = field & 0xFFFF;
            int size = size(parcel, field);
            if (id >= 1 && id <= 6) {
                flags[id - 1] = parcel.readInt() != 0;
            } else {
                parcel.setDataPosition(parcel.dataPosition() + size);
            }
        }
        parcel.setDataPosition(end);
        return new BooleanFlags(flags[0], flags[1], flags[2], flags[3], flags[4], flags[5]);
    }

    // A header's size, read from the next int when the header says 0xFFFF.
    private static int size(Parcel parcel, int header) {
        int size = header >>> 16;
        return size == 0xFFFF ? parcel.readInt() : size;
    }

    @Override
    public Object[] newArray(int size) {
        if (kind != 22) {
            throw new IllegalArgumentException("Unknown parcel kind " + kind);
        }
        return new BooleanFlags[size];
    }
}
