/*
 * A memory card game: twelve cards in six face pairs are shuffled and laid out in a four-by-three
 * grid, and the player turns them over two at a time. Once the layout has been measured,
 * initialize raises the unlocked-games preference, switches the shared background music, fills the
 * pair table and calls initResources, which loads sounds and the background and deals through
 * showCards. Clicks go through the shared fields clicked, flipped, clickedTag and id. The second
 * card's outcome runs one second later: correct removes a matched pair and redeals after the last
 * one, and cover turns a mismatched pair back. Pausing frees sounds and images, and resuming
 * reloads them and deals a new board.
 */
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FragmentGameMemoryCars extends Fragment {
	private static final String LOG_TAG = "DevLog";
	/**
	 * Lets freeResources run only after initResources has filled the players and images.
	 */
	boolean resInitialized = false;
	/**
	 * The first resume skips initResources because the posted initialize calls it once the layout
	 * has a size.
	 */
	boolean firstRun = true;
	boolean paused = false;
	Context context;
	String thisPackageName;
	Resources resources;
	MediaPlayer falseSound = null;
	MediaPlayer correctSound = null;
	MediaPlayer finalizeSound = null;
	MediaPlayer pictureSound = null;
	Random rand;
	
	RelativeLayout topLayout;
	RelativeLayout centerLayout;

	int rotation = 0;
	/**
	 * Set true when a card finishes turning face up, and false after a match is handled or a
	 * mismatch is covered; clicks are gated on it.
	 */
	boolean flipped = false;
	/**
	 * correct ends a round at Size * 3 / 2 found pairs: 4 * 3 / 2 = 6, the six pairs on twelve
	 * cards.
	 */
	final int Size = 4;

	// Inicializacia pola obrazkov
	int[][] collection = new int[12][2];
	/**
	 * The same twelve views are reused on every deal and only get new ids, tags and listeners.
	 */
	ImageView[] imageViews = new ImageView[12];
	/**
	 * clickedTag and id keep the first card's pair tag and view id until the second card is
	 * judged.
	 */
	int clickedTag;
	int id;
	boolean clicked = false;
	int correctCount = 0;
	/**
	 * Next view id to hand out. It grows by 12 each deal, so the first deal uses 1331 to 1342 and
	 * the next 1343 to 1354, and ids from an old deal no longer match.
	 */
	int idNb = 1331;
	/**
	 * Maps a view id, as a string, to the drawable resource of that card's face.
	 */
	HashMap hm = new HashMap();
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View myView = inflater.inflate(R.layout.empty_layout, container, false);
        
        // the board is built once the layout has its size
        topLayout = (RelativeLayout)myView.findViewById(R.id.cleanLayoutTop);
        // Posting delays the build until after layout, so the sizes showCards reads from topLayout
        // are not zero.
        topLayout.post(new Runnable() {
			@Override
			public void run() {
				initialize();
			}
		});

        return myView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
        if (!firstRun) initResources();
        firstRun = false;
        paused = false;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	public void initialize() {
		// The stored GAMES_OPEN is only raised to 4, never lowered.
		int openLevel = 4; // game moved forward
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if (gamesOpen < openLevel)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", openLevel);
			editor.commit();
		}
		context = getActivity();
		thisPackageName = context.getPackageName();
		resources = getResources();
		rand = new Random();
		
		// stop and release currently playing song
		if (MainActivity.backgroundSound != null) {
			if (MainActivity.backgroundSound.isPlaying()) {
				MainActivity.backgroundSound.stop();
			}
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		
		// Picks music_0 to music_7 at random; create can return null, hence the check below.
		MainActivity.backgroundSound = MediaPlayer.create(this.context, getResources().getIdentifier("music_"+rand.nextInt(8), "raw", thisPackageName));
		if (MainActivity.backgroundSound != null) {
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		centerLayout = new RelativeLayout(context);
		centerLayout.setLayoutParams(lp);
		topLayout.addView(centerLayout);

		// inicializacia  obrazkov
		for (int ii = 0; ii < 12; ii++) {
			imageViews[ii] = new ImageView(this.context);
			imageViews[ii].setSoundEffectsEnabled(false); 
		}
		
		// naplnenie pola			
		int imageId = 0;	
		// Each step fills two rows with the same tag and face, e.g. i = 4 gives rows 4 and 5 both
		// as [4, memory_picture_2].
		for (int i = 0; i < 12; i += 2) {		
			int tag = i;		
			int drawableResourceId = getResources().getIdentifier("memory_picture_"+imageId, "drawable", thisPackageName);	
			collection[tag][0] = tag;
			collection[tag][1] = drawableResourceId;
			collection[tag + 1][0] = tag;
			collection[tag + 1][1] = drawableResourceId;				
			imageId++;
		}	
		initResources();
		
	}
	
	public void initResources() {
		// correctSound and pictureSound are not made here; they are created each time they play.
		falseSound = MediaPlayer.create(context, R.raw.memory_false);
		finalizeSound = MediaPlayer.create(context, R.raw.memory_finalize);
		BitmapDrawable bg = (BitmapDrawable)resources.getDrawable(R.drawable.memory_background_graphic);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		topLayout.setBackgroundDrawable(bg);
		showCards();
		resInitialized = true;
	}
	
	public void freeResources() {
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
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setImageDrawable(null);
		}
		topLayout.setBackgroundDrawable(null);
		resInitialized = false;
	}

	// Metoda na zamiesanie pola
	private void ShuffleArray(int[][] array) {
		int index;
		Random random = new Random();
		// Fisher-Yates shuffle that swaps whole rows, so a tag stays with its drawable.
		for (int i = array.length - 1; i > 0; i--) {
			index = random.nextInt(i + 1);
			int[] temp = array[index];
			array[index] = array[i];
			array[i] = temp;
		}
	}

	public void showCards() {
		// delete old game board
		centerLayout.removeAllViews();
		// A new deal, also the one on resume, starts with no card turned and no pair found.
		clicked = false;
		flipped = false;
		correctCount = 0;
		
		// Every deal, including the one on resume, gets a fresh order.
		ShuffleArray(collection);
		
		int helper = 0, row = 0, inc = 0;
		int counter =idNb+12;
		for (int i = idNb; i < counter; i++) {
			
			ImageView img = imageViews[inc];
			inc++;
			
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// Each card is 1/4.5 of the width and 1/3.5 of the height, e.g. 900 by 600 gives 200
			// by 172.
			param.width = (int) Math.ceil(topLayout.getWidth()/4.5);
			param.height = (int) Math.ceil(topLayout.getHeight()/3.5);
			img.setId(i);
			img.setImageResource(R.drawable.memory_reverse);
			img.setTag(collection[helper][0]);
			hm.put(Integer.toString(i), collection[helper][1]);
			// row steps up at helper 4 and 8, giving three rows of four.
			if (helper % 4 == 0 && helper > 0) {
				row++;
			}
			// Left margin is column times card width and top is a third of the height per row; on
			// 900 by 600, card 5 sits at 200, 200.
			param.setMargins(helper % 4 * ((int) Math.ceil(topLayout.getWidth()/4.5)), (topLayout.getHeight()/3*row), 0, 0);
			img.setLayoutParams(param);
			centerLayout.addView(img);
						
			
			// One handler per card, bound to the thread that deals, which runs the delayed
			// outcome.
			final Handler h = new Handler();
			
			
			img.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View view) {
					// First card: only accepted when no card is turned and no animation result is
					// pending.
					if (clicked == false && flipped == false) {
						clicked = true;
						clickedTag = Integer.parseInt(img.getTag().toString());
						id = img.getId();
						uncover(img);

					}
					// Second card, once the first one has been turned over
					else if (clicked == true && flipped == true
																		&& id != img.getId()) {
						// flipped stays true here, so no branch accepts clicks until correct or
						// cover resets it.
						clicked = false;
						uncover(img);
						// Check for matching cards
						if (clickedTag == Integer.parseInt(img.getTag().toString()) &&
								id != Integer.parseInt(img.getTag().toString())
								) {
							// The second card's id is kept so the delayed run can find it and
							// detect a redeal.
							final int idd = img.getId();
							h.postDelayed(new Runnable() {
								   public void run() {
									   // Nothing is left to do once paused, or once a resume has dealt anew.
									   if (paused || img.getId() != idd) return;
									   // id still holds the first card's view id, so both cards of
									   // the pair are removed.
									   correct((ImageView) getView().findViewById(id),
											   (ImageView) getView().findViewById(idd),
											   Size);
									   if (correctSound != null) {
											correctSound.release();
											correctSound = null;
										}
										// A new player per match, after releasing the previous
										// one.
										correctSound = MediaPlayer.create(context, resources.getIdentifier("memory_correct", "raw", thisPackageName));
										if (correctSound != null) correctSound.start(); 
									   flipped = false;
									   
								   }
							}, 1000);		
							}

						// If they don't match
						else {
							// As in the match case, the stored id lets the delayed run skip cards
							// from an older deal.
							final int idd = img.getId();
							h.postDelayed(new Runnable() {
								   public void run() {
									   if (paused || img.getId() != idd) return;
									   // Both cards turn back; flipped is reset only when that
									   // animation ends.
									   cover((ImageView) getView().findViewById(id),
									   ((ImageView) getView().findViewById(idd)));
									   if (falseSound != null) falseSound.start();
								   }
							}, 1000);
						}
					}					
				}
			});

			helper++;
			idNb++;
		}
		topLayout.invalidate();
	}

	// Vymaze pozadie a texturu ImageViewu pri spravnom vybere
	public void correct(ImageView i, ImageView ii, int z) {
		// Clearing the listeners stops the removed pair from taking clicks again.
		int transparentColor = 0x00000000;
		i.setBackgroundColor(transparentColor);
		ii.setBackgroundColor(transparentColor);
		i.setImageDrawable(null);
		ii.setImageDrawable(null);
		// Set click functions to null
		i.setOnClickListener(null);
		ii.setOnClickListener(null);
		correctCount++;
		// With Size 4 this fires on the sixth pair; the finalize sound plays while showCards deals
		// a fresh board.
		if (correctCount == z * 3 / 2) {
			if (finalizeSound != null) finalizeSound.start(); 
			showCards();
		}
	}

	// Vrati ImageView na prednu stranu
	public void uncover(final ImageView img) {
		// Only one picture sound exists at a time; the previous one is released first.
		if (pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}
		
		// Both cards of a pair share an even tag 0 to 10, and dividing by 2 gives the pair index 0
		// to 5, the same as the picture number.
		pictureSound = MediaPlayer.create(context, resources.getIdentifier("memory_sound_"+(Integer.parseInt(img.getTag().toString())/2), "raw", thisPackageName));
		if (pictureSound != null) pictureSound.start();
		
		rotation = 0;
		// Turns the card edge-on in 300 ms, swaps in its face from hm, then turns it back in
		// another 300 ms before setting flipped.
		ObjectAnimator animation = ObjectAnimator.ofFloat(img, "rotationY", 0.f, 90.f);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator a) {                
        		img.setImageResource((Integer)hm.get(Integer.toString(img.getId())));
        		ObjectAnimator animation3 = ObjectAnimator.ofFloat(img, "rotationY", 90.f, 0.f);
        		animation3.setDuration(300);
    			animation3.setRepeatCount(0);
    			animation3.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {                
                		flipped = true;
                    }
                });
    			animation3.start();
            } 
        });
		animation.start();
	}

	// Vrati ImageView na zadnu stranu
	public void cover(final ImageView img, final ImageView imgg) {
		
		
		rotation = 180;
		// Both cards turn edge-on together; only the first one's listener swaps both images and
		// starts the turn back.
		ObjectAnimator animation = ObjectAnimator.ofFloat(img, "rotationY", 0.f, 90.f);
		ObjectAnimator animation_g = ObjectAnimator.ofFloat(imgg, "rotationY", 0.f, 90.f);
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation_g.setDuration(300);
		animation_g.setRepeatCount(0);
		animation.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator a) {                
            	img.setImageResource(R.drawable.memory_reverse);
            	imgg.setImageResource(R.drawable.memory_reverse);
        		ObjectAnimator animation2 = ObjectAnimator.ofFloat(img, "rotationY", 90.f, 0.f);
        		ObjectAnimator animation2_g = ObjectAnimator.ofFloat(imgg, "rotationY", 90.f, 0.f);
    			animation2.setDuration(300);
    			animation2.setRepeatCount(0);
    			animation2_g.setDuration(300);
    			animation2_g.setRepeatCount(0);
    			animation2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {                
                    	// Clicks are accepted again only after the cards are fully face down.
                    	flipped = false;
                    }
                });
    			animation2.start();
    			animation2_g.start();
            } 
        });
		// Nothing starts while paused; the deal on resume resets flipped.
		if (!paused) animation.start();
		if (!paused) animation_g.start();
	}

}
