/*
 * Lets the user place a photo inside the hole of a downloaded video scene, tint it and export the
 * result as an MP4 to play, save or share. After the view is built, VideoManager fetches the video
 * and returns a composite frame and a mask through videoLoaded. A gallery or camera photo goes
 * through StillImageTask to onStillImageProcessed, which aligns it to the mask, and the slider
 * tools rebuild a color filter on it. Done runs CreateVideoTask to render frames, then encodeVideo
 * joins them with the audio through ffmpeg into outputFile. Bar changes are posted as runnables on
 * one Handler, and exportFinished changes how back behaves.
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
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.io.Files;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.core.TouchImage;
import com.belberex.faceinhole.common.core.VideoManager;
import com.belberex.faceinhole.common.model.ImageAdjusts;
import com.belberex.faceinhole.common.model.MyFaceInfo;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.MyLog;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.lang.ref.WeakReference;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Receives four kinds of callbacks. VideoManager reports download progress and the loaded frame
 * through videoProgress and videoLoaded. CreateVideoTask reports the rendered frames through
 * onVideoTaskCompleted. StillImageTask returns the placed photo through onStillImageProcessed.
 * FragmentInterface adds the back handling and the empty reload hooks.
 */
public class VideoEditorFragment extends Fragment implements FragmentInterface, VideoManager.VideoManagerInterface, CreateVideoTask.VideoEncoderListener, StillImageTask.StillImageInterface {

    /**
     * The scene being edited, set only by newInstance. It is fetched in onActivityCreated, handed
     * to CreateVideoTask, and used in encodeVideo to find the audio file.
     */
    private Video video;

    /**
     * Set only in newInstance, yet onCreateView and almost every handler read activityRef.get()
     * for resources and dialogs, so the fragment has to be created through newInstance.
     */
    private WeakReference<Activity> activityRef;

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment. Bar animations are posted here, and so is the work of videoLoaded and
     * videoProgress, so those callbacks change views on that looper whichever thread calls them.
     */
    private Handler handler = new Handler();
    private MainInterface mainInterface;

    /**
     * Size in pixels shared by the base, hole and video views: the content area minus padding. It
     * is passed to StillImageTask, used to fit the frame width in videoLoaded, and used to center
     * a photo that has no face.
     */
    private Point holeSize;

    private TouchImage baseImage;
    private TouchImage holeImage;

    /**
     * The scene frame delivered by videoLoaded. It is shown in baseImage, measured for the mask
     * rect in positionSpinner, and handed to CreateVideoTask.
     */
    private Bitmap compositeBitmap;
    /**
     * The mask from videoLoaded. In this class it is only passed on to CreateVideoTask.
     */
    private Bitmap maskBitmap;
    private Paint paint;
    private FrameLayout bottomBar;
    private LinearLayout topBar;
    private LinearLayout sourceBar;
    private LinearLayout toolsBar;
    private LinearLayout seekBarLayout;

    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView progressMessage;

    /**
     * Both codes are compile-time constants, so onActivityResult can use them as switch case
     * labels; each one tells which picker produced the result.
     */
    private final int galleryRequestCode = 2;
    private final int cameraRequestCode = 1;

    /**
     * Visible only while the slider panel is open. A tap on it closes the panel, and onBackPressed
     * checks its visibility first.
     */
    private View invisibleToolsLayer;
    /**
     * Created just before the camera is launched. onActivityResult reads its fileUri for the
     * camera result, so the camera path must set it before that result arrives.
     */
    private MyFile cameraFile;

    private ImageView toolImage;
    private TextView toolText;
    private SeekBar toolSeekBar;

    /**
     * The tool ids are stored as view tags on the tool buttons and switched on in
     * toolClickListener. defaultToolId matches none of the adjustments, so applyColorFilter stores
     * no value until a tool has been chosen.
     */
    private final int defaultToolId = 0x1000;
    private final int brightnessToolId = 0x1002;
    private final int contrastToolId = 0x1003;
    private final int saturationToolId = 0x1004;
    private final int hueToolId = 0x1005;

    /**
     * Tells applyColorFilter which field of adjusts a slider value belongs to.
     */
    private int currentToolId = defaultToolId;

    /**
     * Holds the last slider value of each tool. applyColorFilter treats 50 as neutral for
     * brightness, contrast and hue, and saturation 50 also leaves colors unchanged.
     */
    private ImageAdjusts adjusts = new ImageAdjusts();

    /**
     * The mask's bounds in composite-bitmap pixels, set by positionSpinner. It stays null until a
     * frame has loaded, and onStillImageProcessed only aligns a face to it when it is non-null.
     */
    private Rect maskRect;

    private ImageView spinnerView;
    private ImageButton doneButton;
    private ImageButton shareButton;

    /**
     * Set to true once the export has ended, whether ffmpeg succeeded, failed or could not start,
     * or the output file could not be created. After that, onBackPressed no longer intercepts
     * back.
     */
    private boolean exportFinished = false;

