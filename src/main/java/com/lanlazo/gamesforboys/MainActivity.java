/*
 * Hosts the app: a layout with a gameLayout container for the current screen and an ad area, with
 * setup deferred to the first window focus so layout sizes are known. Static fields shared with
 * FragmentHome (homeVisible, backVisible, backgroundSound) let the fragments and this activity
 * agree on which screen shows and what music plays. Back presses are limited to one per 1.5
 * seconds and step from a game to the home menu, then to the gifts screen, then close the
 * activity.
 */
package com.lanlazo.gamesforboys;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity 
{
	
	private static final String LOG_TAG = "DevLog";
	
	boolean initialized = false;
    LinearLayout mainLayout;
    RelativeLayout adsLayout;
    /**
     * Cleared by FragmentHome when it launches a game; set again when back returns home or the
     * home fragment resumes.
     */
    public static boolean homeVisible = true;
	/**
	 * Set when back shows the gifts screen; while it is true and the home menu is showing, the
	 * next back press finishes the activity.
	 */
	public static boolean backVisible = false;
	/**
	 * Shared music player: paused and resumed with this activity, and stopped and released by
	 * FragmentHome when the home menu is built.
	 */
	public static MediaPlayer backgroundSound = null;
	public static MediaPlayer soundEffect = null;
	public static boolean isActive = false;
	private AdView adView;
	boolean isTablet = false;
	boolean hasInternet = false;
	/**
	 * Starts true so back does nothing until 1.5 seconds after setup; each handled back press sets
	 * it again for another 1.5 seconds.
	 */
	boolean backBlock = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Installs the handler for uncaught exceptions on every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new Crash(this));
	    
		setContentView(R.layout.activity_main);
		
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		if(adView != null) adView.resume();
		if(backgroundSound != null) backgroundSound.start();
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
	{
        super.onWindowFocusChanged(hasFocus);
        
        // Focus can change many times; this flag limits setup to the first call, when the layouts
        // have been measured.
        if(!initialized)
        {
        	initialized = true;
        	
	        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
	        adsLayout = (RelativeLayout)findViewById(R.id.adsLayout);
	        
	        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) 
		    {
		    	hasInternet = true;
		    }
		    
		    float density = getResources().getDisplayMetrics().density;
		    
		    if(hasInternet)
		    {
		    	//the following code checks to make sure the device CAN support tablet size ad banner before attempting to load the ad:
		    	if(mainLayout.getWidth() / density > 729)
		    	{
		    		// Example: a 1600-pixel-wide layout at density 2 is 800 dp, above 729, so the
		    		// ad area becomes 91 dp, here 182 pixels, and a smart banner is used; narrower
		    		// layouts get a full banner at the existing height.
		    		isTablet = true;
				    adsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(91 * density)));
				    mainLayout.invalidate();
		    	}
			    
		    	adView = new AdView(this);
				if(isTablet)
					adView.setAdSize(AdSize.SMART_BANNER);
				else
					adView.setAdSize(AdSize.FULL_BANNER);
				adView.setAdUnitId(this.getString(R.string.adID));
				AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
				adsLayout.addView(adView);
				adView.loadAd(adRequest);
		    }
		    else
		    {
		    	// Without a connection the ad area is removed from the layout so the game area
		    	// takes its space.
		    	adsLayout.setVisibility(View.GONE);
		    	mainLayout.invalidate();
		    }
			
			// Posting the home fragment's commit lets it run after this focus callback returns.
			Handler initHandler = new Handler();
	        initHandler.postDelayed(new Runnable()
	        {
	        	public void run()
	        	{
	        		initialize();
	        	}
	        }, 1);
	        
	        // Back presses stay blocked until 1.5 seconds after this first setup.
	        Handler backBlockHandler = new Handler();
		    backBlockHandler.postDelayed(new Runnable()
		    {
		    	public void run()
		    	{
		    		backBlock = false;
		    	}
		    }, 1500);
        }
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		isActive = false;
		if(adView != null) adView.pause();
		if(backgroundSound != null) backgroundSound.pause();
	}
	
	@Override
	protected void onStop() 
	{
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(adView != null) adView.destroy();
		if(backgroundSound != null)
		{
			backgroundSound.release();
			backgroundSound = null;
		}
	}
	
	/**
	 * Puts a fresh FragmentHome into the gameLayout container, replacing whatever fragment was
	 * there.
	 */
	public void initialize()
	{
		FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.gameLayout, new FragmentHome());
        ft.commit();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A back press is always reported as handled, even while blocked, so the default back
		// action never runs; other keys go to the superclass.
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(!backBlock)
			{
				backBlock = true;
				Handler backBlockHandler = new Handler();
			    backBlockHandler.postDelayed(new Runnable()
			    {
			    	public void run()
			    	{
			    		backBlock = false;
			    	}
			    }, 1500);
			    
				//check the current Fragment's status and the global booleans to determine if the app can close or if a new Fragment should be loaded.
				if(!homeVisible)
				{
					FragmentManager fm = getFragmentManager();
			        FragmentTransaction ft = fm.beginTransaction();
			        ft.replace(R.id.gameLayout, new FragmentHome());
			        ft.commit();
					
					homeVisible = true;
				}
				else
				{	
					if(!backVisible)
					{
						FragmentManager fm = getFragmentManager();
				        FragmentTransaction ft = fm.beginTransaction();
				        ft.replace(R.id.gameLayout, new FragmentGifts());
				        ft.commit();
						
						backVisible = true;
					}
					else
					{
						finish();
					}
				}
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
