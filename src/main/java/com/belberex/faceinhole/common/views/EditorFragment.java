/*
 * Runs the editor in which the user fills each hole of a scenario picture with a photo, then
 * adjusts, composes, captions and saves the result. onActivityCreated creates one TouchImage and
 * one ImageAdjusts per hole and asks ScenariosManager for the images. scenarioLoaded then builds
 * full-size result, mask and text bitmaps and shows them scaled to the screen. A chosen photo goes
 * through onActivityResult to StillImageTask, and its callback onStillImageProcessed places the
 * face in the current hole. selectHole, composeResult and applyAdjust keep the shared state in
 * step: currentHole (1-based), the per-hole lists and the bitmaps. The bottom bars are shown or
 * hidden by animating their Y between 0 and barsHeight, and that Y is later read back as their
 * state.
 */
package com.belberex.faceinhole.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.core.WSTask;
import com.belberex.faceinhole.common.model.ImageAdjusts;
import com.belberex.faceinhole.common.model.MyFaceInfo;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioImageSet;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Receives scenario download callbacks (scenarioLoaded, scenarioProgress), server events and
 * processed still images, and answers the host's back presses through onBackPressed. holeImages
 * and holeAdjusts are indexed from 0, while imageSet.holesRects and holesMasks are indexed from 1,
 * so lookups use currentHole-1 for the first two and currentHole for the others.
 */
public class EditorFragment extends Fragment implements FragmentInterface, ScenariosManager.ScenariosManagerInterface, WSManager.WSServerListener, StillImageTask.StillImageInterface {

    private LinearLayout topBar;
    private View touchLayer;
    private FrameLayout bottomBar, holesContainer;
    private LinearLayout sourceBar, toolsBar, loadingLayout;
    private ProgressBar progressBar;
    private TextView progressMessage;
    private ImageView spinnerView, toolImage;

    private View invisibleToolsLayer;
    private MainInterface mainListener;
    private Scenario scenario;

    private TextView toolText;
    private SeekBar toolSeekBar;
    private LinearLayout adjustBar;
    private LinearLayout scenarioListContainer;
    private HorizontalScrollView scenarioListScroll;

    private ImageButton favButton;
    private ImageButton trashButton;
    private ImageButton flagButton;
    private ImageButton doneButton;
    private ImageButton nextButton;
    private ImageButton shareButton;
    private ImageButton addTextButton;

    private Canvas resultCanvas, maskCanvas, textCanvas;
    private Bitmap resultBitmap, maskBitmap, textBitmap;
    private Paint maskPaint;
    private PorterDuffXfermode maskXfermode;
    private Point imageSize;

    private int textPanelHeight;
    private View textPanel, textInputScreen;
    private EditText topTextInput, bottomTextInput;
    private WeakReference<Activity> activityRef;

    private ScenarioImageSet imageSet;
    private TouchImage baseImage, textImage;

    /**
     * Tool identifiers, stored as tags on the adjust buttons and compared in toolClickListener and
     * applyAdjust; while selectedTool is noTool, applyAdjust stores no value.
     */
    private final int noTool = 4096;
    private final int brightnessTool = 4098;
    private final int contrastTool = 4099;
    private final int saturationTool = 4100;
    private final int hueTool = 4101;
    private int selectedTool = noTool;
    /**
     * Parallel to holeImages: entry i holds the adjust values of hole i+1, so both lists grow
     * together in onActivityCreated and are read with the same index.
     */
    private ArrayList<ImageAdjusts> holeAdjusts = new ArrayList<>();
    private ArrayList<Scenario> scenarios;

    /**
     * Request codes matched in onActivityResult to tell a library pick from a camera shot.
     */
    private final int libraryRequestCode = 2;
    private final int cameraRequestCode = 1;
    /**
     * Set by the camera click before the camera starts and read in onActivityResult, so it has to
     * stay unchanged across the camera round trip.
     */
    private MyFile cameraFile;

    private ArrayList<TouchImage> holeImages= new ArrayList<>();

    private Handler handler = new Handler();
    /**
     * 1-based number of the hole being edited; it indexes holesRects and holesMasks directly and
     * the hole lists after subtracting one.
     */
    private int currentHole=1;
    private View windowDecorView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Stays 0 until the first layout pass, which only records the height so that no keyboard
     * movement is inferred from it.
     */
    private int lastWindowHeight;
    /**
     * Set once the final image is made; from then on onBackPressed returns false and leaves the
     * back press to the host.
     */
    private boolean scenarioCreated=false;

    public EditorFragment() {    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard listener sits on the activity's window, which outlives this view.
        if (windowDecorView != null)
            windowDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Requires the host context to implement MainInterface and throws otherwise; this replaces any
     * listener that newInstance stored.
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

    @Override
    public void onDetach() {
        super.onDetach();

        // The base view is emptied before its bitmap is recycled, so it no longer draws
        // resultBitmap afterwards.
        if (baseImage != null) baseImage.setImageBitmap(null);

        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        if (textBitmap != null && !textBitmap.isRecycled()) {
            textBitmap.recycle();
        }

        // Each hole drawable is treated as a BitmapDrawable, as set by setImageBitmap in
        // onStillImageProcessed; the view is emptied after recycling so it never draws a recycled
        // bitmap. mainListener is cleared last, and every later use of it checks for null.
        for (TouchImage img: holeImages) {
            if (img.getDrawable() != null) {
                ((BitmapDrawable) img.getDrawable()).getBitmap().recycle();
                img.setImageBitmap(null);
            }
        }
        mainListener = null;
    }

    /**
     * Only scenarioId and isMine go into the arguments bundle; the listener, activity reference
     * and scenario list are written straight into fields, so they live only on this instance. The
     * activity is held through a WeakReference so the fragment does not keep it alive.
     */
    public static EditorFragment newInstance(String scenarioId, boolean isMine, ArrayList<Scenario> scenarios, MainInterface menuListener, Activity act) {
        EditorFragment fragment = new EditorFragment();
        fragment.mainListener = menuListener;
        fragment.activityRef = new WeakReference<>(act);
        fragment.scenarios = scenarios;
        // Supply  input as an argument.
        Bundle args = new Bundle();
        args.putBoolean("isMine", isMine);
        args.putString("scenario", scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Renders the top and bottom captions onto textBitmap as white text with a black outline,
     * choosing each caption's font size on its own. maxWidth is the wrap width; the text watcher
     * passes the bitmap width minus 100, which with the 50-pixel x offset leaves equal side
     * margins. textCanvas and textBitmap exist only after scenarioLoaded.
     */
    private void drawTexts(Context context, String topText, String bottomText, int maxWidth, int desiredHeight) {

        TextPaint mainTextPaint = new TextPaint();
        mainTextPaint.setAntiAlias(true);
        mainTextPaint.setDither(true);
        mainTextPaint.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("WHITE", context)));
        mainTextPaint.setTypeface(AppSettings.fontSF);

        TextPaint mainTextPaintBottom = new TextPaint();
        mainTextPaintBottom.setAntiAlias(true);
        mainTextPaintBottom.setDither(true);
        mainTextPaintBottom.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("WHITE", context)));
        mainTextPaintBottom.setTypeface(AppSettings.fontSF);

