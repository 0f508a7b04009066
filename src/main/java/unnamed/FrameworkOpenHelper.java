/*
 * A database open helper backed by Android's SQLiteOpenHelper. With useNoBackupDirectory the file
 * lives in the no-backup directory, so it is not restored onto another device; with
 * allowDataLossOnRecovery a database that cannot be opened is deleted and created afresh.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class FrameworkOpenHelper implements DatabaseOpenHelper {
    private final SQLiteOpenHelper helper;
    private final File file;
    private final boolean allowDataLossOnRecovery;

    public FrameworkOpenHelper(Context context, String name, OpenHelperCallback callback,
            boolean useNoBackupDirectory, boolean allowDataLossOnRecovery) {
        file = useNoBackupDirectory ? new File(context.getNoBackupFilesDir(), name) : context.getDatabasePath(name);
        this.allowDataLossOnRecovery = allowDataLossOnRecovery;
        helper = new SQLiteOpenHelper(context, file.getAbsolutePath(), null, callback.version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.create(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.upgrade(db, oldVersion, newVersion);
            }
        };
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return helper.getWritableDatabase();
        } catch (SQLiteException e) {
            if (!allowDataLossOnRecovery) {
                throw e;
            }
            SQLiteDatabase.deleteDatabase(file);
            return helper.getWritableDatabase();
        }
    }

    @Override
    public void close() {
        helper.close();
    }
}
