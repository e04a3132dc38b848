/*
 * Runs an alphabet lesson in rounds. The alphabet is cut into pages of six cards, each card a run
 * of letters. Each page is first shown card by card in a popup that plays and highlights its
 * letters. It is then quizzed by playing one card's sound and counting a touch on the matching
 * card as good, or on any other card as bad. After the last page, the alphabet is re-cut into more
 * pages of shorter cards until a card would hold less than one letter and the quiz finishes;
 * mState, mCurrent and mCurrentLetter are shared by button handlers, the touch listener and
 * playback callbacks.
 */
package com.obnovia.likekids.abc;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.lessons.Quiz;
import com.obnovia.likekids.utility.Utility;

import java.util.ArrayList;

public class QuizActivity extends AlphabetActivity {

    private static final String KEY_CURRENT= "current";
    private static final String KEY_IDX= "idxs";
    private static final String KEY_IDX_SOUND= "idxsSnd";
    private static final String KEY_NPAGES= "nPages";
    private static final String KEY_PAGE= "nPage";

    private static final String KEY_STATE = "state";     // eState
    private static final String KEY_PAUSED = "paused";  // bool
    private static final String KEY_CURRENT_LETTER = "currentLetter";    // int

    private static final String KEY_CURRENT_LEFT = "currentLeft";

    public static class Statistics
    {
        /**
         * Keys are stored as this prefix plus "good" or "bad", in the preferences file that
         * loadState and saveState open.
         */
        private static final String sSavePrefix = Quiz.SavedState.class.getName() + ".";
        public int good= 0;
        public int bad= 0;

        /**
         * Only puts the counts into the editor; saveState commits it.
         */
        public void save(SharedPreferences.Editor pe)
        {
            pe.putInt(sSavePrefix+ "good", this.good);
            pe.putInt(sSavePrefix + "bad", this.bad);
        };

        /**
         * Missing keys load as zero, so a first run starts from 0 good and 0 bad.
         */
        public void load(SharedPreferences sp)
        {
            this.good= sp.getInt(sSavePrefix+ "good", 0);
            this.bad= sp.getInt(sSavePrefix+ "bad", 0);
        };

        public float getErrorRate()
        {
            // Returns the share of wrong answers, 0 when none were given; 3 good and 1 bad gives
            // 0.25.
            return this.good + this.bad == 0 ? 0 : ((float)this.bad)/(this.good + this.bad);
        }
    }
    /**
     * Reloaded from preferences in every onResume, so counts add up across sessions rather than
     * per run.
     */
    private Statistics mStatistics= new Statistics();

    /**
     * Also the length of mIdxs, mIdxsSnd and s_CIDs; the page maths in calcPages, nextPage and the
     * saved page numbers divide by it.
     */
    private static final int cardsPerPage= 6;

	/**
	 * Pause in ms after a card's last letter (lettersRemaining 0) or between letters, chosen by
	 * play for the show or quiz state.
	 */
	private static final int sDelayCard_show = 1000;
	private static final int sDelayCard_quiz = 1500;
	private static final int sDelayLtts_show = 500;
	private static final int sDelayLtts_quiz = 500;
	
	/**
	 * Each view's tag is its position here, not the digit in its id, since view1 and view2 are
	 * listed in swapped order; the touch listener maps that position through mIdxs to a card.
	 */
	private static final int s_CIDs[]= 
	{ R.id.txt_view0
	, R.id.txt_view2
	, R.id.txt_view1
	, R.id.txt_view3
	, R.id.txt_view4
	, R.id.txt_view5
	};

    private enum eState
    { show
    , quiz
    , finish;
    };

    private eState mState = eState.show;
	
	/**
	 * Index of the card on show in show state, or of the question (an index into mIdxsSnd) in quiz
	 * state.
	 */
	private int mCurrent = 0;
    /**
     * Number of the current card's letters already counted as played in show state; -1 before the
     * first.
     */
    private int mCurrentLetter= -1;

