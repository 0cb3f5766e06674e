// Stand-in for SQLCipher for Android's SQLiteOpenHelper (net.zetetic:android-database-sqlcipher):
// an android.database.sqlite.SQLiteOpenHelper underneath, with the password rule of
// net.sqlcipher.database.SQLiteDatabase (empty password: plain file; any other: SQLiteException).
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || !database.wraps(db)) database = new SQLiteDatabase(db);
        return database;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        // Unlike SQLCipher, which opens or creates an encrypted file for a non-empty password,
        // this throws before the underlying helper opens the file, so onCreate never runs.
        SQLiteDatabase.checkPassword(password);
        return wrap(helper.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized void close() {
        helper.close();
        database = null;
    }
}
