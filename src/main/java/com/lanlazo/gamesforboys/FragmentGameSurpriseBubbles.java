/*
 * A children's game in which seven egg images, one per screen column, drop in one after another,
 * sink slowly while shrinking and rocking, and turn into a surprise object with a sound when
 * tapped. onCreateView posts initialize so it runs after layout: it shuffles the object order,
 * stops the shared background music, builds the seven Bubble views and calls initResources, which
 * starts showBubbles to set them up 300 ms apart. Each Bubble then loops through setup and
 * standbyMove, or through setup and clicked after a tap, using listeners on its one AnimatorSet
 * field. All bubbles share the speeds queue and the objects sequence. onStop tears the animations
 * and sounds down through freeResources, and later resumes rebuild them with initResources.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameSurpriseBubbles extends Fragment {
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
	 * Index of the next bubble showBubbles will set up; once it equals bubbles.length the chain
	 * stops.
	 */
	int bubbleInc = 0;
	/**
	 * Standby durations in ms, taken in turn by currentSpeed and reshuffled by mixPositions after
	 * each full pass.
	 */
	int[] speeds = new int[] { 10000, 15000, 20000, 25000, 30000, 35000, 40000 };
	int currentSpeed = 0;
	final Handler handler = new Handler();

	Bubble[] bubbles = new Bubble[7];
	/**
	 * Edge of each square bubble, a seventh of the layout width; at 700 px wide it is 100 px and
	 * bubble i sits at x = 100 * i.
	 */
	int side;

	/**
	 * Numbers of the surpriseeggs_object_ drawables in shuffled reveal order; currentObject walks
	 * it and wraps to 0 after 45 taps.
	 */
	int[] objects = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };
	int currentObject = 0;

	boolean resInitialized = false;
	boolean firstRun = true;
	boolean paused = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.empty_layout, container, false);

		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);

		// Posting delays initialize until after layout, so getWidth and getHeight return real
		// sizes rather than 0.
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

		// On the first resume the posted initialize has not built the bubbles yet and will call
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
		paused = true;
		if (resInitialized)
			freeResources();
	}

	public void freeResources() {
		topLayout.setBackgroundDrawable(null);
		// The bubbles stop until initResources shows them again: bubbleInc ends the showBubbles
		// chain, and each animation is cancelled with its listeners gone.
		bubbleInc = bubbles.length;

		for (int i = 0; i < bubbles.length; i++) {
			if (bubbles[i].move != null) {
				// Listeners go first because cancelling also fires onAnimationEnd, which would
				// otherwise call standbyMove or setup and start the bubble again.
				bubbles[i].move.removeAllListeners();
				bubbles[i].move.cancel();
			}
			if (bubbles[i].sound != null) {
				bubbles[i].sound.release();
				bubbles[i].sound = null;
			}
			bubbles[i].setBackgroundDrawable(null);
			bubbles[i].setImageDrawable(null);
		}

		resInitialized = false;
	}

	public void initResources() {
		// set top layout background image
		topLayout.setBackgroundResource(R.drawable.musicbubbles_eggs_background);

		// Restarts the staggered chain from bubble 0.
		bubbleInc = 0;
		showBubbles();

		resInitialized = true;
	}

	// post delayed inits num of bubbles
	public void initialize() {
		// update games opened counter
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);

		// The counter is only raised: values below 10 become 10, and higher values are kept.
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);
		if (gamesOpen < 10) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", 10);
			editor.commit();
		}

		// init randomizer
		rand = new Random();
		// init context
		context = getActivity();
		// init resources
		resources = getResources();
		// get package name
		thisPackageName = context.getPackageName();

		// This game plays no music, so the shared player is stopped, released and cleared.
		if (MainActivity.backgroundSound != null) {
			if (MainActivity.backgroundSound.isPlaying())
				MainActivity.backgroundSound.stop();

			MainActivity.backgroundSound.release();
			MainActivity.backgroundSound = null;
		}
		// randomize play order
		mixObjects();
		// set width and height
		screenWidth = topLayout.getWidth();
		screenHeight = topLayout.getHeight();
		// divide screen width by 7
		side = screenWidth / 7;

		// The Bubble constructor reads side and adds itself to topLayout, so side and topLayout
		// must be set first.
		for (int i = 0; i < bubbles.length; i++)
			bubbles[i] = new Bubble(context, i);

		initResources();
	}

	/**
	 * Each call sets up one bubble and posts the next call 300 ms later, so the seventh bubble
	 * starts 1.8 s after the first.
	 */
	public void showBubbles() {
		if (bubbleInc < bubbles.length) {
			bubbles[bubbleInc].setup();
			bubbleInc++;

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showBubbles();
				}
			}, 300);
		}
	}

	/**
	 * Fisher-Yates shuffle in place; index is drawn from 0 to i inclusive, so each element can
	 * stay put.
	 */
	public void mixPositions() {
		for (int i = speeds.length - 1; i > 0; i--) {
			int index = rand.nextInt(i + 1);
			// swap
			int tmp = speeds[index];
			speeds[index] = speeds[i];
			speeds[i] = tmp;
		}
	}

	public void mixObjects() {
		for (int i = objects.length - 1; i > 0; i--) {
			int index = rand.nextInt(i + 1);
			// swap
			int tmp = objects[index];
			objects[index] = objects[i];
			objects[i] = tmp;
		}
	}

	/**
	 * One tappable egg in column inc. block ignores taps while it enters or after a tap, and
	 * clicked tells the standby listener not to restart it.
	 */
	public class Bubble extends ImageView {

		int inc;
		boolean block = true;
		boolean clicked = false;
		/**
		 * Holds only the latest animation, which is what clicked and freeResources cancel.
		 */
		AnimatorSet move;

		MediaPlayer sound;

		public Bubble(Context context, int incValue) {
			super(context);

			this.inc = incValue;
			// add to layout
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side, side);
			this.setLayoutParams(lp);
			this.setX(side * inc);
			topLayout.addView(this);
		}

		public void setup() {
			block = true;
			clicked = false;
			if (sound != null)
				sound.release();
			// The sound and the egg image are looked up by name from inc, so each column keeps its
			// own pair.
			sound = MediaPlayer.create(context, getResources().getIdentifier("memory_sound_" + inc, "raw", thisPackageName));
			this.setImageResource(resources.getIdentifier("surpriseeggs_egg_" + inc, "drawable", thisPackageName));

			ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
			scaleX.setDuration(1500);
			scaleX.setInterpolator(new BounceInterpolator());

			ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
			scaleY.setDuration(1500);
			scaleY.setInterpolator(new BounceInterpolator());

			// The bubble drops from one side above the top to y 0 in 750 ms while bouncing up to
			// full size over 1500 ms; the end listener fires after the longer of the two.
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", -side, 0);
			moveY.setDuration(750);

			move = new AnimatorSet();
			move.playTogether(scaleX, scaleY, moveY);
			move.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					block = false;
					standbyMove();
				}
			});
			move.start();
		}

		public void standbyMove() {
			// For example, after the seventh call currentSpeed wraps to 0 and the speeds are
			// reshuffled, so each pass uses all seven durations once.
			int duration = speeds[currentSpeed];
			currentSpeed++;
			if (currentSpeed == speeds.length) {
				currentSpeed = 0;
				mixPositions();
			}

			int rotateDir = 1;
			if (rand.nextBoolean())
				rotateDir = -1;

			// The bubble sinks to screenHeight - side, where its bottom edge meets the layout
			// bottom, while shrinking to nothing at the end.
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", this.getY(), screenHeight - side);
			moveY.setInterpolator(new DecelerateInterpolator(1.5f));
			moveY.setDuration(duration);

			ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
			scaleX.setDuration(duration);
			scaleX.setInterpolator(new AccelerateInterpolator(2.5f));

			ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);
			scaleY.setDuration(duration);
			scaleY.setInterpolator(new AccelerateInterpolator(2.5f));

			// The tilt is 0 to 24 degrees either way; a sixth of the duration played 4 times,
			// reversing each time, rocks for two thirds of the move, so a 30000 ms move rocks for
			// 20000 ms.
			ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", 0f, rand.nextInt(25) * rotateDir);
			rotate.setInterpolator(new AnticipateOvershootInterpolator());
			rotate.setDuration(duration / 6);
			rotate.setRepeatCount(3);
			rotate.setRepeatMode(ObjectAnimator.REVERSE);

			move = new AnimatorSet();
			move.playTogether(rotate, scaleX, scaleY, moveY);
			move.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// clicked cancels this set, and the cancel also ends here; the flag keeps
					// setup from running twice.
					if (!clicked)
						setup();
				}
			});
			move.start();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!block)
					clicked();
				break;
			}
			// Returning true for every event keeps the whole gesture on this view; only
			// ACTION_DOWN acts.
			return true;
		}

		public void clicked() {
			clicked = true;
			block = true;
			move.cancel();

			// The revealed object is the next one in the shuffled order, shared by all bubbles.
			this.setImageResource(resources.getIdentifier("surpriseeggs_object_" + objects[currentObject], "drawable", thisPackageName));
			currentObject++;
			if (currentObject == objects.length)
				currentObject = 0;

			if (sound != null)
				sound.start();

			// The bubble falls to screenHeight, past the bottom, spinning one full turn over 1500
			// ms, and its end listener restarts it from the top.
			ObjectAnimator moveY = ObjectAnimator.ofFloat(this, "y", this.getY(), screenHeight);
			moveY.setDuration(1500);

			ObjectAnimator rotate = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
			rotate.setInterpolator(new AccelerateInterpolator(0.75f));
			rotate.setDuration(1500);

			move = new AnimatorSet();
			move.playTogether(rotate, moveY);
			move.addListener(new AnimatorListenerAdapter() {
				// create new animation after moveY end
				@Override
				public void onAnimationEnd(Animator animation) {
					setup();
				}
			});
			move.start();
		}
	}
}
