/*
 * A tap-the-target game on an 8 by 5 grid of 40 egg images: each round one cell shows a chocolate
 * and accepts a click until timer ms pass. A hit reveals an object, plays the correct sound and
 * shortens the next round by 100 ms down to 600. A miss restores an egg, plays the wrong sound and
 * lengthens it by 100 ms up to 2500. initialize runs after layout, starts random looping music in
 * MainActivity.backgroundSound, builds the grid and calls initResources, which loads sounds and
 * images and starts setup. Rounds chain through the handler field, which freeResources clears on
 * stop. The cells light in the shuffled order held in objects.
 */
package com.lanlazo.gamesforboys;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameTapTheMole extends Fragment {
	private static final String LOG_TAG = "DevLog";
	private Tracker tracker;

	Context context;
	Resources resources;
	String thisPackageName;

	RelativeLayout topLayout;
	int screenWidth;
	int screenHeight;
	Random rand;

	/**
	 * Index of the cell live this round; it starts at 0, so the first setup clears a listener that
	 * cell 0 never had.
	 */
	int correct;
	/**
	 * True until the live cell is tapped; it lets a round score once and tells the round's end
	 * whether it was missed.
	 */
	boolean missed;
	/**
	 * Round length in ms, kept between 600 and 2500.
	 */
	int timer = 2500;

	MediaPlayer soundEffectWrong = null;
	MediaPlayer soundEffectCorrect = null;

	ImageView[] clickableObjects = new ImageView[40];
	/**
	 * Shuffled cell order; each cell is lit once per pass of 40 before currentObject wraps.
	 */
	int[] objects = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39 };
	int currentObject = 0;

	boolean resInitialized = false;
	boolean firstRun = true;
	/**
	 * Runs the rounds, so that freeResources can stop them.
	 */
	Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.empty_layout, container, false);

		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);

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
		// Get tracker.
		tracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume comes before the posted initialize has built the grid; initialize calls
		// initResources itself.
		if (!firstRun && !resInitialized)
			initResources();

		firstRun = false;
		/** Set view name for google analytics. */
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		if (resInitialized)
			freeResources();
	}

	public void freeResources() {
		// No round runs while stopped; initResources starts them again.
		handler.removeCallbacksAndMessages(null);

		if (soundEffectWrong != null) {
			soundEffectWrong.release();
			soundEffectWrong = null;
		}

		if (soundEffectCorrect != null) {
			soundEffectCorrect.release();
			soundEffectCorrect = null;
		}

		topLayout.setBackgroundDrawable(null);

		for (int i = 0; i < clickableObjects.length; i++)
			clickableObjects[i].setImageDrawable(null);

		resInitialized = false;
	}

	public void initResources() {
		// init sounds
		soundEffectWrong = MediaPlayer.create(context, R.raw.tapthemole_wrong);
		soundEffectCorrect = MediaPlayer.create(context, R.raw.tapthemole_correct);
		// set top layout background image
		topLayout.setBackgroundResource(R.drawable.tapthemole_background);

		// Every cell gets a random egg image numbered 0 to 7.
		for (int i = 0; i < clickableObjects.length; i++)
			clickableObjects[i].setImageResource(resources.getIdentifier("surpriseeggs_egg_" + rand.nextInt(8), "drawable", thisPackageName));

		setup();

		resInitialized = true;
	}

	public void initialize() {
		// update games opened counter
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

		// The counter is only raised: values below 5 become 5, and higher values are kept.
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if (gamesOpen < 5) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", 5);
			editor.commit();
		}

		// init resources
		resources = getResources();
		// init context
		context = getActivity();
		// init package name
		thisPackageName = context.getPackageName();
		// init randomizer
		rand = new Random();

		if (MainActivity.backgroundSound != null) {
			if (MainActivity.backgroundSound.isPlaying())
				MainActivity.backgroundSound.stop();

			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}

		// A random track numbered 0 to 7 loops for the game; MediaPlayer.create returns null on
		// failure, hence the check.
		MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if (MainActivity.backgroundSound != null) {
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}
		// set width and height
		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();
		// init shuffled objects indexes
		mixObjects();
		// object size in an 8 x 5 grid
		int objectW = screenWidth / 8;
		int objectH = screenHeight / 5;
		int offsetX = (screenWidth - objectW * 8) / 2;
		int posX = 0;
		int posY = -objectH;

		RelativeLayout.LayoutParams objectLP = new RelativeLayout.LayoutParams(objectW, objectH);

		// posX moves right before the row check, and every multiple of 8 resets it and moves down
		// a row; with posY starting at -objectH, cell 0 lands at (0, 0), cell 7 at (7 * objectW,
		// 0) and cell 8 at (0, objectH).
		for (int i = 0; i < clickableObjects.length; i++) {
			clickableObjects[i] = new ImageView(context);
			clickableObjects[i].setLayoutParams(objectLP);
			posX += objectW;
			if (i % 8 == 0) {
				posY += objectH;
				posX = 0;
			}
			clickableObjects[i].setY(posY);
			clickableObjects[i].setX(posX + offsetX);
			clickableObjects[i].setTag(i);
			clickableObjects[i].setPadding(5, 5, 5, 5);
			clickableObjects[i].setSoundEffectsEnabled(false);
			topLayout.addView(clickableObjects[i]);
		}

		initResources();
	}

	public void setup() {
		missed = true;

		// Only the current round's cell may respond, so the previous cell's listener is dropped.
		clickableObjects[correct].setOnClickListener(null);

		correct = objects[currentObject];
		currentObject++;
		if (currentObject == objects.length)
			currentObject = 0;

		clickableObjects[correct].setImageResource(R.drawable.surpriseeggs_chocolate);
		clickableObjects[correct].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (missed) {
					missed = false;

					// currentObject has already moved past correct in setup, so the drawable
					// number is the next shuffled value, from 0 to 39.
					clickableObjects[correct].setImageResource(resources.getIdentifier("surpriseeggs_object_" + objects[currentObject], "drawable", thisPackageName));

					if (soundEffectCorrect != null) {
						// A sound still playing from an earlier hit is rewound so it restarts.
						if (soundEffectCorrect.isPlaying()) {
							soundEffectCorrect.pause();
							soundEffectCorrect.seekTo(0);
						}
						soundEffectCorrect.start();
					}
					// increase speed to next test
					timer -= 100;
					// Nineteen hits in a row take the timer from 2500 to its floor of 600.
					if (timer < 600)
						timer = 600;
				}
			}
		});

		// The delay is read when the round is posted, so a tap changes only the next round's
		// length. This runnable always calls setup, so rounds continue until freeResources removes
		// the callbacks.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (missed) {
					// The missed cell goes back to a random egg.
					clickableObjects[correct].setImageResource(resources.getIdentifier("surpriseeggs_egg_" + rand.nextInt(8), "drawable", thisPackageName));

					if (soundEffectWrong != null) {
						if (soundEffectWrong.isPlaying()) {
							soundEffectWrong.pause();
							soundEffectWrong.seekTo(0);
						}
						soundEffectWrong.start();
					}
					// decrease speed to next test
					timer += 100;
					if (timer > 2500)
						timer = 2500;
				}
				setup();
			}
		}, timer);
	}

	public void mixObjects() {
		// Fisher-Yates shuffle in place; index is drawn from 0 to i inclusive.
		for (int i = objects.length - 1; i > 0; i--) {
			int index = rand.nextInt(i + 1);
			// swap
			int tmp = objects[index];
			objects[index] = objects[i];
			objects[i] = tmp;
		}
	}
}
