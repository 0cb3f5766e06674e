/*
 * Saves a composed picture off the main thread. onPreExecute shows a non-cancelable spinner, and
 * doInBackground draws the second bitmap over the first and writes the result to a file from
 * AppUtils.getMyFileImage. onPostExecute then closes the spinner and either shares the file or
 * shows a done or error alert. The task must be started with the base image at index 0 and the
 * overlay at index 1. savedFile is written in the background step and read in onPostExecute to
 * build the share intent.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;

import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;

import dmax.dialog.SpotsDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class SaveImageDiskTask extends AsyncTask<Bitmap, Void, Boolean>
{
	private AlertDialog progressDialog;
    private final WeakReference<Activity> activityRef;
	/**
	 * Chooses both the spinner message and whether a successful save ends in a share chooser or a
	 * done alert.
	 */
	private boolean shareAfterSave = false;
	/**
	 * Passed on to AppUtils.getMyFileImage to pick the storage location of the output file.
	 */
	private boolean useExternalStorage;
	private MyFile savedFile;
		
    SaveImageDiskTask( Activity activity, boolean extStorage, boolean share )
    {
        activityRef = new WeakReference<>( activity );
        useExternalStorage = extStorage;
        shareAfterSave = share;
    }
 
    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
        
        String msg = activityRef.get().getResources().getString( AppUtils.getIDString( "STR_IMAGE_SAVING", activityRef.get() ) );
        if ( shareAfterSave )
        	msg = activityRef.get().getResources().getString( AppUtils.getIDString( "STR_IMAGE_SHARING", activityRef.get() ) );
        
		// setCancelable(false) keeps the user from dismissing the spinner while the file is
		// written; only onPostExecute closes it.
		progressDialog = new SpotsDialog.Builder().setContext( activityRef.get() ).setCancelable( false ).setMessage( msg ).build();
		progressDialog.show();						
    }
     
    // merges the overlay onto the main image and writes it as JPEG
    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) 
    {
        try
        {   
        	savedFile = AppUtils.getMyFileImage( activityRef.get(), useExternalStorage, null, null );
        	// Passing fewer than two bitmaps throws ArrayIndexOutOfBoundsException, which the
        	// catch below turns into false.
        	Bitmap mainImage = bitmaps[0];
        	Bitmap overlay = bitmaps[1];		        		
        		
        	// Having no target file counts as failure and leads to the error alert in
        	// onPostExecute.
        	if ( savedFile == null )
        		return false;
    		
    		Paint p = new Paint();
    		p.setAntiAlias(true);
    		int width = mainImage.getWidth();
    		int height = mainImage.getHeight();
    						
    		// The output takes the base image's size. The overlay is drawn second at the origin so
    		// it lies on top, and any part of it outside the base bounds is cut off.
    		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(bmp);
    		canvas.drawBitmap(mainImage, 0, 0, p);
    		canvas.drawBitmap(overlay, 0, 0, p);
    						
    		OutputStream outputStream = null;
    		outputStream = new FileOutputStream(savedFile.file);							
    						
    		// JPEG has no alpha channel, so transparent areas of the merged ARGB bitmap are
    		// flattened; 100 is the highest quality setting.
    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
    		outputStream.close();

        	// Registers the file with the media store so gallery apps can list it. The scan runs
        	// asynchronously with an empty callback, and the task returns true without waiting for
        	// it.
        	MediaScannerConnection.scanFile( activityRef.get(), new String[] { savedFile.file.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() 
        	{
        		@Override
        		public void onScanCompleted(String path, Uri uri) 
        		{
				}
			});				        			        	
						        	
			return true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();				
            return false;
        }
    }
 
    @Override
    protected void onPostExecute(Boolean result) 
    {
        super.onPostExecute(result);
        
        // Dismissed while the activity lives; a destroyed activity has already dropped its window.
        if ( activityRef.get() != null && !activityRef.get().isDestroyed() )
        	progressDialog.dismiss();
        progressDialog = null;
        
        // A share chooser or done alert appears only after success with a live activity; if the
        // activity is gone, no result is shown at all.
        if ( activityRef.get() != null && result )
        {
        	if ( shareAfterSave )
        	{
	        	Intent shareIntent = new Intent( Intent.ACTION_SEND );      
	        	// The fileUri supplied by getMyFileImage is used both as the intent data and as
	        	// EXTRA_STREAM.
	        	shareIntent.setDataAndType( savedFile.fileUri, "image/jpeg" );	        	
	        	shareIntent.putExtra( Intent.EXTRA_STREAM, savedFile.fileUri );
	        	
	        	activityRef.get().startActivity( Intent.createChooser( shareIntent, activityRef.get().getResources().getString( AppUtils.getIDString( "STR_SHARE", activityRef.get() ) ) ) );	
        	}
        	else
        	{
				//Alert creation done
				AppUtils.showOKAlert( activityRef.get(), "", activityRef.get().getResources().getString( AppUtils.getIDString( "STR_DONE", activityRef.get() ) ), null );					
        	}
        }
        else
        if ( activityRef.get() != null )
        {
    		//Alert creation fail
    		AppUtils.showOKAlert( activityRef.get(), activityRef.get().getResources().getString( AppUtils.getIDString( "STR_ERROR", activityRef.get() ) ),
    				activityRef.get().getResources().getString( AppUtils.getIDString( "STR_MSG_SCENARIORECORD_ERROR", activityRef.get() ) ), null );        	
        }
    }

}
