/*
 * Runs a drag-and-drop jigsaw game in a fragment: pieces start shrunk in parking spots at the
 * screen edges, and the player drags each one onto its outline square, where it snaps in and
 * locks. Setup waits until the top layout has been measured. Then initialize builds the views
 * once, and initResources loads the sounds and calls setup, which lays out one puzzle sized by the
 * current picture's level. Touch handling, the snap and return animations and the placed-piece
 * counter share fields such as inMove, startX/startY and finalized. When every piece is placed,
 * finalizePuzzles moves to the next picture in a shuffled order and rebuilds the board a second
 * later.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

public class FragmentGameJigsawCars extends Fragment {
	private static final String LOG_TAG = "DevLog"; 
	private Tracker tracker;
	
	Context context;
	Resources resources;
	String thisPackageName;
	RelativeLayout topLayout;
	
	/**
	 * True while the sounds and drawables are loaded, so onStop frees them only once and onResume
	 * reloads them only after a free.
	 */
	boolean resInitialized = false;
	/**
	 * Stays true until the first onResume, because the first load is done by the posted initialize
	 * call instead.
	 */
	boolean firstRun = true;
	
	/**
	 * 0, 1 or 2, giving puzzles of 4, 6 or 9 pieces.
	 */
	int level = 0;
	int screenWidth;
	int screenHeight;
	int puzzleSide;
	int translateDist;
	RelativeLayout.LayoutParams outlineLP;
	RelativeLayout.LayoutParams puzzleLP; 
	int limit;
	/**
	 * Index of the piece being dragged or animated, or 10 when no piece is; 10 lies outside the
	 * tags 0..8, so it cannot clash with a piece.
	 */
	int inMove = 10;
	/**
	 * Counts the pieces snapped into the current puzzle; reaching limit ends the puzzle.
	 */
	int finalized = 0;
	/**
	 * Position of the dragged piece at touch down, which moveToBegining animates back to.
	 */
	float startX;
	float startY;
	float scaleFactor;
	/**
	 * Touch point inside the piece at touch down, so the grab point stays under the finger instead
	 * of the corner jumping to it.
	 */
	float offsetX;
	float offsetY;
	float finalX;
	float finalY;
	MediaPlayer applauseSound = null;
	MediaPlayer correctPlaceSound = null;
	
	//views
	View[] outlines = new View[9];
	/**
	 * Piece i matches outlines[i] and carries tag i; only the first limit entries are used at a
	 * level.
	 */
	ImageView[] puzzles = new ImageView[9];
	ImageView puzzleBack;
	
	//position arrays
	int[] puzzlePositionsX = new int[9];
	/**
	 * Parking spots filled by setup; puzzlePositions picks which spot each piece gets.
	 */
	int[] puzzlePositionsY = new int[9];
	
	//position array mixer
	int[] puzzlePositions = {0,1,2,3,4,5,6,7,8};
	
	//puzzle sets array mixer
	int[] puzzleSets = {0,1,2,3,4,5,6,7,8};
	/**
	 * Index into puzzleSets of the current picture; it wraps to 0 after the last one.
	 */
	int puzzleSetsInc = 0;
	
	//random number generator
	Random rand;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        //make a normal fragment
        View view = inflater.inflate(R.layout.empty_layout, container, false);
        topLayout = (RelativeLayout)view.findViewById(R.id.cleanLayoutTop);
        // Posting defers initialize until after the layout pass, so getWidth and getHeight return
        // the measured size rather than 0.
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
    	
    	//get an Analytics tracker
    	tracker = EasyTracker.getInstance(getActivity());
    }
    
    @Override
    public void onResume() {
 	   super.onResume();
 	   
 	   //initialize resources again, once onStop has freed them
 	   if(!firstRun && !resInitialized){
 		   initResources();
 	   }
 	   
       // Later resumes reload whatever onStop freed.
       firstRun = false;
 	   
 	   //analytics
       tracker.set("&cd", this.getClass().getSimpleName());
       tracker.send(MapBuilder.createAppView().build());
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	//free resources
    	if (resInitialized){
    		freeResources();
    	}
        
    }
    
    public void freeResources(){
    	//clear media player
    	if(applauseSound!=null){
    		applauseSound.release();
    		applauseSound = null;
    	}
    	
    	//clear media player
    	if(correctPlaceSound!=null){
    		correctPlaceSound.release();
    		correctPlaceSound = null;
    	}
		
    	// Clears all nine pieces, including any the current level does not use.
    	for (int i=0; i<puzzles.length; i++){
    		puzzles[i].setImageDrawable(null);
    	}
    	
		puzzleBack.setImageDrawable(null);
		topLayout.setBackgroundDrawable(null);
		
    	resInitialized = false;
    }
    
    public void initResources(){
    	//initialize media player
		applauseSound = MediaPlayer.create(context, R.raw.jigsaw_applause);
    	correctPlaceSound = MediaPlayer.create(context, R.raw.jigsaw_correct);
    	
		//set bg
		topLayout.setBackgroundResource(R.drawable.jigsaw_background_graphic);
    	
		// On a resume the board is still on screen, and setup() adds its views again and restarts
		// the picture, so the layout is emptied and the placed-piece count cleared first.
		topLayout.removeAllViews();
		finalized = 0;
    	setup();
    	resInitialized = true;
    }
    
    public void initialize(){
    	//shared preferences method
    	SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
    	// Raises the stored GAMES_OPEN to at least 15 and never lowers it: a stored 3 becomes 15,
    	// while a stored 20 stays 20.
    	int openLevel = 15;
    	int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
    	if(gamesOpen < openLevel){
    		SharedPreferences.Editor editor = sharedPref.edit();
    		editor.putInt("GAMES_OPEN", openLevel);
    		editor.commit();
    	}
	
    	//initialize random number generator
    	rand = new Random();
    	
		//get needed system parameters
		context = getActivity();
		resources = getResources();
		thisPackageName = context.getPackageName();
    	
		//create basic views
		for(int i=0; i<outlines.length; i++){
			outlines[i] = new View(context);
			puzzles[i] = new ImageView(context);
		}

		puzzleBack = new ImageView(context);
		
		//get screen width and height
		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();
		
		//mix puzzle sets
		mixPuzzleSets();
		
		//initialize rest of the resources
		initResources();
    }
    
    public void setup(){
    	// The picture number picks the level: 0–2 gives level 0, 3–5 gives level 1 and 6–8 gives
    	// level 2.
    	if(puzzleSets[puzzleSetsInc]<3){
    		level = 0;
    	}else if(puzzleSets[puzzleSetsInc]<6){
    		level = 1;
    	}else{
    		level = 2;
    	}

    	// Integer division happens first: for a height of 720, 360/0.72 gives 500, and at level 2
    	// 240/0.72 gives 333.
    	puzzleSide = (int) ((screenHeight/2)/0.72);
    	if(level==2){
    		puzzleSide = (int) ((screenHeight/3)/0.72);
    	}
    	
    	// For a side of 500 this is 137.5, truncated to 137; neighbouring outlines below sit
    	// puzzleSide-2*translateDist apart (226 here), so their squares overlap.
    	translateDist = (int) (puzzleSide*0.275);
    	
    	outlineLP = new RelativeLayout.LayoutParams(puzzleSide,puzzleSide);
		puzzleLP = new RelativeLayout.LayoutParams(puzzleSide,puzzleSide);
		
		// Four corner spots, pushed half a translateDist past the edges; scaling at 0.5 around the
		// view's centre keeps each visible piece inside the screen.
		if(level==0){
			scaleFactor = 0.5f;
			puzzlePositionsX[0] = -translateDist/2;
			puzzlePositionsX[1] = screenWidth-puzzleSide+translateDist/2;
			puzzlePositionsX[2] = -translateDist/2;
			puzzlePositionsX[3] = screenWidth-puzzleSide+translateDist/2;
			
			puzzlePositionsY[0] = -translateDist/2;
			puzzlePositionsY[1] = -translateDist/2;
			puzzlePositionsY[2] = screenHeight-puzzleSide+translateDist/2;
			puzzlePositionsY[3] = screenHeight-puzzleSide+translateDist/2;
		}else if(level==1){
			scaleFactor = 0.3f;
			puzzlePositionsX[0] = (int) (-translateDist*1.25);
			puzzlePositionsX[1] = (int) (screenWidth-puzzleSide+translateDist*1.25);
			puzzlePositionsX[2] = (int) (-translateDist*1.25);
			puzzlePositionsX[3] = (int) (screenWidth-puzzleSide+translateDist*1.25);
			puzzlePositionsX[4] = (int) (-translateDist*1.25);
			puzzlePositionsX[5] = (int) (screenWidth-puzzleSide+translateDist*1.25);
			
			puzzlePositionsY[0] = -translateDist;
			puzzlePositionsY[1] = -translateDist;
			puzzlePositionsY[2] = screenHeight-puzzleSide+translateDist;
			puzzlePositionsY[3] = screenHeight-puzzleSide+translateDist;
			puzzlePositionsY[4] = screenHeight/2-puzzleSide/2;
			puzzlePositionsY[5] = screenHeight/2-puzzleSide/2;
		}else if(level==2){
			scaleFactor = 0.3f;
			puzzlePositionsX[0] = -translateDist;
			puzzlePositionsX[1] = -translateDist;
			puzzlePositionsX[2] = -translateDist;
			puzzlePositionsX[3] = -translateDist;
			puzzlePositionsX[4] = -translateDist;
			puzzlePositionsX[5] = screenWidth-puzzleSide+translateDist;
			puzzlePositionsX[6] = screenWidth-puzzleSide+translateDist;
			puzzlePositionsX[7] = screenWidth-puzzleSide+translateDist;
			puzzlePositionsX[8] = screenWidth-puzzleSide+translateDist;
			
			puzzlePositionsY[0] = -translateDist;
			puzzlePositionsY[1] = (int) (translateDist*0.5);
			puzzlePositionsY[2] = screenHeight/2-puzzleSide/2;
			puzzlePositionsY[3] = screenHeight-puzzleSide-(int) (translateDist*0.5);
			puzzlePositionsY[4] = screenHeight-puzzleSide+translateDist;
			
			puzzlePositionsY[5] = -translateDist;
			puzzlePositionsY[6] = translateDist;
			puzzlePositionsY[7] = screenHeight-puzzleSide-translateDist;
			puzzlePositionsY[8] = screenHeight-puzzleSide+translateDist;
		}
		
		// Reset so that the first touch on a new board is accepted.
		inMove = 10;
		int outX = 0;
		int outY = 0;
		
		if(level==0){
			limit = 4;
		}else if(level==1){
			limit = 6;
		}else if(level==2){
			limit = 9;
		}
		
		//mix puzzle positions
		mixPositions();
		
		//set background for the puzzle
		int puzzleBackWidth = 1;
		// The level 1 backing is twice as wide as it is tall (2*screenHeight by screenHeight); the
		// other levels use a square.
		if(level==1){
			puzzleBackWidth = 2;
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenHeight*puzzleBackWidth, screenHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		puzzleBack.setLayoutParams(lp);
		// The drawable name is built from the level, e.g. jigsaw_puzzle_back_1.
		puzzleBack.setImageResource(resources.getIdentifier("jigsaw_puzzle_back_"+level, "drawable", thisPackageName));
		puzzleBack.setAlpha(0.65f);
		// Added first, so it sits beneath the outlines and pieces.
		topLayout.addView(puzzleBack);
		
		for(int i=0; i<limit; i++){
			//positions
			int puzzleX = puzzlePositionsX[puzzlePositions[i]];
			int puzzleY = puzzlePositionsY[puzzlePositions[i]];
			
			//set out positions
			if(level==0){
				// A 2x2 target grid centred horizontally; with a width of 1280, a side of 500 and
				// translateDist 137, the columns are at x 277 and 503 and the rows at y 0 and 226.
				if(i==0){
					outX = (screenWidth/2)-puzzleSide+translateDist;
					outY = 0;
				}else if(i==1){
					outX = (screenWidth/2)-translateDist;
					outY = 0;
				}else if(i==2){
					outX = (screenWidth/2)-puzzleSide+translateDist;
					outY = puzzleSide-translateDist*2;
				}else if(i==3){
					outX = (screenWidth/2)-translateDist;
					outY = puzzleSide-translateDist*2;
				}
			}else if(level==1){
				// A 3x2 grid: three columns shifted by half a translateDist, with rows at 0 and
				// puzzleSide-2*translateDist.
				if(i==0){
					outX = (screenWidth/2)-(puzzleSide/2)-puzzleSide+translateDist*2-(translateDist/2);
					outY = 0;
				}else if(i==1){
					outX = (screenWidth/2)-(puzzleSide/2)-(translateDist/2);
					outY = 0;
				}else if(i==2){
					outX = (screenWidth/2)-(puzzleSide/2)+puzzleSide-translateDist-(translateDist/2);
					outY = 0;
				}else if(i==3){
					outX = (screenWidth/2)-(puzzleSide/2)-puzzleSide+translateDist*2-(translateDist/2);
					outY = puzzleSide-translateDist*2;
				}else if(i==4){
					outX = (screenWidth/2)-(puzzleSide/2)-(translateDist/2);
					outY = puzzleSide-translateDist*2;
				}else if(i==5){
					outX = (screenWidth/2)-(puzzleSide/2)+puzzleSide-translateDist-(translateDist/2);
					outY = puzzleSide-translateDist*2;
				}
			}else if(level==2){
				// A 3x3 grid whose middle row varies by column: pieces 3 and 5 sit at
				// puzzleSide-translateDist, and piece 4 sits at puzzleSide-2*translateDist.
				if(i==0){
					outX = (screenWidth/2)-(puzzleSide/2)-puzzleSide+translateDist*2-(translateDist/2);
					outY = 0;
				}else if(i==1){
					outX = (screenWidth/2)-(puzzleSide/2)-(translateDist/2);
					outY = 0;
				}else if(i==2){
					outX = (screenWidth/2)-(puzzleSide/2)+puzzleSide-translateDist-(translateDist/2);
					outY = 0;
				}else if(i==3){
					outX = (screenWidth/2)-(puzzleSide/2)-puzzleSide+translateDist*2-(translateDist/2);
					outY = puzzleSide-translateDist;
				}else if(i==4){
					outX = (screenWidth/2)-(puzzleSide/2)-(translateDist/2);
					outY = puzzleSide-translateDist*2;
				}else if(i==5){
					outX = (screenWidth/2)-(puzzleSide/2)+puzzleSide-translateDist-(translateDist/2);
					outY = puzzleSide-translateDist;
				}else if(i==6){
					outX = (screenWidth/2)-(puzzleSide/2)-puzzleSide+translateDist*2-(translateDist/2);
					outY = puzzleSide*2-translateDist*3;
				}else if(i==7){
					outX = (screenWidth/2)-(puzzleSide/2)-(translateDist/2);
					outY = puzzleSide*2-translateDist*3;
				}else if(i==8){
					outX = (screenWidth/2)-(puzzleSide/2)+puzzleSide-translateDist-(translateDist/2);
					outY = puzzleSide*2-translateDist*3;
				}
			}
			
			//create outline views
			outlines[i].setLayoutParams(outlineLP);
			topLayout.addView(outlines[i]);
			outlines[i].setX(outX);
			outlines[i].setY(outY);
			
			//create puzzle views
			puzzles[i].setLayoutParams(puzzleLP);
			// The image name joins the picture number and the piece index, e.g. jigsaw_4_2.
			puzzles[i].setImageResource(resources.getIdentifier("jigsaw_"+puzzleSets[puzzleSetsInc]+"_"+i, "drawable", thisPackageName));
			puzzles[i].setX(puzzleX);
			puzzles[i].setY(puzzleY);
			puzzles[i].setScaleX(scaleFactor);
			puzzles[i].setScaleY(scaleFactor);
			// The tag holds the index, which the listener, inCorrectPlace and moveToCorrectPlace
			// parse back to find the matching outline.
			puzzles[i].setTag(i);
			topLayout.addView(puzzles[i]);
			
			//add listeners
			puzzles[i].setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int inc = Integer.parseInt(v.getTag().toString());
					// Only the piece already in move, or any piece when none is, gets handled;
					// inMove stays claimed after the finger lifts until an animation's end
					// releases it.
					if(inMove==10 || inMove==inc){
						inMove = inc;
						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							//bring the piece on top
							v.bringToFront();
							
							//change magnifying properties
							v.setAlpha(0.75f);
							v.setScaleX(0.8f);
							v.setScaleY(0.8f);
							
							//invalidate
							topLayout.invalidate();
							
							//get new position for the finger to avoid snapping
							offsetX = event.getX();
							offsetY = event.getY();
							
							//save initial positions
							startX = v.getX();
							startY = v.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							//follow the finger
							finalX = v.getX()+event.getX()-offsetX;
							finalY = v.getY()+event.getY()-offsetY;
							// Tested against where the previous move left the piece, not against
							// finalX; removing the listener locks the piece in place.
							if (inCorrectPlace(v)){
								//snap into place
								moveToCorrectPlace(v);
								v.setOnTouchListener(null);
							}else{
								//normal move
								v.setX(finalX);
								v.setY(finalY);
							}
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							//finger up
							if(!inCorrectPlace(v)){
								moveToBegining(v);
							}else{
								// The last move brought the centre in; it snaps now.
								moveToCorrectPlace(v);
								v.setOnTouchListener(null);
							}
							break;
					    }
					}
					// Consumes every event, including touches on pieces that were ignored.
					return true;
				}
			});
		}
		
		//invalidate
		topLayout.invalidate();
    }
    
    /**
     * Animates the piece from where it is to its outline's position, with scale going 0.8→1 and
     * alpha going 0.75→1 together over 250 ms; the start values match what ACTION_DOWN set.
     */
    public void moveToCorrectPlace(View v){
		int inc = Integer.parseInt(v.getTag().toString());

		//ANIMATIONS
		ObjectAnimator moveX = ObjectAnimator.ofFloat(v, "x", v.getX(), outlines[inc].getX());
		moveX.setDuration(250);
		
		ObjectAnimator moveY = ObjectAnimator.ofFloat(v, "y", v.getY(), outlines[inc].getY());
		moveY.setDuration(250);
		
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1.0f);
		scaleX.setDuration(250);
		
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1.0f);
		scaleY.setDuration(250);
		
		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0.75f, 1.0f);
		alpha.setDuration(250);
		
		//play animation
		final AnimatorSet move = new AnimatorSet();
		move.play(moveX).with(moveY).with(scaleX).with(scaleY).with(alpha);
		move.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation){
				// Counting at the end of the animation means the puzzle only finishes after the
				// last snap is done; inMove stays claimed on the final piece, so nothing can be
				// grabbed before the rebuild.
				finalized++;
				if(finalized==limit){
					finalizePuzzles();
				}else{
					inMove = 10;
				}
			}
		});
		move.start();
		
		//Sound
		if(correctPlaceSound!=null){
			correctPlaceSound.start();
		}
    }
    
    public void finalizePuzzles(){
    	// Resets the count and moves to the next picture; after index 8 the shuffled order starts
    	// again at 0.
    	finalized = 0;
    	puzzleSetsInc++;
    	if(puzzleSetsInc==puzzleSets.length){
    		puzzleSetsInc = 0;
    	}
    	
    	// MediaPlayer.create returns null when it fails, which is why both calls are guarded.
    	if(applauseSound!=null){
    		applauseSound.release();
    	}
    	applauseSound = MediaPlayer.create(context, R.raw.jigsaw_applause);
    	if(applauseSound!=null){
    		applauseSound.start();
    	}
    	
    	Handler handler = new Handler(); 
        // After 1000 ms the board is emptied and rebuilt for the new picture.
        handler.postDelayed(new Runnable() { 
             public void run() { 
                 topLayout.removeAllViews();
                 setup();
             } 
        }, 1000); 
    }
    
    /**
     * Returns the piece to the spot saved at touch down, shrinking it back to the level's parked
     * scale, and releases inMove when the animation ends.
     */
    public void moveToBegining(View v){

		//ANIMATIONS
		ObjectAnimator moveX = ObjectAnimator.ofFloat(v, "x", v.getX(), startX);
		moveX.setDuration(250);
		
		ObjectAnimator moveY = ObjectAnimator.ofFloat(v, "y", v.getY(), startY);
		moveY.setDuration(250);
		
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, scaleFactor);
		scaleX.setDuration(250);
		
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, scaleFactor);
		scaleY.setDuration(250);
		
		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0.75f, 1.0f);
		alpha.setDuration(250);
		
		//play animation
		final AnimatorSet move = new AnimatorSet();
		move.play(moveX).with(moveY).with(scaleX).with(scaleY).with(alpha);
		move.addListener(new AnimatorListenerAdapter(){
			@Override
			public void onAnimationEnd(Animator animation){
				inMove = 10;
			}
		});
		move.start();
    }
    
    /**
     * True when the piece's centre lies strictly inside its outline square; for an outline at
     * (277, 0) with side 500, the centre x must fall between 277 and 777 and y between 0 and 500;
     * getWidth is the layout width and ignores scaling.
     */
    public boolean inCorrectPlace(View v){
    	int inc = Integer.parseInt(v.getTag().toString());
    	float x = v.getX()+v.getWidth()/2;
    	float y = v.getY()+v.getHeight()/2;
    	return (x>outlines[inc].getX() && x<outlines[inc].getX()+puzzleSide && y>outlines[inc].getY() && y<outlines[inc].getY()+puzzleSide);
    }
    
    public void mixPositions(){
		// Starts from this level's parking spots 0..limit-1, whatever an earlier level left.
		for(int i=0; i<limit; i++){
			puzzlePositions[i] = i;
		}
		//Fisher-Yates shuffle algorithm
		for(int i=limit-1; i>0; i--){
			// nextInt(i + 1) picks from 0..i inclusive, so an element may stay where it is.
			int index = rand.nextInt(i + 1);
			int temp = puzzlePositions[index];
			puzzlePositions[index] = puzzlePositions[i];
			puzzlePositions[i] = temp;
		}
    }
    
    /**
     * Shuffles all nine picture numbers in place.
     */
    public void mixPuzzleSets(){
		//Fisher-Yates shuffle algorithm
		for(int i=puzzleSets.length-1; i>0; i--){
			int index = rand.nextInt(i + 1);
			int temp = puzzleSets[index];
			puzzleSets[index] = puzzleSets[i];
			puzzleSets[i] = temp;
		}
    }
}
