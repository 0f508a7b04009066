/*
 * Opens (creating or upgrading as needed) one database.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseOpenHelper {
    SQLiteDatabase getWritableDatabase();

    void close();
}
