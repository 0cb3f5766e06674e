/*
 * Loads an image from a content Uri off the main thread, downsamples it toward a target size,
 * applies the rotation from AppUtils.rotateImageIfRequired, can look for a face, and hands the
 * bitmap and face data to a listener. onPreExecute shows a progress dialog that cannot be
 * cancelled, doInBackground fills the bitmap and faceInfo fields, and onPostExecute dismisses the
 * dialog and then calls the listener or shows an error alert. The activity and listener are held
 * weakly, so either may be gone by the end and is then skipped. Face data takes one of two shapes:
 * eyes plus a bounding box from the Play Services detector, or a midpoint plus eye distance from
 * the platform detector.
 */
package com.belberex.faceinhole.common.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.belberex.faceinhole.common.model.MyFaceInfo;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;

public class StillImageTask extends AsyncTask<Uri, Void, Boolean>
{
	/**
	 * Called on the UI thread after a successful load; faceInfo is null when detection was off or
	 * produced nothing usable.
	 */
	public interface StillImageInterface
	{
		public void onStillImageProcessed(Bitmap image, MyFaceInfo faceInfo);
	}

	/**
	 * Weak, so a running task does not keep a closed activity alive; every use re-reads get().
	 */
	private final WeakReference<Activity> activityRef;
	private final WeakReference<StillImageInterface> listenerRef;
	private boolean preferAccurate;
	private Point targetSize;
	private boolean detectFaces;
	private Bitmap bitmap;
	private AlertDialog progressDialog;

	StillImageTask(Activity activity, boolean preferAccurate, Point targetSize, boolean detectFaces, StillImageInterface listener)
	{
		activityRef = new WeakReference<>(activity);
		this.targetSize = targetSize;
		this.preferAccurate = preferAccurate;
		this.detectFaces = detectFaces;
		listenerRef = new WeakReference<>(listener);
	}

