/*
 * Robolectric tests that call helpers directly, each on inputs it builds itself: Decompress
 * unpacking a zip from a path or a stream, the scenario and video database managers' list queries,
 * ItemClickSupport routing taps on a RecyclerView, and the AppUtils formatting, hashing and
 * image-size helpers. The tests share only the application context, so its cache folder and
 * databases hold what they create. The distance test changes the default locale and puts it back
 * before it returns.
 */
package com.belberex.faceinhole.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.faceinhole.common.core.DbManager;
import com.belberex.faceinhole.common.core.Decompress;
import com.belberex.faceinhole.common.core.ItemClickSupport;
import com.belberex.faceinhole.common.core.VideoDbManager;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The parts other code calls, through their own classes. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Every test uses this one application context, so files and databases land in its folders.
     */
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the platform charset; the entries hold only ASCII, so the bytes decode back to the
     * names written.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void decompressWritesEntriesAndSkipsParentPaths() throws Exception {
        File dir = context().getCacheDir();
        File zip = new File(dir, "t.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Two of the five names reach above the output folder, one with forward slashes and
            // one with backslashes, and both must be skipped. The other three are written,
            // including one whose folders have no entries of their own.
            for (String name : new String[]{"top.txt", "sub/in.txt", "../up.txt", "sub\\..\\..\\up2.txt", "a/b/deep.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so one read checks both where it landed and what
                // it holds.
                z.write(name.getBytes());
                z.closeEntry();
            }
        }
        // The trailing slash lets the expected paths be built by appending entry names.
        String out = new File(dir, "out").getPath() + "/";
        Decompress d = new Decompress(zip.getPath(), out);
        // The count covers all five entries, the skipped ones included.
        assertEquals(5, d.getEntriesCount());
        List<Integer> progress = new ArrayList<>();
        // unzip still returns true although two entries were skipped.
        assertTrue(d.unzip(progress::add));
        assertEquals("top.txt", read(out + "top.txt"));
        assertEquals("sub/in.txt", read(out + "sub/in.txt"));
        // a file two folders deep, with no entries for its folders
        assertEquals("a/b/deep.txt", read(out + "a/b/deep.txt"));
        // An escaping entry resolved against out would land in dir, the parent of out.
        assertFalse(new File(dir, "up.txt").exists());
        assertFalse(new File(dir, "up2.txt").exists());
        // One call per written entry, numbered 1 to 3; the two skipped entries add none.
        assertEquals(List.of(1, 2, 3), progress);

        String fromStream = new File(dir, "s").getPath() + "/";
        // The stream constructor unpacks the same archive, and a null progress listener is
        // accepted.
        new Decompress(new FileInputStream(zip), fromStream).unzip(null);
        assertEquals("sub/in.txt", read(fromStream + "sub/in.txt"));

        // an archive cut off in its first entry reports the failure
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // unzip returns false rather than throwing when the stream ends inside the archive.
        assertFalse(new Decompress(new java.io.ByteArrayInputStream(bytes, 0, 40), new File(dir, "cut").getPath() + "/").unzip(null));
    }

    @Test
    public void dbManagerListsOwnScenariosNewestFirst() {
        // Opens the database under the manager's own name and version, the same file the app uses.
        DbManager db = new DbManager(context(), DbManager.DATABASE_NAME, null, DbManager.DATABASE_VERSION);
        // Holds on a fresh database, before any rows go in.
        assertTrue(db.getMyScenarios().isEmpty());
        SQLiteDatabase w = db.getWritableDatabase();
        // The columns are id, scenarioid, numholes and isOwn; only rows 1 and 3 are own.
        Object[][] rows = {{1, "s1", 2, 1}, {2, "s2", 3, 0}, {3, "s3", 1, 1}};
        for (Object[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("id", (Integer) r[0]);
            cv.put("scenarioid", (String) r[1]);
            cv.put("numholes", (Integer) r[2]);
            cv.put("isOwn", (Integer) r[3]);
            w.insert("scenarios", null, cv);
        }
        // Only isOwn = 1 rows come back, higher id first: s3 (id 3), then s1 (id 1), each with
        // numholes read into holes.
        List<Scenario> own = db.getMyScenarios();
        assertEquals(2, own.size());
        assertEquals("s3", own.get(0).scenarioId);
        assertEquals(1, own.get(0).holes);
        assertEquals("s1", own.get(1).scenarioId);
        assertEquals(2, own.get(1).holes);
    }

    @Test
    public void videoDbManagerListsBoughtThenNewest() {
        VideoDbManager db = new VideoDbManager(context(), VideoDbManager.DATABASE_NAME, null, VideoDbManager.DATABASE_VERSION);
        assertTrue(db.getVideos().isEmpty());
        SQLiteDatabase w = db.getWritableDatabase();
        // The columns are videoid, isbuy and orderdate; only video 11 is bought.
        int[][] rows = {{10, 0, 100}, {11, 1, 50}, {12, 0, 200}};
        for (int[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("videoid", r[0]);
            cv.put("isbuy", r[1]);
            cv.put("orderdate", r[2]);
            cv.put("title", "v" + r[0]);
            w.insert("videos", null, cv);
        }
        // Bought rows come first, then the rest by orderdate descending: 11 (bought), 12 (200), 10
        // (100).
        List<Video> videos = db.getVideos();
        assertEquals(3, videos.size());
        assertEquals(11, videos.get(0).id);
        assertEquals(1, videos.get(0).bought);
        assertEquals(12, videos.get(1).id);
        assertEquals(10, videos.get(2).id);
        assertEquals(0, videos.get(2).bought);
    }

    @Test
    public void itemClicksReachTheListeners() {
        // A bare list whose adapter makes three TextView rows.
        RecyclerView list = new RecyclerView(context());
        list.setLayoutManager(new LinearLayoutManager(context()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(context())) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }
            public int getItemCount() {
                return 3;
            }
        });
        // Slot 0 takes the last tapped position and slot 1 the last long-pressed one; -1 means
        // none yet.
        int[] clicked = {-1, -1};
        ItemClickSupport support = ItemClickSupport.addTo(list)
                .setOnItemClickListener((rv, position, v) -> clicked[0] = position)
                .setOnItemLongClickListener((rv, position, v) -> { clicked[1] = position; return true; });
        // addTo on a list that already has support returns that same object instead of wiring a
        // second one.
        assertSame(support, ItemClickSupport.addTo(list));
        // Without measure and layout the list creates no child views, and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);
        // With no scroll, the child index equals the adapter position.
        list.getChildAt(2).performClick();
        assertEquals(2, clicked[0]);
        // performLongClick reports true because the long-click listener returns true.
        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals(1, clicked[1]);
    }

    @Test
    public void hashesAndXorRoundTrip() throws Exception {
        // Both hashes come back as lowercase hex, 40 digits for SHA-1 and 32 for MD5, checked
        // against the standard "abc" vectors.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AppUtils.SHA1("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.md5("abc"));
        // The result is Base64 text whose decoded bytes must differ from the plain text, and
        // decrypting with the same key gives the plain text back.
        String sealed = AppUtils.xorEncrypt("Hello, world", "secret");
        assertNotEquals("Hello, world", new String(Base64.decode(sealed, Base64.DEFAULT)));
        assertEquals("Hello, world", AppUtils.xorDecrypt(sealed, "secret"));
    }

    @Test
    public void xlatScalesWithOneDecimalBelowTen() {
        // Values under 1000, negative ones included, print unchanged.
        assertEquals("999", AppUtils.Xlat(999));
        assertEquals("-5", AppUtils.Xlat(-5));
        assertEquals("1k", AppUtils.Xlat(1000));
        // One decimal shows only while the scaled value is under ten and the decimal is not zero:
        // 1500 gives 1.5k, 1000 gives 1k, and 15300 drops its .3 to give 15k.
        assertEquals("1.5k", AppUtils.Xlat(1500));
        assertEquals("15k", AppUtils.Xlat(15300));
        assertEquals("2.5m", AppUtils.Xlat(2500000));
        assertEquals("1b", AppUtils.Xlat(1000000000));
        assertEquals("3t", AppUtils.Xlat(3000000000000L));
        assertEquals("4.2q", AppUtils.Xlat(4200000000000000L));
        // Long.MAX_VALUE, about 9.22 × 10^18, is the largest possible input and prints as 9.2u.
        assertEquals("9.2u", AppUtils.Xlat(Long.MAX_VALUE));
    }

    @Test
    public void distancesInMetricAndImperial() {
        // The default locale is process-wide, so finally restores it even when an assertion fails.
        Locale saved = Locale.getDefault();
        try {
            // France gets metric units.
            Locale.setDefault(Locale.FRANCE);
            // Metres lose their fraction, so 500.7 gives 500 m.
            assertEquals("500 m", AppUtils.getDistanceString(500.7));
            assertEquals("2.5 km", AppUtils.getDistanceString(2500));
            // 7999 m shows as 7 km with no decimal, while 2500 m keeps one and shows as 2.5 km.
            assertEquals("7 km", AppUtils.getDistanceString(7999));
            assertEquals("500 meter away", AppUtils.getDistanceStringWithVerbose(500.7));
            assertEquals("2.5 km away", AppUtils.getDistanceStringWithVerbose(2500));
            assertEquals("7 km away", AppUtils.getDistanceStringWithVerbose(7999));
            // The US gets imperial units.
            Locale.setDefault(Locale.US);
            // 160 m ÷ 0.3048 = 524.934 ft, shown with two decimals. 1609.344 m is exactly one
            // mile, and 20000 m is 12.43 mi, shown as 12.
            assertEquals("524.93 ft", AppUtils.getDistanceString(160));
            assertEquals("1.0 mi", AppUtils.getDistanceString(1609.344));
            assertEquals("12 mi", AppUtils.getDistanceString(20000));
            // The verbose forms spell out the unit and add "away".
            assertEquals("524.93 feet away", AppUtils.getDistanceStringWithVerbose(160));
            assertEquals("1.0 miles away", AppUtils.getDistanceStringWithVerbose(1609.344));
            assertEquals("12 miles away", AppUtils.getDistanceStringWithVerbose(20000));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void sampleSizeAndWideScreens() {
        // The sample size is the smaller of the two ratios. 4000/1000 = 4 and 3000/1000 = 3 give
        // 3, and 1000/500 = 2 and 2000/500 = 4 give 2.
        assertEquals(3, AppUtils.calculateInSampleSize(options(4000, 3000), 1000, 1000));
        assertEquals(2, AppUtils.calculateInSampleSize(options(1000, 2000), 500, 500));
        // An image already smaller than the request keeps a size of 1.
        assertEquals(1, AppUtils.calculateInSampleSize(options(800, 600), 1000, 1000));
        // Aspect ratios of 1.78 and 1.6 count as wide while 1.33 and 1.5 do not, so the cut-off
        // lies above 1.5.
        assertTrue(AppUtils.isWide(1920, 1080));
        assertTrue(AppUtils.isWide(1600, 1000));
        assertFalse(AppUtils.isWide(1024, 768));
        assertFalse(AppUtils.isWide(1500, 1000));
    }

    /**
     * Only outWidth and outHeight are set, as after a bounds-only decode; no bitmap is loaded.
     */
    private static BitmapFactory.Options options(int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = width;
        o.outHeight = height;
        return o;
    }
}
