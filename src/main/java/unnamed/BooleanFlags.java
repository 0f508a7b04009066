/*
 * Parcelable holder of six booleans, each written as a numbered 4-byte int field (1 for true, 0
 * for false) between an object header and its end marker.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanFlags extends SafeParcelBase {

  public static final Parcelable.Creator<BooleanFlags> CREATOR = new ParcelableCreator(22);
  public final boolean flagOne;
  public final boolean flagTwo;
  public final boolean flagThree;
  public final boolean flagFour;
  public final boolean flagFive;
  public final boolean flagSix;

  public BooleanFlags(boolean flagOne, boolean flagTwo, boolean flagThree, boolean flagFour, boolean flagFive, boolean flagSix) {
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
    this.flagThree = flagThree;
    this.flagFour = flagFour;
    this.flagFive = flagFive;
    this.flagSix = flagSix;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // beginObjectHeader returns a value that endObjectHeader needs to complete the object, so the
    // two calls must enclose all the field writes.
    int header = ParcelWriter.beginObjectHeader(20293, parcel);
    // Field ids 1 to 6 follow the declaration order; each header declares 4 bytes, which matches
    // the single writeInt after it.
    ParcelWriter.writeFieldHeader(parcel, 1, 4);
    parcel.writeInt(this.flagOne ? 1 : 0);
    ParcelWriter.writeFieldHeader(parcel, 2, 4);
    parcel.writeInt(this.flagTwo ? 1 : 0);
    ParcelWriter.writeFieldHeader(parcel, 3, 4);
    parcel.writeInt(this.flagThree ? 1 : 0);
    ParcelWriter.writeFieldHeader(parcel, 4, 4);
    parcel.writeInt(this.flagFour ? 1 : 0);
    ParcelWriter.writeFieldHeader(parcel, 5, 4);
    parcel.writeInt(this.flagFive ? 1 : 0);
    ParcelWriter.writeFieldHeader(parcel, 6, 4);
    parcel.writeInt(this.flagSix ? 1 : 0);
    ParcelWriter.endObjectHeader(header, parcel);
  }

}
