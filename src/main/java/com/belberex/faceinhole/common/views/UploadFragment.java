/*
 * Shows a panel at the bottom of the screen where the user titles a scenario and picks private or
 * public visibility, then finishes or uploads it when Done is pressed. On the public path it reads
 * the scenario image, its thumbnail and one mask per hole from an app folder under md5 file names,
 * JPEG-compresses and Base64-encodes them into a map, and sends that map through WSManager.
 * ServerEvent then dismisses the progress dialog and shows a success or error alert; on success,
 * pressing OK navigates back and reports completion. The private path navigates back and reports
 * completion at once. The panel slides in after the activity is created and is moved by a global
 * layout listener that watches the visible window height as the keyboard opens and closes.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.UploadInterface;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.core.WSTask;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.utils.AppUtils;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadFragment extends Fragment implements FragmentInterface, WSManager.WSServerListener
{
	private MainInterface mainListener;
	private Handler handler = new Handler();
	private UploadInterface uploadListener;
	private WeakReference<Activity> activityRef;
	private Scenario scenario;
	private View panelView;
	private int panelHeight = 0;
	private EditText titleInput;
	private Button privateButton;
	private Button publicButton;
	private TextView hintText;
	private View decorView;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private int lastWindowHeight;
	private AlertDialog progressDialog;

	/**
	 * Replaces the listener set by newInstance with the hosting context; a host that is not a
	 * MainInterface throws.
	 */
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof MainInterface)
			mainListener = (MainInterface)context;
		else
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void onDetach()
	{
		super.onDetach();
		// Cleared so that late clicks or server callbacks skip navigation; every use checks for
		// null.
		mainListener = null;
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		// The keyboard listener sits on the activity's window, which outlives this view.
		if (decorView != null)
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * The click handlers and onCreateView read the activity reference, upload listener and
	 * scenario, so the fragment depends on the fields set here.
	 */
	public static UploadFragment newInstance(MainInterface mainListener, UploadInterface uploadListener, final Scenario scenario, Activity activity)
	{
		UploadFragment fragment = new UploadFragment();
		fragment.mainListener = mainListener;
		fragment.uploadListener = uploadListener;
		fragment.scenario = scenario;
		fragment.activityRef = new WeakReference<>(activity);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Posting defers the slide until after the current main-thread message, when onCreateView
		// has already set panelView and panelHeight.
		handler.post(slidePanelRunnable);
	}

	private View.OnClickListener uploadClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The public button's selected state alone decides between uploading and finishing
			// locally.
			if (publicButton.isSelected())
			{
				progressDialog = new SpotsDialog.Builder().setContext(activityRef.get()).setCancelable(false).setMessage(getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_UPLOADING", activityRef.get()))).build();
				progressDialog.show();

				ArrayList<String> filenames = new ArrayList<>();
				Bitmap image = null;
				Bitmap thumb = null;
				ArrayList<Bitmap> masks = new ArrayList<>();
				boolean success = true;
				File extDir = activityRef.get().getExternalFilesDir(null);
				File scenariosDir = new File(extDir, ".MyScenarios");

				// The list order drives the decoding below. For scenarioId "s" with 2 holes it is
				// s, s_thumb, s_1, s_2; index 0 becomes the image, 1 the thumbnail, and 2 and 3
				// the masks.
				filenames.add(scenario.scenarioId);
				filenames.add(scenario.scenarioId + "_thumb");

				// Holes are numbered from 1; with zero holes no masks are added and the upload
				// sends an empty list.
				for (int index = 1; index <= scenario.holes; index++)
					filenames.add(scenario.scenarioId + "_" + index);

				int index = 0;

				for (String filename : filenames)
				{
					try
					{
						// Files are stored under the md5 of the logical name, not the name itself.
						File file = new File(scenariosDir, AppUtils.md5(filename));

						if (index == 0)
							image = BitmapFactory.decodeFile(file.getAbsolutePath());
						else if (index == 1)
							thumb = BitmapFactory.decodeFile(file.getAbsolutePath());
						else
							masks.add(BitmapFactory.decodeFile(file.getAbsolutePath()));

						index++;
					}
					catch (Exception ignored)
					{
						// An exception stops the loop and marks the upload as failed; the
						// remaining files are not read.
						success = false;
						break;
					}
				}

				// decodeFile answers null for a missing or unreadable file
				if (image == null || thumb == null || masks.contains(null))
					success = false;

				// Carries every upload field; the server reply comes back through ServerEvent.
				HashMap<String, Object> content = new HashMap<>();

				if (success)
				{
					content.put("title", titleInput.getText().toString());
					content.put("scenarioactive", 1);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Every picture is sent as JPEG at quality 90, including the masks.
					image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
					// Base64.DEFAULT inserts line breaks into the output, and the server receives
					// the strings with those breaks.
					String b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					content.put("image", b64);

					baos = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.JPEG, 90, baos);
					b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					content.put("thumb", b64);

					ArrayList<String> b64Masks = new ArrayList<>();

					for (index = 0; index < masks.size(); index++)
					{
						baos = new ByteArrayOutputStream();
						masks.get(index).compress(Bitmap.CompressFormat.JPEG, 90, baos);
						b64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
						b64Masks.add(b64);
					}

					// Mask strings keep the order of the hole numbers.
					content.put("masks", b64Masks);
					content.put("tags", "");
					content.put("cat", 10);

					// The progress dialog stays up until ServerEvent dismisses it.
					WSManager.doUploadScenario(UploadFragment.this, content);
				}
				else
				{
					// Only the failure branch dismisses the dialog here; the success branch leaves
					// that to ServerEvent.
					progressDialog.dismiss();
					AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_ERROR", activityRef.get())), null);
				}
			}
			else
			{
				// The private choice sends nothing to the server but reports completion just as a
				// successful upload does.
				if (mainListener != null)
					mainListener.onFragmentBack();

				if (uploadListener != null)
					uploadListener.uploadComplete(scenario, true);
			}
		}
	};

	private View.OnClickListener visibilityClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View button)
		{

			// Keeps exactly one of the two buttons selected and swaps the hint text to match.
			if (button == privateButton)
			{
				privateButton.setSelected(true);
				publicButton.setSelected(false);
				hintText.setText(getResources().getText(AppUtils.getIDString("STR_SCENARIO_PRIVATE_HINT", activityRef.get())));
			}
			else
			{
				privateButton.setSelected(false);
				publicButton.setSelected(true);
				hintText.setText(getResources().getText(AppUtils.getIDString("STR_SCENARIO_PUBLIC_HINT", activityRef.get())));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// Layout and view ids are looked up by name through AppUtils, so the activity reference
		// must be set before the view is built.
		View v = inflater.inflate(AppUtils.getIDLayout("upload_fragment", activityRef.get()), parent, false);
		panelView = v.findViewById(AppUtils.getID("panelUpload", activityRef.get()));
		titleInput = (EditText)v.findViewById(AppUtils.getID("txtTitle", activityRef.get()));
		privateButton = (Button)v.findViewById(AppUtils.getID("btPrivate", activityRef.get()));
		publicButton = (Button)v.findViewById(AppUtils.getID("btPublic", activityRef.get()));
		Button doneButton = (Button)v.findViewById(AppUtils.getID("btDone", activityRef.get()));
		hintText = (TextView)v.findViewById(AppUtils.getID("txtHint", activityRef.get()));

		AppUtils.setTextProperties(privateButton, AppSettings.fontLight, 45F * AppSettings.appScale);
		// Each of the three buttons gets a third of the screen width and a height of 140 scaled
		// units.
		AppUtils.setLayoutParams(privateButton.getLayoutParams(), AppSettings.screenWidth / 3, 140F * AppSettings.appScale, -1, -1, -1, -1);
		// Private is the default, so pressing Done without changing anything takes the local path.
		privateButton.setSelected(true);
		privateButton.setOnClickListener(visibilityClickListener);

		AppUtils.setTextProperties(publicButton, AppSettings.fontLight, 45F * AppSettings.appScale);
		AppUtils.setLayoutParams(publicButton.getLayoutParams(), AppSettings.screenWidth / 3, 140F * AppSettings.appScale, -1, -1, -1, -1);
		publicButton.setOnClickListener(visibilityClickListener);

		AppUtils.setTextProperties(doneButton, AppSettings.fontLight, 45F * AppSettings.appScale);
		AppUtils.setLayoutParams(doneButton.getLayoutParams(), AppSettings.screenWidth / 3, 140F * AppSettings.appScale, -1, -1, -1, -1);
		doneButton.setOnClickListener(uploadClickListener);

		AppUtils.setTextProperties(titleInput, AppSettings.fontLight, 60F * AppSettings.appScale);
		AppUtils.setLayoutParams(titleInput.getLayoutParams(), -1, 140F * AppSettings.appScale, -1, -1, -1, -1);

		AppUtils.setTextProperties(hintText, AppSettings.fontLight, 50F * AppSettings.appScale);
		AppUtils.setLayoutParams(hintText.getLayoutParams(), -1, 140F * AppSettings.appScale, -1, -1, -1, -1);

		panelView.measure(-1, -2);
		// Measured once here; both the slide-in target and the reset target depend on this height.
		panelHeight = panelView.getMeasuredHeight();

		v.setOnClickListener(AppSettings.emptyClick);

		// Watches the activity's whole window, because the keyboard shrinks the window rather than
		// this fragment's view.
		decorView = activityRef.get().getWindow().getDecorView();
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
			// Reused on every layout pass instead of being allocated each time.
			private final Rect windowVisibleDisplayFrame = new Rect();

			@Override
			public void onGlobalLayout()
			{
				decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
				final int visibleWindowHeight = windowVisibleDisplayFrame.height();

				// Nothing to compare against on the first layout
				if (lastWindowHeight != 0)
				{
					// Raising
					if (lastWindowHeight > visibleWindowHeight)
					{
						// The shrink amount stands in for the keyboard height: a visible height
						// going from 1920 to 1100 gives 820.
						int diff = lastWindowHeight - windowVisibleDisplayFrame.height();
						raisePanelForKeyboard(diff);
					}
					// Lowering
					else if (lastWindowHeight < visibleWindowHeight)
						resetPanelPosition();
				}

				// Stored on every pass, so each comparison is against the previous layout only.
				lastWindowHeight = visibleWindowHeight;
			}
		};

		decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// Only the Done action is consumed, to close the keyboard; other actions return
				// false and take their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					AppUtils.hideKeyboard(activityRef.get(), v.getWindowToken());
					handled = true;
				}

				return handled;
			}
		});

		return v;
	}

	/**
	 * The target y ignores panelHeight. With screenHeight 1920, navigationHeight 0, diff 800,
	 * density 3 and appScale 1 it is 1920 - 800 - 120 - 140 = 860.
	 */
	private void raisePanelForKeyboard(int diff)
	{
		AppUtils.playAnimatorFloat(panelView, "y", panelView.getY(), AppSettings.screenHeight - AppSettings.navigationHeight - diff - 40F * AppSettings.density - 140F * AppSettings.appScale, 200, null, null);
	}

	private void resetPanelPosition()
	{
		// Returns to the same resting y that the slide-in animation ends on.
		AppUtils.playAnimatorFloat(panelView, "y", panelView.getY(), AppSettings.screenHeight - panelHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight, 200, null, null);
	}

	private Runnable slidePanelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Starts at screenHeight, just below the visible area, and rises over 200 ms.
			AppUtils.playAnimatorFloat(panelView, "y", AppSettings.screenHeight, AppSettings.screenHeight - panelHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight, 200, null, null);
		}
	};

	/**
	 * These interface hooks do nothing for this panel.
	 */
	@Override
	public void reload()
	{
	}

	@Override
	public void reloadPurchaseStatus()
	{
	}

	@Override
	public void updateUISize()
	{
	}

	@Override
	public boolean onBackPressed()
	{
		return true;
	}

	/**
	 * Skips all work while the activity is finishing, and the dialog is then left undismissed. The
	 * alerts are posted through the handler created with the fragment.
	 */
	@Override
	public void ServerEvent(final WSTask.QueueEntry entry)
	{
		if (activityRef.get() != null && !activityRef.get().isFinishing())
		{
			progressDialog.dismiss();
			progressDialog = null;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Any status other than 200 counts as a failure, including other 2xx codes.
					if (entry.getResponseCode() != HttpURLConnection.HTTP_OK)
						AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_ERROR", activityRef.get())), null);
					else
					{
						AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_UPLOADING_OK", activityRef.get())), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Navigation and the completion report wait until the user accepts
								// the success alert.
								if (mainListener != null)
									mainListener.onFragmentBack();

								if (uploadListener != null)
									uploadListener.uploadComplete(scenario, true);
							}
						});
					}
				}
			});
		}
	}
}
