package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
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

public class FragmentGameCarsMatch extends Fragment {
	RelativeLayout topLayout;
	
	private static final String LOG_TAG = "DevLog";
	boolean resInitialized = false;
	
	private Tracker tracker;
	
	//class variables	
	Resources resources;
	String thisPackageName;
	Context context;
	boolean firstRun = true;
	MediaPlayer startSound = null;
	MediaPlayer honkSound = null;
	MediaPlayer pickSound = null;
	ViewGroup.LayoutParams partsLP;
	int screenWidth, screenHeight;
	Random rand;
	ImageView[] cars = new ImageView[4];
	Part[] parts = new Part[4];
	int[] incs = new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};
	int currInc = 0;		// the current index from 0->15 into 'incs[]', used to randomly pick a car
	int[] partPositions = new int[] {0,1,2,3};
	int finalized;
	int honkTimer = 0;	// counts placed parts until the next honk

	int finalX, finalY;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.empty_layout, container, false);
		
		//get layouts
		topLayout = (RelativeLayout) rootView.findViewById(R.id.cleanLayoutTop);

		// Posting defers initialize() until the layout has been measured, so getWidth() and
		// getHeight() on topLayout return real sizes instead of zero.
		topLayout.post(new Runnable() {
            @Override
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
		
		//load resources if back from a back stack pop, or from a stop
		if (firstRun == false && resInitialized == false)
			initResources();
		
		firstRun = false;
		
		//Google analytics
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStop can arrive before the posted initialize() has run, while cars and parts are still
		// null, so resources are freed only after initResources has completed.
		if (resInitialized)
			freeResources();
	}
	
	public void freeResources() {
		//remove references on images, sounds, bkg color, etc...
		//should be called in onStop() in fragment
		
		if (pickSound != null) {
			pickSound.release();
			pickSound = null;
		}
		if (honkSound != null) {
			honkSound.release();
			honkSound = null;
		}
		if (startSound != null) {
			startSound.release();
			startSound = null;
		}
		
		int i;
		for (i=0; i<cars.length; i++)
			cars[i].setImageDrawable(null);
		
		for (i=0; i<parts.length; i++)
			parts[i].setImageDrawable(null);

		topLayout.setBackgroundDrawable(null);

		resInitialized = false;
	}
	
	public void initResources () {
		pickSound = MediaPlayer.create(context, R.raw.carpuzzle_pick);
		
		//load bkg drawable
		BitmapDrawable bitmap = (BitmapDrawable) resources.getDrawable(R.drawable.carpuzzle_background_graphic);
		bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		topLayout.setBackgroundDrawable(bitmap);	
		
		setup();
		resInitialized = true;
	}
	
	public void initialize () {
		//run once		
		//local variables
		
		int openLevel = 3;	// open up next game
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// This only ever raises GAMES_OPEN to 3 and never lowers a higher value.
		if (sharedPref.getInt("GAMES_OPEN", 1) < openLevel) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", openLevel);
			editor.commit();
		}		
		
		resources = getResources();
		context = getActivity();
		thisPackageName = context.getPackageName();
		rand = new Random();
		mixPositions();		// starts the game at a random car		
		
		// get background song (shared variable in MainActivity.java)
		if (MainActivity.backgroundSound != null) {
			if (MainActivity.backgroundSound.isPlaying())
				MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// This loads a random track named music_0 to music_7. MediaPlayer.create returns null on
		// failure, which is why the result is checked.
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if (MainActivity.backgroundSound != null) {
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}		
		
		//save screen dimos
		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();		
		
		//setup cars with layout params
		RelativeLayout.LayoutParams carsLP = new RelativeLayout.LayoutParams(screenWidth/2, screenHeight/3);
		
		cars[0] = new ImageView(context);		
		cars[0].setLayoutParams(carsLP);
		topLayout.addView(cars[0]);
		
		cars[1] = new ImageView(context);	
		cars[1].setLayoutParams(carsLP);
		topLayout.addView(cars[1]);
		
		cars[2] = new ImageView(context);		
		cars[2].setLayoutParams(carsLP);
		topLayout.addView(cars[2]);
		
		cars[3] = new ImageView(context);		
		cars[3].setLayoutParams(carsLP);
		topLayout.addView(cars[3]);
		
		// part layout params
		int width = screenWidth/4;
		// Parts are 90% of a car row's height. For example, with screenHeight 900 a part is
		// (900/3)*0.9 = 270 tall.
		int height = (int)((screenHeight/3) * 0.9);
		partsLP = new ViewGroup.LayoutParams(width, height);		
		
		// make parts
		for (int i=0; i<parts.length; i++)
			parts[i] = new Part(context, i);

		//draw
		initResources();
	}
	
	public void setup () {			
		//reset variables
		finalized = 0;
		
		mixPartPositions();	//randomize order on the bottom on the screen each time
		
		// animate first car up
		cars[0].setX(0);
		// The cars form a two by two grid in the lower two thirds of the screen, leaving the top
		// third for parts. With screenHeight 900, the rows sit at y 300 and 600.
		ObjectAnimator car0YAnim = ObjectAnimator.ofFloat(cars[0], "y", screenHeight, screenHeight/3);
		car0YAnim.setDuration(1500);
		car0YAnim.start();
		
		//animate second car up
		cars[1].setX(screenWidth/2);		
		ObjectAnimator car1YAnim = ObjectAnimator.ofFloat(cars[1], "y", screenHeight, screenHeight/3);
		car1YAnim.setDuration(1000);
		car1YAnim.start();
		
		//animate third car up
		cars[2].setX(0);
		ObjectAnimator car2YAnim = ObjectAnimator.ofFloat(cars[2], "y", screenHeight, (screenHeight/3)*2);
		car2YAnim.setDuration(1000);
		car2YAnim.start();
		
		//animate forth car up
		cars[3].setX(screenWidth/2);
		ObjectAnimator car3YAnim = ObjectAnimator.ofFloat(cars[3], "y", screenHeight, (screenHeight/3)*2);
		car3YAnim.setDuration(1500);
		car3YAnim.start();
		
		for (int i=0; i<cars.length; i++) {			
			//remove old part from screen
			topLayout.removeView(parts[i]);
			
			//change car bodies
			cars[i].setImageResource(resources.getIdentifier("carpuzzle_car_" + incs[currInc] + "_body", "drawable", thisPackageName));
			
			//change part pics
			parts[i].setLayoutParams(partsLP);
			parts[i].setImageResource(resources.getIdentifier("carpuzzle_part_" + incs[currInc], "drawable", thisPackageName));
			parts[i].setY(0);
			// partPositions is always a permutation of 0..3, so each part gets its own quarter of
			// the top strip. For example, with screenWidth 800 and position 2, x is 400.
			parts[i].setX(screenWidth/4 * partPositions[i]);
			// startX is kept so moveToStart can return a wrongly dropped part to its own slot.
			parts[i].startX = screenWidth/4 * partPositions[i];
			parts[i].current = incs[currInc];

			parts[i].setAlpha(1f);
			
			//add back into layout
			topLayout.addView(parts[i]);			
			ObjectAnimator partAlpha = ObjectAnimator.ofFloat(parts[i], "alpha", 0f, 1f);
			partAlpha.setDuration(500 * (i+1));
			partAlpha.start();			
			
			// Each round uses four consecutive entries of incs, so four rounds use all 16 cars
			// once. Then the order is reshuffled, and no car repeats within a cycle.
			currInc++;
			if (currInc == incs.length) {
				currInc = 0;
				mixPositions();
			}
	    }
	}

	public void mixPositions() {
		// Fisher-Yates shuffle
		
		for (int i = incs.length - 1; i > 0; i--) {
	    		int index = rand.nextInt(i + 1);
	    		int temp = incs[index];
	    		incs[index] = incs[i];
	    		incs[i] = temp;
	    }
	}
	
	public void mixPartPositions() {		
		for (int i = partPositions.length - 1; i > 0; i--) {
	    		int index = rand.nextInt(i + 1);
	    		int temp = partPositions[index];
	    		partPositions[index] = partPositions[i];
	    		partPositions[i] = temp;
	    }
	}
	
	public boolean inXBounds (Part part, int coord) {
		// true/false whether an x value is within bounds
		if (coord < 0)
			return false;
		else if (coord > screenWidth - part.getWidth())
			return false;
		return true;
	}
	
	public boolean inYBounds (Part part, int coord) {
		// true/false whether an y value is within bounds
		if (coord > screenHeight - part.getHeight())
			return false;
		else if (coord < 0)
			return false;
		return true;
	}
	
	public boolean inCorrectPlace (int inc, int x, int y) {
		// inc = the individual car (0,1,2,3)
		// x and y are touch coordinates
		if (x > cars[inc].getX() && x < cars[inc].getX() + cars[inc].getWidth()) {
			if (y > cars[inc].getY() && y < cars[inc].getY() + cars[inc].getHeight()) {
				return true;
			}
		}
		return false;
	}
	
	public class Part extends ImageView {
		int inc, current, startX;
		float offsetX = 0f, offsetY = 0f;
		
		public Part(Context context, int incC) {
			super(context);
			// inc is the fixed car slot for this part, while current changes each round to the car
			// picture number.
			inc = incC;
		}
		
		public void moveToStart() {
			this.setX(startX);
			this.setY(0);
		}
		
		public void finalizePart() {
			//called when the part is dropped on its car
			
			honkTimer++;
			
			cars[inc].setImageResource(resources.getIdentifier("carpuzzle_car_" + current + "_part", "drawable", thisPackageName));
			
			//remove from topLayout
			topLayout.removeView(this);
			
			//start the engine with random start sound
			if (startSound != null) {
				startSound.release();
				startSound = null;
			}
			startSound = MediaPlayer.create(context, resources.getIdentifier("carpuzzle_start_" + rand.nextInt(5), "raw", thisPackageName));
			if (startSound != null)
				startSound.start();
			
			//honk once every four placed parts
			if (honkTimer == 4) {
				honkTimer = 0;
				
				if (honkSound != null) {
					honkSound.release();
					honkSound = null;
				}
				honkSound = MediaPlayer.create(context, resources.getIdentifier("carpuzzle_honk_" + rand.nextInt(5), "raw", thisPackageName));
				if (honkSound != null)
					honkSound.start();
			}
			
			//animate new car offscreen
			ObjectAnimator oAnim = ObjectAnimator.ofFloat(cars[inc], "x", cars[inc].getX(), -screenWidth/2);
			oAnim.setDuration(2000);
			oAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// increment finalized to track when all is completed
					finalized++;
					if (finalized == 4)
						setup();						
				}
			});
			
			oAnim.start();			
			
		}
		
		public boolean onTouchEvent (MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					offsetX = event.getX();
					offsetY = event.getY();
					
					setAlpha(0.6f);
					bringToFront();
					topLayout.invalidate();		// end of animation trails
					pickSound.start();
					break;
					
				case MotionEvent.ACTION_UP:
					setAlpha(1.0f);
					// finalX and finalY hold the last position reached during a move and are
					// shared by all parts.
					if (!inCorrectPlace(inc, finalX, finalY))
						moveToStart();
					break;
					
				case MotionEvent.ACTION_MOVE:	
					// Event coordinates are relative to the part, so subtracting the grab offset
					// keeps the part under the finger at the point where it was picked up.
					finalX = (int) (getX() + event.getX() - offsetX);
					finalY = (int) (getY() + event.getY() - offsetY);
					// A part is placed as soon as a move brings it inside its car, without waiting
					// for release.
					if (inCorrectPlace(inc, finalX, finalY)) {
						finalizePart();
					} else {
						if (inXBounds(this, finalX))
							setX(finalX);
						if (inYBounds(this, finalY))
							setY(finalY);					
					}					
					
					break;
			}
			
			//must return true in order for touch to respond
			return true;
		}
	
	}
	
}
