/*
 * A car quiz of ten questions. Each screen shows a question image and three answer images: the
 * right one plus the answers of the two neighbouring question numbers. Question order is shuffled
 * once, and the previous and next buttons, like a correct answer, move through it circularly.
 * touchBlock lets only one action run at a time: every action sets it, and a delayed Handler
 * callback clears it. After layout, initialize swaps the background music, finds the views, sizes
 * the controls bar, loads resources and wires the listeners. onPause frees sounds and images, and
 * onResume reloads them after the first resume.
 */
package com.lanlazo.gamesforboys;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

public class FragmentGameCarQuiz extends Fragment {

	private static final String LOG_TAG = "DevLog";

	private Tracker tracker;
	boolean resInitialized = false;
	boolean firstRun = true;
	Resources resources;
	
	Context context;
    String thisPackageName;
    Random rand;
	
	/**
	 * Created in initResources, then released and nulled in freeResources, so they are null
	 * between a pause and the next resume.
	 */
	MediaPlayer resultSoundCorrect = null;
	MediaPlayer resultSoundWrong = null;
	
	LinearLayout topLayout;
	LinearLayout controlsLayout;
	ImageView answerLamp;
	/**
	 * Set by every answer or navigation action; cleared 500 ms after showQuestion or 1000 ms after
	 * a wrong answer, and calls made while it is set are ignored.
	 */
	boolean touchBlock = false;
	
	/**
	 * Question numbers in play order after mixPositions; currentQuestion indexes this array, not
	 * the number itself.
	 */
	int[] questions = {0,1,2,3,4,5,6,7,8,9};
	/**
	 * Question number whose answer image each of the three slots shows; read again on a press to
	 * pick that slot's "_down" image.
	 */
	int answersImages[] = new int[3];
	int currentQuestion = 0;
	/**
	 * Slot, 0 to 2, that holds the matching answer.
	 */
	int correctAnswer;
	
