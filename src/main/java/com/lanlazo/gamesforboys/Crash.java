package com.lanlazo.gamesforboys;

import android.app.Activity;
import android.util.Log;

/**
 * Installed by MainActivity as the default handler for uncaught exceptions: it logs the exception
 * with the activity it happened in, then hands it on to the handler that was default before, so
 * the process still ends as it would without it.
 */
public class Crash implements Thread.UncaughtExceptionHandler
{
	
	private static final String LOG_TAG = "DevLog";
	
	Activity activity;
	Thread.UncaughtExceptionHandler previousHandler;
	
	public Crash(Activity activity)
	{
		this.activity = activity;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(LOG_TAG, "Uncaught exception in " + activity.getClass().getSimpleName(), ex);
		if(previousHandler != null) previousHandler.uncaughtException(thread, ex);
	}
}
