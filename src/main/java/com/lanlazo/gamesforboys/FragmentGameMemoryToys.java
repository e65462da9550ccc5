/*
 * Runs a twelve-card memory game of six picture pairs inside a fragment. Once the root layout has
 * been measured, initialize raises the stored game progress, swaps in random background music,
 * builds the card views and pair table, and then initResources deals the board through showCards.
 * Pausing frees the media players and images, and a later resume deals a new board. Each card
 * click calls uncover, and the second card of a turn schedules correct or cover one second later,
 * while the clicked and flipped flags block input until the animations and delayed checks finish.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FragmentGameMemoryToys extends Fragment {
	
	private static final String LOG_TAG = "DevLog";
	RelativeLayout topLayout;
	RelativeLayout centerLayout;
	Context context;
	Resources resources;
	Random rand;
	String thisPackageName;
	/**
	 * True between initResources and freeResources, so a pause that comes before the posted
	 * initialize has run frees nothing.
	 */
	boolean resInitialized = false;
	/**
	 * Cleared by the first onResume, so only later resumes rebuild resources; the first deal comes
	 * from initialize.
	 */
	boolean firstRun = true;
	/**
	 * Checked by the delayed click runnables so no match or miss is applied after onPause.
	 */
	boolean paused = false;
	MediaPlayer falseSound = null;
	MediaPlayer correctSound = null;
	MediaPlayer finalizeSound = null;
	MediaPlayer pictureSound = null;
	int rotation = 0;
    /**
     * Becomes true when a face-up flip animation ends, and is cleared when a pair is removed or
     * both cards are turned back; a first pick needs it false and a second pick needs it true.
     */
    boolean flipped = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = inflater.inflate(R.layout.empty_layout, container, false);
		topLayout = (RelativeLayout)view.findViewById(R.id.cleanLayoutTop);	
		// we put an asynchronous call in the post part. This makes sure
		// that the layout has been measured before initializing.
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
	public void onPause() {
		super.onPause();
		paused = true;
		if(resInitialized) freeResources();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!firstRun) {
			initResources();
		}
		firstRun = false;
		paused = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A win needs Size * 3 / 2 pairs, so 4 gives 6, one for each pair dealt.
	 */
	final int Size = 4;
	/**
	 * Each row holds a pair tag and a face drawable id, and rows 2k and 2k+1 are identical;
	 * shuffling moves whole rows.
	 */
	int[][] collection = new int[12][2];
	boolean clicked = false;
	int correctCount = 0;
	/**
	 * Tag of the first card picked in the current turn.
	 */
	int clickedTag;
	/**
	 * View id of the first card picked, used by the delayed runnables to find that card again.
	 */
	int id;
	/**
	 * Next view id to hand out; it keeps rising across deals (1331 to 1342 first, then 1343 to
	 * 1354), so an id from an earlier deal never matches a redealt card.
	 */
	int idNb = 1331;
	/**
	 * Maps a card's view id, as a string, to its face drawable id; showCards fills it and uncover
	 * reads it.
	 */
	HashMap hm = new HashMap();
	ImageView[] imageViews = new ImageView[12];
	
	public void initialize() {
		// remember the highest opened game
		int currentGame = 16;
		// Stores the game count in the activity's private preferences and only ever raises it,
		// here to 16.
		SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
		if(settings.getInt("GAMES_OPEN", 1) < currentGame) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("GAMES_OPEN", currentGame);
			editor.commit();
		}
		// set context
		context = getActivity();
		thisPackageName = context.getPackageName();
		resources = getResources();
		rand = new Random();
		// check if background music is playing. In this game we don't want
		// background music from the main activity
		if(MainActivity.backgroundSound != null) {
			if(MainActivity.backgroundSound.isPlaying()) MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// start background music
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if(MainActivity.backgroundSound != null) {
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}
	
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerLayout = new RelativeLayout(context);
		centerLayout.setLayoutParams(lp);
		topLayout.addView(centerLayout);
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i] = new ImageView(context);
			imageViews[i].setSoundEffectsEnabled(false);
		}
		int inc = 0;
		// Fills one pair per pass: for i = 4, rows 4 and 5 both get tag 4 and
		// surpriseeggs_object_2.
		for (int i = 0; i < 12; i += 2) {
			int tag = i;
			int drawableResourceId = getResources().getIdentifier("surpriseeggs_object_" + inc , "drawable", thisPackageName);
			collection[i][0] = tag;
			collection[i][1] = drawableResourceId;
			collection[i + 1][0] = tag;
			collection[i + 1][1] = drawableResourceId;
			inc ++;
		}
		
		initResources();
		
	}
	
	public void initResources() {
		
		// Made again on each call because freeResources released them on pause.
		falseSound = MediaPlayer.create(context, R.raw.memory_false);
		finalizeSound = MediaPlayer.create(context, R.raw.memory_finalize);
		
		// set background
		BitmapDrawable bg = (BitmapDrawable)resources.getDrawable(R.drawable.memory_background_graphic);
		bg.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  
		topLayout.setBackgroundDrawable(bg);
		// the game has to be called once to initialize the images
		showCards();
		
		resInitialized = true;
	}
	
	public void freeResources() {
		if(falseSound != null) {
			falseSound.release();
			falseSound = null;
		}
		if(correctSound != null) {
			correctSound.release();
			correctSound = null;
		}
		if(finalizeSound != null) {
			finalizeSound.release();
			finalizeSound = null;
		}
		if(pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}
		// Card faces and the background are dropped while paused; showCards sets them again on
		// resume.
		for(int i =0; i < imageViews.length; i++) {
			imageViews[i].setImageDrawable(null);
		}
		topLayout.setBackgroundDrawable(null);
		resInitialized = false;
	}
	
	/**
	 * Fisher-Yates shuffle of whole rows, so each tag stays with its drawable id.
	 */
	private void ShuffleArray(int[][] memo) {
	    Random rnd = new Random();
	    for (int i = memo.length - 1; i > 0; i--) {
	        int index = rnd.nextInt(i + 1);
	        int[] a = memo[index];
	        memo[index] = memo[i];
	        memo[i] = a;
	    }
	 }
	
	public void showCards() {
		
		// prior to getting new cards we remove all views from our container
		centerLayout.removeAllViews();
		// A new deal, also the one on resume, starts with no card turned and no pair found.
		clicked = false;
		flipped = false;
		correctCount = 0;
		ShuffleArray(collection);
		// Twelve ids starting at the current idNb; idNb advances once per card at the end of the
		// loop.
		int counter = idNb + 12;
		int helper = 0;
		int row = 0;
		int inc = 0;
		for (int i = idNb; i < counter; i++) {
			final ImageView img = imageViews[inc];
			inc ++;
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// four columns with three rows
			param.width = (int)Math.ceil(topLayout.getWidth() / 4.5); 
			// With a 900 by 600 layout, cards are ceil(900 / 4.5) = 200 px wide and ceil(600 /
			// 3.5) = 172 px high.
			param.height = (int)Math.ceil(topLayout.getHeight() / 3.5);
			img.setId(i);
			img.setImageResource(R.drawable.memory_reverse);
			img.setTag(collection[helper][0]);
			hm.put(Integer.toString(i), collection[helper][1]);
			
			// Helper values 4 and 8 start rows 1 and 2, giving three rows of four.
			if (helper % 4 == 0 && helper > 0) {
				row++;
			}
			
			// Columns start every 200 px in the 900 px example; the top margin uses integer height
			// / 3, so rows sit at 0, 200 and 400.
			param.setMargins((helper % 4) * (int)Math.ceil(topLayout.getWidth() / 4.5), (topLayout.getHeight() / 3) * row, 0, 0);
			img.setLayoutParams(param);
			centerLayout.addView(img);

			// Runs the delayed check one second after the second pick, so both faces stay visible
			// for a moment.
			final Handler h = new Handler();

			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View k) {
					// First pick of a turn, allowed only when the previous turn was resolved and
					// flipped was cleared.
					if (clicked == false && !flipped) {
						clicked = true;
						clickedTag = Integer.parseInt(img.getTag().toString());
						id = img.getId();
						uncover(img);
					}
					else if (clicked == true && flipped && id != img.getId()) {
						clicked = false;
						uncover(img);
						// Equal tags mean the two cards belong to the same pair.
						if (clickedTag == Integer.parseInt(img.getTag().toString()) && id != Integer.parseInt(img.getTag().toString())) {
							final int idd = img.getId();
							h.postDelayed(new Runnable() {
								public void run() {
									// Nothing is left to do once paused, or once a resume has dealt anew.
									if(paused || img.getId() != idd) return;
									// Finds both cards by id in the fragment's view and takes them
									// out of play; on the sixth pair, correct also redeals.
									correct((ImageView)getView().findViewById(id), (ImageView)getView().findViewById(idd), Size);
									if(correctSound != null) {
										correctSound.release();
										correctSound = null;
									}
									// A new player for each match, after the previous one was
									// released.
									correctSound = MediaPlayer.create(context, resources.getIdentifier("memory_correct", "raw", thisPackageName));
									if(correctSound != null) correctSound.start();
									flipped = false;
								}			
							}, 1000);
						}
						else {
							final int idd = img.getId();
							h.postDelayed(new Runnable() {
								public void run() {
									// The same pause and stale-deal guard as for a match; the end
									// of cover's animation clears flipped so a new turn can start.
									if(paused || img.getId() != idd) return;
									cover((ImageView)getView().findViewById(id), (ImageView)getView().findViewById(idd));
									if(falseSound != null)falseSound.start();				
								}			
							}, 1000);
						}
					}
				}
			});
			helper += 1;
			idNb += 1;
		}
		topLayout.invalidate();
	}
	
	/**
	 * Hides both matched cards and removes their listeners so they can't be picked again, then
	 * counts the pair; at size * 3 / 2 pairs it plays the final sound and deals a new shuffled
	 * board.
	 */
	public void correct(ImageView a,ImageView b, int size) {
		a.setBackgroundColor(Color.TRANSPARENT);
		b.setBackgroundColor(Color.TRANSPARENT);
		a.setImageDrawable(null);
		b.setImageDrawable(null);
		a.setOnClickListener(null);
		b.setOnClickListener(null);
		correctCount++;
		if (correctCount == (size * 3) / 2) {
			if(finalizeSound != null) finalizeSound.start();
			showCards();
		}
	}
	
	/**
	 * Plays the pair's sound and flips the card in two 300 ms halves: at 90 degrees, edge-on, the
	 * reverse image is replaced by the face from hm, and flipped becomes true only when the second
	 * half ends.
	 */
	public void uncover(final ImageView image) {
		
		if(pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}
		// Tags are the even numbers 0 to 10, so halving picks memory_sound_0 to memory_sound_5,
		// one per pair; tag 6, for example, plays memory_sound_3.
		pictureSound = MediaPlayer.create(context, resources.getIdentifier("memory_sound_" + (Integer.parseInt(image.getTag().toString())/2), "raw", thisPackageName));
		if(pictureSound != null) pictureSound.start();

			rotation = 0;
			ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotationY", new float[]{0.0f, 90.0f});
			animation.setDuration(300);
			animation.setRepeatCount(0);
			animation.addListener(new AnimatorListenerAdapter() 
			{
				@Override
				public void onAnimationEnd(Animator a) 
				{   
					image.setImageResource((int) hm.get(Integer.toString(image.getId())));
					ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotationY", new float[]{90.0f, 0.0f});
					animation.setDuration(300);
					animation.setRepeatCount(0);
					animation.addListener(new AnimatorListenerAdapter() 
					{
						@Override
						public void onAnimationEnd(Animator animation) 
						{   
							flipped = true;
						}
					});
					animation.start();
				}
			});
			animation.start();
 }
	
	/**
	 * Turns both cards back the same way and swaps both to the reverse image at 90 degrees; only
	 * the end of image's second half clears flipped, and that is when the next turn can begin.
	 */
	public void cover(final ImageView image, final ImageView other) {
		
		rotation = 180;
		ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotationY", new float[]{0.0f, 90.0f});
		ObjectAnimator animationOther = ObjectAnimator.ofFloat(other, "rotationY", new float[]{0.0f, 90.0f});
        animation.setDuration(300);
        animation.setRepeatCount(0);
        animationOther.setDuration(300);
        animationOther.setRepeatCount(0);

        animation.addListener(new AnimatorListenerAdapter() 
        {
            @Override
            public void onAnimationEnd(Animator a) 
            {   
				image.setImageResource(R.drawable.memory_reverse);
				other.setImageResource(R.drawable.memory_reverse);
				ObjectAnimator animation = ObjectAnimator.ofFloat(image, "rotationY", new float[]{90.0f, 0.0f});
				ObjectAnimator animationOther = ObjectAnimator.ofFloat(other, "rotationY", new float[]{90.0f, 0.0f});
		        animation.setDuration(300);
		        animation.setRepeatCount(0);
		        animationOther.setDuration(300);
		        animationOther.setRepeatCount(0);

				animation.addListener(new AnimatorListenerAdapter() 
				{
					@Override
					public void onAnimationEnd(Animator animation) 
					{   
						flipped = false;
					}
				});
				animation.start();
				animationOther.start();		       	
            }
        });
        if(!paused) animation.start();
        if(!paused) animationOther.start();
	}
}
