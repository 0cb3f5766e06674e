/*
 * Adds a finished image to the app's list of creations off the main thread. doInBackground saves
 * the first bitmap to a file chosen by AppUtils.getMyFileImage with external storage off, then
 * passes a Creation holding that path and the current time to ScenariosManager. No UI is shown;
 * the result only decides whether savedFile is kept.
 */
package com.belberex.faceinhole.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.model.Creation;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.MyLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class SaveImageToLib extends AsyncTask<Bitmap, Void, Boolean>
{
    private final WeakReference<Context> contextRef;
	private MyFile savedFile;
		
    SaveImageToLib( Context context )
    {
        contextRef = new WeakReference<>( context );
    }
 
    // writes the image as JPEG and registers it as a creation
    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) 
    {
        try
        {   
        	// Passing false selects the non-external storage location; a null result ends the task
        	// with false.
        	savedFile = AppUtils.getMyFileImage( contextRef.get(), false, null, null );		        		
        		
        	if ( savedFile == null )
        		return false;
    		        	
        	Bitmap bmp = bitmaps[0];
    						
    		OutputStream outputStream = null;
    		outputStream = new FileOutputStream(savedFile.file);							
    						
    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
    		outputStream.close();
    						
					// The Creation is built only after the stream is closed, so a failed write
					// throws before anything is registered; dateCreate is in milliseconds since
					// the epoch.
					Creation creation = new Creation();
					creation.path = savedFile.file.getAbsolutePath();
					creation.dateCreate = System.currentTimeMillis();

           	ScenariosManager.sharedInstance( contextRef.get() ).addCreation( creation );
						        	
			return true;
        } 
        catch (Exception e) 
        {
            // Stack traces are printed only at Log.ERROR. Otherwise a failure just returns
            // false.
            if ( MyLog.LEVEL == Log.ERROR )
            	e.printStackTrace();				
            return false;
        }
    }
 
    @Override
    protected void onPostExecute(Boolean result) 
    {
        super.onPostExecute(result);
        
        // On failure savedFile is dropped, so it refers to a file only after a complete save and
        // registration.
        if ( result == false )
        	savedFile = null;
    }

}
