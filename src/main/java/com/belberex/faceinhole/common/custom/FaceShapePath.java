/*
 * Draws an editable closed face outline over an image and lets the user reshape it by touch. reset
 * places seven points around the container centre, scaled by AppSettings.appScale, and rebuildPath
 * turns them into a Path and fresh paints. onTouch moves one point or the whole shape and then
 * rebuilds. onDraw picks one of three looks from isDrawOnlyHole and isDrawHole. zoom multiplies
 * the coordinates while the path is built, leaves the stored points untouched and switches to hole
 * mode.
 */
package com.belberex.faceinhole.common.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belberex.faceinhole.common.AppSettings;

public class FaceShapePath extends ImageView implements View.OnTouchListener {

    private Paint fillPaint;
    private Paint strokePaint;
    private Paint holePaint;
    private Path path;
    /**
     * Point 0 is the left side, 2 the top and 4 the right side, with 1 and 3 as their curve
     * controls; 5 and 6 are the cubic controls of the lower curve that closes back to point 0.
     */
    private PointF[] points = new PointF[7];
    private PointF lastTouch = new PointF();
    /**
     * -1 means nothing is selected, 0 to 6 is a single point, and 9999 means the whole shape is
     * being dragged.
     */
    private int activeIndex = -1;
    /**
     * Defaults to the screen size. Changing it affects only a later reset and the region used for
     * the inside-shape test.
     */
    private Point containerSize = new Point(AppSettings.screenWidth, AppSettings.screenHeight);
    /**
     * Set by zoom and cleared by reset. rebuildPath reads it to decide whether the fill is opaque.
     */
    public boolean isDrawHole = false;
    /**
     * Checked before isDrawHole in onDraw, so it wins when both are set.
     */
    public boolean isDrawOnlyHole = false;
    /**
     * True while a single handle is held; rebuildPath then strokes the outline orange instead of
     * black.
     */
    private boolean touching = false;
    /**
     * Applied only when building the path; the stored points and the handle hit tests stay
     * unscaled.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    public FaceShapePath(Context context) {
        super(context);
        setup(context);
    }

    public FaceShapePath(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public FaceShapePath(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup(context);
    }

    public Point getContainerSize() {
        return containerSize;
    }

    public void setContainerSize(Point containerSize) {
        this.containerSize = containerSize;
    }

    /**
     * Registers the view as its own touch listener and calls reset, so the path and paints exist
     * before the first onDraw.
     */
    private void setup(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        setFocusable(true);
        setOnTouchListener(this);
        reset();
    }