	/**
	 * Written only in doInBackground and read in onPostExecute; stays null unless one of the two
	 * detectors yields a result.
	 */
	private MyFaceInfo faceInfo;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Builds the dialog from the activity, so the activity must still be alive when the task
		// starts.
		progressDialog = new SpotsDialog.Builder()
				.setContext(activityRef.get())
				.setCancelable(false)
				.setMessage(activityRef.get().getResources().getString(AppUtils.getIDString("STR_PROCESS_IMAGE", activityRef.get())))
				.build();
		progressDialog.show();
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected Boolean doInBackground(Uri... params)
	{
		// Only the first Uri is used; any others are ignored.
		Uri uri = params[0];

		if (uri != null)
		{
			String path = uri.getPath();

			if (path != null)
			{
				BitmapFactory.Options options;

				try
				{
					options = new BitmapFactory.Options();
					// First pass reads only the image dimensions into options, without allocating
					// pixels.
					options.inJustDecodeBounds = true;
					try (java.io.InputStream in = activityRef.get().getContentResolver().openInputStream(uri))
					{
						BitmapFactory.decodeStream(in, null, options);
					}
					// The sample size comes from the dimensions just read, so the second decode
					// allocates a smaller bitmap for large images.
					options.inSampleSize = AppUtils.calculateInSampleSize(options, targetSize.x, targetSize.y);
					options.inJustDecodeBounds = false;
					// Opens a fresh stream because the bounds pass has already consumed the first
					// one.
					try (java.io.InputStream in = activityRef.get().getContentResolver().openInputStream(uri))
					{
						bitmap = BitmapFactory.decodeStream(in, null, options);
					}

					bitmap = AppUtils.rotateImageIfRequired(activityRef.get().getContentResolver(), bitmap, uri);

					if (bitmap == null)
						return false;

					if (detectFaces)
					{
						boolean foundFace = false;

						FaceDetector detector;

						try
						{
							// All landmarks are requested because the eye positions come from
							// them; tracking is off because each call handles a single still
							// frame.
							detector = new FaceDetector.Builder(activityRef.get()).setLandmarkType(FaceDetector.ALL_LANDMARKS).setMode(FaceDetector.FAST_MODE).setTrackingEnabled(false).build();

							try
							{
								// When the detector is not operational, foundFace stays false and
								// the platform detector below runs instead.
								if (detector.isOperational())
								{
									SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(bitmap).build());
									detector.release();

									// Only the first face is used. Any exception in this block,
									// including one from an empty result, leaves foundFace false.
									Face face = faces.get(0);
									PointF lefteye = null;
									PointF righteye = null;

									for (Landmark landmark : face.getLandmarks())
									{
										switch (landmark.getType())
										{
											case Landmark.LEFT_EYE:
												lefteye = landmark.getPosition();
												MyLog.d(String.format("LEFT EYE: %fx%f", lefteye.x, lefteye.y));
												break;
											case Landmark.RIGHT_EYE:
												righteye = landmark.getPosition();
												MyLog.d(String.format("RIGHT EYE: %fx%f", righteye.x, righteye.y));
												break;
										}
									}

									// Both eyes are required; if either is missing, faceInfo stays
									// null but foundFace is still set, so the fallback is skipped.
									if (lefteye != null && righteye != null)
									{
										faceInfo = new MyFaceInfo();
										faceInfo.lefteye = lefteye;
										faceInfo.righteye = righteye;
										faceInfo.x = face.getPosition().x;
										faceInfo.y = face.getPosition().y;
										faceInfo.width = face.getWidth();
										faceInfo.height = face.getHeight();
									}

									foundFace = true;
								}
							}
							catch (Exception e)
							{
								if (MyLog.LEVEL == Log.ERROR)
									e.printStackTrace();
							}
							finally
							{
								if (detector != null)
									detector.release();
							}
						}
						catch (Exception e)
						{
							if (MyLog.LEVEL == Log.ERROR)
								e.printStackTrace();
						}

						// Fall back to the platform detector when the Play Services one was unavailable or failed
						if (!foundFace)
						{
							android.media.FaceDetector platformDetector;

							try
							{
								// The platform detector accepts only RGB_565 bitmaps, so the
								// decoded image is redrawn into one of the same size.
								Bitmap rgb565Bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(rgb565Bitmap);
								Paint paint = new Paint();
								paint.setColor(Color.BLACK);
								canvas.drawBitmap(bitmap, 0, 0, paint);

								// Allows at most one face, which matches the one-element array
								// passed to findFaces.
								platformDetector = new android.media.FaceDetector(rgb565Bitmap.getWidth(), rgb565Bitmap.getHeight(), 1);

								android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[1];

								int result = platformDetector.findFaces(rgb565Bitmap, faces);

								// findFaces returns how many faces it filled in; zero leaves
								// faceInfo null.
								if (result > 0)
								{
									faceInfo = new MyFaceInfo();
									faceInfo.midPoint = new PointF();
									faces[0].getMidPoint(faceInfo.midPoint);
									faceInfo.eyeDistance = faces[0].eyesDistance();
								}
							}
							catch (Exception e)
							{
								// Discards any partial result, so the listener never receives
								// half-filled face data.
								faceInfo = null;
							}
						}
					}

					// A failed face search does not fail the task; only a missing bitmap does.
					return bitmap != null;
				}
				catch (Exception exc)
				{
					if (MyLog.LEVEL == Log.ERROR)
						exc.printStackTrace();

					return false;
				}
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		// The dialog is dismissed while the activity lives; a destroyed activity has already
		// dropped its window. Only the listener or alert calls depend on it.
		if (activityRef.get() != null && !activityRef.get().isDestroyed())
			progressDialog.dismiss();
		// Cleared whether or not dismiss ran, so later code does not touch a dialog from a dead
		// window.
		progressDialog = null;

		// With the activity gone, neither the listener nor the alert is reached.
		if (activityRef.get() != null)
		{
			if (success)
			{
				if (listenerRef.get() != null)
					listenerRef.get().onStillImageProcessed(bitmap, faceInfo);
			}
			else
				AppUtils.showOKAlert(activityRef.get(), activityRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), activityRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_COULDNTLOAD", activityRef.get())), null);
		}
	}
}
