/*
 * A drag-and-drop matching game: four target pictures slide in from the right, an object picture
 * fades in at the centre, and the player drags the object onto the target it matches. onCreateView
 * posts initialize so it runs after layout; initialize builds the views and listeners, then
 * initResources loads sounds and calls setup to deal a round. A drop inside the correct target
 * calls moveToCorrectPlace, which clears the targets and slides in a full picture; tapping that
 * picture calls setup again, while a wrong drop animates the object back. The shared touchBlock
 * flag ignores input while these animations run, and each chain's last end listener clears it.
 * onPause frees pictures and sounds, and later onResume calls reload them and deal a fresh round.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameCarsMatch2 extends Fragment {
	private static final String LOG_TAG = "DevLog";
	
	RelativeLayout topLayout;
	
	/**
	 * Set only while pictures and players are loaded, so onPause skips freeResources before
	 * initialize has created the views.
	 */
	boolean resInitialized = false;
	/**
	 * The first onResume must not call initResources, because the posted initialize calls it once
	 * the layout has sizes.
	 */
	boolean firstRun = true;
	
	int screenHeight;
	int screenWidth;
	/**
	 * Each target is a third of the width and half of the height; a 1200x800 layout gives 400x400
	 * targets.
	 */
	int targetH;
	int targetW;
	
	/**
	 * After setup slides them in, index 0 is top-left, 1 top-right, 2 bottom-left and 3
	 * bottom-right.
	 */
	ImageView[] targets = new ImageView[4];
	/**
	 * A shuffled permutation of set numbers, giving the first number in names like
	 * match_<set>_<variant>_target.
	 */
	int[] targetsSetsInc = new int[]{0,1,2,3};
	/**
	 * A second permutation, used to give targets distinct variants and, in level 1, two distinct
	 * sets.
	 */
	int[] randomHelper = new int[]{0,1,2,3};
	ImageView objectt;
	ImageView fullImg;
	
	/**
	 * Top-left corner that centres the object, a square of side targetH.
	 */
	float startX = 0;
	float startY = 0;
	/**
	 * Finger position inside the object at ACTION_DOWN, so dragging keeps that grab point under
	 * the finger.
	 */
	float offsetX;
	float offsetY;
	float finalX;
	float finalY;
	
	boolean touchBlock = false; // block any actions when important animation is running
	
	int level = 0;
	/**
	 * Index 0 to 3 of the target that the object matches.
	 */
	int correctTarget;
	/**
	 * Drawable name shown after a correct drop, on the target and then in fullImg.
	 */
	String fullImgSrc;
	
	MediaPlayer resultSoundCorrect = null;
	MediaPlayer resultSoundWrong = null;
	MediaPlayer applauseSound = null;
	
	Random rand;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        View view = inflater.inflate(R.layout.empty_layout, container, false);
        
        topLayout = ((RelativeLayout) view.findViewById(R.id.cleanLayoutTop));
    	
	    // Deferred until after the layout pass, so getWidth and getHeight in initialize return
	    // measured sizes.
	    topLayout.post(new Runnable() {
            public void run() { initialize(); }
        });
	    
        
        return view;
    }
	
	Resources resources;
	String thisPackageName;
	
	private Tracker tracker;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//The following line is for Google Analytics.
		tracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		if(!firstRun) initResources();
		firstRun = false;
		
	    //The following two lines are for Google Analytics.
		tracker.set("&cd", getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if(resInitialized) freeResources();
	}

	/**
	 * Every call deals a new round through setup, so a resume starts a fresh puzzle rather than
	 * the paused one.
	 */
	public void initResources(){
		resInitialized = true;
		topLayout.setBackgroundResource(R.drawable.match_background_graphic); 
		resultSoundCorrect = MediaPlayer.create(context, R.raw.match_result_correct);
		resultSoundWrong = MediaPlayer.create(context, R.raw.match_result_wrong);
		applauseSound = MediaPlayer.create(context, R.raw.match_applause);
		setup();
	}
	/**
	 * Nulls each player after release; the null checks before each start() then skip sounds until
	 * initResources runs again.
	 */
	public void freeResources(){
		resInitialized = false;
		//free resources
		topLayout.setBackgroundDrawable(null);
    	for(int i = 0; i < targets.length; i++){
    		targets[i].setImageDrawable(null);
        }
    	objectt.setImageDrawable(null);
    	// Alpha 0 hides the object until setup's fade brings it back.
    	objectt.setAlpha(0f);
    	fullImg.setImageDrawable(null);
    	
    	if(resultSoundCorrect != null){
    		resultSoundCorrect.release(); resultSoundCorrect = null;
    	}
    	if(resultSoundWrong != null){
    		resultSoundWrong.release(); resultSoundWrong = null;
    	}
    	if(applauseSound != null){
    		applauseSound.release(); applauseSound = null;
    	}
	}
	
	Context context;
	public void initialize(){
		// Update preferences to values for unlocked games
	    int GAME_ID = 14;
	    // GAMES_OPEN is only raised to this game's number, never lowered.
	    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
	    int GAMES_OPEN = sharedPref.getInt("GAMES_OPEN", 1);
	    if(GAMES_OPEN < GAME_ID){
	    	SharedPreferences.Editor editor = sharedPref.edit();
	    	editor.putInt("GAMES_OPEN", GAME_ID);
	    	editor.commit();
	    }
		
		
		rand = new Random();
		context = getActivity();
		resources = getResources();
		thisPackageName = context.getPackageName();
		
		// STOP any other music
		if(MainActivity.backgroundSound != null){
			if(MainActivity.backgroundSound.isPlaying()) MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// START a new random one
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if(MainActivity.backgroundSound != null){
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}
		
		screenHeight = topLayout.getHeight();
		screenWidth = topLayout.getWidth();
		targetH = screenHeight/2;
		targetW = screenWidth/3;
		
		// LAYOUT PARAMS
    	RelativeLayout.LayoutParams targetLP = new RelativeLayout.LayoutParams(targetW,targetH);
    	
    	// set Targets Params
    	targets[0] = new ImageView(context);
    	targets[0].setLayoutParams(targetLP);
    	// All targets start just past the right edge; setup slides them in.
    	targets[0].setX(screenWidth); //RIGHTSIDE
    	targets[0].setY(0);
    	targets[0].setAlpha(0.75f);
		topLayout.addView(targets[0]);
		
		targets[1] = new ImageView(context);
		targets[1].setLayoutParams(targetLP);
		targets[1].setX(screenWidth); //RIGHTSIDE
    	targets[1].setY(0);
    	targets[1].setAlpha(0.75f);
		topLayout.addView(targets[1]);
		
		targets[2] = new ImageView(context);
		targets[2].setLayoutParams(targetLP);
		targets[2].setX(screenWidth); //RIGHTSIDE
    	targets[2].setY(screenHeight/2);
    	targets[2].setAlpha(0.75f);
		topLayout.addView(targets[2]);
		
		targets[3] = new ImageView(context);
		targets[3].setLayoutParams(targetLP);
		targets[3].setX(screenWidth); //RIGHTSIDE
    	targets[3].setY(screenHeight/2);
    	targets[3].setAlpha(0.75f);
		topLayout.addView(targets[3]);
		
		// With 1200x800: targetH is 400, so startX = 600 - 200 = 400 and startY = 400 - 200 = 200.
		startX = (screenWidth/2)-(targetH/2);
		startY = (screenHeight/2)-(targetH/2);
		
		RelativeLayout.LayoutParams objectLayoutParams = new RelativeLayout.LayoutParams(targetH,targetH);
    	objectt = new ImageView(context);
    	objectt.setLayoutParams(objectLayoutParams);
    	objectt.setAlpha(0f);
    	objectt.setX(startX); 
    	objectt.setY(startY);
    	
		topLayout.addView(objectt);
		
		// Fills the layout but starts at x = screenWidth, off screen to the right.
		RelativeLayout.LayoutParams fullLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		fullImg = new ImageView(context);
		fullImg.setLayoutParams(fullLayoutParams);
		fullImg.setX(screenWidth);
		fullImg.setSoundEffectsEnabled(false);
		topLayout.addView(fullImg);
		
		// touchBlock stays true through this slide, so a second tap can't start another; setup
		// keeps it set until the new object has faded in.
		fullImg.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
            	if(!touchBlock){
            		if(applauseSound != null) applauseSound.start();
            		touchBlock = true;
                    // Starts from 0, the x that moveToCorrectPlace's slide leaves it at.
                    ObjectAnimator mover = ObjectAnimator.ofFloat(v, "x", new float[]{0, -screenWidth});
                    mover.setDuration(1500);
                    mover.addListener(new AnimatorListenerAdapter() {
                	    public void onAnimationEnd(Animator animation) {
                	    	setup();
                    	}
                    });
            		mover.start();
            	}
            }
        });
		
		objectt.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Returns true in every case, so this view keeps getting the rest of the gesture
				// even while input is ignored.
				if(!touchBlock){
					switch(event.getActionMasked()){
					case MotionEvent.ACTION_DOWN:
						// Scaling effect / invisibility
						v.setAlpha(0.75f);
						v.setScaleX(0.8f);
						v.setScaleY(0.8f);
						// get Offset
						offsetX = event.getX();
						offsetY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE: //drag
						// set new Position
						finalX = v.getX() + event.getX() - offsetX;
						finalY = v.getY() + event.getY() - offsetY;
						
						v.setX(finalX);
						v.setY(finalY);
						break;
					case MotionEvent.ACTION_UP: //drop
						if(!inCorrectPlace(v)){ //WRONG PLACE
							moveToBegining(v);
						}
						else{ //GOOD PLACE
							// unzom and display in full
							moveToCorrectPlace();
						}
						break;
					}
				}
				return true;
			}
		});
		
		initResources();
	}
	
	/**
	 * Blocks touch at once; the fade-in at the end of mover3 clears the block.
	 */
	public void setup(){
		touchBlock = true;
		fullImg.setVisibility(View.INVISIBLE);
		correctTarget = rand.nextInt(4);
		mixArray(targetsSetsInc); //mix the order in every images set
		
		// A,A,A,A LEVEL
		level = rand.nextInt(3);
		// Level 0: each target uses a different set, because targetsSetsInc is a permutation, with
		// an independently random variant that may repeat across targets.
		if(level == 0){
			for(int i = 0; i < targets.length; i++){
				int randInc = rand.nextInt(4);
				targets[i].setImageResource(resources.getIdentifier("match_" + targetsSetsInc[i] +"_" +randInc +"_target", "drawable", thisPackageName));
	    		if(i == correctTarget){
	    			objectt.setImageResource(resources.getIdentifier("match_" + targetsSetsInc[i] +"_"+randInc+"_object", "drawable", thisPackageName));
	    			fullImgSrc = "match_" + targetsSetsInc[i] +"_"+randInc+"_full";
	    		}
	        }
		}
		// A,A,B,C LEVEL
		else if(level == 1){
			
			mixArray(randomHelper);
			int anotherInc = 0;
			// The chain works out to anotherInc = 3 - correctTarget; e.g. correctTarget 1 pairs
			// with 2, so targets 1 and 2 use set A and 0 and 3 use set B.
			if(correctTarget == 0){
				anotherInc = 3;
			}
			else if(correctTarget == 1){
				anotherInc = 2;
			}
			else if(correctTarget == 2){
				anotherInc = 1;
			}
			else if(correctTarget == 3){
				anotherInc = 0;
			}

			for(int i = 0; i < targets.length; i++){
				if(i == correctTarget || i == anotherInc){
					targets[i].setImageResource(resources.getIdentifier("match_" + targetsSetsInc[randomHelper[0]] +"_" +randomHelper[i] +"_target", "drawable", thisPackageName));
					if(i == correctTarget){
		    			objectt.setImageResource(resources.getIdentifier("match_" + targetsSetsInc[randomHelper[0]] +"_"+randomHelper[i]+"_object", "drawable", thisPackageName));
		    			fullImgSrc = "match_" + targetsSetsInc[randomHelper[0]] +"_"+randomHelper[i]+"_full";
		    		}
				}
				else{
					targets[i].setImageResource(resources.getIdentifier("match_" + targetsSetsInc[randomHelper[1]] +"_" +randomHelper[i] +"_target", "drawable", thisPackageName));
				}
	        }
		}
		// A,B,C,D LEVEL
		else if(level == 2){
			mixArray(randomHelper);
			int randInc = rand.nextInt(4);
			for(int i = 0; i < targets.length; i++){
				targets[i].setImageResource(resources.getIdentifier("match_" + targetsSetsInc[randInc] +"_" + randomHelper[i] +"_target", "drawable", thisPackageName));
				if(i == correctTarget){
	    			objectt.setImageResource(resources.getIdentifier("match_" + targetsSetsInc[randInc] +"_"+randomHelper[i]+"_object", "drawable", thisPackageName));
	    			fullImgSrc = "match_" + targetsSetsInc[randInc] +"_"+randomHelper[i]+"_full";
	    		}
	        }
		}
		
		// Puts the object back in the middle after a correct drop left it where it was dropped.
		objectt.setX(startX); //MIDDLE
		objectt.setY(startY);
		// A right drop leaves the pressed 0.8 scale on the object.
		objectt.setScaleX(1f);
		objectt.setScaleY(1f);
		
		// Staggered slides from 500 to 1250 ms; 0 and 2 end at x=0, and 1 and 3 at screenWidth -
		// targetW (800 for width 1200), leaving the middle third for the object.
		ObjectAnimator mover0 = ObjectAnimator.ofFloat(targets[0], "x",new float[]{screenWidth,0});
		mover0.setDuration(500);
		mover0.start();
		ObjectAnimator mover1 = ObjectAnimator.ofFloat(targets[1], "x", new float[]{screenWidth,screenWidth-targetW});
		mover1.setDuration(750);
		mover1.start();
		ObjectAnimator mover2 = ObjectAnimator.ofFloat(targets[2], "x", new float[]{screenWidth,0});
		mover2.setDuration(1000);
		mover2.start();
		ObjectAnimator mover3 = ObjectAnimator.ofFloat(targets[3], "x", new float[]{screenWidth,screenWidth-targetW});
		mover3.setDuration(1250);
		// mover3 lasts longest, so its end means every target is in place; only then does the
		// object fade in and, when that ends, touch unblock.
		mover3.addListener(new AnimatorListenerAdapter() {
    	    public void onAnimationEnd(Animator animation) {
    	    	ObjectAnimator fader = ObjectAnimator.ofFloat(objectt, "alpha", 0,1);
   				fader.setDuration(1000);
   				fader.start();
   				fader.addListener(new AnimatorListenerAdapter() {
    	    	    public void onAnimationEnd(Animator animation) {
    	    	    	touchBlock = false;
    	    		}
    	    	});
   				// moveToCorrectPlace made the object invisible, so it must be shown again.
   				objectt.setVisibility(ImageView.VISIBLE);
    		}
    	});
		mover3.start();
	}
	
    /**
     * True only when the dragged view's centre lies strictly inside the correct target's
     * rectangle. Scaling is about the view's centre by default, so the 0.8 press scale leaves that
     * centre unchanged. E.g. target 3 at (800,400), 400x400, and a 400-wide object at (700,450):
     * centre (900,650) is inside.
     */
    public boolean inCorrectPlace(View v){
    	float centerX = v.getX() + v.getWidth()/2;
    	float centerY = v.getY() + v.getHeight()/2;
    	
    	if( centerX > targets[correctTarget].getX() && centerX < targets[correctTarget].getX()+targetW
    			&& centerY > targets[correctTarget].getY() && centerY < targets[correctTarget].getY()+targetH){
    		return true;
    	}
    	else return false;
    }
    @SuppressLint("NewApi")
    public void moveToBegining(View v){
    	touchBlock = true;
    	if(resultSoundWrong != null) resultSoundWrong.start();
    	// animations
  		ObjectAnimator moveX = ObjectAnimator.ofFloat(v,"x",new float[]{v.getX(), startX});
        moveX.setDuration(250);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(v,"y",new float[]{v.getY(), startY});
        moveY.setDuration(250);
        // Start values 0.8 and 0.75 are the ones that ACTION_DOWN set.
        ObjectAnimator scalX = ObjectAnimator.ofFloat(v,"scaleX", new float[]{0.8f,1});
        scalX.setDuration(250);
        ObjectAnimator scalY = ObjectAnimator.ofFloat(v,"scaleY", new float[]{0.8f,1});
        scalY.setDuration(250);
        ObjectAnimator alph = ObjectAnimator.ofFloat(v,"alpha", new float[]{0.75f,1});
        alph.setDuration(250);
        AnimatorSet setAnim = new AnimatorSet();
        setAnim.play(moveX).with(moveY).with(scalX).with(scalY).with(alph);
        setAnim.addListener(new AnimatorListenerAdapter() {
    	    public void onAnimationEnd(Animator animation) {
    	    	touchBlock = false;
    		}
    	});
        setAnim.start();
    }
    /**
     * Swaps the correct target's picture for the full one, then slides every target out to the
     * left; after the last one leaves, fullImg slides in from the right, and touch unblocks so the
     * tap handler can move on.
     */
    public void moveToCorrectPlace(){ //shows the matched full image
    	touchBlock = true;
    	if(resultSoundCorrect != null) resultSoundCorrect.start();
    	
    	// hide the object and show the full image on the correct target
    	objectt.setVisibility(ImageView.INVISIBLE);
    	targets[correctTarget].setImageResource(resources.getIdentifier(fullImgSrc, "drawable", thisPackageName));
    	
    	// targets go left side out of the screen
		ObjectAnimator mover0 = ObjectAnimator.ofFloat(targets[0], "x",new float[]{targets[0].getX(),-targetW});
		mover0.setDuration(250);
		mover0.start();
		ObjectAnimator mover1 = ObjectAnimator.ofFloat(targets[1], "x", new float[]{targets[1].getX(),-targetW});
		mover1.setDuration(500);
		mover1.start();
		ObjectAnimator mover2 = ObjectAnimator.ofFloat(targets[2], "x", new float[]{targets[2].getX(),-targetW});
		mover2.setDuration(750);
		mover2.start();
		ObjectAnimator mover3 = ObjectAnimator.ofFloat(targets[3], "x", new float[]{targets[3].getX(),-targetW});
		mover3.setDuration(1000);
		mover3.addListener(new AnimatorListenerAdapter() {
    	    public void onAnimationEnd(Animator animation) {
    	    	// Loaded only now, while everything else is already off screen.
    	    	fullImg.setImageResource(resources.getIdentifier(fullImgSrc, "drawable", thisPackageName));
    	    	fullImg.setVisibility(ImageView.VISIBLE);
    	    	
    	    	//full image x from right edge
    	    	ObjectAnimator mover4 = ObjectAnimator.ofFloat(fullImg, "x", new float[]{screenWidth,0});
    			mover4.setDuration(1500);
    			mover4.addListener(new AnimatorListenerAdapter() {
    	    	    public void onAnimationEnd(Animator animation) {
    	    	    	touchBlock = false;
    	    		}
    	    	});
    			mover4.start();
    		}
    	});
		mover3.start();
    	
    }
    
    // Shuffling an array.
 	public int[] mixArray(int[] arr){
 		for (int i = arr.length -1; i > 0; i--){
 			int index = rand.nextInt(i + 1);
 			int temp = arr[index];
 			arr[index] = arr[i];
 			arr[i] = temp;
 		}
 		return arr;
 	}

}
