/*
 * Alphabet menu tab. Three buttons pick listening, quiz or typing, and the pick is stored as
 * "mode" in the "abc" preferences, which then drives the caption, images and statistics panel. On
 * each resume, hookUI wires the buttons and restores the stored pick through putViewAbcMode,
 * setPressed, updateStatistics and updateUI. Tapping the lesson image, or running the default
 * action, records the alphabet app mode and starts the activity for the stored pick. When a
 * listening or quiz activity returns with any result other than cancelled, the next exercise in
 * the order listening, quiz, typing is started.
 */
package com.obnovia.likekids.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.abc.QuizActivity;
import com.obnovia.likekids.abc.TypingActivity;
import com.obnovia.likekids.model.AppMode;
import com.obnovia.widget.FontFitTextView;

public class MenuFragmentAlphabet extends MenuFragment {

    /**
     * Lesson codes stored in the "abc" preferences. They also serve as request codes for
     * startActivityForResult, so onActivityResult can tell which exercise ended.
     */
    static final int LESSON_ALPHABET = 1;
    static final int LESSON_QUIZ = 2;
    static final int LESSON_TYPING = 3;

    /**
     * Bounds on the share of right answers (1 minus the error rate) that pick the good or bad
     * statistics picture in updateStatistics.
     */
    static final double GOOD_STATISTICS_RATE = 0.6;
    static final double BAD_STATISTICS_RATE = 0.2;

