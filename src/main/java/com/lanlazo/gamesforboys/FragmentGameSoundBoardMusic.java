/*
 * Shows a sound board of eight image buttons in two rows of four, each paired with a picture and a
 * sound named soundboard_0 to soundboard_7, and plays a button's sound when it is tapped. Once the
 * layout has been measured, initialize records level progress and stops the app's background
 * music. It then looks up the drawable and raw ids, creates and adds the buttons, shuffles the
 * pairs and calls initResources. initResources creates one MediaPlayer per button and then calls
 * setup, which lays out the buttons and attaches the click handler. onStop releases the players
 * and images, and the next onResume runs initResources again.
 */
package com.lanlazo.gamesforboys;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameSoundBoardMusic extends Fragment{
	private static final String LOG_TAG="DevLog";
	RelativeLayout topLayout;
	boolean resInitialized=false; 
	/**
	 * The first onResume skips initResources because the posted initialize calls it.
	 */
	boolean firstRun=true;
	int screenWidth;
	int screenHeight;
	Context context;
	Random rand;
	Resources resources;
	String thisPackageName;
	int level=0;
	private Tracker tracker;
	
	/**
	 * Row i holds a drawable id at [0] and a raw sound id at [1]; the shuffle swaps whole rows, so
	 * each picture keeps its own sound.
	 */
	int[][] animalsResources;
	int nextAnimalId=8;
	/**
	 * Indexed by button tag; a slot is null after freeResources or when create failed.
	 */
	private MediaPlayer[] media= new MediaPlayer[8];
	ImageButton[] keys=new ImageButton[8];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    View view = inflater.inflate(R.layout.empty_layout, container, false);
	    topLayout =(RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
	    // sizes are only known after layout, so initialize once the view is laid out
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
		// Get tracker.
		tracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    //do other resuming, once onStop has freed
	    if (!firstRun && !resInitialized)
	    	initResources();
	    firstRun=false;

	    tracker.set("&cd", getClass().getSimpleName());
	    tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		if (resInitialized)
			freeResources();
	}
	
	public void freeResources(){
		//free java resources
		for(int i=0;i<8;i++){
			if(media[i]!=null){
				media[i].release();
				media[i]=null;
			}
			keys[i].setImageDrawable(null);
		}
		
		resInitialized=false;
		System.gc();
	}
	
	public void initResources(){

		//load java resources
		for(int i=0;i<8;i++){
			// Players are created anew on each load, since freeResources releases them and sets
			// them to null.
			media[i]=MediaPlayer.create(context, animalsResources[i][1]);
			keys[i].setImageResource(animalsResources[i][0]);
		}
		
		resInitialized=true;
		
		// setup runs after the players exist, and it reapplies layout and listeners on every
		// reload.
		setup();
	}
	
	public void initialize(){
		
		// check the level
		final int level=19;
		// Raises GAMES_OPEN to 19 when the stored value (default 1) is lower; it never lowers it.
		SharedPreferences sharedPref = getActivity().getPreferences(MainActivity.MODE_PRIVATE);
		int levelPreferences=sharedPref.getInt("GAMES_OPEN", 1);
		//if user completed the level, save it
		if (levelPreferences<level){
			SharedPreferences.Editor editor=sharedPref.edit();
			editor.putInt("GAMES_OPEN", level);
			editor.commit();
		}		
		
		//init vars
		rand=new Random();
		
		context=getActivity();
		resources=getResources();
		thisPackageName = context.getPackageName();
		
		// Stops and releases the shared background player so that only the board's sounds play;
		// setting it to null keeps other code from using the released player.
		if (MainActivity.backgroundSound!=null){
			if (MainActivity.backgroundSound.isPlaying())
				MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound=null;
		}
		
		//init sizes
		screenWidth=topLayout.getWidth();
		screenHeight=topLayout.getHeight();

		animalsResources=new int[8][2];
		for(int i=0;i<8;i++){
			// getIdentifier returns 0 when no resource has that name.
			animalsResources[i][0]=resources.getIdentifier("soundboard_"+i, "drawable", thisPackageName);
			animalsResources[i][1]=resources.getIdentifier("soundboard_"+i, "raw", thisPackageName);
		}
		
		ImageButton C1=new ImageButton(context);
		C1.setTag(0);
		// The tag is the index into media and keys; the id is what the RIGHT_OF and BELOW rules in
		// setup refer to, so the ids must differ, and the first button uses 9.
		C1.setId(9);
		keys[0]=C1;
		
		ImageButton D=new ImageButton(context);
		D.setTag(1);
		D.setId(1);
		keys[1]=D;
		
		ImageButton E=new ImageButton(context);
		E.setTag(2);
		E.setId(2);
		keys[2]=E;
		
		ImageButton F=new ImageButton(context);
		F.setTag(3);
		F.setId(3);
		keys[3]=F;
		
		ImageButton G=new ImageButton(context);
		G.setTag(4);
		G.setId(4);
		keys[4]=G;
		
		ImageButton A=new ImageButton(context);
		A.setTag(5);
		A.setId(5);
		keys[5]=A;

		ImageButton B=new ImageButton(context);
		B.setTag(6);
		B.setId(6);
		keys[6]=B;
		
		ImageButton C2=new ImageButton(context);
		C2.setTag(7);
		C2.setId(7);
		keys[7]=C2;
		
		for(int i=0;i<8;i++)
			topLayout.addView(keys[i]);
		
		
		ShuffleArray(animalsResources);
		
		initResources();
		
		topLayout.invalidate();
	}
	
	public void setup(){
		

		View.OnClickListener play=new View.OnClickListener() {
			
			public void onClick(View v) {
				
				MediaPlayer.OnCompletionListener soundCompleted=new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mp){
					}
				};
							
				// The tag gives the button's index; a sound that is already playing is not
				// restarted, and a null player is skipped.
				int keyNb=(Integer) v.getTag();
				if (media[keyNb]!=null && !media[keyNb].isPlaying()){
					media[keyNb].setOnCompletionListener(soundCompleted);
					media[keyNb].start();
				}
			}
		};
		
		// two rows of four keys
		for(int i=0;i<8;i++){

			// Each key is a quarter of the width and half of the height, for example 200 by 240 on
			// an 800 by 480 layout; the sizes are read each time setup runs.
			RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(topLayout.getWidth()/4, topLayout.getHeight()/2);
			
			if(i==0){
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				keys[i].setLayoutParams(param);
			}
			
			if(i>0 && i<4){
				param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				param.addRule(RelativeLayout.RIGHT_OF,keys[i-1].getId());
				keys[i].setLayoutParams(param);
			}
			
			if(i==4){
				// Key 4 starts the second row under key 0; keys 5 to 7 sit to the right of the
				// previous key and under the key four places before them.
				param.addRule(RelativeLayout.BELOW, keys[i-4].getId());
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				keys[i].setLayoutParams(param);
			}
			
			if(i>4){
				param.addRule(RelativeLayout.RIGHT_OF, keys[i-1].getId());
				param.addRule(RelativeLayout.BELOW, keys[i-4].getId());
				keys[i].setLayoutParams(param);
			}

			keys[i].setScaleType(ImageView.ScaleType.FIT_XY);
			keys[i].setOnClickListener(play);
		}
		
		topLayout.invalidate();
	}
	
	 private void ShuffleArray(int[][] array)
	    {
	        Random random = new Random();
	        // Fisher-Yates: each row i, going down from the end, swaps with a random row at or
	        // before it, which gives every order the same chance.
	        for (int i = array.length - 1; i > 0; i--)
	        {
	            int index = random.nextInt(i + 1);
	            int[] temp = array[index];
	            array[index] = array[i];
	            array[i] = temp;
	        }
	    }
	
	public void reloadAnimal(ImageButton btn){
		
		//re-generate animal number
		nextAnimalId++;
		
		//load animal
		btn.setImageResource(animalsResources[nextAnimalId][0]);
		media[(Integer) btn.getTag()]=MediaPlayer.create(context, animalsResources[nextAnimalId][1]);
		
		//if this is the last animal reset the number
		if(nextAnimalId==71)
			nextAnimalId=0;
	}
}
