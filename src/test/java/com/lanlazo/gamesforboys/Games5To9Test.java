/*
 * Drives games 5 to 9 through GameTestCase, opening game n with n + 1 unlocked. The tests tap
 * cars, lanes, lights, eggs and selectors and steer the highway car by touching the road. They
 * check block flags, drawable names, scores and which views are children of topLayout. Pause and
 * resume, or a leave of 45 s, must not bring a race or a round to a finish.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class Games5To9Test extends GameTestCase
{
	@Test
	public void carsOriginalPickedCarRacesAndTheTappedLaneWins()
	{
		FragmentGameCarsOriginal game = openGame(5, 6);
		FragmentGameCarsOriginal.Car early = game.cars[0];
		idle(500);
		float x = early.getX();
		// A car touched at 500 ms, while block holds, does not move within 1000 ms.
		touch(early, MotionEvent.ACTION_DOWN, 1, 1);
		idle(1000);
		assertEquals(x, early.getX(), 0);
		assertTrue(game.block);

		waitFor(() -> !game.block, 5000);
		touch(game.cars[4], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(4, game.clickedCar);
		idle(2100);
		assertSame(game.topLayout, game.lights.getParent());
		// Three touches on the lights step them to carsoriginal_lights_3 and set raceBlock, which
		// clears within 1300 ms.
		for(int i = 0; i < 3; i++) touch(game.lights, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("carsoriginal_lights_3", shown(game.lights));
		assertTrue(game.raceBlock);
		idle(1300);
		assertFalse(game.raceBlock);

		FragmentGameCarsOriginal.RacingCar lane = game.racingCars[1];
		// Twenty-five touches on lane 1 finish the race; the winner picture's name carries the
		// picked car 4 and lane 1.
		for(int i = 0; i < 25; i++) touch(lane, MotionEvent.ACTION_DOWN, 1, 1);
		idle(500);
		assertTrue(game.finished);
		assertEquals("carsoriginal_sc_4_1", shown(game.winnerPic));
		assertEquals("carsoriginal_sc_4_1", lane.carName);
		// A touch on the layout after the finish adds the firework; within 10 s the grid is back
		// and the winner picture removed.
		touch(game.topLayout, MotionEvent.ACTION_DOWN, 100, 100);
		assertSame(game.topLayout, game.firework.getParent());
		idle(10000);
		assertSame(game.topLayout, game.cars[0].getParent());
		assertNull(game.winnerPic.getParent());

		// Left during the next start: back on the grid, no race goes on to a winner.
		waitFor(() -> !game.block, 5000);
		touch(game.cars[2], MotionEvent.ACTION_DOWN, 1, 1);
		idle(2100);
		assertSame(game.topLayout, game.lights.getParent());
		controller.pause();
		controller.resume();
		// Ninety checks, 500 ms apart, cover 45 s in which neither the lights nor a winner picture
		// comes back.
		for(int t = 0; t < 45000; t += 500)
		{
			idle(500);
			assertNull(game.lights.getParent());
			assertNull(game.winnerPic.getParent());
		}
		assertSame(game.topLayout, game.cars[2].getParent());
		assertFalse(game.block);
	}

	@Test
	public void memoryNumbersPairVanishesAndWrongPairTurnsBack()
	{
		FragmentGameMemoryNumbers game = openGame(6, 7);
		playMemory(game.imageViews, "memory_numbers_");
	}

	@Test
	public void highwayPrizeScoresAndPoliceResets()
	{
		FragmentGameHighway game = openGame(7, 8);
		idle(100);
		// x 100000 puts both obstacles far off the road, so only the prize can be met.
		game.obstacle_car.setX(100000);
		game.obstacle_police.setX(100000);
		steerTo(game, game.prize);
		waitFor(() -> game.score == 1, 10000);
		idle(400);
		// One prize turns CounterArrow to 45 degrees and leaves the screen image hidden.
		assertEquals(45, game.CounterArrow.getRotation(), 0.1);
		assertEquals(View.INVISIBLE, game.screenImage.getVisibility());

		// The police car is placed at the screen's right edge, then the car is steered into its
		// lane.
		game.obstacle_police.setX(game.screenWidth);
		steerTo(game, game.obstacle_police);
		waitFor(() -> game.screenImage.getVisibility() == View.VISIBLE, 10000);
		assertEquals(0, game.score);
		assertEquals("highway_screen_stop", shown(game.screenImage));
		assertTrue(game.hitPoliceSound.isPlaying());
	}

	/** Touches the road where target's middle passes, a little right of the car's front. */
	private void steerTo(FragmentGameHighway game, ImageView target)
	{
		// x is the car's width plus 10 px; y is target's vertical middle in topLayout.
		touch(game.topLayout, MotionEvent.ACTION_DOWN, game.car.getWidth() + 10, target.getY() + target.getHeight() / 2);
	}

	@Test
	public void surpriseBubblesTappedEggTurnsIntoAToyAndAnEarlyTapIsIgnored()
	{
		FragmentGameSurpriseBubbles game = openGame(8, 9);
		FragmentGameSurpriseBubbles.Bubble last = game.bubbles[6];
		assertNull(last.move);
		touch(last, MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(last.clicked);

		FragmentGameSurpriseBubbles.Bubble egg = game.bubbles[0];
		waitFor(() -> !egg.block, 2000);
		touch(egg, MotionEvent.ACTION_DOWN, 1, 1);
		// A tapped egg shows a surpriseeggs_object_ drawable and plays; 1600 ms later it is an egg
		// again with clicked false.
		assertTrue(shown(egg).startsWith("surpriseeggs_object_"));
		assertTrue(egg.sound.isPlaying());
		idle(1600);
		assertEquals("surpriseeggs_egg_0", shown(egg));
		assertFalse(egg.clicked);

		leaveBubbles(() -> !egg.block);
	}

	@Test
	public void carsColoringSelectorsPickCarsAgainAfterTheShownOne()
	{
		FragmentGameCarsColoring game = openGame(9, 10);
		idle(100);
		int first = game.coloringImage.inc;
		game.selectors[(first + 1) % 8].performClick();
		assertEquals((first + 1) % 8, game.coloringImage.inc);
		idle(1100);

		// The selector of the car already shown keeps inc and sets selectorSound to
		// carscoloring_false.
		game.selectors[(first + 1) % 8].performClick();
		assertEquals((first + 1) % 8, game.coloringImage.inc);
		assertEquals(DataSource.toDataSource(RESOURCE + R.raw.carscoloring_false), shadowOf(game.selectorSound).getDataSource());
		game.selectors[(first + 2) % 8].performClick();
		assertEquals((first + 2) % 8, game.coloringImage.inc);
		assertSame(game.coloringImage, game.coloringLayout.getChildAt(0));
		// The picture's background is the _color drawable of the selected car, and the picture is
		// the layout's first child.
		assertEquals("carscoloring_car_" + (first + 2) % 8 + "_color", activity.getResources().getResourceEntryName(shadowOf(game.coloringImage.getBackground()).getCreatedFromResId()));

		idle(1100);
		// ACTION_DOWN on the picture is handled and sets touchBlock; the move and ACTION_UP clear
		// it.
		assertTrue(touch(game.coloringImage, MotionEvent.ACTION_DOWN, 10, 10));
		assertTrue(game.touchBlock);
		touch(game.coloringImage, MotionEvent.ACTION_MOVE, 60, 40);
		touch(game.coloringImage, MotionEvent.ACTION_UP, 60, 40);
		assertFalse(game.touchBlock);

		controller.pause();
		controller.resume();
		// After pause and resume, selector 3 shows carscoloring_car_3_color.
		assertEquals("carscoloring_car_3_color", shown(game.selectors[3]));
	}
}
