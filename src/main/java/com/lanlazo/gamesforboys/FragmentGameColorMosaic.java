/*
 * Builds a 20-by-10 grid of square tiles. Each tile steps through eight colours and plays a note
 * when tapped. Tile creation waits until the root layout can be sized. Then initialize raises the
 * stored unlock level, stops the shared background music, places the tiles and loads the sounds
 * through initResources. Sounds are released in onStop and reloaded on later resumes, and
 * resInitialized records whether the players are currently held.
 */
package com.lanlazo.gamesforboys;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameColorMosaic extends Fragment {

	private static final String LOG_TAG = "DevLog";
	Context context;
	Resources resources;
	Random rand;
	RelativeLayout topLayout;
	String thisPackageName;
	int screenHeight;
	int screenWidth;
	boolean resInitialized = false;
	boolean firstRun = true;
	/**
	 * Tile colours in tap order; the last one, white, is also the colour every tile starts with.
	 */
	int[] colors = {0xFFC1CA33, 0xFFFAC030, 0xFFFC8B00, 0xFF28B6F6, 0xFF7E57C4, 0xFFFE5375, 0xFF689F39, 0xFFFFFFFF };

	/**
	 * One player per colour index. initResources fills only indices 0 to 6, so index 7 stays null
	 * and the white step plays no sound.
	 */
	MediaPlayer[] sounds = { null, null, null, null, null, null, null, null };
	
	private Tracker tracker;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.empty_layout, container, false);
		
		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
		
		// Posting defers initialize until the main thread handles the queued runnable, after the
		// layout has had a chance to be measured, because tile sizes come from its height and
		// width.
		topLayout.post(new Runnable() {
			@Override
			public void run() {               
			      initialize();
			}
		});


		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tracker = EasyTracker.getInstance(getActivity());
	}


	@Override
	public void onResume() {
		super.onResume();
		// The first resume is skipped because initialize already calls initResources. Later
		// resumes reload the sounds that onStop released.
		if(!firstRun && !resInitialized)
			initResources();
		firstRun=false;	
		
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	
	@Override
	public void onStop() {
		super.onStop();
		if(resInitialized)
			freeResources();
	}
	
	public void freeResources(){
		for(int i=0;i<sounds.length; i++){
			if(sounds[i]!=null){
				sounds[i].release();
				sounds[i]=null;
			}
		}
		resInitialized = false;
	}
	
	public void initResources(){
		
		for(int i=0;i<sounds.length-1; i++){
        	// Looks up memory_sound_0 to memory_sound_6 by name; a slot can end up null, which
        	// onClick checks before playing.
        	sounds[i]=MediaPlayer.create(context, resources.getIdentifier("memory_sound_" + i, "raw", thisPackageName));
        }	
        
		topLayout.setBackgroundColor(0xFF000000);
        resInitialized = true;
        
        setup();
		
	}

	public void initialize() {
		
		// unlock games up to this level
		int openLevel = 20;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Raises the stored count of unlocked games to at least 20 and never lowers it; a missing
		// key reads as 1.
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if(gamesOpen<openLevel){
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putInt("GAMES_OPEN", openLevel);
			ed.commit();
		}
		
		// initialize context
        rand = new Random();
        context = getActivity();
        resources = getResources();
        thisPackageName = context.getPackageName();        

        // stop background music
    	if(MainActivity.backgroundSound != null){
    		if(MainActivity.backgroundSound.isPlaying())
	    		MainActivity.backgroundSound.stop();
	    	MainActivity.backgroundSound.release();
	    	MainActivity.backgroundSound = null;	
    	}	
		
		screenWidth=topLayout.getWidth();
		screenHeight=topLayout.getHeight();		
	
		//create elements

		// create mosaic pieces
		int i;
		// Ten rows of psize fill the height and border centres the 20 columns; for a 1600 by 600
		// layout psize is 60, the grid is 1200 wide and border is 200.
		int psize = screenHeight / 10;
		int noofpieces = 200;
		int limit = 20;
		int last = -psize;
		int left = 0;		
		int border = (screenWidth - (limit*psize))/2;
		
	
		
		RelativeLayout.LayoutParams blockParams = new RelativeLayout.LayoutParams(psize, psize);
		
		for(i=0;i<noofpieces;i++){
			View block = new View(context);
			block.setLayoutParams(blockParams);
			block.setScaleY(0.95f);
			block.setScaleX(0.95f);
			left = left + psize;
			// A new row starts when i is a multiple of 20; last begins at -psize so the first row
			// lands at y 0, and left is reset after being advanced, so i=21 lands in column 1 of
			// the second row.
			if(i%limit==0){
				last = last + psize;
				left = 0;			
			}
			block.setY(last);			
			block.setX(left+border);
		    // The tag holds the index of the colour and sound that the next tap will use.
		    block.setTag(0);
		    block.setBackgroundColor(colors[7]);	
		    block.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	ObjectAnimator change = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f); 
                	change.setDuration(250);
                	change.start();
                	int t = (Integer)v.getTag();
                	v.setBackgroundColor(colors[t]);
                	
                	if (sounds[t] != null) {
                    	// Rewinding a note that is still playing lets rapid taps restart it from
                    	// the beginning.
                    	if(sounds[t].isPlaying()){
                    		sounds[t].pause();
                    		sounds[t].seekTo(0);
                    	}
                    	sounds[t].start();
		    		}
                	
                	t++;
                	// Wraps after the eighth colour, so tags run from 0 to 7.
                	if(t==8)
                		t=0;
                	v.setTag(t);
                
                }
            });
		    block.setSoundEffectsEnabled(false);
		    
			topLayout.addView(block);
		}
		
		
        initResources();
		
	}

	public void setup(){
		
	}

}
