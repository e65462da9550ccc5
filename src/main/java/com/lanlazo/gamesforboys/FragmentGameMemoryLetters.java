/*
 * Runs a memory game of twelve face-down cards in six matching pairs, laid out in three rows of
 * four inside a centered layout. Setup waits until topLayout has been laid out: initialize fills
 * the pair table, initResources loads the sounds and background, and showCards shuffles and deals.
 * Each card's click handler flips it with uncover. On the second card, after one second, correct
 * removes both cards or cover turns them back. The clicked and flipped flags, shared with the
 * animation callbacks, lock input while a pair is showing; pausing releases media and resuming
 * deals anew.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.RelativeLayout.LayoutParams;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Random;

public class FragmentGameMemoryLetters extends Fragment{
	private static final String LOG_TAG = "DevLog";
	private Tracker tracker;
	Context context;
	String thisPackageName;
	Resources resources;
	RelativeLayout topLayout;
	RelativeLayout centerLayout;
	Random rand;
	final int Size = 4;
	int clickedTag;
	int clickedId;
	/**
	 * One row per card, holding its tag and face drawable id; rows 2k and 2k+1 share tag 2k, so
	 * the tag identifies a pair and tag/2 selects its sound.
	 */
	int[][] collection = new int[Size*3][2];
	boolean resInitialized = false;
	boolean firstRun = true;
	boolean paused = false;
	/**
	 * clicked is set after the first card of a turn; flipped becomes true when an uncover
	 * animation ends and false again once the pair is removed or covered, and together the two
	 * decide which click is accepted.
	 */
	boolean clicked = false;
	/**
	 * Pairs found in the current deal; reaching six triggers a new deal.
	 */
	int correctCount = 0;
	/**
	 * Next view id to hand out; it only grows, so each deal gives its cards ids not used before,
	 * which lets delayed callbacks detect that a new deal happened.
	 */
	int nextId = 1337 - 6;
	/**
	 * Maps a card's view id, as a string, to its face drawable id.
	 */
	HashMap drawableIds = new HashMap();
	MediaPlayer falseSound = null;
	MediaPlayer correctSound = null;
	MediaPlayer finalizeSound = null;
	MediaPlayer pictureSound = null;
	int rotation = 0;
	boolean flipped = false;
	ImageView[] imageViews = new ImageView[Size*3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View finalView = inflater.inflate(R.layout.empty_layout, container, false);
		
		topLayout = (RelativeLayout) finalView.findViewById(R.id.cleanLayoutTop);
		
		// Deferred through the view's queue so initialize runs after the view is set up; showCards
		// sizes the cards from topLayout's width and height.
		topLayout.post(new Runnable() {

		    @Override
		    public void run() {
		    	 initialize();
		    }
		});
		
		return finalView;
	}
	
	public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onResume sends a screen view through this tracker, so it must be set before the first
        // resume.
        tracker = EasyTracker.getInstance(getActivity());
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (resInitialized) freeResources();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// On the first resume initialize has not run yet and loads resources itself; later resumes
		// reload what onPause freed and deal anew.
		if (!firstRun) {
			initResources();
		}
		firstRun = false;
		paused = false;
		// Tracking
		tracker.set("&cd", getClass().getSimpleName());
	    tracker.send(MapBuilder
	        .createAppView()
	        .build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void initialize(){
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Raises the stored GAMES_OPEN value to 12 when it is below that; a higher value is kept.
        if (sharedPref.getInt("GAMES_OPEN", 1) < 12){
	        SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putInt("GAMES_OPEN", 12);
	        editor.commit();
        }
        
		context = getActivity();
		thisPackageName = context.getPackageName();
		resources = getResources();
		rand = new Random();
		
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		centerLayout = new RelativeLayout(context);
		centerLayout.setLayoutParams(lp);
		topLayout.addView(centerLayout);
		
		for (int ii = 0; ii < Size*3; ii++) {
			imageViews[ii] = new ImageView(context);
			imageViews[ii].setSoundEffectsEnabled(false);
		}
		
		int inc = 0;
		// Steps by two to fill six pairs: i=4 writes rows 4 and 5 with tag 4 and drawable
		// memory_letters_2.
		for (int i = 0; i < Size*3; i = i + 2){
			int tag = i;
			int drawableResourceId = this.getResources().getIdentifier("memory_letters_" + inc, "drawable", thisPackageName);
			
			collection[i][0] = tag;
			collection[i][1] = drawableResourceId;
			collection[i + 1][0] = tag;
			collection[i + 1][1] = drawableResourceId;
			inc++;
		}
		
		initResources();	
	}
	
	public void initResources(){
		falseSound = MediaPlayer.create(context, R.raw.memory_false);
		finalizeSound = MediaPlayer.create(context, R.raw.memory_finalize);
		// correctSound and pictureSound are not created here; they are made on demand at each
		// match and each flip.
		BitmapDrawable bg = (BitmapDrawable)resources.getDrawable(R.drawable.memory_background_graphic);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  
		topLayout.setBackgroundDrawable(bg);
		showCards();
		resInitialized = true;
	}
	
	public void freeResources(){
		if (falseSound != null) {
			falseSound.release();
			falseSound = null;
		}
		if (correctSound != null) {
			correctSound.release();
			correctSound = null;
		}
		if (finalizeSound != null) {
			finalizeSound.release();
			finalizeSound = null;
		}
		if (pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}

		// Drops the card images and the background so their bitmaps are not held while paused;
		// initResources restores them through showCards.
		for (int i = 0; i < imageViews.length; i++)
			imageViews[i].setImageDrawable(null);
		topLayout.setBackgroundDrawable(null);
		resInitialized = false;
	}
	
	/* Shuffles the input array with Fisher–Yates shuffle algorithm */
	private void ShuffleArray(int[][] array)
	{
	    int index;
	    int[] temp;
	    Random random = new Random();
	    for (int i = array.length - 1; i > 0; i--)
	    {
	        // index is drawn from 0 to i inclusive; swapping whole rows keeps each tag with its
	        // drawable.
	        index = random.nextInt(i + 1);
	        temp = array[index];
	        array[index] = array[i];
	        array[i] = temp;
	    }
	}
	
	public void showCards(){
		centerLayout.removeAllViews();
		// A new deal, also the one on resume, starts with no card turned and no pair found.
		clicked = false;
		flipped = false;
		correctCount = 0;
		ShuffleArray(collection);
		
		// Ids run from nextId up to, but not including, counter; nextId advances once per card
		// below.
		int counter = nextId + Size*3;
		int helper = 0;
		int row = 0;
		
		int inc = 0;
		for(int i = nextId; i < counter; i++){
			final ImageView iv = imageViews[inc];
			inc++;
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Each card is a 4.5th of the width and a 3.5th of the height: a 900 by 700 layout
			// gives 200 by 200 cards.
			params.width = (int)Math.ceil (topLayout.getWidth() / (Size *1.125));
			params.height = (int)Math.ceil (topLayout.getHeight() / (Size * 0.875));
			iv.setId(i);
			iv.setImageResource(R.drawable.memory_reverse);
			iv.setTag(collection[helper][0]);
			drawableIds.put(Integer.toString(i), collection[helper][1]);
			// row turns to 1 at helper 4 and to 2 at helper 8, giving three rows of four.
			if (helper % Size == 0 && helper > 0) row++;
			// The left margin is the column times the card width and the top margin is the row
			// times a third of the height: helper 6 on a 900 by 700 layout sits at 400, 233.
			params.setMargins( helper%Size * (int)Math.ceil (topLayout.getWidth() / (Size *1.125)), topLayout.getHeight() / 3 * row, 0, 0);
			iv.setLayoutParams(params);
			centerLayout.addView(iv);
			final Handler handler = new Handler();
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A first card is accepted only when no turn is in progress and no flip has
					// finished unresolved.
					if (!clicked && !flipped) {
						clicked = true;
						clickedTag = Integer.parseInt(iv.getTag().toString());
						clickedId = iv.getId();
						uncover(iv);
					}
					else if (clicked && flipped && clickedId != iv.getId())
					{
						// The second card needs the first one fully turned and must be a different
						// view; clearing clicked while flipped stays true blocks all clicks until
						// the pair is resolved.
						clicked = false;
						uncover(iv);
						if (clickedTag == Integer.parseInt(iv.getTag().toString()) &&  clickedId != Integer.parseInt(iv.getTag().toString()) ){
							
							final int otherId = iv.getId();
							// After one second the matched pair is removed; the id check skips
							// this if a resume has redealt and given this view a new id.
							handler.postDelayed(new Runnable() {
								@Override 
								public void run() {
									// Nothing is left to do once paused, or once a resume has dealt anew.
									if (paused || iv.getId() != otherId) return;
									// correct may deal anew, and that deal also clears flipped.
									correct((ImageView)getView().findViewById(clickedId), (ImageView)getView().findViewById(otherId), Size);
									// The previous correct sound is released first, so only one
									// such player is held.
									if (correctSound != null) {
										correctSound.release();
										correctSound = null;
									}

									correctSound = MediaPlayer.create(context, resources.getIdentifier("memory_correct", "raw", thisPackageName));
									if (correctSound != null)
										correctSound.start();
									
									flipped = false;
								}
								}, 1000);
						}
						else{
							
							final int otherId = iv.getId();
							// A mismatched pair is turned back after one second; cover clears
							// flipped when its animation ends.
							handler.postDelayed(new Runnable() {
								@Override 
								public void run() {
									if (paused || iv.getId() != otherId) return;
									cover((ImageView)getView().findViewById(clickedId), (ImageView)getView().findViewById(otherId));
									if (falseSound != null) {
										falseSound.start();
									}
								}
								}, 1000);
						}
					}
				}
			});
			helper++;
			nextId++;
		}
		topLayout.invalidate();
	}

	public void correct(ImageView view1, ImageView view2, int size){
		view1.setBackgroundColor(Color.TRANSPARENT);
		view2.setBackgroundColor(Color.TRANSPARENT);
		view1.setImageDrawable(null);
		view2.setImageDrawable(null);
		view1.setOnClickListener(null);
		view2.setOnClickListener(null);
		correctCount++;
		// size*3/2 is 6 for size 4, the number of pairs, so the last match plays the finish sound
		// and deals a new round.
		if (correctCount == size * 3/2){
			if (finalizeSound != null) {
				finalizeSound.start();
			}
			showCards();
		}
	}
	
	public void uncover(final ImageView flippingCard){
		
		if (pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}
		
		// Tag/2 picks the pair's sound, so tag 6 plays memory_sound_3; the prior picture sound is
		// released above, so only one is held.
		pictureSound = MediaPlayer.create(context, resources.getIdentifier("memory_sound_" + Integer.parseInt(flippingCard.getTag().toString())/2, "raw", thisPackageName));
		if (pictureSound != null)
			pictureSound.start();
		
		rotation = 0;
		// The card turns to 90 degrees to stand edge-on, its face is swapped in, and it turns
		// back; flipped is set only after both 300 ms halves finish.
		ObjectAnimator animation = ObjectAnimator.ofFloat(flippingCard , "rotationY", rotation, 90);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.addListener(new AnimatorListenerAdapter() {
		    @Override
		    public void onAnimationEnd(Animator animation) {
		    	flippingCard.setImageResource( (Integer)drawableIds.get(Integer.toString(flippingCard.getId())));
				ObjectAnimator animation2 = ObjectAnimator.ofFloat(flippingCard, "rotationY", 90, 0);
				animation2.setDuration(300);
				animation2.setRepeatCount(0);
				animation2.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									flipped = true;
								}});
				animation2.start();
			}
		});
		animation.start();
}

	public void cover(final ImageView iv1, final ImageView iv2) {
		rotation = 180;
		
		ObjectAnimator animation1 = ObjectAnimator.ofFloat(iv1 , "rotationY", 0, 90);
		ObjectAnimator animation2 = ObjectAnimator.ofFloat(iv2 , "rotationY", 0, 90);
		
		animation1.setDuration(300);
		animation1.setRepeatCount(0);
		animation2.setDuration(300);
		animation2.setRepeatCount(0);
		
		// Only animation1's end swaps both images and starts both return turns; this relies on the
		// two equal-length animations finishing together.
		animation1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				iv1.setImageResource(R.drawable.memory_reverse);
				iv2.setImageResource(R.drawable.memory_reverse);
				ObjectAnimator animation1 = ObjectAnimator.ofFloat(iv1, "rotationY", 90, 0);
				ObjectAnimator animation2 = ObjectAnimator.ofFloat(iv2, "rotationY", 90, 0);
				animation1.setDuration(300);
				animation1.setRepeatCount(0);
				animation2.setDuration(300);
				animation2.setRepeatCount(0);
				animation1.addListener(new AnimatorListenerAdapter() {
				
								@Override
								public void onAnimationEnd(Animator animation) {
									flipped = false;
								}});

				animation1.start();
				animation2.start();
			}});
		// While paused the turn is not started, so the cards stay uncovered; the new deal on
		// resume replaces them.
		if (!paused)animation1.start();
		if (!paused)animation2.start();
	}
}
