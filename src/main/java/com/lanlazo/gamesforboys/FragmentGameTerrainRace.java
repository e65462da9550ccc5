/*
 * Runs a drag-the-car game. A car, a home and four obstacles are laid out for each level, and the
 * player drags the car toward home. Touching an obstacle plays a sound and animates the car back
 * to where the drag began. Reaching home shows a result image, then builds the next level after
 * 1.5 seconds. initialize runs once, after layout, and builds the views. Pauses free sounds and
 * images, and later resumes reload them and rebuild the current level. The shared isReturning flag
 * stops car moves during a bounce-back or the result screen until the finger lifts.
 */
package com.lanlazo.gamesforboys;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameTerrainRace extends Fragment {

	private static final String LOG_TAG = "DevLog";

	Context context;
	Resources resources;
	RelativeLayout topLayout;

	//Views
	Car car;
	Home home;

	//Variables
	boolean resInitialized = false;
	/**
	 * The first onResume skips initResources because the posted initialize calls it. Later resumes
	 * reload what onPause freed.
	 */
	boolean firstRun = true;
	/**
	 * Set by returnToLast and finish. While true, ACTION_MOVE does not move the car. Only an up or
	 * cancel clears it.
	 */
	boolean isReturning = false;
	MediaPlayer hitObstacleSound = null;
	MediaPlayer finishSound = null;
	int screenHeight, screenWidth;
	String thisPackageName;
	ImageView resultImage;
	/**
	 * Levels 0 to 4 have fixed layouts, and every higher value gets a random layout. Only
	 * setupLevel(0) increments it.
	 */
	int currentLevel = 0;
	Random rand;

	/**
	 * Every level calls setup on all four obstacles. Levels that need fewer give the rest side 0.
	 */
	Obstacle[] obstacles = new Obstacle[4];
	private Tracker tracker;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.empty_layout, container, false);

		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
		// Deferring initialize until the layout has been measured gives getWidth and getHeight
		// their real sizes, not 0.
		topLayout.post(new Runnable() {
			public void run() {
				initialize();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		tracker = EasyTracker.getInstance(getActivity());
	}

	public void onResume() {
		super.onResume();
		if (!firstRun) {
			initResources();
		}
		firstRun = false;

		// The tracker is assigned in onActivityCreated, which runs before onResume.
		tracker.set("&cd",getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	public void onPause() {
		super.onPause();
		if (resInitialized) {
			freeResources();
		}
	}

	public void initialize() {
		int openLevel = 13;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Only raises the stored GAMES_OPEN value to openLevel and never lowers it.
		if(sharedPref.getInt("GAMES_OPEN", 1) < openLevel){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", openLevel);
			editor.commit();
		}
		
		rand = new Random();
		
		context = getActivity();
		resources = getResources();
		thisPackageName = context.getPackageName();

		//Play music
		if(MainActivity.backgroundSound != null){
			if(MainActivity.backgroundSound.isPlaying()== true){
				MainActivity.backgroundSound.stop();
			}
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if(MainActivity.backgroundSound != null){
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}

		//Get screen parameters
		screenHeight = topLayout.getHeight();
		screenWidth = topLayout.getWidth();

		//Initialize Views
		home = new Home(context);
		car = new Car(context);
		for(int i = 0; i < obstacles.length; i++){
			obstacles[i] = new Obstacle(context);
		}
		resultImage = new ImageView(context);
		resultImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		resultImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		initResources();
	}

	public void initResources() {
		resInitialized = true;

		hitObstacleSound = MediaPlayer.create(context, R.raw.terrainrace_hitobstacle);
		finishSound = MediaPlayer.create(context, R.raw.terrainrace_finish);

		resultImage.setImageResource(R.drawable.terrainrace_winning);
		topLayout.setBackgroundResource(R.drawable.terrainrace_asphalt);

		// Any nonzero mode leaves currentLevel unchanged, so a resume rebuilds the level in play
		// rather than advancing.
		setupLevel(1);
	}

	public void freeResources() {
		if(hitObstacleSound != null)
		{
			hitObstacleSound.release();
			hitObstacleSound = null;
		}
		if(finishSound != null)
		{
			finishSound.release();
			finishSound = null;
		}

		// Dropping the drawables frees their bitmaps while paused; the next setupLevel sets the
		// images again.
		car.setImageDrawable(null);
		home.setImageDrawable(null);
		obstacles[0].setImageDrawable(null);
		obstacles[1].setImageDrawable(null);
		obstacles[2].setImageDrawable(null);
		obstacles[3].setImageDrawable(null);
		topLayout.setBackgroundDrawable(null);
		resInitialized = false;
	}

	public void setupLevel(int mode)
	{
		// Each setup call adds its view back after this clear. Later children draw on top, so home
		// draws over car and car over obstacles.
		topLayout.removeAllViews();
		if(mode == 0) currentLevel++;

		if(currentLevel == 0)
		{
			// Example on a 1000x600 layout: obstacles of side 100 sit at x 200 and 600 with
			// vertical centers 510 and 90. The car, side 120, starts at the left edge centered at
			// y 300.
			obstacles[0].setup(0, screenWidth * .1, screenWidth * .2, screenHeight * .85);
			obstacles[1].setup(1, screenWidth * .1, screenWidth * .2, screenHeight * .15);
			obstacles[2].setup(2, screenWidth * .1, screenWidth * .6, screenHeight * .85);
			obstacles[3].setup(3, screenWidth * .1, screenWidth * .6, screenHeight * .15);
			car.setup(screenHeight * .2, 0, screenHeight / 2);
			home.setup(screenHeight * .2, screenWidth - screenHeight * .2, screenHeight / 2);
		}
		else if(currentLevel == 1)
		{
			obstacles[0].setup(0, screenWidth * .1, screenWidth * .5, screenHeight - screenWidth * .1);
			obstacles[1].setup(1, screenWidth * .1, screenWidth * .6, screenHeight - screenWidth * .2);
			obstacles[2].setup(2, screenWidth * .1, screenWidth * .7, screenHeight - screenWidth * .3);
			// Side 0 gives an invisible obstacle. Its inObstacle box, shrunk by 10 on each side,
			// has no inside, so it never hits.
			obstacles[3].setup(3, 0, 0, 0);
			
			car.setup(screenHeight * .2, 0, 0);
			home.setup(screenHeight * .2, screenWidth - screenHeight * .2,  screenHeight - screenHeight * .2);
		}
		else if(currentLevel == 2)
		{
			obstacles[0].setup(2, screenWidth * .1, 0, screenHeight / 2);
			obstacles[1].setup(2, screenWidth * .1, screenWidth * .1, screenHeight / 2);
			obstacles[2].setup(2, screenWidth * .1, screenWidth * .2, screenHeight / 2);
			obstacles[3].setup(2, screenWidth * .1, screenWidth * .3, screenHeight / 2);
			
			car.setup(screenHeight * .2, 0, 0);
			home.setup(screenHeight * .2, 0, screenHeight - screenHeight * .2);
		}
		else if(currentLevel == 3)
		{
			obstacles[0].setup(0, 0, 0, 0);
			obstacles[1].setup(0, 0, 0, 0);
			obstacles[2].setup(0, 0, 0, 0);
			obstacles[3].setup(0, 0, 0, 0);
			
			car.setup(screenHeight * .15, screenWidth - screenHeight * .15, 0);
			home.setup(screenHeight * .4, 0, screenHeight - screenHeight * .4);
		}
		else if(currentLevel == 4)
		{
			obstacles[0].setup(3, screenWidth * .1, screenWidth * .5, screenWidth * .2);
			obstacles[1].setup(3, screenWidth * .1, screenWidth * .5, screenWidth * .35);
			obstacles[2].setup(3, screenWidth * .1, screenWidth * .4, screenWidth * .35);
			obstacles[3].setup(3, screenWidth * .1, screenWidth * .6, screenWidth * .35);
			
			car.setup(screenHeight * .2, 0, screenHeight * .5);
			// Passing x equal to screenWidth makes Home.setup align the right edge with the
			// screen. Passing y 0 puts its top at 0.
			home.setup(screenHeight * .3, screenWidth, 0);
		}
		else
		{
			// The obstacle type is 0 to 3. With width 1000, x falls in 200 to 799. The vertical
			// center is 0.1 times 0 to 7 of the height, and 0 means a top-aligned obstacle.
			obstacles[0].setup(rand.nextInt(4), screenWidth * .1, rand.nextInt((int)(screenWidth * .6)) + screenWidth * .2, screenHeight * .1 * rand.nextInt(8));
			obstacles[1].setup(rand.nextInt(4), screenWidth * .1, rand.nextInt((int)(screenWidth * .6)) + screenWidth * .2, screenHeight * .1 * rand.nextInt(8));
			obstacles[2].setup(rand.nextInt(4), screenWidth * .1, rand.nextInt((int)(screenWidth * .6)) + screenWidth * .2, screenHeight * .1 * rand.nextInt(8));
			obstacles[3].setup(rand.nextInt(4), screenWidth * .1, rand.nextInt((int)(screenWidth * .6)) + screenWidth * .2, screenHeight * .1 * rand.nextInt(8));
			
			car.setup(screenHeight * .3, 0, screenHeight * .5);
			home.setup(screenHeight * .3, screenWidth, screenHeight * .5);
		}
	}

	/**
	 * Uses the car's current position, not the drag destination. It reports a hit when the car's
	 * box and an obstacle's box overlap, also when the car covers the obstacle whole; an obstacle
	 * box with no inside overlaps nothing.
	 */
	public boolean inObstacle()
	{
		boolean result = false;
		int carX, carX1, carY, carY1, obstX, obstX1, obstY, obstY1;
		// The car box shrinks 5 px and each obstacle box 10 px on every side, so edges may overlap
		// a little before it counts. A car at x 100, width 120, spans 105 to 215.
		carX = (int) car.getX() + 5;
		carX1 = (int) car.getX() + car.getWidth() - 5;
		carY = (int) car.getY() + 5;
		carY1 = (int) car.getY() + car.getHeight() - 5;

		for(int i = 0; i < obstacles.length; i++)
		{
			obstX = (int)obstacles[i].getX() + 10;
			obstX1 = (int)obstacles[i].getX() + obstacles[i].getWidth() - 10;
			obstY = (int)obstacles[i].getY() + 10;
			obstY1 = (int)obstacles[i].getY() + obstacles[i].getHeight() - 10;

			// Boxes overlap when the larger start is below the smaller end on both axes. Strict
			// comparison means boxes that only touch do not hit.
			if(Math.max(carY, obstY) < Math.min(carY1, obstY1))
				if(Math.max(carX, obstX) < Math.min(carX1, obstX1))
				{
					result = true;
					break;
				}
		}

		return result;
	}
	
	public boolean inHome(float x, float y)
	{
		// Tests the drag destination at the car's size against home's full box, with no margin;
		// touching edges are not enough.
		if(y < home.getY() + home.getHeight() && car.getHeight() + y > home.getY())
			if(x < home.getX() + home.getWidth() && car.getWidth() + x > home.getX())
				return true;
		
		return false;
	}
	
	public void finish(boolean win)
	{
		// Blocks further moves from the drag in progress until its up or cancel.
		isReturning = true;
		topLayout.removeAllViews();
        topLayout.addView(resultImage);
        if(finishSound != null) finishSound.start();
        // The handler binds to the calling touch thread, the UI thread, so setupLevel runs there.
        // Its removeAllViews also removes the result image.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          public void run() {
        	  setupLevel(0);
          }
        }, 1500);
	}

	//Game views
	public class Obstacle extends ImageView
	{
		public Obstacle(Context context) {
			super(context);
		}

		/**
		 * inc selects drawable terrainrace_obstacle_<inc>, and y is the vertical center, except
		 * that 0 means top-aligned. Example: side 100 and y 510 give top 460.
		 */
		public void setup(int inc, double side, double x, double y) {
			setLayoutParams(new RelativeLayout.LayoutParams((int) side, (int) side));
			setImageResource(resources.getIdentifier("terrainrace_obstacle_" + inc, "drawable", thisPackageName));
			
			double top;
			if(y == 0)
				top = 0;
			else
				top = y - side / 2;
			// Only an exact x of screenWidth is right-aligned; any other x is the left edge.
			setX((int) (x == screenWidth ? screenWidth - side : x));
			setY((int) top);

			topLayout.addView(this);
		}
	}
	
	public class Home extends ImageView
	{
		public Home(Context context) {
			super(context);
		}

		public void setup(double side, double x, double y) {
			// Here y is the center, but 0 aligns the top and screenHeight aligns the bottom. h / 2
			// is integer division.
			int h = (int)side;
			int w = (int)side;
			setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			setImageResource(R.drawable.terrainrace_home);
			
			double top;
			if(y == 0)
				top = 0;
			else if(y == screenHeight)
				top = screenHeight - h;
			else
				top = y - h / 2;
			setX((int) (x == screenWidth ? screenWidth - w : x));
			setY((int) top);

			topLayout.addView(this);
		}
	}
	
	public class Car extends ImageView {

		/**
		 * offsetX and offsetY hold the grab point inside the car at touch down. lastX and lastY
		 * hold the car's position then, which is the bounce-back target. front records which image
		 * is showing.
		 */
		float offsetX = 0, offsetY = 0;
		float destX = 0, destY = 0;
		float lastX, lastY;
		boolean front = true;

		public Car(Context context) {
			super(context);
		}

		/**
		 * Unlike Home and Obstacle, x is always the left edge here, with no right-edge alignment.
		 */
		public void setup(double side, double x, double y) {
			int h = (int)side;
			int w = (int)side;
			setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			setImageResource(R.drawable.terrainrace_car_front);

			double top;
			if(y == 0)
				top = 0;
			else
				top = y - h / 2;
			setX((int)x);
			setY((int)top);
			
			topLayout.addView(this);
		}
		
		public boolean onTouchEvent(MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = getX();
				lastY = getY();
				offsetX = event.getX();
				offsetY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// event.getX is relative to the car, so adding it to getX and subtracting the grab
				// offset keeps the grabbed point under the finger. Example: car at 100, grabbed at
				// 30, finger now at 50 gives 120.
				destX = (int) (getX() + event.getX() - offsetX);
				destY = (int) (getY() + event.getY() - offsetY);
				// The facing is judged against the drag's start position, not the previous move.
				if(front && destX < lastX){
					setImageResource(R.drawable.terrainrace_car_back);
					front = false;
				}
				if(!front && destX > lastX){
					setImageResource(R.drawable.terrainrace_car_front);
					front = true;
				}
				if(!isReturning){
					if(inObstacle() == true)
					{
						returnToLast();
						return false;
					}
					if(inHome(destX, destY))
					{
						finish(true);
						return false;
					}
					// The car moves only when no return is in progress and it neither hits an
					// obstacle nor reaches home.
					setX(destX);
					setY(destY);
				}

				break;
			// finish() removes the car mid-drag, and the car then gets a cancel instead of the up.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				isReturning = false;
				break;
			}

			return true;
		}

		public void returnToLast() {
			isReturning = true;
			//Play sound effect
			if(hitObstacleSound != null){
				hitObstacleSound.start();
			}
			// x and y animate together over 300 ms from the current position back to the
			// touch-down position.
			ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "x",
					new float[] { getX(), lastX });
			animatorX.setDuration(300);
			ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "y",
					new float[] { getY(), lastY });
			animatorY.setDuration(300);

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(animatorX, animatorY);
			animatorSet.start();
		}
	}
}
