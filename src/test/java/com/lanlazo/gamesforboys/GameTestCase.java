package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens the app the way a phone does: MainActivity created, resumed and given window focus, home
 * shown, then buttons tapped. Sounds are known to the player, so MediaPlayer.create answers as on
 * a phone; only a missing raw resource (id 0) gives null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class GameTestCase
{
	static final String RESOURCE = "android.resource://com.lanlazo.gamesforboys/";
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void resetApp()
	{
		MainActivity.homeVisible = true;
		MainActivity.backVisible = false;
		MainActivity.backgroundSound = null;
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			if(source.equals(DataSource.toDataSource(RESOURCE + 0))) return null;
			for(int i = 0; i < 12; i++)
				for(String track : new String[] {"music_", "carsoriginal_sound_"})
				{
					int music = RuntimeEnvironment.getApplication().getResources().getIdentifier(track + i, "raw", "com.lanlazo.gamesforboys");
					// Looping tracks get a long length: a short loop floods the looper with events.
					if(source.equals(DataSource.toDataSource(RESOURCE + music))) return new ShadowMediaPlayer.MediaInfo(3600000, 0);
				}
			return new ShadowMediaPlayer.MediaInfo(400, 0);
		});
	}

	/** Starts the app and waits for home's entry. */
	FragmentHome startHome(int gamesOpen)
	{
		launch(gamesOpen);
		return waitForHome();
	}

	/** Creates, resumes and focuses MainActivity, with gamesOpen games unlocked (0 leaves GAMES_OPEN absent). */
	void launch(int gamesOpen)
	{
		if(gamesOpen > 0)
			RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("GAMES_OPEN", gamesOpen).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(20);
		controller.windowFocusChanged(true);
	}

	/** Waits until home is shown and its entry is over, so that taps count. */
	FragmentHome waitForHome()
	{
		waitFor(() -> current() instanceof FragmentHome && ((FragmentHome)current()).resInitialized, 1000);
		FragmentHome home = (FragmentHome)current();
		waitFor(() -> !home.touchBlock, 3000);
		return home;
	}

	/** Taps game id's button on home, as unlocked by gamesOpen, and waits for the game to replace home. */
	<T extends Fragment> T openGame(int id, int gamesOpen)
	{
		return tapGame(startHome(gamesOpen), id);
	}

	/** Taps game id's button on home and waits for the game to replace home. */
	<T extends Fragment> T tapGame(FragmentHome home, int id)
	{
		home.gamesButtons[id].performClick();
		waitFor(() -> !(current() instanceof FragmentHome), 2000);
		idle(100);
		@SuppressWarnings("unchecked")
		T game = (T)current();
		return game;
	}

	/** Leaves the app for awayMs and comes back, as with the home key or the screen off and on. */
	void leaveAndReturn(long awayMs)
	{
		controller.pause().stop();
		idle(awayMs);
		controller.restart().resume();
	}

	Fragment current()
	{
		return activity.getFragmentManager().findFragmentById(R.id.gameLayout);
	}

	int gamesOpen()
	{
		return activity.getPreferences(Context.MODE_PRIVATE).getInt("GAMES_OPEN", 1);
	}

	/** Lets ms of time pass in frames of 16 ms, so that animations play out. */
	void idle(long ms)
	{
		for(long t = 0; t < ms; t += 16)
			ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
	}

	/** Lets time pass until the condition holds, failing after maxMs. */
	void waitFor(BooleanSupplier condition, long maxMs)
	{
		for(long t = 0; !condition.getAsBoolean(); t += 16)
		{
			assertTrue("condition not met within " + maxMs + " ms", t < maxMs);
			idle(16);
		}
	}

	/** The name of the drawable resource that v shows, or null when it shows none. */
	String shown(ImageView v)
	{
		if(v.getDrawable() == null) return null;
		int id = Shadows.shadowOf(v.getDrawable()).getCreatedFromResId();
		return id <= 0 ? null : activity.getResources().getResourceEntryName(id);
	}

	/**
	 * Plays one of the five memory games on its dealt cards: a wrong pair turns back to the card
	 * back, then a matching pair, whose faces start with facePrefix, vanishes.
	 */
	void playMemory(ImageView[] cards, String facePrefix)
	{
		waitFor(() -> "memory_reverse".equals(shown(cards[11])), 1000);
		ImageView first = cards[0], wrong = null, match = null;
		for(ImageView card : cards)
			if(card != first && card.getTag().equals(first.getTag())) match = card;
			else if(card != first && wrong == null) wrong = card;

		first.performClick();
		idle(700);
		assertTrue(shown(first).startsWith(facePrefix));
		wrong.performClick();
		idle(700);
		assertTrue(shown(wrong).startsWith(facePrefix));
		assertNotEquals(shown(first), shown(wrong));
		idle(1000);
		assertEquals("memory_reverse", shown(first));
		assertEquals("memory_reverse", shown(wrong));

		first.performClick();
		idle(700);
		match.performClick();
		idle(700);
		assertEquals(shown(first), shown(match));
		idle(1000);
		assertNull(first.getDrawable());
		assertNull(match.getDrawable());
		assertFalse(match.hasOnClickListeners());
		assertEquals("memory_reverse", shown(wrong));

		// Paused while a wrong pair shows, then while one card is up: each resume deals anew, and
		// the wrong pair's turn-back, due after the resume, leaves the new deal alone.
		ImageView other = null;
		for(ImageView card : cards)
			if(card.hasOnClickListeners() && !card.getTag().equals(wrong.getTag())) other = card;
		wrong.performClick();
		idle(700);
		other.performClick();
		idle(700);
		controller.pause();
		controller.resume();
		idle(1000);
		cards[0].performClick();
		idle(700);
		controller.pause();
		controller.resume();
		for(ImageView card : cards)
			assertEquals("memory_reverse", shown(card));

		// All six pairs of the new deal are found before it is dealt again.
		for(int pair = 0; pair < 6; pair++)
		{
			ImageView a = null, b = null;
			for(ImageView card : cards)
				if(a == null && card.getDrawable() != null) a = card;
				else if(a != null && card != a && card.getTag().equals(a.getTag())) b = card;
			a.performClick();
			idle(700);
			b.performClick();
			idle(1700);
			if(pair < 5) assertNull(a.getDrawable());
		}
		for(ImageView card : cards)
			assertEquals("memory_reverse", shown(card));
	}

	/**
	 * Leaves a bubble game for a while, in which no player may be made, then returns; once ready
	 * holds and the bubbles have drifted on, each of the seven has one player left.
	 */
	void leaveBubbles(BooleanSupplier ready)
	{
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller.pause().stop();
		idle(45000);
		assertTrue(players.isEmpty());
		controller.restart().resume();
		waitFor(ready, 3000);
		idle(45000);
		assertEquals(7, players.stream().filter(player -> Shadows.shadowOf(player).getState() != ShadowMediaPlayer.State.END).count());
	}

	/** Picks v up at its corner and moves it so that its corner lies at (x, y) of its parent. */
	void drag(View v, float x, float y)
	{
		touch(v, MotionEvent.ACTION_DOWN, 0, 0);
		touch(v, MotionEvent.ACTION_MOVE, x - v.getX(), y - v.getY());
	}

	/** Drags a jigsaw piece onto its outline; the next move snaps it in. */
	void placePiece(View piece, View outline)
	{
		drag(piece, outline.getX(), outline.getY());
		touch(piece, MotionEvent.ACTION_MOVE, 0, 0);
		idle(300);
	}

	/** Sends one touch event of the given action to v, at (x, y) in v's own coordinates. */
	boolean touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean handled = v.dispatchTouchEvent(event);
		event.recycle();
		return handled;
	}
}