        TextPaint borderTextPaint = new TextPaint();
        borderTextPaint.setAntiAlias(true);
        borderTextPaint.setDither(true);
        // The outline paint strokes the same glyphs as the fill; round joins keep sharp letter
        // corners smooth, and the stroke width scales with appScale (3 pixels at scale 1).
        borderTextPaint.setStyle(Paint.Style.STROKE);
        borderTextPaint.setStrokeJoin(Paint.Join.ROUND);
        borderTextPaint.setStrokeWidth((int) (3 * AppSettings.appScale));
        borderTextPaint.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK", context)));
        borderTextPaint.setTypeface(AppSettings.fontSF);

        TextPaint borderTextPaintBottom = new TextPaint();
        borderTextPaintBottom.setAntiAlias(true);
        borderTextPaintBottom.setDither(true);
        borderTextPaintBottom.setStyle(Paint.Style.STROKE);
        borderTextPaintBottom.setStrokeJoin(Paint.Join.ROUND);
        borderTextPaintBottom.setStrokeWidth((int) (3 * AppSettings.appScale));
        borderTextPaintBottom.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK", context)));
        borderTextPaintBottom.setTypeface(AppSettings.fontSF);

        // Candidate font sizes, tried from smallest to largest.
        ArrayList<Float> sizes = new ArrayList<>(Arrays.asList(6f, 12f, 18f, 20f, 24f, 32f, 36f, 42f));

        // Clears the whole bitmap to transparent first, so deleted text leaves nothing behind;
        // save pairs with the restore at the end.
        textCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        textCanvas.save();

