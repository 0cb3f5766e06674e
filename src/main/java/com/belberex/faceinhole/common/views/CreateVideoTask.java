/*
 * Builds the frames of a face-in-hole video. On the UI thread, onPreExecute flattens the source
 * image with the positioned overlay, crops the face rectangle given by the video's face
 * coordinates, and masks it with the matte and optional hair layer. In the background, that face
 * is stamped onto each stored video frame at a per-frame position, scale and rotation read from
 * JSON, and each result is written as a numbered JPEG to the external cache directory. AsyncTask
 * runs onPreExecute before doInBackground, which the loop needs because it reads faceBitmap and
 * reuses compositeBitmap. Progress runs from 0 to 30, and the listener then gets the directory and
 * frame count, or a failure.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.core.VideoManager;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class CreateVideoTask extends AsyncTask<Void, Integer, Boolean> {

    public interface VideoEncoderListener {
        /**
         * On success, tempDirectory holds frame0000.jpg onward and frameCount says how many there
         * are; on failure it receives null and 0.
         */
        void onVideoTaskCompleted(boolean success, File tempDirectory, int frameCount);
    }

    /**
     * Collaborators are held weakly so the task does not keep the activity, views or large bitmaps
     * alive; once a referent is collected, its get() returns null.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<Video> videoRef;
    private WeakReference<Bitmap> sourceBitmapRef;
    private WeakReference<Bitmap> maskBitmapRef;
    private WeakReference<TextView> statusViewRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<TouchImage> referenceImageRef;
    private WeakReference<TouchImage> overlayImageRef;
    private WeakReference<VideoEncoderListener> listenerRef;
    private File cacheDir;
    private String statusText;
    /**
     * compositeBitmap first holds the flattened source plus overlay, then serves as the per-frame
     * output buffer; faceBitmap is the masked face; scaledMask keeps the resized mask strongly
     * reachable.
     */
    private Bitmap compositeBitmap, faceBitmap, scaledMask;
    private int frameCount;

    CreateVideoTask(Activity activity, TextView statusView, ProgressBar progressBar, Bitmap sourceBitmap, Bitmap maskBitmap,
                    Video video, TouchImage overlayImage, TouchImage referenceImage, VideoEncoderListener listener) {
        activityRef = new WeakReference<>(activity);
        statusViewRef = new WeakReference<>(statusView);
        progressBarRef = new WeakReference<>(progressBar);
        sourceBitmapRef = new WeakReference<>(sourceBitmap);
        referenceImageRef = new WeakReference<>(referenceImage);
        maskBitmapRef = new WeakReference<>(maskBitmap);
        videoRef = new WeakReference<>(video);
        overlayImageRef = new WeakReference<>(overlayImage);
        listenerRef = new WeakReference<>(listener);
        // Captured here on the UI thread; frame JPEGs are written into this directory, and it is
        // handed to the listener.
        cacheDir = activity.getExternalCacheDir();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        statusViewRef.get().setText(activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_START", activityRef.get())));
        progressBarRef.get().setProgress(0);
        // hide the touch images while compositing
        referenceImageRef.get().setVisibility(View.GONE);
        overlayImageRef.get().setVisibility(View.GONE);
        float[] v = new float[9];
        // load and composite target image
        overlayImageRef.get().clearClip();
        overlayImageRef.get().matrix.getValues(v);
        // Undoing the reference image's zoom on both images and panning the overlay by the
        // reference's pan puts the overlay into the source bitmap's pixel space; a reference zoom
        // of 2 scales both by 0.5.
        float inverseZoom = 1.0f/referenceImageRef.get().getZoom();
        overlayImageRef.get().zoom(inverseZoom);
        referenceImageRef.get().zoom(inverseZoom);
        overlayImageRef.get().pan(referenceImageRef.get().getPan().x,referenceImageRef.get().getPan().y);
        Paint paint=new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // Same size as the source, so the face coordinates index straight into it.
        compositeBitmap = Bitmap.createBitmap(sourceBitmapRef.get().getWidth(),sourceBitmapRef.get().getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(compositeBitmap);
        canvas.drawBitmap(sourceBitmapRef.get(),0,0,paint);
        overlayImageRef.get().draw(canvas);
        // crop source face image
        String[] coordinates = videoRef.get().faceCoords.split(",");
        faceBitmap = Bitmap.createBitmap(Integer.parseInt(coordinates[2]), Integer.parseInt(coordinates[3]), Bitmap.Config.ARGB_8888);
        int offset = Integer.parseInt(coordinates[1]);
        Canvas c = new Canvas(faceBitmap);
        // A crop starting above the top edge is read from row 0 and drawn lower by the overshoot;
        // y = -20 places it 20 pixels down.
        if(offset<0) {
            c.translate(0, Integer.parseInt(coordinates[1])*-1);
            offset = 0;
        }
        int h = Integer.parseInt(coordinates[3]);
        // Clamps the crop so it stays inside the source: with a source 800 high, offset 700 and
        // height 150, h becomes 100.
        if((offset+h) > sourceBitmapRef.get().getHeight())
            h = sourceBitmapRef.get().getHeight() - offset;
        c.drawBitmap(Bitmap.createBitmap(compositeBitmap, Integer.parseInt(coordinates[0]), offset, Integer.parseInt(coordinates[2]), h),0,0,paint);
        // Resized to the target size only when it differs, without filtering.
        if (Integer.parseInt(coordinates[4])!=Integer.parseInt(coordinates[2])||Integer.parseInt(coordinates[5])!=Integer.parseInt(coordinates[3]))
            faceBitmap=Bitmap.createScaledBitmap(faceBitmap,Integer.parseInt(coordinates[4]),Integer.parseInt(coordinates[5]),false);
        // scale mask to target size
        if (maskBitmapRef.get().getWidth()!=Integer.parseInt(coordinates[4])||maskBitmapRef.get().getHeight()!=Integer.parseInt(coordinates[5])) {
            // Held in a field too: the weak reference alone would let it be collected.
            scaledMask=Bitmap.createScaledBitmap(maskBitmapRef.get(),Integer.parseInt(coordinates[4]),Integer.parseInt(coordinates[5]),true);
            maskBitmapRef=new WeakReference<>(scaledMask);
        }
        // fix matte alpha
        if (maskBitmapRef.get().getPixel(0,0)!=0) {
            int width=maskBitmapRef.get().getWidth();
            int height=maskBitmapRef.get().getHeight();
            int[] pixels=new int[width];
            int pixel;
            int x = width;
            int y = height;
            // Shifting each ARGB pixel left by 8 moves red into alpha, green into red and blue
            // into green, so an opaque grey matte becomes an alpha matte: 0xFF000000 turns into
            // 0x00000000, and 0xFFFFFFFF into 0xFFFFFF00. Rows are processed bottom-up through a
            // one-row buffer.
            while (--y >= 0) {
                maskBitmapRef.get().getPixels(pixels, 0, width, 0, y, width, 1);
                while (--x>=0) {
                    pixel=pixels[x];
                    pixel<<=8;
                    pixels[x]=pixel;
                }
                // The inner loop leaves x at -1, so it is reset before the next row.
                x=width;
                maskBitmapRef.get().setPixels(pixels, 0, width, 0, y, width, 1);
            }
        }
        // mask image
        paint = new Paint();
        paint.setAntiAlias(true);
        // DST_IN keeps the face pixels and multiplies their alpha by the mask's alpha, so only the
        // matte region survives.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        paint.setXfermode(mode);
        canvas = new Canvas(faceBitmap);
        canvas.drawBitmap(maskBitmapRef.get(),0,0,paint);
        // apply full face
        File faceHairFile = VideoManager.sharedInstance(activityRef.get()).getVideoFile(videoRef.get(), VideoManager.VIDEO_FILE_HAIR, 0);
        // The optional hair layer is scaled to the target size and drawn over the masked face with
        // default source-over blending, then recycled.
        if(faceHairFile.exists()) {
            Bitmap faceHairBitmap = BitmapFactory.decodeFile(faceHairFile.getAbsolutePath());
            if(faceHairBitmap.getWidth()!=Integer.parseInt(coordinates[4]) || faceHairBitmap.getHeight()!=Integer.parseInt(coordinates[5]))
                faceHairBitmap=Bitmap.createScaledBitmap(faceHairBitmap,Integer.parseInt(coordinates[4]), Integer.parseInt(coordinates[5]), true);
            Paint defaultpaint = new Paint();
            canvas.drawBitmap(faceHairBitmap,0,0,defaultpaint);
            faceHairBitmap.recycle();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Checks that the activity is still reachable before updating the views.
        if(activityRef!=null && activityRef.get()!=null) {
            statusViewRef.get().setText(statusText);
            progressBarRef.get().setProgress(values[0]);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Paint paint=new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            String coords = VideoManager.sharedInstance(activityRef.get()).getVideoCoords(videoRef.get());
            // "values" holds one array per frame: x, y, scale, rotation in degrees, and a
            // visibility flag.
            JsonObject obj = new JsonParser().parse(coords).getAsJsonObject();
            JsonArray arr = obj.get("values").getAsJsonArray();
            frameCount = arr.size();
            // composite each frame and save to file
            Canvas canvas = new Canvas(compositeBitmap);
            statusText = activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_FRAMES", activityRef.get()));
            for(int i=0; i<frameCount; i++) {
                // Resetting the matrix and clearing to transparent gives each frame a blank,
                // untransformed surface; this overwrites the onPreExecute composite, which has
                // already been cut into faceBitmap.
                canvas.setMatrix(null);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // Frames fill 0 to 30 of the bar: with 90 frames, frame 45 reports 30*45/90 = 15.
                // With zero frames the loop never runs, so there is no division by zero, and the
                // method returns true without writing files.
                publishProgress(30*i/frameCount);
                File file = VideoManager.sharedInstance(activityRef.get()).getVideoFile(videoRef.get(), VideoManager.VIDEO_FILE_FRAME, i);
                Bitmap temp = BitmapFactory.decodeFile(file.getAbsolutePath());
                canvas.drawBitmap(temp,0,0,paint);
                JsonArray frameInfo = arr.get(i).getAsJsonArray();
                float x = (float)frameInfo.get(0).getAsDouble();
                float y = (float)frameInfo.get(1).getAsDouble();
                float scale = (float)frameInfo.get(2).getAsDouble();
                float rotation = (float)frameInfo.get(3).getAsDouble();
                int visibility = frameInfo.get(4).getAsInt();
                // The face's top-left corner goes to (x, y); the face is scaled into a new bitmap
                // and rotated about that corner, and undoing the rotate and translate lets the
                // over layer be drawn at the origin.
                canvas.translate(x,y);
                Matrix matrix = new Matrix();
                matrix.postScale(scale,scale);
                Bitmap scaledbitmap = Bitmap.createBitmap(faceBitmap, 0, 0, faceBitmap.getWidth(), faceBitmap.getHeight(), matrix,true);
                canvas.rotate(rotation);
                canvas.drawBitmap(scaledbitmap,0,0,paint);
                canvas.rotate(-rotation);
                canvas.translate(-x,-y);
                // The over layer is drawn on top of the face only when visibility is positive and
                // its file exists.
                if(visibility>0) {
                    File glassesfile = VideoManager.sharedInstance(activityRef.get()).getVideoFile(videoRef.get(), VideoManager.VIDEO_FILE_OVER, i);
                    if (glassesfile.exists())
                        canvas.drawBitmap(BitmapFactory.decodeFile(glassesfile.getAbsolutePath()),0,0,paint);
                }
                // Four-digit zero padding names the files frame0000.jpg, frame0001.jpg and so on,
                // so they sort by index; each run rewrites the same names.
                String indexformatted = String.format(Locale.getDefault(), "%04d", i);
                File outputFile = new File(cacheDir,"frame"+indexformatted+".jpg");
                FileOutputStream fOut = new FileOutputStream(outputFile);
                // JPEG at quality 100 stores no alpha, so the cleared transparent background is
                // written without transparency.
                compositeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.close();
            }
            publishProgress(30);
            return true;
        } catch (Exception ex) {
            if(MyLog.LEVEL==Log.ERROR)
                ex.printStackTrace();
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // The listener is only notified while the activity is reachable; if it has been collected,
        // nothing is reported.
        if(activityRef.get()!=null && success) {
            statusText = activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_SAVE", activityRef.get()));
            statusViewRef.get().setText(statusText);
            if(listenerRef.get()!=null)
                listenerRef.get().onVideoTaskCompleted(true,cacheDir,frameCount);
        }
        else if(activityRef.get()!=null && listenerRef.get()!=null) {
            listenerRef.get().onVideoTaskCompleted(false, null, 0);
        }
    }
}
