/*
 * Image view that the user can drag, pinch-zoom and rotate with one or two fingers, with all
 * geometry held in a single Matrix applied through the MATRIX scale type. Touch events record a
 * snapshot of the matrix when a gesture starts and rebuild it from that snapshot on each move, so
 * changes do not compound. Public helpers pan, zoom, flip, centre and fit the image to a viewport
 * size given by the caller, and can clamp the image so it covers that viewport. Separate setters
 * replace one colour filter for brightness, contrast, saturation or hue, and an optional clip
 * rectangle limits drawing.
 */
package com.belberex.faceinhole.common.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.belberex.utils.MyLog;

public class TouchImage extends ImageView implements OnTouchListener {
    /**
     * Stays (0,0) until setViewSize is called; the fit, clamp and centre methods use this size,
     * not the view's measured size.
     */
    private Point viewSize = new Point();

    public Matrix matrix = new Matrix();
    /**
     * Copy of the matrix taken at the start of a gesture; each move event starts again from it.
     */
    Matrix savedMatrix = new Matrix();

    /**
     * 0 means no gesture in progress, so move events change nothing.
     */
    int touchMode = 0;
    static final int MOVE = 1, ZOOM = 2;

    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float startDistance = 1f;

    /**
     * Non-null only during a two-finger gesture; move events use it as the flag that a rotation
     * start angle was recorded.
     */
    float[] pointerCoords = null;
    float startAngle = 0;
    float rotation = 0;

    public boolean canDrag = true;

    /**
     * When true, releasing a finger calls checkSizeOnViewport so the image is pushed back to cover
     * the viewport.
     */
    public boolean fillViewport = false;

    private float rotationOffset = 0;

    public boolean useRotate = true;