	ImageView[] quizAnswers = new ImageView[3];
	ImageView quizQuestion;
	ImageView buttonNext;
	ImageView buttonPrevious;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_car_quiz, container, false);
        
    	topLayout = (LinearLayout) rootView.findViewById(R.id.carQuizTopLayout);
    	// Posted so initialize runs after layout; it reads quizQuestion.getWidth, which is zero
    	// before then.
    	topLayout.post(new Runnable() {
			public void run() {
				initialize();
			}
    	});
        
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tracker = EasyTracker.getInstance(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads what onPause freed; on the first resume initialize loads them instead.
		if (!firstRun) {
			initResources();			
		}
		firstRun = false;
		
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paused first, then released by freeResources when resources are loaded.
		if (resultSoundCorrect != null) {
			resultSoundCorrect.pause();
		}
		if (resultSoundWrong != null) {
			resultSoundWrong.pause();
		}
		if (resInitialized) {
			freeResources();			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only players not already released and nulled by freeResources remain here.
		if (resultSoundCorrect != null) {
			resultSoundCorrect.release();
		}
		if (resultSoundWrong != null) {
			resultSoundWrong.release();
		}
	}
	
	public void initialize() {	
		// Set new game open
		final int currentGame = 17;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		int gamesOpen = sharedPref.getInt("GAMES_OPEN", 1);	
		if (gamesOpen < currentGame) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("GAMES_OPEN", currentGame);
			editor.commit();
		}
		
		resources = getResources();
		rand = new Random();
		context = getActivity();
		thisPackageName = context.getPackageName();
        
        // Change background music
        if (MainActivity.backgroundSound != null) {
        	if (MainActivity.backgroundSound.isPlaying()) {
        		MainActivity.backgroundSound.stop();
        	}
        	MainActivity.backgroundSound.release();
        	MainActivity.backgroundSound = null;
        }
        // Picks one of music_0 to music_7 at random. MediaPlayer.create may return null, so the
        // player is started only when one was created.
        MainActivity.backgroundSound = MediaPlayer.create(context, getResources().getIdentifier("music_" + rand.nextInt(8), "raw", thisPackageName));
		if (MainActivity.backgroundSound != null) {
			MainActivity.backgroundSound.setLooping(true);
			MainActivity.backgroundSound.start();
		}
		
		// Shuffled once here; later resumes keep both the order and currentQuestion.
		mixPositions();
		
    	quizAnswers[0] = (ImageView) getView().findViewById(R.id.answer_0);
    	quizAnswers[1] = (ImageView) getView().findViewById(R.id.answer_1);
    	quizAnswers[2] = (ImageView) getView().findViewById(R.id.answer_2);
    	answerLamp = (ImageView) getView().findViewById(R.id.answer_lamp);
    	quizQuestion = (ImageView) getView().findViewById(R.id.question_image);
        buttonPrevious = (ImageView) getView().findViewById(R.id.button_previous);
        buttonNext = (ImageView) getView().findViewById(R.id.button_next);
        
        controlsLayout = (LinearLayout) getView().findViewById(R.id.controlsLayout);
		
		RelativeLayout.LayoutParams params;
		// The controls bar is as tall as a tenth of the question image's width, for example 60 px
		// for a 600 px image, and sits on the bottom of its parent.
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, quizQuestion.getWidth() / 10);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlsLayout.setLayoutParams(params);
        controlsLayout.invalidate();
        
		initResources();
		
		// Each answer reacts on ACTION_DOWN and consumes the gesture by returning true.
		quizAnswers[0].setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
				  	case MotionEvent.ACTION_DOWN:
						quizAnswerClicked(0);
				  		break;
				}
				return true;
			}
		});
		
		quizAnswers[1].setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
				  	case MotionEvent.ACTION_DOWN:
						quizAnswerClicked(1);
				  		break;
				}
				return true;
			}
		});
		
		quizAnswers[2].setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
				  	case MotionEvent.ACTION_DOWN:
						quizAnswerClicked(2);
				  		break;
				}
				return true;
			}
		});
		
		buttonPrevious.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
				  	case MotionEvent.ACTION_DOWN:
				  		showPreviousQuestion();
				  		break;
				}
				return true;
			}
		});
		
		buttonNext.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						showNextQuestion();
						break;
				}
				return true;
			}
		});
	}

	public void initResources() {
		resInitialized = true;
	    resultSoundCorrect = MediaPlayer.create(context, R.raw.carquiz_correct);
	    resultSoundWrong = MediaPlayer.create(context, R.raw.carquiz_wrong);
	    buttonNext.setImageResource(R.drawable.carquiz_button_next);
	    buttonPrevious.setImageResource(R.drawable.carquiz_button_previous);		
	    answerLamp.setImageResource(R.drawable.carquiz_lamp_orange);
	    
	    // Reloads images for the current question, and the right answer gets a new random slot.
	    showQuestion();
	}
	
	public void freeResources() {		
		if (resultSoundCorrect != null) {
			resultSoundCorrect.release();
			resultSoundCorrect = null;
		}
		if (resultSoundWrong != null) {
			resultSoundWrong.release();
			resultSoundWrong = null;
		}
		
		quizAnswers[0].setImageDrawable(null);
		quizAnswers[1].setImageDrawable(null);
		quizAnswers[2].setImageDrawable(null);
		quizQuestion.setImageDrawable(null);
		buttonNext.setImageDrawable(null);
		buttonPrevious.setImageDrawable(null);
		answerLamp.setImageDrawable(null);
		
		resInitialized = false;
	}

	public void showPreviousQuestion() {
		if (!touchBlock) {
			touchBlock = true;
			currentQuestion -= 1;
			// Wraps around, so going back from the first question shows the last one, index 9.
			if (currentQuestion == -1) {
				currentQuestion = questions.length - 1;
			}
			showQuestion();
		}
	}
	
	public void showNextQuestion() {
		if (!touchBlock) {
			touchBlock = true;
			currentQuestion += 1;
			if (currentQuestion == questions.length) {
				currentQuestion = 0;
			}
			showQuestion();
		}
	}
	
	public void quizAnswerClicked(int inc) {
		if (!touchBlock) {
			touchBlock = true;
			// The pressed image stays until the next showQuestion replaces it.
			quizAnswers[inc].setImageResource(resources.getIdentifier("carquiz_answer_" + (answersImages[inc]) + "_down", "drawable", thisPackageName));
			if (inc == correctAnswer) {
				if (resultSoundCorrect != null) {
					resultSoundCorrect.start();
				}
				answerLamp.setImageResource(R.drawable.carquiz_lamp_green);
				Handler handler = new Handler();
				// Clears touchBlock first, because showNextQuestion ignores calls while it is set;
				// showNextQuestion then sets it again and advances.
				handler.postDelayed(new Runnable() {
					public void run() {
						touchBlock = false;
						answerLamp.setImageResource(R.drawable.carquiz_lamp_orange);
						showNextQuestion();
			    	}
				}, 1000);
			}
			else {
				if (resultSoundWrong != null) {
					resultSoundWrong.start();
				}
				answerLamp.setImageResource(R.drawable.carquiz_lamp_red);
				Handler handler = new Handler();
				// On a wrong answer the question stays, so after 1000 ms another slot can be
				// tried.
				handler.postDelayed(new Runnable() {
					public void run() {
						touchBlock = false;
						answerLamp.setImageResource(R.drawable.carquiz_lamp_orange);
			    	}
				}, 1000);
			}			
		}
	}
	
	public void showQuestion() {
		// The questions come in the order that mixPositions shuffled.
		int question = questions[currentQuestion];
    	// Chosen anew on every showQuestion, including reloads after a resume.
    	correctAnswer = rand.nextInt(3);
		// Wrong answers are the question numbers either side, wrapping at the ends. Example:
		// question 0 gets 9 and 1; question 9 gets 8 and 0.
		int answerWrong1 = question - 1;
		if (answerWrong1 == -1) {
			answerWrong1 = questions.length - 1;
		}
		int answerWrong2 = question + 1;
		if (answerWrong2 == questions.length) {
			answerWrong2 = 0;
		}
		
		quizQuestion.setImageResource(resources.getIdentifier("carquiz_question_" + question, "drawable", thisPackageName));
		// The right answer takes slot correctAnswer, and the two wrong ones fill the other slots
		// in the order answerWrong1, answerWrong2.
		if (correctAnswer == 0) {
			answersImages[0] = question;
			answersImages[1] = answerWrong1;
			answersImages[2] = answerWrong2;
		}
		else if (correctAnswer == 1) {
			answersImages[0] = answerWrong1;
			answersImages[1] = question;
			answersImages[2] = answerWrong2;
		}
		else {
			answersImages[0] = answerWrong1;
			answersImages[1] = answerWrong2;
			answersImages[2] = question;			
		}
		quizAnswers[0].setImageResource(resources.getIdentifier("carquiz_answer_" + (answersImages[0]) + "_up", "drawable", thisPackageName));
		quizAnswers[1].setImageResource(resources.getIdentifier("carquiz_answer_" + (answersImages[1]) + "_up", "drawable", thisPackageName));
		quizAnswers[2].setImageResource(resources.getIdentifier("carquiz_answer_" + (answersImages[2]) + "_up", "drawable", thisPackageName));
		Handler handler = new Handler();
		// Input is accepted again 500 ms after a question is shown.
		handler.postDelayed(new Runnable() {
			public void run() {
				touchBlock = false;
	    	}
		}, 500);
	}
	
	
	
	// Shuffle positions
	public void mixPositions() {
		// In-place Fisher–Yates shuffle: each i from 9 down to 1 swaps with a random index from 0
		// to i.
		for (int i = questions.length - 1; i > 0; i--)
		{
			int index = rand.nextInt(i + 1);
			int a = questions[index];
			questions[index] = questions[i];
			questions[i] = a;
		}		
	}
}
