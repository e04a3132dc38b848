/*
 * Shows the tenses menu page: the user picks a practice or challenge mode, the choice is kept in
 * the "tenses" preferences, a statistics table shows per-tense progress, and tapping the lesson
 * image starts the matching activity. The mode buttons and the image listener are wired only when
 * the layout contains tenses_v2. buildMenu runs after the activity is created and again on every
 * resume. It caches whether theory assets exist for the current user language, so the asset check
 * repeats only when that language changes. setPressed is the only path that writes the mode, and
 * updateUI reads it back from preferences to pick the caption and image.
 */
package com.obnovia.likekids.menu;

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
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.grammar.Lessons;
import com.obnovia.likekids.grammar.Loader;
import com.obnovia.likekids.grammar.Statistics;
import com.obnovia.likekids.grammar.TensesQuizActivity;
import com.obnovia.likekids.model.AppMode;

import java.util.Map;

public class MenuFragmentTenses extends MenuFragment {

    /**
     * Codes stored under the "mode" key of the "tenses" preferences; practice is the default when
     * nothing is stored yet.
     */
    static final int MODE_CHALLENGE = 1;
    static final int MODE_PRACTICE = 2;

    /**
     * Language for which m_hasTheory was last computed; it is null until the first buildMenu, so
     * the first call always runs the asset check.
     */
    String m_userLanguage;
    boolean m_hasTheory;

