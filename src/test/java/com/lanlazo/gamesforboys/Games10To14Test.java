/*
 * Drives games 10 to 14 through the helpers of GameTestCase: each opens game n with n + 1
 * unlocked, lets the entry pass, then drags cars, pieces or objects with drag and touch. The tests
 * check snapping, returns to the start, level and picture changes, and players ending across a
 * leave and return. One test fixes the picture order and the Random to get a nine-piece picture
 * followed by a four-piece one.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class Games10To14Test extends GameTestCase
{
	@Test
	public void memoryLettersPairVanishesAndWrongPairTurnsBack()
	{
		FragmentGameMemoryLetters game = openGame(10, 11);
		playMemory(game.imageViews, "memory_letters_");
	}

	@Test
	public void terrainRaceObstacleSendsTheCarBackAndTheGarageBringsTheNextLevel()
	{
		FragmentGameTerrainRace game = openGame(11, 12);
		idle(100);
		FragmentGameTerrainRace.Car car = game.car;
		FragmentGameTerrainRace.Obstacle obstacle = game.obstacles[0];
		float startX = car.getX(), startY = car.getY();
		// The car's top is set so that its bottom lies 20 px below the obstacle's, 20 px in from
		// its left edge, so the two boxes overlap.
		drag(car, obstacle.getX() + 20, obstacle.getY() + obstacle.getHeight() - car.getHeight() + 20);
		// A second move with no offset follows the drag; after it isReturning must hold and the
		// hit sound play.
		touch(car, MotionEvent.ACTION_MOVE, 0, 0);
		assertTrue(game.isReturning);
		assertTrue(game.hitObstacleSound.isPlaying());
		idle(400);
		// Within 400 ms the car is back exactly at its start.
		assertEquals(startX, car.getX(), 0);
		assertEquals(startY, car.getY(), 0);
		// ACTION_UP ends the gesture, so the next drag starts with a fresh ACTION_DOWN.
		touch(car, MotionEvent.ACTION_UP, 0, 0);

		// The car's box is bigger than an obstacle's: centred on one, it covers it whole.
		drag(car, obstacle.getX() + (obstacle.getWidth() - car.getWidth()) / 2, obstacle.getY() + (obstacle.getHeight() - car.getHeight()) / 2);
		touch(car, MotionEvent.ACTION_MOVE, 0, 0);
		assertTrue(game.isReturning);
		idle(400);
		touch(car, MotionEvent.ACTION_UP, 0, 0);

		// The garage is as big as the car and level with it: driving straight across gets there.
		drag(car, game.home.getX() - car.getWidth() / 2, car.getY());
		// Reaching the garage adds the result image to topLayout showing terrainrace_winning.
		assertSame(game.topLayout, game.resultImage.getParent());
		assertEquals("terrainrace_winning", shown(game.resultImage));
		touch(car, MotionEvent.ACTION_UP, 0, 0);
		idle(1600);
		// 1600 ms after letting go, level 1 is set up: the car is back in topLayout and the result
		// image is removed.
		assertEquals(1, game.currentLevel);
		assertSame(game.topLayout, car.getParent());
		assertNull(game.resultImage.getParent());
	}

	@Test
	public void carsMatch2RightDropFillsThePictureAndWrongDropReturns()
	{
		FragmentGameCarsMatch2 game = openGame(12, 13);
		waitFor(() -> !game.touchBlock, 3000);
		// (correctTarget + 1) % 4 is never the right target of the four.
		ImageView wrong = game.targets[(game.correctTarget + 1) % 4];
		drag(game.objectt, wrong.getX() + 10, wrong.getY() + 10);
		touch(game.objectt, MotionEvent.ACTION_UP, 0, 0);
		idle(300);
		assertEquals(game.startX, game.objectt.getX(), 0);
		assertEquals(game.startY, game.objectt.getY(), 0);
		assertFalse(game.touchBlock);

		ImageView right = game.targets[game.correctTarget];
		// Centres objectt on the right target: the target's x plus half of targetW, minus half of
		// objectt's width, and the same for y.
		drag(game.objectt, right.getX() + game.targetW / 2 - game.objectt.getWidth() / 2, right.getY() + game.targetH / 2 - game.objectt.getHeight() / 2);
		touch(game.objectt, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(game.fullImgSrc, shown(right));
		assertTrue(game.fullImgSrc.endsWith("_full"));
		waitFor(() -> !game.touchBlock, 3000);
		assertEquals(View.VISIBLE, game.fullImg.getVisibility());
		assertEquals(game.fullImgSrc, shown(game.fullImg));
		// A tap on the full picture hides it within 1600 ms, and objectt shows a new _object
		// drawable.
		game.fullImg.performClick();
		idle(1600);
		assertEquals(View.INVISIBLE, game.fullImg.getVisibility());
		assertTrue(shown(game.objectt).endsWith("_object"));
		waitFor(() -> !game.touchBlock, 3000);

		controller.pause();
		controller.resume();
		idle(2400);
		// After pause and resume, 2400 ms leave objectt fully opaque in view and image alpha and
		// touches unblocked.
		assertFalse(game.touchBlock);
		assertEquals(1f, game.objectt.getAlpha(), 0.01f);
		assertEquals(255, game.objectt.getImageAlpha());
	}

	@Test
	public void jigsawCarsPlacedPiecesBringTheNextPictureAlsoAfterLeaving()
	{
		FragmentGameJigsawCars game = openGame(13, 14);
		idle(100);
		placePiece(game.puzzles[0], game.outlines[0]);
		// One placed piece makes finalized 1.
		assertEquals(1, game.finalized);

		MediaPlayer applause = game.applauseSound;
		leaveAndReturn(100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(applause).getState());
		idle(100);
		// Back from the stop, finalized reads 0 and the applause player held before it has ended.
		assertEquals(0, game.finalized);
		ImageView stray = game.puzzles[0];
		float startX = stray.getX(), startY = stray.getY();
		// The top centre of the screen is taken as off every outline, so the piece returns to its
		// start.
		drag(stray, game.screenWidth / 2, 0);
		touch(stray, MotionEvent.ACTION_UP, 0, 0);
		idle(300);
		assertEquals(startX, stray.getX(), 0);
		assertEquals(startY, stray.getY(), 0);

		// A piece let go as soon as its centre is in the outline snaps in too.
		drag(game.puzzles[0], game.outlines[0].getX(), game.outlines[0].getY());
		touch(game.puzzles[0], MotionEvent.ACTION_UP, 0, 0);
		idle(300);
		assertEquals(game.outlines[0].getX(), game.puzzles[0].getX(), 0);
		assertEquals(10, game.inMove);

		applause = game.applauseSound;
		// Piece 0 is already in, so the loop starts at 1; puzzleSetsInc stays 0 until the last
		// piece of limit.
		for(int i = 1; i < game.limit; i++)
		{
			assertEquals(0, game.puzzleSetsInc);
			placePiece(game.puzzles[i], game.outlines[i]);
		}
		assertEquals(1, game.puzzleSetsInc);
		// The applause held before the last piece is at END once the picture completes; 1100 ms
		// later the next set shows.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(applause).getState());
		idle(1100);
		assertEquals("jigsaw_" + game.puzzleSets[1] + "_0", shown(game.puzzles[0]));
	}

	@Test
	public void jigsawCarsPiecesParkOnTheirLevelsSpotsAfterABiggerPuzzle()
	{
		FragmentGameJigsawCars game = openGame(13, 14);
		idle(100);
		// A nine-piece picture comes next, then a four-piece one.
		game.puzzleSets[1] = 8;
		game.puzzleSets[2] = 0;
		// A seeded Random makes each draw the game takes from rand the same on every run.
		game.rand = new Random(3);
		// Round 0 completes the first picture and round 1 the nine-piece one, leaving set 0 with
		// limit 4.
		for(int round = 0; round < 2; round++)
		{
			for(int i = 0; i < game.limit; i++) placePiece(game.puzzles[i], game.outlines[i]);
			idle(1100);
		}
		assertEquals(4, game.limit);
		List<Float> spots = new ArrayList<>();
		for(int i = 0; i < 4; i++) spots.add((float)game.puzzlePositionsX[i]);
		// Each of the four pieces must sit at one of the first four puzzlePositionsX, none at a
		// spot left from the nine-piece layout.
		for(int i = 0; i < 4; i++)
			assertTrue(spots.contains(game.puzzles[i].getX()));
	}

	@Test
	public void memoryToysPairVanishesAndWrongPairTurnsBack()
	{
		FragmentGameMemoryToys game = openGame(14, 15);
		playMemory(game.imageViews, "surpriseeggs_object_");
	}
}
