/*
 * Plays the alphabet quiz from the menu. A popup first shows and speaks the cards two letters at a
 * time; skip hides it and speaks the asked card, and touching a card answers it. The first test
 * answers every card over three rounds, then checks the sound counts, the saved good and bad
 * counts, the cancel result and the menu's statistics. The second test saves instance state
 * mid-question and sets up a new activity from that bundle, checking the same cards and question
 * come back.
 */
package com.obnovia.likekids.abc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    /**
     * The six card views of a page; the first round shows six letter pairs on them.
     */
    private static final int[] CARDS = {R.id.txt_view0, R.id.txt_view1, R.id.txt_view2, R.id.txt_view3, R.id.txt_view4, R.id.txt_view5};

    private AlphabetPage page;
    private QuizActivity screen;

    /**
     * A TreeSet of the visible cards' texts, so on-screen order doesn't matter when comparing.
     */
    private TreeSet<String> cards() {
        TreeSet<String> shown = new TreeSet<>();
        for (int id : CARDS)
            if (screen.findViewById(id).getVisibility() == View.VISIBLE)
                shown.add(((TextView) screen.findViewById(id)).getText().toString());
        return shown;
    }

    /** Touches a card: cards are not clickable, so a tap gives them the touch down only. */
    private void touch(String letters) {
        // Touches the first card with those letters; if none matches, nothing is touched.
        for (int id : CARDS)
            if (((TextView) screen.findViewById(id)).getText().toString().equals(letters)) {
                screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                return;
            }
    }

    /** Does something, waits 3 s and gives the letters heard meanwhile. */
    private String hear(Runnable action) {
        // heard only grows, so the part after mark holds just this action's letters, joined, e.g.
        // "CD" for one card.
        int mark = page.heard.size();
        action.run();
        AlphabetPage.idle(3000);
        return String.join("", page.heard.subList(mark, page.heard.size()));
    }

    private Runnable click(int button) {
        return () -> screen.findViewById(button).performClick();
    }

    /**
     * The Quiz exercise is chosen by touch, then the image tap must start QuizActivity, which
     * page.start asserts.
     */
    private ActivityController<QuizActivity> startQuiz() throws Exception {
        page = new AlphabetPage();
        page.choose(R.id.btnQuiz);
        ActivityController<QuizActivity> quiz = page.start(QuizActivity.class);
        screen = quiz.get();
        return quiz;
    }

    @Test
    public void showsAndAsksTheCardsRoundByRoundAndTheMenuShowsTheCounts() throws Exception {
        startQuiz();
        View popup = screen.findViewById(R.id.alphabet_popup_view);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // A was heard during setup, before any mark, so the wait below returns only "BCD".
        assertEquals("AB", ((LettersField) screen.findViewById(R.id.txt)).getText().toString());
        // A, 0.5 s, B, 1 s, the next card: C, 0.5 s, D
        assertEquals("BCD", hear(() -> {}));
        assertEquals("CD", ((LettersField) screen.findViewById(R.id.txt)).getText().toString());

        // asked is the letters skip made the screen speak, e.g. "AB".
        String asked = hear(click(R.id.btn_skip));
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(new TreeSet<>(Arrays.asList("AB", "CD", "EF", "GH", "IJ", "KL")), cards());
        int good = AlphabetPage.played(R.raw.good);
        int bad = AlphabetPage.played(R.raw.bad);
        // Touches a card surely not asked (CD when AB is asked, else AB), so bad rises by exactly
        // one.
        touch(asked.equals("AB") ? "CD" : "AB");
        assertEquals(bad + 1, AlphabetPage.played(R.raw.bad));

        // the same card is still asked; each right answer asks the next, a new page or round shows its cards first
        List<String> asks = new ArrayList<>();
        // Stops at the finish dialog; the cap of 30 keeps a missing dialog from looping forever,
        // and the size check below then fails.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && asks.size() < 30) {
            // A fresh local for each turn, since the lambda needs an effectively final value.
            String answer = asked;
            asks.add(answer);
            asked = hear(() -> touch(answer));
            // A visible popup again means a new page or round began; skip it to hear the next
            // question.
            if (popup.getVisibility() == View.VISIBLE)
                asked = hear(click(R.id.btn_skip));
        }
        // Round one asks each of the six pairs once; rounds two and three ask single letters, A..F
        // then G..L.
        assertEquals("AB CD EF GH IJ KL", String.join(" ", new TreeSet<>(asks.subList(0, 6))));
        assertEquals("ABCDEF", String.join("", new TreeSet<>(asks.subList(6, 12))));
        assertEquals("GHIJKL", String.join("", new TreeSet<>(asks.subList(12, 18))));
        assertEquals(18, asks.size());
        // 18 right answers, each playing the good sound once; the single wrong touch is the one
        // bad.
        assertEquals(good + 18, AlphabetPage.played(R.raw.good));
        // The quiz saves its counts in the "abc.quiz" preferences under keys named after
        // Quiz$SavedState.
        SharedPreferences saved = screen.getSharedPreferences("abc.quiz", Context.MODE_PRIVATE);
        assertEquals(18, saved.getInt("com.obnovia.likekids.lessons.Quiz$SavedState.good", 0));
        assertEquals(1, saved.getInt("com.obnovia.likekids.lessons.Quiz$SavedState.bad", 0));

        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        finished.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlphabetPage.idle(0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        page.back(screen);
        // Cancelling starts no further exercise from the menu.
        assertNull(shadowOf(page.main).getNextStartedActivityForResult());
        // The menu's statistics show good then bad, here "18 1", with the good smiley.
        assertEquals("18 1", ((TextView) page.view(R.id.statisticsRow1Value)).getText() + " "
                + ((TextView) page.view(R.id.statisticsRow2Value)).getText());
        assertEquals(R.drawable.abc_stat_good,
                shadowOf(((ImageView) page.view(R.id.alphabetStatSmile)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aQuizRestoredInANewProcessGoesOnAsking() throws Exception {
        ActivityController<QuizActivity> quiz = startQuiz();
        String asked = hear(click(R.id.btn_skip));
        TreeSet<String> cards = cards();
        Bundle saved = new Bundle();
        // Pausing before saving follows the order the system uses.
        quiz.pause().saveInstanceState(saved);
        // kept as the enum's ordinal (quiz: 1), which a new process reads the same; hashCode() was not
        assertEquals(1, saved.getInt("state"));

        // A new activity from the same intent, set up with the saved bundle, must show the same
        // cards with no finish dialog.
        screen = Robolectric.buildActivity(QuizActivity.class, page.request.intent).setup(saved).get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(cards, cards());
        // The say button repeats the question that was asked before the save.
        assertEquals(asked, hear(click(R.id.ImageButtonSay)));
        int good = AlphabetPage.played(R.raw.good);
        // The restored question still takes the same card as its right answer.
        touch(asked);
        assertEquals(good + 1, AlphabetPage.played(R.raw.good));
    }
}
