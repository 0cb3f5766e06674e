/*
 * Opens a local SQLite database through SQLiteOpenHelper, creates the scenarios table when the
 * database is first made and lists the rows marked as the user's own. onUpgrade is empty, so
 * raising the version passed to the constructor leaves the schema unchanged.
 */
package com.belberex.faceinhole.common.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.belberex.faceinhole.common.model.Scenario;

import java.util.ArrayList;

public class DbManager extends SQLiteOpenHelper implements BaseColumns {

	public static final String DATABASE_NAME = "photodb1.db";
	public static final int DATABASE_VERSION = 1;
	
	public DbManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// getMyScenarios reads columns by index, where 1 is scenarioid, 4 is numholes and 7 is
		// timecreate. The column order must stay as written.
		String TABLE_CREATE =
                "CREATE TABLE scenarios (" +
                "id INTEGER PRIMARY KEY, scenarioid TEXT,nickname TEXT," +
                "format TEXT,numholes INT, isOwn INT, countUse INT, timecreate LONG, timeaccess LONG, isSD int);";
           db.execSQL(TABLE_CREATE); 

		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns rows with isOwn=1, highest id first, with only scenarioId, holes and dateCreate
	 * filled. The list is empty when the database isn't open or no row matches.
	 */
	public ArrayList<Scenario> getMyScenarios() {
		
		SQLiteDatabase  db = super.getReadableDatabase();
		
		ArrayList<Scenario> list = new ArrayList<Scenario>();
		
		if (!db.isOpen()) return list;
			
		String query = 	new StringBuilder(100).
							append("SELECT * FROM scenarios").
							append(" WHERE isOwn=1 ORDER BY id DESC").toString();
		
		Cursor cursor = db.rawQuery(query, null);
		
		int count = cursor.getCount();
		
		if(count>0)cursor.moveToFirst();
		
		// The loop runs once per row, starting from the first; with a count of 0 the cursor is
		// never moved.
		for (int i = 1; i <= count; i++) {
			
			Scenario scenario = new Scenario();
			scenario.scenarioId = cursor.getString(1);
			scenario.holes=cursor.getInt(4);
			
			scenario.dateCreate = cursor.getLong(7);
		
			list.add(scenario);
			cursor.moveToNext();
		}
		// Only the cursor is closed; the database handle stays with the helper.
		cursor.close();
		
		return list;
		
	}
}