        // Keeps the largest size whose wrapped layout has at most two lines, stopping at the first
        // that needs three: if 24 fits in two lines but 32 wraps to three, the size is 24. If even
        // 6 needs three lines the size stays 0, and an empty caption lays out as one line at every
        // size, so it gets 42.
        Float top_fontSize = 0f;
        for (Float fSize:sizes) {
            mainTextPaint.setTextSize(fSize);
            borderTextPaint.setTextSize(fSize);
            StaticLayout testLayout = new StaticLayout(topText, mainTextPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

            if (testLayout.getLineCount() > 2) break;
            top_fontSize = fSize;
        }

        mainTextPaint.setTextSize(top_fontSize);
        borderTextPaint.setTextSize(top_fontSize);

        StaticLayout mainTextLayout = new StaticLayout(topText, mainTextPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        StaticLayout borderTextLayout = new StaticLayout(topText, borderTextPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

        // The fill is drawn before the outline so the stroke sits over the letter edges; this
        // translate is undone by hand before the bottom caption is placed.
        textCanvas.translate(50, 10);
        mainTextLayout.draw(textCanvas);
        borderTextLayout.draw(textCanvas);
        textCanvas.translate(-50, -10);


        Float bottom_fontSize = 0f;
        for (Float fSize:sizes) {
            mainTextPaintBottom.setTextSize(fSize);
            borderTextPaintBottom.setTextSize(fSize);
            StaticLayout testLayout = new StaticLayout(bottomText, mainTextPaintBottom, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

            if (testLayout.getLineCount() > 2) break;
            bottom_fontSize = fSize;
        }
        mainTextPaintBottom.setTextSize(bottom_fontSize);
        borderTextPaintBottom.setTextSize(bottom_fontSize);

        StaticLayout mainTextLayoutBottom = new StaticLayout(bottomText, mainTextPaintBottom, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        StaticLayout borderTextLayoutBottom = new StaticLayout(bottomText, borderTextPaintBottom, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);

        // Places the bottom caption so its last line ends 10 pixels above the bitmap bottom: with
        // a 1000-pixel bitmap and a 120-pixel layout it starts at y = 870. This translate is
        // undone by the restore below.
        textCanvas.translate(50, textBitmap.getHeight()-10-mainTextLayoutBottom.getHeight());
        mainTextLayoutBottom.draw(textCanvas);
        borderTextLayoutBottom.draw(textCanvas);

        textCanvas.restore();
        // The text view shows textBitmap, so it must be invalidated for the new captions to
        // appear.
        textImage.invalidate();
    }

    /**
     * Inflates the layout, finding every view by resource name through AppUtils and activityRef,
     * sizes bars, buttons and image views from AppSettings, and wires the listeners defined
     * further down. activityRef must already be set by newInstance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int buttonSize;
        View fragView = inflater.inflate(AppUtils.getIDLayout("editor_fragment", activityRef.get()), container, false);
        fragView.setOnClickListener(AppSettings.emptyClick);

        buttonSize = (int)(AppSettings.barsHeight * 0.7);

        textInputScreen = fragView.findViewById(AppUtils.getID("panelTextScreen", activityRef.get()));
        textPanel = fragView.findViewById(AppUtils.getID("panelText", activityRef.get()));
        topTextInput = (EditText)fragView.findViewById(AppUtils.getID("txtTopText", activityRef.get()));
        topTextInput.addTextChangedListener(textWatcher);
        bottomTextInput = (EditText)fragView.findViewById(AppUtils.getID("txtBottomText", activityRef.get()));
        bottomTextInput.addTextChangedListener(textWatcher);
        AppUtils.setTextProperties(topTextInput, AppSettings.fontLight, 60 * AppSettings.appScale);
        AppUtils.setLayoutParams(topTextInput.getLayoutParams(), -1, 140 * AppSettings.appScale, -1, -1, -1, -1);
        AppUtils.setTextProperties(bottomTextInput, AppSettings.fontLight, 60 * AppSettings.appScale);
        AppUtils.setLayoutParams(bottomTextInput.getLayoutParams(), -1, 140 * AppSettings.appScale, -1, -1, -1, -1);
        topTextInput.setOnEditorActionListener(editorActionListener);
        bottomTextInput.setOnEditorActionListener(editorActionListener);

        // Measures the text panel once here so the keyboard handlers and addTextClickListener can
        // place it by its height.
        textInputScreen.measure(-1, -2);
        textPanelHeight = textInputScreen.getMeasuredHeight();

        // A tap on the text screen outside the inputs closes the keyboard and hides the screen.
        textInputScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(activityRef.get(), bottomTextInput.getWindowToken());
                textInputScreen.setVisibility(View.GONE);
            }
        });

        FrameLayout contentPanel;

        topBar = (LinearLayout) fragView.findViewById(AppUtils.getID("topBar", activityRef.get()));
        bottomBar = (FrameLayout) fragView.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        sourceBar = (LinearLayout) fragView.findViewById(AppUtils.getID("sourceBar", activityRef.get()));
        toolsBar = (LinearLayout) fragView.findViewById(AppUtils.getID("toolsBar", activityRef.get()));
        adjustBar = (LinearLayout) fragView.findViewById(AppUtils.getID("seekBar", activityRef.get()));
        loadingLayout = (LinearLayout)fragView.findViewById(AppUtils.getID("loading", activityRef.get()));
        scenarioListContainer = (LinearLayout)fragView.findViewById(AppUtils.getID("listBarContainer", activityRef.get()));
        scenarioListScroll = (HorizontalScrollView) fragView.findViewById(AppUtils.getID("listBar", activityRef.get()));
        contentPanel = (FrameLayout)fragView.findViewById(AppUtils.getID("content", activityRef.get()));

        progressBar = (ProgressBar)fragView.findViewById(AppUtils.getID("progressBar", activityRef.get()));
        progressMessage = (TextView)fragView.findViewById(AppUtils.getID("progressMessage", activityRef.get()));
        spinnerView = (ImageView)fragView.findViewById(AppUtils.getID("spinnerHole", activityRef.get()));

        invisibleToolsLayer = fragView.findViewById(AppUtils.getID("layerInvisibleTools", activityRef.get()));
        invisibleToolsLayer.setOnClickListener(hideToolsClickListener);

        touchLayer = fragView.findViewById(AppUtils.getID("layerTouch", activityRef.get()));
        touchLayer.setOnTouchListener(holeTouchListener);

        AppUtils.setLayoutParams(progressBar.getLayoutParams(), AppSettings.screenWidth/3, -1, -1, -1, -1, -1);

        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(bottomBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(sourceBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(toolsBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(adjustBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);

        // The source, tools and adjust bars start one bar height down, which the show and hide
        // tasks treat as hidden; Y = 0 means shown. Setting a click listener makes each bar
        // consume taps, so they do not reach the views underneath.
        sourceBar.setY(AppSettings.barsHeight);
        sourceBar.setOnClickListener(AppSettings.emptyClick);
        toolsBar.setY(AppSettings.barsHeight);
        toolsBar.setOnClickListener(AppSettings.emptyClick);
        adjustBar.setY(AppSettings.barsHeight);
        adjustBar.setOnClickListener(AppSettings.emptyClick);

        // The content panel fills the space between the top and bottom bars.
        AppUtils.setLayoutParams(contentPanel.getLayoutParams(), -1, AppSettings.contentHeight - AppSettings.barsHeight * 2, -1, -1, -1, -1);
        contentPanel.setY(AppSettings.barsHeight);

        toolImage = (ImageView)fragView.findViewById(AppUtils.getID("toolImage", activityRef.get()));

        toolText = (TextView)fragView.findViewById(AppUtils.getID("toolText", activityRef.get()));
        AppUtils.setTextProperties(toolText, AppSettings.fontLight, 26 * AppSettings.appScale);

        toolSeekBar = (SeekBar)fragView.findViewById(AppUtils.getID("toolSeek", activityRef.get()));

        View btnBrightness = fragView.findViewById(AppUtils.getID("btBrightness", activityRef.get()));
        btnBrightness.setTag(brightnessTool);
        btnBrightness.setOnClickListener(toolClickListener);
        AppUtils.setLayoutParams(btnBrightness.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btnContrast = fragView.findViewById(AppUtils.getID("btContrast", activityRef.get()));
        btnContrast.setTag(contrastTool);
        btnContrast.setOnClickListener(toolClickListener);

        View btnSaturation = fragView.findViewById(AppUtils.getID("btSaturation", activityRef.get()));
        AppUtils.setLayoutParams(btnSaturation.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        btnSaturation.setTag(saturationTool);
        btnSaturation.setOnClickListener(toolClickListener);

        View btnHue = fragView.findViewById(AppUtils.getID("btHue", activityRef.get()));
        AppUtils.setLayoutParams(btnHue.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        btnHue.setTag(hueTool);
        btnHue.setOnClickListener(toolClickListener);

        View btnFlip = fragView.findViewById(AppUtils.getID("btFlip", activityRef.get()));
        btnFlip.setOnClickListener(flipClickListener);
        AppUtils.setLayoutParams(btnFlip.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btnImage = fragView.findViewById(AppUtils.getID("btImage", activityRef.get()));
        btnImage.setOnClickListener(pickImageClickListener);
        AppUtils.setLayoutParams(btnImage.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        ImageButton homeButton = (ImageButton)fragView.findViewById(AppUtils.getID("btHome", activityRef.get()));
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainListener != null) {
                    mainListener.onFragmentBack();
                }
            }
        });
        favButton = (ImageButton)fragView.findViewById(AppUtils.getID("btFav", activityRef.get()));
        favButton.setOnClickListener(favClickListener);
        trashButton = (ImageButton)fragView.findViewById(AppUtils.getID("btTrash", activityRef.get()));
        trashButton.setOnClickListener(deleteClickListener);
        flagButton = (ImageButton)fragView.findViewById(AppUtils.getID("btFlag", activityRef.get()));
        flagButton.setOnClickListener(flagClickListener);
        addTextButton = (ImageButton)fragView.findViewById(AppUtils.getID("btAddText", activityRef.get()));
        addTextButton.setOnClickListener(addTextClickListener);
        doneButton = (ImageButton)fragView.findViewById(AppUtils.getID("btDone", activityRef.get()));
        doneButton.setOnClickListener(doneClickListener);
        nextButton = (ImageButton)fragView.findViewById(AppUtils.getID("btNext", activityRef.get()));
        nextButton.setOnClickListener(nextClickListener);
        shareButton = (ImageButton)fragView.findViewById(AppUtils.getID("btShare", activityRef.get()));
        shareButton.setOnClickListener(shareClickListener);

        AppUtils.setLayoutParams(homeButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(favButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(trashButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(flagButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(addTextButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(doneButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(nextButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        AppUtils.setLayoutParams(shareButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        ImageButton libraryButton = (ImageButton)fragView.findViewById(AppUtils.getID("btLib", activityRef.get()));
        libraryButton.setOnClickListener(libraryClickListener);
        AppUtils.setLayoutParams(libraryButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        ImageButton cameraButton = (ImageButton)fragView.findViewById(AppUtils.getID("btCam", activityRef.get()));
        cameraButton.setOnClickListener(cameraClickListener);
        AppUtils.setLayoutParams(cameraButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        // The base and caption views cannot be dragged and stay hidden until scenarioLoaded fills
        // them.
        baseImage = (TouchImage) fragView.findViewById(AppUtils.getID("scenarioBase", activityRef.get()));
        baseImage.canDrag = false;
        baseImage.setVisibility(View.GONE);

        textImage = (TouchImage) fragView.findViewById(AppUtils.getID("scenarioText", activityRef.get()));
        textImage.canDrag = false;
        textImage.setVisibility(View.GONE);

        // The image views use the content area less a 40-pixel margin at scale 1: on a
        // 1080-pixel-wide screen the width is 1040. Base, text and hole views all share this size
        // so their coordinates line up.
        int imgSideMargin = (int)(40 * AppSettings.appScale);
        imageSize = new Point(AppSettings.screenWidth - (imgSideMargin), AppSettings.contentHeight - AppSettings.barsHeight * 2 - (imgSideMargin));
        AppUtils.setLayoutParams(textImage.getLayoutParams(), imageSize.x, imageSize.y, -1, -1, -1, -1);
        textImage.setViewSize(imageSize);
        AppUtils.setLayoutParams(baseImage.getLayoutParams(), imageSize.x, imageSize.y, -1, -1, -1, -1);
        baseImage.setViewSize(imageSize);
        holesContainer = (FrameLayout) fragView.findViewById(AppUtils.getID("holesContainer", activityRef.get()));
        AppUtils.setLayoutParams(holesContainer.getLayoutParams(), imageSize.x, imageSize.y, -1, -1, -1, -1);

        TextView tv = (TextView)fragView.findViewById(AppUtils.getID("btLibTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btCamTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btImageTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);

        tv = (TextView)fragView.findViewById(AppUtils.getID("btBrightnessTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btContrastTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btSaturationTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btHueTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);
        tv = (TextView)fragView.findViewById(AppUtils.getID("btFlipTxt", activityRef.get()));
        AppUtils.setTextProperties(tv, AppSettings.fontLight, 26 * AppSettings.appScale);

        AppUtils.setTextProperties(progressMessage, AppSettings.fontLight, 46 * AppSettings.appScale);

        return fragView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Without a scenario id nothing is set up, and the view stays as inflated.
        if (args == null || args.getString("scenario") == null) return;

        // The view is counted with WSManager before the scenario lookup, so it is reported even if
        // the lookup finds nothing.
        WSManager.doCountView(this, args.getString("scenario"));

        if (args.getBoolean("isMine")) {
            scenario = ScenariosManager.sharedInstance(activityRef.get()).getMyScenario(args.getString("scenario"));
        } else {
            scenario = ScenariosManager.sharedInstance(activityRef.get()).getScenario(args.getString("scenario"));
        }

        if (scenario == null) return;

        // Favourite state is only read from ScenariosManager for scenarios the user does not own;
        // for owned ones the favourite button is hidden below.
        if (scenario.isMine == 0) {
            ScenariosManager.sharedInstance(activityRef.get()).registerOpen(scenario);
            if (ScenariosManager.sharedInstance(activityRef.get()).isFavourite(scenario.scenarioId)) {
                scenario.isFav = 1;
                favButton.setSelected(true);
            } else {
                scenario.isFav = 0;
                favButton.setSelected(false);
            }
        }

        // A single-hole scenario gets the done button at once but disabled until the hole is
        // filled; with more holes the next button cycles them, and updateDoneButton swaps done in
        // once every hole has an image.
        if (scenario.holes == 1) {
            doneButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            doneButton.setEnabled(false);
            doneButton.setAlpha(0.4f);
        } else {
            doneButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }

        if (scenario.isMine == 1) {
            favButton.setVisibility(View.GONE);
            flagButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.VISIBLE);
        } else {
            favButton.setVisibility(View.VISIBLE);
            flagButton.setVisibility(View.VISIBLE);
            trashButton.setVisibility(View.GONE);
        }

        // One TouchImage and one ImageAdjusts per hole, added in hole order, so list index i
        // belongs to hole i+1.
        for (int ind=0; ind<scenario.holes; ind++) {
            TouchImage holeImage = new TouchImage(activityRef.get());
            holeImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            holeImage.setViewSize(imageSize);
            holesContainer.addView(holeImage);
            holeImages.add(holeImage);
            holeAdjusts.add(new ImageAdjusts());
        }

        progressMessage.setText(getResources().getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_SCENARIO", activityRef.get())));
        progressBar.setProgress(0);
        // Loads asynchronously; progress arrives through scenarioProgress and the images through
        // scenarioLoaded.
        ScenariosManager.sharedInstance(activityRef.get()).fetchScenarioImages(scenario, EditorFragment.this);

        windowDecorView = activityRef.get().getWindow().getDecorView();
        // Infers the soft keyboard from changes in the window's visible height: a drop means it
        // opened and the drop is its height, so 1800 to 1100 moves the panel up by 700; a rise
        // means it closed. The listener is kept in a field so onDestroyView can remove it.
        windowDecorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                windowDecorView.getWindowVisibleDisplayFrame(visibleFrame);
                int currentWindowheight = visibleFrame.height();

                if (lastWindowHeight != 0) {
                    if (lastWindowHeight > currentWindowheight) {
                        int keyboardHeight = (lastWindowHeight - visibleFrame.height());
                        moveTextPanelForKeyboard(keyboardHeight);
                    } else if (lastWindowHeight < currentWindowheight) {
                        resetTextPanel();
                    }
                }
                lastWindowHeight = currentWindowheight;
            }

        });

        // The top bar slides in once this setup has finished.
        handler.post(showTopBarTask);
    }

    @Override
    public void reload() {

    }

    @Override
    public void reloadPurchaseStatus() {

    }

    @Override
    public void updateUISize() {

    }

    @Override
    public void scenarioLoaded(final boolean success, final ScenarioImageSet imSet) {

        // The work is posted to the handler, which was created on the fragment's thread, so the
        // view changes happen there whatever thread reports the load. On failure only the loading
        // layout is hidden.
        handler.post(new Runnable() {
            @Override
            public void run() {

                loadingLayout.setVisibility(View.GONE);

                if (success) {

                    imageSet = imSet;

                    baseImage.reset();
                    textImage.reset();

                    float scale;

                    // The scale fits the image's longer side to the view: a 2000×1500 image in a
                    // 1040-pixel-wide view gets 0.52, while a portrait image is fitted by its
                    // height instead.
                    if (imSet.image.getWidth() >= imSet.image.getHeight()) {
                        scale = imageSize.x / (float)imSet.image.getWidth();
                    } else {
                        scale = imageSize.y / (float)imSet.image.getHeight();
                    }

                    // The result, text and mask bitmaps all match the scenario image's own pixel
                    // size, so compositing happens at full resolution and the views only scale it
                    // for display.
                    resultBitmap = Bitmap.createBitmap(imSet.image.getWidth(), imSet.image.getHeight(), Bitmap.Config.ARGB_8888);
                    textBitmap = Bitmap.createBitmap(imSet.image.getWidth(), imSet.image.getHeight(), Bitmap.Config.ARGB_8888);
                    maskBitmap = Bitmap.createBitmap(imSet.image.getWidth(), imSet.image.getHeight(), Bitmap.Config.ARGB_8888);

                    resultCanvas = new Canvas(resultBitmap);
                    maskCanvas = new Canvas(maskBitmap);
                    textCanvas = new Canvas(textBitmap);
                    maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    maskPaint.setAntiAlias(true);
                    // DST_IN keeps destination pixels only where the source is opaque;
                    // composeResult sets it on maskPaint just for each mask draw.
                    maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
                    // Until the first compose the result is just the scenario image.
                    resultCanvas.drawBitmap(imSet.image, 0f, 0f, maskPaint);

                    baseImage.setImageBitmap(resultBitmap);
                    baseImage.zoom(scale);
                    baseImage.centerImage();

                    textImage.setImageBitmap(textBitmap);
                    textImage.zoom(scale);
                    textImage.centerImage();

                    // The touch layer is sized and moved to cover exactly the displayed image, so
                    // holeTouchListener receives coordinates measured from the image's top edge.
                    RectF imageRect = baseImage.getImageRect();
                    FrameLayout.LayoutParams tLayoutparams = (FrameLayout.LayoutParams)touchLayer.getLayoutParams();
                    tLayoutparams.height = (int)imageRect.height();
                    touchLayer.setY(imageRect.top);

                    baseImage.setVisibility(View.VISIBLE);
                    textImage.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    touchLayer.setVisibility(View.VISIBLE);

                    // Selects hole currentHole, which is 1 for a newly opened scenario.
                    selectHole();

                    handler.post(showSourceBarTask);
                }
            }
        });
    }

    @Override
    public void scenarioProgress(final int prog, final String message) {

        // Posted to the handler for the same reason as in scenarioLoaded.
        handler.post(new Runnable() {
            @Override
            public void run() {

                progressMessage.setText(message);
                progressBar.setProgress(prog);
            }
        });
    }

    /**
     * Limits val to the range -maxVal to maxVal: clampValue(200, 180) is 180, and clampValue(-50,
     * 180) is -50.
     */
    private float clampValue(float val, float maxVal) {
        return Math.min(maxVal,Math.max(-maxVal, val));
    }

    /**
     * Builds one color filter for the current hole from its four stored values and sets it on that
     * hole's view. Any progress other than 9999 is first stored as the selected tool's value.
     * Saturation, contrast and brightness form one matrix, and hue rotation is applied after it.
     */
    private void applyAdjust(int progress) {

        if (isDetached()) return;

        ColorMatrix cm = new ColorMatrix();

        ImageAdjusts adjust = holeAdjusts.get(currentHole-1);

        // 9999 re-applies the stored values without changing the selected tool's value
        if (progress != 9999) {

            if (selectedTool == brightnessTool) {
                adjust.brightness = progress;
            } else if (selectedTool == contrastTool) {
                adjust.contrast = progress;
            } else if (selectedTool == saturationTool) {
                adjust.saturation = progress;
            } else if (selectedTool == hueTool) {
                adjust.hue = progress;
            }
        }

        // A stored 50 is neutral for three of the values: contrast 50 gives a factor of 1,
        // brightness 50 adds 0, and saturation 50 gives 1. A brightness of 80 adds 30 to each
        // color channel, and a contrast of 100 doubles the channels.
        float contrast = 1f * adjust.contrast;
        int brightness = adjust.brightness - 50;
        float contrastNorm = contrast / 50f;

        cm.setSaturation(2 * adjust.saturation / 100f);

        float[] matrix = cm.getArray();

        // Scales the RGB rows of the saturation matrix by the contrast factor and adds brightness
        // to each row's offset column; the alpha row is kept as it is.
        float contrastMatrix[] = new float[] {
                contrastNorm * matrix[0], contrastNorm * matrix[1], contrastNorm * matrix[2], contrastNorm * matrix[3], contrastNorm * matrix[4] + brightness,
                contrastNorm * matrix[5], contrastNorm * matrix[6], contrastNorm * matrix[7], contrastNorm * matrix[8], contrastNorm * matrix[9] + brightness,
                contrastNorm * matrix[10], contrastNorm * matrix[11], contrastNorm * matrix[12], contrastNorm * matrix[13], contrastNorm * matrix[14] + brightness,
                matrix[15], matrix[16], matrix[17], matrix[18], matrix[19]};
        cm.set(contrastMatrix);

        // Maps hue to a rotation angle in radians, using integer arithmetic before the clamp: hue
        // 75 gives 360×25/100 = 90 degrees, about 1.571 radians, and hue 50 gives 0.
        float hueAngle = clampValue(360 * (adjust.hue - 50) / 100, 180f) / 180f * (float)Math.PI;
        float cosHue = (float)Math.cos(hueAngle);
        float sinHue = (float)Math.sin(hueAngle);
        float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;

        // Rotates hue around the grey axis using luminance weights; at angle 0 cos is 1 and sin is
        // 0, so each row reduces to the identity and colors stay unchanged.
        float[] mat = new float[]{
                lumR + cosHue * (1 - lumR) + sinHue * (-lumR), lumG + cosHue * (-lumG) + sinHue * (-lumG), lumB + cosHue * (-lumB) + sinHue * (1 - lumB), 0, 0,
                lumR + cosHue * (-lumR) + sinHue * (0.143f),   lumG + cosHue * (1 - lumG) + sinHue * (0.140f), lumB + cosHue * (-lumB) + sinHue * (-0.283f), 0, 0,
                lumR + cosHue * (-lumR) + sinHue * (-(1 - lumR)), lumG + cosHue * (-lumG) + sinHue * (lumG), lumB + cosHue * (1 - lumB) + sinHue * (lumB), 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        // postConcat applies the hue matrix after the combined saturation, contrast and brightness
        // matrix.
        cm.postConcat(new ColorMatrix(mat));
        holeImages.get(currentHole-1).setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Slides the text panel so its bottom sits just above the keyboard: screen height minus the
     * navigation bar, status bar, keyboard and panel heights, over 200 ms.
     */
    private void moveTextPanelForKeyboard(int keyboardHeight) {
        AppUtils.playAnimatorFloat(textPanel, "y", textPanel.getY(), AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight - keyboardHeight - textPanelHeight, 200, null, null);
    }

    /**
     * Moves the panel back to its resting place, the same formula without the keyboard height.
     */
    private void resetTextPanel() {
        AppUtils.playAnimatorFloat(textPanel, "y", textPanel.getY(), AppSettings.screenHeight - textPanelHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight, 200, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results do nothing. Both sources hand the image to StillImageTask, which calls
        // back onStillImageProcessed: the camera image is read from cameraFile, and the library
        // image from the returned Uri, skipped when no data comes back.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case cameraRequestCode:
                    new StillImageTask(activityRef.get(), true, imageSize, true, EditorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraFile.fileUri);
                    break;
                case libraryRequestCode:
                    if (data != null) {
                        Uri imageUri = data.getData();
                        new StillImageTask(activityRef.get(), false, imageSize, true, EditorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
                    }
                    break;
            }
        }
    }

    /**
     * Redraws resultBitmap from scratch: each hole image is cut to its mask, then the scenario
     * image is drawn over all of them. With addWatermark false the current hole is left out,
     * because selectHole shows it as its own view; with true every hole goes in, and the watermark
     * is added when ads are on. Does nothing before the images load or once the fragment is
     * detached.
     */
    private void composeResult(boolean addWatermark) {

        if (!isAdded() || resultCanvas == null) return;

        resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // The restore steps below treat zoom as a factor on the current scale, so multiplying by
        // the inverse brings the base to scale 1 and the hole views draw in bitmap pixels.
        float invertZoom = 1/ baseImage.getZoom();
        float baseZoom = baseImage.getZoom();
        baseImage.zoom(invertZoom);

        int counter = 1;
        for (TouchImage hole : holeImages) {
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Each included hole view is shown for the draw, brought to bitmap scale and shifted
            // by the base image offset, so it lands on the bitmap where it appears on screen
            // relative to the image.
            if (addWatermark || counter != currentHole) {
                float holeZoom = hole.getZoom();
                hole.setVisibility(View.VISIBLE);
                hole.zoom(invertZoom);
                RectF imageRect = baseImage.getImageRect();
                hole.pan(imageRect.left, imageRect.top);

                // The clip is lifted during the draw so the whole hole image reaches the mask
                // canvas; a hole with no image yet is filled white.
                if (hole.getDrawable() != null) {
                    RectF clip = hole.getClip();
                    hole.clearClip();
                    hole.draw(maskCanvas);
                    hole.setClip(clip);
                } else {
                    maskCanvas.drawColor(Color.WHITE);
                }

                // DST_IN trims the hole drawing to this hole's mask, and the trimmed layer is then
                // drawn onto the result. Masks are indexed from 1, matching counter.
                maskPaint.setXfermode(maskXfermode);
                maskCanvas.drawBitmap(imageSet.holesMasks.get(counter), 0f, 0f, maskPaint);
                maskPaint.setXfermode(null);
                resultCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

                // Undoes the pan, brings the hole back to its saved zoom and hides it again;
                // selectHole decides which hole view stays visible.
                hole.pan(-imageRect.left, -imageRect.top);
                hole.zoom(holeZoom / hole.getZoom());
                hole.setVisibility(View.GONE);
            }
            counter++;
        }

        // Restores the base zoom, then draws the scenario image last, so the hole images show only
        // where the scenario image is transparent.
        baseImage.zoom(baseZoom / baseImage.getZoom());
        resultCanvas.drawBitmap(imageSet.image, 0f, 0f, maskPaint);

        if (addWatermark && AppSettings.useAds) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("watermark", activityRef.get()), null);
            // The watermark is 35 percent of the image width with its aspect kept, 15 pixels in
            // from the bottom-right corner: a 1000-pixel-wide image and a 500×200 watermark give
            // 350×140 at x = 635.
            int newWidth = (int)(imageSet.image.getWidth() * 0.35f);
            int newHeight = newWidth * bmp.getHeight() / bmp.getWidth();
            Bitmap newBmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            resultCanvas.drawBitmap(newBmp, imageSet.image.getWidth()-15-newBmp.getWidth(), imageSet.image.getHeight()-15-newBmp.getHeight(), maskPaint);
        }

        // The base view shows resultBitmap, so it is invalidated to show the new composite.
        baseImage.invalidate();
    }

    /**
     * Enables done once every hole has an image and hides next at that point; nothing here shows
     * next again. While any hole is empty, done stays disabled.
     */
    private void updateDoneButton() {

        boolean allHolesDone = true;
        for (TouchImage hole: holeImages) {
            if (hole.getDrawable() == null) {
                allHolesDone = false;
                break;
            }
        }

        if (allHolesDone) {
            nextButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setEnabled(true);
            doneButton.setAlpha(1f);
        } else {
            doneButton.setEnabled(false);
        }
    }

    /**
     * Makes hole currentHole the only draggable one, raises its view, marks it with the animated
     * spinner and swaps bars: the tools bar if the hole has an image, the source bar if it is
     * empty. It ends with composeResult(false) so the result bitmap holds every other hole. Does
     * nothing before the images load.
     */
    private void selectHole() {

        if (imageSet == null) return;

        for (TouchImage hole: holeImages) {
            hole.canDrag = false;
        }

        TouchImage selectedHole = holeImages.get(currentHole - 1);
        selectedHole.bringToFront();
        selectedHole.canDrag = true;
        selectedHole.setVisibility(View.VISIBLE);

        Rect rect = imageSet.holesRects.get(currentHole);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)spinnerView.getLayoutParams();

        // The spinner covers the hole rectangle mapped from bitmap pixels to the screen: a 200×300
        // hole at zoom 0.5 becomes 100×150, offset by the base view position and its image rect.
        layoutParams.width = (int)(rect.width() * baseImage.getZoom());
        layoutParams.height = (int)(rect.height() * baseImage.getZoom());

        RectF imageRect = baseImage.getImageRect();
        spinnerView.setX(rect.left * baseImage.getZoom() + baseImage.getX() + imageRect.left);
        spinnerView.setY(rect.top * baseImage.getZoom() + baseImage.getY() + imageRect.top);

        AnimationDrawable animationDrawable = (AnimationDrawable) spinnerView.getBackground();
        animationDrawable.start();
        spinnerView.setVisibility(View.VISIBLE);

        if (selectedHole.getDrawable() != null) {
            // A filled hole only flashes the spinner for half a second. The bars are swapped only
            // when the source bar is shown (Y = 0), so a bar that is already in place is not
            // animated again.
            handler.postDelayed(hideSpinnerTask, 500);
            if (sourceBar.getY() == 0) {
                handler.post(showToolsBarTask);
                handler.post(hideSourceBarTask);
            }
        } else {
            spinnerView.setVisibility(View.VISIBLE);
            // An empty hole keeps the spinner, and the source bar comes back if it is hidden.
            if (sourceBar.getY() == AppSettings.barsHeight) {
                handler.post(hideToolsBarTask);
                handler.post(showSourceBarTask);
            }
        }

        composeResult(false);
    }

    /**
     * Returns true when the back press is used here. Checks run in order: an open adjust bar is
     * closed, then a shown source bar over a filled hole gives way to the tools bar. After that,
     * if any hole has an image the user is asked before leaving, and true is returned while the
     * dialog is open. With no images, or after the final image is made, false leaves the press to
     * the host.
     */
    @Override
    public boolean onBackPressed() {

        if (!isAdded()) return false;

        if (scenarioCreated) return false;

        if (invisibleToolsLayer.getVisibility() == View.VISIBLE) {
            invisibleToolsLayer.performClick();
            return true;
        } else if (sourceBar.getY() == 0 && holeImages.get(currentHole-1).getDrawable() != null) {
            handler.post(hideSourceBarTask);
            handler.post(showToolsBarTask);
            return true;
        } else {
            boolean isDirty = false;
            for (TouchImage hole: holeImages) {
                if (hole.getDrawable() != null) {
                    isDirty = true;
                    break;
                }
            }

            if (isDirty) {
                AppUtils.showYesNoAlert(activityRef.get(), null,
                        activityRef.get().getResources().getString(AppUtils.getIDString("STR_LOSE_CHANGES", activityRef.get())),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mainListener != null) mainListener.onFragmentBack();
                            }
                        }, null);

            } else {

                return false;
            }
        }

        return true;
    }

