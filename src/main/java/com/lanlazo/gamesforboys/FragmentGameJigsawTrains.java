/*
 * A picture jigsaw runs as a sequence of puzzles. Once the layout has a size, initialize raises
 * the saved unlock level, starts random looping music, creates the views and shuffles the order of
 * picture sets. It then calls initResources, which loads the sounds and calls setup to build a
 * board. The touch handler lets one piece move at a time through inMove; a piece whose centre
 * enters its outline snaps there, and any other piece slides back. When finalized reaches limit,
 * finalizePuzzles builds the next set or returns home after the last one; onStop and onResume free
 * and rebuild the sounds and images.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

/**
 * Its fields are shared between setup, the touch listeners and the animation callbacks, all
 * running on the UI thread.
 */
public class FragmentGameJigsawTrains extends Fragment{

	private static final String LOG_TAG = "DevLog";
	String thisPackageName;
	Resources resources;
	ImageView puzzleBack;
	Context context;
	RelativeLayout topLayout;
	String suffix = "trains";
	/**
	 * Shuffled once by mixPuzzleSets; puzzleSetsInc indexes it, and finalizePuzzles advances it
	 * after each solved picture until it equals the length.
	 */
	int[] puzzleSets = {0, 1, 2, 3, 4, 5, 6};
	int puzzleSetsInc = 0;
	int screenWidth;
	int screenHeight;
	int level = 0; // 0 = 2 view 4 pieces, 1 = 3 view 6 pieces, 2 = 3 view 9 pieces
	RelativeLayout.LayoutParams outlineLP;
	RelativeLayout.LayoutParams puzzleLP;
	Random rand;
	float startX;
	float startY;
	float finalX;
	float finalY;
	boolean resInitialized = false;
	boolean firstRun = true;
	
	/**
	 * Both arrays are sized for the largest board of nine pieces; only the first limit entries are
	 * placed on screen.
	 */
	View[] outlines = new View[9];
	ImageView[] puzzles = new ImageView[9];
	/**
	 * 10 lies outside the piece tags 0 to 8, so it means no piece is held; otherwise it is the tag
	 * of the piece being dragged or animated.
	 */
	int inMove = 10;
	/**
	 * Counts pieces whose snap animation has ended; finalizePuzzles resets it once it reaches
	 * limit.
	 */
	int finalized = 0;
	int translateDist; 	// => matches how much off start & end puzzle begins
	int puzzleSide; 	// => square side
	int[] puzzlePositionsX = new int[9]; 	// => X view position
	int[] puzzlePositionsY = new int[9]; 	// => Y view position
	/**
	 * Maps piece i to a start slot in puzzlePositionsX/Y; mixPositions permutes it in place, so
	 * every round starts from the previous order.
	 */
	int[] puzzlePositions = {0, 1, 2, 3, 4, 5, 6, 7, 8}; 	// => translate config
	int limit; 			// => limit number of pieces
	float scaleFactor; 	// => size puzzle image
	
	
	float offsetX;		// => puzzle positioning
	float offsetY;
	
