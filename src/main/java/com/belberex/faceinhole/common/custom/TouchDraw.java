/*
 * Keeps two full-size ARGB bitmaps that finger strokes stamp brush images onto: the displayed mask
 * and a parallel copy that always receives the inverse brush. onSizeChanged must run before clear
 * or any stroke, since it creates the bitmaps and their canvases. setBrushes must also be called
 * before the first move. Each move stamps at the touch point, adds a midpoint stamp for long steps
 * and redraws, and lifting the finger reports the last touch point to the listener.
 */
package com.belberex.faceinhole.common.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belberex.faceinhole.common.AppSettings;

public class TouchDraw extends View {

    public interface TouchDrawInterface {
        void onTouchDrawUp(PointF lastTouch);
    }

    public TouchDrawInterface listener;

    private Paint brushPaint;
    private Paint eraserPaint;

    private PointF touchStart = new PointF();
    private PointF midPoint = new PointF();

    /**
     * Only bitmap is shown by this view; bitmapInvert is drawn to but never displayed here.
     */
    public Bitmap bitmap, bitmapInvert;

    private Canvas maskCanvas;
    private Canvas invertCanvas;

    /**
     * Picks the mask stamp: brush when true, brushInvert when false; the second bitmap always gets
     * brushInvert.
     */
    public boolean isPaint = true;
    private boolean isDrawing;

    private Bitmap brush;
    private Bitmap brushInvert;

    private PointF brushSize = new PointF();

    public TouchDraw(Context context) {
        super(context);
        initPaints();
    }

    public TouchDraw(Context context, AttributeSet ats) {
        super(context, ats);
        initPaints();
    }

    public TouchDraw(Context context, AttributeSet ats, int defaultStyle) {
        super(context, ats, defaultStyle);
        initPaints();
    }

    public void setBrushes(Bitmap brush, Bitmap brushInvert) {
        this.brush = brush;
        this.brushInvert = brushInvert;

        // Both brushes are centered using this brush's size.
        this.brushSize.x = brush.getWidth();
        this.brushSize.y = brush.getHeight();
    }

    /**
     * The final CLEAR pass leaves every pixel of both bitmaps fully transparent.
     */
    public void clear() {
        maskCanvas.drawColor(Color.argb(140, 0, 0, 0));
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        invertCanvas.drawColor(Color.argb(140, 0, 0, 0));
        invertCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    private void initPaints() {
        brushPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        brushPaint.setAntiAlias(true);

        eraserPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        eraserPaint.setAntiAlias(true);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The bitmaps are created once, at the first size or at screen size when that is zero, and
        // keep those dimensions. Later calls only rebuild the canvases and wipe them.
        if (bitmap == null) {
            if (w > 0 && h > 0) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapInvert = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            else {
                bitmap = Bitmap.createBitmap(AppSettings.screenWidth, AppSettings.screenHeight, Bitmap.Config.ARGB_8888);
                bitmapInvert = Bitmap.createBitmap(AppSettings.screenWidth, AppSettings.screenHeight, Bitmap.Config.ARGB_8888);

            }
        }

        maskCanvas = new Canvas(bitmap);
        maskCanvas.drawColor(Color.argb(140, 0, 0, 0));
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);


        invertCanvas = new Canvas(bitmapInvert);
        invertCanvas.drawColor(Color.argb(140, 0, 0, 0));
        invertCanvas.drawColor(0, PorterDuff.Mode.CLEAR);



    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(this.bitmap, 0, 0, brushPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap maskBrush = null;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart.set(event.getX(), event.getY());

                isDrawing = true;

            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After any moves, touchStart holds the last move position, because each move
                // overwrites it.
                if (isDrawing && listener != null) {
                    listener.onTouchDrawUp(touchStart);
                }

                isDrawing = false;
            break;
            case MotionEvent.ACTION_MOVE:

                if (isDrawing) {
                    if (!isPaint) maskBrush = brushInvert;
                    else maskBrush = brush;

                    maskCanvas.drawBitmap(maskBrush, event.getX() - brushSize.x / 2, event.getY() - brushSize.y / 2, brushPaint);

                    invertCanvas.drawBitmap(brushInvert, event.getX() - brushSize.x / 2, event.getY() - brushSize.y / 2, brushPaint);


                    // Example: a brush width of 200 and appScale 1 give a threshold of 20; a step
                    // from (0,0) to (30,40) has length 50, so a second stamp lands at (15,20).
                    double dist = distance(event, touchStart);
                    midPoint = midpoint(event, touchStart);
                    // fill the gap between fast moves with an extra stamp at the midpoint
                    if (dist > ((maskBrush.getWidth()) * AppSettings.appScale) / 10) {
                        maskCanvas.drawBitmap(maskBrush, midPoint.x - brushSize.x / 2, midPoint.y - brushSize.y / 2, brushPaint);

                        invertCanvas.drawBitmap(brushInvert, midPoint.x - brushSize.x / 2, midPoint.y - brushSize.y/2, brushPaint);

                    }

                    invalidate();

                }

                // Runs on every move, drawing or not, so distance and midpoint always measure the
                // step since the previous event.
                touchStart.set(event.getX(), event.getY());
            break;
        }

        return true;
    }

    private double distance(MotionEvent e, PointF touchStart) {
        return Math.sqrt(Math.pow(e.getX() - touchStart.x, 2) + Math.pow(e.getY() - touchStart.y, 2));
    }
    private PointF midpoint(MotionEvent e, PointF touchStart) {
        float x = e.getX() + touchStart.x;
        float y = e.getY() + touchStart.y;

        return new PointF(x / 2, y / 2);
    }



}
