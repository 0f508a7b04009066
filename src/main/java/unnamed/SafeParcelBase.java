/*
 * Base of the Parcelables written in the safe-parcel layout (see ParcelWriter); they hold no file
 * descriptors.
 */
package unnamed;

import android.os.Parcelable;

public abstract class SafeParcelBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