	MediaPlayer applauseSound = null;
	MediaPlayer correctPlaceSound = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.empty_layout, container, false);

		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
		// Deferring initialize until the layout has been attached and laid out lets it read a real
		// width and height from topLayout.
		topLayout.post(new Runnable() {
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
		// Later resumes reload what onStop freed.
		if (!firstRun && !resInitialized){
			initResources();
		}
		// The first resume skips reloading because initialize, run from the posted task, calls
		// initResources itself.
		firstRun = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// empty resources
		if (resInitialized) freeResources();
	}

	/**
	 * Precondition: initialize has created every piece and puzzleBack; the loop clears all nine,
	 * not just limit. Clearing resInitialized lets the next onResume rebuild the board.
	 */
	public void freeResources() {
		if(applauseSound!=null){
			applauseSound.release();
			applauseSound = null;
		}
		if(correctPlaceSound!=null){
			correctPlaceSound.release();
			correctPlaceSound = null;
		}
		for (int i =0; i < puzzles.length; i++){
			puzzles[i].setImageDrawable(null);
		}
		puzzleBack.setImageDrawable(null);
		topLayout.setBackgroundDrawable(null);
		resInitialized = false;
	}

	public void initResources() {
		// MediaPlayer.create returns null when it fails, which is why every later start on these
		// players is null-checked.
		applauseSound = MediaPlayer.create(context, R.raw.jigsaw_applause);
		correctPlaceSound = MediaPlayer.create(context, R.raw.jigsaw_correct);
		topLayout.setBackgroundResource(R.drawable.terrainrace_asphalt);
		// After a stop the board is still on screen, and setup() adds its views again and
		// restarts the picture, so the layout is emptied and the placed-piece count cleared first.
		topLayout.removeAllViews();
		finalized = 0;
		setup();
		resInitialized = true;
	}

	public void initialize() {

		// SAVES GAMES OPEN POSITION TO SHARED PREFERENCES
		int openLevel = 7;
		// Stores the value 7 under GAMES_OPEN only when the stored value, defaulting to 1, is
		// lower, so a higher saved value is never reduced.
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		if (sharedPref.getInt("GAMES_OPEN", 1) < openLevel){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", openLevel);
			editor.commit();
		}


		rand = new Random();
		context = this.getActivity();
		resources = this.getResources();
		thisPackageName = context.getPackageName();
		// The player is static and shared, so the old one is stopped and released before replacing
		// it, leaving one track playing.
		if (MainActivity.backgroundSound != null){
			if (MainActivity.backgroundSound.isPlaying()) MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// rand.nextInt(8) picks one of music_0 to music_7 by resource name.
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if (MainActivity.backgroundSound != null){
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}

		// All nine views are created whatever the level, so setup can use any index up to limit.
		for (int i =0; i < outlines.length; i++){
			outlines[i] = new View(context);
			puzzles[i] = new ImageView(context);
		}
		puzzleBack = new ImageView(context);

		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();
		// MIX puzzleSets configurations
		mixPuzzleSets();
		initResources();

	}


	public void setup() {

		// set piece size => half the height divided by 0.72
		puzzleSide = (int) ((screenHeight / 2) / 0.72);
		translateDist = (int) (puzzleSide * 0.275); // => display part of puzzle when out of field
		// initialize puzzles
		outlineLP = new RelativeLayout.LayoutParams(puzzleSide,puzzleSide);
		puzzleLP = new RelativeLayout.LayoutParams(puzzleSide,puzzleSide);

		// for 4 puzzle pieces
		if (level == 0){
			scaleFactor = 0.5f;
			// left margin start position for X
			puzzlePositionsX[0] = -translateDist;
			puzzlePositionsX[1] = screenWidth - puzzleSide + translateDist;
			puzzlePositionsX[2] = -translateDist;
			puzzlePositionsX[3] = screenWidth - puzzleSide + translateDist;
			// left margin start position for Y
			puzzlePositionsY[0] = -translateDist;
			puzzlePositionsY[1] = -translateDist;
			puzzlePositionsY[2] = screenHeight - puzzleSide + translateDist;
			puzzlePositionsY[3] = screenHeight - puzzleSide + translateDist;
		}else if (level == 1){
			scaleFactor = 0.3f;
			// left margin start position for X
			puzzlePositionsX[0] = (int) (-translateDist * 1.25); // 1.25 => more for bigger puzzle view
			puzzlePositionsX[1] = (int) (screenWidth - puzzleSide + translateDist * 1.25);
			puzzlePositionsX[2] = (int) (-translateDist * 1.25);
			puzzlePositionsX[3] = (int) (screenWidth - puzzleSide + translateDist * 1.25);
			puzzlePositionsX[4] = (int) (-translateDist * 1.25);
			puzzlePositionsX[5] = (int) (screenWidth - puzzleSide + translateDist * 1.25);
			// left margin start position for Y
			puzzlePositionsY[0] = -translateDist;
			puzzlePositionsY[1] = -translateDist;
			puzzlePositionsY[2] = screenHeight - puzzleSide + translateDist;
			puzzlePositionsY[3] = screenHeight - puzzleSide + translateDist;
			puzzlePositionsY[4] = (screenHeight / 2) - (puzzleSide / 2);
			puzzlePositionsY[5] = (screenHeight / 2) - (puzzleSide / 2);
		}else if (level == 2){
			scaleFactor = 0.3f;
			// left margin start position for X
			puzzlePositionsX[0] = -translateDist;
			puzzlePositionsX[1] = -translateDist;
			puzzlePositionsX[2] = -translateDist;
			puzzlePositionsX[3] = -translateDist;
			puzzlePositionsX[4] = -translateDist;
			puzzlePositionsX[5] = screenWidth - puzzleSide + translateDist;
			puzzlePositionsX[6] = screenWidth - puzzleSide + translateDist;
			puzzlePositionsX[7] = screenWidth - puzzleSide + translateDist;
			puzzlePositionsX[8] = screenWidth - puzzleSide + translateDist;
			// left margin start position for Y
			puzzlePositionsY[0] = -translateDist;
			puzzlePositionsY[1] = translateDist / 2;
			puzzlePositionsY[2] = (screenHeight / 2) - (puzzleSide / 2);
			puzzlePositionsY[3] = screenHeight - puzzleSide - translateDist / 2;
			puzzlePositionsY[4] = screenHeight - puzzleSide + translateDist;
			puzzlePositionsY[5] = -translateDist;
			puzzlePositionsY[6] = translateDist;
			puzzlePositionsY[7] = screenHeight - puzzleSide - translateDist;
			puzzlePositionsY[8] = screenHeight - puzzleSide + translateDist;
		}

		// Clears any lock left from the previous round, where the last snap went to
		// finalizePuzzles instead of unlocking.
		inMove = 10;
		// set grid display params
		int outX = 0; int outY = 0;
		// set maximum pieces
		int puzzleBackWidth = 1;
		if (level == 0){ 		// 4 pieces and 2 views
			limit = 4;
		}else if (level == 1){	// 6 pieces and 3 views 
			limit = 6;
			puzzleBackWidth = 2;
		}else if(level == 2){ 	// 9 pieces and 3 view
			limit = 9;
		}		

		// place in random positions
		mixPositions();
		// Piece i starts at its shuffled slot but always belongs to outline i, so the tag i set
		// below is what links a piece to its target.
		for (int i =0; i < limit; i++){
			int puzzleX = puzzlePositionsX[puzzlePositions[i]];
			int puzzleY = puzzlePositionsY[puzzlePositions[i]];
			// prepare positioining of puzzle field depending of level
			if (level == 0){
				if (i == 0){
					outX = (screenWidth / 2) - puzzleSide + (translateDist); outY = 0;
				}else if (i == 1){
					outX = (screenWidth / 2) - (translateDist); outY = 0;
				}else if(i == 2){
					outX = (screenWidth / 2) - puzzleSide + (translateDist); outY = puzzleSide - (2 * translateDist);
				}else if(i == 3){
					outX = (screenWidth / 2) - (translateDist); outY = puzzleSide - (2 * translateDist);
				}
			}else if(level == 1){
				// With the same numbers the three columns sit at x = 96, 322 and 685.
				if (i == 0){
					outX = (screenWidth / 2)-(puzzleSide/2) - puzzleSide + (2 * translateDist) - (translateDist / 2); outY = 0;
				}else if (i == 1){
					outX = (screenWidth / 2)-(puzzleSide/2) - (translateDist / 2); outY = 0;
				}else if(i == 2){
					outX = (screenWidth / 2)-(puzzleSide/2) + puzzleSide - (translateDist) - (translateDist / 2); outY = 0;
				}else if (i == 3){
					outX = (screenWidth / 2)-(puzzleSide/2) - puzzleSide + (2 * translateDist) - (translateDist / 2); outY = puzzleSide - (2 * translateDist);
				}else if (i == 4){
					outX = (screenWidth / 2)-(puzzleSide/2) - (translateDist / 2); outY = puzzleSide - (2 * translateDist);
				}else if(i == 5){
					outX = (screenWidth / 2)-(puzzleSide/2) + puzzleSide - (translateDist) - (translateDist / 2); outY = puzzleSide - (2 * translateDist);
				}
			}else if(level == 2){
				// Here rows differ by column: the side columns of the middle row use puzzleSide -
				// translateDist (363), the centre one puzzleSide - 2 * translateDist (226), and
				// the last row sits at 589.
				if (i == 0){
					outX = (screenWidth / 2)-(puzzleSide/2) - puzzleSide + (2 * translateDist) - (translateDist / 2); outY = 0;
				}else if (i == 1){
					outX = (screenWidth / 2)-(puzzleSide/2) - (translateDist / 2); outY = 0;
				}else if(i == 2){
					outX = (screenWidth / 2)-(puzzleSide/2) + puzzleSide - (translateDist) - (translateDist / 2); outY = 0;
				}else if (i == 3){
					outX = (screenWidth / 2)-(puzzleSide/2) - puzzleSide + (2 * translateDist) - (translateDist / 2); outY = puzzleSide - (translateDist);
				}else if (i == 4){
					outX = (screenWidth / 2)-(puzzleSide/2) - (translateDist / 2); outY = puzzleSide - (2 * translateDist);
				}else if(i == 5){
					outX = (screenWidth / 2)-(puzzleSide/2) + puzzleSide - (translateDist) - (translateDist / 2); outY = puzzleSide - (translateDist);
				}else if (i == 6){
					outX = (screenWidth / 2)-(puzzleSide/2) - puzzleSide + (2 * translateDist) - (translateDist / 2); outY = (2 * puzzleSide) - (3 * translateDist);
				}else if (i == 7){
					outX = (screenWidth / 2)-(puzzleSide/2) - (translateDist / 2); outY = (2 * puzzleSide) - (3 * translateDist);
				}else if(i == 8){
					outX = (screenWidth / 2)-(puzzleSide/2) + puzzleSide - (translateDist) - (translateDist / 2); outY = (2 * puzzleSide) - (3 * translateDist);
				}
			}
			// position grid outlines 
			outlines[i].setLayoutParams(outlineLP);
			topLayout.addView(outlines[i]);
			outlines[i].setX(outX); 
			outlines[i].setY(outY);
			// position puzzles
			puzzles[i].setLayoutParams(puzzleLP);
			// Builds a name such as jigsaw_trains_3_0 from the current set and piece index.
			puzzles[i].setImageResource(resources.getIdentifier("jigsaw_"+ suffix +"_" + puzzleSets[puzzleSetsInc]+"_"+ i, "drawable", thisPackageName));
			puzzles[i].setX(puzzleX);
			puzzles[i].setY(puzzleY);
			// Pieces rest at scaleFactor. The default pivot is the centre, so shrinking leaves the
			// view's centre where it is.
			puzzles[i].setScaleX(scaleFactor);
			puzzles[i].setScaleY(scaleFactor);
			puzzles[i].setTag(i);
			topLayout.addView(puzzles[i]);
			puzzles[i].setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Reads back the index stored by setTag(i).
					int inc = Integer.parseInt(v.getTag().toString());
					// Touches on other pieces while one is held are ignored but still consumed by
					// returning true.
					if (inMove == 10 || inMove == inc){
						inMove = inc;
						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							// Lifts the piece above the other views. Its scale of 0.8 and alpha of
							// 0.75 are the start values both animations expect.
							v.bringToFront();
							v.setAlpha(0.75f); 
							v.setScaleX(0.8f);
							v.setScaleY(0.8f);
							topLayout.invalidate();
							// MAIN
							offsetX = event.getX();
							offsetY = event.getY();
							startX = v.getX();
							startY = v.getY();
							break;
						case MotionEvent.ACTION_MOVE:

							// MAIN
							finalX = (v.getX() + event.getX()) - offsetX;
							finalY = (v.getY() + event.getY()) - offsetY;
							// The test uses the position from the previous event. Removing the
							// listener stops a snapped piece from being dragged again, and inMove
							// stays locked until the snap ends.
							if (inCorrectPlace(v)){
								moveToCorrectPlace(v);
								v.setOnTouchListener(null);
								break;
							}
							v.setX(finalX);
							v.setY(finalY);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							// Releasing outside the target sends the piece back to where this drag
							// began.
							if (!inCorrectPlace(v))	moveToBegining(v);
							else {
								// The last move brought the centre in; it snaps now.
								moveToCorrectPlace(v);
								v.setOnTouchListener(null);
							}
							break;
						default:
							break;
						}
					}
					return true;
				}
			});	
		}
		// The back image is as tall as the layout and centred. It is added after the pieces, so it
		// draws over them until one is brought to front.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenHeight*puzzleBackWidth, screenHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		puzzleBack.setLayoutParams(lp);
		puzzleBack.setImageResource(resources.getIdentifier("jigsaw_puzzle_back_" + level, "drawable", thisPackageName));
		puzzleBack.setAlpha(0.65f);
		topLayout.addView(puzzleBack);
		topLayout.invalidate();
	}

	// move puzzle in correct place animation
	public void moveToCorrectPlace(View v) {
		// Slides the piece onto outline inc's position, ending at full size and opacity, while the
		// sound plays alongside.
		int inc = Integer.parseInt(v.getTag().toString());
		// SNAP PIECE
		ObjectAnimator moveX = ObjectAnimator.ofFloat(v, "x",  v.getX(), outlines[inc].getX());   
		moveX.setDuration(250); //in millisecs 
		ObjectAnimator moveY = ObjectAnimator.ofFloat(v, "y",  v.getY(), outlines[inc].getY());   
		moveY.setDuration(250); //in millisecs  
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1f);   
		scaleX.setDuration(250); //in millisecs 
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1f);
		scaleY.setDuration(250); //in millisecs
		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha",  0.75f, 1F); 
		alpha.setDuration(250); //in millisecs
		//ANIMATION
		AnimatorSet move = new AnimatorSet();
		move.play(moveX).with(moveY).with(scaleX).with(scaleY).with(alpha);
		move.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				finalized++;
				// Only the last piece goes to finalizePuzzles, which leaves inMove locked so
				// nothing can be dragged while the next board waits.
				if (finalized == limit) {
					finalizePuzzles();
				}else{
					//unlock puzzle
					inMove = 10;
				}
			}
		});
		move.start();
		// PLAY SOUND
		if (correctPlaceSound != null) correctPlaceSound.start();
	}

	// puzzle solved: start the next puzzle set or return home
	public void finalizePuzzles() {

		// Resets the count and advances the set at once; the applause plays during the 2.5 s delay
		// before the next board or the home screen.
		finalized = 0;
		puzzleSetsInc++;
		
		if (applauseSound != null) applauseSound.start();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// no more configurations from puzzle sets
				if (puzzleSetsInc == puzzleSets.length) {
					puzzleSetsInc = 0;
					// back to home
					// Create new fragment and transaction
					FragmentManager fm = getFragmentManager();
					// A screen left meanwhile has no manager, or may have saved its state already.
					if (fm == null) return;
					FragmentTransaction ft = fm.beginTransaction();
					// Replace whatever is in the gameLayout view with this fragment
					ft.replace(R.id.gameLayout, new FragmentHome());
					// Commit the transaction
					ft.commitAllowingStateLoss();
				} else {
					// setup adds the same outline, piece and back views again, and addView on a
					// view that still has a parent throws, so the layout is emptied first.
					topLayout.removeAllViews();
					setup();
				}
			}
		}, 2500);
	}

	// move puzzle back to its start position animation
	public void moveToBegining(View v) {

		// Returns the piece to the position saved on ACTION_DOWN and to its resting scaleFactor;
		// inMove is released only when the slide ends.
		ObjectAnimator moveX = ObjectAnimator.ofFloat(v, "x",  v.getX(), startX);   
		moveX.setDuration(250); //in millisecs 
		ObjectAnimator moveY = ObjectAnimator.ofFloat(v, "y",  v.getY(), startY);   
		moveY.setDuration(250); //in millisecs  
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, scaleFactor);   
		scaleX.setDuration(250); //in millisecs 
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, scaleFactor);
		scaleY.setDuration(250); //in millisecs
		ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha",  0.75f, 1F); 
		alpha.setDuration(250); //in millisecs
		//ANIMATION
		AnimatorSet move = new AnimatorSet();
		move.play(moveX).with(moveY).with(scaleX).with(scaleY).with(alpha);
		move.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				//unlock puzzle
				inMove = 10;
			}
		});
		move.start();
	}

	public boolean inCorrectPlace(View v){
		int inc = Integer.parseInt(v.getTag().toString());
		// Uses the view's centre, which the centre pivot keeps in place at any scale.
		float x = v.getX() + (v.getWidth() / 2);
		float y = v.getY() + (v.getHeight() / 2);
		// Bounds are strict. With an outline at (277, 0) and side 500, the centre must lie between
		// 277 and 777 in x and between 0 and 500 in y.
		return (x > outlines[inc].getX() &&
				x < outlines[inc].getX() + puzzleSide &&
				y > outlines[inc].getY() &&
				y < outlines[inc].getY() + puzzleSide 
				);
	}

	// shuffle positions
	public void mixPositions() {
		// Fisher-Yates shuffle over the first limit entries only; entries past limit are left in
		// place.
		for (int i = limit-1 ; i > 0 ;i--) {
			int index = rand.nextInt(i + 1);
			int a = puzzlePositions[index];
			puzzlePositions[index] = puzzlePositions[i];
			puzzlePositions[i] = a;
		}
	}

	public void mixPuzzleSets() {
		// Same shuffle over all seven sets, run once per initialize, so each set appears once per
		// pass.
		for (int i = puzzleSets.length-1 ; i > 0 ;i--) {
			int index = rand.nextInt(i + 1);
			int a = puzzleSets[index];
			puzzleSets[index] = puzzleSets[i];
			puzzleSets[i] = a;
		}
	}

}
