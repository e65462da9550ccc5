/*
 * Runs a tap game in which a plane, a helicopter, five clouds and a balloon move over a
 * background. A tap on an idle object plays a random sound and sends it off screen, and then it
 * returns. Once the layout has been measured, initialize records level progress, reads the layout
 * size and builds the objects. Each object's constructor sizes itself from that measurement and
 * adds itself to a layout, and initResources then starts them all. Each object keeps a block flag
 * that its animations clear, so touches during an animation are ignored. onStop releases the
 * sounds and the background, and the next onResume restarts the objects through initResources.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGamePlanes extends Fragment{
	private static final String LOG_TAG="DevLog";
	RelativeLayout topLayout;
	RelativeLayout objectsLayout,cloudsLayout;
	/**
	 * True while the background and objects are set up; onStop frees resources only then, and
	 * onResume rebuilds them only when it is false.
	 */
	boolean resInitialized=false; 
	/**
	 * Lets the first onResume skip initResources, because the posted initialize calls it once the
	 * layout has a size.
	 */
	boolean firstRun=true;
	Plane plane;
	Helicopter helicopter;
	/**
	 * Fixed at five; initialize, initResources and freeResources each address indexes 0 to 4.
	 */
	Cloud clouds[]= new Cloud[5];
	Balloon balloon;
	int screenWidth;
	int screenHeight;
	Context context;
	Resources resources;
	String thisPackageName;
	Random rand;
	private Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    View view = inflater.inflate(R.layout.fragment_planes, container, false);
	    topLayout =(RelativeLayout) view.findViewById(R.id.planesTopLayout);
	    
	    // sizes are only known after layout, so initialize once the view is laid out
	    topLayout.post(new Runnable() {
            @Override 
            public void run() {
            	initialize();
            }
        });

	    return view;
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Get tracker.
		tracker = EasyTracker.getInstance(getActivity());		
	}
	
	
	@Override
	public void onResume() {
	    super.onResume();

	    // After a stop the resources were freed, so this restores the background and restarts
	    // every object.
	    if (!firstRun && !resInitialized)
	    	initResources();
	    firstRun=false;	    
	     	    
	    // Reports this screen by class name to the tracker obtained in onActivityCreated, which
	    // runs before onResume.
	    tracker.set("&cd", getClass().getSimpleName());
	    tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		if (resInitialized)
			freeResources();
	}
	
    public void freeResources(){
		
		// Dropping the background drawable lets its bitmap be reclaimed while the fragment is
		// stopped; initResources sets it again.
		topLayout.setBackgroundDrawable(null);
		
		// A released player is set to null, so the next move finds nothing to release and creates
		// a new one.
		if (plane.sound!=null){
			plane.sound.release();
			plane.sound=null;
		}
		if (helicopter.sound!=null){
			helicopter.sound.release();
			helicopter.sound=null;
		}
		
		for(int i=0;i<5;i++)
			if (clouds[i].sound!=null){
				clouds[i].sound.release();
				clouds[i].sound=null;
			}
		if (balloon.sound!=null){
			balloon.sound.release();
		}
				
		resInitialized=false;		
	}
	
	/**
	 * Must run after initialize has built every object; each setup restarts that object's entry
	 * animation with a new random image.
	 */
	public void initResources(){
		topLayout.setBackgroundResource(R.drawable.planes_background);
		plane.setup();
		helicopter.setup();		
		clouds[0].setup();
		clouds[1].setup();
		clouds[2].setup();
		clouds[3].setup();
		clouds[4].setup();
		balloon.setup();
		
		resInitialized=true;
	}	
	
	public void initialize(){
		
		// check the level
		final int level=2;
		// GAMES_OPEN only rises: it becomes 2 when the stored value (default 1) is below 2, so a
		// player who is further along keeps their progress.
		SharedPreferences sharedPref = getActivity().getPreferences(MainActivity.MODE_PRIVATE);
		int levelPreferences=sharedPref.getInt("GAMES_OPEN", 1);
		//if user completed the level, save it
		if (levelPreferences<level){
			SharedPreferences.Editor editor=sharedPref.edit();
			editor.putInt("GAMES_OPEN", level);
			editor.commit();
		}
		
		rand=new Random();
		
		context=getActivity();
		resources=getResources();
		thisPackageName = context.getPackageName();
		
		//init sizes
		screenHeight=topLayout.getHeight();
		screenWidth=topLayout.getWidth();
		
		// init game objects
		objectsLayout=(RelativeLayout) getView().findViewById(R.id.objectsLayout);
		cloudsLayout=(RelativeLayout) getView().findViewById(R.id.cloudsLayout);
		
		plane=new Plane(context);
		helicopter=new Helicopter(context);
		
		clouds[0]=new Cloud(context,0);
		clouds[1]=new Cloud(context,1);
		clouds[2]=new Cloud(context,2);
		clouds[3]=new Cloud(context,3);
		clouds[4]=new Cloud(context,4);
		
		balloon=new Balloon(context);

		// load java resources
		initResources();
	}
	
	public class Plane extends ImageView {

		/**
		 * w is a fifth of the layout width and h is half of w; on an 800 px wide layout that gives
		 * 160 by 80.
		 */
		int w,h;
		/**
		 * True while an animation runs; taps are ignored until the slide-in ends.
		 */
		boolean block=true;
		MediaPlayer sound=null;
		Plane thisPlane=this;
		
		public Plane(Context context) {
			super(context);
			
			//init sizes
			w=screenWidth/5;
			h=w/2;
			
			//init layout
			RelativeLayout.LayoutParams paramsRLplane = new RelativeLayout.LayoutParams(w,h);
			setLayoutParams(paramsRLplane);
			
			objectsLayout.addView(this);
		}
		
		public void setup(){
			
			block=true;
			setScaleX(1f);
			setScaleY(1f);
			
			// nextInt needs screenHeight greater than h; the result keeps the whole plane inside
			// the layout vertically.
			setY(rand.nextInt(screenHeight-h));
			// Picks one of five drawables, planes_plane_0 to planes_plane_4, looked up by name in
			// this package.
			setImageResource(resources.getIdentifier("planes_plane_"+rand.nextInt(5), "drawable", thisPackageName));
			
			// Slides in from just off the left edge to x 0 in half a second, then allows taps
			// again.
			ObjectAnimator show=ObjectAnimator.ofFloat(this, "x", -w, 0);
			show.setDuration(500);
			show.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;	            		
            	}
			});
			show.start();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			 switch(event.getAction()) {
			 case MotionEvent.ACTION_DOWN:
				 if (!block)
					 move();
				 break;
			 }
			// Returns true for every event, so the view keeps receiving the gesture even while
			// blocked.
			return true;
		}
		
		public void move(){
			
			block=true;
			// The previous tap's player is released before a new one is made, so at most one plane
			// sound exists at a time.
			if (sound !=null){
				sound.release();
				sound=null;
			}
			sound=MediaPlayer.create(context, getResources().getIdentifier("planes_sound_plane_"+rand.nextInt(5), "raw", thisPackageName));
			// MediaPlayer.create returns null when it cannot prepare the sound; the flight still
			// runs without it.
			if (sound!=null)
				sound.start();
			
			// The flight takes 5 seconds: x goes from 0 to the right edge and y drifts to a random
			// height. Both scales shrink to zero under an AccelerateInterpolator, so the plane
			// seems to recede faster near the end.
			float startY=getY();
			float newY=rand.nextInt(screenHeight-h);
			
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
			scaleX.setInterpolator(new AccelerateInterpolator());
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);	
			scaleY.setInterpolator(new AccelerateInterpolator());
			ObjectAnimator animX = ObjectAnimator.ofFloat(this, "x", 0f, screenWidth);
			ObjectAnimator animY = ObjectAnimator.ofFloat(this, "y", startY, newY);
			
			AnimatorSet moveSet = new AnimatorSet();
			moveSet.setDuration(5000);
			moveSet.playTogether(animX,animY,scaleX,scaleY);
			moveSet.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;		         		            		
            		// setup restores scale 1 and slides a new plane in from the left, blocking
            		// taps again until that slide ends.
            		thisPlane.setup();
            	}
			});
			moveSet.start();
		}
	}
	
	public class Helicopter extends ImageView {

		/**
		 * Square, a fifth of the layout height: for 480 px that is 96 by 96.
		 */
		int w,h;
		boolean block=true;
		MediaPlayer sound;
		Helicopter thisHelicopter=this;
		
		public Helicopter(Context context) {
			super(context);
			
			//init sizes
			h=screenHeight/5;
			w=h;
			
			//init layout
			RelativeLayout.LayoutParams paramsRLplane = new RelativeLayout.LayoutParams(w,h);
			setLayoutParams(paramsRLplane);
			
			setY(rand.nextInt(screenHeight-h));
			// Starts just past the right edge, fully hidden, until setup slides it in.
			setX(screenWidth+w);
			
			objectsLayout.addView(this);
		}
		
		public void setup(){
			
			block=true;
			setImageResource(getResources().getIdentifier("planes_heli_"+rand.nextInt(5), "drawable", thisPackageName));
			setY(rand.nextInt(screenHeight-h));
			
			// Slides from off screen to one width inside the right edge, for example from 896 to
			// 704 on an 800 px layout with w of 96.
			ObjectAnimator show=ObjectAnimator.ofFloat(this, "x", screenWidth+w, screenWidth-w);
			show.setDuration(500);
			show.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;
            	}
			});
			show.start();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			 switch(event.getAction()) {
			 case MotionEvent.ACTION_DOWN:
				 if (!block)
					 move();
				 break;
			 }
			return true;
		}
		
		public void move(){
			
			block=true;
			if (sound !=null){
				sound.release();
				sound=null;
			}
			sound=MediaPlayer.create(context, getResources().getIdentifier("planes_sound_helicopter_"+rand.nextInt(5), "raw", thisPackageName));
			if (sound!=null)
				sound.start();
			
			float startY=getY();
			float newY=rand.nextInt(screenHeight-h);
			
			// x travels to just off the left edge in 5 seconds. Meanwhile y bobs between the start
			// and a random height: one 1-second run plus 5 reversed repeats makes 6 seconds,
			// ending back at startY.
			ObjectAnimator animX = ObjectAnimator.ofFloat(this, "x", getX(), -w);
			animX.setDuration(5000);
			ObjectAnimator animY = ObjectAnimator.ofFloat(this, "y", startY, newY);		
			animY.setDuration(1000);
			animY.setRepeatMode(ValueAnimator.REVERSE);
			animY.setRepeatCount(5);
			
			AnimatorSet moveSet = new AnimatorSet();
			moveSet.playTogether(animX,animY);
			// An AnimatorSet ends when its longest child ends, so setup runs after the 6-second
			// bob, one second after the helicopter has left the screen.
			moveSet.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;		         		            		
            		thisHelicopter.setup();
            	}
			});
			moveSet.start();
		}
	}
	
	public class Cloud extends ImageView {

		int w,h;
		/**
		 * Chosen once per cloud. A true cloud starts off the left edge and leaves past the right
		 * edge, and a false one does the opposite.
		 */
		boolean left;
		boolean block=true;
		Cloud thisCloud;
		int inc;
		MediaPlayer sound;
		
		public Cloud(Context context,int incC) {
			super(context);
			
			inc=incC;
			thisCloud=this;
			
			left=rand.nextBoolean();

			//init sizes
			w=screenWidth/4;
			h=w/2;
			
			//init layout
			RelativeLayout.LayoutParams paramsRLplane = new RelativeLayout.LayoutParams(w,h);
			setLayoutParams(paramsRLplane);

			setY(rand.nextInt(screenHeight-h));
			if (left)
				setX(-w);
			else
				setX(screenWidth);
			
			// Stays invisible until setup fades it in.
			setAlpha(0f);
			
			cloudsLayout.addView(this);
		}
		
		public void setup(){
			
			block=true;
			setImageResource(getResources().getIdentifier("planes_cloud_"+rand.nextInt(5), "drawable", thisPackageName));

			// One random duration under 2 seconds drives both the fade-in and the drift to a
			// random x that keeps the cloud within the width. block clears only when the drift
			// ends.
			int duration=rand.nextInt(2000);
			ObjectAnimator show=ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
			show.setDuration(duration);
			show.start();
			
			// Starts from the current x, so after hide the cloud comes back in from the side it
			// left by.
			show=ObjectAnimator.ofFloat(this, "x", getX(), rand.nextInt(screenWidth-w));
			show.setDuration(duration);
			show.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;	            		
            	}
			});
			show.start();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			 switch(event.getAction()) {
			 case MotionEvent.ACTION_DOWN:
				 if (!block)
					 hide();
				 break;
			 }
			return true;
		}
		
		public void hide(){
			
			block=true;
			
			if (sound !=null){
				sound.release();
				sound=null;
			}
			sound=MediaPlayer.create(context, getResources().getIdentifier("planes_sound_cloud_"+rand.nextInt(5), "raw", thisPackageName));
			if (sound!=null)
				sound.start();
			
			
			// Fades out and drifts off screen over 5 seconds, toward the side fixed by left, and
			// then setup brings it back.
			ObjectAnimator show=ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
			show.setDuration(5000);
			show.start();
			
			int destX;
			if (left)
				destX=screenWidth;
			else
				destX=-w;
					
			show=ObjectAnimator.ofFloat(this, "x", getX(), destX);
			show.setDuration(5000);
			show.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;
            		thisCloud.setup();
            	}
			});
			show.start();
			
		}
	}
	
	public class Balloon extends ImageView{
		
		/**
		 * Square, with a side a quarter of the layout height; it starts at y equal to
		 * screenHeight, just below the visible area.
		 */
		int w,h;
		/**
		 * Unlike the other objects it starts unblocked, because it has no entry animation; taps
		 * are accepted while it bobs.
		 */
		boolean block=false;
		Balloon thisBalloon=this;
		ObjectAnimator initial;
		MediaPlayer sound;
		
		public Balloon(Context context) {
			super(context);
			
			//init sizes
			h=screenHeight/4;
			w=h;
			
			//init layout
			RelativeLayout.LayoutParams paramsRLplane = new RelativeLayout.LayoutParams(w,h);
			setLayoutParams(paramsRLplane);

			setY(screenHeight);
			setX(rand.nextInt(screenWidth-w));

			objectsLayout.addView(this);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event){
			
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				 if(!block)
					 hide();
				 break;
			}
			return true;
		}
		
		public void hide(){
			block=true;
			
			if (sound !=null){
				sound.release();
				sound=null;
			}
			sound=MediaPlayer.create(context, getResources().getIdentifier("planes_sound_balloon_"+rand.nextInt(2), "raw", thisPackageName));
			if (sound!=null)
				sound.start();
			
			// Stops the endless bob so that it does not fight the rise; the cancelled animator
			// leaves y where it was.
			initial.cancel();
			
			// Rises from its current height to fully above the top edge in 4 seconds; then setup
			// places a new balloon at a random x.
			ObjectAnimator up=ObjectAnimator.ofFloat(this, "y", getY(), -h);
			up.setDuration(4000);
			up.addListener(new AnimatorListenerAdapter(){						
            	public void onAnimationEnd(Animator anim){
            		block=false;
            		thisBalloon.setup();
            	}
			});
			
			up.start();
		}
		
		public void setup(){
			
			// Keeps the whole balloon within the width, which needs screenWidth greater than w.
			setX(rand.nextInt(screenWidth-w));
			setImageResource(getResources().getIdentifier("planes_balloon_"+rand.nextInt(5), "drawable", thisPackageName));
			
			// Moves between screenHeight and screenHeight-h endlessly, so only the top part of the
			// balloon shows. hide() relies on this being set. A resume sets it up again, so the
			// one still running is cancelled first.
			if (initial!=null)
				initial.cancel();
			initial=ObjectAnimator.ofFloat(this, "y", screenHeight, screenHeight-h);
			initial.setDuration(5000);
			initial.setRepeatCount(ValueAnimator.INFINITE);
			initial.setRepeatMode(ValueAnimator.REVERSE);
			initial.start();
		}
	}
}
