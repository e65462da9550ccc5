/*
 * Runs a twelve-card memory game in a fragment: six pairs of number images are dealt face down in
 * a four-by-three grid, and the player turns over two cards at a time. initialize is posted to run
 * after the view is laid out. It raises a stored progress level, starts random looping background
 * music, builds the card views and the paired deck, then calls initResources, whose showCards
 * shuffles and deals. Each click goes through uncover. After a second card, a one-second delayed
 * callback either clears the pair through correct or turns both cards back through cover. The
 * clicked and flipped flags, shared by the click listeners and animation callbacks, decide which
 * clicks count; onPause frees sounds and images, and a later onResume deals a fresh game.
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

import java.util.HashMap;
import java.util.Random;

public class FragmentGameMemoryNumbers extends Fragment {

	Context context;
	String thisPackageName;
	Resources resources;
	/**
	 * Base for the view ids given to the cards. showCards advances it by one per card, so each
	 * deal uses twelve ids the previous deal did not.
	 */
	int idNb = 1331;
	RelativeLayout centerLayout;
	/**
	 * Maps a card's view id, as a string, to the drawable resource shown on its face for the
	 * current deal.
	 */
	HashMap hm = new HashMap();
	Random rand;

	private static final String LOG_TAG = "DevLog";
	boolean resInitialized = false;
	boolean firstRun = true;
	boolean paused = false;

	RelativeLayout topLayout;

	MediaPlayer falseSound = null;
	MediaPlayer correctSound = null;
	MediaPlayer finalizeSound = null;
	MediaPlayer pictureSound = null;

	ImageView[] imageViews = new ImageView[12];

	int rotation = 0;
	boolean flipped = false;

	final int Size = 4;

	/**
	 * One row per card, holding {tag, drawable id}. Both cards of a pair share the same even tag,
	 * from 0 to 10.
	 */
	int[][] collection = new int[12][2];

	/**
	 * True between the first and second card of a turn. flipped is set only when uncover's
	 * animation ends and cleared when a pair is resolved.
	 */
	boolean clicked = false;
	/**
	 * Tag and view id of the first card of the current turn, compared against the second card's
	 * tag and id.
	 */
	int clickedTag;
	int id;
	int correctCount = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.empty_layout, container, false);
		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);

		// Deferred so that showCards, which sizes the cards from topLayout's width and height,
		// runs after the layout has been measured.
		topLayout.post(new Runnable() {
			public void run() {
				initialize();
			}
		});
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if (resInitialized) {
			freeResources();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the posted initialize calls initResources itself, so only later
		// resumes rebuild the resources and deal again.
		if (!firstRun) {
			initResources();
		}
		firstRun = false;
		paused = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void initialize() {
		int openLevel = 8;
		
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// The stored level is only ever raised to 8, never lowered; a stored value of 8 or more is
		// left as it is.
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if (gamesOpen < openLevel){
		    SharedPreferences.Editor editor = sharedPref.edit();
		    editor.putInt("GAMES_OPEN", openLevel);
		    editor.commit();
		}
		
		context = getActivity();
		thisPackageName = context.getPackageName();
		resources = getResources();

		rand = new Random();
		// The background player is shared through MainActivity, so the previous one is stopped and
		// released before a new track replaces it.
		if (MainActivity.backgroundSound != null) {
			if (MainActivity.backgroundSound.isPlaying())
				MainActivity.backgroundSound.stop();
			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// Picks one of music_0 to music_7. If create returns null, the game runs without music.
		MainActivity.backgroundSound = MediaPlayer.create(
				context,
				getResources().getIdentifier(
						"music_" + rand.nextInt(8), "raw",
						thisPackageName));
		if(MainActivity.backgroundSound!=null){
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();			
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerLayout = new RelativeLayout(context);
		centerLayout.setLayoutParams(lp);
		topLayout.addView(centerLayout);

		for (int ii = 0; ii < 12; ii++) {
			imageViews[ii] = new ImageView(context);
			imageViews[ii].setSoundEffectsEnabled(false);
		}

		int inc = 0;
		// Pairs the deck: rows 0 and 1 get tag 0 and memory_numbers_0, rows 2 and 3 get tag 2 and
		// memory_numbers_1, and so on up to rows 10 and 11.
		for (int i = 0; i < 12; i = i + 2) {
			int tag = i;
			int drawableResourceId = getResources().getIdentifier(
					"memory_numbers_" + inc, "drawable", thisPackageName);
			collection[i][0] = tag;
			collection[i][1] = drawableResourceId;
			collection[i + 1][0] = tag;
			collection[i + 1][1] = drawableResourceId;
			inc++;
		}
		initResources();
	}

	public void initResources() {
		// correctSound and pictureSound are not made here; they are created on demand each time a
		// pair is matched or a card is turned.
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
		// Clears the faces so the bitmaps are not held while paused. The next initResources
		// redeals and sets every card back to its reverse image.
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[i].setImageDrawable(null);
		}
		topLayout.setBackgroundDrawable(null);
		
		resInitialized = false;
	}

	/**
	 * Fisher-Yates shuffle that swaps whole rows, so each tag stays paired with its drawable.
	 */
	private void ShuffleArray(int[][] array) {
		Random random = new Random();
		for (int i = array.length - 1; i > 0; i--) {
			int index = random.nextInt(i + 1);
			int[] temp = array[index];
			array[index] = array[i];
			array[i] = temp;
		}
	}

	public void showCards() {
		centerLayout.removeAllViews();
		// A new deal, also the one on resume, starts with no card turned and no pair found.
		clicked = false;
		flipped = false;
		correctCount = 0;
		ShuffleArray(collection);
		// Takes this deal's ids from idNb up to idNb + 11, while idNb itself advances inside the
		// loop.
		int counter = idNb + 12;
		int helper = 0;
		int row = 0;

		int inc = 0;
		for (int i = idNb; i < counter; i++) {
			final ImageView img = imageViews[inc];
			inc++;

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Example: with a width of 900 and a height of 700, each card is ceil(900 / 4.5) = 200
			// wide and ceil(700 / 3.5) = 200 tall.
			param.width = (int) Math.ceil(topLayout.getWidth()
					/ (Size + 0.5));
			param.height = (int) Math.ceil(topLayout.getHeight()
					/ (3.5));
			img.setId(i);
			img.setImageResource(R.drawable.memory_reverse);
			img.setTag(collection[helper][0]);
			hm.put(Integer.toString(i), collection[helper][1]);
			// Starts a new row every four cards. For helper 5, this gives row 1 and column 5 % 4 =
			// 1, so with the sizes above the margins are left 200 and top 700 / 3 * 1 = 233.
			if (helper % Size == 0 && helper > 0)
				row++;
			param.setMargins(helper % Size
					* (int) Math.ceil(topLayout.getWidth()
							/ (Size + 0.5)), topLayout.getHeight() / 3 * row, 0,
					0);
			img.setLayoutParams(param);
			centerLayout.addView(img);

			// Each card gets its own Handler, created on the UI thread here, so the delayed
			// results run on the UI thread.
			final Handler h = new Handler();

			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// First card of a turn. It is accepted only when no card is waiting and the
					// previous turn's flip has settled.
					if (!clicked && !flipped) {
						clicked = true;
						clickedTag = Integer.parseInt(img.getTag().toString());
						id = img.getId();
						uncover(img);
					} else if (clicked && flipped && id != img.getId()) {
						clicked = false;
						uncover(img);
						if (clickedTag == Integer.parseInt(img.getTag().toString())
								&& id != Integer.parseInt(img.getTag()
										.toString())) {
							final int idd = img.getId();
							// The one-second delay keeps both faces visible before the pair is
							// cleared or covered again. The callback does nothing once paused, or
							// once a resume has dealt anew.
							h.postDelayed(new Runnable() {
								public void run() {
									// After a new deal the card holds a different id, so a
									// callback from the earlier deal stops here.
									if (paused || img.getId() != idd) return;
									correct(
											(ImageView) getView()
													.findViewById(id),
											(ImageView) getView()
													.findViewById(idd),
											Size);
									if (correctSound != null) {
										correctSound.release();
										correctSound = null;
									}
									correctSound = MediaPlayer
											.create(context,
													resources
															.getIdentifier(
																	"memory_correct",
																	"raw",
																	thisPackageName));

									if (correctSound != null)
										correctSound.start();
									// Allows the next turn once the pair is cleared. On a
									// mismatch, flipped is cleared instead at the end of cover's
									// return animation.
									flipped = false;

								}
							}, 1000);
						} else {
							final int idd = img.getId();
							h.postDelayed(new Runnable() {
								public void run() {
									if (paused || img.getId() != idd) return;
									cover((ImageView) getView()
											.findViewById(id),
											(ImageView) getView()
													.findViewById(idd));
									if (falseSound != null)
										falseSound.start();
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

	public void correct(ImageView i, ImageView ii, int size) {
		i.setBackgroundColor(Color.TRANSPARENT);
		ii.setBackgroundColor(Color.TRANSPARENT);
		i.setImageDrawable(null);
		ii.setImageDrawable(null);
		i.setOnClickListener(null);
		ii.setOnClickListener(null);

		correctCount++;
		// With size 4, the target is 4 * 3 / 2 = 6 pairs, which is the whole deck; the game then
		// deals again at once.
		if (correctCount == ((size * 3) / 2)) {
			if (finalizeSound != null)
				finalizeSound.start();
			showCards();
		}
	}

	public void uncover(final ImageView img) {
		
		// Only one picture sound is kept; the previous one is released before the next card's
		// sound is made.
		if (pictureSound != null) {
			pictureSound.release();
			pictureSound = null;
		}
		pictureSound = MediaPlayer
				.create(context,
						resources
								.getIdentifier(
										"memory_sound_"
												+ ((Integer.parseInt(img
														.getTag().toString()) / 2)),
										"raw", thisPackageName));

		if (pictureSound != null)
			pictureSound.start();

		rotation = 0;
		final ObjectAnimator animation = ObjectAnimator.ofFloat(img, "rotationY",
				new float[] { rotation, 90.0f });
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator anim) {
				// The face is swapped in while the card is edge-on at 90 degrees, so the change is
				// hidden by the rotation back to 0.
				img.setImageResource((Integer) hm.get(Integer.toString(img
						.getId())));
				final ObjectAnimator animation2 = ObjectAnimator.ofFloat(img,
						"rotationY", new float[] {
								90.0f, 0.0f });
				animation2.setDuration(300);
				animation2.setRepeatCount(0);
				animation2.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator anim) {
						// This marks the card as fully shown, which lets the second click of a
						// turn be accepted, or lets the pair result proceed.
						flipped = true;
					}
				});
				animation2.start();
			}
		});
		animation.start();
	}

	public void cover(final ImageView img, final ImageView imgg) {
		rotation = 180;
		final ObjectAnimator animation = ObjectAnimator.ofFloat(img, "rotationY",
				new float[] { 0.0f, 90.0f });
		final ObjectAnimator animation_g = ObjectAnimator.ofFloat(imgg, "rotationY",
				new float[] { 0.0f, 90.0f });
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation_g.setDuration(300);
		animation_g.setRepeatCount(0);
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator anim) {
				// Both cards get the reverse image while edge-on, then both turn back together.
				// Only the first card's return animation clears flipped.
				img.setImageResource(R.drawable.memory_reverse);
				imgg.setImageResource(R.drawable.memory_reverse);
				final ObjectAnimator animation2 = ObjectAnimator.ofFloat(img,
						"rotationY", new float[] {
								90.0f, 0.0f });
				final ObjectAnimator animation2_g = ObjectAnimator.ofFloat(imgg,
						"rotationY", new float[] {
								90.0f, 0.0f });
				animation2.setDuration(300);
				animation2.setRepeatCount(0);
				animation2_g.setDuration(300);
				animation2_g.setRepeatCount(0);
				animation2.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator anim) {
						flipped = false;
					}
				});
				animation2.start();
				animation2_g.start();
			}
		});
		// When paused, no animation starts, so the faces are not restored here and flipped stays
		// as it was until the next deal resets it.
		if(!paused)
			animation.start();
		if(!paused)
			animation_g.start();
	}
}
