/*
 * Keeps the app's scenario records, favourites, creations and purchase flags in a SQLCipher
 * database reached through DataBaseHelper, and turns scenario images into a background with
 * transparent holes plus one mask per hole. A single shared instance holds a weak reference to a
 * Context, which every database and file method dereferences, so sharedInstance must have been
 * given a live context first. fetchScenarioImages checks a file cache named by MD5 of each image
 * URL and starts either DownloadScenarioTask, which fetches every image over HTTP into that cache
 * and stores the hole rectangles, or LoadScenarioTask, which reads cached or own-scenario files
 * and reads the rectangles back. Both tasks run getMaskRect, maskFix, maskScenario and
 * maskTransparent on each hole image and report through ScenariosManagerInterface.
 */
package com.belberex.faceinhole.common.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.google.common.hash.Hashing;
import com.belberex.faceinhole.common.model.Creation;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioImageSet;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds no state besides the shared instance and its context reference; the two AsyncTask
 * subclasses are inner classes, so they call its mask and rectangle methods directly.
 */
public class ScenariosManager {

	/**
	 * Created lazily on the first sharedInstance call and kept for the life of the process.
	 */
	private static ScenariosManager instance;
	/**
	 * Weak so the singleton does not keep a context alive; every method below calls get() on it,
	 * so each needs that context to still be reachable.
	 */
	private WeakReference<Context> contextRef;

	public static ScenariosManager sharedInstance(Context ctx) {
		if (instance == null) {
			instance = new ScenariosManager();
		}
		// The first context stays in use until it is garbage collected; only then does a later
		// caller's context replace it.
		if (instance.contextRef == null || instance.contextRef.get() == null)
			instance.contextRef = new WeakReference<Context>(ctx);
		return instance;
	}

	/**
	 * Bumps date_access to the current time for a known scenario, or inserts a full row for an
	 * unknown one; createScenario checks for the row again before inserting.
	 */
	public void registerOpen(Scenario scenario) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();

