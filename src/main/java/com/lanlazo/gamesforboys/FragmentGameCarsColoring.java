/*
 * Runs a coloring screen where the player picks one of eight car pictures and rubs a plain overlay
 * away with a finger to reveal a colored version underneath. Setup is posted to run after the
 * layout is measured; it starts random looping background music, wires the car selectors and
 * builds a ColoringImage sized to fit coloringLayout. ColoringImage keeps the uncolored picture in
 * an offscreen bitmap, shows the colored one as its background, and erases the bitmap along touch
 * strokes. The touchBlock flag is shared by selector clicks and drawing, so neither can start
 * while the other is running. onPause drops the images and the selector sound, and later resumes
 * rebuild the screen with a new random car.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameCarsColoring extends Fragment {
	
	Resources res;
	Context gameContext;		
	LinearLayout topLayout;
	LinearLayout coloringLayout;
	Random rand;		

	/**
	 * Guards freeResources, so that an onPause arriving before the posted initialize has run does
	 * not touch a null coloringImage.
	 */
	boolean resInitialized = false;
	String gameResPackageName;
	
	private Tracker tracker;
			
	ColoringImage coloringImage;
	
	/**
	 * The first onResume skips initResources because initialize calls it once the layout is
	 * measured; only later resumes rebuild from here.
	 */
	boolean firstRun = true;
	/**
	 * Set by a selector click or a finger down, and cleared by the animateSelector delay, by a
	 * rejected click, or by a finger up.
	 */
	boolean touchBlock = false;
	
	MediaPlayer selectorSound = null;
	
	/**
	 * Slots 0 to 7 are filled by initialize, one for each game_button_ view.
	 */
	ImageView[] selectors = new ImageView[10];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		View view = inflater.inflate(R.layout.fragment_cars_coloring, container, false);
		topLayout = (LinearLayout)view.findViewById(R.id.carsColoringTopLayout);
		// Posting defers setup until the view is laid out, so coloringLayout has a real size when
		// initImage reads it; without this the size is 0 and the 600x800 fallback applies.
		topLayout.post(new Runnable() {
			@Override
			public void run() {
				initialize();				
			}});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstRun)
			initResources();
		firstRun = false;
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build()); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (resInitialized)
			freeResources();
	}	
	
	public void initialize() {
		
		int openLevel = 11;		
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		// Raises the stored GAMES_OPEN value to at least 11 but never lowers it; a stored 14 stays
		// 14.
		if (sharedPref.getInt("GAMES_OPEN", 1) < openLevel) {
		    SharedPreferences.Editor editor = sharedPref.edit();    
		    editor.putInt("GAMES_OPEN", openLevel);    		    
		    editor.commit();
		}
		
		res = getResources();
		rand = new Random();
		gameContext = getActivity();
		gameResPackageName = gameContext.getPackageName();
		
		// The background player is a static shared with MainActivity, so the old track is stopped
		// and released before it is replaced.
		if (MainActivity.backgroundSound != null) {
        	if (MainActivity.backgroundSound.isPlaying())
    			MainActivity.backgroundSound.stop();
        	MainActivity.backgroundSound.release();
        	MainActivity.backgroundSound = null;
		}
		// Picks one of music_0 to music_7; MediaPlayer.create returns null when it cannot create a
		// player, hence the check that follows.
		MainActivity.backgroundSound = MediaPlayer.create(gameContext, getResources().getIdentifier("music_"+rand.nextInt(8), "raw", gameResPackageName));
		if (MainActivity.backgroundSound!=null) {
			MainActivity.backgroundSound.setLooping(true); 
			MainActivity.backgroundSound.start(); 
		}
		
		for (int i=0; i<8; i++) {
			selectors[i] = (ImageView)getView().findViewById(res.getIdentifier("game_button_"+i, "id", gameResPackageName));
			selectors[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!touchBlock) {
						touchBlock = true;
						// The view's tag holds the car index that this button selects.
						int inc = Integer.parseInt(v.getTag().toString());
						boolean res = true;
						for (int y=0; y<10; y++) {
							if (coloringImage.inc == inc)
								res = false;
						}
						// A new car animates the button, reloads the picture and plays a random
						// carscoloring_action_0 to _4 sound; the lock is then cleared 1000 ms
						// later by animateSelector. Choosing the car already shown plays
						// carscoloring_false and frees the lock at once.
						if (res) {
							animateSelector(v);
							coloringImage.initImage(inc);
							if (selectorSound!=null) {
								selectorSound.release();
								selectorSound = null;
							}
							selectorSound = MediaPlayer.create(gameContext, FragmentGameCarsColoring.this.res.getIdentifier("carscoloring_action_"+rand.nextInt(5), "raw", gameResPackageName));
							if (selectorSound!=null)
								selectorSound.start();
						}
						else {
							if (selectorSound!=null) {
								selectorSound.release();
								selectorSound = null;
							}
							selectorSound = MediaPlayer.create(gameContext, R.raw.carscoloring_false);
							if (selectorSound!=null)
								selectorSound.start();
							touchBlock = false;
						}
					}
				}} );
		}
		
		initResources();
	}
	
	public void initResources()
	{
		// Value 0 to 5, so the starting car is always one of the first six.
		int rnd1 = rand.nextInt(6);
		
		coloringLayout = (LinearLayout)getView().findViewById(res.getIdentifier("coloringLayout", "id", gameResPackageName) );
		coloringImage = new ColoringImage(gameContext, rnd1);		
		coloringImage.initImage(rnd1);
		// The selector images, dropped by freeResources, come back with the rest.
		for (int i=0; i<8; i++)
			selectors[i].setImageResource(res.getIdentifier("carscoloring_car_"+i+"_color", "drawable", gameResPackageName));
		
		resInitialized = true;
	}
	
	public void freeResources()
	{
		if (selectorSound!=null) {
			selectorSound.release();
			selectorSound = null;
		}
		for (int i=0; i<8; i++)
			selectors[i].setImageDrawable(null);		
		coloringImage.setImageDrawable(null);
		coloringImage.setBackgroundDrawable(null);
		resInitialized = false;
	}
	
	public void animateSelector(View v) {
		// Shrinks to 80% over 500 ms and reverses once, so the whole bounce lasts about 1000 ms.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", new float[] { v.getScaleX(), (float)(v.getScaleX()*0.8) });
	    scaleX.setDuration(500);
	    scaleX.setRepeatCount(1);
	    scaleX.setRepeatMode(ObjectAnimator.REVERSE);
	    
	    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", new float[] { v.getScaleY(), (float)(v.getScaleX()*0.8) });
	    scaleY.setDuration(500);
	    scaleY.setRepeatCount(1);
	    scaleY.setRepeatMode(ObjectAnimator.REVERSE);	    
	    
	    AnimatorSet touchAnim = new AnimatorSet();
	    touchAnim.play(scaleX).with(scaleY);
	    touchAnim.start();	
	    
	    // The 1000 ms delay matches the bounce length, keeping clicks blocked until the animation
	    // ends.
	    Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
           public void run() {    
            	touchBlock = false;
           }
        }, 1000 );
	}
	
	public class ColoringImage extends ImageView {
				
		int x, y;  
		Bitmap scaledBitmap;
		Bitmap bitmap;
		Bitmap decodedBitmap;
		Canvas pcanvas;
		boolean block;
		
	    private Path mPath;
	    Paint   paint;
	    private float mX, mY;
	    /**
	     * Moves under 4 pixels on both axes are ignored, so tiny jitters do not add path segments.
	     */
	    private static final float TOUCH_TOLERANCE = 4;
	    
	    /**
	     * imgF is the uncolored overlay drawable, imgB the colored background drawable, and inc
	     * the car now shown.
	     */
	    int imgF, imgB, inc, placeInc; 
	    
		public ColoringImage(Context contextC, int placeIncC) {
			super(contextC);
			placeInc = placeIncC;
			
			mPath = new Path();
	        paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setDither(true);	        
	        paint.setStyle(Paint.Style.STROKE);	        
	        paint.setStrokeJoin(Paint.Join.ROUND);
	        paint.setStrokeCap(Paint.Cap.ROUND);
	        paint.setStrokeWidth(40);
	        paint.setAlpha(0x0);
	        
	        // Transparent DST_IN stroke erases the overlay, revealing the colored background
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		}
						
		public void initImage(int incC) {
			inc = incC;
			
			imgF = res.getIdentifier("carscoloring_car_"+inc, "drawable", gameResPackageName); 
			imgB = res.getIdentifier("carscoloring_car_"+inc+"_color", "drawable", gameResPackageName);			
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the image size without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), imgF, options);
			int height = options.outHeight;
			int width = options.outWidth;
			
			setScaleType(ScaleType.MATRIX);
			
			// Fits the image's aspect ratio inside the layout; for example, a 400x300 image in a
			// 500x600 layout gives h=600 and w=800, which is wider than 500, so w=500 and
			// h=300*500/400=375.
			int h = coloringLayout.getHeight();
			int w = width*h/height;
			if (w>coloringLayout.getWidth()) {
				w = coloringLayout.getWidth();
				h = height*w/width;
			}			
			if (w<=0)
				w = 600;
			if (h<=0)
				h = 800;

			coloringLayout.removeAllViews();
			setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			// Starts invisible and fades in over 1500 ms; block is cleared when the fade ends.
			setAlpha(0.0f);
			coloringLayout.addView(this);
				
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0.0f, 1.0f });
		    fadeIn.setDuration(1500);
		    fadeIn.addListener(new AnimatorListenerAdapter() {
		    	@Override
				public void onAnimationEnd(Animator animation) {
		    		block = false;
				}
		    });
		    fadeIn.start();
		    
			// The colored picture sits behind the overlay bitmap and shows wherever that bitmap
			// has been erased.
			setBackgroundResource(imgB);
			
			System.gc();
			
			// All three bitmaps are assigned together, so checking scaledBitmap is enough to
			// recycle the previous picture's set.
			if (scaledBitmap!=null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
				bitmap.recycle();
				bitmap = null;
				decodedBitmap.recycle();
				decodedBitmap = null;			
			}
			
			decodedBitmap = BitmapFactory.decodeResource(res, imgF);
			scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, w, h, false);
			
			// Canvas needs a mutable bitmap, and ARGB_8888 carries the alpha channel that erasing
			// writes into.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			pcanvas = new Canvas();
			pcanvas.setBitmap(bitmap);
			Paint sPaint = new Paint();
			sPaint.setFilterBitmap(true);
			pcanvas.drawBitmap(scaledBitmap, 0, 0, sPaint);			
		}
		
	    @Override 
        protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        // The live stroke is drawn into the bitmap on every frame so erasing appears as the
	        // finger moves; redrawing the same path is harmless because DST_IN with zero alpha
	        // only clears pixels further.
	        pcanvas.drawPath(mPath, paint);	        
	        canvas.drawBitmap(bitmap, 0, 0, null);
	    }
	    
	    private void touch_start(float x, float y) {
	        mPath.reset();
	        mPath.moveTo(x, y);
	        mX = x;
	        mY = y;
	    }
	    private void touch_move(float x, float y) {
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            // Curving to the midpoint of the last two points, with the previous point as
	            // control, smooths the stroke.
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            mX = x;
	            mY = y;
	        }
	    }
	    private void touch_up() {
	        mPath.lineTo(mX, mY);	        
	        // The last segment is baked into the bitmap here; the path is then reset so the
	        // finished stroke is not redrawn.
	        pcanvas.drawPath(mPath, paint);
	        mPath.reset();
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        float x = event.getX();
	        float y = event.getY();

	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	// Blocks selector clicks while a stroke is in progress.
	            	touchBlock = true;
	                touch_start(x, y);	                
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:	                
	                touch_move(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	            	touchBlock = false;
	                touch_up();
	                invalidate();
	                break;
	        }
	        // Returning true claims the gesture, so the MOVE and UP events keep arriving.
	        return true;
	    }	    
	}
}
