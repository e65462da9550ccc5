/*
 * Drives games 15 to 19 through GameTestCase, opening game n with n + 1 unlocked. The tests touch
 * quiz answers and arrows, sound-board keys, mosaic tiles and bubbles, then check drawable names,
 * colours, tags and player states. A create listener on ShadowMediaPlayer records each player the
 * game makes, so a test can find one by its data source.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Games15To19Test extends GameTestCase
{
	@Test
	public void carQuizRightAnswerMovesOnWrongOneStaysAndArrowsStep()
	{
		FragmentGameCarQuiz game = openGame(15, 16);
		waitFor(() -> !game.touchBlock, 1000);
		int question = game.currentQuestion;
		// (correctAnswer + 1) % 3 is always one of the two wrong answers.
		int wrong = (game.correctAnswer + 1) % 3;
		touch(game.quizAnswers[wrong], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("carquiz_lamp_red", shown(game.answerLamp));
		assertTrue(shown(game.quizAnswers[wrong]).endsWith("_down"));
		// After 1100 ms a wrong answer leaves the question unchanged and the lamp back to orange.
		idle(1100);
		assertEquals(question, game.currentQuestion);
		assertEquals("carquiz_lamp_orange", shown(game.answerLamp));

		int right = game.correctAnswer;
		touch(game.quizAnswers[right], MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals("carquiz_lamp_green", shown(game.answerLamp));
		assertEquals("carquiz_answer_" + game.questions[question] + "_down", shown(game.quizAnswers[right]));
		idle(1100);
		// Questions wrap at ten: from 9 the right answer leads to 0.
		assertEquals((question + 1) % 10, game.currentQuestion);
		assertEquals("carquiz_question_" + game.questions[game.currentQuestion], shown(game.quizQuestion));
		assertEquals("carquiz_answer_" + game.questions[game.currentQuestion] + "_up", shown(game.quizAnswers[game.correctAnswer]));

		// Setting question 9 directly lets the arrows test the wrap both ways: next gives 0,
		// previous gives 9.
		game.currentQuestion = 9;
		idle(600);
		touch(game.buttonNext, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(0, game.currentQuestion);
		idle(600);
		touch(game.buttonPrevious, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(9, game.currentQuestion);
		// The controls row is a tenth of the question image's width, for example 50 px for a 500
		// px wide image.
		assertEquals(game.quizQuestion.getWidth() / 10, game.controlsLayout.getLayoutParams().height);
	}

	@Test
	public void memoryCars2PairVanishesAndWrongPairTurnsBack()
	{
		FragmentGameMemoryCars2 game = openGame(16, 17);
		playMemory(game.imageViews, "surpriseeggs_object_2");
	}

	@Test
	public void soundBoardKeyPlaysItsOwnSoundOnceAtATime()
	{
		List<MediaPlayer> players = new ArrayList<>();
		// The listener is set before the game opens, so each player it creates is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		FragmentGameSoundBoardMusic game = openGame(17, 18);
		idle(100);
		ImageView key = game.keys[3];
		String name = shown(key);
		MediaPlayer sound = null;
		// The key's player is the one whose source is the raw resource named like the key's
		// drawable.
		for(MediaPlayer player : players)
			if(DataSource.toDataSource(RESOURCE + activity.getResources().getIdentifier(name, "raw", activity.getPackageName())).equals(shadowOf(player).getDataSource()))
				sound = player;

		key.performClick();
		assertTrue(sound.isPlaying());
		idle(200);
		int position = sound.getCurrentPosition();
		assertTrue(position >= 150);
		// A click while playing must not rewind: the position may only grow.
		key.performClick();
		assertTrue(sound.getCurrentPosition() >= position);
		// 500 ms in all exceed the 400 ms length resetApp gives short sounds, so the sound has
		// stopped.
		idle(300);
		assertFalse(sound.isPlaying());
	}

	@Test
	public void colorMosaicTilePaintsTheColoursInTurnThenWhite()
	{
		FragmentGameColorMosaic game = openGame(18, 19);
		View tile = game.topLayout.getChildAt(0);
		assertEquals(0xffffffff, ((ColorDrawable)tile.getBackground()).getColor());
		// Seven clicks step the tile through colors[0] to colors[6], each playing sounds[i] and
		// leaving alpha at 1 after 300 ms.
		for(int i = 0; i < 7; i++)
		{
			tile.performClick();
			assertEquals(game.colors[i], ((ColorDrawable)tile.getBackground()).getColor());
			assertTrue(game.sounds[i].isPlaying());
			idle(300);
			assertEquals(1f, tile.getAlpha(), 0);
		}
		// The eighth click turns the tile white with tag 0, and the ninth starts again at
		// colors[0].
		tile.performClick();
		assertEquals(0xffffffff, ((ColorDrawable)tile.getBackground()).getColor());
		assertEquals(0, tile.getTag());
		tile.performClick();
		assertEquals(game.colors[0], ((ColorDrawable)tile.getBackground()).getColor());

		MediaPlayer sound = game.sounds[1];
		leaveAndReturn(100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		// After the return the held sounds[1] is at END, and the next click plays the sounds[1]
		// now in the game.
		tile.performClick();
		assertTrue(game.sounds[1].isPlaying());
	}

	@Test
	public void bubblesMusicPoppedBubbleFallsAndReturnsAndAnEarlyTouchIsIgnored()
	{
		FragmentGameBubblesMusic game = openGame(19, 20);
		// Opening game 19 with 20 unlocked raises GAMES_OPEN to 21.
		assertEquals(21, gamesOpen());
		FragmentGameBubblesMusic.Bubble last = game.bubbles[6];
		// bubbles[6] has no move animator yet, so a touch on it leaves clicked false.
		assertNull(last.move);
		touch(last, MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(last.clicked);

		FragmentGameBubblesMusic.Bubble bubble = game.bubbles[0];
		waitFor(() -> !bubble.block, 2000);
		touch(bubble, MotionEvent.ACTION_DOWN, 1, 1);
		assertNull(bubble.getDrawable());
		assertTrue(bubble.sound.isPlaying());
		idle(700);
		// Popped, the bubble loses its drawable and falls below y 0; by 1600 ms it shows its
		// bubble image again.
		assertTrue(bubble.getY() > 0);
		idle(900);
		assertEquals("musicbubbles_bubble_0", shown(bubble));
		assertFalse(bubble.clicked);

		leaveBubbles(() -> !bubble.block);
	}
}
