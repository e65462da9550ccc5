package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import org.junit.Test;

public class Games0To4Test extends GameTestCase
{
	@Test
	public void planesTouchedPlaneFliesOffAndCloudsAreSeen()
	{
		FragmentGamePlanes game = openGame(0, 1);
		FragmentGamePlanes.Plane plane = game.plane;
		waitFor(() -> !plane.block, 1000);
		for(FragmentGamePlanes.Cloud cloud : game.clouds)
		{
			waitFor(() -> !cloud.block, 2500);
			assertEquals(1f, cloud.getAlpha(), 0.01f);
			assertEquals(255, cloud.getImageAlpha());
		}

		float startX = plane.getX();
		touch(plane, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(plane.block);
		MediaPlayer sound = plane.sound;
		assertTrue(sound.isPlaying());
		idle(1000);
		assertTrue(plane.getX() > startX);
		touch(plane, MotionEvent.ACTION_DOWN, 1, 1);
		assertSame(sound, plane.sound);
		waitFor(() -> !plane.block, 6000);
	}
}
