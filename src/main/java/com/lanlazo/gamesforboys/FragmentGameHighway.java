/*
 * Runs a side-scrolling driving game in which the player's car follows touches inside the lower
 * two thirds of the screen, while a rival car, a police car and a prize scroll in from the right.
 * After initialize builds the views, a runnable that reposts itself moves every object and calls
 * checkPos. checkPos respawns objects that leave the screen and handles collisions. scoring turns
 * prize hits into speedometer moves and car upgrades. onPause sets paused to end the loop and
 * frees images and sounds, and initResources reloads them and restarts the loop on each later
 * resume.
 */
package com.lanlazo.gamesforboys;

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

import java.util.Random;

public class FragmentGameHighway extends Fragment {

	private static final String LOG_TAG = "DevLog";
	Context context;
	Resources resources;
	Runnable runme;
	Random rand;
	RelativeLayout topLayout;
	ImageView car, obstacle_car, obstacle_police, 
	prize, street, street2, CounterBg, CounterArrow;
	ImageView screenImage;
	int destY;
	int destX;
	String thisPackageName;
	int screenHeight;
	int screenWidth;
	boolean resInitialized = false;
	boolean firstRun = true;
	int xx;
	MediaPlayer hitCarSound, hitPoliceSound, hitPrizeSound, levelUpSound;
	boolean paused;
	
	/**
	 * Pixels moved per tick toward the touch target; set from column 1 of cars on a level up and
	 * to 1 after a police hit.
	 */
	int carSpeed = 2;
	/**
	 * Points toward the next level; scoring keeps it between 0 and 3.
	 */
	int score = 0;
	int carLevel = 0;
	