    /**
     * Sets isDrawHole before rebuildPath, so the new fillPaint skips the alpha of 60 and the hole
     * fills opaque black.
     */
    public void zoom(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        isDrawHole = true;
        rebuildPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (isDrawOnlyHole) {
            canvas.drawPath(path, holePaint);
        } else if (isDrawHole) {
            // Hole mode paints a soft shadow: black strokes narrowing from 15 to 1 pixel, with
            // alpha rising from 12 to 255, stack up so the edge darkens towards the outline.
            Paint paintBold = new Paint();
            paintBold.setAntiAlias(true);
            paintBold.setStrokeCap(Paint.Cap.ROUND);
            paintBold.setStrokeJoin(Paint.Join.ROUND);
            paintBold.setStyle(Paint.Style.STROKE);

            Paint paintClean = new Paint();
            paintClean.setAntiAlias(true);
            paintClean.setStrokeCap(Paint.Cap.ROUND);
            paintClean.setStrokeJoin(Paint.Join.ROUND);
            paintClean.setStyle(Paint.Style.STROKE);
            paintClean.setColor(Color.argb(0, 0, 0, 0));
            paintBold.setARGB(12, 0, 0, 0);
            paintBold.setStrokeWidth(15.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(14.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(12, 0, 0, 0);
            paintBold.setStrokeWidth(13.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(12.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(12, 0, 0, 0);
            paintBold.setStrokeWidth(13.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(12.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(38, 0, 0, 0);
            paintBold.setStrokeWidth(11.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(10.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(38, 0, 0, 0);
            paintBold.setStrokeWidth(9.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(8.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(51, 0, 0, 0);
            paintBold.setStrokeWidth(8.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(7.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(63, 0, 0, 0);
            paintBold.setStrokeWidth(7.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(6.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(76, 0, 0, 0);
            paintBold.setStrokeWidth(6.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(5.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(89, 0, 0, 0);
            paintBold.setStrokeWidth(5.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(4.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(102, 0, 0, 0);
            paintBold.setStrokeWidth(4.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(3.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(122, 0, 0, 0);
            paintBold.setStrokeWidth(3.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(2.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(140, 0, 0, 0);
            paintBold.setStrokeWidth(2.0f);
            canvas.drawPath(path, paintBold);
            paintClean.setStrokeWidth(1.0f);
            canvas.drawPath(path, paintClean);
            paintBold.setARGB(255, 0, 0, 0);
            paintBold.setStrokeWidth(1.0f);
            canvas.drawPath(path, paintBold);

            // The shape is filled last, covering the inner half of each stroke, so only the outer
            // shadow stays visible.
            canvas.drawPath(path, fillPaint);
        } else {
            // Edit mode: translucent fill, outline, then the draggable handles on top.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
            drawHandles(canvas);
        }

    }

    /**
     * Builds moveTo 0, quadTo through 1 to 2, quadTo through 3 to 4, then cubicTo through 5 and 6
     * back to 0. It recreates all three paints each time, so it must run after isDrawHole or
     * touching changes for the new alpha or stroke colour to apply.
     */
    private void rebuildPath() {
        path = new Path();
        path.moveTo(points[0].x * scaleX, points[0].y * scaleY);
        path.quadTo(points[1].x * scaleX, points[1].y * scaleY, points[2].x * scaleX, points[2].y * scaleY);
        path.quadTo(points[3].x * scaleX, points[3].y * scaleY, points[4].x * scaleX, points[4].y * scaleY);
        path.cubicTo(points[5].x * scaleX, points[5].y * scaleY, points[6].x * scaleX, points[6].y * scaleY, points[0].x * scaleX, points[0].y * scaleY);
        path.close();

        fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        if (!this.isDrawHole)
            fillPaint.setAlpha(60);

        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        if (!touching) {
            strokePaint.setColor(Color.BLACK);
        } else {
            strokePaint.setColor(Color.parseColor("#FF8000"));
        }
        strokePaint.setAntiAlias(true);

        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);

        holePaint = new Paint();
        holePaint.setColor(Color.WHITE);
        holePaint.setAntiAlias(true);
        holePaint.setStyle(Paint.Style.FILL);

    }

    public void reset() {
        // With a 1080x1920 container and appScale 1, the integer halves are 540 and 960, so point
        // 0 is (296,960), point 2 is (540,560) and point 5 is (700,1380).
        points[0] = new PointF((containerSize.x / 2) - (244 * AppSettings.appScale), containerSize.y / 2);
        points[1] = new PointF((containerSize.x / 2) - (284 * AppSettings.appScale), ((containerSize.y / 2) - (392 * AppSettings.appScale)));
        points[2] = new PointF(containerSize.x / 2, (containerSize.y / 2) - (400 * AppSettings.appScale));
        points[3] = new PointF((containerSize.x / 2) + (284 * AppSettings.appScale), ((containerSize.y / 2) - (392 * AppSettings.appScale)));
        points[4] = new PointF((containerSize.x / 2) + (244 * AppSettings.appScale), containerSize.y / 2);
        points[5] = new PointF((containerSize.x / 2) + (160 * AppSettings.appScale), (containerSize.y / 2) + (420 * AppSettings.appScale));
        points[6] = new PointF((containerSize.x / 2) - (160 * AppSettings.appScale), (containerSize.y / 2) + (420 * AppSettings.appScale));
        touching = false;
        this.isDrawHole = false;
        scaleX = 1;
        scaleY = 1;
        rebuildPath();
    }

    /**
     * Returns true on ACTION_DOWN only when a handle or the shape interior was hit; otherwise the
     * gesture is not consumed and later moves are not delivered here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int eventaction = event.getAction();

        boolean returnValue = false;

        float touchX = event.getX();
        float touchY = event.getY();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                selectPoint((int) touchX, (int) touchY);
                if (activeIndex == -1) {
                    // No handle hit: drag the whole shape if the touch is inside it
                    Region r = new Region();
                    // The clip region is the container rectangle, so parts of the shape outside
                    // the container do not count as inside.
                    r.setPath(path, new Region(0, 0, containerSize.x, containerSize.y));
                    if (r.contains((int) touchX, (int) touchY)) {
                        // The sentinel 9999 marks a drag of the whole shape.
                        activeIndex = 9999;
                        returnValue = true;
                    }

                } else {
                    touching = true;
                    returnValue = true;
                }
                // Rebuilt so the stroke colour reflects the new touching state.
                rebuildPath();
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeIndex == 9999) {
                    for (PointF p : points) {
                        // Every point is shifted by the finger's movement since the last event,
                        // which moves the whole outline rigidly.
                        p.x += event.getX() - lastTouch.x;
                        p.y += event.getY() - lastTouch.y;
                    }
                    rebuildPath();
                    invalidate();
                    returnValue = true;
                } else if (activeIndex != -1) {
                    points[activeIndex].x += event.getX() - lastTouch.x;
                    points[activeIndex].y += event.getY() - lastTouch.y;
                    rebuildPath();
                    invalidate();
                    returnValue = true;
                }
                // Updated on every move, even when nothing is selected, so deltas are always
                // measured from the previous event.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Releasing clears the selection and the orange highlight.
                activeIndex = -1;
                touching = false;
                rebuildPath();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return returnValue;
    }

    /**
     * Hit-tests a square with a half-side of 90*appScale around each point. Because the loop keeps
     * going, a later point wins when squares overlap. With appScale 1 and point 0 at (296,960), a
     * touch at (380,1000) selects it.
     */
    private void selectPoint(int x, int y) {
        activeIndex = -1;
        RectF r;
        for (int i = 0; i < points.length; i++) {
            PointF p = points[i];
            r = new RectF(p.x - (90 * AppSettings.appScale), p.y - (90 * AppSettings.appScale), p.x + (90 * AppSettings.appScale), p.y + (90 * AppSettings.appScale));
            if (r.contains(x, y, x + 1, y + 1)) {
                activeIndex = i;

            }
        }
    }

    /**
     * Each point gets a translucent black disc of radius 60*appScale and a white dot of radius
     * 18*appScale with a 3-pixel black outline; the second paint is reused for the dot and its
     * outline.
     */
    private void drawHandles(Canvas canvas) {
        RectF b;
        Paint p;

        for (final PointF pC : points) {
            p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.BLACK);
            p.setAlpha(60);
            b = new RectF(pC.x - (60 * AppSettings.appScale), pC.y - (60 * AppSettings.appScale), pC.x + (60 * AppSettings.appScale), pC.y + (60 * AppSettings.appScale));
            canvas.drawOval(b, p);
            p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.WHITE);
            b = new RectF(pC.x - (18 * AppSettings.appScale), pC.y - (18 * AppSettings.appScale), pC.x + (18 * AppSettings.appScale), pC.y + (18 * AppSettings.appScale));
            canvas.drawOval(b, p);
            p.setColor(Color.BLACK);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3);
            b = new RectF(pC.x - (18 * AppSettings.appScale), pC.y - (18 * AppSettings.appScale), pC.x + (18 * AppSettings.appScale), pC.y + (18 * AppSettings.appScale));
            canvas.drawOval(b, p);
        }
    }
}
