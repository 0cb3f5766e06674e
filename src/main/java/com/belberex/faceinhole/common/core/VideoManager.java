/*
 * Keeps video scenarios for the app: their metadata and purchase flags live in a
 * SQLCipher-encrypted SQLite database, and their files live under .videos/vid_<id> in the app's
 * external files directory. fetchVideo picks one of two background tasks. If the video's folder is
 * absent, a download task streams the zip to the cache, unpacks it and decodes the images.
 * Otherwise a load task only decodes the mask and scenario images already on disk. Both tasks
 * report percent progress and a final result to a VideoManagerInterface listener on the main
 * thread. sharedInstance must have been given a live Context first, because every other method
 * reads paths or the database through the stored weak reference.
 */
package com.belberex.faceinhole.common.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.belberex.faceinhole.common.model.Video;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class VideoManager {
    private static VideoManager instance = null;
    /**
     * Held weakly so the singleton does not keep an Activity alive; sharedInstance replaces it
     * only after it has been cleared.
     */
    private WeakReference<Context> contextRef;

    /**
     * File kinds accepted by getVideoFile; each one maps to a fixed name or pattern inside the
     * video's folder.
     */
    public static final int VIDEO_FILE_FRAME = 1;
    public static final int VIDEO_FILE_OVER = 2;
    public static final int VIDEO_FILE_MASK = 3;
    public static final int VIDEO_FILE_AUDIO = 4;
    public static final int VIDEO_FILE_HAIR = 5;
    public static final int VIDEO_FILE_SCENARIO = 6;

    /**
     * Creates the single instance lazily. A context is stored only when no live one is held, so a
     * later call with a different context keeps the first one for as long as it survives.
     */
    public static VideoManager sharedInstance(Context context)
    {
        if (instance == null)
        {
            instance = new VideoManager();
        }
        if (instance.contextRef == null || instance.contextRef.get() == null)
        {
            instance.contextRef = new WeakReference<Context>(context);
        }
        return instance;
    }

    /**
     * Only builds a path and never checks that the file exists. frameIndex is used only by the two
     * per-frame kinds, and any other type value returns the video's folder itself.
     */
    public File getVideoFile(Video video, int videoFileType, int frameIndex)
    {
        File outputFile = null;

        File externalFilesDir = contextRef.get().getExternalFilesDir(null);
        File targetDir = new File(externalFilesDir, ".videos");
        File videoFile = new File(targetDir, "vid_" + video.id);

        switch (videoFileType)
        {
            case VIDEO_FILE_FRAME://FRAME - fundo_xxxx.jpg
                // Frame files are numbered from 1, so frameIndex 0 maps to Frames/fundo_0001.jpg
                // and 41 maps to fundo_0042.jpg.
                String fStr = String.format("%04d", frameIndex + 1);
                outputFile = new File(videoFile, "Frames/fundo_" + fStr + ".jpg");
                break;
            case VIDEO_FILE_OVER://OVER - cima_yyyy.png
                // Top-layer files are numbered from 0, so frameIndex 0 maps to
                // TopLayer/cima_0000.png.
                String oStr = String.format("%04d", frameIndex);
                outputFile = new File(videoFile, "TopLayer/cima_" + oStr + ".png");
                break;
            case VIDEO_FILE_MASK://MASK
                outputFile = new File(videoFile, "facemask.png");
                break;
            case VIDEO_FILE_AUDIO://AUDIO
                outputFile = new File(videoFile, "audio.mp3");
                break;
            case VIDEO_FILE_HAIR://HAIR
                outputFile = new File(videoFile, "facehair.png");
                break;
            case VIDEO_FILE_SCENARIO://SCENARIO
                outputFile = new File(videoFile, "facescenario.png");
                break;
            default:
                // unknown type: the video's own directory
                outputFile = videoFile;
                break;
        }

        return outputFile;
    }

    /**
     * Returns the whole text of the video's coords.json, read into a buffer sized from the file
     * length.
     */
    public String getVideoCoords(Video video)
    {
        File externalFilesDir = contextRef.get().getExternalFilesDir(null);
        File targetDir = new File(externalFilesDir, ".videos");
        File videoFile = new File(targetDir, "vid_" + video.id);
        videoFile = new File(videoFile, "coords.json");

        try {
            //Create a file and read it
            byte[] bytes = new byte[(int) videoFile.length()];
            FileInputStream fis = new FileInputStream(videoFile);
            fis.read(bytes);
            fis.close();

            //Create a string with read bytes
            return new String(bytes);
        } catch (IOException e) {
            // A missing coords.json raises FileNotFoundException, which is an IOException, so the
            // caller gets an empty string instead of an exception.
            return "";
        }
    }

    /**
     * The folder's existence is the only cache test. A null video does nothing, and the listener
     * is then never called.
     */
    public void fetchVideo(Video video, VideoManagerInterface listener)
    {
        if (video != null)
        {
            File externalFilesDir = contextRef.get().getExternalFilesDir(null);
            File targetDir = new File(externalFilesDir, ".videos");
            File videoFile = new File(targetDir, "vid_" + video.id);

            if (!videoFile.exists())
            {
                new VideoDownloadTask(contextRef.get(), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
            }
            else
            {
                new VideoLoadTask(contextRef.get(), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
            }
        }
    }

    /**
     * Finds the bounding box of pixels whose colour is exactly 0 by visiting every pixel, so the
     * cost grows with width times height.
     */
    public Rect getMaskRect(Bitmap img){
        Rect rect = new Rect();
        int width = img.getWidth();
        int height = img.getHeight();

        int left = -1;
        int right = -1;
        int top = -1;
        int bottom = -1;

        int w, h;

        for (w = width; --w >= 0;) {
            for (h = height; --h >= 0;) {

                int color = img.getPixel(w, h);

                // ARGB value 0 is fully transparent black; pixels that are only partly transparent
                // don't count toward the box.
                if (color == 0){

                    if (left == -1 || left > w)
                        left = w;
                    if (right == -1 || right < w)
                        right = w;

                    if (top == -1 || top > h)
                        top = h;
                    if (bottom == -1 || bottom < h)
                        bottom = h;
                }
            }
        }
        // Each edge is shifted by 10. Pixels matching from x 20 to 40 and y 5 to 15 give left 30,
        // right 50, top 15, bottom 25. With no match every edge stays -1 and the result is
        // 9,9,9,9.
        rect.left = 10+left;
        rect.right = 10+right;

        rect.top = 10+top;
        rect.bottom = 10+bottom;
        return rect;
    }

    /**
     * Reads the first row keyed ALLVIDS in Purchases; only an active value of exactly 1 counts as
     * bought.
     */
    public boolean hasBuyAll()
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        boolean result = false;
        int hasBuyAll = 0;

        Cursor c = db.rawQuery("SELECT active FROM Purchases WHERE key='ALLVIDS'", null);
        c.moveToNext();
        hasBuyAll = c.getInt(c.getColumnIndex("active"));
        result = (hasBuyAll == 1);

        c.close();

        return result;
    }

    /**
     * Writes the active flag of the ALLVIDS row; returns true when at least one row changed.
     */
    public boolean setBuyAll(int bought)
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("active", bought);
        return (db.update("purchases", values, " key= 'ALLVIDS'", null) > 0);
    }

    public ArrayList<Video> getVideos()
    {
        ArrayList<Video> videoList = new ArrayList<Video>();

        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        // Bought videos come first, each group sorted by order_field from high to low.
        Cursor c = db.rawQuery("SELECT * FROM Videos ORDER BY bought DESC, order_field DESC", null);

        while (c.moveToNext())
        {
            Video theVideo = new Video();

            theVideo.id = c.getInt(c.getColumnIndex("id"));
            theVideo.title = c.getString(c.getColumnIndex("title"));
            theVideo.preview = c.getString(c.getColumnIndex("preview"));
            theVideo.thumbnail = c.getString(c.getColumnIndex("thumbnail"));
            theVideo.zipfile = c.getString(c.getColumnIndex("zipfile"));
            theVideo.free = c.getInt(c.getColumnIndex("free"));
            theVideo.order = c.getInt(c.getColumnIndex("order_field"));

            theVideo.bigThumbnail = c.getString(c.getColumnIndex("big_thumbnail"));
            theVideo.faceCoords = c.getString(c.getColumnIndex("face_coords"));

            theVideo.bought = c.getInt(c.getColumnIndex("bought"));

            videoList.add(theVideo);
        }

        c.close();

        return videoList;
    }

    /**
     * Returns true only when a row with this id exists and was updated.
     */
    public boolean setBought(int videoId)
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("bought", 1);
        return (db.update("videos", values, " id=" + videoId, null) > 0);
    }

    public boolean setNotBought(int videoId)
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        ContentValues values = new ContentValues();
        values.put("bought", 0);
        return (db.update("videos", values, " id=" + videoId, null) > 0);
    }

    /**
     * Stores a catalogue entry with bought forced to 0, whatever the Video carries. insert returns
     * -1 on error, so true means the row was written.
     */
    public boolean addVideo(Video video)
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        ContentValues values = new ContentValues();

        values.put("id", video.id);
        values.put("title", video.title);
        values.put("preview", video.preview);
        values.put("thumbnail", video.thumbnail);
        values.put("zipfile", video.zipfile);
        values.put("free", video.free);
        values.put("order_field", video.order);

        values.put("big_thumbnail", video.bigThumbnail);
        values.put("face_coords", video.faceCoords);

        values.put("bought", 0);

        return (db.insert("videos", "id", values) != -1);
    }

    /**
     * Builds a Video from the first matching row only.
     */
    public Video getVideo(int videoId)
    {
        SQLiteDatabase db = DataBaseHelper.sharedInstance(contextRef.get()).getDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Videos WHERE id=" + videoId + " ORDER BY order_field ASC", null);

        c.moveToNext();

        Video theVideo = new Video();

        theVideo.id = c.getInt(c.getColumnIndex("id"));
        theVideo.title = c.getString(c.getColumnIndex("title"));
        theVideo.preview = c.getString(c.getColumnIndex("preview"));
        theVideo.thumbnail = c.getString(c.getColumnIndex("thumbnail"));
        theVideo.zipfile = c.getString(c.getColumnIndex("zipfile"));
        theVideo.free = c.getInt(c.getColumnIndex("free"));
        theVideo.order = c.getInt(c.getColumnIndex("order_field"));

        theVideo.bigThumbnail = c.getString(c.getColumnIndex("big_thumbnail"));
        theVideo.faceCoords = c.getString(c.getColumnIndex("face_coords"));

        theVideo.bought = c.getInt(c.getColumnIndex("bought"));

        c.close();
        return theVideo;
    }

    /**
     * videoProgress takes a 0..100 percent and a localized step message. videoLoaded carries the
     * result and the two decoded images.
     */
    public interface VideoManagerInterface
    {
        void videoProgress(int videoProgress, String actionName);
        void videoLoaded(boolean loaded, Bitmap scenarioBitmap, Bitmap maskBitmap);
    }

    /**
     * Downloads a video's zip, unpacks it into the video's folder and decodes its mask and
     * scenario images. Progress runs 0..80 for the download and 80..100 for unpacking.
     */
    private class VideoDownloadTask extends AsyncTask<Video, Integer, Boolean> implements Decompress.DecompressInterface
    {
        private final WeakReference<Context> contextRef;
        private final WeakReference<VideoManagerInterface> listenerRef;
        private Bitmap maskBitmap;
        private Bitmap scenarioBitmap;
        private File targetDir;
        private String progressMessage;
        /**
         * Number of zip entries; unzipProgress divides by it to scale unpacking into the last 20
         * percent.
         */
        private int entryCount;

        VideoDownloadTask(Context context, VideoManagerInterface listener) {
            contextRef = new WeakReference<Context>(context);
            listenerRef = new WeakReference<VideoManagerInterface>(listener);

            // Creates the shared .videos folder up front so the per-video folder can later be made
            // with a single mkdir.
            targetDir = context.getExternalFilesDir(null);
            targetDir = new File(targetDir, ".videos");
            if (!targetDir.exists())
            {
                targetDir.mkdir();
            }

            progressMessage = context.getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_VIDEO", context));
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listenerRef != null && listenerRef.get() != null)
            {
                listenerRef.get().videoProgress(progress[0], progressMessage);
            }
        }

        @Override
        protected Boolean doInBackground(Video... params) {
            Context ctx = contextRef.get();
            Video v = params[0];

            File cacheDir = ctx.getCacheDir();
            // The fixed name means every download overwrites the same cache file.
            File tempFile = new File(cacheDir, "tempfile");

            try {
                URL url = new URL(v.zipfile);

                MyLog.d("DOWNLOADING: " + v.zipfile);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);

                // getContentLength returns -1 when the server sends no length; the loop then skips
                // percent updates.
                int downloadSize = conn.getContentLength();

                try (InputStream input = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[1024];

                    int bytesRead = 0;
                    long total = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        total += bytesRead; // total = total + bytesRead
                        // The download phase reports 0..80. total is a long, so 80 * total is
                        // computed in long and large files don't overflow int. For example, 512000
                        // of 1024000 bytes gives 40. Without a length (-1) or with 0 no progress is
                        // reported.
                        if (downloadSize > 0) publishProgress((int)(80 * total / downloadSize));
                        fos.write(buffer, 0, bytesRead);
                    }
                } finally {
                    conn.disconnect();
                }

                // Progress updates after this point carry the prepare-scenario message instead of
                // the download one.
                progressMessage = contextRef.get().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", contextRef.get()));

                File externalFilesDir = VideoManager.this.contextRef.get().getExternalFilesDir(null);
                File targetDir = new File(externalFilesDir, ".videos");
                File videoDir = new File(targetDir, "vid_" + v.id);

                if (!videoDir.exists())
                {
                    videoDir.mkdir();
                }

                Decompress decompress = new Decompress(tempFile.getAbsolutePath(), videoDir.getAbsolutePath() + "/");
                // This must happen before unzip, because unzip calls back into unzipProgress,
                // which divides by entryCount.
                entryCount = decompress.getEntriesCount();
                if (!decompress.unzip(this)) {
                    // A half-extracted folder is removed, so the next fetch downloads again.
                    AppUtils.deleteRecursive(videoDir);
                    return false;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Mutable bitmaps let the receiver draw on or change the images in place.
                options.inMutable = true;

                videoDir = new File(targetDir, "vid_" + v.id);
                File maskFile = new File(videoDir, "facemask.png");

                // decodeFile returns null instead of throwing when the file is absent or
                // undecodable, so a true result can still come with null bitmaps.
                maskBitmap = BitmapFactory.decodeFile(maskFile.getAbsolutePath(), options);

                videoDir = new File(targetDir, "vid_" + v.id);
                File scenarioFile = new File(videoDir, "facescenario.png");

                scenarioBitmap = BitmapFactory.decodeFile(scenarioFile.getAbsolutePath(), options);

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        public void unzipProgress(int progress)
        {
            // The product is taken before the division so integer division keeps precision. With
            // 50 entries, progress 25 gives 80 + 500 / 50 = 90.
            publishProgress(80 + progress * 20 / entryCount);
        }

        @Override
        protected void onPostExecute(Boolean loadSuccess) {
            if (listenerRef != null && listenerRef.get() != null)
            {
                listenerRef.get().videoLoaded(loadSuccess, scenarioBitmap, maskBitmap);
            }
        }
    }

    /**
     * Decodes the mask and scenario images of an already unpacked video, reporting 50 after the
     * first image and 100 after the second.
     */
    private class VideoLoadTask extends AsyncTask<Video, Integer, Boolean>
    {
        private final WeakReference<Context> contextRef;
        private final WeakReference<VideoManagerInterface> listenerRef;
        private Bitmap maskBitmap;
        private Bitmap scenarioBitmap;
        private File targetDir;
        private String progressMessage;

        VideoLoadTask(Context context, VideoManagerInterface listener) {
            contextRef = new WeakReference<Context>(context);
            listenerRef = new WeakReference<VideoManagerInterface>(listener);

            targetDir = context.getExternalFilesDir(null);
            targetDir = new File(targetDir, ".videos");
            if (!targetDir.exists())
            {
                targetDir.mkdir();
            }

            progressMessage = context.getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", context));
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listenerRef != null && listenerRef.get() != null)
            {
                listenerRef.get().videoProgress(progress[0], progressMessage);
            }
        }

        @Override
        protected Boolean doInBackground(Video... params) {
            Video v = params[0];

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;

                File videoDir = new File(targetDir, "vid_" + v.id);
                File maskFile = new File(videoDir, "facemask.png");
                MyLog.d("OPEN: " + maskFile.getAbsolutePath());
                maskBitmap = BitmapFactory.decodeFile(maskFile.getAbsolutePath(), options);
                publishProgress(50);

                File videoDir2 = new File(targetDir, "vid_" + v.id);
                File scenarioFile = new File(videoDir2, "facescenario.png");

                MyLog.d("OPEN: " + scenarioFile.getAbsolutePath());
                scenarioBitmap = BitmapFactory.decodeFile(scenarioFile.getAbsolutePath(), options);
                publishProgress(100);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean loadSuccess) {
            if (listenerRef != null && listenerRef.get() != null)
            {
                listenerRef.get().videoLoaded(loadSuccess, scenarioBitmap, maskBitmap);
            }
        }
    }
}
