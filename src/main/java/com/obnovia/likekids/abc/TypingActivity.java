/*
 * Runs a typing drill over the alphabet: the letters are split into parts, and for each part the
 * activity plays the opening letters aloud while the child taps the same letters in order on a
 * grid of shuffled buttons, with one more letter each round. The state moves from show to quiz
 * when playback ends, and from quiz back to show after a correct sequence; once every part is done
 * it enters finish. Good and bad taps are counted in Statistics, which is loaded from shared
 * preferences on resume and saved on pause.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.lessons.Quiz;
import com.obnovia.likekids.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class TypingActivity extends AlphabetActivity {

	private static final String KEY_STATE = "state";
	private static final String KEY_CURRENT = "current";
	private static final String KEY_CURRENT_LETTER = "currentLetter";
	private static final String KEY_INPUT = "input";

	private static final int ROWS = 4;
	private static final int[] rowIDs = { 
		R.id.letters_1,
		R.id.letters_2,
		R.id.letters_3,
		R.id.letters_4	
	};
	
	private static final int LETTERS_PER_ROW = 8;
	
	private static final int newPartDelay = 1000;
	private static final int afterLetterDelay = 500;
	private static final int sDelay = 100;
	
	private int [] mBtnIdxs;

	private Statistics mStatistics = new Statistics();
	
	/**
	 * Running tap counts for the drill, stored in preferences under keys prefixed with the
	 * Quiz.SavedState class name plus a dot.
	 */
	public static class Statistics {
		private static final String sSavePrefix = Quiz.SavedState.class.getName() + ".";
		
		public int good = 0;
		public int bad = 0;
		
		public void save(SharedPreferences.Editor editor) {
			editor.putInt(sSavePrefix + "good", good);
			editor.putInt(sSavePrefix + "bad", bad);
		}
		
		public void load(SharedPreferences prefs) {
			good = prefs.getInt(sSavePrefix + "good", 0);
			bad = prefs.getInt(sSavePrefix + "bad", 0);
		}
		
		/**
		 * Share of bad taps among all taps; for example, good 3 and bad 1 give 0.25. With no taps
		 * yet it returns 0 rather than dividing by zero.
		 */
		public float getErrorRate() {
			return good + bad == 0 ? 0 : (float)bad / (good + bad); 
		}
	}
	
	/**
	 * mParts holds the rows built by splitAlphabet and mInput is what was typed this round.
	 * mCurrentLetter is the index of the last letter the child must type, so a round asks for
	 * mCurrentLetter + 1 letters.
	 */
	private ArrayList<ArrayList<String>> mParts = new ArrayList<ArrayList<String>>();
	private ArrayList<String> mInput = new ArrayList<String>();
	private int mCurrentPart = 0;
	private int mCurrentLetter = 0;
	
	private eState mState = eState.show;
	
	/**
	 * Cleared in onPause so that delayed callbacks posted earlier do nothing while the activity is
	 * not in the foreground.
	 */
	private boolean mActivityIsRunning = false;
	
	private enum eState {
		show,
		quiz,
		finish
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mAlphabet.isEmpty()) {
			finish();
		} else {
			setContentView(R.layout.alphabet_typing);
			
			splitAlphabet(mAlphabet, mParts, LETTERS_PER_ROW);
			// Identity index table that makeButtons shuffles, so each button's tag is an index
			// into mAlphabet rather than a position on screen.
			mBtnIdxs = new int [mAlphabet.size()];
			for (int i = 0; i < mAlphabet.size(); ++i) {
				mBtnIdxs[i] = i;
			}
			
			LinearLayout btnsQuiz = (LinearLayout)findViewById(R.id.toolbar);
			btnsQuiz.findViewById(R.id.ImageButtonSee).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.delim0).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.ImageButtonText).setVisibility(View.GONE);
			btnsQuiz.findViewById(R.id.delim2).setVisibility(View.GONE);
			
			btnsQuiz.findViewById(R.id.ImageButtonSay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playPart(0);
				}
			});
			btnsQuiz.findViewById(R.id.ImageButtonRepeat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeat restarts the current part from its first letter, and newPart then
					// replays it.
					mCurrentLetter = 0;
					mInput.clear();
					newPart();
				}
			});

			makeButtons();
			enableButtons(false);
			
			if (savedInstanceState != null) {
				int stateOrdinal = savedInstanceState.getInt(KEY_STATE);
				// Any ordinal other than show or quiz maps to finish.
				mState = stateOrdinal == eState.show.ordinal() ? eState.show :
						(stateOrdinal == eState.quiz.ordinal() ? eState.quiz : eState.finish);
				mCurrentPart = savedInstanceState.getInt(KEY_CURRENT);
				mCurrentLetter = savedInstanceState.getInt(KEY_CURRENT_LETTER);
				mInput = savedInstanceState.getStringArrayList(KEY_INPUT);
				showCurrentTyping();

				// Buttons were disabled above and only a restored quiz state re-enables them; in
				// show state onResume replays the part, and playback completion enables them.
				if(mState.equals(eState.quiz)) {
					enableButtons(true);
				}
			} else {
				showCurrentTyping();
				mCurrentPart = 0;
				mCurrentLetter = 0;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE, mState.ordinal());
		outState.putInt(KEY_CURRENT, mCurrentPart);
		outState.putInt(KEY_CURRENT_LETTER, mCurrentLetter);
		outState.putStringArrayList(KEY_INPUT, mInput);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveState();
		mActivityIsRunning = false;
		mPlayer.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadState(this, mStatistics);
		mActivityIsRunning = true;
		if(mState.equals(eState.show)) {
			newPart();
		} else if(mState.equals(eState.finish)) {
			finishTyping();
		}
	}

	// Splits the alphabet into rows of at most nLettersDesired letters,
	// spreading any remainder one extra letter per row.
	private void splitAlphabet(ArrayList<String> alphabet,
			ArrayList<ArrayList<String>> parts, int nLettersDesired) {
		parts.clear();
		int nLetters = alphabet.size();
		if (nLetters != 0) {
			int lettersPerRow = nLetters;
			if (nLettersDesired < nLetters) {
				// Searches downward from the desired width for a row length that divides the count
				// exactly, or leaves no more leftovers than there are rows so each can go one per
				// row. At the desired width itself only an exact division is accepted. For 26
				// letters and 8: width 8 leaves 2 but is skipped, 7 leaves 5 over 3 rows and
				// fails, and 6 leaves 2 over 4 rows and wins, giving rows of 7, 7, 6, 6. Width 1
				// always divides, so the search always ends.
				for (int i = nLettersDesired; i > 0; --i) {
					int rows = nLetters / i;
					int remainder = nLetters % i;
					if (remainder == 0) {
						lettersPerRow = i;
						break;
					} else if (rows >= remainder) {
						if (i == nLettersDesired) {
							// continue searching
						} else {
							lettersPerRow = i;
							break;
						}
					}
				}
			}
			int rows = nLetters / lettersPerRow;
			int remainder = nLetters % lettersPerRow;
			int j = 0;
			for (int i = 0; i < rows; ++i) {
				parts.add(new ArrayList<String>());
				for (int k = 0; j < nLetters && k < lettersPerRow; ++j, ++k) {
					parts.get(i).add(alphabet.get(j));
				}
				// The first remainder rows each take one extra letter.
				if (remainder > 0 && j < nLetters) {
					--remainder;
					parts.get(i).add(alphabet.get(j));
					++j;
				}
			}
		}
	}

	private void makeButtons() {
		Utility.shuffle(mBtnIdxs);
		int letters = mAlphabet.size();
		if (letters != 0) {
			// Buttons are spread over the fixed ROWS layouts, with leftovers going to the first
			// rows; for example, 26 letters give 6 per row plus 2 extra, so rows of 7, 7, 6, 6.
			int lettersPerRow = letters / ROWS;
			int remainder = letters % ROWS;
			int j = 0;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (int i = 0; i < ROWS; ++i) {
				int ctlId = rowIDs[i];
				final LinearLayout layout = (LinearLayout) findViewById(ctlId);

				int thisRowLetters = lettersPerRow;
				if (remainder != 0) {
					--remainder;
					++thisRowLetters;
				}
				for (int k = 0; j < letters && k < thisRowLetters; ++j, ++k) {
					Button button = new Button(this);
					button.setText(mAlphabet.get(mBtnIdxs[j]));
					// The tag is the alphabet index that mOnClick reads back to find the letter.
					button.setTag(mBtnIdxs[j]);
					button.setOnClickListener(mOnClick);
					button.setLayoutParams(lp);
					button.setTextAppearance(this, android.R.style.TextAppearance_Large);
					layout.addView(button);
				}
			}
		}
	}

	private void enableButtons(boolean enable) {
		for (int i = 0; i < ROWS; ++i) {
			int ctlId = rowIDs[i];
			final LinearLayout layout = (LinearLayout) findViewById(ctlId);
			for (int j = 0; j < layout.getChildCount(); ++j) {
				View button = layout.getChildAt(j);
				button.setEnabled(enable);
			}
		}
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps outside the quiz state are ignored, which covers playback and the pause between
			// rounds.
			if(eState.quiz == mState) {
				mPlayer.stop();
				int letterIndex = (Integer)v.getTag();
				playLetter(letterIndex);

				String letter = mAlphabet.get(letterIndex);
				mInput.add(letter);

				// The whole typed sequence is checked against the start of the current part. On
				// the first mismatch the tap counts as bad, the input is cleared and the round
				// starts over, with the error sound delayed so it follows the letter's own sound.
				for(int i = 0; i < mInput.size(); ++i) {
					String typed = mInput.get(i);
					String expected = mParts.get(mCurrentPart).get(i);
					if(!typed.equals(expected)) {
						++mStatistics.bad;
						delayedCall(new Runnable() {
							public void run() {
								if(mActivityIsRunning) {
									UISounds.playBad();
								}
							}
						}, afterLetterDelay);
						
						mInput.clear();
						showCurrentTyping();
						
						return;
					}
				}
				// Each correct tap counts as good, even when the sequence is not yet complete.
				++mStatistics.good;
				showCurrentTyping();

				// Once all mCurrentLetter + 1 letters are typed, the round grows by one letter.
				// The buttons lock, the state returns to show, the good sound plays after
				// afterLetterDelay, and after a further newPartDelay newPart replays the longer
				// sequence or moves to the next part.
				if(mInput.size() == (mCurrentLetter + 1)) {
					enableButtons(false);
					++mCurrentLetter;
					mInput.clear();
					mState = eState.show;
					
					delayedCall(new Runnable() {
						public void run() {
							if(mActivityIsRunning) {
								showCurrentTyping();
								UISounds.playGood();
								
								delayedCall(new Runnable() {
									public void run() {
										if(mActivityIsRunning) {
											newPart();
										}
									}
								}, newPartDelay);
							}
						}
					}, afterLetterDelay);
				}
			}
		}
	};

	private void showCurrentTyping() {
		StringBuilder text = new StringBuilder();
		for (String s : mInput) {
			text.append(s);
		}
		TextView tv = (TextView) findViewById(R.id.txt_view);
		tv.setText(text.toString());
	}
	
	private void delayedCall(Runnable runnable, int delay) {
		// Each call makes a new Handler bound to the calling thread's looper; posted runnables are
		// never removed, which is why they check mActivityIsRunning.
		Handler h = new Handler();
		h.postDelayed(runnable, delay);
	}

	private void newPart() {
		// Advances recursively past finished parts: when every letter of the current part has been
		// typed, the next part starts at letter 0, and past the last part the drill finishes.
		if (mCurrentPart >= mParts.size()) {
			finishTyping();
		} else {
			List<String> currentPart = mParts.get(mCurrentPart);
			if (mCurrentLetter >= currentPart.size()) {
				++mCurrentPart;
				mCurrentLetter = 0;
				mInput.clear();
				newPart();
			} else {
				showCurrentTyping();
				playPart(0);
			}
		}
	}

	/**
	 * Plays letters startFrom through mCurrentLetter of the current part, sDelay apart; with
	 * mCurrentLetter 2 and startFrom 0 the first three letters play. Buttons stay disabled in show
	 * state until the completion listener switches to quiz.
	 */
	private void playPart(int startFrom) {
		mState = eState.show;
		List<String> currentPart = mParts.get(mCurrentPart);
		List<String> part = new ArrayList<String>(mCurrentLetter + 1);
		for (int i = startFrom; i < mCurrentLetter + 1; ++i) {
			part.add(currentPart.get(i));
		}

		MediaPlayer.OnCompletionListener onend = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mState = eState.quiz;
				enableButtons(true);
			}
		};

		AlphabetActivity.lettersPlaybackInterface lpi = new AlphabetActivity.lettersPlaybackInterface() {
			@Override
			public int getNewPlaybackDelay(int lettersRemaining) {
				return sDelay;
			}
		};
		mPlayer.stop();
		enableButtons(false);
		playLetters(part, onend, lpi, 0);
	}

	void finishTyping() {
		mState = eState.finish;
		showFinishMessage(R.string.StrAllLessonsFinishedMessage, 0);
	}

	/**
	 * Reads the saved counts from the same preferences file without needing an activity instance.
	 */
	public static Statistics getStatistics(Context context) {
		Statistics statistics = new Statistics();
		loadState(context, statistics);
		return statistics;
	}
	
	private static void loadState(Context context, Statistics statistics) {
		statistics.load(context.getSharedPreferences("abc.typing", Context.MODE_PRIVATE));
	}
	
	private void saveState() {
		SharedPreferences.Editor ed = getSharedPreferences("abc.typing", MODE_PRIVATE).edit();
		mStatistics.save(ed);
		// commit writes synchronously, so the counts are stored before onPause returns.
		ed.commit();
	}

}