    public VideoEditorFragment() {
    }

    /**
     * Stores the arguments straight into fields rather than into an arguments bundle. The later
     * onAttach replaces mainInterface with the host context.
     */
    public static VideoEditorFragment newInstance(Video video, MainInterface mainInterface, Activity activity) {
        VideoEditorFragment fragment = new VideoEditorFragment();

        fragment.video = video;
        fragment.mainInterface = mainInterface;
        fragment.activityRef = new WeakReference<>(activity);

        return fragment;
    }

    /**
     * The host context must implement MainInterface, otherwise attaching throws. The listener
     * passed to newInstance is overwritten here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cleared on detach. The home button and the lose-changes dialog check it for null before
     * calling back.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    /**
     * Inflates the layout by name and wires every control. It then sizes the bars to
     * AppSettings.barsHeight, sets the buttons to 70% of that, and fits the content area between
     * the top and bottom bars.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(AppUtils.getIDLayout("videoeditor_fragment", activityRef.get()), container, false);
        mainView.setOnClickListener(AppSettings.emptyClick);

        topBar = (LinearLayout) mainView.findViewById(AppUtils.getID("topBar", activityRef.get()));

        bottomBar = (FrameLayout) mainView.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        sourceBar = (LinearLayout) mainView.findViewById(AppUtils.getID("sourceBar", activityRef.get()));

        toolsBar = (LinearLayout) mainView.findViewById(AppUtils.getID("toolsBar", activityRef.get()));
        seekBarLayout = (LinearLayout) mainView.findViewById(AppUtils.getID("seekBar", activityRef.get()));

        loadingLayout = (LinearLayout) mainView.findViewById(AppUtils.getID("loading", activityRef.get()));

        FrameLayout content = (FrameLayout) mainView.findViewById(AppUtils.getID("content", activityRef.get()));
        progressBar = (ProgressBar) mainView.findViewById(AppUtils.getID("progressBar", activityRef.get()));
        progressMessage = (TextView) mainView.findViewById(AppUtils.getID("progressMessage", activityRef.get()));
        spinnerView = (ImageView) mainView.findViewById(AppUtils.getID("spinnerHole", activityRef.get()));
        invisibleToolsLayer = mainView.findViewById(AppUtils.getID("layerInvisibleTools", activityRef.get()));
        // Tapping outside the open slider panel hides it.
        invisibleToolsLayer.setOnClickListener(hideSeekBarListener);

        videoView = (VideoView) mainView.findViewById(AppUtils.getID("videoView", activityRef.get()));

        // For example, a bar height of 120 px gives 84 px square buttons.
        int buttonSize = (int) (AppSettings.barsHeight * 0.7);

        AppUtils.setLayoutParams(progressBar.getLayoutParams(), AppSettings.screenWidth / 3, -1, -1, -1, -1, -1);

        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);

        AppUtils.setLayoutParams(bottomBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);

        AppUtils.setLayoutParams(sourceBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        sourceBar.setOnClickListener(AppSettings.emptyClick);

        AppUtils.setLayoutParams(toolsBar.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        toolsBar.setOnClickListener(AppSettings.emptyClick);

        AppUtils.setLayoutParams(seekBarLayout.getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        seekBarLayout.setOnClickListener(AppSettings.emptyClick);

        // The content area gets the screen content height minus the two bars and is moved down by
        // one bar height. For example, contentHeight 1800 and barsHeight 120 give a 1560 px tall
        // area starting at y 120.
        AppUtils.setLayoutParams(content.getLayoutParams(), -1, AppSettings.contentHeight - (AppSettings.barsHeight * 2), -1, -1, -1, -1);
        content.setY(AppSettings.barsHeight);

        // Tool controls
        toolImage = (ImageView) mainView.findViewById(AppUtils.getID("toolImage", activityRef.get()));
        toolText = (TextView) mainView.findViewById(AppUtils.getID("toolText", activityRef.get()));
        AppUtils.setTextProperties(toolText, AppSettings.fontLight, 26 * AppSettings.appScale);
        toolSeekBar = (SeekBar) mainView.findViewById(AppUtils.getID("toolSeek", activityRef.get()));

        View btBrightness = mainView.findViewById(AppUtils.getID("btBrightness", activityRef.get()));
        // The tag carries the tool id that toolClickListener reads back.
        btBrightness.setTag(brightnessToolId);
        btBrightness.setOnClickListener(toolClickListener);
        AppUtils.setLayoutParams(btBrightness.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btContrast = mainView.findViewById(AppUtils.getID("btContrast", activityRef.get()));
        btContrast.setTag(contrastToolId);
        btContrast.setOnClickListener(toolClickListener);
        AppUtils.setLayoutParams(btContrast.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btSaturation = mainView.findViewById(AppUtils.getID("btSaturation", activityRef.get()));
        btSaturation.setTag(saturationToolId);
        btSaturation.setOnClickListener(toolClickListener);
        AppUtils.setLayoutParams(btSaturation.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btHue = mainView.findViewById(AppUtils.getID("btHue", activityRef.get()));
        btHue.setTag(hueToolId);
        btHue.setOnClickListener(toolClickListener);
        AppUtils.setLayoutParams(btHue.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        View btFlip = mainView.findViewById(AppUtils.getID("btFlip", activityRef.get()));
        AppUtils.setLayoutParams(btFlip.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        btFlip.setOnClickListener(flipListener);

        View btImageSource = mainView.findViewById(AppUtils.getID("btImage", activityRef.get()));
        AppUtils.setLayoutParams(btImageSource.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);
        btImageSource.setOnClickListener(imageSourceListener);
        AppUtils.setLayoutParams(btImageSource.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        ImageButton btHome = (ImageButton) mainView.findViewById(AppUtils.getID("btHome", activityRef.get()));
        btHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.onFragmentBack();
            }
        });
        AppUtils.setLayoutParams(btHome.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        doneButton = (ImageButton) mainView.findViewById(AppUtils.getID("btDone", activityRef.get()));
        doneButton.setOnClickListener(doneListener);
        AppUtils.setLayoutParams(doneButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        shareButton = (ImageButton) mainView.findViewById(AppUtils.getID("btShare", activityRef.get()));
        shareButton.setOnClickListener(shareListener);
        AppUtils.setLayoutParams(shareButton.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        // Source buttons
        ImageButton btLib = (ImageButton) mainView.findViewById(AppUtils.getID("btLib", activityRef.get()));
        btLib.setOnClickListener(pickFromLibraryListener);
        AppUtils.setLayoutParams(btLib.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        ImageButton btCam = (ImageButton) mainView.findViewById(AppUtils.getID("btCam", activityRef.get()));
        btCam.setOnClickListener(pickFromCameraListener);
        AppUtils.setLayoutParams(btCam.getLayoutParams(), buttonSize, buttonSize, -1, -1, -1, -1);

        // Bases
        baseImage = (TouchImage) mainView.findViewById(AppUtils.getID("scenarioBase", activityRef.get()));
        // Only the photo in the hole can be moved; the scene frame stays in place.
        baseImage.canDrag = false;
        baseImage.setVisibility(View.GONE);

        holeImage = (TouchImage) mainView.findViewById(AppUtils.getID("scenarioHole", activityRef.get()));
        holeImage.setVisibility(View.GONE);

        // For example, appScale 1 gives 40 px padding, so a 1080 px wide screen gives views 1040
        // px wide.
        int padding = (int) (40 * AppSettings.appScale);

        AppUtils.setLayoutParams(baseImage.getLayoutParams(), AppSettings.screenWidth - padding, AppSettings.contentHeight - (AppSettings.barsHeight * 2) - padding, -1, -1, -1, -1);
        AppUtils.setLayoutParams(holeImage.getLayoutParams(), AppSettings.screenWidth - padding, AppSettings.contentHeight - (AppSettings.barsHeight * 2) - padding, -1, -1, -1, -1);
        AppUtils.setLayoutParams(videoView.getLayoutParams(), AppSettings.screenWidth - padding, AppSettings.contentHeight - (AppSettings.barsHeight * 2) - padding, -1, -1, -1, -1);

        // The same size as the three views above, kept as a Point for the tasks and the layout
        // math.
        holeSize = new Point(AppSettings.screenWidth - padding, AppSettings.contentHeight - (AppSettings.barsHeight * 2) - padding);

        // Both touch images are still GONE at this point, so their size is given to them directly
        // instead of being read from layout.
        baseImage.setViewSize(holeSize);
        holeImage.setViewSize(holeSize);

        // Playback controls for the exported video, which videoView shows after ffmpeg succeeds.
        MediaController mc = new MediaController(activityRef.get());
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);

        //      Fontes
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btLibTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btCamTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btImageTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);

        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btBrightnessTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btContrastTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btSaturationTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btHueTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);

        AppUtils.setTextProperties((TextView) mainView.findViewById(AppUtils.getID("btFlipTxt", activityRef.get())), AppSettings.fontLight, 26 * AppSettings.appScale);

        // Progress message
        progressMessage.setTypeface(AppSettings.fontLight);
        // The size is set in raw pixels scaled by appScale, matching the other text in this
        // fragment.
        progressMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * AppSettings.appScale);

        return mainView;
    }

    /**
     * Hidden until the ffmpeg encode succeeds, then it plays outputFile.
     */
    private VideoView videoView;

