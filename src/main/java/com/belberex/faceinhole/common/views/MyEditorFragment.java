package com.belberex.faceinhole.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.UploadInterface;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.custom.FaceShapePath;
import com.belberex.faceinhole.common.custom.SquareShapePath;
import com.belberex.faceinhole.common.custom.TouchDraw;
import com.belberex.faceinhole.common.model.MyFaceInfo;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class MyEditorFragment
        extends Fragment
        implements FragmentInterface, UploadInterface, TouchDraw.TouchDrawInterface, StillImageTask.StillImageInterface {

    /**
     * Host callbacks for navigation, upload and reload; set in newInstance and onAttach and
     * cleared in onDetach, so every use below checks it for null.
     */
    private MainInterface mainListener;

    //layout views
    private LinearLayout topBar;
    private LinearLayout sourceBar;
    private LinearLayout toolsBar;

    private LinearLayout panelSource;
    private FrameLayout panelEditor;
    private TouchDraw drawView;

    private ImageButton btRestore;
    private ImageButton btErase;
    private ImageButton btMove;
    private ImageButton btSquare;
    private ImageButton btCircle;

    private ImageButton btHome;
    private ImageButton btBack;
    private ImageButton btDone;

    //auxiliary objects
    private final int circleMode = 1;
    /**
     * circleMode and squareMode are the two values that toolMode and selectShape compare against.
     */
    private final int squareMode = 2;
    private TouchImage studioImage;
    private FaceShapePath facePath;
    private SquareShapePath squarePath;

    /**
     * Working copy of the photo that collects each committed hole; SaveScenarioTask draws
     * resultBitmap back into it after every hole.
     */
    private Bitmap sourceBitmap;
    /**
     * The bitmap shown in studioImage, rebuilt from sourceBitmap plus the current hole mask after
     * each brush stroke.
     */
    private Bitmap resultBitmap;
    /**
     * Mask of the hole being painted with the brushes, in image pixels; opaque pixels become holes
     * in resultBitmap.
     */
    private Bitmap holeBitmap;
    /**
     * Kept in step with holeBitmap by onTouchDrawUp and drawn onto resultBitmap when a brush hole
     * is committed.
     */
    private Bitmap eraseBitmap;
    /**
     * Untouched copy of the picked photo; its size sets the brush preview map and it is written as
     * the scenario source file.
     */
    private Bitmap baseBitmap;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; the slide and fade runnables go through it.
     */
    private Handler handler = new Handler();

    /**
     * Every resource id lookup, alert and task below goes through this reference, so it must be
     * set before onCreateView.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Bounding rects of the hole maps, filled by the save loop and consumed by createThumbnail and
     * addMyScenarioRects.
     */
    private ArrayList<Rect> maskRects = new ArrayList<>();
    /**
     * One preview map per committed hole, in commit order; index i is written as hole i + 1 when
     * saving.
     */
    private ArrayList<Bitmap> holeBitmaps = new ArrayList<Bitmap>();

    /**
     * Seed for every saved file name and the scenario id; generated once per onActivityCreated.
     */
    private String scenarioId;
    /**
     * Number of the hole being edited; starts at 1, grows after each successful add-hole commit
     * and is stored as the scenario's hole count.
     */
    private int holeCount = 1;
    //editMode: 1 = hole shape, 2 = brush; toolMode: 1 = circle, 2 = square; brushMode: 1 = erase, 2 = restore
    private int editMode = 2;
    private int toolMode = 1;

    /**
     * Only read by updateToolSelection; the brush behaviour itself follows drawView.isPaint, set
     * alongside it.
     */
    private int brushMode = 1;
    /**
     * Starts true, so the move button is selected and no overlay intercepts touches until a tool
     * is picked.
     */
    private boolean moveMode = true;
    /**
     * Set by a finished brush stroke and cleared by the shape listeners and by SaveScenarioTask;
     * in brush mode it gates add-hole and done.
     */
    private boolean hasChanges = false;

    /**
     * Target file for the camera capture, kept here so onActivityResult can hand its URI to
     * StillImageTask.
     */
    private MyFile cameraFile;
    /**
     * Size shared by studioImage and the three overlays, so a pixel in drawView lines up with the
     * same pixel in studioImage.
     */
    private Point containerSize;

    public MyEditorFragment() {
        // Required empty public constructor
    }

    /**
     * Fails fast with RuntimeException when the host activity does not implement MainInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainInterface) {
            mainListener = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Dropping the listener here is why every click and task callback checks mainListener for
     * null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainListener = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mainL MainInterface.
     * @return A new instance of fragment MyEditorFragment.
     */
    public static MyEditorFragment newInstance(MainInterface mainL, Activity activity) {
        // activityRef is set only here and onCreateView resolves every id through it, so an
        // instance made with the plain constructor throws NullPointerException when its view is
        // built.
        MyEditorFragment fragment = new MyEditorFragment();
        fragment.mainListener = mainL;
        fragment.activityRef = new WeakReference<>(activity);
        return fragment;
    }

    /**
     * Runs after onCreateView, so the bars and overlays it touches already exist; the slide-ins
     * are posted to run on a later looper pass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler.post(slideInTopBar);
        handler.post(slideInSourceBar);

        // Hash of the current millisecond time plus a fixed suffix, giving each editor session a
        // distinct id for its files.
        scenarioId = AppUtils.md5(new Date().getTime() + "mynewcreation");

        // All three overlays start hidden, matching the initial moveMode so touches go to
        // studioImage for panning.
        facePath.setVisibility(View.GONE);
        squarePath.setVisibility(View.GONE);
        drawView.setVisibility(View.GONE);

        updateToolSelection();
    }

    @Override
    public void updateUISize() {

    }

    /**
     * Builds the layout by name through AppUtils and sizes every panel, overlay and button from
     * AppSettings, so the screen scales with the device values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(AppUtils.getIDLayout("my_editor_fragment", activityRef.get()), container, false);
        // A click listener makes the root clickable, so taps on empty areas are consumed here
        // instead of reaching views behind the fragment.
        v.setOnClickListener(AppSettings.emptyClick);

        topBar = (LinearLayout) v.findViewById(AppUtils.getID("topBar", activityRef.get()));
        toolsBar = (LinearLayout) v.findViewById(AppUtils.getID("toolsBar", activityRef.get()));
        FrameLayout bottomBar = (FrameLayout) v.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        sourceBar = (LinearLayout) v.findViewById(AppUtils.getID("sourceBar", activityRef.get()));
        panelSource = (LinearLayout) v.findViewById(AppUtils.getID("panelSource", activityRef.get()));
        panelEditor = (FrameLayout) v.findViewById(AppUtils.getID("panelEditor", activityRef.get()));
        FrameLayout contentView = (FrameLayout) v.findViewById(AppUtils.getID("content", activityRef.get()));

        facePath = (FaceShapePath) v.findViewById(AppUtils.getID("face_path", activityRef.get()));

        drawView = (TouchDraw) v.findViewById(AppUtils.getID("drawView", activityRef.get()));
        // Brush strokes report back through onTouchDrawUp on this fragment.
        drawView.listener = this;

        squarePath = (SquareShapePath) v.findViewById(AppUtils.getID("square_path", activityRef.get()));

        studioImage = (TouchImage) v.findViewById(AppUtils.getID("studioImage", activityRef.get()));
        studioImage.useRotate = false;
        studioImage.fillViewport = true;

        ViewGroup.LayoutParams lParams;

        //button size
        int size = (int) (0.7d * AppSettings.barsHeight);

        //brushes
        drawView.setBrushes(BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("brush_black", activityRef.get())),
                BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("brush_white", activityRef.get())));

        //info source panel
        lParams = panelSource.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, AppSettings.appScale * 1100, -1.0F, -1.0F, -1.0F, -1.0F);

        //studio size
        lParams = studioImage.getLayoutParams();
        AppUtils.setLayoutParams(lParams, AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1.0F, -1.0F, -1.0F, -1.0F);

        //frame path size
        lParams = facePath.getLayoutParams();
        AppUtils.setLayoutParams(lParams, AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1.0F, -1.0F, -1.0F, -1.0F);

        //square path size
        lParams = squarePath.getLayoutParams();
        AppUtils.setLayoutParams(lParams, AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1.0F, -1.0F, -1.0F, -1.0F);

        //draw view
        lParams = drawView.getLayoutParams();
        AppUtils.setLayoutParams(lParams, AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1.0F, -1.0F, -1.0F, -1.0F);
        // The editing area is screen width by content height minus the top and bottom bars, e.g.
        // 1080 by 1920 − 2·160 = 1600 px.
        containerSize = new Point(AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2);
        studioImage.setViewSize(containerSize);
        facePath.setContainerSize(containerSize);
        squarePath.setContainerSize(containerSize);

        //top bar
        lParams = topBar.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, AppSettings.barsHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        //tools bar
        lParams = toolsBar.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, AppSettings.barsHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        //bottom bar
        lParams = bottomBar.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, AppSettings.barsHeight, -1.0F, -1.0F, -1.0F, -1.0F);


        //fonts top
        TextView txt;
        txt = (TextView) v.findViewById(AppUtils.getID("title", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 68 * AppSettings.appScale);

        //content
        ViewGroup.LayoutParams lp = contentView.getLayoutParams();
        AppUtils.setLayoutParams(lp, -1.0F, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1.0F, -1.0F, -1.0F, -1.0F);
        // Shifts the content below the top bar; with the height above it fills the gap between the
        // two bars.
        contentView.setY(AppSettings.barsHeight);

        //icon
        ImageView image = (ImageView) v.findViewById(AppUtils.getID("iconCreate", activityRef.get()));
        ViewGroup.LayoutParams lpIcon = image.getLayoutParams();
        float iconSize = 540 * AppSettings.appScale;
        AppUtils.setLayoutParams(lpIcon, iconSize, iconSize, -1.0F, -1.0F, -1.0F, -1.0F);

        //info textos
        txt = (TextView) v.findViewById(AppUtils.getID("createInfo0", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontBold, 80 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("createInfo1", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 50 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("createInfo2", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 50 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("createInfo3", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 50 * AppSettings.appScale);

        //top itens

        //close
        btHome = (ImageButton) v.findViewById(AppUtils.getID("btHome", activityRef.get()));
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainListener != null) {
                    mainListener.onFragmentBack();
                }
            }
        });
        // Each button is size by size, 70% of barsHeight, e.g. 112 px for a 160 px bar.
        lParams = btHome.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //back
        btBack = (ImageButton) v.findViewById(AppUtils.getID("btBack", activityRef.get()));
        btBack.setOnClickListener(backListener);
        lParams = btBack.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //done
        btDone = (ImageButton) v.findViewById(AppUtils.getID("btDone", activityRef.get()));
        btDone.setOnClickListener(doneListener);
        lParams = btDone.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //library
        ImageButton btLib = (ImageButton) v.findViewById(AppUtils.getID("btLib", activityRef.get()));
        btLib.setOnClickListener(libraryListener);
        lParams = btLib.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //camera
        ImageButton btCam = (ImageButton) v.findViewById(AppUtils.getID("btCam", activityRef.get()));
        btCam.setOnClickListener(cameraListener);
        lParams = btCam.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        txt = (TextView) v.findViewById(AppUtils.getID("btLibTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btCamTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);

        //tools

        //add
        ImageButton btAdd = (ImageButton) v.findViewById(AppUtils.getID("btAddHole", activityRef.get()));
        btAdd.setOnClickListener(addHoleListener);
        lParams = btAdd.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        btCircle = (ImageButton) v.findViewById(AppUtils.getID("btCircle", activityRef.get()));
        btCircle.setOnClickListener(circleListener);
        lParams = btCircle.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //slots 1
        View rl = v.findViewById(AppUtils.getID("slots1", activityRef.get()));
        RelativeLayout.LayoutParams rLp = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        // Half a button width on each side of the first slot row.
        rLp.setMarginStart(size / 2);
        rLp.setMarginEnd(size / 2);

        //square
        btSquare = (ImageButton) v.findViewById(AppUtils.getID("btSquare", activityRef.get()));
        btSquare.setOnClickListener(squareListener);
        lParams = btSquare.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //move
        btMove = (ImageButton) v.findViewById(AppUtils.getID("btMove", activityRef.get()));
        btMove.setOnClickListener(moveListener);
        lParams = btMove.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //slots p1
        View vis1 = v.findViewById(AppUtils.getID("slotp1", activityRef.get()));
        lParams = vis1.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, -1.0F, -1.0F, -1.0F, size, size / 2);

        //erase
        btErase = (ImageButton) v.findViewById(AppUtils.getID("btErase", activityRef.get()));
        btErase.setOnClickListener(eraseListener);
        lParams = btErase.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        //slots p2
        View vis2 = v.findViewById(AppUtils.getID("slotp2", activityRef.get()));
        lParams = vis2.getLayoutParams();
        AppUtils.setLayoutParams(lParams, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, size / 2);

        //restore
        btRestore = (ImageButton) v.findViewById(AppUtils.getID("btRestore", activityRef.get()));
        btRestore.setOnClickListener(restoreListener);
        lParams = btRestore.getLayoutParams();
        AppUtils.setLayoutParams(lParams, size, size, -1.0F, -1.0F, -1.0F, -1.0F);

        txt = (TextView) v.findViewById(AppUtils.getID("btAddHoleTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btCircleTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btSquareTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btMoveTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btEraseTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);
        txt = (TextView) v.findViewById(AppUtils.getID("btRestoreTxt", activityRef.get()));
        AppUtils.setTextProperties(txt, AppSettings.fontLight, 26 * AppSettings.appScale);

        return v;
    }

    /**
     * Selects exactly one tool button by priority: move first, then the erase or restore brush
     * when editMode is 2, otherwise the circle or square shape.
     */
    private void updateToolSelection() {
        btRestore.setSelected(false);
        btErase.setSelected(false);
        btMove.setSelected(false);
        btSquare.setSelected(false);
        btCircle.setSelected(false);

        if (moveMode) {
            btMove.setSelected(true);
        } else if (editMode == 2) {
            if (brushMode == 1) {
                btErase.setSelected(true);
            } else {
                btRestore.setSelected(true);
            }
        } else {
            if (toolMode == circleMode) {
                btCircle.setSelected(true);
            } else {
                btSquare.setSelected(true);
            }
        }
    }

    /**
     * In brush mode saving needs a stroke since the last commit; in shape mode the current shape
     * is always committed, so done saves at least one hole map.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (editMode == 2 && !hasChanges) {
                AppUtils.showOKAlert(activityRef.get(),
                        getResources().getString(AppUtils.getIDString("STR_CREATE_NOHOLE_TITLE", activityRef.get())),
                        getResources().getString(AppUtils.getIDString("STR_CREATE_NOHOLE", activityRef.get())), null);
            } else {
                //Check permissions
                if (AppUtils.checkReadWritePermissions(activityRef.get()) == false)
                    return;

                // The overlays are hidden before the task starts, so they are no longer visible or
                // touchable while it runs.
                facePath.setVisibility(View.GONE);
                squarePath.setVisibility(View.GONE);
                drawView.setVisibility(View.GONE);

                // saveMode true makes the task commit the current hole and then write the scenario
                // files and hand off to upload.
                new SaveScenarioTask(activityRef.get(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holeCount);
            }
        }
    };

    /**
     * Returns to the source panel; the hole maps and counter are reset so a newly picked photo
     * starts from hole 1.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //return to default mode
            handler.post(showHomeButtons);
            handler.post(slideOutToolsBar);
            panelSource.setVisibility(View.VISIBLE);
            panelEditor.setVisibility(View.GONE);
            // the holes belong to the photo being left
            holeBitmaps.clear();
            holeCount = 1;

            //destroy
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                // The recycled bitmap is not used again because onStillImageProcessed creates a
                // new resultBitmap for the next photo.
                resultBitmap.recycle();
            }
        }
    };

    /**
     * Commits the current hole without saving; in brush mode with no stroke since the last commit
     * the tap does nothing.
     */
    private View.OnClickListener addHoleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (editMode == 1 || (editMode == 2 && hasChanges)) {
                //Check permissions
                if (AppUtils.checkReadWritePermissions(activityRef.get()) == false)
                    return;

                new SaveScenarioTask(activityRef.get(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holeCount);
            }
        }
    };

    /**
     * Hides every overlay so touches reach studioImage for panning and zooming; no bitmap is
     * changed.
     */
    private View.OnClickListener moveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveMode = true;
            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            updateToolSelection();
        }
    };

    /**
     * Erase brush: isPaint false makes onTouchDrawUp add strokes to the hole mask.
     */
    private View.OnClickListener eraseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveMode = false;
            editMode = 2;
            brushMode = 1;
            drawView.isPaint = false;
            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            updateToolSelection();
        }
    };

    /**
     * Restore brush: isPaint true makes onTouchDrawUp cut strokes out of the hole mask with
     * DST_OUT.
     */
    private View.OnClickListener restoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveMode = false;
            editMode = 2;
            drawView.isPaint = true;
            brushMode = 2;
            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            updateToolSelection();
        }
    };

    /**
     * Switching to a shape drops any uncommitted brush work: result is repainted from
     * sourceBitmap, both masks are cleared and hasChanges is reset.
     */
    private View.OnClickListener squareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //reset result bitmap and clear hole and erase bitmaps
            Canvas ca = new Canvas(resultBitmap);
            // Drawn with SRC_OVER, so pixels made transparent by uncommitted brush strokes are
            // filled again from sourceBitmap, which still holds earlier committed holes.
            ca.drawBitmap(sourceBitmap, 0, 0, new Paint());

            Canvas ca1 = new Canvas(holeBitmap);
            ca1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Canvas ca2 = new Canvas(eraseBitmap);
            ca2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            moveMode = false;
            editMode = 1;
            toolMode = squareMode;
            drawView.setVisibility(View.GONE);
            updateToolSelection();
            selectShape(squareMode);
            hasChanges = false;
        }
    };

    /**
     * Same reset as the square listener, then shows the circle overlay.
     */
    private View.OnClickListener circleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //reset result bitmap and clear hole and erase bitmaps
            Canvas ca = new Canvas(resultBitmap);
            ca.drawBitmap(sourceBitmap, 0, 0, new Paint());

            Canvas ca1 = new Canvas(holeBitmap);
            ca1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Canvas ca2 = new Canvas(eraseBitmap);
            ca2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            moveMode = false;
            editMode = 1;
            toolMode = circleMode;
            drawView.setVisibility(View.GONE);
            updateToolSelection();
            selectShape(circleMode);
            hasChanges = false;
        }
    };

    /**
     * Request code 2 is handled by onActivityResult as a library pick.
     */
    private View.OnClickListener libraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.goPickImageFromLibrary(activityRef.get(), 2, MyEditorFragment.this);
        }
    };

    /**
     * Request code 1 is handled by onActivityResult as a camera capture; without a target file an
     * alert is shown and the camera is not opened.
     */
    private View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //Check permissions
            if (AppUtils.checkReadWritePermissions(activityRef.get()) == false)
                return;

            cameraFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
            if (cameraFile == null) {
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),
                        getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_CAMERA", activityRef.get())), null);
            } else {
                AppUtils.goPickImageFromCamera(activityRef.get(), cameraFile, 1, MyEditorFragment.this);
            }
        }
    };

    /**
     * Fades home in and back and done out; done and back are set to GONE at the end so the
     * invisible buttons stop taking taps.
     */
    private Runnable showHomeButtons = new Runnable() {
        @Override
        public void run() {
            btHome.setAlpha(0);
            btHome.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(btHome, "alpha", 0, 1, 300, null, null);
            AppUtils.playAnimatorFloat(btDone, "alpha", 1, 0, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btDone.setVisibility(View.GONE);
                }
            });

            AppUtils.playAnimatorFloat(btBack, "alpha", 1, 0, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btBack.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Reverse of showHomeButtons, used once a photo is loaded so the editor shows back and done
     * instead of home.
     */
    private Runnable showEditorButtons = new Runnable() {
        @Override
        public void run() {
            btDone.setAlpha(0);
            btDone.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(btDone, "alpha", 0, 1, 300, null, null);

            btBack.setAlpha(0);
            btBack.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(btBack, "alpha", 0, 1, 300, null, null);
            AppUtils.playAnimatorFloat(btHome, "alpha", 1, 0, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    btHome.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Places the source bar one bar height below its slot and animates it up to 0 over 300 ms.
     */
    private Runnable slideInSourceBar = new Runnable() {
        @Override
        public void run() {
            sourceBar.setY(AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(sourceBar, "y", sourceBar.getY(), 0, 300, null, null);
        }
    };

    /**
     * Starts one bar height low and animates up to 0, taking 600 ms, twice as long as the other
     * bars.
     */
    private Runnable slideInToolsBar = new Runnable() {
        @Override
        public void run() {
            toolsBar.setY(AppSettings.barsHeight);
            toolsBar.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(toolsBar, "y", toolsBar.getY(), 0, 600, null, null);
        }
    };

    /**
     * Moves the tools bar from 0 down by one bar height without hiding it.
     */
    private Runnable slideOutToolsBar = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(toolsBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    /**
     * Moves the source bar down by one bar height over 300 ms.
     */
    private Runnable slideOutSourceBar = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(sourceBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    /**
     * Places the top bar one bar height above its slot and animates it down to 0.
     */
    private Runnable slideInTopBar = new Runnable() {
        @Override
        public void run() {
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);
        }
    };

    /**
     * Resets both shape overlays before showing one, so a newly chosen shape starts in its default
     * position; any value other than 1 or 2 leaves both hidden.
     */
    private void selectShape(int shapeMode) {
        facePath.reset();
        squarePath.reset();
        facePath.setVisibility(View.GONE);
        squarePath.setVisibility(View.GONE);

        if (shapeMode == circleMode) {
            facePath.setVisibility(View.VISIBLE);
        } else if(shapeMode == squareMode) {
            squarePath.setVisibility(View.VISIBLE);
        }

        toolMode = shapeMode;
    }

    /**
     * Only RESULT_OK is handled; in both cases the picked image goes to StillImageTask, which
     * calls back onStillImageProcessed with this fragment as listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // nothing to do if resultCode != OK
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 1: {
                // The camera result carries no data of its own here; the image is read from the
                // file URI prepared in cameraListener.
                new StillImageTask(activityRef.get(), true, containerSize, false, MyEditorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraFile.fileUri);
                break;
            }
            case 2: {
                // A library result without an intent is ignored, leaving the source panel as it
                // was.
                if (imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    new StillImageTask(activityRef.get(), false, containerSize, false, MyEditorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedImage);
                }
                break;
            }
        }
    }

    /**
     * Commits the current hole into the working bitmaps on a pool thread; with saveMode it also
     * writes every file and the scenario record, otherwise it prepares the next hole.
     */
    private class SaveScenarioTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog;
        private boolean saveMode = false;
        private final WeakReference<Context> contextRef;
        private Bitmap previewBitmap;
        private Scenario scenario;
        private File scenariosDir;

        /**
         * Files go under a ".MyScenarios" folder in the app's external files directory, created
         * here if absent.
         */
        SaveScenarioTask(Context context, boolean mode) {
            saveMode = mode;
            contextRef = new WeakReference<>(context);

            //scenarios dir
            scenariosDir = context.getExternalFilesDir(null);
            scenariosDir = new File(scenariosDir, ".MyScenarios");
            if(!scenariosDir.exists()) {
                scenariosDir.mkdir();
            }
        }

        /**
         * The dialog is not cancelable, so the user cannot interact with the editor until
         * showResult dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getResources().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", contextRef.get())));
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Cleared before the commit so a later done or add-hole in brush mode needs a new
            // stroke.
            hasChanges = false;
        }

        /**
         * Reads the studio pan and zoom so overlay and brush pixels can be mapped into image
         * pixels, e.g. scale 2 and pan −200 put view x 0 at image x 100.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                float[] values = new float[9];
                studioImage.matrix.getValues(values);
                float sx = values[Matrix.MSCALE_X];
                float sy = values[Matrix.MSCALE_Y];
                float tx = values[Matrix.MTRANS_X];
                float ty = values[Matrix.MTRANS_Y];

                // Shape commit: the shape overlay is drawn into image space twice, once onto a
                // white preview map and once as the hole only onto resultBitmap.
                if(editMode == 1) {
                    //recolher a info da missão
                    if(toolMode == circleMode) {
                        Matrix mm = facePath.getImageMatrix();
                        mm.getValues(values);
                        // Scales the shape by its own scale over the studio scale, e.g. shape 1.5
                        // over studio 2 gives 0.75, so its size is expressed in image pixels; the
                        // matrix is read again afterwards.
                        facePath.zoom(values[Matrix.MSCALE_X] / sx, values[Matrix.MSCALE_Y] / sy);
                        mm.getValues(values);
                    } else {
                        Matrix mm = squarePath.getImageMatrix();
                        mm.getValues(values);
                        squarePath.zoom(values[Matrix.MSCALE_X] / sx, values[Matrix.MSCALE_Y] / sy);
                        mm.getValues(values);
                    }

                    //bitmaps da missão
                    previewBitmap = Bitmap.createBitmap(resultBitmap.getWidth(), resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    //preview
                    Canvas c = new Canvas(previewBitmap);
                    c.drawColor(Color.WHITE);
                    // Moves the canvas by the studio pan divided by studio scale, times the
                    // shape's new scale, e.g. pan −200 at scale 2 with shape scale 1 gives +100.
                    c.translate(values[Matrix.MSCALE_X]*-tx / sx, values[Matrix.MSCALE_Y]*-ty / sy);
                    if(toolMode == circleMode) {
                        facePath.draw(c);
                    } else {
                        squarePath.draw(c);
                    }

                    // Stored before resultBitmap is touched; on failure the catch block removes it
                    // again.
                    holeBitmaps.add(previewBitmap);

                    //resultBitmap (buraco no source)
                    c = new Canvas(resultBitmap);
                    c.translate(values[Matrix.MSCALE_X]*-tx / sx, values[Matrix.MSCALE_Y]*-ty / sy);
                    // isDrawOnlyHole is set on both overlays and reset after the draw so later
                    // screen draws show the full shape again.
                    facePath.isDrawOnlyHole = true;
                    squarePath.isDrawOnlyHole = true;
                    if(toolMode == circleMode) {
                        facePath.draw(c);
                    } else {
                        squarePath.draw(c);
                    }

                    facePath.isDrawOnlyHole = false;
                    squarePath.isDrawOnlyHole = false;

                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                    p.setAntiAlias(true);
                    Canvas c1 = new Canvas(sourceBitmap);
                    // Copies the holed result into sourceBitmap so the next hole starts from an
                    // image that already has this one.
                    c1.drawBitmap(resultBitmap, 0, 0, p);
                } else {
                    //bitmaps da missão
                    Paint p = new Paint();
                    p.setAntiAlias(true);
                    // DST_OUT keeps the white only where the mask is transparent, so the preview
                    // becomes white with a transparent hole.
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                    previewBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    //preview
                    Canvas c = new Canvas(previewBitmap);
                    c.drawColor(Color.WHITE);
                    // The brush preview map has the size of baseBitmap, which equals every working
                    // bitmap.
                    c.drawBitmap(holeBitmap, 0, 0, p);

                    holeBitmaps.add(previewBitmap);

                    //resultBitmap (buraco no source)
                    Paint p1 = new Paint(Paint.FILTER_BITMAP_FLAG);
                    p1.setAntiAlias(true);
                    Canvas c1 = new Canvas(resultBitmap);
                    c1.drawBitmap(sourceBitmap, 0, 0, p1);
                    // resultBitmap is repainted from sourceBitmap with eraseBitmap on top and then
                    // copied back into sourceBitmap, carrying this commit into later holes.
                    c1.drawBitmap(eraseBitmap, 0, 0, p1);

                    Canvas c2 = new Canvas(sourceBitmap);
                    c2.drawBitmap(resultBitmap, 0, 0, p1);
                }

                //clear
                Canvas c3 = new Canvas(holeBitmap);
                // MULTIPLY with a transparent colour zeroes every pixel, emptying both masks for
                // the next hole.
                c3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

                Canvas c4 = new Canvas(eraseBitmap);
                c4.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

                // Save path: hole maps, then the untouched photo, then the thumbnail, then the
                // scenario record; any failure jumps to the catch block.
                if (saveMode) {
                    //gravando os mapas
                    for (int i = 0; i < holeBitmaps.size(); i++) {
                        Bitmap bm = holeBitmaps.get(i);
                        //rects
                        Rect r = ScenariosManager.sharedInstance(activityRef.get()).getMaskRect(bm);
                        maskRects.add(r);

                        // Hole i is named by the hash of the scenario id plus "_" and i + 1, so
                        // the first map uses suffix _1.
                        File mapFile = new File(scenariosDir, AppUtils.md5(scenarioId + "_" + (i + 1)));
                        FileOutputStream fos = new FileOutputStream(mapFile);
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                    }

                    //gravando a source
                    File sourceFile = new File(scenariosDir, AppUtils.md5(scenarioId));
                    FileOutputStream fos = new FileOutputStream(sourceFile);
                    baseBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    //gravando o thumbnail
                    File thumbFile = new File(scenariosDir, AppUtils.md5(scenarioId + "_thumb"));
                    fos = new FileOutputStream(thumbFile);
                    // Needs maskRects filled by the loop above; createThumbnail reads its last
                    // entry.
                    createThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    //gravando o cenário
                    scenario = new Scenario();
                    scenario.scenarioId = scenarioId;
                    scenario.holes = holeCount;
                    scenario.dateCreate = System.currentTimeMillis();

                    ScenariosManager.sharedInstance(contextRef.get()).createMyScenario(scenario);
                    ScenariosManager.sharedInstance(contextRef.get()).addMyScenarioRects(scenario.scenarioId, maskRects);
                } else {
                    // Not saving: re-centres the studio image for the next hole; the counter and
                    // shape reset happen in showResult.
                    studioImage.centerFillViewPort();
                }

            } catch (Exception e) {
                e.printStackTrace();

                // On failure, the preview bitmap is taken out of the hole maps and released, the
                // rects of this save are dropped, and false goes to showResult for the error alert.
                holeBitmaps.remove(previewBitmap);
                maskRects.clear();
                if (previewBitmap != null && !previewBitmap.isRecycled()) {
                    previewBitmap.recycle();
                    previewBitmap = null;
                }

                return false;
            }

            return true;
        }

        /**
         * Crops sourceBitmap around the last hole's rect into a 290 by 200 thumbnail, scaled so
         * the width fits or, if that leaves the height short, so the height fits.
         */
        private Bitmap createThumbnail() {
            Bitmap bmThumb = Bitmap.createBitmap(216+74, 200, Bitmap.Config.ARGB_8888);
            // The last rect belongs to the most recent hole; the save loop adds one for each hole
            // map, so the list is not empty here.
            Rect maxRect = maskRects.get(maskRects.size() - 1);
            // Width-fit scale, e.g. 290 / 1000 = 0.29 for a 1000 px wide image.
            float scale = (float) bmThumb.getWidth()/resultBitmap.getWidth();

            //analisar se ultrapassa
            int xo = maxRect.left - 80;

            // With 1000 by 800 the height scales to 232, at least 200, so 0.29 stays; for 1000 by
            // 500 it would be 145, so the scale becomes 200 / 500 = 0.4.
            if (resultBitmap.getHeight()*scale < bmThumb.getHeight()) {
                scale = (float) bmThumb.getHeight()/resultBitmap.getHeight();
            }

            if (xo < 0) {
                xo = 0;
            }

            // Keeps the crop inside the image: at scale 0.29 the crop is 1000 px wide, so any
            // positive origin overruns and the origin is pulled back to 0.
            if (xo+bmThumb.getWidth()/scale > resultBitmap.getWidth()) {
                xo = (int) (resultBitmap.getWidth()-bmThumb.getWidth()/scale);
            }

            int yo = maxRect.top - 80;
            if (yo < 0) {
                yo = 0;
            }

            if (yo + bmThumb.getHeight() / scale > resultBitmap.getHeight()) {
                yo = (int) (resultBitmap.getHeight() - bmThumb.getHeight() / scale);
            }

            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setAntiAlias(true);
            Canvas c = new Canvas(bmThumb);
            // Crop of 290/scale by 200/scale image pixels starting 80 px left of and above the
            // hole, clamped to the image, e.g. (0, 0, 1000, 689) for the 1000 by 800 case.
            Rect src = new Rect(xo, yo, (int) (xo + bmThumb.getWidth() / scale), (int) (yo + bmThumb.getHeight() / scale));
            Rect dst = new Rect(0, 0, bmThumb.getWidth(), bmThumb.getHeight());
            // Drawn from sourceBitmap, which after the commit shows the holes.
            c.drawBitmap(sourceBitmap, src, dst, p);

            return bmThumb;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * Dismisses the dialog in every branch where the context is still alive; if it is gone
         * nothing is shown or changed.
         */
        protected void showResult(Boolean result) {
            if (contextRef.get() != null && result == true) {
                if (saveMode == false) {
                    //para preparar o próximo buraco reset a este estado
                    facePath.reset();
                    squarePath.reset();
                    // Only a successful add-hole commit advances the counter, so a failed commit
                    // keeps the same hole number.
                    holeCount++;
                    progressDialog.dismiss();
                    progressDialog = null;
                    //forçar o redraw das views
                    studioImage.invalidate();
                    facePath.invalidate();
                    squarePath.invalidate();
                } else {
                    progressDialog.dismiss();
                    progressDialog = null;
                    //seguir para a fase de preparação do upload, etc... que passa para outro fragm
                    if (mainListener != null) {
                        // Upload hands back to this fragment through uploadComplete; the host is
                        // also asked to reload.
                        mainListener.doUpload(scenario, MyEditorFragment.this);
                        mainListener.requestReload();
                    }
                }
            } else if (contextRef.get() != null) {
                progressDialog.dismiss();
                progressDialog = null;
                //exibir a informação que houve um erro
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),
                        getResources().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO_ERROR", activityRef.get())), null);
            }
        }
    }

    /**
     * Returning false leaves back handling to the host.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public void reloadPurchaseStatus() {

    }

    /**
     * Called when a brush stroke ends: copies the stroke into both masks in image pixels, then
     * rebuilds resultBitmap as sourceBitmap with the hole mask cut out.
     */
    @Override
    public void onTouchDrawUp(PointF p) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        Paint defPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        defPaint.setAntiAlias(true);
        Paint clearPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        float[] values = new float[9];
        studioImage.matrix.getValues(values);
        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];
        // Negated pan, so with pan −200 and scale 2 the stroke bitmap lands at image x 100.
        float mx = values[Matrix.MTRANS_X] * -1.0f;
        float my = values[Matrix.MTRANS_Y] * -1.0f;

        Canvas cc = new Canvas(holeBitmap);
        Canvas cc1 = new Canvas(eraseBitmap);

        // Shrinks the stroke bitmap by the studio scale, e.g. 1080 wide at scale 2 becomes 540,
        // matching image pixels.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(drawView.bitmapInvert, (int) (drawView.bitmapInvert.getWidth() / sx), (int) (drawView.bitmapInvert.getHeight() / sy), true);
        // Erase draws the stroke into both masks; restore uses DST_OUT to remove it from both, so
        // the masks always change together.
        if (drawView.isPaint == false) {
            cc.drawBitmap(finalBitmap, mx / sx, my / sy, defPaint);
            cc1.drawBitmap(finalBitmap, mx / sx, my / sy, defPaint);
        } else {
            cc.drawBitmap(finalBitmap, mx / sx, my / sy, clearPaint);
            cc1.drawBitmap(finalBitmap, mx / sx, my / sy, clearPaint);
        }

        // Cleared before drawing so holes removed by restore show the source again instead of
        // staying transparent.
        Canvas c = new Canvas(resultBitmap);
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        c.drawBitmap(sourceBitmap, 0, 0, paint);

        paint.setXfermode(clear);
        // DST_OUT removes the photo wherever holeBitmap is opaque, showing the hole on screen.
        c.drawBitmap(holeBitmap, 0, 0, paint);
        paint.setXfermode(null);

        // The stroke is cleared from drawView once it is copied, so the next stroke starts empty.
        drawView.clear();
        drawView.invalidate();
        // Marks uncommitted brush work, which enables add-hole and done in brush mode.
        hasChanges = true;
    }

    /**
     * Goes back to the host on any outcome; the result flag is not checked.
     */
    @Override
    public void uploadComplete(Scenario scenario, boolean result) {
        if(mainListener != null) {
            mainListener.onFragmentBack();
        }
    }

    /**
     * A null bitmap leaves the editor as it is; otherwise the photo becomes the new editing state.
     */
    @Override
    public void onStillImageProcessed(Bitmap bitmap, MyFaceInfo faceinfo) {
        if(bitmap != null) {
            //create the working bitmaps from the processed image
            holeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            eraseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas c1 = new Canvas(holeBitmap);
            c1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Canvas c2 = new Canvas(eraseBitmap);
            c2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAntiAlias(true);

            resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c3 = new Canvas(resultBitmap);
            c3.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c3.drawBitmap(bitmap, 0, 0, paint);

            // sourceBitmap, resultBitmap and baseBitmap start as equal copies; only sourceBitmap
            // and resultBitmap are later changed.
            sourceBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(sourceBitmap);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.drawBitmap(bitmap, 0, 0, paint);

            baseBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c4 = new Canvas(baseBitmap);
            c4.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c4.drawBitmap(bitmap, 0, 0, paint);

            // studioImage shows resultBitmap itself, so later draws into it appear after
            // invalidate.
            studioImage.setImageBitmap(resultBitmap);
            studioImage.reset();

            //scale so the image fills the container
            float scale;
            // Landscape or square fits the height, portrait fits the width, e.g. 2000 by 1500 in a
            // 1080 by 1600 area gives 1600 / 1500 ≈ 1.07, making it about 2133 px wide and filling
            // the area.
            if (bitmap.getWidth() >= bitmap.getHeight()) {
                scale = (float)containerSize.y/(float)bitmap.getHeight();
            } else {
                scale = (float)containerSize.x/(float)bitmap.getWidth();
            }

            studioImage.zoom(scale);

            studioImage.centerImage();

            // Switches from the source panel to the editor and brings in the tools bar and editor
            // buttons on later looper passes.
            panelSource.setVisibility(View.GONE);
            panelEditor.setVisibility(View.VISIBLE);
            handler.post(slideInToolsBar);

            //buttons
            handler.post(showEditorButtons);
        }
    }
}
