/*
 * Shows the home menu: a 6-by-4 grid of twenty game buttons around a central logo. Only the first
 * openCount games, read from the activity's preferences, are playable; the rest show a closed
 * image. onCreateView posts initialize() so layout sizes are known, and initialize builds the
 * views, calls initResources for sounds, images and unlock state, plays the entry animation and
 * unblocks taps after 2.5 seconds. onStop frees the sounds and images and onResume reloads them
 * through initResources. Tapping an open game flips the other buttons away and, 1.5 seconds later,
 * puts that game's fragment into the gameLayout container, with touchBlock keeping taps from
 * overlapping these animations.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class FragmentHome extends Fragment
{
	
	private static final String LOG_TAG = "DevLog";
	
	/**
	 * Set in initialize(), which runs after the first layout pass; initResources and the click
	 * handlers rely on these being filled first.
	 */
	Resources resources;
	Context context;
	String thisPackageName;
	Random rand;
	/**
	 * True between initResources and freeResources; onStop frees only when it is set and onResume
	 * reloads only when it is clear.
	 */
	boolean resInitialized = false;
	/**
	 * Cleared by the first initResources call, so onResume leaves the first load to initialize()
	 * and reloads only on later resumes.
	 */
	boolean firstRun = true;
	/**
	 * Checked by the delayed game launch so no fragment transaction is committed while this
	 * fragment is paused.
	 */
	boolean paused = false;
	/**
	 * Starts true so no tap works until the entry animation's 2.5-second timer clears it; each
	 * handled tap sets it again until its own animation or launch ends.
	 */
	boolean touchBlock = true;
	/**
	 * One flag per button; index i is true exactly when i < openCount.
	 */
	boolean[] openGames = new boolean[20];
	/**
	 * Number of unlocked games, read from the GAMES_OPEN preference; the button at openCount - 1
	 * is the newest one and pulses.
	 */
	int openCount = 1;
	/**
	 * Index of the last tapped game button, parsed from the button's tag; static, so it is shared
	 * across instances.
	 */
	public static int gameID;
	
	int screenWidth;
	int screenHeight;
	/**
	 * Each grid cell is a sixth of the layout's width and a quarter of its height.
	 */
	int elementW;
	int elementH;
	RelativeLayout topLayout;
	ImageView imageBackground;
	ImageView[] gamesButtons = new ImageView[20];
	ImageView imageLogo;
	
	AnimatorSet displayGameButtons;
	
	/**
	 * Created in initResources and released and set to null in freeResources, so every use checks
	 * for null first.
	 */
	MediaPlayer soundLanlazo = null;
	MediaPlayer soundJingle = null;
	MediaPlayer soundNewGame = null;
	MediaPlayer soundGameButtonClicked = null;
	MediaPlayer soundClosedGameButtonClicked = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
        View v = inflater.inflate(R.layout.empty_layout, container, false);
        
        topLayout = (RelativeLayout)v.findViewById(R.id.cleanLayoutTop);
    
        // post delays initialize() until topLayout has been measured, since the grid is sized from
        // its width and height, which read zero before layout.
        topLayout.post(new Runnable()
        {
        	public void run()
        	{
        		initialize();
        	}
        });
        
        return v;
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Only the first run waits for the entry animation to unblock taps; a later resume has none.
    	touchBlock = firstRun;
    	paused = false;
    	MainActivity.homeVisible = true;
    	// After onStop freed the sounds and images, a later resume reloads them here; the first
    	// resume skips this because initialize() loads them once layout is done.
    	if(!firstRun && !resInitialized) initResources();
    }
    
    /**
     * Loads the sounds, logo and tiled background, then reads the unlock count and sets each
     * button's image. The button views must already exist, so this has to follow the grid building
     * in initialize(); the click listeners chosen there are not changed here.
     */
    public void initResources()
    {
    	soundLanlazo = MediaPlayer.create(context, R.raw.home_lanlazo);
    	soundJingle = MediaPlayer.create(context, R.raw.home_jingle);
    	soundNewGame = MediaPlayer.create(context, R.raw.home_newgame);
    	soundGameButtonClicked = MediaPlayer.create(context, R.raw.home_opengamebuttonclicked);
    	soundClosedGameButtonClicked = MediaPlayer.create(context, R.raw.home_closegamebuttonclicked);
    	
    	topLayout.setBackgroundColor(0xfff3aac1);
    	
    	imageLogo.setImageResource(R.drawable.home_logo);
    	
    	BitmapDrawable bg = (BitmapDrawable)resources.getDrawable(R.drawable.home_background_graphic);
    	// Repeating in both directions tiles the graphic across the full-screen background view
    	// instead of stretching it.
    	bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    	
    	imageBackground.setBackgroundDrawable(bg);
    	
    	SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    	openCount = prefs.getInt("GAMES_OPEN", 1); //1 is default until this value is changed
    	
    	int i;
    	
    	// Example: openCount 3 marks buttons 0, 1 and 2 open and 3 to 19 closed; a stored value of
    	// 20 or more opens all twenty.
    	for(i = 0; i < openGames.length; i++)
    	{
    		if(i < openCount)
    			openGames[i] = true;
    		else
    			openGames[i] = false;
    	}
    	
    	for(i = 0; i < gamesButtons.length; i++)
        {
        	if(openGames[i])
        		gamesButtons[i].setImageResource(resources.getIdentifier("home_gamebutton_" + i, "drawable", thisPackageName));
        	else
        		gamesButtons[i].setImageResource(resources.getIdentifier("home_gamebutton_closed", "drawable", thisPackageName));
        }
    	
    	resInitialized = true;
    	firstRun = false;
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	paused = true;
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	// Sounds and images are dropped each time the fragment stops and reloaded by onResume.
    	if(resInitialized) freeResources();
    	
    }
    
    /**
     * Releases and nulls each player and clears the logo and button images; the views themselves
     * stay in the layout for initResources to refill.
     */
    public void freeResources()
    {
    	if(soundLanlazo != null)
    	{
    		soundLanlazo.release();
    		soundLanlazo = null;
    	}
    	
    	if(soundJingle != null)
    	{
    		soundJingle.release();
    		soundJingle = null;
    	}
    	
    	if(soundNewGame != null)
    	{
    		soundNewGame.release();
    		soundNewGame = null;
    	}
    	
    	if(soundGameButtonClicked != null)
    	{
    		soundGameButtonClicked.release();
    		soundGameButtonClicked = null;
    	}
    	
    	if(soundClosedGameButtonClicked != null)
    	{
    		soundClosedGameButtonClicked.release();
    		soundClosedGameButtonClicked = null;
    	}
    	
    	imageLogo.setImageDrawable(null);
    	imageBackground.setImageDrawable(null);
    	
    	for(int i = 0; i < gamesButtons.length; i++)
        {
    		gamesButtons[i].setImageDrawable(null);
    	}
    	resInitialized = false;
    }
    
    /**
     * Runs once, from the posted runnable, after layout. It stops and releases any music left in
     * MainActivity.backgroundSound, builds the background, button grid and logo, loads resources,
     * attaches click handlers and starts the entry animation.
     */
    public void initialize()
    {
    	resources = getResources();
    	context = getActivity();
    	thisPackageName = context.getPackageName();
    	
    	rand = new Random();
    	
    	if(MainActivity.backgroundSound != null)
    	{
    		if(MainActivity.backgroundSound.isPlaying()) MainActivity.backgroundSound.stop();
    		MainActivity.backgroundSound.release();
    		MainActivity.backgroundSound = null;
    	}
    	
    	screenHeight = topLayout.getHeight();
    	screenWidth = topLayout.getWidth();
    	
    	// Example: a 1200 by 800 layout gives 200 by 200 cells.
    	elementH = screenHeight / 4;
    	elementW = screenWidth / 6;
    	
    	imageBackground = new ImageView(context);
    	imageBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    	topLayout.addView(imageBackground);
    	
    	float targetX = 0, targetY = 0;
    	
    	// One LayoutParams object is shared by all twenty buttons; each button's position comes
    	// from setX and setY, not from layout rules.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(elementW, elementH);
    	
    	int i;
    	
    	// Rows 0 and 3 use all six columns, while rows 1 and 2 use only columns 0, 1, 4 and 5,
    	// leaving the middle 2-by-2 cells for the logo. With 200-pixel cells, button 8 lands at x
    	// 800, y 200.
    	for(i = 0; i < gamesButtons.length; i++)
    	{
    		if(i == 0)
    		{
    			targetX = 0;
    			targetY = 0;
    		}
    		else if(i == 1)
    		{
    			targetX = elementW;
    			targetY = 0;
    		}
    		else if(i == 2)
    		{
    			targetX = 2 * elementW;
    			targetY = 0;
    		}
    		else if(i == 3)
    		{
    			targetX = 3 * elementW;
    			targetY = 0;
    		}
    		else if(i == 4)
    		{
    			targetX = 4 * elementW;
    			targetY = 0;
    		}
    		else if(i == 5)
    		{
    			targetX = 5 * elementW;
    			targetY = 0;
    		}
    		else if(i == 6)
    		{
    			targetX = 0;
    			targetY = elementH;
    		}
    		else if(i == 7)
    		{
    			targetX = elementW;
    			targetY = elementH;
    		}
    		else if(i == 8)
    		{
    			targetX = 4 * elementW;
    			targetY = elementH;
    		}
    		else if(i == 9)
    		{
    			targetX = 5 * elementW;
    			targetY = elementH;
    		}
    		else if(i == 10)
    		{
    			targetX = 0;
    			targetY = 2 * elementH;
    		}
    		else if(i == 11)
    		{
    			targetX = elementW;
    			targetY = 2 * elementH;
    		}
    		else if(i == 12)
    		{
    			targetX = 4 * elementW;
    			targetY = 2 * elementH;
    		}
    		else if(i == 13)
    		{
    			targetX = 5 * elementW;
    			targetY = 2 * elementH;
    		}
    		else if(i == 14)
    		{
    			targetX = 0;
    			targetY = 3 * elementH;
    		}
    		else if(i == 15)
    		{
    			targetX = elementW;
    			targetY = 3 * elementH;
    		}
    		else if(i == 16)
    		{
    			targetX = 2 * elementW;
    			targetY = 3 * elementH;
    		}
    		else if(i == 17)
    		{
    			targetX = 3 * elementW;
    			targetY = 3 * elementH;
    		}
    		else if(i == 18)
    		{
    			targetX = 4 * elementW;
    			targetY = 3 * elementH;
    		}
    		else if(i == 19)
    		{
    			targetX = 5 * elementW;
    			targetY = 3 * elementH;
    		}
    		
    		gamesButtons[i] = new ImageView(context);
    		gamesButtons[i].setLayoutParams(lp);
    		
    		gamesButtons[i].setX(targetX);
    		gamesButtons[i].setY(targetY);
    		
    		// The tag carries the index that gameButtonClicked parses back into gameID.
    		gamesButtons[i].setTag(i);
    		
    		gamesButtons[i].setPadding(5, 5, 5, 5);
    		
    		// Starting edge-on at 90 degrees hides each button until its flip animation turns it
    		// to 0.
    		gamesButtons[i].setRotationX(90);
    		
    		gamesButtons[i].setSoundEffectsEnabled(false);
    		
    		topLayout.addView(gamesButtons[i]);
    	}
    	
    	imageLogo = new ImageView(context);
    	// The logo spans two cells each way starting at column 2, row 1, exactly the gap left in
    	// the grid; with 200-pixel cells it covers x 400 to 800 and y 200 to 600.
    	imageLogo.setLayoutParams(new RelativeLayout.LayoutParams(2 * elementW, 2 * elementH));
    	imageLogo.setX(2 * elementW);
    	imageLogo.setY(elementH);
    	imageLogo.setSoundEffectsEnabled(false);
    	topLayout.addView(imageLogo);
    	
    	imageLogo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A logo tap plays its sound and shrinks the logo to 75% and back over one second,
				// ignoring further taps until both animators finish.
				if(!touchBlock)
				{
					touchBlock = true;
	
					if(soundLanlazo != null) soundLanlazo.start();
					
					ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageLogo, "scaleX", 1, 0.75F);
					scaleX.setRepeatMode(ValueAnimator.REVERSE);
					scaleX.setRepeatCount(1);
					scaleX.setDuration(500);
					
					ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageLogo, "scaleY", 1, 0.75F);
					scaleY.setRepeatMode(ValueAnimator.REVERSE);
					scaleY.setRepeatCount(1);
					scaleY.setDuration(500);
					
					AnimatorSet scale = new AnimatorSet();
					scale.playTogether(scaleX, scaleY);
					
					scale.addListener(new AnimatorListenerAdapter()
					{
						public void onAnimationEnd(Animator a)
						{
							touchBlock = false;
						}
					});
					scale.start();
				}
			}
		});
    
    	// Must run before the loop below, which reads the openGames flags filled in here.
    	initResources();
    	
    	for(i = 0; i < gamesButtons.length; i++)
    	{
    		// The open or closed handler is chosen once, from the unlock state at this moment.
    		if(openGames[i])
        	{	
        		gamesButtons[i].setOnClickListener(new View.OnClickListener()
    			{
        			public void onClick(View v)
        			{
        				gameButtonClicked(v);
        			}
        				
    			});
        	}
        	else
        	{
        		gamesButtons[i].setOnClickListener(new View.OnClickListener()
    			{
        			public void onClick(View v)
        			{
        				// Rewinds a still-playing click so a rapid tap restarts the sound; closed
        				// buttons ignore touchBlock.
        				if(soundClosedGameButtonClicked != null) 
        				{
        					if(soundClosedGameButtonClicked.isPlaying()) 
        					{
        						soundClosedGameButtonClicked.pause();
        						soundClosedGameButtonClicked.seekTo(0);
        					}
        					soundClosedGameButtonClicked.start();
        				}
        			}
        				
    			});
        	}
    	}
    	
    	ObjectAnimator fadeInBackground = ObjectAnimator.ofFloat(imageBackground, "alpha", 0, 1);
		fadeInBackground.setDuration(1000);
		fadeInBackground.start();
    	
		for(i = 0; i < gamesButtons.length; i++)
    	{
			ObjectAnimator flip = ObjectAnimator.ofFloat(gamesButtons[i], "rotationX", 90, 0);
			flip.setDuration(500);
			// Staggered by 50 ms per index: button 0 starts at 1000 ms and button 19 at 1950 ms,
			// finishing at 2450 ms, just before taps unblock at 2500 ms.
			flip.setStartDelay(1000 + i * 50);
			flip.start();
		}
		
		if(soundJingle != null) soundJingle.start();
		
		// The newest unlocked button, index openCount - 1, pulses between full and half size
		// without end once the entry animation is over; for openCount 1 that is button 0.
		if(openCount < gamesButtons.length + 1)
		{
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(gamesButtons[openCount - 1], "scaleX", 1, 0.5F);
			scaleX.setDuration(500);
			scaleX.setStartDelay(2500);
			// INFINITE keeps the pulse going for as long as the view exists.
			scaleX.setRepeatCount(ValueAnimator.INFINITE);
			scaleX.setRepeatMode(ValueAnimator.REVERSE);
	
			scaleX.start();
			
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(gamesButtons[openCount - 1], "scaleY", 1, 0.5F);
			scaleY.setDuration(500);
			scaleY.setStartDelay(2500);
			scaleY.setRepeatCount(ValueAnimator.INFINITE);
			scaleY.setRepeatMode(ValueAnimator.REVERSE);
	
			scaleY.start();
		}
		
		// After 2.5 seconds taps are allowed and the new-game sound plays alongside the pulse.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				touchBlock = false;
				
				if(openCount < gamesButtons.length + 1 && soundNewGame != null) soundNewGame.start();
			}
		}, 2500);
    }
    
    /**
     * Handles a tap on an open game. It records the index, flips every other button back to
     * edge-on with a 50 ms stagger, and after 1.5 seconds commits a transaction that replaces the
     * gameLayout container with the matching game fragment. touchBlock stays set until then, so a
     * second tap cannot start a second launch.
     */
    public void gameButtonClicked(View v)
    {
    	if(!touchBlock)
    	{
    		touchBlock = true;
    		
    		gameID = Integer.parseInt(v.getTag().toString());
    		
    		if(soundGameButtonClicked != null) soundGameButtonClicked.start();
    		
    		for(int i = 0; i < gamesButtons.length; i++)
        	{
    			if(i != gameID) 
    			{
    				ObjectAnimator flip = ObjectAnimator.ofFloat(gamesButtons[i], "rotationX", 0, 90);
    				flip.setDuration(500);
    				flip.setStartDelay(i * 50);
    				flip.start();
    			}
    		}
    		
    		Handler delayHandler = new Handler();
    		delayHandler.postDelayed(new Runnable()
    		{
    			public void run()
            	{
    				//prevents transactions from happening while paused:
    				if(!paused)
    				{
    					FragmentManager fm = getActivity().getFragmentManager();
	    		        FragmentTransaction ft = fm.beginTransaction();
	    		        
	    		        //determine which Fragment to load based on the gameID
	    		        switch(gameID)
	    		        {
	    		        	case 0:
	    		        		ft.replace(R.id.gameLayout, new FragmentGamePlanes());
	    		        		break;
	    		        	case 1:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameCarsMatch());
	    		        		break;
	    		        	case 2:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameMemoryCars());
	    		        		break;
	    		        	case 3:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameTapTheMole());
	    		        		break;
	    		        	case 4:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameJigsawTrains());
	    		        		break;
	    		        	case 5:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameCarsOriginal());
	    		        		break;
	    		        	case 6:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameMemoryNumbers());
	    		        		break;
	    		        	case 7:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameHighway());
	    		        		break;
	    		        	case 8:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameSurpriseBubbles());
	    		        		break;	
	    		        	case 9:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameCarsColoring());
	    		        		break;
	    		        	case 10:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameMemoryLetters());
	    		        		break;
	    		        	case 11:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameTerrainRace());
	    		        		break;
	    		        	case 12:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameCarsMatch2());
	    		        		break;
	    		        	case 13:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameJigsawCars());
	    		        		break;
	    		        	case 14:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameMemoryToys());
	    		        		break;	
	    		        	case 15:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameCarQuiz());
	    		        		break;	
	    		        	case 16:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameMemoryCars2());
	    		        		break;
	    		        	case 17:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameSoundBoardMusic());
	    		        		break;
	    		        	case 18:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameColorMosaic());
	    		        		break;
	    		        	case 19:
	    		        		ft.replace(R.id.gameLayout, new FragmentGameBubblesMusic());
	    		        		break;	
	    		        	// An index outside 0 to 19 adds no operation, so the commit leaves the
	    		        	// container as it was.
	    		        	default:
	    		        		break;
	    		        }
	    		        
	    		        ft.commit();
	    		        
	    		        // Tells MainActivity's back handling that a game, not the home menu, is
	    		        // now showing.
	    		        MainActivity.homeVisible = false;
	    		        
	    		        // Only reached when not paused; otherwise touchBlock stays true until
	    		        // onResume resets it from firstRun.
	    		        touchBlock = false;
    				}
            	}
    		}, 1500);
    	}    	
    }
}