    /**
     * Puts a processed photo into the current hole, resetting its view, adjust values and color
     * filter, then places it. With face data it is zoomed so the eye distance becomes half the
     * hole's on-screen width, and panned so the face point lands on the hole centre; without face
     * data it is centred. A null bitmap changes nothing.
     */
    @Override
    public void onStillImageProcessed(Bitmap bitmap, MyFaceInfo info) {

        if (bitmap != null) {
            TouchImage im = holeImages.get(currentHole-1);

            im.setImageBitmap(bitmap);
            im.reset();
            holeAdjusts.get(currentHole-1).reset();
            im.setColorFilter(null);

            // Half the size difference between view and bitmap, used for centring: a 1040-pixel
            // view and a 640-pixel bitmap give diffX = 520 - 320 = 200.
            int diffX = (im.getWidth()/2) - (bitmap.getWidth()/2);
            int diffY = (im.getHeight()/2) - (bitmap.getHeight()/2);

            if (info != null && imageSet != null && imageSet.holesRects != null) {

                PointF targetPoint;
                float distance;
                Rect rect = imageSet.holesRects.get(currentHole);

                // Half the hole's on-screen width: a 300-pixel hole at base zoom 0.8 gives 120, so
                // eyes 60 pixels apart lead to a zoom of 2.
                float newZoom = rect.width() * baseImage.getZoom() / 2;

                PointF basePan = baseImage.getPan();

                // midPoint, when present, is used with eyeDistance; otherwise the centre of the
                // face box and the horizontal gap between the two eyes are used.
                if (info.midPoint != null) {
                    im.zoomlefttop(newZoom / info.eyeDistance);
                    im.pan(-(rect.centerX() * baseImage.getZoom()) + (info.midPoint.x * im.getZoom()) - basePan.x,
                            -(rect.centerY() * baseImage.getZoom()) + (info.midPoint.y * im.getZoom()) - basePan.y);
                } else {
                    targetPoint = new PointF(info.x + (info.width / 2.0f), info.y + (info.height / 2.0f));
                    distance = Math.abs(info.righteye.x - info.lefteye.x);

                    im.zoomlefttop(newZoom / distance);
                    im.pan(-(rect.centerX() * baseImage.getZoom()) + (targetPoint.x * im.getZoom()) - basePan.x,
                            -(rect.centerY() * baseImage.getZoom()) + (targetPoint.y * im.getZoom()) - basePan.y);
                }
            } else {
                im.pan(-diffX, -diffY);
            }

            // The clip keeps the hole view inside the displayed scenario image; composeResult
            // lifts it while drawing into the mask.
            im.setClip(baseImage.getImageRect());
            handler.post(hideSourceBarTask);
            handler.post(showToolsBarTask);
            updateDoneButton();
            selectHole();
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {

    }

    // TEXT PAGE
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Redraws both captions, upper-cased, on every edit as long as the text bitmap exists;
            // before the images load, or after onDetach recycles it, edits draw nothing.
            if (textBitmap == null || textBitmap.isRecycled()) return;

            drawTexts(activityRef.get(), topTextInput.getText().toString().toUpperCase(), bottomTextInput.getText().toString().toUpperCase(), textBitmap.getWidth() - 100, 150);
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Done on the keyboard hides it and the text screen; returning false lets the default
            // handling go on.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppUtils.hideKeyboard(activityRef.get(), v.getWindowToken());
                textInputScreen.setVisibility(View.GONE);
            }
            return false;
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Deletes an owned scenario only after confirmation, then leaves the editor and asks
            // the host to reload its lists.
            new AlertDialog.Builder(activityRef.get())
                    .setMessage(getResources().getString(AppUtils.getIDString("STR_MYOWN_DELETE", activityRef.get())))
                    .setPositiveButton(getResources().getString(AppUtils.getIDString("STR_YES", activityRef.get())), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ScenariosManager.sharedInstance(activityRef.get()).delMyScenario(scenario);
                            if (mainListener != null) {
                                mainListener.onFragmentBack();
                                mainListener.requestReload();
                            }
                        }})
                    .setNegativeButton(getResources().getString(AppUtils.getIDString("STR_NO", activityRef.get())), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    };

    private View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Toggles the favourite in ScenariosManager and keeps scenario.isFav and the button
            // state in step with it.
            if (scenario.isFav == 1) {
                ScenariosManager.sharedInstance(activityRef.get()).setFavourite(scenario.scenarioId, 0);
                scenario.isFav = 0;
                favButton.setSelected(false);
                Toast toast = Toast.makeText(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_FAVORITES_REMOVED", activityRef.get())), Toast.LENGTH_SHORT);
                toast.show();
            } else {

                ScenariosManager.sharedInstance(activityRef.get()).setFavourite(scenario.scenarioId, 1);
                scenario.isFav = 1;
                favButton.setSelected(true);
                Toast toast = Toast.makeText(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_FAVORITES_ADDED", activityRef.get())), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    private View.OnClickListener libraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picked image comes back through onActivityResult with libraryRequestCode.
            AppUtils.goPickImageFromLibrary(activityRef.get(), libraryRequestCode, EditorFragment.this);
        }
    };

    private View.OnTouchListener holeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Finds the hole under the touch by scaling each rectangle in holesRects from bitmap
            // pixels by the base zoom and comparing it with the touch point, which is relative to
            // the touch layer over the image. Index 0 is never tested, and the first matching
            // rectangle wins. At zoom 0.5, a hole spanning x 200 to 400 answers touches from 100
            // to 200.
            int evX = (int)event.getX();
            int evY = (int)event.getY();
            int ind = 1;

            for (ind = 1; ind < imageSet.holesRects.size(); ind++) {

                Rect rect = imageSet.holesRects.get(ind);

                float x1 = rect.left * baseImage.getZoom();
                float y1 = rect.top * baseImage.getZoom();
                float x2 = rect.right * baseImage.getZoom();
                float y2 = rect.bottom * baseImage.getZoom();

                if (evX >= x1 && evX <= x2 && evY >= y1 && evY <= y2) {
                    break;
                }
            }

            // A touch outside every hole leaves ind equal to the list size; that case, or a touch
            // on the current hole, returns false so the touch is not consumed.
            if (ind < imageSet.holesRects.size() && ind != currentHole) {
                currentHole = ind;
                selectHole();
                return true;
            } else {
                return false;
            }
        }
    };

    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stops without feedback when the read/write permission check fails; otherwise the
            // output file is made first and kept in cameraFile for onActivityResult, and an error
            // is shown if it cannot be created.
            if (!AppUtils.checkReadWritePermissions(activityRef.get())) return;

            cameraFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
            if (cameraFile == null) {

                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),
                        getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_CAMERA", activityRef.get())), null);
                return;
            }

            AppUtils.goPickImageFromCamera(activityRef.get(), cameraFile, cameraRequestCode, EditorFragment.this);
        }
    };

    // ADJUST PAGE
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Each change stores and applies the value for the selected tool, and the release
            // applies it once more.
            applyAdjust(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            applyAdjust(seekBar.getProgress());
        }
    };

    private View.OnClickListener pickImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Brings the source bar back so another photo can be picked for the current hole.
            handler.post(hideToolsBarTask);
            handler.post(showSourceBarTask);
        }
    };

    private View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Mirrors the current hole's image horizontally.
            TouchImage hole = holeImages.get(currentHole-1);
            hole.flipH();
        }
    };

    private View.OnClickListener hideToolsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The invisible layer is shown together with the adjust bar, so a tap outside the bar
            // closes it.
            handler.post(hideAdjustBarTask);
        }
    };

    // TOOLS PAGE
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Loads the chosen tool's icon, label and the current hole's stored value into the
            // adjust bar. The seek listener is detached while the stored value is set, so this
            // setup does not call applyAdjust, and is reattached afterwards.
            selectedTool = (Integer) v.getTag();

            toolSeekBar.setOnSeekBarChangeListener(null);

            switch (selectedTool) {
                case brightnessTool:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_brightness_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_BRIGHTNESS", activityRef.get())));
                    toolSeekBar.setProgress(holeAdjusts.get(currentHole-1).brightness);
                    break;
                case contrastTool:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_contrast_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_CONTRAST", activityRef.get())));
                    toolSeekBar.setProgress(holeAdjusts.get(currentHole-1).contrast);
                    break;
                case saturationTool:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_saturation_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_SATURATION", activityRef.get())));
                    toolSeekBar.setProgress(holeAdjusts.get(currentHole-1).saturation);
                    break;
                case hueTool:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_hue_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_HUE", activityRef.get())));
                    toolSeekBar.setProgress(holeAdjusts.get(currentHole-1).hue);
                    break;
            }

            toolSeekBar.setOnSeekBarChangeListener(seekBarListener);

            handler.post(showAdjustBarTask);
        }
    };

    private View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the text screen and slides the panel up from below the screen to its resting
            // place.
            textInputScreen.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(textPanel, "y", AppSettings.screenHeight, AppSettings.screenHeight - textPanelHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight, 200, null, null);
        }
    };

    private View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Hands the current scenario to the host for flagging.
            if (mainListener != null) mainListener.onFlagScenario(scenario);
        }
    };

    private View.OnClickListener scenarioItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The thumbnail's position in the container matches its index in scenarios, because
            // doneClickListener clears the container and adds one thumbnail per scenario in order.
            // The click leaves this editor and opens the chosen scenario.
            int pos = scenarioListContainer.indexOfChild(v);
            Scenario  scenario = scenarios.get(pos);

            if (mainListener != null && scenario != null) {
                mainListener.onFragmentBack();
                mainListener.goEditScenario(false, scenario.scenarioId, null);
            }
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Makes the final image: closes any open bars, composes every hole with the watermark,
            // hides the hole views, and swaps the buttons for share and caption actions plus a
            // list of other scenarios.
            spinnerView.setVisibility(View.GONE);

            //break down any adjust views
            if (adjustBar.getY() == 0) handler.post(hideAdjustBarTask);
            if (toolsBar.getY() == 0) handler.post(hideToolsBarTask);
            handler.post(hideSourceBarTask);

            //compose last hole (needed) then all holes invisible
            composeResult(true);
            for (TouchImage hole : holeImages) {
                hole.setVisibility(View.GONE);
            }
            doneButton.setVisibility(View.GONE);

            //create new list of new scenarios
            shareButton.setVisibility(View.VISIBLE);
            // Thumbnails fill the bar height less margins, with the preview aspect: a 120-pixel
            // bar at scale 1 gives margins of 10 and a height of 100, so a 4:3 reference makes
            // them 133 wide.
            int margin = (int) (10 * AppSettings.appScale);
            int thumbSize = AppSettings.barsHeight - (margin * 2);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize * AppSettings.previewRefSize.x / AppSettings.previewRefSize.y, thumbSize);
            layoutParams.setMargins(margin, margin, margin, margin);

            scenarioListContainer.removeAllViews();
            if (scenarios != null && scenarios.size() > 0) {
                for (Scenario s : scenarios) {
                    ImageView thumb = new ImageView(activityRef.get());
                    thumb.setOnClickListener(scenarioItemClickListener);
                    thumb.setLayoutParams(layoutParams);
                    // "%1$s" is a positional index, so each argument is inserted whole and the
                    // format only joins the parts.
                    String url = String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg", s.server, ".images-host.example/", "scenarios-gen-tn/", s.folder, s.filename);
                    Glide.with(activityRef.get()).load(url).into(thumb);
                    scenarioListContainer.addView(thumb);
                }
            }

            // The caption bitmap is cleared and shown over the result; captions are drawn into it
            // later by the text watcher.
            textCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            touchLayer.setVisibility(View.GONE);
            textImage.setVisibility(View.VISIBLE);
            flagButton.setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.GONE);
            addTextButton.setVisibility(View.VISIBLE);
            scenarioListScroll.setVisibility(View.VISIBLE);

            // The composed image is saved in the background; the host is told a scenario was made,
            // and scenarioCreated changes how back presses are handled.
            new SaveImageToLib(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultBitmap);
            if (mainListener != null) mainListener.didCreateScenario();
            scenarioCreated = true;
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Offers save (item 0) or share; both pass the result bitmap and the caption bitmap as
            // separate layers, and only save checks storage permission first.
            String share = getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()));
            CharSequence[] items = {getResources().getString(AppUtils.getIDString("STR_SAVE", activityRef.get())), share};

            final AlertDialog.Builder imageAlert = new AlertDialog.Builder(activityRef.get());
            imageAlert.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Bitmap bmps[] = new Bitmap[2];
                    bmps[0] = resultBitmap;
                    bmps[1] = textBitmap;

                    if (which == 0) {
                        if (!AppUtils.checkReadWritePermissions(activityRef.get())) return;
                        new SaveImageDiskTask(activityRef.get(), true, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bmps);
                    } else {
                        new SaveImageDiskTask(activityRef.get(), false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bmps);
                    }
                    return;
                }
            });
            imageAlert.show();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Cycles hole numbers from 1 to holes and wraps: with 3 holes, hole 3 is followed by
            // hole 1.
            if (currentHole < scenario.holes) {
                currentHole++;
            } else {
                currentHole = 1;
            }
            selectHole();
        }
    };

    // TASKS
    private Runnable hideSpinnerTask = new Runnable() {
        @Override
        public void run() {
            // Posted with a delay by selectHole, so the spinner over a filled hole disappears
            // after half a second.
            spinnerView.setVisibility(View.GONE);
        }
    };

    private Runnable showTopBarTask = new Runnable() {
        @Override
        public void run() {

            // Starts the top bar one bar height above its place and slides it down to 0 over 300
            // ms.
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);
        }
    };

    private Runnable showSourceBarTask = new Runnable() {
        @Override
        public void run() {

            // The bar tasks animate Y over 300 ms between barsHeight (hidden) and 0 (shown); they
            // are posted to the handler so they run after the current event.
            AppUtils.playAnimatorFloat(sourceBar, "y", AppSettings.barsHeight, 0, 300, null, null);
        }
    };

    private Runnable hideSourceBarTask = new Runnable() {
        @Override
        public void run() {

            AppUtils.playAnimatorFloat(sourceBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    private Runnable showToolsBarTask = new Runnable() {
        @Override
        public void run() {

            AppUtils.playAnimatorFloat(toolsBar, "y", AppSettings.barsHeight, 0, 300, null, null);
        }
    };

    private Runnable hideToolsBarTask = new Runnable() {
        @Override
        public void run() {

            AppUtils.playAnimatorFloat(toolsBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    private Runnable showAdjustBarTask = new Runnable() {
        @Override
        public void run() {

            // The start position is reset so the slide always begins from hidden, and the
            // invisible layer is shown so a tap outside closes the bar.
            adjustBar.setY(AppSettings.barsHeight);
            invisibleToolsLayer.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(adjustBar, "y", AppSettings.barsHeight, 0, 300, null, null);
        }
    };

    private Runnable hideAdjustBarTask = new Runnable() {
        @Override
        public void run() {

            // The invisible layer is removed only when the slide-out ends, so it keeps catching
            // taps during the animation.
            adjustBar.setY(0);
            AppUtils.playAnimatorFloat(adjustBar, "y", 0, AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    invisibleToolsLayer.setVisibility(View.GONE);
                }
            });
        }
    };
}
