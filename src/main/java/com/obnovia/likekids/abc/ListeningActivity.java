/*
 * Lesson screen that plays every alphabet entry in turn, shows the previous, current and next
 * entries in three letter fields, and advances the display from the playback callback before each
 * sound. Pause, previous and next buttons steer it. The paused flag lives only in the pause
 * button's tag, so setPaused must run after setContentView and before any isPaused. The index and
 * both flags survive recreation, and the end of the last sound shows the finish dialog.
 */
package com.obnovia.likekids.abc;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnovia.likekids.R;

import java.util.ArrayList;

public class ListeningActivity extends AlphabetActivity
{
	private static final String KEY_PAUSED = "paused";
	private static final String KEY_FINISHED = "finished";
	private static final String KEY_CUR_LETTER = "curLetter";
	private final int TIMEOUT = 2000;
	/**
	 * Index into mAlphabet of the shown letter; -1 until playback first reaches a letter.
	 */
	private int mCurLetter = -1;
	private boolean mFinished = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (mAlphabet.isEmpty())
		{
			finish();
		}
		else
		{
			setContentView(R.layout.alphabet_listening);
			boolean pause = false;
			if (null != savedInstanceState)
			{
				mCurLetter = savedInstanceState.getInt(KEY_CUR_LETTER);
				pause = savedInstanceState.getBoolean(KEY_PAUSED);
				mFinished = savedInstanceState.getBoolean(KEY_FINISHED);
			}
			setPaused(pause);
			
			((LettersField) findViewById(R.id.letterLeft)).setMeasuredText("W");
			((LettersField) findViewById(R.id.letterMid)).setMeasuredText("W");
			((LettersField) findViewById(R.id.letterRight)).setMeasuredText("W");
			
			// A recreated lesson that had finished shows its dialog again.
			if (mFinished)
				finishAlphabet();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_FINISHED, mFinished);
		outState.putInt(KEY_CUR_LETTER, mCurLetter);
		outState.putBoolean(KEY_PAUSED, isPaused());
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Sound stops whenever the screen leaves the foreground.
		mPlayer.stop();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		hookUI();
		
		final boolean paused = isPaused();
		// A running lesson restarts from the saved index and replays the current letter; otherwise
		// the letters are only shown.
		if (!paused && !mFinished)
		{
			startAlphabet();
		}
		else
		{
			visualizeCurrLetter();
		}
	}

	private void hookUI()
	{
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPaused())
					resume();
				else
					pause();
			}
		});

		btn = (ImageButton) btns.findViewById(R.id.btn_prev);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});

		btn = (ImageButton) btns.findViewById(R.id.btn_next);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	private void setViewLetter(int viewId, String letter, boolean hl)
	{
		LettersField lf = (LettersField) findViewById(viewId);
		ArrayList<String> seq = new ArrayList<String>();
		seq.add(letter);
		lf.setSequence(seq, hl ? 0 : -1);
	}
	
	private void visualizeCurrLetter()
	{
		// Ends of the list give empty text, which draws nothing. Example: with 26 entries and
		// index 25 the fields show entries 24, 25 and nothing; at -1 only the right field shows
		// entry 0.
		final String ltrLeft = mCurLetter <= 0 ? "" : mAlphabet.get(mCurLetter - 1);
		final String ltrMid = mCurLetter < 0 ? "" : mAlphabet.get(mCurLetter);
		final String ltrRight = mCurLetter >= mAlphabet.size() - 1 ? "" : mAlphabet.get(mCurLetter + 1);

		setViewLetter(R.id.letterLeft, ltrLeft, false);
		setViewLetter(R.id.letterMid, ltrMid, true);
		setViewLetter(R.id.letterRight, ltrRight, false);
	}
	
	private void startAlphabet()
	{
		visualizeCurrLetter();
		playAll();
	}
	
	private void playAll()
	{
		MediaPlayer.OnCompletionListener onend = new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				finishAlphabet();
			}
		};
		lettersPlaybackInterface lpi = 
			new lettersPlaybackInterface()
		{
			@Override
			public int getNewPlaybackDelay(int lettersRemaining)
			{
				// remaining counts the letters queued after the one about to play, so this
				// recovers that letter's index. Example: 26 entries started at 3 copy 23 letters;
				// removing the first leaves 22, and 26 - 22 - 1 = 3.
				mCurLetter = mAlphabet.size() - lettersRemaining - 1;
				visualizeCurrLetter();
				return TIMEOUT;
			}
		};

		// A start of -1 plays from the first entry.
		play(mAlphabet, onend, lpi, mCurLetter);
	}
	
	private void playCurrentLetter()
	{
		if (-1 != mCurLetter && mCurLetter < mAlphabet.size())
		{
			ArrayList<String> letter = new ArrayList<String>();
			letter.add(mAlphabet.get(mCurLetter));
			// No callbacks are passed, so the index and the display do not advance.
			play(letter, null, null, -1);
		}
	}
	
	private void play(ArrayList<String> seq, MediaPlayer.OnCompletionListener onend, 
			lettersPlaybackInterface lpi, int startLetter)
	{
		// The current sound is stopped before a new sequence starts.
		mPlayer.stop();
		playLetters(seq, onend, lpi, startLetter);
	}
	
	private void pause()
	{
		final boolean pause = isPaused();
		if (!pause)
		{
			setPaused(true);
			mPlayer.stop();
		}
	}

	private void resume()
	{
		final boolean pause = isPaused();
		if (pause)
		{
			setPaused(false);
			startAlphabet();
		}
	}

	private void next()
	{
		if (-1 != mCurLetter && mCurLetter < mAlphabet.size())
		{
			// At the last entry the index stays put, so next replays that entry.
			if (mCurLetter < mAlphabet.size() - 1)
				mCurLetter++;
			
			boolean pause = isPaused();
			// While running, playback restarts from the new index; while paused, only that letter
			// is shown and played.
			if (!pause)
			{
				startAlphabet();
			}
			else
			{
				visualizeCurrLetter();
				playCurrentLetter();
			}
		}
	}

	private void prev()
	{
		if (-1 != mCurLetter)
		{
			// At the first entry the index stays at 0.
			if (mCurLetter > 0)
				mCurLetter--;

			boolean pause = isPaused();
			if (!pause)
			{
				startAlphabet();
			}
			else
			{
				visualizeCurrLetter();
				playCurrentLetter();
			}
		}
	}

	private void setPaused(boolean pause)
	{
		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);
		// A paused button shows the play icon, and a running one the pause icon.
		btn.setImageResource(pause ? R.drawable.ic_media_play : R.drawable.ic_media_pause);
		btn.setTag(pause);
	}
	
	private boolean isPaused()
	{
		LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		ImageButton btn = (ImageButton) btns.findViewById(R.id.btn_pause);

		return (Boolean) btn.getTag();
	}
	
	void finishAlphabet()
	{
		mFinished = true;
		// R.string.Yes is non-zero, so the dialog offers the next-lesson button.
		showFinishMessage(R.string.StrLessonFinishedMessage, R.string.Yes);
	}
}
