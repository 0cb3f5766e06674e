// Stand-in for SQLCipher for Android's SQLiteDatabase (net.zetetic:android-database-sqlcipher),
// whose native library cannot load under Robolectric. It hands every call on to
// android.database.sqlite.SQLiteDatabase. An empty (or null) password means a plain, unencrypted
// file, as with SQLCipher; encryption is not available, so any other password throws
// android.database.sqlite.SQLiteException.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

public class SQLiteDatabase {

    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * SQLCipher loads its native library here. android.database.sqlite needs none, so there is
     * nothing to load.
     */
    public static void loadLibs(Context context) {
    }

    static void checkPassword(String password) {
        if (password != null && !password.isEmpty()) {
            throw new SQLiteException("file is encrypted or is not a database: encrypted databases are not supported here");
        }
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        checkPassword(password);
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    boolean wraps(android.database.sqlite.SQLiteDatabase db) {
        return this.db == db;
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }
}
