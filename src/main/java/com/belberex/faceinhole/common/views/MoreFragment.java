/*
 * Builds a scrollable screen of rows and wires each row's button to open another app, a store
 * review page or the host's feedback flow; each row has a title, a subtitle, an image and a
 * button. Every size and text size is a design value multiplied by AppSettings.appScale.
 * AppSettings.useAmazonServices chooses which rows are shown, and whether store links go through
 * MainActivity.openOnAmazonMarket or a Play Store web URL. Only newInstance fills the weak
 * activity reference, and both onCreateView and the click listeners read it. mainInterface is set
 * by newInstance and onAttach and cleared in onDetach, which is why the feedback listener checks
 * it for null.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainActivity;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;

public class MoreFragment extends Fragment implements FragmentInterface
{
	/**
	 * Receiver of feedback requests; it is null after onDetach until the next onAttach.
	 */
	private MainInterface mainInterface;
	/**
	 * Held weakly so the fragment does not keep a finished activity alive. Every use calls get()
	 * without a null check, so the activity must still exist when the view is built or a button is
	 * clicked.
	 */
	private WeakReference<Activity> activityRef;
	
	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		// Attaching to a context that lacks MainInterface fails at once with a RuntimeException,
		// instead of failing later at the cast or on a feedback click.
		if ( !(context instanceof MainInterface) )
			throw new RuntimeException( context.toString() + " must implement OnFragmentInteractionListener" );
		else
			mainInterface = (MainInterface)context;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that a click arriving after detach does not call into a detached host;
		// feedbackListener checks for this null.
		mainInterface = null;
	}
	
	/**
	 * Factory that sets both fields directly. A fragment made only through the no-argument
	 * constructor has a null activityRef, and onCreateView would then fail on activityRef.get().
	 */
	public static MoreFragment newInstance( MainInterface listener, Activity activity )
	{
		MoreFragment fragment = new MoreFragment();
		fragment.mainInterface = listener;
		fragment.activityRef = new WeakReference<>( activity );
		return fragment;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Layout and view ids are looked up by resource name through AppUtils, using the activity
		// from activityRef.
		View view = inflater.inflate( AppUtils.getIDLayout("more_fragment",activityRef.get()), container, false );
		// Setting a click listener makes the root view clickable, so taps on its blank areas are
		// consumed here and handled by AppSettings.emptyClick.
		view.setOnClickListener( AppSettings.emptyClick );						
		
		// Outer gap around the scroll area, scaled like every other size; with appScale 1.5 it is
		// 60 pixels.
		final int wSpace = (int)(40 * AppSettings.appScale);
		
		ScrollView sv = (ScrollView)view.findViewById( AppUtils.getID("content",activityRef.get()) );
		ViewGroup.LayoutParams rlParams = sv.getLayoutParams();
		// The scroll view fills the width, and its height is the content height less two bar
		// heights and two gaps, with wSpace in each of the four remaining arguments. For example,
		// contentHeight 1800, barsHeight 150 and wSpace 60 give 1800 - 300 - 120 = 1380.
		AppUtils.setLayoutParams(rlParams, ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.contentHeight - AppSettings.barsHeight * 2 - wSpace * 2, wSpace, wSpace, wSpace, wSpace);
		
		Button btHairW = (Button)view.findViewById( AppUtils.getID("btHairWoman",activityRef.get()) );
		btHairW.setOnClickListener( hairstylesListener );
		rlParams = btHairW.getLayoutParams();
		// Each of the five buttons gets the same scaled 300 by 100 size, a scaled 10 in the third
		// position, and light text at a scaled 45.
		AppUtils.setLayoutParams(rlParams, 300 * AppSettings.appScale, 100 * AppSettings.appScale, 10 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties( btHairW, AppSettings.fontLight, 45 * AppSettings.appScale );
		
		Button btHairM = (Button)view.findViewById( AppUtils.getID("btHairMan",activityRef.get()) );
		btHairM.setOnClickListener( menHairstylesListener );
		rlParams = btHairM.getLayoutParams();
		AppUtils.setLayoutParams(rlParams, 300 * AppSettings.appScale, 100 * AppSettings.appScale, 10 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties( btHairM, AppSettings.fontLight, 45 * AppSettings.appScale );

		Button btFun = (Button)view.findViewById( AppUtils.getID("btFun",activityRef.get()) );
		btFun.setOnClickListener( funListener );
		rlParams = btFun.getLayoutParams();
		AppUtils.setLayoutParams(rlParams, 300 * AppSettings.appScale, 100 * AppSettings.appScale, 10 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties( btFun, AppSettings.fontLight, 45 * AppSettings.appScale );
		
		Button btReview = (Button)view.findViewById( AppUtils.getID("btReview",activityRef.get()) );
		btReview.setOnClickListener( reviewListener );
		rlParams = btReview.getLayoutParams();
		AppUtils.setLayoutParams(rlParams, 300 * AppSettings.appScale, 100 * AppSettings.appScale, 10 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties( btReview, AppSettings.fontLight, 45 * AppSettings.appScale );											

		Button btFeed = (Button)view.findViewById( AppUtils.getID("btFeedback",activityRef.get()) );
		btFeed.setOnClickListener( feedbackListener );		
		rlParams = btFeed.getLayoutParams();
		AppUtils.setLayoutParams(rlParams, 300 * AppSettings.appScale, 100 * AppSettings.appScale, 10 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties( btFeed, AppSettings.fontLight, 45 * AppSettings.appScale );			
		
		// Title lines use the bold font and subtitle lines the light font. The first three rows
		// use sizes 70 and 40, and the review and feedback rows use 60 and 45, all multiplied by
		// appScale.
		TextView womanline1 = (TextView)view.findViewById( AppUtils.getID("womanline1",activityRef.get()) );
		AppUtils.setTextProperties( womanline1, AppSettings.fontBold, 70 * AppSettings.appScale );
		TextView womanline2 = (TextView)view.findViewById( AppUtils.getID("womanline2",activityRef.get()) );
		AppUtils.setTextProperties( womanline2, AppSettings.fontLight, 40 * AppSettings.appScale );
		
		TextView manline1 = (TextView)view.findViewById( AppUtils.getID("manline1",activityRef.get()) );
		AppUtils.setTextProperties( manline1, AppSettings.fontBold, 70 * AppSettings.appScale );
		TextView manline2 = (TextView)view.findViewById( AppUtils.getID("manline2",activityRef.get()) );
		AppUtils.setTextProperties( manline2, AppSettings.fontLight, 40 * AppSettings.appScale );		
		
		TextView funline1 = (TextView)view.findViewById( AppUtils.getID("funline1",activityRef.get()) );
		AppUtils.setTextProperties( funline1, AppSettings.fontBold, 70 * AppSettings.appScale );
		TextView funline2 = (TextView)view.findViewById( AppUtils.getID("funline2",activityRef.get()) );
		AppUtils.setTextProperties( funline2, AppSettings.fontLight, 40 * AppSettings.appScale );		
		
		TextView reviewline1 = (TextView)view.findViewById( AppUtils.getID("reviewline1",activityRef.get()) );
		AppUtils.setTextProperties( reviewline1, AppSettings.fontBold, 60 * AppSettings.appScale );
		TextView reviewline2 = (TextView)view.findViewById( AppUtils.getID("reviewline2",activityRef.get()) );
		AppUtils.setTextProperties( reviewline2, AppSettings.fontLight, 45 * AppSettings.appScale );		
				
		TextView feedbackline1 = (TextView)view.findViewById( AppUtils.getID("feedbackline1",activityRef.get()) );
		AppUtils.setTextProperties( feedbackline1, AppSettings.fontBold, 60 * AppSettings.appScale );
		TextView feedbackline2 = (TextView)view.findViewById( AppUtils.getID("feedbackline2",activityRef.get()) );
		AppUtils.setTextProperties( feedbackline2, AppSettings.fontLight, 45 * AppSettings.appScale );		
		
		// All five row images are set to the same square of 420 times appScale, so at appScale 1.5
		// each one is 630 by 630.
		ImageView iv = (ImageView)view.findViewById( AppUtils.getID("imgHairWoman",activityRef.get()) );
		ViewGroup.LayoutParams params = iv.getLayoutParams();												
		AppUtils.setLayoutParams(params, 420 * AppSettings.appScale, 420 * AppSettings.appScale, -1, -1, -1, -1);
		iv = (ImageView)view.findViewById( AppUtils.getID("imgHairMan",activityRef.get()) );
		params = iv.getLayoutParams();												
		AppUtils.setLayoutParams(params, 420 * AppSettings.appScale, 420 * AppSettings.appScale, -1, -1, -1, -1);		
		iv = (ImageView)view.findViewById( AppUtils.getID("imgFun",activityRef.get()) );
		params = iv.getLayoutParams();												
		AppUtils.setLayoutParams(params, 420 * AppSettings.appScale, 420 * AppSettings.appScale, -1, -1, -1, -1);				
		iv = (ImageView)view.findViewById( AppUtils.getID("imgReview",activityRef.get()) );
		params = iv.getLayoutParams();												
		AppUtils.setLayoutParams(params, 420 * AppSettings.appScale, 420 * AppSettings.appScale, -1, -1, -1, -1);												
		iv = (ImageView)view.findViewById( AppUtils.getID("imgFeedback",activityRef.get()) );
		params = iv.getLayoutParams();												
		AppUtils.setLayoutParams(params, 420 * AppSettings.appScale, 420 * AppSettings.appScale, -1, -1, -1, -1);
		
		// Exactly one of the two swappable rows is shown. With Amazon services on, the men's
		// hairstyles row is hidden and the fun row is shown; otherwise it is the reverse. The
		// other rows keep the visibility set in the layout.
		if ( AppSettings.useAmazonServices )
		{
			View v = view.findViewById( AppUtils.getID("rowhairm", activityRef.get()) );
			v.setVisibility( View.GONE );
			v = view.findViewById( AppUtils.getID("rowfun", activityRef.get()) );
			v.setVisibility( View.VISIBLE );
		}
		else
		{
			View v = view.findViewById( AppUtils.getID("rowhairm", activityRef.get()) );
			v.setVisibility( View.VISIBLE );
			v = view.findViewById( AppUtils.getID("rowfun", activityRef.get()) );
			v.setVisibility( View.GONE );
		}			
				
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void reload() 
	{

	}

	@Override
	public void reloadPurchaseStatus() 
	{

	}	

    @Override
    public boolean onBackPressed() 
    {
        return false;
    }

	@Override
	public void updateUISize() 
	{
	
	}	

	
    /**
     * Opens this app's own store page. With Amazon services on, it calls
     * MainActivity.openOnAmazonMarket with the package name; otherwise it fires an ACTION_VIEW
     * intent on the Play Store details URL built from getPackageName().
     */
    private View.OnClickListener reviewListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
			if ( AppSettings.useAmazonServices )
				MainActivity.openOnAmazonMarket( activityRef.get(), activityRef.get().getPackageName() );
			else
			{
				Intent marketIntent = new Intent( Intent.ACTION_VIEW );
				marketIntent.setData( Uri.parse( "https://play.google.com/store/apps/details?id=" + activityRef.get().getPackageName() ) );
				startActivity( marketIntent );
			}
        }
    }; 

    private View.OnClickListener feedbackListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
   	    	// Does nothing once the fragment is detached, since onDetach nulls mainInterface.
   	    	if ( mainInterface != null )
   	    		mainInterface.onSendFeedback();
        }
    }; 	
	
    /**
     * Opens the hairstyles app. With Amazon services on, it always goes to that store's page.
     * Otherwise it starts the installed app through its launch intent, and falls back to the Play
     * Store web page when getLaunchIntentForPackage returns null, which happens when the package
     * is missing or has no launch activity.
     */
    private View.OnClickListener hairstylesListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
			if ( AppSettings.useAmazonServices )
				MainActivity.openOnAmazonMarket( activityRef.get(), "com.belberex.hairstyles" );
			else
			{			
				Intent mLaunchIntent = activityRef.get().getPackageManager().getLaunchIntentForPackage( "com.belberex.hairstyles" );        	
				
				if ( mLaunchIntent == null )
				{
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);            
					marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.hairstyles"));             
					MoreFragment.this.startActivity(marketIntent);                        
				}
				else
				{
					mLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(mLaunchIntent);
				}
			}
        }
    }; 

    private View.OnClickListener funListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
			// With Amazon services on, a click only opens the Amazon store page for the kindle
			// package id; nothing is launched directly.
			if ( AppSettings.useAmazonServices )
				MainActivity.openOnAmazonMarket( activityRef.get(), "com.belberex.funtastic.kindle" );
			else
			{				
				Intent mLaunchIntent = activityRef.get().getPackageManager().getLaunchIntentForPackage("com.belberex.hairstyles");        	
				
				if ( mLaunchIntent == null )
				{
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);            
					marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.funtastic"));             
					MoreFragment.this.startActivity(marketIntent);                        
				}
				else
				{
					mLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(mLaunchIntent);
				}
			}
        }
    }; 	

    /**
     * Has no Amazon branch and always uses the launch-or-Play-Store path. onCreateView shows this
     * row only when useAmazonServices is false.
     */
    private View.OnClickListener menHairstylesListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
			Intent mLaunchIntent = activityRef.get().getPackageManager().getLaunchIntentForPackage( "com.belberex.hairstyles.men" );        	
			
			if ( mLaunchIntent == null )
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);            
				marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.belberex.hairstyles.men"));             
				MoreFragment.this.startActivity(marketIntent);                        
			}
			else
			{
				mLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(mLaunchIntent);
			}
        }
    }; 	


}
