/*
 * Runs a 12-card memory game of six picture pairs inside a fragment. After the top layout is
 * measured, initialize starts random looping background music, builds the pair table and reusable
 * card views, and initResources deals a shuffled 3-by-4 grid through showCards. Each card's click
 * listener drives a small state machine held in clicked and flipped: uncover turns a card with a
 * two-stage flip, then a delayed task either removes a matched pair through correct or turns a
 * wrong pair back through cover. Pausing frees sounds and images; resuming reloads them and deals
 * a fresh game, and matching all six pairs also deals anew.
 */
package com.lanlazo.gamesforboys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Random;

public class FragmentGameMemoryCars2 extends Fragment {
    private static final String LOG_TAG = "DevLog";
    /**
     * Pair number of the first card turned in the current attempt, compared with the second card's
     * tag.
     */
    int clickedTag;
    RelativeLayout topLayout;
    RelativeLayout centerLayout;
    Context context;
    Resources resources;
    String thisPackageName;
    /**
     * Set by initResources and cleared by freeResources, so onPause frees only what was loaded,
     * including when a pause comes before the posted initialize has run.
     */
    boolean resInitialized = false;
    /**
     * Lets the first onResume skip initResources, because the posted initialize calls it itself
     * once the layout is measured.
     */
    boolean firstRun = true;
    /**
     * Checked by the delayed match tasks and by cover so that no card changes or animates while
     * the fragment is paused.
     */
    boolean paused = false;
    //Sound effects
    MediaPlayer falseSound = null;
    MediaPlayer correctSound = null;
    MediaPlayer finalizeSound = null;
    MediaPlayer pictureSound = null;
    //Animation state
    int rotation = 0;
    /**
     * True once a card's flip-in animation ends. Together with clicked it gates clicks: both false
     * means a first card may be turned, both true means a second may, and any other mix ignores
     * the click.
     */
    boolean flipped = false;
    int id;  //View id of the first uncovered card
    Random rand;
    final int Size = 4; //Cards per row
    int[][] collection = new int[3 * Size][2]; //Matrix. Two numbers for one image
    boolean clicked = false; //Can only uncover two cards (two views) at the time
    int correctCount = 0; //How many pairs have been matched
    /**
     * Grows by 12 on each deal, so every deal gives the reused views new ids; a delayed task
     * compares ids to tell whether its deal is still current.
     */
    int idNb = 1331; //Base id for the card views
    //Necessary variables
    HashMap hm = new HashMap();
    /**
     * Created once in initialize and reused by every deal.
     */
    ImageView imageViews[] = new ImageView[12];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Create layout
        View view = inflater.inflate(R.layout.empty_layout, container, false);

        topLayout = (RelativeLayout) view.findViewById(R.id.cleanLayoutTop);