    /**
     * Done is shown but disabled and dimmed until onStillImageProcessed places a photo. The top
     * bar slides in, and the fetch starts 500 ms later. VideoManager then answers through
     * videoProgress and videoLoaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        doneButton.setVisibility(View.VISIBLE);
        doneButton.setEnabled(false);
        doneButton.setAlpha(0.4f);

        progressMessage.setText(getResources().getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_VIDEO", activityRef.get())));
        progressBar.setProgress(0);

        handler.post(showTopBarRunnable);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoManager.sharedInstance(activityRef.get()).fetchVideo(video, VideoEditorFragment.this);
            }
        }, 500);

    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick changes nothing. A gallery pick gives its URI
     * in data. A camera pick is read back from cameraFile, the file the camera was given. Both
     * paths pass this fragment as the listener, so the result returns through
     * onStillImageProcessed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case galleryRequestCode: {
                    Uri selectedImage = data.getData();
                    new StillImageTask(activityRef.get(), false, holeSize, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedImage);
                    break;
                }

                case cameraRequestCode: {
                    new StillImageTask(activityRef.get(), true, holeSize, true, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraFile.fileUri);
                    break;
                }
            }
        }

    }

    @Override
    public void reload() {

    }

    @Override
    public void updateUISize() {

    }

    /**
     * The checks run in priority order, and true means the back press was consumed. After export,
     * back is never intercepted. Otherwise it closes an open slider panel. It returns from the
     * source bar (y == 0) to the tools once a photo exists. It asks before discarding a placed
     * photo. With no photo, back is left to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (exportFinished) {
            // Do nothing
            return false;
        } else if (invisibleToolsLayer.getVisibility() == View.VISIBLE) {
            invisibleToolsLayer.performClick();
            return true;
        } else if (sourceBar.getY() == 0 && holeImage.getDrawable() != null) {
            handler.post(hideSourceBarRunnable);
            handler.post(showToolsBarRunnable);
            return true;
        } else if (holeImage.getDrawable() != null) {
            // Lose your changes?
            AppUtils.showYesNoAlert(activityRef.get(), null, activityRef.get().getResources().getString(AppUtils.getIDString("STR_LOSE_CHANGES", activityRef.get())), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mainInterface != null)
                        mainInterface.onFragmentBack();
                }
            }, null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reloadPurchaseStatus() {

    }

    /**
     * The picker result comes back to onActivityResult under galleryRequestCode.
     */
    private View.OnClickListener pickFromLibraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.goPickImageFromLibrary(activityRef.get(), galleryRequestCode, VideoEditorFragment.this);
        }
    };

    /**
     * Stops quietly when read/write permission is missing. It shows an error when no file can be
     * made for the photo; otherwise it starts the camera with that file and cameraRequestCode.
     */
    private View.OnClickListener pickFromCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!AppUtils.checkReadWritePermissions(activityRef.get())) {
                return;
            }

            cameraFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
            if (cameraFile == null) {
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_CAMERA", activityRef.get())), null);
                return;
            }

            AppUtils.goPickImageFromCamera(activityRef.get(), cameraFile, cameraRequestCode, VideoEditorFragment.this);
        }
    };

    /**
     * Offers Save (row 0) and Share (row 1) for outputFile. In this class the share button is only
     * made visible in the ffmpeg success callback, which runs after encodeVideo has set
     * outputFile.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String shareText = getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()));

            final CharSequence choices[] = new CharSequence[]{getResources().getString(AppUtils.getIDString("STR_SAVE", activityRef.get())), shareText};

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int rowId) {

                    switch (rowId) {
                        case 0: {
                            // Save video
                            if (!AppUtils.checkReadWritePermissions(activityRef.get())) {
                                return;
                            }

                            // Copies the exported file to a new gallery file in the background;
                            // the caller passes a Void[] array, which SaveVideoTask casts back.
                            new SaveVideoTask(activityRef.get(), outputFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            break;
                        }

                        case 1: {
                            // Sends the exported file as a video/mp4 stream through the system
                            // chooser.
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            Uri imageFileUri = outputFile.fileUri;

                            intent.setDataAndType(imageFileUri, "video/mp4");
                            intent.putExtra(Intent.EXTRA_STREAM, imageFileUri);
                            startActivity(Intent.createChooser(intent, getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()))));
                            break;
                        }
                    }

                }
            });
            builder.show();

        }
    };

    /**
     * Closes any open slider or tools panel, hides Done and the source bar, and shows the loading
     * view. It then renders the frames with CreateVideoTask. The task gets the progress views to
     * update and reports back through onVideoTaskCompleted.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (seekBarLayout.getVisibility() == View.VISIBLE) {
                handler.post(hideSeekBarRunnable);
            }

            if (toolsBar.getVisibility() == View.VISIBLE) {
                handler.post(hideToolsBarRunnable);
            }

            doneButton.setVisibility(View.GONE);
            handler.post(hideSourceBarRunnable);
            loadingLayout.setVisibility(View.VISIBLE);

            new CreateVideoTask(activityRef.get(), progressMessage, progressBar, compositeBitmap, maskBitmap, video, holeImage, baseImage, VideoEditorFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Starts the top bar one bar height above its place and slides it to 0 over 300 ms.
     */
    private Runnable showTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);
        }
    };

    /**
     * The source and tools bars share the bottom bar. y = barsHeight puts a bar below view, and y
     * = 0 shows it.
     */
    private Runnable showSourceBarRunnable = new Runnable() {
        @Override
        public void run() {
            sourceBar.setY(AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(sourceBar, "y", sourceBar.getY(), 0, 300, null, null);
        }
    };

    /**
     * Slides the source bar out but leaves it visible, so onBackPressed tests its y position
     * rather than its visibility.
     */
    private Runnable hideSourceBarRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(sourceBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    private Runnable showToolsBarRunnable = new Runnable() {
        @Override
        public void run() {
            toolsBar.setY(AppSettings.barsHeight);
            toolsBar.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(toolsBar, "y", toolsBar.getY(), 0, 300, null, null);
        }
    };

    /**
     * Sets GONE only when the slide ends, so the visibility checks in doneListener see the bar
     * until the animation finishes.
     */
    private Runnable hideToolsBarRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(toolsBar, "y", 0, AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toolsBar.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Also shows the full-screen invisible layer, so a tap anywhere outside the panel closes it.
     */
    private Runnable showSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            seekBarLayout.setY(AppSettings.barsHeight);
            seekBarLayout.setVisibility(View.VISIBLE);
            invisibleToolsLayer.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(seekBarLayout, "y", seekBarLayout.getY(), 0, 300, null, null);
        }
    };

    /**
     * Resets y to 0 first so the slide always starts from the shown position. The panel and the
     * invisible layer both go GONE when the slide ends.
     */
    private Runnable hideSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            seekBarLayout.setY(0);
            AppUtils.playAnimatorFloat(seekBarLayout, "y", 0, AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    seekBarLayout.setVisibility(View.GONE);
                    invisibleToolsLayer.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Swaps the tools bar for the source bar so another photo can be picked.
     */
    private View.OnClickListener imageSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(hideToolsBarRunnable);
            handler.post(showSourceBarRunnable);
        }
    };

    /**
     * Mirrors the placed photo horizontally.
     */
    private View.OnClickListener flipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            holeImage.flipH();
        }
    };

    private View.OnClickListener hideSeekBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(hideSeekBarRunnable);
        }
    };

    /**
     * Shows the icon, label and stored value of the chosen tool, then opens the slider panel. The
     * seek bar listener is removed while setProgress loads the stored value. That listener ignores
     * fromUser, so setting the value would otherwise reapply the filter. A tag outside the four
     * tools leaves the slider as it was.
     */
    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            currentToolId = (int) v.getTag();

            toolSeekBar.setOnSeekBarChangeListener(null);
            switch (currentToolId) {
                case brightnessToolId: {
                    toolImage.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), AppUtils.getIDDrawable("adjust_brightness_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_BRIGHTNESS", activityRef.get())));
                    toolSeekBar.setProgress(adjusts.brightness);
                    break;
                }
                case contrastToolId: {
                    toolImage.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), AppUtils.getIDDrawable("adjust_contrast_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_CONTRAST", activityRef.get())));
                    toolSeekBar.setProgress(adjusts.contrast);
                    break;
                }
                case saturationToolId: {
                    toolImage.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), AppUtils.getIDDrawable("adjust_saturation_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_SATURATION", activityRef.get())));
                    toolSeekBar.setProgress(adjusts.saturation);
                    break;
                }
                case hueToolId: {
                    toolImage.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), AppUtils.getIDDrawable("adjust_hue_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_HUE", activityRef.get())));
                    toolSeekBar.setProgress(adjusts.hue);
                    break;
                }
            }

            toolSeekBar.setOnSeekBarChangeListener(seekBarListener);

            handler.post(showSeekBarRunnable);
        }
    };

    /**
     * Limits value to the range from -max to max. For example, with max 180, 200 gives 180 and
     * -200 gives -180.
     */
    private float clamp(float value, float max) {
        return Math.min(max, Math.max(-max, value));
    }

    // A value of 9999 only reapplies the current adjustments
    private void applyColorFilter(int value) {
        // A detached fragment skips the update entirely.
        if (isDetached()) {
            return;
        }

        ColorMatrix cm = new ColorMatrix();
        float[] a;
        float[] b;

        // Stores the value in the field for the active tool. Under defaultToolId nothing is
        // stored, but the filter is still rebuilt from the stored values.
        if (value != 9999) {
            if (currentToolId == brightnessToolId) {
                adjusts.brightness = value;
            } else if (currentToolId == contrastToolId) {
                adjusts.contrast = value;
            } else if (currentToolId == saturationToolId) {
                adjusts.saturation = value;
            } else if (currentToolId == hueToolId) {
                adjusts.hue = value;
            }
        }

        float contrast = adjusts.contrast;

        // Saturation
        float saturation = adjusts.saturation * 2;
        // Stored saturation is doubled and divided by 100. For example, 50 gives 1.0 and leaves
        // colors unchanged, 0 gives grey, and 100 gives 2.0.
        cm.setSaturation(saturation / 100);

        // Contrast and brightness
        a = cm.getArray();
        b = new float[20];
        // Each R, G and B row is scaled by contrast / 50, so 50 keeps the colors and 100 doubles
        // them. Brightness minus 50 is added to the offset column (indices 4, 9 and 14) in 0–255
        // units; for example, brightness 60 adds 10 to each channel. The alpha row, indices 15 to
        // 19, is copied unchanged.
        b[0] = a[0] * (contrast / 50);
        b[1] = a[1] * (contrast / 50);
        b[2] = a[2] * (contrast / 50);
        b[3] = a[3] * (contrast / 50);
        b[4] = a[4] * (contrast / 50) + (adjusts.brightness - 50);
        b[5] = a[5] * (contrast / 50);
        b[6] = a[6] * (contrast / 50);
        b[7] = a[7] * (contrast / 50);
        b[8] = a[8] * (contrast / 50);
        b[9] = a[9] * (contrast / 50) + (adjusts.brightness - 50);
        b[10] = a[10] * (contrast / 50);
        b[11] = a[11] * (contrast / 50);
        b[12] = a[12] * (contrast / 50);
        b[13] = a[13] * (contrast / 50);
        b[14] = a[14] * (contrast / 50) + (adjusts.brightness - 50);
        b[15] = a[15];
        b[16] = a[16];
        b[17] = a[17];
        b[18] = a[18];
        b[19] = a[19];
        cm.set(b);

        // Luminance weights for the hue rotation. Rotating about this axis changes hue while
        // keeping brightness roughly the same.
        float R = 0.213f;
        float G = 0.715f;
        float B = 0.072f;

        // Hue
        float hue = clamp((adjusts.hue - 50) * 360 / 100, 180);

        // Stored hue 50 means no rotation. The int math truncates, so 75 gives 90 degrees (π/2
        // radians) and 51 gives 3 degrees, not 3.6. The clamp keeps the angle between -180 and
        // 180.
        float ahue = hue / 180.0f * 3.14159265f;
        float acos = (float) Math.cos(ahue);
        float asin = (float) Math.sin(ahue);

        // At angle 0 (cos 1, sin 0) each row reduces to the identity; for example, row 0 becomes R
        // + (1 - R) = 1, with G - G = 0 and B - B = 0.
        a = new float[]{
                R + acos * (1 - R) + asin * (-R), G + acos * (-G) + asin * (-G), B + acos * (-B) + asin * (1 - B), 0, 0,
                R + acos * (-R) + asin * 0.143f, G + acos * (1 - G) + asin * 0.140f, B + acos * (-B) + asin * (-0.283f), 0, 0,
                R + acos * (-R) + asin * (-(1 - R)), G + acos * (-G) + asin * G, B + acos * (1 - B) + asin * B, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };

        // postConcat applies the hue rotation after the saturation, contrast and brightness
        // already in cm.
        cm.postConcat(new ColorMatrix(a));

        // The matrix is rebuilt from scratch on every call and applied only to the photo, never to
        // the scene frame.
        holeImage.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    /**
     * Both progress changes and the end of a drag apply the filter, whether the change came from
     * the user or from code.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            int value = seekBar.getProgress();

            applyColorFilter(value);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyColorFilter(seekBar.getProgress());
        }
    };

    /**
     * When the load fails, the fragment is not added, or there is no bitmap, the loading view
     * simply disappears and nothing else is shown. On success the frame is zoomed to fill the hole
     * width and centered. The mask is kept, the spinner marks the hole, and the source bar slides
     * in so a photo can be picked.
     */
    @Override
    public void videoLoaded(final boolean success, final Bitmap bitmap, final Bitmap mask) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
                MyLog.d("SUCCESS: " + success);
                MyLog.d("compositeScenario: " + compositeBitmap);

                if (success && isAdded() && bitmap != null) {
                    baseImage.reset();
                    compositeBitmap = bitmap;

                    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setAntiAlias(true);

                    baseImage.setImageBitmap(compositeBitmap);

                    // Scale the image so it fits width
                    float scale = (float) holeSize.x / compositeBitmap.getWidth();
                    baseImage.zoom(scale);
                    baseImage.centerImage();
                    baseImage.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);

                    maskBitmap = mask;

                    positionSpinner();

                    handler.post(showSourceBarRunnable);
                }
            }
        });
    }

    /**
     * Converts the mask rect from bitmap pixels to view pixels by multiplying by the base zoom. It
     * then adds the base view's position and the image's offset inside it. For example, a mask
     * left edge of 300 at zoom 0.8125 lands 243.75 px past the image's left edge.
     */
    private void positionSpinner() {

        maskRect = VideoManager.sharedInstance(activityRef.get()).getMaskRect(compositeBitmap);

        float zoom = baseImage.getZoom();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) spinnerView.getLayoutParams();
        lp.width = (int) (maskRect.width() * zoom);
        lp.height = (int) (maskRect.height() * zoom);

        RectF scaledRect = baseImage.getImageRect();

        spinnerView.setX(maskRect.left * zoom + baseImage.getX() + scaledRect.left);
        spinnerView.setY(maskRect.top * zoom + baseImage.getY() + scaledRect.top);

        ((AnimationDrawable) spinnerView.getBackground()).start();
        spinnerView.setVisibility(View.VISIBLE);

    }

    /**
     * Posted so the views change on the handler's looper.
     */
    @Override
    public void videoProgress(final int progress, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressMessage.setText(message);
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * On success the rendered frames go to ffmpeg. On failure Done is shown again, so the user can
     * retry without leaving.
     */
    @Override
    public void onVideoTaskCompleted(boolean success, final File framesFolder, final int totalFrames) {
        if (success) {
            encodeVideo(framesFolder, totalFrames);
        } else {
            // Show error message; Done comes back so the user can try again
            AppUtils.showOKAlert(activityRef.get(), activityRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_FAIL", activityRef.get())), null);
            loadingLayout.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins the downloaded audio track and the rendered JPEG frames into a new MP4 named with the
     * current time. ffmpeg progress moves the bar from 30 up. On success the result plays in
     * videoView and the share button appears. Every failure path sets exportFinished and shows the
     * same error.
     */
    private void encodeVideo(File framesFolder, final int totalFrames) {

        FFmpeg ffmpeg = FFmpeg.getInstance(activityRef.get());

        File audioFile = VideoManager.sharedInstance(activityRef.get()).getVideoFile(video, VideoManager.VIDEO_FILE_AUDIO, 0);

        // Create a file to save the video
        outputFile = AppUtils.getMyFileImage(activityRef.get(), false, "video" + System.currentTimeMillis(), ".mp4");
        if (outputFile == null) {
            exportFinished = true;
            AppUtils.showOKAlert(activityRef.get(), activityRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_FAIL", activityRef.get())), null);
            return;
        }

        // The first input is the downloaded audio track and the second is the frame sequence. The
        // frames must be named frame0000.jpg, frame0001.jpg and so on in framesFolder (four
        // zero-padded digits). The output is encoded with libx264, and -y overwrites any existing
        // file at that path.
        final String[] ffmpegParams = new String[]{"-i", audioFile.getPath(), "-f", "image2", "-i", framesFolder.getPath() + "/frame%04d.jpg", "-c:v", "libx264", "-y", outputFile.file.getAbsolutePath()};

        try {
            ffmpeg.execute(ffmpegParams, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    MyLog.d(message);

                    // Read the current frame number from ffmpeg's "frame= N fps=" output
                    int indexFrame = message.indexOf("frame=");
                    if (indexFrame != -1) {
                        int indexFps = message.indexOf("fps=");
                        String stFrame = message.substring(indexFrame + 7, indexFps - 1).trim();
                        int nFrame = Integer.parseInt(stFrame);

                        // For example, frame 120 of 240 gives 30 + 35 = 65.
                        int prog = 30 + (int) (70 * nFrame / (float) totalFrames);
                        progressBar.setProgress(prog);
                    }
                }

                @Override
                public void onFailure(String message) {
                    // Unlike a failed frame render, this path does not show Done again, and
                    // exportFinished now lets back leave the screen.
                    exportFinished = true;
                    AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_FAIL", activityRef.get())), null);
                    loadingLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(String message) {
                    exportFinished = true;

                    loadingLayout.setVisibility(View.GONE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(outputFile.file.getPath());
                    videoView.start();
                    shareButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    // Nothing
                }
            });
        } catch (Exception e) {
            // ffmpeg could not start: reported as a failed export, as onFailure does.
            exportFinished = true;
            AppUtils.showOKAlert(activityRef.get(), activityRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_CREATE_FAIL", activityRef.get())), null);
            loadingLayout.setVisibility(View.GONE);
            if (MyLog.LEVEL == Log.ERROR)
                e.printStackTrace();
        }

    }

    /**
     * The exported MP4, set in encodeVideo and read by both choices of the share dialog.
     */
    private MyFile outputFile;

    /**
     * A static task that holds the activity and file only through weak references, so it keeps no
     * reference to the fragment. It shows a non-cancelable progress dialog while the copy runs.
     */
    private static class SaveVideoTask extends AsyncTask {

        private final WeakReference<Activity> activityRef;
        private final WeakReference<MyFile> fileRef;
        private AlertDialog progressDialog;

        SaveVideoTask(Activity activity, MyFile file) {
            this.activityRef = new WeakReference<>(activity);
            this.fileRef = new WeakReference<>(file);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new SpotsDialog.Builder().setContext(activityRef.get()).setCancelable(false).setMessage(activityRef.get().getResources().getString(AppUtils.getIDString("STR_VIDEO_SAVING", activityRef.get()))).build();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return copyToGallery((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showSaveResult((Boolean) o);
        }

        /**
         * Creates a new gallery file and copies the export into it with Guava's Files.copy. It
         * then asks the media scanner to index the copy. A missing file returns false, and any
         * exception also returns false.
         */
        protected Boolean copyToGallery(Void... voids) {
            try {
                MyFile outputFile = AppUtils.getMyFileImage(activityRef.get(), true, "video" + System.currentTimeMillis(), ".mp4");
                if (outputFile == null)
                    return false;

                Files.copy(fileRef.get().file, outputFile.file);

                MediaScannerConnection.scanFile(activityRef.get(), new String[]{outputFile.file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // nada...
                    }
                });

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Always dismisses the progress dialog. A success or error alert is shown only while the
         * activity is still reachable.
         */
        protected void showSaveResult(Boolean success) {
            super.onPostExecute(success);

            progressDialog.dismiss();
            progressDialog = null;

            if (activityRef.get() != null && success) {
                AppUtils.showOKAlert(activityRef.get(), "", activityRef.get().getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())), null);
            } else if (activityRef.get() != null) {
                AppUtils.showOKAlert(activityRef.get(), activityRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), activityRef.get().getResources().getString(AppUtils.getIDString("STR_MSG_VIDEORECORD_ERROR", activityRef.get())), null);
            }
        }

    }

    /**
     * Does nothing when the photo could not be processed. Otherwise it clears the previous tint
     * and scales the photo so the eyes span half the mask width. It pans the face center onto the
     * mask center, or centers the photo when there is no face or mask. It then enables Done and
     * swaps the source bar for the tools. The adjusts values are kept, so the next slider change
     * applies them all to this photo.
     */
    @Override
    public void onStillImageProcessed(Bitmap bitmap, MyFaceInfo faceInfo) {

        if (bitmap != null) {

            holeImage.setImageBitmap(bitmap);
            holeImage.reset();

            // Clears the tint from the previous photo.
            holeImage.setColorFilter(null);

            // These offsets center the photo in the hole view's size when no face is found (the
            // view is still GONE here, so its own size is 0). For example, a 1040 px wide hole and
            // an 800 px wide bitmap give xPos = 120.
            int xPos = holeSize.x / 2 - bitmap.getWidth() / 2;
            int yPos = holeSize.y / 2 - bitmap.getHeight() / 2;

            if (faceInfo != null && maskRect != null) {
                // halfMaskWidth is half the mask width in view pixels. For example, a mask 400 px
                // wide at base zoom 0.8125 gives 162.5.
                float halfMaskWidth = maskRect.width() * baseImage.getZoom() / 2;
                PointF basePan = baseImage.getPan();
                if (faceInfo.midPoint != null) {
                    // The photo is zoomed so the distance between the eyes spans half the mask
                    // width. For example, halfMaskWidth 162.5 and eyeDistance 65 give s = 2.5.
                    float s = halfMaskWidth / faceInfo.eyeDistance;
                    holeImage.zoomlefttop(s);
                    // Pans so the face midpoint, scaled by the photo's new zoom, lines up with the
                    // mask center, scaled by the base zoom; the base image's own pan is
                    // subtracted.
                    holeImage.pan(-(maskRect.centerX() * baseImage.getZoom()) + (faceInfo.midPoint.x * holeImage.getZoom()) - basePan.x, -(maskRect.centerY() * baseImage.getZoom()) + (faceInfo.midPoint.y * holeImage.getZoom()) - basePan.y);
                } else {
                    // Position the image so the face middle is in the rect's center
                    PointF faceMidPoint = new PointF(faceInfo.x + (faceInfo.width / 2.0f), faceInfo.y + (faceInfo.height / 2.0f));

                    float eyeDistance = Math.abs(faceInfo.righteye.x - faceInfo.lefteye.x);
                    float s = halfMaskWidth / eyeDistance;

                    holeImage.zoomlefttop(s);
                    float px = -(maskRect.centerX() * baseImage.getZoom()) + (faceMidPoint.x * holeImage.getZoom()) - basePan.x;
                    float py = -(maskRect.centerY() * baseImage.getZoom()) + (faceMidPoint.y * holeImage.getZoom()) - basePan.y;

                    holeImage.pan(px, py);
                }

            } else {
                // No face or no mask rect: the xPos and yPos offsets center the photo in the hole.
                holeImage.pan(-xPos, -yPos);
            }

            holeImage.setVisibility(View.VISIBLE);
            // Gives the photo the base image's on-screen rect as its clip.
            holeImage.setClip(baseImage.getImageRect());
            spinnerView.setVisibility(View.GONE);

            // Done becomes usable only here, so an export always has a placed photo.
            doneButton.setEnabled(true);
            doneButton.setAlpha(1.0f);

            handler.post(hideSourceBarRunnable);
            handler.post(showToolsBarRunnable);
        }

    }
}