    public TouchImage(Context context) {
        super(context);

        this.setOnTouchListener(this);

        // MATRIX scale type is needed for setImageMatrix to control the drawing.
        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);
    }

    public TouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnTouchListener(this);

        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);
    }

    public TouchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setOnTouchListener(this);

        this.setScaleType(ScaleType.MATRIX);
        matrix.setTranslate(1f, 1f);
        this.setImageMatrix(matrix);

    }

    /**
     * Stores the given matrix itself, so later pans and zooms change the caller's object too.
     */
    public void setMatrix(Matrix m) {
        matrix = m;
        this.setImageMatrix(matrix);
    }

    public void setViewSize(Point viewSize) {
        this.viewSize = viewSize;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With dragging off the method returns false, so the touch is not consumed by this
        // listener.
        if (canDrag){

        // Masking drops the pointer-index bits so second-finger down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot and start point let each move apply the total offset from the
                // touch-down position instead of adding small deltas.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());

                touchMode = MOVE;
                this.pointerCoords = null;
                break;
            // A second finger switches to zoom mode and records the starting finger spacing and
            // angle against a fresh snapshot.
            case MotionEvent.ACTION_POINTER_DOWN:

                startDistance = spacing(event);
                savedMatrix.set(matrix);
                midPoint(midPoint, event);

                touchMode = ZOOM;
                this.pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);

                startAngle = rotationAngle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY()
                            - startPoint.y);
                } else if (touchMode == ZOOM) {
                    // Scaling and rotating need exactly two pointers and a drawable; the drawable
                    // must be a BitmapDrawable or the cast below throws.
                    if (event.getPointerCount() == 2 && getDrawable() != null) {
                        float distance = spacing(event);

                        matrix.set(savedMatrix);

                        float[] matr = new float[9];
                        matrix.getValues(matr);

                        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();

                        // Spacings of 10 px or less are skipped so a near-zero distance does not
                        // give an extreme scale.
                        if (distance > 10f) {
                            // Scale is the ratio to the starting spacing, e.g. 300 px now over 150
                            // px at the start gives 2x, anchored at the first pointer.
                            float scale = distance / startDistance;
                            matrix.postScale(scale, scale, event.getX(), event.getY());
                        }

                        if (useRotate && this.pointerCoords != null) {
                            rotation = rotationAngle(event);
                            // Rotates by the change in finger angle, e.g. start 30° and now 45°
                            // rotates 15° about the image centre.
                            rotateBy(rotation - startAngle);
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the gesture; a remaining finger does nothing until the
            // next touch-down.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                this.pointerCoords = null;


                if (fillViewport) {
                    checkSizeOnViewport();
                }
                if (listener != null) {
                    listener.didStopTouching();
                }

                break;
        }
        // Applies the matrix after every handled event, including rotateBy, which does not apply
        // it itself.
        this.setImageMatrix(matrix);
        return true;
        }
        return false;

    }

    /**
     * Distance between the first two pointers, e.g. offsets 3 and 4 give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, in the range -180 to 180; e.g.
     * dx 10, dy 10 gives 45.
     */
    private float rotationAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);

        return (float) Math.toDegrees(radians);
    }

    /**
     * Holds the most recently set filter; each colour setter replaces it, so only the last
     * adjustment is in effect.
     */
    private ColorMatrixColorFilter colorFilter;

    public ColorMatrixColorFilter getCurrentColorFilter() {
        return colorFilter;
    }

    private RectF clip;

    public void clearClip() {
        clip = null;
    }

    public void setClip(RectF n) {
        clip = n;
    }

    public RectF getClip() {
        return clip;
    }

    /**
     * Integer rect converted to float for onDraw's clipRect.
     */
    public void setClip(Rect n) {
        clip = new RectF(n.left, n.top, n.right, n.bottom);
    }

    /**
     * Scales the image so its height (landscape or square bitmap) or width (portrait) equals the
     * viewport, then moves its translation to zero and centres it. Example: viewport height 800,
     * bitmap height 400, current scale 1 gives a factor of 2, applied about the view centre.
     */
    public void centerFillViewPort() {
        float[] matr = new float[9];
        matrix.getValues(matr);

        float scaleX = matr[Matrix.MSCALE_X];
        float scaleY = matr[Matrix.MSCALE_Y];

        if (getDrawable() == null) return;


        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF max = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(max);

        if (bitmapOrg.getWidth() >= bitmapOrg.getHeight()) {
            float r = ((float) viewSize.y / bitmapOrg.getHeight()) / scaleX;
            zoom(r);
        } else {
            float r = ((float) viewSize.x / bitmapOrg.getWidth()) / scaleY;
            zoom(r);
        }

        matrix.getValues(matr);
        // pan negates its arguments, so passing the current translation moves it back to (0,0),
        // which centerImage needs.
        pan(matr[Matrix.MTRANS_X], matr[Matrix.MTRANS_Y]);

        centerImage();
    }

    /**
     * Enlarges the image if it is smaller than the viewport on its fitting axis, then shifts it so
     * no gap shows at any edge.
     */
    public void checkSizeOnViewport() {
        float[] matr = new float[9];
        matrix.getValues(matr);

        float scaleX = matr[Matrix.MSCALE_X];
        float scaleY = matr[Matrix.MSCALE_Y];

        if (getDrawable() == null) return;

        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF max = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(max);

        if (bitmapOrg.getWidth() >= bitmapOrg.getHeight()) {
            if (max.height() < viewSize.y) {
                float r = ((float) viewSize.y / bitmapOrg.getHeight()) / scaleX;
                zoom(r);
            }
        } else {
            if (max.width() < viewSize.x) {
                float r = ((float) viewSize.x / bitmapOrg.getWidth()) / scaleY;
                zoom(r);
            }
        }


        matrix.getValues(matr);
        float transX = matr[Matrix.MTRANS_X];
        float transY = matr[Matrix.MTRANS_Y];

        MyLog.d("XY: " + transX + "," + transY);

        float offX = 0;
        float offY = 0;

        RectF box = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(box);


        // Example with viewport width 1000 and scaled width 1200: transX 20 gives offX -20, moving
        // the left edge to 0; transX -300 leaves the right edge at 900, so offX is 100.
        if (transX > 0) { // past 0 to left
            offX = -transX;
        } else if (box.width() + transX < viewSize.x) { // past right side
            offX = viewSize.x - (transX + box.width());
        }
        if (transY > 0) { // past 0 to top
            offY = -transY;
        } else if (box.height() + transY < viewSize.y) { // past bottom side
            offY = viewSize.y - (transY + box.height());
        }

        // Negated because pan subtracts, so the image moves by offX and offY.
        pan(-offX, -offY);


    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The clip is in view coordinates and is applied before the image is drawn.
        if (clip != null) {
            canvas.clipRect(clip.left, clip.top, clip.right, clip.bottom);
        }

        super.onDraw(canvas);
    }

    public void setBrightness(int brightness) {
        ColorMatrix cmB = new ColorMatrix();
        float scale = 1f;
        // Adds brightness minus 50 to red, green and blue, so 50 leaves colours unchanged and 70
        // adds 20.
        float translate = (float) (brightness - 50);
        float[] matr = new float[]{scale, 0, 0, 0, translate, 0, scale, 0,
                0, translate, 0, 0, scale, 0, translate, 0, 0, 0, scale,
                0};

        cmB.set(matr);

        colorFilter = new ColorMatrixColorFilter(matr);

        this.setColorFilter(null);
        this.setColorFilter(colorFilter);
    }

    public void setContrast(int coeff) {
        ColorMatrix cmB = new ColorMatrix();
        // Multiplies RGB by coeff/50 with no offset: 50 leaves colours unchanged, 100 doubles
        // them, 0 gives black.
        float scale = coeff * 1f / 50f;

        float[] matr = new float[]{scale, 0, 0, 0, 0,
                0, scale, 0, 0, 0,
                0, 0, scale, 0, 0,
                0, 0, 0, 1f, 0};

        cmB.set(matr);

        colorFilter = new ColorMatrixColorFilter(matr);

        this.setColorFilter(null);
        this.setColorFilter(colorFilter);
    }

    public void setSaturation(int percent) {
        ColorMatrix cm = new ColorMatrix();

        // Maps 0–100 to 0–2 saturation, so 50 is unchanged and 0 gives greyscale.
        float val = percent * 2f / 100f;
        cm.setSaturation(val);

        colorFilter = new ColorMatrixColorFilter(cm);

        this.setColorFilter(null);
        this.setColorFilter(colorFilter);
    }

    public void setColor(int coeff) {
        ColorMatrix cm = new ColorMatrix();
        // Integer arithmetic maps 0–100 to a hue angle clamped to ±180°, e.g. 75 gives 25*360/100
        // = 90.
        float v = cleanValue((coeff - 50) * 360 / 100, 180f);

        float rad = v / 180f * (float) Math.PI;
        float cosVal = (float) Math.cos(rad);
        float sinVal = (float) Math.sin(rad);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        // Hue rotation by the angle above, built from cosine and sine terms weighted by luminance
        // factors for red, green and blue.
        float[] mat = new float[]{lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1f, 0, 0, 0, 0, 0, 1f};
        ColorMatrix nm = new ColorMatrix(mat);
        cm.postConcat(nm);

        colorFilter = new ColorMatrixColorFilter(cm);

        this.setColorFilter(null);
        this.setColorFilter(colorFilter);
    }

    /**
     * Clamps to [-limit, limit], e.g. 200 with limit 180 gives 180.
     */
    public static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }


    public void reset() {
        matrix = new Matrix();
        savedMatrix.set(matrix);
        this.setImageMatrix(matrix);
    }

    public void resetPan() {
        // Panning by the current translation sets it to zero; scale and rotation are kept.
        pan(getPan().x, getPan().y);
    }

    /**
     * Positive values move the image left and up.
     */
    public void pan(float x, float y) {
        matrix.postTranslate(-x, -y);
        this.setImageMatrix(matrix);
    }

    public TouchImageListener listener;

    public interface TouchImageListener {
        public void didStopTouching();
    }

    public PointF getPan() {
        PointF p = new PointF();
        float[] matr = new float[9];
        matrix.getValues(matr);

        p.x = matr[Matrix.MTRANS_X];
        p.y = matr[Matrix.MTRANS_Y];

        return p;
    }



    /**
     * Multiplies the bitmap size by the matrix's scale entries only; requires a BitmapDrawable.
     */
    public PointF getImageSize() {
        float[] matr = new float[9];
        matrix.getValues(matr);

        float scaleX = matr[Matrix.MSCALE_X];
        float scaleY = matr[Matrix.MSCALE_Y];

        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();


        PointF size = new PointF();
        size.x = bitmapOrg.getWidth() * scaleX;
        size.y = bitmapOrg.getHeight() * scaleY;

        return size;
    }

    public void centerImage() {

        RectF img = getImageRect();
        // Adds half the gap between viewport and image to the current position, so the image is
        // centred only if its rect starts at the origin.
        float X = (this.viewSize.x - img.width()) / 2;
        float Y = (this.viewSize.y - img.height()) / 2;
        matrix.postTranslate(X, Y);

        this.setImageMatrix(matrix);
    }

    public void zoom(float factor) {


        // Scales about the centre of the view, not of the image.
        matrix.postScale(factor, factor, this.getWidth() / 2, this.getHeight() / 2);
        this.setImageMatrix(matrix);

    }

    public void zoomanchor(float factor, float anchorX, float anchorY) {


        matrix.postScale(factor, factor, anchorX, anchorY);
        this.setImageMatrix(matrix);

    }

    public void zoomlefttop(float factor) {
        float[] matr = new float[9];
        matrix.getValues(matr);

        float transX = matr[Matrix.MTRANS_X];
        float transY = matr[Matrix.MTRANS_Y];

        // Uses the translation (where the bitmap's origin is mapped) as the anchor, so that point
        // stays fixed.
        matrix.postScale(factor, factor, transX, transY);
        this.setImageMatrix(matrix);

    }

    /**
     * Rotates about the centre of the image's mapped bounding box; the caller must apply the
     * matrix.
     */
    private void rotateBy(float val) {
        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF max = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(max);
        matrix.postRotate(val, max.left + max.width() / 2, max.top + max.height() / 2);
    }

    public RectF getImageRect() {
        RectF r = new RectF(0, 0, 0, 0);
        // An empty rect at the origin when there is no drawable.
        if (getDrawable() == null) return r;
        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();

        r = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(r);

        return r;
    }

    public void zoomcenter(float factor) {
        Bitmap bitmapOrg = ((BitmapDrawable) getDrawable()).getBitmap();
        RectF r = new RectF(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight());
        matrix.mapRect(r);

        matrix.postScale(factor, factor, r.left + r.width() / 2, r.top + r.height() / 2);
        this.setImageMatrix(matrix);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public int getColorTouch(int x, int y) {
        // Coordinates are in view space; points outside the image bounds return 0.
        if (!getImageRect().contains(x, y)) return 0;

        float[] matr = new float[9];
        matrix.getValues(matr);

        int color = 0;
        // Destroying the cache first forces a fresh capture of the current image; destroying it
        // afterwards releases that bitmap.
        this.destroyDrawingCache();

        Bitmap bmp = this.getDrawingCache();

        if (bmp != null) {
            color = bmp.getPixel(x, y);
        }
        this.destroyDrawingCache();

        return color;
    }

    /**
     * Returns the x scale entry, which equals the zoom factor only while no rotation is applied.
     */
    public float getZoom() {
        float[] matr = new float[9];
        matrix.getValues(matr);
        return matr[Matrix.MSCALE_X];
    }

    public void flipH() {

        if (getDrawable() == null) return;

        matrix.postScale(-1, 1);            // Scaling
        // Mirroring about x = 0 puts the image at negative x; shifting by the view width brings it
        // back, e.g. x 100 in a 1000-wide view ends at 900.
        matrix.postTranslate(this.getWidth(), 0);

        this.setImageMatrix(matrix);

    }

    public void flipV() {
        matrix.postScale(1, -1);            // Scaling
        // Same as flipH for the vertical axis, shifting by the view height.
        matrix.postTranslate(0, this.getHeight());

        this.setImageMatrix(matrix);

    }
}
