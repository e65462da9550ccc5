/*
 * Shows a grid of twenty wrapped gifts on a red background. Touching a gift reveals an image for
 * the next name in a shuffled list of app package suffixes and turns that gift into a button. A
 * click on it opens the app if it is installed, or otherwise its store page. initialize runs once
 * after layout, shuffles the names and the gift images, and builds the grid. packageInc moves
 * along the shuffled names, one per revealed gift.
 */
package com.lanlazo.gamesforboys;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class FragmentGifts extends Fragment {

	private static final String LOG_TAG = "DevLog";

	Context context;
	Resources resources;
	RelativeLayout topLayout;

	//Views
	ImageView[] elements = new ImageView[20];

	//Variables
	boolean resInitialized = false;
	boolean firstRun = true;
	boolean touchBlock = false;
	int screenHeight, screenWidth;
	int elementSide;
	String thisPackageName;
	Random rand;
	
	int[] giftIncs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
	String[] packages = {"surpriseeggsgame",
			"gamesforgirls",
			"gamesforboys",
			"toddlercargames",
			"toddlerdrawingandcoloring",
			"toddlercars",
			"olaoloplayer",
			"freegamesforkids",
			"toddlercarpuzzle",
			"toddleranimalsounds",
			"fruitconnect",
			"drawingcoloring",
			"toddlermusicgame",
			"abcanimalsmemory",
			"animalsoundsandpictures",
			"carsoundsandpictures",
			"findtheway",
			"matchshapes",
			"trafficlights",
			"christmasadventure"};
	int packageInc = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.empty_layout, container, false);

		topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);
		topLayout.post(new Runnable() {
			public void run() {
				initialize();
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		if (!firstRun) {
			initResources();
		}
		firstRun = false;
	}

	public void onPause() {
		super.onPause();
		if (resInitialized) {
			freeResources();
		}
	}

	public void initResources() {
		resInitialized = true;
		
		setup();
	}

	public void freeResources() {
		resInitialized = false;
	}

	public void initialize() {
		rand = new Random();
		context = getActivity();
		resources = getResources();
		thisPackageName = context.getPackageName();

		topLayout.setBackgroundColor(0xFFA32C28);
		
		screenHeight = topLayout.getHeight();
		screenWidth = topLayout.getWidth();
		// Twenty gifts in rows of five make four rows, so a quarter of the height fills the screen
		// vertically.
		elementSide = screenHeight / 4;
		
		mixArray();

		//Setup elements
		View.OnTouchListener giftTouchListener = new View.OnTouchListener(){
			       
		    @Override
		    public boolean onTouch(View v, MotionEvent event){
		        if(!touchBlock){
		        	switch (event.getActionMasked()){
	                case MotionEvent.ACTION_DOWN:
	                	((ImageView)v).setImageResource(resources.getIdentifier("gift_" + packages[packageInc], "drawable", thisPackageName));
	                	v.setTag(packages[packageInc]);
	                	
	                	// Removing the touch listener lets each gift reveal only once, so twenty
	                	// gifts use at most the twenty names.
	                	v.setOnTouchListener(null);
	                	v.setOnClickListener(new View.OnClickListener(){
	        			    public void onClick(View v) 
	        			    {	
	        			    	// The tag suffix is joined to the shared package prefix to form
	        			    	// the full package name.
	        			    	String currentPackageName = "com.lanlazo." + v.getTag().toString();
	        			    	if(isAppInstalled(currentPackageName))
	        			    	{
	        			    		PackageManager pm = context.getPackageManager();
	        			    		Intent intent = pm.getLaunchIntentForPackage(currentPackageName);
	        			    		startActivity(intent);
	        			    	}
	        			    	else
	        			    	{
	        			    		Intent i = new Intent(Intent.ACTION_VIEW);
	        			    		// A market URI opens the app's page in the device's store app.
	        			    		i.setData(Uri.parse("market://details?id=" + currentPackageName));
	        			    		try {
	        			    			startActivity(i);
	        			    		} catch (ActivityNotFoundException e) {
	        			    			// No store app on the device: there is nothing to show the page.
	        			    		}
	        			    	}
	        			    }
	        			});
	                	
	                	packageInc++;

	                break;
	                default:
	                break;
		        	}
		        }
		        return true;
		    }
		};
        
        //Setup elements
        mixIncs();
        int row = 0;
        int col = 0;
        // Centers the five columns. Example: a 1280x720 layout gives side 180 and an offset of
        // (1280 - 900) / 2 = 190.
        int offsetX = (screenWidth - elementSide * 5) / 2;
		// One LayoutParams object sizes every gift; each position comes from setX and setY.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(elementSide, elementSide);
		for(int i = 0; i < elements.length; i++)
		{
			elements[i] = new ImageView(context);
			elements[i].setLayoutParams(lp);
			elements[i].setX(elementSide * col + offsetX);
			elements[i].setY(elementSide * row);
			// The covers are drawables gift_0 to gift_19 in the order mixIncs shuffled.
			elements[i].setImageResource(resources.getIdentifier("gift_" + giftIncs[i], "drawable", thisPackageName));
			elements[i].setOnTouchListener(giftTouchListener);
			col++;
			// After the fifth column the next gift starts a new row, so index i sits at row i / 5
			// and column i % 5.
			if(col == 5){
				row++;
				col = 0;
			}
			topLayout.addView(elements[i]);
		}

		initResources();
	}
	
	public void setup()
	{
		
	}
	
	public void mixArray()
	{
		for (int i = packages.length - 1; i > 0; i--)
		{
		  // This is a Fisher–Yates shuffle: each position i swaps with a random index from 0 to i,
		  // which makes every order equally likely.
		  int index = rand.nextInt(i + 1);
		  String temp = packages[index];
		  packages[index] = packages[i];
		  packages[i] = temp;
		}
	}
	
	public void mixIncs()
	{
		for (int i = giftIncs.length - 1; i > 0; i--)
		{
		  int index = rand.nextInt(i + 1);
		  int temp = giftIncs[index];
		  giftIncs[index] = giftIncs[i];
		  giftIncs[i] = temp;
		}
	}
	
	private boolean isAppInstalled(String packageName) 
    {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
           // getPackageInfo throws NameNotFoundException when the package is absent, and that
           // exception is how the method detects it.
           packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
    }
}