    /**
     * Assigned only in hookUI when the tenses_v2 layout is present, otherwise they stay null.
     */
    ImageButton mBtnChallenge;
    ImageButton mBtnPractice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_tenses, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hookUI must run before buildMenu, because buildMenu goes through putViewTensesMode to
        // setPressed, which dereferences both button fields.
        hookUI();
        buildMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up a change of the default user language made elsewhere; on
        // first display the second call skips the asset check because the language is already
        // cached.
        buildMenu();
        updateStatistics();
    }

    private void hookUI() {
        if (getView().findViewById(R.id.tenses_v2) != null) {
            mBtnPractice = (ImageButton) getView().findViewById(R.id.btnPractice);
            mBtnChallenge = (ImageButton) getView().findViewById(R.id.btnChallenge);

            // Returning true consumes every touch event, so any touch (down, move or up) selects
            // the mode and the button's own press handling never runs; setPressed sets the pressed
            // state by hand instead.
            mBtnPractice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setPressed(v);
                    return true;
                }
            });

            mBtnChallenge.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    setPressed(v);
                    return true;
                }
            });

            getView().findViewById(R.id.lessonImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultActionImpl();
                }
            });
        }
    }

    private void buildMenu() {
        String language = Loader.getDefaultUserLanguage();

        // The theory check reads assets, so it is redone only when the language differs from the
        // cached one.
        if (m_userLanguage == null || !m_userLanguage.equals(language)) {
            m_userLanguage = language;
            m_hasTheory = Loader.hasTheory(getMainActivity().getAssets(), language);
        }

        if (getView().findViewById(R.id.tenses_v2) != null) {
            // defaultActionImpl later reads this visibility to decide whether to honour the stored
            // mode.
            getView().findViewById(R.id.tenses_buttons).setVisibility(m_hasTheory ? View.VISIBLE : View.GONE);

            if (m_hasTheory) {
                // Restoring the saved mode goes through setPressed, which also writes the same
                // mode back and refreshes the caption and image.
                putViewTensesMode(getTensesMode());
            } else {
                updateUI();
            }
        }
    }

    /**
     * Marks the given button as selected and the other as not, swapping their icons. Any button
     * other than mBtnChallenge counts as practice, e.g. mBtnPractice gives mode 2. A null button,
     * which occurs when the buttons were never hooked, changes nothing.
     */
    private void setPressed(View button) {
        if (button != null) {
            mBtnPractice.setPressed(button == mBtnPractice);
            mBtnPractice.setImageResource((button == mBtnPractice) ? R.drawable.ico_tenses_practice_small_selected : R.drawable.ico_tenses_practice_small);
            mBtnChallenge.setPressed(button == mBtnChallenge);
            mBtnChallenge.setImageResource((button == mBtnChallenge) ? R.drawable.ico_tenses_challenge_small_selected : R.drawable.ico_tenses_challenge_small);

            int mode = (button == mBtnChallenge) ? MODE_CHALLENGE: MODE_PRACTICE;

            button.setPressed(true);

            // The mode must be saved before updateUI, since updateUI reads it from preferences
            // rather than taking it as a parameter.
            putTensesMode(mode);

            updateUI();
        }
    }

    /**
     * Without theory, the generic continue caption and image are shown whatever mode is stored.
     * Both views are null-checked because a layout may lack them.
     */
    private void updateUI() {
        int mode = getTensesMode();

        ImageView lessonImage = (ImageView) getView().findViewById(R.id.lessonImage);
        TextView modeCaption = (TextView) getView().findViewById(R.id.modeCaption);

        if (m_hasTheory) {
            if (modeCaption != null) {
                modeCaption.setText(getString((mode == MODE_PRACTICE) ? R.string.StrBtnPractice : R.string.StrBtnChallenge));
            }
            if (lessonImage != null) {
                lessonImage.setImageResource((mode == MODE_PRACTICE) ? R.drawable.tenses_practice : R.drawable.tenses_challenge);
            }
        }
        else {
            if (modeCaption != null) {
                modeCaption.setText(getString(R.string.StrBtnContinue));
            }
            if (lessonImage != null) {
                lessonImage.setImageResource(R.drawable.tenses);
            }
        }
    }

    private int getTensesMode() {
        SharedPreferences settings = getActivity().getSharedPreferences("tenses", Context.MODE_PRIVATE);
        int mode = settings.getInt("mode", MODE_PRACTICE);

        return mode;
    }

    private void putTensesMode(int mode) {
        SharedPreferences settings = getActivity().getSharedPreferences("tenses", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("mode", mode);
        ed.commit();
    }

    private void putViewTensesMode(int mode) {
        // Any stored value other than challenge, including an unexpected one, selects the practice
        // button.
        View view = (mode == MODE_CHALLENGE) ? mBtnChallenge: mBtnPractice;
        setPressed(view);
    }

    private void putMode() {
        putMode(AppMode.ModeTenses.getModeCode());
    }

    /**
     * Maps a 0–100 percentage to stars; zero gives no stars, and any positive value gives at least
     * one. With 5 stars: 50 → 4·0.5+1 = 3, 100 → 5, 10 → 1.4, truncated to 1.
     */
    private int progressValue(int progress, int stars) {
        return (progress == 0) ? 0 : (int) ((stars - 1) * (progress / 100.0) + 1.0);
    }

    /**
     * Fills one table row per progress entry in the map's iteration order. Entries beyond the row
     * count are dropped, and rows left without an entry are hidden.
     */
    private void updateStatistics() {
        TableLayout table = (TableLayout) getView().findViewById(R.id.statsTable);
        if (table != null) {
            // When isResumingInMenu reports true, reloading is skipped and the flag is reset, so
            // the progress already held by Statistics is shown.
            if (!isResumingInMenu()) {
                Statistics.getInstance().loadProgress(getMainActivity());
            } else {
                resetResumeFlag();
            }

            int nTimes = 0;
            Map<String, Integer> progress = Statistics.getInstance().getProgress();
            if (progress != null) {
                for (Map.Entry<String, Integer> entry : progress.entrySet()) {
                    if (nTimes >= table.getChildCount()) {
                        break;
                    }

                    boolean tenseAvailable = Statistics.getInstance().isTenseAvailable(entry.getKey());

                    TableRow row = (TableRow) table.getChildAt(nTimes);
                    // Only the first cell gets the tense label, and only if it is a TextView;
                    // every RatingBar in the row gets the rating.
                    for (int j = 0; j < row.getChildCount(); ++j) {
                        View view = row.getChildAt(j);
                        if (j == 0 && view instanceof TextView) {
                            TextView textView = (TextView) view;
                            // The tense key is looked up as a string resource name; when none
                            // exists, getIdentifier returns 0 and the raw key is shown.
                            int resId = getResources().getIdentifier(
                                    entry.getKey(), "string", getMainActivity().getPackageName());
                            String text = (resId == 0)
                                    ? entry.getKey()
                                    : getResources().getString(resId);

                            textView.setText(text);
                            textView.setTextColor(getResources().getColor(tenseAvailable ? R.color.statistics_color : R.color.statistics_color_na));
                        }
                        if (view instanceof RatingBar) {
                            RatingBar ratingBar = (RatingBar) view;
                            if (tenseAvailable) {
                                ratingBar.setRating(progressValue(entry.getValue(), ratingBar.getNumStars()));
                                ratingBar.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE rather than GONE keeps the bar's space, so the row
                                // layout stays aligned with the other rows.
                                ratingBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    row.setVisibility(View.VISIBLE);
                    ++nTimes;
                }
            }
            // Hides the rows left over, e.g. 8 rows and 5 entries hides rows 5 to 7; a null
            // progress map hides every row.
            for (int i = nTimes; i < table.getChildCount(); ++i) {
                table.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the tenses app mode, then launches an activity. Visible mode buttons mean theory
     * exists, so the stored mode chooses Lessons for practice or the quiz for challenge; otherwise
     * the quiz starts directly with no speech extras.
     */
    @Override
    protected void defaultActionImpl() {
        putMode();

        if (getView().findViewById(R.id.tenses_buttons).getVisibility() == View.VISIBLE) {
            if (getTensesMode() == MODE_PRACTICE) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Lessons.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), TensesQuizActivity.class);
                // One "General" preference, default true, drives both the word and the phrase
                // speech flags.
                final boolean tenses_tts = getActivity().getSharedPreferences("General", Context.MODE_PRIVATE).getBoolean("tenses_tts", true);
                intent.putExtra("tts_word", tenses_tts);
                intent.putExtra("tts_phrase", tenses_tts);
                startActivity(intent);
            }
        } else {
            startActivity(new Intent(getActivity().getApplicationContext(), TensesQuizActivity.class));
        }
    }
}
