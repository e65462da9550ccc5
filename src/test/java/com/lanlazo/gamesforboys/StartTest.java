/*
 * Checks a first start: the home screen shows with only game zero open among twenty and the ad
 * strip visible, and the strip is gone once Robolectric's connectivity shadow reports no active
 * network.
 */
package com.lanlazo.gamesforboys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends GameTestCase
{
	@Test
	public void freshInstallShowsHomeWithGameZeroOpenAndTheAdStrip()
	{
		FragmentHome home = startHome(0);
		assertTrue(home.openGames[0]);
		// Games 1 to 19 must all start closed.
		for(int i = 1; i < 20; i++) assertFalse(home.openGames[i]);
		assertEquals(1, home.openCount);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adsLayout).getVisibility());
		assertTrue(activity.hasInternet);
	}

	@Test
	public void offlineStartHidesTheAdStrip()
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before startHome so the activity starts with no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		startHome(0);
		assertEquals(View.GONE, activity.findViewById(R.id.adsLayout).getVisibility());
	}
}
