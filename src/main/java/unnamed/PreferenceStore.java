/*
 * A preference store backed by Android's SharedPreferences.
 */
package unnamed;

import android.content.SharedPreferences;

public interface PreferenceStore {
    SharedPreferences sharedPreferences();
}
