package com.belberex.faceinhole.common.core;

import android.content.Context;

import com.belberex.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * <code>DataBaseHelper</code> communicates with the sqlite database a copy of which is stored in the assets in the filesystem. 
 * The class is a singleton and communication with the database takes place through the <code>database</code> variable.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	
	// name of the packaged database
	private static String databaseName = "fihv5.db";
	/**
	 * Taken from the first context passed to sharedInstance and never updated afterwards.
	 */
	private static File filesDir;
	
	//Database password
	public static String password = "";
	
	// the singleton instance
	private static DataBaseHelper instance = null;
	// context reference
	private WeakReference<Context> contextRef;
	
	/**
	 * Opened lazily by getDatabase, separately from the handle that SQLiteOpenHelper manages.
	 */
	private SQLiteDatabase database; 
	/**
	 * returns the singleton instance of the class
	 * @param c
	 * @return
	 */
	public static DataBaseHelper sharedInstance(Context c) {
		// Not synchronized. The first call fixes filesDir and copies the packaged database when no
		// file exists.
		if (filesDir == null) {
			filesDir = c.getFilesDir();
		}
		
		if(instance == null) {
			instance = new DataBaseHelper(c);
			instance.contextRef = new WeakReference<Context>(c);
			// ensure the database db is copied from assets to the device file system
			if(instance.database == null) instance.createDataBase();
		}
		
		// Later calls replace the context only after the weak reference has been cleared.
		if (instance.contextRef == null || instance.contextRef.get() == null) {
			instance.contextRef = new WeakReference<>(c);
		}
		
		return instance;
	}
	
	/**
	 * The constructor of <code>DataBaseHelper</code>
	 * @param context
	 */
	private DataBaseHelper(Context context) {
		// The helper version is 11. onCreate and onUpgrade are empty, so changing it never alters
		// the schema.
		super(context, databaseName, null, 11);
	}

	
	/**
	 * Creates an empty database on the system and rewrites it with your own database.
	 * */
	public void createDataBase() {

		// When the file is missing, the helper's empty database is created first. The asset is
		// then written to the filesDir path. A failed copy is raised as an Error.
		boolean dbExist = databaseExists();

		if (dbExist) {
			// do nothing - database already exists
			MyLog.d("################## EXISTS");
		} else {
			MyLog.d("################## DONT EXISTS");
			// By calling this method an empty database will be created into the default system path
			// of the application.
			this.getWritableDatabase(password);

			// call load method to load database from assets
			try {
				copyDatabaseFromAssets();

			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean databaseExists(){
	    // The name is appended directly to filesDir.getPath(). Copying and opening use the same
	    // expression, so all three must change together.
	    File dbFile = new File(filesDir.getPath() + databaseName);
	    return dbFile.exists();
	}

	@Override
	public SQLiteDatabase getWritableDatabase(String p){
		return super.getWritableDatabase(p);
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database
	 * in the system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDatabaseFromAssets() throws IOException{

		// Open your local db as the input stream
		InputStream myInput = null;

		// Open the empty db as the output stream
		OutputStream myOutput = null;
		String outFileName = null;

		// open local db as input stream
		myInput = this.contextRef.get().getAssets().open(DataBaseHelper.databaseName);

		// Path to the just created empty db
		outFileName = filesDir.getPath() + databaseName;

		// Open the empty db as the output stream
		myOutput = new FileOutputStream(outFileName);

		try {
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1.
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams
			myOutput.close();
			myInput.close();
		}

	}
	
	
	
	/**
	 * returns a SQLiteDatabase object
	 * @return
	 */
	public SQLiteDatabase getDatabase() {
		// Reopens whenever the handle is missing or closed, so callers may close it and ask again.
		if(database==null||database.isOpen() == false) openDatabase();
		return database;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// do nothing, the database already exists
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}
	
	/**
	 * Opens the database...
	 */
	private synchronized void openDatabase() {
		// Opened with the shared password and NO_LOCALIZED_COLLATORS. It bypasses the helper, so
		// onCreate and onUpgrade never run for this handle.
		this.database = SQLiteDatabase.openDatabase(filesDir.getPath() + databaseName, password, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	@Override
	public synchronized void close() {
	    // Closes the lazily opened handle as well as the helper's own.
	    if(database != null) database.close();
		super.close();
	}
}