	/**
	 * mIdxs maps view position to card and is reshuffled per question; mIdxsSnd is the order cards
	 * are asked in, shuffled once per quiz.
	 */
	private int mIdxs[] = new int[] {0, 1, 2, 3, 4, 5};
	private int mIdxsSnd[] = new int[] {0, 1, 2, 3, 4, 5};

    /**
     * mCurSet holds every card of the current cut, mCurLeft the cards not yet put on a page, and
     * mCurTask the up to six cards of the page in play.
     */
    private ArrayList<ArrayList<String>> mCurSet= new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<String>> mCurTask= new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<String>> mCurLeft= new ArrayList<ArrayList<String>>();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // With no letters no cards can be cut, so the activity closes.
        if (mAlphabet.isEmpty())
            { finish(); return; }

		setContentView(R.layout.alphabet_quiz);
		
		for (int i= 0; s_CIDs.length != i; i++)
		{
			findViewById(s_CIDs[i]).setTag(i);
		}
	
		// buttons on show page
        LinearLayout btns = (LinearLayout) findViewById(R.id.buttons);
		((ImageButton) btns.findViewById(R.id.btn_pause)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isPaused())
					pauseShow();
				else
					resumeShow();
			}
		});
		((ImageButton) btns.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextPopup();
			}
		});
		((ImageButton) btns.findViewById(R.id.btn_skip)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startQuiz();
			}
		});
        // end of show page

        // quiz toolbar
        LinearLayout btnsQuiz = (LinearLayout) findViewById(R.id.toolbar);
		btnsQuiz.findViewById(R.id.ImageButtonSee).setVisibility(View.GONE);
		btnsQuiz.findViewById(R.id.delim0).setVisibility(View.GONE);
		   	btnsQuiz.findViewById(R.id.ImageButtonText).setVisibility(View.GONE);
		btnsQuiz.findViewById(R.id.delim2).setVisibility(View.GONE);
		((ImageButton) btnsQuiz.findViewById(R.id.ImageButtonSay)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playCurrentTask();
			}
		});
		((ImageButton) btnsQuiz.findViewById(R.id.ImageButtonRepeat)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startShow();
			}
		});		

		// restore state
		if (null != savedInstanceState){
            // A missing key reads as 0, which is show; any ordinal other than show or quiz maps to
            // finish.
            final int stateOrdinal= savedInstanceState.getInt(KEY_STATE);
            mState= stateOrdinal == eState.show.ordinal() ? eState.show
                    : stateOrdinal == eState.quiz.ordinal() ? eState.quiz
                    : eState.finish;
			// Re-cuts with the saved page count and drops page*6 cards from mCurLeft, so the
			// nextPage call below takes the same page again. With 12 cards on the second page, the
			// save wrote nPages 2 and page 1; six cards are removed and nextPage takes the last
			// six.
			final int nPages= savedInstanceState.getInt(KEY_NPAGES);
			final int page= savedInstanceState.getInt(KEY_PAGE);
            calcPages(nPages);
            mCurLeft.addAll(mCurSet);
            for (int p= 0; p < page && !mCurLeft.isEmpty(); p++)
            {
                for (int i= 0; i < cardsPerPage && !mCurLeft.isEmpty(); i++)
                    mCurLeft.remove(0);
            }
			mCurrent = savedInstanceState.getInt(KEY_CURRENT);
			mIdxs = savedInstanceState.getIntArray(KEY_IDX);
			mIdxsSnd = savedInstanceState.getIntArray(KEY_IDX_SOUND);
			// Letter progress and pause matter only in show; onResume uses them to resume or
			// redraw the popup.
			if (mState.equals(eState.show))
			{
                final boolean paused= savedInstanceState.getBoolean(KEY_PAUSED);
                mCurrentLetter= savedInstanceState.getInt(KEY_CURRENT_LETTER);
                setPaused(paused);
			}
            // Both branches only put the page on screen; the show popup itself starts in onResume.
            this.nextPage();
		}
		else
            this.nextPage();
	}

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current state, page and card
        outState.putInt(KEY_STATE, mState.ordinal());
        // The stored page is the zero-based page of the cards in mCurTask: 12 cards with 6 left
        // gives (12-6-1)/6 = 0.
        outState.putInt(KEY_NPAGES, mCurSet.size() / cardsPerPage);
        outState.putInt(KEY_PAGE, (mCurSet.size() - mCurLeft.size() - 1) / cardsPerPage);
        outState.putInt(KEY_CURRENT, mCurrent);
        outState.putInt(KEY_CURRENT_LEFT, mCurLeft.size());
        outState.putIntArray(KEY_IDX, mIdxs);
        outState.putIntArray(KEY_IDX_SOUND, mIdxsSnd);
        if (eState.show.equals(mState))
        {
            outState.putBoolean(KEY_PAUSED, this.isPaused());
            outState.putInt(KEY_CURRENT_LETTER, mCurrentLetter);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Writes the counts on every pause, matching the reload in onResume.
        saveState();
        stopCurrentPopup();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadState(this, mStatistics);
        if (mState.equals(eState.show))
        {
            final View popup= this.findViewById(R.id.alphabet_popup_view);
            popup.setVisibility(View.VISIBLE);
            if (!isPaused())
            {
                // continueCardPopup skips mCurrentLetter+1 letters, so stepping back one first
                // replays the interrupted letter; -1 stays -1 so a card not yet started plays from
                // its start.
                if (-1 != mCurrentLetter)
                    mCurrentLetter--;
                continueCardPopup();
            }
            else
            {
                // When paused, only the letters and the highlight are redrawn, with no playback.
                showPopupSequence();
                final LettersField tx = (LettersField) popup.findViewById(R.id.txt);
                tx.highlight(mCurrentLetter);
            }
        }

        // Returning to a finished quiz shows the finish message again.
        if (mState.equals(eState.finish))
            this.finishQuiz();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mPlayer.stop();
    }

    /**
     * Replays the current page from its first card; both the Repeat button and a finished page
     * lead here.
     */
    private void startShow() {
        mState = eState.show;
		mCurrent = 0;
        showCardPopup();
    }

	private void pauseShow() {
		stopCurrentPopup();
		setPaused(true);
	}
	
	private void resumeShow() {
        // -1 means nothing was played yet and must stay -1, as in onResume.
        if (-1 != mCurrentLetter)
            mCurrentLetter--;
        continueCardPopup();
	}
	
	/**
	 * Skips the rest of the current card; past the last card the quiz begins.
	 */
	private void nextPopup() {
		mCurrent++;
        mCurrentLetter= -1;
		if (mCurrent >= mCurTask.size()) {
			startQuiz();
		} else {
			stopCurrentPopup();
			continueCardPopup();
		}
	}
	
	private void showCardPopup () {
        mCurrentLetter= -1;
		final View popup = findViewById(R.id.alphabet_popup_view);
		popup.setVisibility(View.VISIBLE);
        continueCardPopup();
	} 

    /**
     * Draws the current card and plays its letters after index mCurrentLetter; with mCurrentLetter
     * 1 and letters A,B,C,D only C and D play. Completion in show state moves to the next card, or
     * to the quiz after the last, so cards chain without input.
     */
    void continueCardPopup()
    {
        setPaused(false);
        final ArrayList<String> playSequence= showPopupSequence();
        // init handlers
        final View popup= this.findViewById(R.id.alphabet_popup_view);
        final LettersField tx = (LettersField) popup.findViewById(R.id.txt);
        MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                popup.setVisibility(View.GONE);
                // In quiz state completion must not advance mCurrent, which then counts questions.
                if (eState.show == mState)
                {
                    mCurrent++;
                    if (mCurrent >= mCurTask.size())
                        startQuiz();
                    else
                        showCardPopup();
                }
            }
        };
        // play
        ArrayList<String> tPlay= (ArrayList<String>)playSequence.clone();
        // remove all played
        for (int i= 0; i < (mCurrentLetter + 1) && !tPlay.isEmpty(); i++)
            tPlay.remove(0);
        this.play(tPlay, completionListener, tx);
    }

    /**
     * Shows the letters of card mCurrent and returns them; an out-of-range mCurrent gives an empty
     * sequence.
     */
    private ArrayList<String> showPopupSequence()
    {
        final View popup= this.findViewById(R.id.alphabet_popup_view);
        ArrayList<String> list;
        if (mCurrent< mCurTask.size())
            list= mCurTask.get(mCurrent);
        else
            list= new ArrayList<String>();
        // show sequence
        final LettersField tx = (LettersField) popup.findViewById(R.id.txt);
        tx.setSequence(list);
        return list;
    }

	private void stopCurrentPopup()
	{
        mPlayer.stop();
	}
	
	/**
	 * The pause state lives in the pause button's tag and shows as its icon, a play icon while
	 * paused.
	 */
	private void setPaused(boolean aPaused)
	{
		final ImageButton btnPause = (ImageButton) ((LinearLayout) findViewById(R.id.buttons)).findViewById(R.id.btn_pause);
        btnPause .setImageResource(aPaused
                        ? R.drawable.ic_media_play
                        : R.drawable.ic_media_pause);
		btnPause.setTag(aPaused);
	}
	
	private boolean isPaused()
	{
		final ImageButton btnPause = (ImageButton) ((LinearLayout) findViewById(R.id.buttons)).findViewById(R.id.btn_pause);
		final Object oPaused= btnPause.getTag();
		// A button whose tag was never set reads as not paused.
		return oPaused == null ? false : (Boolean)oPaused;
	}

	private void startQuiz() {
		mPlayer.stop();
		mState = eState.quiz;
		mCurrent = 0;
		// The asking order is shuffled once per quiz, while showTask reshuffles card positions for
		// each question.
		Utility.shuffle(mIdxsSnd);
		findViewById(R.id.alphabet_popup_view).setVisibility(View.GONE);
		showTask();
	}
		
	private void showTask() {
        Utility.shuffle(mIdxs);
        displayCards();
        playCurrentTask();
	}

    /**
     * Plays the card asked at question mCurrent with no completion handler and no highlight; the
     * index checks make the Say button do nothing once mCurrent is out of range.
     */
    private void playCurrentTask()
    {
        // play current task
        if (mCurrent >= 0 && mCurrent < mIdxsSnd.length)
        {
            final int taskIdx= mIdxsSnd[mCurrent];
            if (taskIdx >= 0 && taskIdx < mCurTask.size())
                play(mCurTask.get(taskIdx), null, null);
        }
    }

    /**
     * Cuts the alphabet into pages*6 cards, card i taking letters up to index (i+1)*step. With 33
     * letters and 1 page, step is 5.5: card 0 gets letters 0-5 and card 1 gets 6-10. Returns
     * false, leaving mCurSet as it was, when step is below 1.
     */
    private boolean calcPages(int pages)
    {
        final int letters= mAlphabet.size();
        final double step = ((double) letters) / pages / cardsPerPage;
        if(step < 1)
            return false;
        
        mCurSet.clear();
        for (int i = 0, j = 0; i < pages * cardsPerPage; i++)
        {
            if(mCurSet.size() < i + 1)
                mCurSet.add(new ArrayList<String>());
            for (; j < letters && j < (i+1) * step; j++)
                mCurSet.get(i).add(mAlphabet.get(j));
        }
        
        return true;
    }

    /**
     * Fills mCurTask with the next six cards. When all cards are used it re-cuts with one more
     * page than before, so cards shrink each round; false means no finer cut exists. With 33
     * letters the page counts run 1 to 5 (step 1.1), and 6 fails at 33/36.
     */
    private boolean nextPage()
    {
        if (mCurLeft.isEmpty())
        {
            final int pages = mCurSet.size()/cardsPerPage + 1;
            if(!calcPages(pages))
                return false;
            mCurLeft.addAll(mCurSet);
        }
        mCurTask.clear();
        while(0 != mCurLeft.size() && cardsPerPage > mCurTask.size())
            mCurTask.add(mCurLeft.remove(0));
        displayCards();
        return true;
    }

    /**
     * Zero-based number of the page in play: 12 cards with 0 left gives 12/6 = 2, less one is 1;
     * the first page gives 6/6 = 1, less one is 0.
     */
    int getCurrentTaskIndex()
    {
        int index= (mCurSet.size() - mCurLeft.size())/cardsPerPage;
        if (index > 0 )
            index--;
        return index;
    }

    /**
     * View i shows card mIdxs[i]; views beyond the cards in mCurTask are hidden and lose their
     * touch listener.
     */
    private void displayCards()
    {
        // show words
        for (int i = 0; s_CIDs.length != i; i++)
        {
            TextView tv = ((TextView) findViewById(s_CIDs[i]));
            final boolean isEnabled= i < mCurTask.size();
            tv.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            tv.setOnTouchListener(isEnabled ? mOnTouch : null);
            if (isEnabled)
                tv.setText(getString(mCurTask.get(mIdxs[i])));
        }
    }
	
    private View.OnTouchListener mOnTouch = new View.OnTouchListener()
    {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent aEvent)
        {
        	// Touches outside quiz state are ignored.
        	if (eState.quiz == mState)
        	{
	            mPlayer.stop();
	              
	            // The answer is right when the touched position holds the card being asked; a
	            // wrong touch counts as bad and leaves the same question open.
	            if(mIdxs[(Integer) v.getTag()] != mIdxsSnd[mCurrent]) {
                    UISounds.playBad();
                    mStatistics.bad++;
	            } else {
                    mStatistics.good++;
                    UISounds.playGood();

                    // After six right answers the page ends: the next page is shown card by card,
                    // or the quiz finishes when nextPage can cut no more.
                    mCurrent++;
                    if (mCurrent < mCurTask.size())
                        showTask();
                    else if (!nextPage())
                        finishQuiz();
                    else
                        startShow();
                }
            }
        	
            // the touch is not consumed
            return false;
        }
    };

    /**
     * Plays a letter list through playLetters. The callback that asks for each pause also advances
     * mCurrentLetter in show state and highlights it when tx is given, so continueCardPopup and
     * the pause buttons know how far a card got.
     */
    public void play(ArrayList<String> set, final MediaPlayer.OnCompletionListener onend, final LettersField tx)
    {
        lettersPlaybackInterface lpi= new lettersPlaybackInterface()
        {
            @Override
            public int getNewPlaybackDelay(int lettersRemaining)
            {
                if (eState.show == mState)
                    mCurrentLetter++;
                if (null != tx)
                    tx.highlight(mCurrentLetter);
                return eState.show== mState
                        ? lettersRemaining == 0 ? sDelayCard_show : sDelayLtts_show
                        : lettersRemaining == 0 ? sDelayCard_quiz : sDelayLtts_quiz;
            }
        };
        this.playLetters(set, onend, lpi, 0);
    }

    void finishQuiz()
    {
        // The counts are written before the switch to finish, so getStatistics sees the final
        // values.
        saveState();
        mState = eState.finish;
        this.showFinishMessage(R.string.StrLessonFinishedMessage, R.string.Yes);
    }

    /**
     * Reads the stored counts without an instance, from the same preferences file the activity
     * writes.
     */
    public static Statistics getStatistics(final Context context)
    {
        final Statistics stats= new Statistics();
        loadState(context, stats);
        return stats;
    }

    private static void loadState(final Context context, Statistics stats)
    {
        SharedPreferences sp = context.getSharedPreferences("abc.quiz", Context.MODE_PRIVATE);
        stats.load(sp);
    }

    private void saveState()
    {
        // сохраняем результаты
        SharedPreferences.Editor ed = getSharedPreferences("abc.quiz", Context.MODE_PRIVATE).edit();
        mStatistics.save(ed);
        // commit writes synchronously before returning.
        ed.commit();
    }
}