	/**
	 * Rows hold a drawable name and a speed and are indexed by carLevel, which scoring caps at 3.
	 */
	String [][] cars = {
			{"highway_car_0","2"}, 
			{"highway_car_1","4"}, 
			{"highway_car_2","6"},
			{"highway_car_2","6"},
			{"highway_car_2","6"},
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.empty_layout, container, false);
		
		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
		// Deferred so initialize can read the layout's size; initialize still falls back to fixed
		// sizes when the size reads as 0.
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
	}


	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// The first resume comes before the posted initialize has run, and initialize loads
		// resources itself; later resumes reload what onPause freed and restart the loop.
		if(!firstRun)
			initResources();
		firstRun=false;
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Setting paused stops runme from rescheduling itself. On resume, initResources posts it
		// again.
		paused = true;
		if(resInitialized)
			freeResources();
	}
	
	/**
	 * Only the drawables and players are dropped; the views stay in the layout so initResources
	 * can fill them again.
	 */
	public void freeResources(){
		
		
		//free images
		obstacle_car.setImageDrawable(null);
		obstacle_police.setImageDrawable(null);
		prize.setImageDrawable(null);
		car.setImageDrawable(null);
		street.setImageDrawable(null);
		street2.setImageDrawable(null);
		CounterBg.setImageDrawable(null);
		CounterArrow.setImageDrawable(null);
		screenImage.setImageDrawable(null);
		//free sounds
	
		if(hitCarSound!=null){
			hitCarSound.release();
			hitCarSound = null;
		}
		
		if(hitPoliceSound!=null){
			hitPoliceSound.release();
			hitPoliceSound = null;
		}
		
		if(hitPrizeSound!=null){
			hitPrizeSound.release();
			hitPrizeSound = null;
		}
		
		if(levelUpSound!=null){
			levelUpSound.release();
			levelUpSound = null;
		}
		
		resInitialized = false;
	}
	
	public void initResources(){
		//load sounds
		hitCarSound  = MediaPlayer.create(context, R.raw.highway_hitcar);
		hitPoliceSound   = MediaPlayer.create(context, R.raw.highway_hitpolice);
		hitPrizeSound = MediaPlayer.create(context, R.raw.highway_hitprize);
		levelUpSound = MediaPlayer.create(context, R.raw.highway_levelup);
		//load images
		street.setImageResource(R.drawable.highway_background);
		street2.setImageResource(R.drawable.highway_background);
		car.setImageResource(R.drawable.highway_car_0);
		// Picks one of three obstacle images, highway_obstacle_car_0 to _2, by name at random; the
		// prize image is chosen the same way.
		obstacle_car.setImageResource(resources.getIdentifier("highway_obstacle_car_"+rand.nextInt(3), "drawable", thisPackageName));
		obstacle_police.setImageResource(R.drawable.highway_obstacle_police);
		prize.setImageResource(resources.getIdentifier("highway_prize_"+rand.nextInt(3), "drawable", thisPackageName));
		CounterBg.setImageResource(R.drawable.highway_licznik);
		CounterArrow.setImageResource(R.drawable.highway_licznik2);
		// Starts the game loop; each call to initResources posts a new chain of runme.
		new Handler().postDelayed(runme, 1);
        resInitialized = true;
		
	}

	public void initialize() {
		
		// unlock games up to this level
		int openLevel = 9;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if(gamesOpen<openLevel){
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putInt("GAMES_OPEN", openLevel);
			ed.commit();
		}
		
		// initialize context
        resources = getResources();
        context = getActivity();
        thisPackageName = context.getPackageName();
        rand = new Random();
        
        // stop background music
    	if(MainActivity.backgroundSound != null){
    		if(MainActivity.backgroundSound.isPlaying())
	    		MainActivity.backgroundSound.stop();
	    	MainActivity.backgroundSound.release();
	    	MainActivity.backgroundSound = null;	
    	}	
    	

        // Starts one of eight tracks, music_0 to music_7, on a loop and keeps it in the shared
        // MainActivity field so that another screen can stop it.
        MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if(MainActivity.backgroundSound != null){
	        MainActivity.backgroundSound.setLooping(true);
	        MainActivity.backgroundSound.start();
		}
        
		screenHeight=topLayout.getHeight();
		screenWidth=topLayout.getWidth();
		
		if(screenHeight<=0) screenHeight = 800;
		if(screenWidth<=0) screenWidth = 1500;
		
		// Top y that centres a car of height screenHeight/7; for a height of 800 this is 400 - 57
		// = 343.
		xx = screenHeight/2 - screenHeight/7/2;
		
		//create background
		street = new ImageView(context);
		street.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		street.setScaleType(ImageView.ScaleType.FIT_XY);
		street.setX(0);
		street.setY(0);
		topLayout.addView(street);
		
		street2 = new ImageView(context);
		street2.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		street2.setScaleType(ImageView.ScaleType.FIT_XY);
		// The second copy of the road starts one screen width to the right, so the two copies tile
		// the scroll.
		street2.setX(screenWidth);
		street2.setY(0);
		topLayout.addView(street2);
		
		car = new ImageView(context);
		// The car is screenHeight/7 high and twice as wide, 228 by 114 at a height of 800; it
		// starts at x -150 and drives in toward destX.
		car.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/7*2, screenHeight/7 ));
		car.setX(-150);
		car.setY(xx);
		topLayout.addView(car);
		
		//create obstacle car
		int r = 0;
		// Keeps the obstacle top between screenHeight/3 and screenHeight minus the obstacle's own
		// height; for a height of 800 this is nextInt(454)+266, giving 266 to 719.
		r = rand.nextInt(screenHeight-screenHeight/10-screenHeight/3)+screenHeight/3;
		if(r<=0)
			r = rand.nextInt(800)+100;
		obstacle_car = new ImageView(context);
		obstacle_car.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/10*2, screenHeight/10 ));
		obstacle_car.setX(screenWidth+20);
		obstacle_car.setY(r);
		topLayout.addView(obstacle_car);
	
		//create obstacle police
		r = rand.nextInt(screenHeight-screenHeight/8-screenHeight/3)+screenHeight/3;
		if(r<=0)
			r = rand.nextInt(800)+100;
		obstacle_police = new ImageView(context);
		obstacle_police.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/8*2, screenHeight/8 ));
		obstacle_police.setX(screenWidth+170);
		obstacle_police.setY(r);
		topLayout.addView(obstacle_police);
	
		//create prize
		r = rand.nextInt(screenHeight-screenHeight/5-screenHeight/3)+screenHeight/3;
		if(r<=0)
			r = rand.nextInt(800)+100;
		prize = new ImageView(context);
		prize.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/5, screenHeight/5 ));
		prize.setX(screenWidth+390);
		prize.setY(r);
		topLayout.addView(prize);	
		
		//create counter background
		CounterBg = new ImageView(context);
		CounterBg.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/3, screenHeight/3 ));
		CounterBg.setScaleType(ImageView.ScaleType.FIT_START);
		// Centres a box screenHeight/3 wide; the arrow is stacked on the same spot, so its
		// rotation reads against the dial.
		CounterBg.setX(screenWidth/2-screenHeight/6);
		CounterBg.setY(10);
		topLayout.addView(CounterBg);

		CounterArrow = new ImageView(context);
		CounterArrow.setLayoutParams(new RelativeLayout.LayoutParams( screenHeight/3, screenHeight/3 ));
		CounterArrow.setScaleType(ImageView.ScaleType.FIT_START);
		CounterArrow.setX(screenWidth/2-screenHeight/6);
		CounterArrow.setY(10);
		topLayout.addView(CounterArrow);
		
		//create screen	
	    screenImage = new ImageView(context);
	    screenImage.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ));
	    screenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    screenImage.setVisibility(View.INVISIBLE);
		// Added last, so it draws above every other child when a police hit shows it.
		topLayout.addView(screenImage);	
		
		destY = screenHeight/2 - car.getHeight()/2;
		destX = car.getWidth();

	    runme = new Runnable() {
            @Override
            public void run() {
            	
            	//move car
            	// Steps stop at the target, so a gap that is no multiple of carSpeed does not jitter.
            	if ( xx != destY && destY  > xx ){car.setY(xx);xx=Math.min(xx+carSpeed, destY);}
            	// In both branches the car is drawn at xx before xx steps, so the view trails the
            	// tracked value by one tick; with xx at 100, destY at 105 and carSpeed 2, xx goes
            	// 102, 104, 105.
            	if ( xx != destY && destY  < xx ){car.setY(xx);xx=Math.max(xx-carSpeed, destY);}
            	if(car.getX() < destX)
            		car.setX(Math.min(car.getX()+carSpeed, destX));
            	if(car.getX() > destX)
            		car.setX(Math.max(car.getX()-carSpeed, destX));
            	
            	//move street
            	if(street.getX() < -screenWidth)
            		street.setX(0);
            	// Both road images move 1 px per tick and wrap on the same tick, when street
            	// passes -screenWidth and street2 passes 0, which keeps them screenWidth apart.
            	if(street2.getX() < 0)
            		street2.setX(screenWidth);
            	
            	//move obstacle cars
            	obstacle_car.setX(obstacle_car.getX()-3);
                obstacle_police.setX(obstacle_police.getX()-2);
            	prize.setX(prize.getX()-4);
            	
            	street.setX(street.getX()-1);
            	street2.setX(street2.getX()-1);
            	
            	checkPos();
                // Reposts with a 1 ms delay until onPause sets paused, so the tick rate depends on
                // how fast the main thread handles its queue.
                if(!paused)
                    new Handler().postDelayed(this, 1);
                
            }
	    };
	    
	    initResources();
	    
	    topLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {           
        
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// Aims the car's vertical centre and its right edge at the touch point, then
					// clamps the top between screenHeight/3 minus the car height and screenHeight
					// minus the car height; for a height of 800 and a car 114 high, that range is
					// 152 to 686.
					destY = (int)event.getY() - car.getHeight()/2;
					destX = (int)event.getX() - car.getWidth();	
					if(destY < screenHeight/3-car.getHeight()){
						destY = screenHeight/3-car.getHeight();
					}
					if(destY > screenHeight - car.getHeight()){
						destY = screenHeight - car.getHeight();
					}
					if(destX < 0) destX = 0;
				}
				// Returning true consumes the event, so later events of the same gesture keep
				// coming here.
				return true;
			}
        });
    
	    
	}
	
	private void checkPos(){
		//check obstacle car
	if(obstacle_car.getX()<-obstacle_car.getWidth()){
			// Once an object has fully left on the left side, it respawns 150, 300 or 450 px past
			// the right edge.
			obstacle_car.setX(screenWidth+(rand.nextInt(3)*150)+150);
			obstacle_car.setY(rand.nextInt(screenHeight-screenHeight/10-screenHeight/3)+screenHeight/3);
	}
	// Axis-aligned rectangle overlap between the obstacle and the car; the police and prize checks
	// use the same test.
	if(obstacle_car.getX() < car.getX()+car.getWidth()
			&& obstacle_car.getY()<car.getY()+car.getHeight()
			&& obstacle_car.getY()+obstacle_car.getHeight()>car.getY()
			&& obstacle_car.getX()+obstacle_car.getWidth()>car.getX()	
	){
		// Hitting the rival car swaps in a new random image, respawns it and costs one point.
		obstacle_car.setImageResource(resources.getIdentifier("highway_obstacle_car_"+rand.nextInt(3), "drawable", thisPackageName));
		obstacle_car.setX(screenWidth+(rand.nextInt(3)*150)+150);
		obstacle_car.setY(rand.nextInt(screenHeight-screenHeight/10-screenHeight/3)+screenHeight/3);
		scoring(-1);
		if(hitCarSound != null)
			hitCarSound.start();
	}
	//check obstacle police
	if(obstacle_police.getX()<-obstacle_police.getWidth()){
			obstacle_police.setX(screenWidth+(rand.nextInt(3)*150)+150);
			obstacle_police.setY(rand.nextInt(screenHeight-screenHeight/8-screenHeight/3)+screenHeight/3);
	}
	if(obstacle_police.getX() < car.getX()+car.getWidth()
			&& obstacle_police.getY()<car.getY()+car.getHeight()
			&& obstacle_police.getY()+obstacle_police.getHeight()>car.getY()
			&& obstacle_police.getX()+obstacle_police.getWidth()>car.getX()	
	){
		obstacle_police.setX(screenWidth+(rand.nextInt(3)*150)+150);
		obstacle_police.setY(rand.nextInt(screenHeight-screenHeight/8-screenHeight/3)+screenHeight/3);
		car.setImageResource(R.drawable.highway_car_0);
		// score is set to 1 so that scoring(-1) animates the arrow from 45 back to 0 and leaves
		// score at 0.
		carLevel=0; carSpeed=1; score=1;
		scoring(-1);
		if(hitPoliceSound != null)
			hitPoliceSound.start();
    	screenImage.setImageResource(R.drawable.highway_screen_stop);
    	screenImage.setVisibility(View.VISIBLE);
    	// The stop image fades from opaque to transparent over 3 seconds and stays VISIBLE but
    	// transparent afterwards.
    	ObjectAnimator screenHide = ObjectAnimator.ofFloat(screenImage, "alpha", 1f, 0f); 	
    	screenHide.setDuration(3000);
    	screenHide.start();
    	// The car jumps to the left edge and the vertical middle, but destX and destY are left as
    	// they were, so the loop steers it back toward the last touch.
    	car.setX(0);
    	xx = screenHeight/2 - car.getHeight()/2;
    	car.setY(xx);
	}
	//check prize
	if(prize.getX()<-prize.getWidth()){
			prize.setX(screenWidth+(rand.nextInt(3)*150)+150);
			prize.setY(rand.nextInt(screenHeight-screenHeight/5-screenHeight/3)+screenHeight/3);
	}
	if(prize.getX() < car.getX()+car.getWidth()
			&& prize.getY()<car.getY()+car.getHeight()
			&& prize.getY()+prize.getHeight()>car.getY()
			&& prize.getX()+prize.getWidth()>car.getX()	
	){
		prize.setImageResource(resources.getIdentifier("highway_prize_"+rand.nextInt(3), "drawable", thisPackageName));
		prize.setX(screenWidth+(rand.nextInt(3)*150)+150);
		prize.setY(rand.nextInt(screenHeight-screenHeight/5-screenHeight/3)+screenHeight/3);
		scoring(1);
		if(hitPrizeSound != null)
			hitPrizeSound.start();
	}
	}
	
	
	private void scoring(int x){
		ObjectAnimator anim;
		if(x>0)
		{
			// The arrow turns 45 degrees per point, starting from (score%4)*45; a loss animates
			// only when score is above 0, so the arrow never turns below 0.
			anim = ObjectAnimator.ofFloat(CounterArrow, "rotation", (score%4)*45, (score%4)*45+45);
			anim.setDuration(300);
			anim.start();
		}else if (score>0){
			anim = ObjectAnimator.ofFloat(CounterArrow, "rotation", (score%4)*45, (score%4)*45-45);
			anim.setDuration(300);
			anim.start();
		}
		score+=x;
		if(score<0) score=0;
		else
			if(score==4){
				score=0;
				if(carLevel<3){
					if(levelUpSound!=null){ 
						levelUpSound.start();
					}
					carLevel++;
					car.setImageResource(resources.getIdentifier(cars[carLevel][0], "drawable", thisPackageName));
					carSpeed = Integer.parseInt(cars[carLevel][1]);
					anim = ObjectAnimator.ofFloat(CounterArrow, "rotation", CounterArrow.getRotation(), 0);
					anim.setDuration(300);
					anim.start();
				}
			}
	}




}
