/*
 * Checks home and the gifts screen through GameTestCase: which buttons open games, how playing
 * unlocks the next one, and where the back key leads. The back key is sent straight to
 * MainActivity.onKeyDown. The gift test reads the intents the activity started from Robolectric's
 * shadow and, with activity checking on, expects nothing to start.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;

public class HomeTest extends GameTestCase
{
	@Test
	public void openButtonOpensItsGameAndClosedButtonOnlySounds()
	{
		// With three games open, buttons 0 to 2 are open and button 3 only plays the closed-game
		// sound.
		FragmentHome home = startHome(3);
		home.gamesButtons[3].performClick();
		assertTrue(home.soundClosedGameButtonClicked.isPlaying());
		idle(2000);
		assertSame(home, current());
		assertTrue(MainActivity.homeVisible);

		// The screen turned off and on again: home takes taps as before.
		leaveAndReturn(100);
		// Button 2 shows the open drawable and opens its game, after which homeVisible is false.
		assertEquals("home_gamebutton_2", shown(home.gamesButtons[2]));
		home.gamesButtons[2].performClick();
		waitFor(() -> !(current() instanceof FragmentHome), 2000);
		assertTrue(current() instanceof FragmentGameMemoryCars);
		assertFalse(MainActivity.homeVisible);
	}

	@Test
	public void playingAGameUnlocksTheNextOne()
	{
		// 0 leaves GAMES_OPEN absent, which gamesOpen() reads as 1, so only game 0 is open.
		FragmentHome home = startHome(0);
		assertFalse(home.openGames[1]);
		tapGame(home, 0);
		assertEquals(2, gamesOpen());
		// 1500 ms pass before the back key, as in the other back-key tests.
		idle(1500);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home = waitForHome();
		assertTrue(home.openGames[1]);
		assertFalse(home.openGames[2]);
		tapGame(home, 1);
		assertTrue(current() instanceof FragmentGameCarsMatch);
	}

	@Test
	public void backKeyLeadsFromGameToHomeToGiftsToTheEnd()
	{
		launch(1);
		// A back key during home's entry is handled and home stays, with backVisible false.
		assertTrue(back());
		idle(100);
		assertTrue(current() instanceof FragmentHome);
		assertFalse(MainActivity.backVisible);

		tapGame(waitForHome(), 0);
		assertTrue(back());
		waitForHome();
		// 1500 ms on home let the next back lead to the gifts screen.
		idle(1500);
		assertTrue(back());
		idle(100);
		assertTrue(current() instanceof FragmentGifts);
		// The first back on gifts is handled but does not finish; 1500 ms later a second one does.
		assertTrue(back());
		assertFalse(activity.isFinishing());
		idle(1500);
		assertTrue(back());
		assertTrue(activity.isFinishing());
	}

	private boolean back()
	{
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void giftUnwrapsOnceAndATapOpensItsApp()
	{
		startHome(1);
		idle(1500);
		back();
		idle(100);
		FragmentGifts gifts = (FragmentGifts)current();
		ImageView gift = gifts.elements[0];
		// The first touch unwraps: the tag becomes packages[0], packageInc 1, and the drawable
		// gift_ plus that name.
		touch(gift, MotionEvent.ACTION_DOWN, 1, 1);
		String name = gift.getTag().toString();
		assertEquals(gifts.packages[0], name);
		assertEquals(1, gifts.packageInc);
		int drawable = shadowOf(gift.getDrawable()).getCreatedFromResId();
		assertEquals(activity.getResources().getIdentifier("gift_" + name, "drawable", activity.getPackageName()), drawable);

		// A second touch on an unwrapped gift changes neither tag nor packageInc.
		touch(gift, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(name, gift.getTag());
		assertEquals(1, gifts.packageInc);

		for(ImageView other : gifts.elements) touch(other, MotionEvent.ACTION_DOWN, 1, 1);
		for(ImageView unwrapped : gifts.elements)
		{
			unwrapped.performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			// This app is installed and opens itself; the others are offered in the store.
			if(unwrapped.getTag().equals("gamesforboys"))
				assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			else
				assertEquals("market://details?id=com.lanlazo." + unwrapped.getTag(), started.getDataString());
		}

		// On a device without a store app, a gift for an app not installed opens nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		// The gift chosen is element 0 unless that one is this app, then element 1.
		ImageView notInstalled = gifts.elements[gifts.elements[0].getTag().equals("gamesforboys") ? 1 : 0];
		notInstalled.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertSame(gifts, current());
	}
}
