/*
 * SQLite helper that creates a single videos table and reads its rows back into Video objects,
 * with bought rows listed first and, within each group, the latest orderdate first. getVideos
 * fills only the id and bought fields, reading columns by position from a SELECT * query.
 */
package com.belberex.faceinhole.common.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.belberex.faceinhole.common.model.Video;

import java.util.ArrayList;

public class VideoDbManager extends SQLiteOpenHelper implements BaseColumns {
    public final static String DATABASE_NAME = "videosdb1.db";

    public static final int DATABASE_VERSION = 1;

    /**
     * Database name and version are supplied by the caller rather than taken from the constants
     * above.
     */
    public VideoDbManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Column order matters: getVideos reads columns by index, so id is 0, videoid 1 and isbuy
        // 10.
        String sql = "CREATE TABLE videos (" +
                "id INTEGER PRIMARY KEY, " +
                "videoid INT," +
                "title TEXT, " +
                "thumbnail TEXT, " +
                "bigthumbnail TEXT," +
                "preview TEXT, " +
                "facecoords TEXT," +
                "orderdate LONG, " +
                "free INT, " +
                "zipfile TEXT, " +
                "isbuy INT, " +
                "isview INT, "+
                "version INT"+
                ");";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ArrayList<Video> getVideos() {
        SQLiteDatabase db = super.getReadableDatabase();

        ArrayList<Video> list = new ArrayList<>();

        // A database that is not open gives an empty list.
        if (!db.isOpen()) return list;

        StringBuilder sql = new StringBuilder(100);
        sql.append("SELECT * FROM videos");
        sql.append(" ORDER BY isbuy DESC, orderdate DESC");

        Cursor c = db.rawQuery(sql.toString(), null);

        int len = c.getCount();
        if (len > 0) {
            c.moveToFirst();
        }

        // Runs exactly getCount times, advancing after each row, so an empty result gives an empty
        // list.
        for (int i = 1; i <= len; i++) {
            Video s = new Video();
            // Index 1 is the videoid column, not the primary key, and index 10 is isbuy.
            s.id = c.getInt(1);
            s.bought = c.getInt(10);
            list.add(s);

            c.moveToNext();
        }

        c.close();

        return list;

    }
}
