/*
 * A game of seven bubbles, one per column, that appear at the top of the layout and slowly sink,
 * shrink and wobble toward the bottom; touching one plays its sound and spins it off the bottom
 * edge, and then it reappears. Once the layout has its measured size, initialize builds the
 * bubbles and showBubbles starts them one at a time, 300 ms apart. Each bubble loops from setup
 * (pop-in) to standbyMove (fall) and back to setup, or from clicked to setup. All bubbles share
 * the speeds array and the currentSpeed cursor. onStop frees drawables, sounds and animators, and
 * later resumes rebuild them through initResources.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameBubblesMusic extends Fragment {

	private final static String LOG_TAG = "DevLog";
	
	private Tracker tracker;
	Resources resources;
	
	RelativeLayout topLayout;
	Context context;
	
	Random rand;
	
	String thisPackageName;
	
	/**
	 * One bubble per column; a bubble's array index is also its inc, which picks its column, sound
	 * and images.
	 */
	Bubble[] bubbles = new Bubble[7];
	
	/**
	 * Width and height of each bubble in pixels, set to screenWidth / 7 so the seven bubbles fill
	 * one row.
	 */
	int side;
	/**
	 * Index of the next bubble showBubbles will set up; setting it to bubbles.length ends the
	 * chain.
	 */
	int bubbleInc = 0;
	int screenWidth;
	int screenHeight;
	
	// animation speeds
	int[] speeds = {
		10000,
		15000,
		20000,
		25000,
		30000,
		35000,
		40000
	};
	/**
	 * Cursor into speeds that all bubbles share; each standbyMove reads one entry and advances it,
	 * so successive falls get different durations.
	 */
	int currentSpeed = 0;
	
	/**
	 * True from initResources until freeResources; onStop frees only when this is set.
	 */
	boolean resInitialized = false;
	/**
	 * The first onResume skips initResources because initialize, posted from onCreateView, calls
	 * it itself.
	 */
	boolean firstRun = true;
	boolean paused = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.empty_layout, container, false);
		
		topLayout = (RelativeLayout) rootView.findViewById(R.id.cleanLayoutTop);
		// Posted so initialize runs after layout, when getWidth and getHeight return measured
		// sizes instead of zero.
		topLayout.post(new Runnable() {
			public void run() {
				initialize();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstRun && !resInitialized) {
			initResources();
		}
		firstRun = false;
		
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		paused = true;
		if (resInitialized) {
			freeResources();			
		}
	}

	
	/**
	 * A bubble is an ImageView pinned to column inc. block ignores touches during the pop-in and
	 * after a tap; clicked stops a cancelled fall from respawning the bubble.
	 */
	public class Bubble extends ImageView {
		MediaPlayer sound;
		boolean block = true;
		boolean clicked = false;
		AnimatorSet move;
		int inc;
		
		public Bubble(Context context, int myInc) {
			super(context);
			inc = myInc;
			
			RelativeLayout.LayoutParams relativeParams;
			relativeParams = new RelativeLayout.LayoutParams(side, side);
			setLayoutParams(relativeParams);
			
			// Example: a 700 px wide layout gives side 100, so the bubble with inc 3 sits at x =
			// 300.
			setX(side * inc);
			
			topLayout.addView(this);
		}

		public void setup() {
			block = true;
			clicked = false;
			// MediaPlayer.create returns null on failure, which is why clicked checks sound before
			// playing. The previous round's player is released first.
			if (sound != null)
				sound.release();
			sound = MediaPlayer.create(context, getResources().getIdentifier("memory_sound_" + inc, "raw", thisPackageName));
            setBackgroundResource(resources.getIdentifier("musicbubbles_object_" + inc + "_" + rand.nextInt(5), "drawable", thisPackageName));
            setImageResource(resources.getIdentifier("musicbubbles_bubble_" + inc, "drawable", thisPackageName));
            
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.0f, 1.0f);
            scaleX.setDuration(1500);
            scaleX.setInterpolator(new BounceInterpolator());
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.0f, 1.0f);
            scaleY.setDuration(1500);
            scaleY.setInterpolator(new BounceInterpolator());
			// The drop from just above the top ends at 750 ms, while the bounce-in scale runs the
			// full 1500 ms.
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", -side, 0.0f);
			moveY.setDuration(750);
	        move = new AnimatorSet();
	        move.playTogether(scaleX, scaleY, moveY);
	        // Touches are accepted only once the pop-in ends, and the fall starts straight after
	        // it.
	        move.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	block = false;
	            	standbyMove();
	            }
	        });
	        move.start();
		}

		public void standbyMove() {
			// The duration is read before the cursor moves, so the reshuffle only affects later
			// falls. Example: at currentSpeed 6 this fall uses speeds[6], the cursor reaches 7,
			// wraps to 0 and the array is reshuffled.
			int duration = speeds[currentSpeed];
			currentSpeed += 1;
			if (currentSpeed == 7) {
				currentSpeed = 0;
				mixPositions();
			}
			
			int rotateDir = 1;
			if (rand.nextBoolean()) {
				rotateDir = -1;
			}
			
			// Ending at screenHeight - side puts the bubble's bottom edge on the layout's bottom,
			// while its scale shrinks to zero.
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", getY(), screenHeight - side);
			moveY.setInterpolator(new DecelerateInterpolator(1.5f));
			moveY.setDuration(duration);
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.0f);
			scaleX.setDuration(duration);
			scaleX.setInterpolator(new AccelerateInterpolator(2.5f));
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.0f);
			scaleY.setDuration(duration);
			scaleY.setInterpolator(new AccelerateInterpolator(2.5f));
			// Tilts up to 24 degrees either way. One forward run plus three reversed repeats of
			// duration/6 last two thirds of the fall and end back at 0 degrees.
			ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", 0, rand.nextInt(25)*rotateDir);
			rotate.setInterpolator(new AnticipateOvershootInterpolator());
			rotate.setDuration(duration / 6);
			rotate.setRepeatCount(3);
			rotate.setRepeatMode(ValueAnimator.REVERSE);
	        move = new AnimatorSet();
	        move.playTogether(rotate, scaleX, scaleY, moveY);
	        move.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	// AnimatorSet.cancel also ends the set; clicked is already true then, so a
	            	// tapped bubble is not reset here.
	            	if (!clicked) {
	            		setup();
	            	}
	            }
	        });
	        move.start();
		}
		
		public void clicked() {
			clicked = true;
			block = true;
			// Cancelling the fall before starting the spin stops both sets from driving y at once.
			move.cancel();
			// Only the foreground bubble image is cleared; the background object stays visible
			// while it spins down past the bottom.
			setImageDrawable(null);
			if (sound != null) {
				sound.start();
			}
			
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", getY(), screenHeight);
			moveY.setDuration(1500);
			ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", 0.0f, 360.0f);
			rotate.setInterpolator(new AccelerateInterpolator(0.75f));
			rotate.setDuration(1500);
	        move = new AnimatorSet();
	        move.playTogether(rotate, moveY);
	        move.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	setup();
	            }
	        });
	        move.start();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only ACTION_DOWN acts; returning true keeps the rest of the gesture on this view.
			switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	if (!block) {
			    		clicked();
			    	}
			        break;
			}
			return true;
		}
	}
	
	/**
	 * Raises the shared GAMES_OPEN count to 21 if it is lower and never lowers it, then sizes and
	 * builds the bubbles from the measured layout.
	 */
	public void initialize() {			
		// Set new game open
		final int currentGame = 21;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);	
		if (gamesOpen < currentGame) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", currentGame);
			editor.commit();
		}
		
		rand = new Random();
		context = getActivity();
		resources = getResources();
		
		thisPackageName = context.getPackageName();		
		
        // Stop background music
        if (MainActivity.backgroundSound != null) {
        	if (MainActivity.backgroundSound.isPlaying()) {
        		MainActivity.backgroundSound.stop();
        	}
        	MainActivity.backgroundSound.release();
        	MainActivity.backgroundSound = null;
        }

		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();
		side = screenWidth / 7;
		
		// Each constructor adds its bubble to topLayout; nothing is shown until setup runs.
		for(int i = 0; i < bubbles.length; i++) {
			bubbles[i] = new Bubble(context, i);
		}
		
		initResources();
	}
	
	/**
	 * Example: seven bubbles start at 0, 300, …, 1800 ms. The chain stops once bubbleInc reaches
	 * the array length.
	 */
	public void showBubbles() {
		if (bubbleInc < bubbles.length) {
			bubbles[bubbleInc].setup();
			bubbleInc += 1;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					showBubbles();
		    	}
			}, 300);
		}
	}
	
	public void initResources() {
		topLayout.setBackgroundResource(R.drawable.musicbubbles_background);
        // Resetting to 0 replays the staggered entrance after a resume.
        bubbleInc = 0;
        showBubbles();
        resInitialized = true;
	}
	
	public void freeResources() {
		// Clear resources
		topLayout.setBackgroundDrawable(null);
		// The bubbles stop until initResources shows them again: bubbleInc ends the showBubbles
		// chain, and each animation is cancelled with its listeners gone.
		bubbleInc = bubbles.length;
        for(int i = 0; i < bubbles.length; i++) {
        	if (bubbles[i].move != null) {
        		// Listeners are removed before cancel so the end callback cannot call setup and
        		// restart the bubble.
        		bubbles[i].move.removeAllListeners();
        		bubbles[i].move.cancel();
        	}
        	if (bubbles[i].sound != null) {
        		bubbles[i].sound.release();
        		// Nulled so the next setup does not release the same player again.
        		bubbles[i].sound = null;
        	}
        	bubbles[i].setBackgroundDrawable(null);
        	bubbles[i].setImageDrawable(null);
        }
        
		resInitialized = false;
	}

	
	// Shuffle animation speeds
	public void mixPositions() {
		// In-place Fisher–Yates shuffle: for each i from the end down to 1, swap speeds[i] with a
		// random index from 0 to i.
		for (int i = speeds.length - 1; i > 0; i--)
		{
			int index = rand.nextInt(i + 1);
			int a = speeds[index];
			speeds[index] = speeds[i];
			speeds[i] = a;
		}		
	}

}
