package com.lanlazo.gamesforboys;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a phone does, under Robolectric: MainActivity created, resumed and focused,
 * then the main looper runs until home is up. Prints what is on screen and saves a picture of it
 * to target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		controller.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		Fragment shown = activity.getFragmentManager().findFragmentById(R.id.gameLayout);
		System.out.println("On screen: " + shown.getClass().getSimpleName());
		if(shown instanceof FragmentHome)
			System.out.println("Open game buttons: " + ((FragmentHome)shown).openCount + " of 20");
		View screen = activity.findViewById(R.id.mainLayout);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png");
	}
}