        // Posting defers initialize until after layout, so showCards reads the real width and
        // height of topLayout instead of zero.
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
    }

    @Override
    public void onPause(){
        super.onPause();
        paused = true;

        if (resInitialized){
            freeResources();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // The first resume comes before the posted initialize, which loads resources itself; later
        // resumes reload what onPause freed, and the showCards call inside initResources deals a
        // new game.
        if (!firstRun) {
            initResources();
        }

        firstRun = false;
        paused = false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void initialize(){
        int openLevel = 18;

        //Mark games as opened
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The stored level is only raised, never lowered; with no stored value the default 1 is
        // below 18, so 18 is written.
        if (sharedPref.getInt("GAMES_OPEN", 1) < openLevel){
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("GAMES_OPEN", openLevel);
            editor.commit();
        }

        context = getActivity();
        thisPackageName = context.getPackageName();
        resources = getResources();
        rand = new Random();

        //Background music
        // randomly select music
        if (MainActivity.backgroundSound != null){
            if (MainActivity.backgroundSound.isPlaying()){
                MainActivity.backgroundSound.stop();
            }
            MainActivity.backgroundSound.release();
            MainActivity.backgroundSound = null;
        }

        // nextInt(8) picks music_0 to music_7; MediaPlayer.create returns null when it cannot
        // create the player, hence the check below.
        MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier ("music_" + rand.nextInt(8), "raw", thisPackageName));
        if (MainActivity.backgroundSound != null) {
            MainActivity.backgroundSound.setLooping (true);
            MainActivity.backgroundSound.start();
        }

        RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Wrap-content layout centred in topLayout; the cards are positioned inside it by their
        // margins.
        centerLayout = new RelativeLayout(context);
        centerLayout.setLayoutParams(lp);

        topLayout.addView(centerLayout);

        // create 12 image views in advance
        for (int index = 0; index < 12; index++){
            imageViews[index] = new ImageView(context);
            imageViews[index].setSoundEffectsEnabled(false);
        }

        int inc = 0;
        for (int i = 0; i < 12; i+=2) {

            //Fix image array
            // Six pairs: rows 2k and 2k+1 share pair number 2k and image
            // surpriseeggs_object_(20+k), with k from 0 to 5.
            int j = inc + 20 ;

            int img1 =  getResources().getIdentifier("surpriseeggs_object_" + j, "drawable", thisPackageName);

            collection[i][0] = i;
            collection[i][1] = img1;

            collection[i + 1][0] = i;
            collection[i + 1][1] = img1;

            inc++;
        }
        initResources();
    }

    public void initResources(){
        //Initialize sound
        falseSound = MediaPlayer.create(context, R.raw.memory_false);
        finalizeSound = MediaPlayer.create(context, R.raw.memory_finalize);

        BitmapDrawable bg = (BitmapDrawable) resources.getDrawable(R.drawable.memory_background_graphic);
        // Repeating on both axes tiles the bitmap over the whole layout.
        bg.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
        topLayout.setBackgroundDrawable(bg);

        // Dealing here means every call, including the one on resume, reshuffles the board and
        // drops any progress.
        showCards();
        resInitialized = true;
    }

    public void freeResources(){
        if (falseSound != null) {
            falseSound.release();
            falseSound = null;
        }
        if (correctSound != null) {
            correctSound.release();
            correctSound = null;
        }
        if (finalizeSound != null) {
            finalizeSound.release();
            finalizeSound = null;
        }
        if (pictureSound != null) {
            pictureSound.release();
            pictureSound = null;
        }

        // Faces are cleared to drop their drawables; showCards sets the card backs again when
        // resources are reloaded.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i].setImageDrawable(null);
        }

        topLayout.setBackgroundDrawable(null);

        resInitialized = false;
    }

    //shuffle algorithm
    private void ShuffleArray(int[][] array)
    {
        // Fisher-Yates shuffle: each step swaps row i with a random row from 0 to i. Whole rows
        // are swapped, so a pair number stays with its image.
        Random random = new Random();
        for (int i = array.length - 1; i > 0; i--)
        {
            int index = random.nextInt(i + 1);
            int[] a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    //Fills up the cards and puts them on the canvas
    public void showCards() {

        // The same ImageView objects are added again below, so the previous deal's views must be
        // removed first.
        centerLayout.removeAllViews();
        // A new deal, also the one on resume, starts with no card turned and no pair found.
        clicked = false;
        flipped = false;
        correctCount = 0;
        ShuffleArray(collection);
        int j = 0;

        //Add everything to the templates
        int counter = idNb + Size * 3;
        int inc = 0;
        int row = 0;
        // The bound is fixed at the starting idNb plus 12 while i and idNb both rise by one per
        // card, so the loop runs 12 times and idNb ends 12 higher. A first deal uses ids 1331 to
        // 1342 and the next starts at 1343.
        for(int i = idNb; i < counter; i++) {

            //Take a prebuilt image view
            final ImageView card = imageViews[inc];
            inc++;

            //Set layout params
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Each card is a 4.5th of the width and a 3.5th of the height, rounded up; a 900 by
            // 600 layout gives 200 by 172.
            rl.width = (int) Math.ceil(topLayout.getWidth() / 4.5);
            rl.height = (int) Math.ceil(topLayout.getHeight() / 3.5);

            //Set image and give it a number
            card.setId(i);
            card.setImageResource(R.drawable.memory_reverse);
            // The tag holds the pair number and hm the face image, both taken from the same
            // shuffled row j.
            card.setTag(Integer.valueOf(collection[j][0]));
            hm.put(Integer.toString(i), collection[j][1]); //Hashmap

            // The row advances at j = 4 and j = 8, giving three rows of four.
            if(j % 4 == 0 && j > 0) {
                row++;
            }
            // Columns are spaced by the card width and rows by a third of the height in integer
            // division; at 900 by 600 the left margins are 0, 200, 400 and 600 and the top margins
            // 0, 200 and 400.
            rl.setMargins((j % Size) * ( (int) Math.ceil(topLayout.getWidth() / 4.5) ), row * (topLayout.getHeight()/3), 0, 0);

            card.setLayoutParams(rl);

            //Add to the layout
            centerLayout.addView(card);

            //Onclick listener to handle clicks
            final Handler h = new Handler();
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If nothing is clicked at the moment
                    if(clicked == false && flipped == false) {
                        // Clicks during this first card's flip see clicked true and flipped false,
                        // so they fall through both branches.
                        clicked = true;
                        clickedTag = Integer.parseInt(card.getTag().toString());
                        id = card.getId(); //id of first card

                        uncover(card);
                    }

                    //Game And View logic
                    //If there is already a card uncovered
                    else if(clicked == true && flipped == true) {
                        //Last clicked view has to be different!!!
                        if(id != card.getId()) {
                            // Clearing clicked before the second flip makes further clicks fall
                            // through both branches until a delayed task ends the attempt with
                            // flipped false.
                            clicked = false;

                            uncover(card);
                            // Pairs match when the tags (pair numbers) are equal. clickedTag holds
                            // the first card's tag and id holds its view id.
                            if(clickedTag == Integer.parseInt(card.getTag().toString()) && id != Integer.parseInt(card.getTag().toString())) { //If correct
                                final int id_1 = card.getId();//Get the id of the second view

                                // The one-second delay outlasts the 600 ms flip, so the player
                                // sees the second face before the pair is removed.
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Nothing is left to do once paused, or once a resume has dealt anew.
                                        if (paused || card.getId() != id_1) return;
                                        // id is still the first card's view id, because no new
                                        // attempt can start before flipped is cleared at the end
                                        // of this task.
                                        correct((ImageView)getView().findViewById(id), (ImageView)getView().findViewById(id_1), Size);
                                        if (correctSound != null) {
                                            correctSound.release();
                                            correctSound = null;
                                        }
                                        // A new correct sound is created for each match, after the
                                        // previous one is released above.
                                        correctSound = MediaPlayer.create(context, resources.getIdentifier("memory_correct", "raw", thisPackageName));
                                        if (correctSound != null) {
                                            correctSound.start();
                                        }
                                        // Reopens the board for a new first card; if correct has
                                        // just dealt a new game, this only repeats the reset done
                                        // by showCards.
                                        flipped = false;
                                    }
                                }, 1000);
                            }

                            else { //If false
                                final int id_1 = card.getId();//Get the id of the second view

                                // flipped stays true until cover's animation ends, so the board
                                // stays locked while the wrong pair turns back.
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (paused || card.getId() != id_1) return;
                                        cover((ImageView) getView().findViewById(id), (ImageView) getView().findViewById(id_1));

                                        if (falseSound != null) {
                                            falseSound.start();
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
            });
            j++;
            idNb ++;
        }
        topLayout.invalidate();
    }

    //Functions in concern with the gameplay
    //Correct: both views become empty and transparent
    public void correct(ImageView img1, ImageView img2, int size) {
        img1.setBackgroundColor(Color.TRANSPARENT);
        img2.setBackgroundColor(Color.TRANSPARENT);
        img1.setImageDrawable(null);
        img2.setImageDrawable(null);
        img1.setOnClickListener(null);
        img2.setOnClickListener(null);

        correctCount++;

        // size * 3 / 2 is 4 * 3 / 2 = 6, the number of pairs on the 12-card board.
        if(correctCount == size * 3 / 2) {
            if (finalizeSound != null) {
                finalizeSound.start();
            }
            // Dealing anew resets correctCount and flipped and gives the cards new ids.
            showCards(); //Let's restart the game
        }
    }

    public void uncover(final ImageView image) {
        // Releasing the previous picture sound first keeps at most one such player alive.
        if (pictureSound != null){
            pictureSound.release();
            pictureSound = null;
        }

        //Play sound
        pictureSound = MediaPlayer.create(context, resources.getIdentifier ("memory_sound_" + (Integer.parseInt(image.getTag().toString()) / 2), "raw", thisPackageName));
        if (pictureSound != null){
            pictureSound.start();
        }

        rotation = 0;

        // The flip runs in two halves: turn to 90 degrees over 300 ms, where the card is edge-on,
        // swap in the face, then turn back to 0 over another 300 ms.
        final ObjectAnimator firstAnimation = ObjectAnimator.ofFloat(image, "rotationY", 0.0f, 90.0f);
        firstAnimation.setDuration(300);
        firstAnimation.setRepeatCount(0);

        firstAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // change image
                image.setImageResource((Integer)hm.get(Integer.toString(image.getId())));

                final ObjectAnimator secondAnimation = ObjectAnimator.ofFloat(image, "rotationY", 90.0f, 0.0f);
                secondAnimation.setDuration(300);
                secondAnimation.setRepeatCount(0);

                secondAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Only now can the next click be accepted, so clicks during the 600 ms
                        // flip are ignored.
                        flipped = true;
                    }
                });
                secondAnimation.start();
            }
        });
        firstAnimation.start();
    }

    public void cover(final ImageView image1, final ImageView image2) {
        rotation = 180;

        // Both cards turn with the same two-stage flip as uncover, but only image1's listeners
        // swap both images and end the lock, since both animations share one duration.
        final ObjectAnimator firstAnimation1 = ObjectAnimator.ofFloat(image1, "rotationY", 0.0f, 90.0f);
        final ObjectAnimator firstAnimation2 = ObjectAnimator.ofFloat(image2, "rotationY", 0.0f, 90.0f);

        firstAnimation1.setDuration(300);
        firstAnimation1.setRepeatCount(0);
        firstAnimation2.setDuration(300);
        firstAnimation2.setRepeatCount(0);

        firstAnimation1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // change image
                image1.setImageResource(R.drawable.memory_reverse);
                image2.setImageResource(R.drawable.memory_reverse);

                final ObjectAnimator secondAnimation1 = ObjectAnimator.ofFloat(image1, "rotationY", 90.0f, 0.0f);
                final ObjectAnimator secondAnimation2 = ObjectAnimator.ofFloat(image2, "rotationY", 90.0f, 0.0f);

                secondAnimation1.setDuration(300);
                secondAnimation1.setRepeatCount(0);
                secondAnimation2.setDuration(300);
                secondAnimation2.setRepeatCount(0);

                secondAnimation1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // With clicked already false, clearing flipped here lets a new first card
                        // be chosen.
                        flipped = false;
                    }
                });

                secondAnimation1.start();
                secondAnimation2.start();
            }
        });

        // While paused no animation starts, so the cards stay face up and flipped stays true until
        // a resume deals a new game.
        if (paused == false){
            firstAnimation1.start();
        }

        if (paused == false){
            firstAnimation2.start();
        }
    }
}
