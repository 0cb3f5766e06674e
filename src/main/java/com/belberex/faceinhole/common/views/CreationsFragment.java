/*
 * Shows the user's saved creations in a grid inside a panel that slides in from the left, lets the
 * user toggle selections by tapping, and then delete, save to the gallery, or share the selected
 * images. The list comes from ScenariosManager when the view is created and again after a delete.
 * The selected map, keyed by creation id, is shared by the grid adapter, the button logic and the
 * action handlers. Opening is posted once the activity is created; closing animates the panel out
 * and then calls the listener's onFragmentBack. Instances must come from newInstance, because
 * activityRef, read throughout onCreateView, is assigned only there.
 */
package com.belberex.faceinhole.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.common.io.Files;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.model.Creation;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CreationsFragment extends Fragment implements FragmentInterface {
    /**
     * Set both by newInstance and by onAttach, and cleared in onDetach, so callers must check it
     * for null before use.
     */
    private MainInterface listener;
    /**
     * Supplies the Context for every resource id lookup, dialog and layout manager in this class.
     */
    private WeakReference<Activity> activityRef;

    private FrameLayout mainFrame;
    private LinearLayout contentLayout;
    private ImageButton deleteButton, shareButton;
    private RecycleAdapter adapter;

    /**
     * Runnables are posted here rather than run directly, so the panel animations start on a later
     * turn of the message loop.
     */
    private Handler handler = new Handler();
    /**
     * Adapter positions index into this list, and it is replaced as a whole, never edited in
     * place.
     */
    private ArrayList<Creation> creations = new ArrayList<Creation>();
    /**
     * Keyed by creation id, so tapping an item that is already selected removes it. The entries
     * outlive view rebinding, which lets check icons be redrawn from it.
     */
    private HashMap<Integer,Creation> selected = new HashMap<>();

    /**
     * Also used as the divisor of the screen width when sizing each cell.
     */
    private int gridColumns = 3;
    private GestureDetectorCompat gestureDetector;

    public CreationsFragment() {
        if (AppSettings.isTablet)
            gridColumns = 5;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MainInterface fails here with a RuntimeException instead
        // of failing later on a null listener.
        if (context instanceof MainInterface) {
            listener = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a hide animation ending after detach skips the onFragmentBack call.
        listener = null;
    }

    public static CreationsFragment newInstance(MainInterface listener, Activity activity) {
        CreationsFragment mFrag = new CreationsFragment();
        mFrag.listener = listener;
        mFrag.activityRef = new WeakReference<Activity>(activity);
        return mFrag;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the slide-in once the activity exists.
        handler.post(showContentRunnable);
    }

    /**
     * Public way to close the panel. It runs the same animation as tapping outside the content,
     * ending in onFragmentBack.
     */
    public void forceHideClose() {
        handler.post(hideContentRunnable);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppUtils.getIDLayout("creations_fragment", activityRef.get()), container, false);

        // Setting a click listener makes the root clickable, so taps on it are handled here
        // instead of reaching views underneath.
        rootView.setOnClickListener(AppSettings.emptyClick);

        mainFrame = (FrameLayout)rootView.findViewById(AppUtils.getID("main", activityRef.get()));
        // mainFrame surrounds the content, so a tap outside the panel closes it.
        mainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(hideContentRunnable);
            }
        });
        contentLayout = (LinearLayout) rootView.findViewById(AppUtils.getID("content", activityRef.get()));

        deleteButton = (ImageButton)rootView.findViewById(AppUtils.getID("btDelete", activityRef.get()));
        // Both buttons start disabled at half alpha. Only updateButtons enables them, once a
        // selection exists.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(deleteClickListener);
        deleteButton.setAlpha(0.5f);

        shareButton = (ImageButton)rootView.findViewById(AppUtils.getID("btShare", activityRef.get()));
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(shareClickListener);
        shareButton.setAlpha(0.5f);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(AppUtils.getID("recyclerView", activityRef.get()));
        recyclerView.setLayoutManager(new GridLayoutManager(activityRef.get(), gridColumns));
        adapter = new RecycleAdapter(activityRef.get());
        recyclerView.setAdapter(adapter);

        // Detect the slide gesture
        gestureDetector = new GestureDetectorCompat(activityRef.get(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
            @Override
            public void onShowPress(MotionEvent e) {

            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent e) {

            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any fling over the grid, in any direction, closes the panel. Returning false
                // leaves the event to the grid.
                forceHideClose();
                return false;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets the RecyclerView still scroll and its items still receive
                // taps. The detector only observes the touch stream.
                return false;
            }
        });
        View bar = rootView.findViewById(AppUtils.getID("bar", activityRef.get()));
        // The content panel is as wide as the screen minus barsHeight. The grid is contentHeight
        // minus barsHeight tall, leaving room for the bar of that height.
        AppUtils.setLayoutParams(contentLayout.getLayoutParams(), AppSettings.screenWidth - AppSettings.barsHeight, -1f, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(bar.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1f, AppSettings.contentHeight - AppSettings.barsHeight, -1f, -1f, -1f, -1f);

        // The adapter reads the creations field on every call, so assigning it after setAdapter
        // still gives the first layout the loaded list.
        creations = ScenariosManager.sharedInstance(activityRef.get()).getMyCreations();

        return rootView;
    }


    /**
     * Broadcasts a media-scanner request for a single file so other apps can index it. It is used
     * alongside MediaScannerConnection in SaveImageTask.
     */
    private static void scanMediaFile(Context context, File photo) {
        Uri contentUri = Uri.fromFile(photo);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Both buttons start disabled at half alpha. Delete is enabled with one or more
     * selections, and share only with exactly one.
     */
    private void updateButtons() {
        // The reset comes first, so every path through the checks below leaves the buttons in a
        // defined state.
        shareButton.setEnabled(false);
        shareButton.setAlpha(0.5f);
        deleteButton.setEnabled(false);
        deleteButton.setAlpha(0.5f);
        if (selected.size() > 0) {
            if (selected.size() >= 1) {
                deleteButton.setEnabled(true);
                deleteButton.setAlpha(1f);
            }
            if (selected.size() == 1) {
                shareButton.setEnabled(true);
                shareButton.setAlpha(1f);
            }
        }
    }

    private Runnable showContentRunnable = new Runnable() {
        @Override
        public void run() {
            // The panel is first placed exactly its own width off the left edge, then slid to x =
            // 0 over 300 ms. With screenWidth 1080 and barsHeight 120 it starts at -960. The dim
            // background is applied only after the slide ends.
            contentLayout.setX(-(float)(AppSettings.screenWidth - AppSettings.barsHeight));
            AppUtils.playAnimatorFloat(contentLayout, "x", contentLayout.getX(), 0f, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mainFrame.setBackgroundColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK_ALPHA", activityRef.get())));
                }
            });
        }
    };

    private Runnable hideContentRunnable = new Runnable() {
        @Override
        public void run() {
            // Mirrors the slide-in, moving from 0 back to the same negative offset over 300 ms.
            // The fragment is reported back only when the animation has finished.
            AppUtils.playAnimatorFloat(contentLayout, "x", 0f, -(float)(AppSettings.screenWidth - AppSettings.barsHeight), 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (listener != null)
                        listener.onFragmentBack();
                }
            });

        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is removed until the user confirms. The negative button only dismisses the
            // dialog.
            new AlertDialog.Builder(activityRef.get())
                    .setMessage(getResources().getString(AppUtils.getIDString("STR_DELETE_CONFIRM", activityRef.get())))
                    .setPositiveButton(getResources().getString(AppUtils.getIDString("STR_YES", activityRef.get())), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Each selected creation loses both its file and its manager record.
                            // The list is then reloaded and the selection cleared, because the map
                            // still holds the removed ids. Buttons and grid are refreshed last so
                            // they reflect the empty selection and the new list.
                            for (Creation creation : selected.values()) {
                                new File(creation.path).delete();
                                ScenariosManager.sharedInstance(activityRef.get()).delCreation(creation);
                            }
                            selected.clear();
                            creations = ScenariosManager.sharedInstance(activityRef.get()).getMyCreations();
                            updateButtons();
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(getResources().getString(AppUtils.getIDString("STR_NO", activityRef.get())), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String STR_SHARE = getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()));
            // Item 0 saves to the gallery and item 1 shares, matching the which check below.
            CharSequence options[] = new CharSequence[] { getResources().getString(AppUtils.getIDString("STR_SAVE", activityRef.get())), STR_SHARE };
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Runs on the thread pool executor instead of the default serial one. It
                        // gets the live selected map, which it reads later on its background
                        // thread.
                        new SaveImageTask(activityRef.get(), selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else {
                        // Each selected creation is copied into a new file from
                        // AppUtils.getMyFileImage and sent through a chooser with that file's Uri.
                        // Because sharing is enabled only with exactly one selection, this
                        // normally opens a single chooser. A failing copy is logged, and that
                        // creation is skipped.
                        for (Creation creation : selected.values()) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            try {
                                MyFile myFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
                                Files.copy(new File(creation.path), myFile.file);
                                Uri uri = myFile.fileUri;
                                shareIntent.setData(uri);
                                shareIntent.setType("image/jpeg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(shareIntent, getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()))));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            builder.show();
        }
    };

    /**
     * Binds the creations list to grid cells and toggles selection on tap. It reads the fragment's
     * creations and selected fields directly, so changes to them show after notifyDataSetChanged.
     */
    private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        RecycleAdapter(Context aContext) {
            context = aContext;
        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public String id;
            /**
             * Written on each bind, so the click listener below looks up the creation the holder
             * currently shows.
             */
            int position;
            ImageView checkIcon;

            ViewHolder(View itemView) {
                super(itemView);

                image = (ImageView)itemView.findViewById(AppUtils.getID("preview", context));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping toggles the creation's presence in the selection. The whole grid
                        // is then refreshed so every check icon is redrawn from the map.
                        Creation creation = creations.get(position);
                        if (selected.containsKey(creation.id)) {
                            selected.remove(creation.id);
                        } else {
                            selected.put(creation.id, creation);
                        }
                        updateButtons();
                        adapter.notifyDataSetChanged();
                    }
                });
                checkIcon = (ImageView)itemView.findViewById(AppUtils.getID("check", context));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(AppUtils.getIDLayout("creation_grid_element", context), viewGroup, false) ;
            return new ViewHolder(view);
        }

        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            Creation creation = creations.get(position);
            ViewHolder hold = (ViewHolder)holder;
            // Stores the holder's own adapter position for the tap handler, instead of the
            // position argument.
            hold.position = hold.getAdapterPosition();
            int gWidth = AppSettings.screenWidth / gridColumns;

            Point size = new Point();
            // The cell width is an integer share of the screen, and its height follows the aspect
            // of previewRefSize. Multiplying before dividing keeps integer precision. With
            // screenWidth 1080, 3 columns and previewRefSize 400x600, the cell is 360 wide and
            // 360*600/400 = 540 tall.
            size.x = AppSettings.screenWidth / gridColumns;
            size.y = size.x * AppSettings.previewRefSize.y / AppSettings.previewRefSize.x;

            AppUtils.setLayoutParams(hold.image.getLayoutParams(), size.x, size.y, -1f, -1f, -1f, -1f);
            // The check icon is a square a quarter of the cell width, so a 360-wide cell gets a
            // 90x90 icon.
            AppUtils.setLayoutParams(hold.checkIcon.getLayoutParams(), (int)(gWidth * 0.25), (int)(gWidth * 0.25), -1f, -1f, -1f, -1f);

            Glide.with(context).load(Uri.parse("file://"+creation.path)).into(hold.image);

            // Visibility is set on every bind, because recycled holders may still show the
            // previous item's state.
            if (selected.containsKey(creation.id)) {
                hold.checkIcon.setVisibility(View.VISIBLE);
            } else {
                hold.checkIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return creations.size();
        }
    }

    /**
     * Holds the context and the selection only through weak references, and reports success or
     * failure with an alert when it finishes.
     */
    private static class SaveImageTask extends AsyncTask {
        private AlertDialog progressDialog;
        private final WeakReference<Context> contextRef;
        private WeakReference<HashMap<Integer,Creation>> selectedRef;

        SaveImageTask(Context context, HashMap<Integer,Creation> selected) {
            contextRef = new WeakReference<Context>(context);
            selectedRef = new WeakReference<HashMap<Integer,Creation>>(selected);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is built only while the context is still reachable. It cannot be
            // cancelled, so it stays until onSaveResult dismisses it.
            if (contextRef.get() != null) {
                progressDialog = new SpotsDialog.Builder()
                        .setContext(contextRef.get())
                        .setCancelable(false)
                        .setMessage(contextRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_SAVING", contextRef.get())))
                        .build();
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // AsyncTask is used without type parameters, so the arguments are cast to Void[] and
            // handed to saveImage.
            return saveImage((Void[])objects);
        }

        protected Boolean saveImage(Void... voids) {
            try {
                // Passing true asks getMyFileImage for the target file. A null result ends the
                // save as a failure before any copy.
                MyFile myFile = AppUtils.getMyFileImage(contextRef.get(), true, null, null);
                if (myFile == null)
                    return false;

                Creation creation = null;
                File f = null;

                // Only the last selected creation is saved
                for (Creation cc : selectedRef.get().values()) {
                    creation = cc;
                    f = new File(creation.path);
                }

                // With an empty selection f stays null and Guava's copy throws. The catch below
                // turns that into a false result.
                Files.copy(f,myFile.file);

                // The copied file is indexed through MediaScannerConnection, which logs the
                // scanned path and Uri. It is then also sent to scanMediaFile's broadcast.
                MediaScannerConnection.scanFile(contextRef.get(), new String[] {myFile.file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
                scanMediaFile(contextRef.get(), myFile.file);

                return true;

            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Casts the raw result back to Boolean and delegates, mirroring doInBackground.
            onSaveResult((Boolean)o);
        }

        protected void onSaveResult(Boolean ok) {
            super.onPostExecute(ok);
            // progressDialog stays null if onPreExecute found no context, hence the check before
            // dismissing.
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;

            // A successful save shows a done alert, and a failure shows an error alert. If the
            // context has gone, neither is shown.
            if (contextRef.get() != null && ok) {
                AppUtils.showOKAlert(contextRef.get(), "", contextRef.get().getResources().getString(AppUtils.getIDString("STR_DONE",contextRef.get())), null);

            } else if (contextRef.get() != null) {
                AppUtils.showOKAlert(contextRef.get(), contextRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", contextRef.get())), contextRef.get().getResources().getString(AppUtils.getIDString("STR_MSG_SCENARIORECORD_ERROR", contextRef.get())), null);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void updateUISize() {

    }

    @Override
    public void reloadPurchaseStatus() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
