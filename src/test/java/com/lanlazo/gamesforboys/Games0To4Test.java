/*
 * Drives games 0 to 4 through the helpers of GameTestCase, opening game n with n + 1 games
 * unlocked so that its button is open. Each test waits out the entry, then touches or drags the
 * game's views and checks drawable names, positions, flags and players. Most tests then leave and
 * return through the activity controller. They hold a player taken before leaving and expect it at
 * END afterwards, and they expect the game state the asserts name to be kept or rebuilt.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Games0To4Test extends GameTestCase
{
	@Test
	public void planesTouchedPlaneFliesOffAndCloudsAreSeen()
	{
		FragmentGamePlanes game = openGame(0, 1);
		FragmentGamePlanes.Plane plane = game.plane;
		// Touches count only once block has cleared; each cloud is then expected fully shown by
		// both view alpha and image alpha.
		waitFor(() -> !plane.block, 1000);
		for(FragmentGamePlanes.Cloud cloud : game.clouds)
		{
			waitFor(() -> !cloud.block, 2500);
			assertEquals(1f, cloud.getAlpha(), 0.01f);
			assertEquals(255, cloud.getImageAlpha());
		}

		float startX = plane.getX();
		// A touch at (1, 1) lies inside the plane, so it starts the flight: block goes up and the
		// plane's player plays.
		touch(plane, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(plane.block);
		MediaPlayer sound = plane.sound;
		assertTrue(sound.isPlaying());
		idle(1000);
		assertTrue(plane.getX() > startX);
		// A second touch while block holds must leave the same MediaPlayer object in place.
		touch(plane, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(sound, plane.sound);
		waitFor(() -> !plane.block, 6000);

		// Back from a stop, the balloon bobs with one animator only.
		ObjectAnimator bobbing = game.balloon.initial;
		leaveAndReturn(100);
		// The animator held from before the stop has ended, and balloon.initial now names one that
		// runs.
		assertFalse(bobbing.isRunning());
		assertTrue(game.balloon.initial.isRunning());
	}

	@Test
	public void carsMatchPartOnItsCarCompletesItAndElsewhereGoesBack()
	{
		FragmentGameCarsMatch game = openGame(1, 2);
		idle(1600);
		FragmentGameCarsMatch.Part part = game.parts[0];
		int car = part.current;
		// The part's corner lands 10 px inside car 0, so the drop is taken on the move itself,
		// with no ACTION_UP; part.current is the number in the car's drawable name.
		drag(part, game.cars[0].getX() + 10, game.cars[0].getY() + 10);
		assertEquals("carpuzzle_car_" + car + "_part", shown(game.cars[0]));
		assertNull(part.getParent());
		idle(2100);
		// After 2100 ms, car 0 sits half a screen width left of 0, within 1 px.
		assertEquals(-game.screenWidth / 2, game.cars[0].getX(), 1);

		// Part 1 belongs to the car beside car 0 in the other column; car 2 is under car 0.
		FragmentGameCarsMatch.Part other = game.parts[1];
		drag(other, game.cars[2].getX() + 10, game.cars[2].getY() + 10);
		touch(other, MotionEvent.ACTION_UP, 0, 0);
		// Dropped on a car it does not fit, the part is back at startX and y 0, and finalized
		// still counts one car.
		assertEquals(other.startX, other.getX(), 0);
		assertEquals(0, other.getY(), 0);
		assertEquals("carpuzzle_car_" + other.current + "_body", shown(game.cars[1]));
		assertEquals(1, game.finalized);
	}

	@Test
	public void memoryCarsPairVanishesAndWrongPairTurnsBack()
	{
		FragmentGameMemoryCars game = openGame(2, 3);
		playMemory(game.imageViews, "memory_picture_");
	}

	@Test
	public void tapTheMoleChocolateShowsAToyAndOtherCellsDoNothing()
	{
		FragmentGameTapTheMole game = openGame(3, 4);
		idle(100);
		ImageView chocolate = game.clickableObjects[game.correct];
		assertEquals("surpriseeggs_chocolate", shown(chocolate));
		// (correct + 1) % 40 is always another cell; with correct at 39 it wraps to 0.
		ImageView other = game.clickableObjects[(game.correct + 1) % 40];
		String egg = shown(other);
		// false from performClick means the egg cell has no click listener.
		assertFalse(other.performClick());
		assertEquals(egg, shown(other));
		// The timer reads 2500 before the hit and 2400 after it.
		assertEquals(2500, game.timer);

		chocolate.performClick();
		assertTrue(shown(chocolate).startsWith("surpriseeggs_object_"));
		assertEquals(2400, game.timer);
		assertTrue(game.soundEffectCorrect.isPlaying());

		// No round runs while the app is left; on return one round follows another.
		int object = game.currentObject;
		leaveAndReturn(5000);
		// A 5000 ms absence against a 2400 ms round advances currentObject by exactly one; one
		// more timer plus 50 ms brings the next.
		assertEquals((object + 1) % 40, game.currentObject);
		idle(game.timer + 50);
		assertEquals((object + 2) % 40, game.currentObject);
	}

	@Test
	public void jigsawTrainsPlacedPiecesBringTheNextPictureAndAStrayPieceReturns()
	{
		FragmentGameJigsawTrains game = openGame(4, 5);
		idle(100);
		int set = game.puzzleSets[0];
		ImageView stray = game.puzzles[0];
		float startX = stray.getX(), startY = stray.getY();
		// Two piece sides left of the screen centre is used as a spot off piece 0's outline.
		drag(stray, game.screenWidth / 2 - game.puzzleSide * 2, game.screenHeight / 2);
		touch(stray, MotionEvent.ACTION_UP, 0, 0);
		idle(300);
		assertEquals(startX, stray.getX(), 0);
		assertEquals(startY, stray.getY(), 0);
		assertEquals(10, game.inMove);

		for(int i = 0; i < 4; i++)
		{
			placePiece(game.puzzles[i], game.outlines[i]);
			assertEquals(game.outlines[i].getX(), game.puzzles[i].getX(), 0);
		}
		// Four placed pieces complete the picture, so the set index moves from 0 to 1.
		assertEquals(1, game.puzzleSetsInc);
		idle(2600);
		assertEquals("jigsaw_trains_" + game.puzzleSets[1] + "_0", shown(game.puzzles[0]));
		assertNotEquals(set, game.puzzleSets[1]);
		assertEquals(0, game.finalized);

		MediaPlayer sound = game.correctPlaceSound;
		placePiece(game.puzzles[0], game.outlines[0]);
		leaveAndReturn(100);
		// The sound held from before leaving has ended, and the picture shown stays that of set
		// puzzleSets[1].
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertEquals("jigsaw_trains_" + game.puzzleSets[1] + "_0", shown(game.puzzles[0]));
		assertEquals(0, game.finalized);

		// Left during the applause after the last picture: home is there on return.
		game.puzzleSetsInc = game.puzzleSets.length - 1;
		for(int i = 0; i < 4; i++) placePiece(game.puzzles[i], game.outlines[i]);
		// saveInstanceState with an empty Bundle follows the stop as on a phone, while the
		// applause's 2600 ms run out.
		controller.pause().stop().saveInstanceState(new Bundle());
		idle(2600);
		controller.restart().resume();
		idle(100);
		assertTrue(current() instanceof FragmentHome);
	}
}