		Cursor cursor = database.rawQuery("SELECT id FROM Scenarios WHERE id=?", new String[] { String.valueOf(scenario.scenarioId) });
		int count = cursor.getCount();
		cursor.close();
		if (count > 0) {
			ContentValues cv = new ContentValues();
			cv.put("date_access", System.currentTimeMillis());
			database.update("Scenarios", cv, "id=?", new String[] { String.valueOf(scenario.scenarioId) });
		} else {
			createScenario(scenario);
		}
	}

	/**
	 * Deletes each entry listed directly in .scenarioscache; list() gives null when the directory
	 * is missing, so nothing happens then, and files in .MyScenarios are not touched.
	 */
	public void clearCache() {
		File externalDir = contextRef.get().getExternalFilesDir(null);

		File cacheDir = new File(externalDir, ".scenarioscache");
		String list[] = cacheDir.list();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File file = new File(cacheDir, list[i]);
				MyLog.d("DELETED: " + file.getAbsolutePath());
				file.delete();
			}
		}
	}

	public void fetchScenarioImages(Scenario scenario, ScenariosManagerInterface ifc) {
		ArrayList<String> names = new ArrayList<String>();
		// Builds one URL for the background and one per hole, so holes=2 gives base, base_1 and
		// base_2, each a .jpg under the scenario's server subdomain and folder.
		names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, scenario.filename));

		for (int i = 1; i <= scenario.holes; i++) {
			String filename = String.format("%1s_%d", scenario.filename, i);
			names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, filename));
		}

		boolean hasAll = true;
		File externalDir = contextRef.get().getExternalFilesDir(null);
		File cacheDir = new File(externalDir, ".scenarioscache");
		for (String name : names) {
			// Cache files are named by the hex MD5 of the full URL, the same naming both tasks
			// use, so a URL maps to the same file across runs.
			File file = new File(cacheDir, Hashing.md5().hashString(name, Charset.defaultCharset()).toString());
			if (!file.exists()) {
				hasAll = false;
				break;
			}
		}

		// download only when something is missing from the cache and the scenario is not the user's own
		if (hasAll || scenario.isMine != 0) {
			// Own scenarios (isMine non-zero) always take this branch whatever the cache holds;
			// LoadScenarioTask then reads them from .MyScenarios.
			new LoadScenarioTask(contextRef.get(), ifc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scenario);
		} else {
			new DownloadScenarioTask(contextRef.get(), ifc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scenario);
		}
	}

	// bounding box of the non-white pixels, sampled every 5 pixels and padded by 10
	public Rect getMaskRect(Bitmap bmp) {
		Rect rect = new Rect();

		int w = bmp.getWidth(), h = bmp.getHeight();

		int pixelX = -1, pixelY = -1, leftX = -1, rightX = -1, topY = -1, bottomY = -1;
		// Sampling every 5th column and row can miss shapes thinner than 5 pixels and leaves the
		// box edges up to 4 pixels inside the true extent before padding.
		for (pixelX = 0; pixelX < w; pixelX = pixelX + 5) {
			if (pixelX > w)
				pixelX = w - 1;
			for (pixelY = 0; pixelY < h; pixelY = pixelY + 5) {
				if (pixelY > h)
					pixelY = h - 1;

				int pixel = bmp.getPixel(pixelX, pixelY);
				// Only exact opaque white (0xFFFFFFFF) counts as background; any off-white pixel
				// counts as part of the hole.
				if (pixel != Color.WHITE) {
					if (leftX == -1 || leftX > pixelX)
						leftX = pixelX;

					if (rightX == -1 || rightX < pixelX)
						rightX = pixelX;

					if (topY == -1 || topY > pixelY)
						topY = pixelY;

					if (bottomY == -1 || bottomY < pixelY)
						bottomY = pixelY;
				}
			}
		}

		// Example: non-white samples spanning x 40..60 and y 20..35 give left 30, right 70, top
		// 10, bottom 45. With no non-white sample all four stay -1, giving 0, 9, 0, 9 after
		// clamping on images at least 9 pixels wide and tall.
		rect.left = leftX - 10;
		rect.right = rightX + 10;
		rect.top = topY - 10;
		rect.bottom = bottomY + 10;

		if (rect.left < 0)
			rect.left = 0;

		if (rect.right > w)
			rect.right = w - 1;

		if (rect.top < 0)
			rect.top = 0;

		if (rect.bottom > h)
			rect.bottom = h - 1;

		return rect;
	}

	// white pixels become fully transparent, all others opaque
	public void maskTransparent(Bitmap bmp) {
		// Works one row at a time with a single width-sized buffer, so extra memory stays at one
		// row of ints.
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		int[] rgba = new int[w];
		while (--h >= 0) {
			bmp.getPixels(rgba, 0, w, 0, h, w, 1);

			int i = w;
			while (--i >= 0) {
				if (rgba[i] == Color.WHITE) {
					rgba[i] = Color.TRANSPARENT;
				} else {
					rgba[i] = Color.WHITE;
				}
				// The shift moves RGB into the top bytes: transparent stays 0 and white becomes
				// 0xFFFFFF00, whose alpha byte is 0xFF.
				rgba[i] = rgba[i] << 8;
			}
			bmp.setPixels(rgba, 0, w, 0, h, w, 1);
		}

	}

	// shifts each pixel so that its red channel becomes the alpha channel
	public void maskFix(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();

		int[] rgba = new int[w];
		while (--h >= 0) {
			bmp.getPixels(rgba, 0, w, 0, h, w, 1);
			int i = w;
			while (--i >= 0) {
				// Example: 0xFF804020 becomes 0x80402000, alpha 0x80; a black pixel gets alpha 0
				// and a white one alpha 0xFF, so black areas of a hole image become see-through
				// once it is used as a mask.
				rgba[i] = rgba[i] << 8;
			}
			bmp.setPixels(rgba, 0, w, 0, h, w, 1);
		}
	}

	/**
	 * DST_IN keeps the scenario's pixels scaled by the mask's alpha, so after maskFix the scenario
	 * turns transparent where the hole image is black and is unchanged where it is white. The mask
	 * is drawn unscaled at 0,0, so both bitmaps need the same size, and the scenario must be
	 * mutable for the Canvas.
	 */
	public void maskScenario(Bitmap scenario, Bitmap mask) {
		Canvas canvas = null;

		canvas = new Canvas(scenario);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvas.drawBitmap(mask, 0, 0, paint);
	}

	/**
	 * Reads the stored rectangle for one hole of a downloaded scenario; returns null when no row
	 * exists so the caller falls back to getMaskRect, and only the first matching row is used.
	 */
	private Rect getScenarioRect(String id_scenario, int nhole) {
		Rect rect = null;

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT left,top,right,bottom FROM ScenariosRect WHERE id_scenario=? AND hole=" + nhole;
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(id_scenario) });
		if (cursor.moveToNext()) {
			rect = new Rect();
			rect.left = cursor.getInt(0);
			rect.top = cursor.getInt(1);
			rect.right = cursor.getInt(2);
			rect.bottom = cursor.getInt(3);
		}
		cursor.close();

		return rect;
	}

	/**
	 * Replaces every stored rectangle for the scenario. The list carries a background placeholder
	 * at index 0, so the loop starts at 1 and list index i is stored as hole i, the same number
	 * LoadScenarioTask later queries with.
	 */
	private void saveScenarioRects(String id_scenario, ArrayList<Rect> rects) {
		try {
			SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
			database.delete("ScenariosRect", "id_scenario=?", new String[] { String.valueOf(id_scenario) });
			for (int i = 1; i < rects.size(); i++) {
				Rect rect = rects.get(i);

				ContentValues cv = new ContentValues();
				cv.put("id_scenario", id_scenario);
				cv.put("hole", i);
				cv.put("left", rect.left);
				cv.put("top", rect.top);
				cv.put("right", rect.right);
				cv.put("bottom", rect.bottom);

				database.insert("ScenariosRect", "id", cv);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as getScenarioRect, against the table for the user's own scenarios.
	 */
	private Rect getMyScenarioRect(String scenarioId, int nhole) {
		Rect rect = null;

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT left,top,right,bottom FROM MyScenariosRect WHERE id_scenario=? AND hole=" + nhole;
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(scenarioId) });
		if (cursor.moveToNext()) {
			rect = new Rect();
			rect.left = cursor.getInt(0);
			rect.top = cursor.getInt(1);
			rect.right = cursor.getInt(2);
			rect.bottom = cursor.getInt(3);
		}
		cursor.close();

		return rect;
	}

	/**
	 * Unlike saveScenarioRects, this list has no background placeholder: index 0 is hole 1, so
	 * stored hole numbers run 1..size. Existing rows for the id are deleted first.
	 */
	public void addMyScenarioRects(String scenarioId, ArrayList<Rect> rects) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		database.delete("MyScenariosRect", "id_scenario=?", new String[] { String.valueOf(scenarioId) });
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = rects.get(i);

			ContentValues cv = new ContentValues();
			cv.put("id_scenario", scenarioId);
			cv.put("hole", i + 1);
			cv.put("left", rect.left);
			cv.put("top", rect.top);
			cv.put("right", rect.right);
			cv.put("bottom", rect.bottom);

			database.insert("MyScenariosRect", "id", cv);
		}
	}

	/**
	 * Inserts without a duplicate check; the creation time comes from the scenario, not the clock.
	 */
	public void createMyScenario(Scenario scenario) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();

		ContentValues cv = new ContentValues();
		cv.put("scenarioId", scenario.scenarioId);
		cv.put("numHoles", scenario.holes);
		cv.put("date_create", scenario.dateCreate);

		database.insert("MyScenarios", "id", cv);
	}

	/**
	 * Inserts only when no row with this id exists, so repeated calls keep the first title, server
	 * and dates; both dates are set to the current time.
	 */
	public void createScenario(Scenario scenario) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();

		Cursor cursor = database.rawQuery("SELECT id FROM Scenarios WHERE id=?", new String[] { String.valueOf(scenario.scenarioId) });
		if (cursor.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("id", scenario.scenarioId);
			cv.put("title", scenario.scenarioTitle);
			cv.put("filename", scenario.filename);
			cv.put("server", scenario.server);
			cv.put("nickname", scenario.nickname);
			cv.put("date_folder", scenario.folder);
			cv.put("holes", scenario.holes);
			cv.put("date_create", System.currentTimeMillis());
			cv.put("date_access", System.currentTimeMillis());
			cv.put("is_mine", scenario.isMine);
			database.insert("Scenarios", "id", cv);
		}
		cursor.close();
	}

	/**
	 * Deletes only the database row; the image file at creation.path is left on disk.
	 */
	public void delCreation(Creation creation) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		database.execSQL("DELETE FROM Creations WHERE id=" + creation.id);
	}

	/**
	 * Removes the scenario row and its hole rectangles; image files in .MyScenarios are left in
	 * place.
	 */
	public void delMyScenario(Scenario scenario) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		database.execSQL("DELETE FROM MyScenarios WHERE scenarioId=?", new Object[] { String.valueOf(scenario.scenarioId) });
		database.execSQL("DELETE FROM MyScenariosRect WHERE id_scenario=?", new Object[] { String.valueOf(scenario.scenarioId) });
	}

	public void addCreation(Creation creation) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();

		ContentValues cv = new ContentValues();
		cv.put("path", creation.path);
		cv.put("date_create", creation.dateCreate);

		database.insert("Creations", "id", cv);
	}

	/**
	 * Newest first by date_create; returns an empty list when there are none.
	 */
	public ArrayList<Creation> getMyCreations() {
		ArrayList<Creation> creations = new ArrayList<Creation>();

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT * FROM Creations ORDER BY date_create DESC";

		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			Creation creation = new Creation();
			creation.id = cursor.getInt(cursor.getColumnIndex("id"));
			creation.path = cursor.getString(cursor.getColumnIndex("path"));
			creation.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));
			creations.add(creation);
		}
		cursor.close();

		return creations;
	}

	/**
	 * Returns null when no row matches; with several matches the last row read wins. isMine is set
	 * to 1 so LoadScenarioTask reads the files from .MyScenarios.
	 */
	public Scenario getMyScenario(String scenarioId) {
		Scenario scenario = null;
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT * FROM MyScenarios WHERE scenarioId=?";

		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(scenarioId) });
		while (cursor.moveToNext()) {
			scenario = new Scenario();
			scenario.scenarioId = cursor.getString(cursor.getColumnIndex("scenarioId"));
			scenario.holes = cursor.getInt(cursor.getColumnIndex("numHoles"));
			scenario.dateAccess = cursor.getLong(cursor.getColumnIndex("date_access"));
			scenario.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));
			scenario.isMine = 1;
		}
		cursor.close();

		return scenario;
	}

	/**
	 * Same mapping as getMyScenario for every row, newest first; title, server and folder stay
	 * unset.
	 */
	public ArrayList<Scenario> getMyScenarios() {
		ArrayList<Scenario> scenarios = new ArrayList<Scenario>();

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT * FROM MyScenarios ORDER BY date_create DESC";

		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			Scenario scenario = new Scenario();
			scenario.scenarioId = cursor.getString(cursor.getColumnIndex("scenarioId"));
			scenario.holes = cursor.getInt(cursor.getColumnIndex("numHoles"));
			scenario.dateAccess = cursor.getLong(cursor.getColumnIndex("date_access"));
			scenario.dateCreate = cursor.getLong(cursor.getColumnIndex("date_create"));
			scenario.isMine = 1;

			scenarios.add(scenario);
		}
		cursor.close();

		return scenarios;
	}

	/**
	 * Returns Scenario objects typed as Object, newest created first, for rows whose is_fav is
	 * exactly 1.
	 */
	public ArrayList<Object> getMyFavourites() {
		ArrayList<Object> lista = new ArrayList<Object>();

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT * FROM Scenarios WHERE is_fav=1 ORDER BY date_create DESC";

		Cursor cursor = database.rawQuery(query, null);
		while (cursor.moveToNext()) {
			Scenario scenario = new Scenario();
			scenario.scenarioId = cursor.getString(cursor.getColumnIndex("id"));
			scenario.scenarioTitle = cursor.getString(cursor.getColumnIndex("title"));
			scenario.filename = cursor.getString(cursor.getColumnIndex("filename"));
			scenario.server = cursor.getString(cursor.getColumnIndex("server"));
			scenario.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			scenario.folder = cursor.getString(cursor.getColumnIndex("date_folder"));
			scenario.holes = cursor.getInt(cursor.getColumnIndex("holes"));
			scenario.isMine = cursor.getInt(cursor.getColumnIndex("is_mine"));
			scenario.isFav = cursor.getInt(cursor.getColumnIndex("is_fav"));

			lista.add(scenario);
		}
		cursor.close();

		return lista;
	}

	/**
	 * Returns null when the id is unknown; is_fav is not read here, isFavourite reads it.
	 */
	public Scenario getScenario(String scenarioId) {
		Scenario scenario = null;

		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT * FROM Scenarios WHERE id=?";

		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(scenarioId) });
		while (cursor.moveToNext()) {
			scenario = new Scenario();
			scenario.scenarioId = cursor.getString(cursor.getColumnIndex("id"));
			scenario.scenarioTitle = cursor.getString(cursor.getColumnIndex("title"));
			scenario.filename = cursor.getString(cursor.getColumnIndex("filename"));
			scenario.server = cursor.getString(cursor.getColumnIndex("server"));
			scenario.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			scenario.folder = cursor.getString(cursor.getColumnIndex("date_folder"));
			scenario.holes = cursor.getInt(cursor.getColumnIndex("holes"));
			scenario.isMine = cursor.getInt(cursor.getColumnIndex("is_mine"));
		}
		cursor.close();

		return scenario;
	}

	/**
	 * True only when is_fav equals 1; any other stored value reads as false.
	 */
	public boolean isFavourite(String scenarioId) {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT is_fav FROM Scenarios WHERE id=?";

		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(scenarioId) });
		cursor.moveToNext();
		boolean isFav = cursor.getInt(cursor.getColumnIndex("is_fav")) == 1;
		cursor.close();

		return isFav;
	}

	/**
	 * SQLite table names are case-insensitive, so lowercase scenarios matches the Scenarios table;
	 * returns true when at least one row changed and false for an unknown id.
	 */
	public boolean setFavourite(String scenarioId, int favourite) {
		long rows = 0;
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("is_fav", favourite);
		rows = database.update("scenarios", cv, " id= ?", new String[] { String.valueOf(scenarioId) });
		return rows > 0;
	}

	/**
	 * Reads the CREATEOWN purchase flag; true only when active is exactly 1.
	 */
	public boolean hasCreateOwn() {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT active FROM Purchases WHERE key='CREATEOWN'";

		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToNext();
		boolean hasCreate = cursor.getInt(cursor.getColumnIndex("active")) == 1;
		cursor.close();

		return hasCreate;
	}

	/**
	 * Returns false when no CREATEOWN row exists, since update then changes nothing.
	 */
	public boolean setCreateOwn(int active) {
		long rows = 0;
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("active", active);
		rows = database.update("purchases", cv, " key= 'CREATEOWN'", null);
		return rows > 0;
	}

	public boolean hasNoAds() {
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		String query = "SELECT active FROM Purchases WHERE key='NOADS'";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToNext();
		boolean hasNoAds = cursor.getInt(cursor.getColumnIndex("active")) == 0;
		cursor.close();

		return hasNoAds;
	}

	/**
	 * Writes the NOADS row's active column, the same column hasNoAds reads.
	 */
	public boolean setNoAds(int active) {
		long rows = 0;
		SQLiteDatabase database = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("active", active);
		rows = database.update("purchases", cv, " key= 'NOADS'", null);
		return rows > 0;
	}

	/**
	 * Fetches a scenario's background and hole images over HTTP into the cache, builds the masked
	 * background and per-hole masks off the UI thread, and hands the result to the listener when
	 * done.
	 */
	private class DownloadScenarioTask extends AsyncTask<Scenario, Integer, Boolean> {

		private final WeakReference<Context> contextRef;
		/**
		 * Held weakly, so a listener that nothing else references may be collected, and then
		 * neither progress nor result is delivered.
		 */
		private final WeakReference<ScenariosManagerInterface> listenerRef;

		private ScenarioImageSet imageSet;
		private File cacheDir;
		private String progressMessage;

		DownloadScenarioTask(Context ctx, ScenariosManagerInterface ifc) {
			this.contextRef = new WeakReference<Context>(ctx);
			this.listenerRef = new WeakReference<ScenariosManagerInterface>(ifc);

			File externalDir = ctx.getExternalFilesDir(null);
			cacheDir = new File(externalDir, ".scenarioscache");
			// Resolved once here, so progress updates need no context lookup.
			progressMessage = ctx.getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_SCENARIO", ctx));

			// The cache directory must exist before FileOutputStream opens files in it.
			if (!cacheDir.exists())
				cacheDir.mkdir();
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().scenarioProgress(values[0].intValue(), progressMessage);
			}
		}

		protected Boolean downloadImages(Scenario... scenarios) {
			Scenario scenario = scenarios[0];

			imageSet = new ScenarioImageSet();

			ArrayList<String> names = new ArrayList<String>();
			names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, scenario.filename));

			for (int i = 1; i <= scenario.holes; i++) {
				String filename = String.format("%1s_%d", scenario.filename, i);
				names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, filename));
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			ArrayList<Rect> holeRects = new ArrayList<Rect>();

			FileOutputStream fos;
			Bitmap scenarioImage = null;
			Bitmap scenarioHole = null;
			// Each file gets an equal share of 100: three names give 33, so percentual marks 33,
			// 66 and 99 at the end of each file. Within a file progress is percentual times the
			// fraction downloaded, so during the second file it climbs from 0 to 66.
			int progress = 100 / names.size();
			int percentual = progress;
			int idx = 0;
			for (String name : names) {
				try {
					URL url = new URL(name);
					MyLog.d("DOWNLOADING: " + name);

					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setDoInput(true);

					int total = c.getContentLength(), count;
					long totalBytes = 0;
					byte data[] = new byte[1024];

					InputStream is = c.getInputStream();

					// Named by the MD5 of the URL, matching the cache check in
					// fetchScenarioImages, so a later open finds these files and uses
					// LoadScenarioTask.
					File outputFile = new File(cacheDir, Hashing.md5().hashString(names.get(idx), Charset.defaultCharset()).toString());
					fos = new FileOutputStream(outputFile);

					if (idx == 0) {// background
						while ((count = is.read(data)) != -1) {
							totalBytes += count;
							publishProgress((int) (percentual * totalBytes / total));
							fos.write(data, 0, count);
						}

						fos.close();

						// Copied into a fresh ARGB_8888 bitmap so the background has an alpha
						// channel that maskScenario can cut holes into.
						Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						scenarioImage = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(scenarioImage);
						canvas.drawBitmap(bitmap, 0, 0, paint);
						bitmap.recycle();
						bitmap = null;

						// Index 0 placeholders keep list positions equal to hole numbers in
						// holesMasks and holeRects.
						imageSet.holesMasks.add(null);
						holeRects.add(new Rect());
					} else {
						while ((count = is.read(data)) != -1) {
							totalBytes += count;
							publishProgress((int) (percentual * totalBytes / total));
							fos.write(data, 0, count);
						}

						fos.close();

						scenarioHole = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						// Hole images are stretched to the background's size when widths differ,
						// so masks line up pixel for pixel at 0,0.
						if (scenarioHole.getWidth() != scenarioImage.getWidth()) {
							scenarioHole = Bitmap.createScaledBitmap(scenarioHole, scenarioImage.getWidth(), scenarioImage.getHeight(), true);
						}

						// The rectangle must be measured before maskFix rewrites the pixels, since
						// getMaskRect looks for non-white values.
						Rect rect = getMaskRect(scenarioHole);
						maskFix(scenarioHole);
						maskScenario(scenarioImage, scenarioHole);

						holeRects.add(rect);

						// Decoded again because maskFix changed the first copy; this fresh copy
						// becomes the per-hole mask, opaque in the hole and transparent elsewhere.
						scenarioHole = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						if (scenarioHole.getWidth() != scenarioImage.getWidth()) {
							scenarioHole = Bitmap.createScaledBitmap(scenarioHole, scenarioImage.getWidth(), scenarioImage.getHeight(), true);
						}

						maskTransparent(scenarioHole);

						imageSet.holesMasks.add(scenarioHole);
					}

					is.close();
					idx++;
				} catch (Exception e) {
					e.printStackTrace();

					if (scenarioHole != null && !scenarioHole.isRecycled())
						scenarioHole.recycle();

					if (scenarioImage != null && !scenarioImage.isRecycled())
						scenarioImage.recycle();

					return false;
				}
				percentual += progress;
			}

			// Stored so LoadScenarioTask can skip scanning the masks next time.
			saveScenarioRects(scenario.scenarioId, holeRects);

			imageSet.holesRects = holeRects;
			imageSet.image = scenarioImage;
			return true;
		}

		@Override
		protected Boolean doInBackground(Scenario... scenarios) {
			return downloadImages(scenarios);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		protected void reportLoaded(Boolean ok) {
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().scenarioLoaded(ok.booleanValue(), imageSet);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			reportLoaded(result);
		}
	}

	/**
	 * Builds the same image set as DownloadScenarioTask from files already on disk: cached
	 * downloads named by URL hash, or own scenarios from .MyScenarios.
	 */
	private class LoadScenarioTask extends AsyncTask<Scenario, Integer, Boolean> {

		private final WeakReference<Context> contextRef;
		private final WeakReference<ScenariosManagerInterface> listenerRef;

		private ScenarioImageSet imageSet;
		private File cacheDir;

		LoadScenarioTask(Context ctx, ScenariosManagerInterface ifc) {
			this.contextRef = new WeakReference<Context>(ctx);
			this.listenerRef = new WeakReference<ScenariosManagerInterface>(ifc);

			File externalDir = ctx.getExternalFilesDir(null);
			cacheDir = new File(externalDir, ".scenarioscache");
		}

		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
			if (listenerRef != null && listenerRef.get() != null) {
				// Looks the message up on every update, so the context must still be reachable
				// while the task runs.
				listenerRef.get().scenarioProgress(values[0].intValue(), contextRef.get().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", contextRef.get())));
			}
		}

		protected Boolean loadImages(Scenario... scenarios) {
			Scenario scenario = scenarios[0];

			imageSet = new ScenarioImageSet();

			ArrayList<String> names = new ArrayList<String>();

			// Own scenarios switch the directory to .MyScenarios and hash plain names instead of
			// URLs: the id for the background and id_1, id_2 and so on for the holes.
			if (scenario.isMine == 1) {
				File externalDir = contextRef.get().getExternalFilesDir(null);
				cacheDir = new File(externalDir, ".MyScenarios");

				names.add(scenario.scenarioId);
				for (int i = 1; i <= scenario.holes; i++) {
					names.add(scenario.scenarioId + "_" + i);
				}
			} else {

				names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, scenario.filename));

				for (int i = 1; i <= scenario.holes; i++) {
					String filename = String.format("%1s_%d", scenario.filename, i);
					names.add(String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, filename));
				}
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			ArrayList<Rect> holeRects = new ArrayList<Rect>();

			Bitmap imageHole = null;
			int progress = 100 / names.size();
			int percentual = progress;
			int idx = 0;
			for (String name : names) {
				try {
					// A missing or unreadable file makes decodeFile return null, so the following
					// getWidth throws and the catch turns it into a false result.
					File outputFile = new File(cacheDir, Hashing.md5().hashString(name, Charset.defaultCharset()).toString());

					if (idx == 0) { // background

						Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						imageSet.image = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(imageSet.image);
						canvas.drawBitmap(bitmap, 0, 0, paint);
						bitmap.recycle();
						bitmap = null;

						imageSet.holesMasks.add(null);
						holeRects.add(new Rect());
					} else {
						imageHole = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						if (imageHole.getWidth() != imageSet.image.getWidth()) {
							imageHole = Bitmap.createScaledBitmap(imageHole, imageSet.image.getWidth(), imageSet.image.getHeight(), true);
						}

						// Stored rectangles are looked up by hole number idx; only when none is
						// stored is the mask scanned.
						Rect rect = null;
						if (scenario.isMine == 1) {
							rect = getMyScenarioRect(scenario.scenarioId, idx);
						} else {
							rect = getScenarioRect(scenario.scenarioId, idx);
						}

						if (rect == null) {
							rect = getMaskRect(imageHole);
						}

						maskFix(imageHole);

						maskScenario(imageSet.image, imageHole);

						holeRects.add(rect);

						// Reloaded for the same reason as in DownloadScenarioTask: maskFix has
						// already altered the first copy.
						imageHole = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
						if (imageHole.getWidth() != imageSet.image.getWidth()) {
							imageHole = Bitmap.createScaledBitmap(imageHole, imageSet.image.getWidth(), imageSet.image.getHeight(), true);
						}

						maskTransparent(imageHole);

						imageSet.holesMasks.add(imageHole);
					}
					idx++;
				} catch (Exception e) {
					e.printStackTrace();

					if (imageHole != null && !imageHole.isRecycled())
						imageHole.recycle();

					if (imageSet.image != null && !imageSet.image.isRecycled())
						imageSet.image.recycle();

					return false;
				}

				// Reported after each file: with three names the values are 33, 66 and 99.
				publishProgress(percentual);
				percentual += progress;
			}

			// Unlike the download task, rectangles computed here are not written back to the
			// database.
			imageSet.holesRects = holeRects;
			return true;
		}

		@Override
		protected Boolean doInBackground(Scenario... scenarios) {
			return loadImages(scenarios);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		protected void reportLoaded(Boolean ok) {
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().scenarioLoaded(ok.booleanValue(), imageSet);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			reportLoaded(result);
		}
	}

	/**
	 * Both callbacks arrive on the UI thread, from onProgressUpdate and onPostExecute.
	 */
	public interface ScenariosManagerInterface {
		public void scenarioProgress(int progressValue, String message);

		/**
		 * In imageSet, index 0 of holesMasks and holesRects is the background placeholder, and
		 * entries 1..holes belong to the holes in order.
		 */
		public void scenarioLoaded(boolean ok, ScenarioImageSet imageSet);
	}

}