    /**
     * Set by hookUI on every resume; setPressed uses all three, so each must exist in the layout.
     */
    ImageButton mBtnListening;
    ImageButton mBtnQuiz;
    ImageButton mBtnTyping;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_alphabet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        hookUI();
        updateStatistics();
    }

    /**
     * Runs on every resume, replacing the listeners, then re-applies the stored pick to the
     * buttons and views.
     */
    private void hookUI() {
        View lessonImage = getView().findViewById(R.id.lessonImage);
        if (lessonImage != null)
            lessonImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            defaultActionImpl();
                        }
                    });

        mBtnListening = (ImageButton) getView().findViewById(R.id.btnListening);
        if (mBtnListening != null)
            mBtnListening.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setPressed(v);
                    return true;
                }
            });

        mBtnQuiz = (ImageButton) getView().findViewById(R.id.btnQuiz);
        if (mBtnQuiz != null)
            mBtnQuiz.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setPressed(v);
                    return true;
                }
            });

        mBtnTyping = (ImageButton) getView().findViewById(R.id.btnTyping);
        if (mBtnTyping != null)
            mBtnTyping.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setPressed(v);
                    return true;
                }
            });

        // Restores the stored pick, which is listening when nothing has been saved yet.
        putViewAbcMode(getAbcMode());
    }

    /**
     * Gives the pressed state and selected icon to the passed button and plain icons to the other
     * two. The mode starts as listening and changes only if the button is the quiz or typing one.
     * The mode is saved before the refreshes so they read the new value. A null button does
     * nothing.
     */
    private void setPressed(View button) {
        if (button != null) {
            int mode = LESSON_ALPHABET;

            mBtnListening.setPressed(button == mBtnListening);
            mBtnListening.setImageResource(button == mBtnListening ? R.drawable.ico_alphabet_small_selected : R.drawable.ico_alphabet_small);

            mBtnQuiz.setPressed(button == mBtnQuiz);
            mBtnQuiz.setImageResource(button == mBtnQuiz ? R.drawable.ico_quiz_small_selected : R.drawable.ico_quiz_small);
            if (button == mBtnQuiz)
                mode = LESSON_QUIZ;

            mBtnTyping.setPressed(button == mBtnTyping);
            mBtnTyping.setImageResource(button == mBtnTyping ? R.drawable.ico_writing_small_selected : R.drawable.ico_writing_small);
            if (button == mBtnTyping)
                mode = LESSON_TYPING;

            button.setPressed(true);

            putAbcMode(mode);
            updateStatistics();
            updateUI();
        }
    }

    private void putMode() {
        putMode(AppMode.ModeAlphabet.getModeCode());
    }

    /**
     * Returns LESSON_ALPHABET when no pick has been saved.
     */
    private int getAbcMode() {
        return getActivity().getSharedPreferences("abc", Context.MODE_PRIVATE).getInt("mode", LESSON_ALPHABET);
    }

    /**
     * setPressed and startExcercise call this right before code that reads the value back through
     * getAbcMode.
     */
    private void putAbcMode(int mode) {
        SharedPreferences.Editor ed = getActivity().getSharedPreferences("abc", Context.MODE_PRIVATE).edit();
        ed.putInt("mode", mode);
        ed.commit();
    }

    /**
     * Maps a stored code to its button; any code other than quiz or typing falls back to the
     * listening button.
     */
    private void putViewAbcMode(int mode) {
        View view = mBtnListening;
        if (mode == LESSON_QUIZ)
            view = mBtnQuiz;
        if (mode == LESSON_TYPING)
            view = mBtnTyping;

        setPressed(view);
        updateStatistics();
        updateUI();
    }

    /**
     * Saves the mode first so the menu shows this exercise on return, then starts the matching
     * activity with the mode as request code. An unknown code is saved, but nothing starts.
     */
    private void startExcercise(int mode) {
        Intent intent;
        putAbcMode(mode);
        switch (mode) {
            case LESSON_ALPHABET:
                intent = new Intent(getActivity().getApplicationContext(), com.obnovia.likekids.abc.ListeningActivity.class);
                startActivityForResult(intent, LESSON_ALPHABET);
                break;
            case LESSON_QUIZ:
                intent = new Intent(getActivity().getApplicationContext(), com.obnovia.likekids.abc.QuizActivity.class);
                startActivityForResult(intent, LESSON_QUIZ);
                break;
            case LESSON_TYPING:
                intent = new Intent(getActivity().getApplicationContext(), com.obnovia.likekids.abc.TypingActivity.class);
                startActivityForResult(intent, LESSON_TYPING);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a finished exercise continues with the next one
        if (resultCode != Activity.RESULT_CANCELED) {
            // A typing result matches neither branch, so the chain stops after typing. Any result
            // other than cancelled, not only OK, counts as finished.
            if (requestCode == LESSON_ALPHABET) {
                startExcercise(LESSON_QUIZ);
            }
            if (requestCode == LESSON_QUIZ) {
                startExcercise(LESSON_TYPING);
            }
        }
    }

    /**
     * Each of the four views is optional in the layout; any mode other than listening or quiz is
     * shown as typing.
     */
    private void updateUI() {
        int mode = getAbcMode();
        TextView modeCaption = (TextView) getView().findViewById(R.id.modeCaption);
        if (modeCaption != null)
            modeCaption.setText(
                    getString(
                            (mode == LESSON_ALPHABET) ? R.string.StrAlphabetListen :
                                    ((mode == LESSON_QUIZ) ? R.string.StrAlphabetQuiz : R.string.StrAlphabetType)));

        ImageView lessonImage = (ImageView) getView().findViewById(R.id.lessonImage);
        if (lessonImage != null)
            lessonImage.setImageResource(
                    (mode == LESSON_ALPHABET) ? R.drawable.alphabet_listen :
                            ((mode == LESSON_QUIZ) ? R.drawable.alphabet_quiz : R.drawable.alphabet_writing));

        ImageView modeIcon = (ImageView) getView().findViewById(R.id.modeIcon);
        if (modeIcon != null)
            modeIcon.setImageResource(
                    (mode == LESSON_ALPHABET) ? R.drawable.ico_alphabet_small_selected :
                            ((mode == LESSON_QUIZ) ? R.drawable.ico_quiz_small_selected : R.drawable.ico_writing_small_selected));

        FontFitTextView alphabet = (FontFitTextView) getView().findViewById(R.id.alphabet);
        if (alphabet != null) {
            alphabet.setVisibility((mode == LESSON_ALPHABET) ? View.VISIBLE : View.GONE);
            // The alphabet text is loaded once, the first time listening mode shows it while it is
            // still empty.
            if ((mode == LESSON_ALPHABET) && (alphabet.getText().length() == 0))
                alphabet.setText(com.obnovia.likekids.abc.AlphabetActivity.getAlphabet(getActivity(), -1));
        }

    }

    /**
     * Does nothing if the layout lacks the statistics panel. In listening mode the panel is hidden
     * and no statistics are read. Quiz mode fills two rows with the correct and wrong counts;
     * typing mode fills one row with the error rate to two decimals.
     */
    private void updateStatistics() {
        View stats = getView().findViewById(R.id.statisticsLayout);
        if (stats != null) {
            int mode = getAbcMode();

            if (mode != LESSON_ALPHABET) {
                ImageView alphabetStatSmile = (ImageView) getView().findViewById(R.id.alphabetStatSmile);
                float errorRate;
                int answers;
                if (mode == LESSON_QUIZ) {
                    getView().findViewById(R.id.statisticsRow1).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.statisticsRow2).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.statisticsRow1Name)).setText(getString(R.string.StatQCorrect));
                    ((TextView) getView().findViewById(R.id.statisticsRow2Name)).setText(getString(R.string.StatQWrong));

                    QuizActivity.Statistics statQuiz = QuizActivity.getStatistics(getActivity());
                    ((TextView) getView().findViewById(R.id.statisticsRow1Value)).setText("" + statQuiz.good);
                    ((TextView) getView().findViewById(R.id.statisticsRow2Value)).setText("" + statQuiz.bad);
                    errorRate = statQuiz.getErrorRate();
                    // The total answer count lets the grading below skip the error rate when there
                    // are no answers yet.
                    answers = statQuiz.good + statQuiz.bad;
                } else {
                    getView().findViewById(R.id.statisticsRow1).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.statisticsRow2).setVisibility(View.GONE);
                    ((TextView) getView().findViewById(R.id.statisticsRow1Name)).setText(getString(R.string.StatWErrorRate));

                    TypingActivity.Statistics statType = TypingActivity.getStatistics(getActivity());
                    errorRate = statType.getErrorRate();
                    answers = statType.good + statType.bad;
                    ((TextView) getView().findViewById(R.id.statisticsRow1Value)).setText(String.format("%.2f", errorRate));
                }

                // The thresholds are on the share of right answers: an error rate of 0.3 gives the
                // good drawable and 0.9 the bad one, while 0.6 or no answers give the normal one.
                int abc_stat = R.drawable.abc_stat_normal;
                if (answers != 0) {
                    if (1 - errorRate > GOOD_STATISTICS_RATE)
                        abc_stat = R.drawable.abc_stat_good;
                    // Both checks cannot hold at once, since the good bound is above the bad one;
                    // a share exactly on either bound keeps the normal picture.
                    if (1 - errorRate < BAD_STATISTICS_RATE)
                        abc_stat = R.drawable.abc_stat_bad;
                }

                if (alphabetStatSmile != null)
                    alphabetStatSmile.setImageResource(abc_stat);
            }

            // Panel is hidden for listening and shown for quiz or typing.
            stats.setVisibility((mode == LESSON_ALPHABET) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Records the alphabet app mode in the "General" preferences, then starts the exercise stored
     * in "abc", which is listening by default.
     */
    @Override
    protected void defaultActionImpl() {
        putMode();
        int abcMode = getAbcMode();
        startExcercise(abcMode);
    }
}
