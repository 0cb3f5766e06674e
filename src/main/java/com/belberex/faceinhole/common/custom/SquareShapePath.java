/*
 * Draws an adjustable four-cornered outline over an image and lets the user reshape it by touch.
 * Four corner points, kept in unscaled view coordinates, are the shared state. reset places them,
 * onTouch moves one corner or all of them, and updatePath rebuilds the Path and paints from them,
 * so updatePath must run after any change before onDraw uses the path. zoom sets a scale that is
 * applied only when the path is built, and it switches drawing to hole mode, where onDraw renders
 * a soft-edged solid shape instead of the shaded outline with round handles.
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

import androidx.appcompat.widget.AppCompatImageView;

import com.belberex.faceinhole.common.AppSettings;

public class SquareShapePath extends AppCompatImageView implements View.OnTouchListener {

    /**
     * Corner points in path order, with the path running 0, 1, 2, 3 and back to 0; reset lays them
     * out clockwise from the top-left.
     */
    private PointF[] handles = new PointF[4];
    /**
     * -1 means no drag is active, 0 to 3 index a corner, and the sentinel set in onTouch moves all
     * corners.
     */
    private int activeHandle = -1;


    /**
     * Used to center the corners in reset and to clip the interior hit test; defaults to the
     * AppSettings screen size read at construction.
     */
    private Point containerSize = new Point(AppSettings.screenWidth, AppSettings.screenHeight);


    public Point getContainerSize() {
        return containerSize;
    }

    /**
     * Does not move the corners; call reset afterwards to recenter them in the new area.
     */
    public void setContainerSize(Point containerSize) {
        this.containerSize = containerSize;
    }


    public SquareShapePath(Context context) {
        super(context);
        setup(context);
    }
    public SquareShapePath(Context context, AttributeSet ats) {
        super(context, ats);
        setup(context);
    }
    public SquareShapePath(Context context, AttributeSet ats, int defaultStyle) {
        super(context, ats, defaultStyle);
        setup(context);
    }

    public boolean isDrawHole = false;
    public boolean isDrawOnlyHole = false;

    /**
     * Field initializers have already run here, so reset sees the default container size and
     * builds the first path that onDraw needs.
     */
    private void setup(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();


        setFocusable(true);
        setOnTouchListener(this);
        reset();
    }

    /**
     * Scales only the drawn path, not the stored corners or their hit boxes. Example: a corner at
     * (200,780) with scaleX 0.5 and scaleY 2 is drawn at (100,1560).
     */
    public void zoom(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        this.isDrawHole = true;

        updatePath();
    }

    private float scaleX = 1;
    private float scaleY = 1;

    @Override
    protected void onDraw(Canvas canvas) {

        if (this.isDrawOnlyHole) {
            canvas.drawPath(path, holePaint);
        }
        else if (this.isDrawHole) {

            // Hole mode stacks strokes that start wide and faint and narrow as alpha rises from 12
            // to 255, building a soft dark edge, then fills the shape opaque black.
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

            paintBold.setStyle(Paint.Style.FILL);
            paintBold.setStrokeWidth(0);
            canvas.drawPath(path, paintBold);
        }
        else {
            // Editing view: a translucent shade over the interior, the outline on top, then the
            // corner handles above both.
            canvas.drawPath(path, shadePaint);
            canvas.drawPath(path, outlinePaint);
            drawHandles(canvas);
        }
    }

    private Path path;
    private Paint shadePaint, outlinePaint;
    private Paint holePaint;
    /**
     * Recreates the path and all three paints, so a change to isDrawHole or isColored shows only
     * after this runs; the final lineTo back to corner 0 closes the outline.
     */
    private void updatePath() {
        path = new Path();
        path.moveTo(handles[0].x * scaleX, handles[0].y * scaleY);
        path.lineTo(handles[1].x * scaleX, handles[1].y * scaleY);
        path.lineTo(handles[2].x * scaleX, handles[2].y * scaleY);
        path.lineTo(handles[3].x * scaleX, handles[3].y* scaleY);
        path.lineTo(handles[0].x * scaleX, handles[0].y * scaleY);

        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);

        // An alpha of 60 out of 255 gives a light shade; in hole mode the paint stays opaque.
        if (!isDrawHole)
            shadePaint.setAlpha(60);

        shadePaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        if (!isColored) {
             outlinePaint.setColor(Color.BLACK);
        }
        else {
            outlinePaint.setColor(Color.parseColor("#FF8000"));
        }
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setStyle(Paint.Style.STROKE);

        holePaint = new Paint();
        holePaint.setColor(Color.WHITE);
        holePaint.setAntiAlias(true);
        holePaint.setStyle(Paint.Style.FILL);
    }



    /**
     * Centers a rectangle of 680 by 360 times appScale and leaves hole mode at unit scale.
     * Example: appScale 1 and a 1080x1920 container give corners (200,780), (880,780), (880,1140),
     * (200,1140); halving uses integer division, so a width of 1081 also centers on 540.
     */
    public void reset() {

        float x = 340 * AppSettings.appScale, y = 180 * AppSettings.appScale;

        handles[0] = new PointF(containerSize.x / 2 - x, containerSize.y / 2 - y);
        handles[1] = new PointF(containerSize.x / 2 + x, containerSize.y / 2 - y);
        handles[2] = new PointF(containerSize.x / 2 + x, containerSize.y / 2 + y);
        handles[3] = new PointF(containerSize.x / 2 - x, containerSize.y / 2 + y);

        this.isDrawHole = false;
        isColored = false;

        scaleX = 1;
        scaleY = 1;

        updatePath();
    }

    /**
     * Set on DOWN and after every MOVE, so each move applies only the step since the previous
     * event.
     */
    private PointF lastTouch = new PointF();
    /**
     * True only while a single corner is held; updatePath uses it to choose an orange outline over
     * a black one.
     */
    private boolean isColored = false;

    /**
     * getAction is compared unmasked, so multi-touch pointer events fall to the default branch.
     * Returning false on DOWN, when neither a corner nor the interior was hit, lets the view
     * handle the event in its own onTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean handled = false;

        final int action = event.getAction();


        final float xpos = event.getX();
        final float ypos = event.getY();

        final int xposint = (int) xpos;
        final int yposint = (int) ypos;
        switch (action) {
            case MotionEvent.ACTION_UP:
                activeHandle = -1;
                isColored = false;
                updatePath();
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                // Corners are tested first, so a touch near a corner drags that corner even if it
                // is also inside the shape.
                selectHandleAt(xposint, yposint);
                if (activeHandle == -1) {
                    // The region is clipped to the container, so path areas outside it never count
                    // as hits; this test uses the scaled path.
                    Region r = new Region();
                    r.setPath(path, new Region(0, 0, containerSize.x, containerSize.y));
                    if (r.contains(xposint, yposint)) {
                        // 9999 marks dragging the whole shape instead of a single corner
                        activeHandle = 9999;
                        handled = true;
                    }
                } else {
                    handled = isColored = true;
                }
                updatePath();
                lastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeHandle == 9999) {
                    // Example: lastTouch (100,100) and a move to (110,95) shift every corner by
                    // (+10,-5).
                    for (PointF handle : handles) {
                        handle.x += event.getX() - lastTouch.x;
                        handle.y += event.getY() - lastTouch.y;
                    }
                    updatePath();
                    invalidate();
                    handled = true;
                } else if (activeHandle != -1) {
                    handles[activeHandle].x += event.getX() - lastTouch.x;
                    handles[activeHandle].y += event.getY() - lastTouch.y;
                    updatePath();
                    invalidate();
                    handled = true;
                }
                lastTouch.set(event.getX(), event.getY());
                break;


            case MotionEvent.ACTION_CANCEL:
                break;

            default:
                /* Do Nothing */
                break;
        }

        return handled;
    }


    /**
     * Each corner has a square hit box 180 times appScale wide. The loop does not stop at a match,
     * so where boxes overlap the highest index wins. Example: with appScale 1, a corner at
     * (200,780) accepts x from 110 to 289 and y from 690 to 869.
     */
    private void selectHandleAt(int x, int y) {
        activeHandle = -1;
        for (int i = 0; i < handles.length; ++i) {
            PointF handle = handles[i];
            RectF r = new RectF(handle.x - 90 * AppSettings.appScale,
                    handle.y - 90 * AppSettings.appScale,
                    handle.x + 90 * AppSettings.appScale,
                    handle.y + 90 * AppSettings.appScale);

            if (r.contains(x, y, x + 1, y + 1)) {
                activeHandle = i;
            }
        }
    }

    /**
     * Each handle is a translucent black disc of radius 60 times appScale under a black-outlined
     * white dot of radius 18 times appScale, drawn at the unscaled corner.
     */
    private void drawHandles(Canvas canvas) {

        for (PointF handle : handles) {
            Paint shadowPaint = new Paint();

            shadowPaint.setAntiAlias(true);
            shadowPaint.setStyle(Paint.Style.FILL);


            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setAlpha(60);
            canvas.drawOval(new RectF(handle.x - 60 * AppSettings.appScale,
                    handle.y - 60 * AppSettings.appScale,
                    handle.x + 60 * AppSettings.appScale,
                    handle.y + 60 * AppSettings.appScale), shadowPaint);

            Paint whitePaint = new Paint();
            whitePaint.setAntiAlias(true);
            whitePaint.setColor(Color.WHITE);
            canvas.drawOval(new RectF( handle.x - 18 * AppSettings.appScale,
                    handle.y - 18 * AppSettings.appScale,
                    handle.x +18 * AppSettings.appScale,
                    handle.y + 18 * AppSettings.appScale), whitePaint);

            whitePaint.setColor(Color.BLACK);
            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setStrokeWidth(3);
            canvas.drawOval(new RectF( handle.x - 18 * AppSettings.appScale,
                    handle.y - 18 * AppSettings.appScale,
                    handle.x +18 * AppSettings.appScale,
                    handle.y + 18 * AppSettings.appScale), whitePaint);
        }
    }






}
