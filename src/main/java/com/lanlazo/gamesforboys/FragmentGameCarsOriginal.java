/*
 * Runs a touch racing game inside a fragment: a shuffled 4-by-3 grid of cars slides in, the child
 * taps one, three variants of that car race across the screen after a start-light countdown, and
 * the first to reach the right edge is shown as the winner before the grid returns. Control moves
 * through one Handler and animator callbacks rather than a loop: showCars reveals cars 300 ms
 * apart, clicked drives them off and leads to showRace, showLights steps through the light stages
 * on tap or timeout, startRace launches the racers, and finished feeds showWinner, whose 10 s
 * timer calls showCars again. Shared flags (block, raceBlock, lightsClicks, finished, paused)
 * decide which taps and timers still act. initialize must run after the top layout is measured,
 * because every size comes from its width and height; onPause frees sounds, images, timers and
 * animators, and onResume rebuilds them starting again from the grid.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

public class FragmentGameCarsOriginal extends Fragment {
    private static final String LOG_TAG = "DevLog";
    Resources resources;
    String thisPackageName;
    RelativeLayout topLayout;
    Context context;
    Random rand;
    /**
     * One grid car per category; a car's index is also the category used for the racers' images
     * and for the race sound.
     */
    Car[] cars = new Car[12];
    RelativeLayout.LayoutParams objectLP;
    int sideW;
    int sideH;
    /**
     * Starts true so taps are ignored until the grid has fully appeared; showCarsAsynch clears it
     * and clicked sets it again.
     */
    boolean block = true;
    /**
     * Makes sure only the first racer whose animation ends is declared the winner.
     */
    boolean finished;
    int clickedCar;
    RacingCar[] racingCars = new RacingCar[3];
    int screenWidth;
    boolean resInitialized = false;
    int screenHeight;
    /**
     * True during the start lights, so taps on racing cars cannot restart their animators before
     * the race begins.
     */
    boolean raceBlock;
    /**
     * Stage counter for showLights: 0 adds the lights, 1 to 3 switch to later light images, and
     * stage 3 schedules startRace.
     */
    int lightsClicks = 0;
    ImageView lights;
    ImageView winnerPic;
    /**
     * On the first resume the posted initialize loads the resources itself, so onResume must not
     * load them a second time.
     */
    boolean firstRun = true;
    int winner;
    /**
     * Index of the next grid car for showCarsAsynch to reveal.
     */
    int asynchInc;
    boolean paused;
    /**
     * destX and destY form twelve column/row pairs, columns 0 to 3 and rows 0 to 2, so each cell
     * of the grid appears exactly once; mixPositions shuffles them as pairs.
     */
    int[] destX = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    int[] destY = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
    /**
     * Maps a race lane to an image variant: lane r shows variant r of the chosen category.
     */
    int[] topicIncs = {0, 1, 2};
    int durInc;
    boolean raceSoundPlaying = false;
    /**
     * Each row gives the travel time in milliseconds for lanes 0, 1 and 2; startRace picks a row
     * at random. With row 2, lane 2 takes 10000 ms against 25000 and 15000, so it wins unless the
     * others are tapped.
     */
    int[][] durations = {
            {15000, 20000, 25000}, {20000, 25000, 15000},
            {25000, 15000, 10000}
    };
    MediaPlayer revSound = null;
    MediaPlayer applauseSound = null;
    MediaPlayer raceSound = null;
    MediaPlayer showSound = null;
    MediaPlayer hideSound = null;
    /**
     * lightsSound and raceSound are created anew each time they are used, and any earlier player
     * is released first.
     */
    MediaPlayer lightsSound = null;
    ImageView firework;
    /**
     * Records that the firework view has been added, so showFirework removes it before adding it
     * again.
     */
    boolean fireworkShown = false;
    private Tracker tracker;
    /**
     * Runs every delayed step of the game, so that freeResources can drop them all at once.
     */
    Handler handler = new Handler();
    /**
     * The chosen car's exit animation, kept so freeResources can drop its listener before stopping
     * it.
     */
    ObjectAnimator carExit;

    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.empty_layout, container, false);

        topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);

        // Posting the call delays initialize until after the layout pass, when topLayout reports a
        // real width and height for sizing the grid.
        topLayout.post(new Runnable() {
            public void run() {

                initialize();
            }
        });

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tracker is used in onResume, which runs after this callback.
        tracker = EasyTracker.getInstance(getActivity());
    }

    public void onResume() {
        super.onResume();

        paused = false;
        // After a pause, reload what freeResources released; on the first run initialize does
        // this.
        if (!firstRun) {
            initResources();
        }
        firstRun = false;

        // set screen name
        tracker.set("&cd", getClass().getSimpleName());

        // send view
        tracker.send(MapBuilder.createAppView().build());
    }

    public void onPause() {
        super.onPause();

        // A pause can come before the posted initialize has run, when there is nothing to free
        // yet.
        if (resInitialized) {
            freeResources();
        }
        paused = true;
    }

    public void initialize() {

        // The stored GAMES_OPEN value is raised to at least 7 and is never lowered; when nothing
        // is stored it counts as 1.
        int OPENED = 7;
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);


        if (gamesOpen < OPENED) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("GAMES_OPEN", OPENED);
            editor.commit();
        }

        rand = new Random();
        context = getActivity();
        resources = getResources();
        thisPackageName = context.getPackageName();

        // Any track already playing is stopped and released before a new one is created, so only
        // one background player exists.
        if (MainActivity.backgroundSound != null) {
            if (MainActivity.backgroundSound.isPlaying()) {
                MainActivity.backgroundSound.stop();
            }

            MainActivity.backgroundSound.release();
            MainActivity.backgroundSound = null;
        }

        // Picks one of music_0 to music_7 at random; MediaPlayer.create returns null when creation
        // fails, hence the check that follows.
        MainActivity.backgroundSound = MediaPlayer.create(context, getResources()
                .getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
        if (MainActivity.backgroundSound != null) {
            MainActivity.backgroundSound.setLooping(true);
            MainActivity.backgroundSound.start();
        }

        screenWidth = topLayout.getWidth();
        screenHeight = topLayout.getHeight();

        // A 4-column by 3-row grid: a 1280x720 layout gives 320x240 cells.
        sideW = screenWidth / 4;
        sideH = screenHeight / 3;

        // One LayoutParams object of cell size is shared by every grid car and racing car.
        objectLP = new RelativeLayout.LayoutParams(sideW, sideH);

        for (int i = 0; i < 12; i++)
            cars[i] = new Car(context, i);

        racingCars[0] = new RacingCar(context);
        racingCars[1] = new RacingCar(context);
        racingCars[2] = new RacingCar(context);
        lights = new ImageView(context);
        winnerPic = new ImageView(context);
        firework = new ImageView(context);
        initResources();
    }

    public void initResources() {

        // Sounds are created here rather than in initialize because freeResources releases them on
        // each pause.
        revSound = MediaPlayer.create(getActivity(), R.raw.carsoriginal_rev);
        applauseSound = MediaPlayer.create(context, R.raw.carsoriginal_applause);
        showSound = MediaPlayer.create(context, R.raw.carsoriginal_show);
        hideSound = MediaPlayer.create(context, R.raw.carsoriginal_hide);

        // Clears views left from an earlier grid, race or winner screen.
        topLayout.removeAllViews();

        BitmapDrawable bg = (BitmapDrawable) resources.getDrawable(R.drawable.carsoriginal_asphalt);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        topLayout.setBackgroundDrawable(bg);

        // resInitialized is set only after the grid has started, so an earlier pause does not run
        // freeResources.
        showCars();
        resInitialized = true;
    }

    public void freeResources() {

        // Cleared first, so a second pause does not free everything again.
        resInitialized = false;

        // A race under way, with its lights and timers, ends here; onResume shows the grid anew.
        handler.removeCallbacksAndMessages(null);
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise call showRace on a stopped game.
        if (carExit != null) {
            carExit.removeAllListeners();
            carExit.cancel();
        }
        // The racers' listeners mark themselves canceled, so stopping them here does not declare a
        // winner; moveX stays null until a car has raced.
        for (int i = 0; i < 3; i++)
            if (racingCars[i].moveX != null) racingCars[i].moveX.cancel();
        topLayout.setOnTouchListener(null);

        if (hideSound != null) {
            hideSound.release();
            hideSound = null;
        }

        if (showSound != null) {
            showSound.release();
            showSound = null;
        }

        if (raceSound != null) {
            raceSound.release();
            raceSound = null;
        }

        if (revSound != null) {
            revSound.release();
            revSound = null;
        }

        if (applauseSound != null) {
            applauseSound.release();
            applauseSound = null;
        }

        if (lightsSound != null) {
            lightsSound.release();
            lightsSound = null;
        }

        for (int i = 0; i < 12; i++) {

            // imgSet is reset so that Car.init loads the image again after a resume.
            cars[i].setImageDrawable(null);
            cars[i].imgSet = false;
        }

        racingCars[0].setImageDrawable(null);
        racingCars[1].setImageDrawable(null);
        racingCars[2].setImageDrawable(null);
        lights.setImageDrawable(null);
        winnerPic.setImageDrawable(null);
        firework.setImageDrawable(null);
        topLayout.setBackgroundDrawable(null);
    }

    public void mixPositions() {
        int inc;

        // Fisher-Yates shuffle that swaps both arrays at the same index to keep each column/row
        // pair together; with i = 11 and inc = 4, cell (0,1) trades places with cell (2,3).
        for (int i = destX.length - 1; i > 0; i--) {

            inc = rand.nextInt(i + 1);
            int x = destX[inc];
            destX[inc] = destX[i];
            destX[i] = x;
            int y = destY[inc];
            destY[inc] = destY[i];
            destY[i] = y;
        }
    }

    public void showCars() {

        // While paused nothing is shown; onResume restarts the grid through initResources.
        if (!paused) {
            if (showSound != null) showSound.start();
            asynchInc = 0;
            mixPositions();
            showCarsAsynch();
        }
    }

    public void showCarsAsynch() {

        // Reveals one car per call and posts itself again 300 ms later; twelve cars take 3300 ms,
        // and taps are allowed 600 ms after the last car appears.
        if (asynchInc < cars.length) {
            cars[asynchInc].init();
            asynchInc++;

            handler.postDelayed(new Runnable() {
                public void run() {
                    showCarsAsynch();
                }
            }, 300);
        } else {

            handler.postDelayed(new Runnable() {
                public void run() {
                    block = false;
                }
            }, 300);
        }
    }

    public void clicked() {

        // Set first, so further taps on the grid are ignored while the cars leave.
        block = true;
        if (!paused) {
            if (hideSound != null) hideSound.start();
        }

        for (int i = 0; i < 12; i++) {

            // Only the chosen car's exit, lasting 2000 ms, carries a listener that leads to the
            // race; the others leave at random speeds from 0 to 999 ms.
            if (i == clickedCar) {
                ObjectAnimator moveX = ObjectAnimator.ofFloat(cars[i], "x", cars[i].getX(), screenWidth);
                moveX.setDuration(2000);
                moveX.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showRace(clickedCar);
                    }
                });
                moveX.start();
                carExit = moveX;
            } else {
                ObjectAnimator moveX = ObjectAnimator.ofFloat(cars[i], "x", cars[i].getX(), screenWidth);
                moveX.setDuration(rand.nextInt(1000));
                moveX.start();
            }
        }
    }

    public void showRace(int inc) {

        // Racers ignore taps during the light countdown; their race animator does not exist until
        // startRace.
        raceBlock = true;
        // All three racers show the chosen category, in lanes 0, 1 and 2.
        racingCars[0].show(inc, 0);
        racingCars[1].show(inc, 1);
        racingCars[2].show(inc, 2);
        lightsClicks = 0;
        showLights();
    }

    public void showLights() {

        // Each call advances lightsClicks by one at the end, whether it came from a tap or a
        // timer.
        if (lightsClicks == 0) {

            RelativeLayout.LayoutParams lightsLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lightsLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lights.setLayoutParams(lightsLP);
            lights.setImageResource(R.drawable.carsoriginal_lights_0);
            lights.setScaleType(ImageView.ScaleType.FIT_END);
            topLayout.addView(lights);

            // Each tap on the lights calls showLights and moves the countdown on a stage.
            lights.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            showLights();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            // Fallback timer: it acts only if no tap has moved the stage on. If the lights appear
            // at 0 s and a tap comes at 2 s, lightsClicks is already 2 when this fires at 5 s, so
            // nothing happens.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (lightsClicks == 1) showLights();
                }
            }, 5000);
        } else if (lightsClicks == 1) {

            if (lightsSound != null) {
                lightsSound.release();
                lightsSound = null;
            }

            // Each stage plays the sound numbered one below its light image.
            lightsSound = MediaPlayer.create(context, R.raw.carsoriginal_lights_0);
            if (lightsSound != null && !paused) lightsSound.start();

            lights.setImageResource(R.drawable.carsoriginal_lights_1);

            handler.postDelayed(new Runnable() {
                public void run() {
                    if (lightsClicks == 2) showLights();
                }
            }, 5000);
        } else if (lightsClicks == 2) {

            if (lightsSound != null) {
                lightsSound.release();
                lightsSound = null;
            }

            lightsSound = MediaPlayer.create(context, R.raw.carsoriginal_lights_1);
            if (lightsSound != null && !paused) lightsSound.start();

            lights.setImageResource(R.drawable.carsoriginal_lights_2);

            handler.postDelayed(new Runnable() {
                public void run() {
                    if (lightsClicks == 3) showLights();
                }
            }, 5000);
        } else if (lightsClicks == 3) {

            if (lightsSound != null) {
                lightsSound.release();
                lightsSound = null;
            }

            lightsSound = MediaPlayer.create(context, R.raw.carsoriginal_lights_2);
            if (lightsSound != null && !paused) lightsSound.start();

            lights.setImageResource(R.drawable.carsoriginal_lights_3);

            // The race begins 1.2 s after the last light; taps in that window only raise
            // lightsClicks past 3, and no branch acts on those values.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!paused) startRace();
                }
            }, 1200);
        }
        lightsClicks++;
    }

    public void startRace() {

        // Removing the lights ends the countdown taps, and clearing raceBlock lets racers be
        // tapped from now on.
        topLayout.removeView(lights);
        raceBlock = false;
        finished = false;
        durInc = rand.nextInt(3);

        if (raceSound != null) {
            raceSound.release();
            raceSound = null;
        }
        raceSoundPlaying = false;
        // The race sound is chosen by the chosen car's category, carsoriginal_sound_0 to
        // carsoriginal_sound_11.
        raceSound = MediaPlayer.create(context, getResources()
                .getIdentifier("carsoriginal_sound_" + clickedCar, "raw", thisPackageName));
        if (raceSound != null) raceSound.setLooping(true);
        if (!paused && raceSound != null) {

            // raceSoundPlaying records whether start succeeded, so the finish handlers pause the
            // player only when it is playing.
            try {
                raceSound.start();
                raceSoundPlaying = true;
            } catch (Exception e) {
                raceSoundPlaying = false;
            }
        }

        for (int i = 0; i < 3; i++)
            racingCars[i].start();
    }

    public void finished(String carName) {

        if (!paused) {
            // Racers still moving after the first one crosses also call this, and are ignored
            // here.
            if (!finished) {
                finished = true;
                // The winner's image is found by the drawable name the racer was shown with.
                winner = getResources().getIdentifier(carName, "drawable", thisPackageName);
                showWinner();
            }
        }
    }

    public void showWinner() {

        topLayout.removeAllViews();
        topLayout.setBackgroundResource(R.drawable.carsoriginal_checkered_flag);

        // Decoding only the bounds gives the image size without loading the bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), winner, options);

        int height = options.outHeight;
        int width = options.outWidth;

        // Scales the winner to a third of the screen height while keeping its aspect ratio: a
        // 600x300 image on a 720-pixel-high screen becomes 480x240.
        int h = screenHeight / 3;
        int w = width * h / height;

        RelativeLayout.LayoutParams winnerLP = new RelativeLayout.LayoutParams(w, h);
        winnerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        winnerPic.setLayoutParams(winnerLP);

        winnerPic.setImageResource(winner);
        topLayout.addView(winnerPic);

        if (!paused && applauseSound != null) applauseSound.start();

        // After 10 s, the same time the winner takes to cross, the asphalt comes back, the grid is
        // shown again and firework taps stop.
        handler.postDelayed(new Runnable() {
            public void run() {

                topLayout.removeAllViews();
                BitmapDrawable bg = (BitmapDrawable) resources.getDrawable(R.drawable.carsoriginal_asphalt);
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                topLayout.setBackgroundDrawable(bg);
                asynchInc = 0;
                showCars();
                topLayout.setOnTouchListener(null);
            }
        }, 10000);

        // Starts fully off the left edge at -w and ends past the right edge.
        ObjectAnimator moveX = ObjectAnimator.ofFloat(winnerPic, "x", -w, screenWidth);
        moveX.setDuration(10000);
        moveX.start();
        // During the winner screen, each touch adds a firework at the touch point.
        topLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        showFirework((int) event.getX(), (int) event.getY());
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    public void showFirework(int x, int y) {

        // The same ImageView is reused, so it must leave the layout before it is added again.
        if (fireworkShown) topLayout.removeView(firework);
        firework.setImageResource(getResources().getIdentifier("carsoriginal_fireworks_"
                + rand.nextInt(2), "drawable", thisPackageName));
        // Doubled in size; setX and setY put its top-left corner at the touch point.
        firework.setScaleX(2);
        firework.setScaleY(2);
        firework.setX(x);
        firework.setY(y);
        topLayout.addView(firework);
        fireworkShown = true;
    }

    @SuppressLint("ViewConstructor")
    public class Car extends ImageView {
        /**
         * Grid car for one category; its index picks both its grid cell and its images.
         */
        int randomInc;
        boolean imgSet = false;
        String imgID;
        int inc;

        public Car(Context context, int index) {
            super(context);
            inc = index;

            setLayoutParams(objectLP);
            // Begins one cell width left of the screen, where init slides it in from.
            setX(-sideW);
        }

        public void init() {
            randomInc = rand.nextInt(3);
            imgID = "carsoriginal_sc_" + inc + "_" + randomInc;
            // The image is loaded only while imgSet is false, so it is set once until
            // freeResources resets the flag.
            if (!imgSet) {
                setImageResource(getResources().getIdentifier(imgID, "drawable",
                        thisPackageName));
                imgSet = true;
            }
            // Slides in to its shuffled cell over 500 ms with deceleration.
            setY(destY[inc] * sideH);
            topLayout.addView(this);
            ObjectAnimator moveX = ObjectAnimator.ofFloat(this, "x", -sideW, destX[inc]
                    * sideW);
            moveX.setInterpolator(new DecelerateInterpolator());
            moveX.setDuration(500);
            moveX.start();
        }

        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Returning true consumes the whole gesture; the tap counts only once the grid
                    // is unblocked.
                    if (!block) {
                        clickedCar = inc;
                        clicked();
                    }
                    break;
            }
            return true;
        }
    }

    @SuppressLint("ViewConstructor")
    public class RacingCar extends ImageView {
        String carName;
        int row;
        ObjectAnimator moveX;

        public RacingCar(Context context) {
            super(context);
        }

        public void show(int categoryInc, int rowInc) {
            row = rowInc;
            setLayoutParams(objectLP);
            setX(-sideW);
            setY(row * sideH);
            // The lane decides the image variant: lane 1 of category 5 shows carsoriginal_sc_5_1.
            carName = "carsoriginal_sc_" + categoryInc + "_" + topicIncs[row];
            setImageResource(getResources().getIdentifier(carName, "drawable",
                    thisPackageName));
            topLayout.addView(this);
            // This local animator is only the entrance slide, and the moveX field stays untouched.
            ObjectAnimator moveX = ObjectAnimator
                    .ofFloat(this, "x", -sideW, 0);
            moveX.setDuration(500);
            moveX.start();
        }

        public void start() {
            moveX = ObjectAnimator.ofFloat(this, "x", 0, screenWidth);

            // A table entry below 100 ms is replaced by a random 20000 to 29999 ms.
            if (durations[durInc][row] < 100)
                moveX.setDuration(rand.nextInt(10000) + 20000);
            else moveX.setDuration(durations[durInc][row]);

            moveX.setInterpolator(new LinearInterpolator());
            // cancel also fires onAnimationEnd, so the canceled flag keeps a stopped animator from
            // counting as a finish.
            moveX.addListener(new AnimatorListenerAdapter() {
                boolean canceled = false;

                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!canceled) {
                        // The race sound is paused by the first racer to finish, after which
                        // raceSoundPlaying stays false.
                        finished(carName);

                        if (raceSound != null && raceSoundPlaying) {

                            try {
                                raceSound.pause();
                            } catch (Exception ignored) {
                            }
                            raceSoundPlaying = false;
                        }
                    }
                }
            });
            moveX.start();
        }

        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // A tap replaces the running animator with one from the car's current x that
                    // takes 80% of the remaining time. With a 20000 ms run tapped at 5000 ms, the
                    // rest takes 12000 ms, and each further tap cuts the new remaining time again.
                    if (!raceBlock) {
                        long curTime = moveX.getCurrentPlayTime();
                        int fullDur = (int) moveX.getDuration();
                        // Listeners are removed before cancel, so the replaced animator cannot
                        // report a finish.
                        moveX.removeAllListeners();
                        moveX.cancel();
                        moveX = ObjectAnimator.ofFloat(this, "x", getX(), screenWidth);
                        moveX.setDuration((int) ((fullDur - curTime) * 0.8));
                        moveX.setInterpolator(new LinearInterpolator());
                        moveX.addListener(new AnimatorListenerAdapter() {
                            boolean canceled = false;

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                canceled = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!canceled) {
                                    finished(carName);

                                    if (raceSound != null && raceSoundPlaying) {

                                        try {
                                            raceSound.pause();
                                        } catch (Exception ignored) {
                                        }
                                        raceSoundPlaying = false;
                                    }
                                }
                            }
                        });
                        moveX.start();

                        if (revSound != null) revSound.start();
                    }
                    break;
            }
            return true;
        }
    }
}
