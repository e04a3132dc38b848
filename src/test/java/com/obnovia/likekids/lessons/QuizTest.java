/*
 * Tests of the lesson quiz started from the menu's lesson image. One plays lesson 1 through both
 * pages with a single wrong tap, then checks the end-dialog intent, the stored result and the
 * saved state. The other checks that the confirm-next-page dialog still moves to page 2 after the
 * quiz is paused and resumed.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obnovia.likekids.lessons") // the quiz times taps by the (test) clock
public class QuizTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String text(Quiz quiz, int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    @Test
    public void quizCountsAnswersAndStoresTheLessonResult() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.lessonImage).performClick();
        Quiz quiz = Walk.next(main, Quiz.class);
        assertEquals("Lesson 1 Page 1", quiz.getTitle());
        // After 1000 ms the first card's popup shows "cat", and skipCards moves past the cards to
        // the questions.
        Walk.idle(1000);
        assertEquals("cat", text(quiz, R.id.popup_text));  // the first card
        Walk.skipCards(quiz);

        String word = text(quiz, R.id.TextView01);
        View wrong = Walk.notAsked(quiz, Walk.LESSON1[0]);
        // A wrong tap plays the bad sound, shakes the button and keeps the same word asked.
        wrong.performClick();
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
        assertFalse(Walk.uiSounds().wasResourcePlayed(R.raw.good));
        assertNotNull(wrong.getAnimation());  // the shake
        assertEquals(word, text(quiz, R.id.TextView01));
        // Idling between taps advances the test clock by which the quiz times taps, so the taps
        // count as separate.
        Walk.idle(400);
        Walk.asked(quiz, Walk.LESSON1[0]).performClick();
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.good));
        assertNotEquals(word, text(quiz, R.id.TextView01));
        Walk.idle(400);
        Walk.answer(quiz, Walk.LESSON1[0], 5);
        assertEquals("Lesson 1 Page 2", quiz.getTitle());
        Walk.answerPage(quiz, Walk.LESSON1[1]);

        Intent end = shadowOf(quiz).getNextStartedActivityForResult().intent;
        assertEquals(DlgLessonEnd.class.getName(), end.getComponent().getClassName());
        // NextLs 1 is the index of lesson 2, and this is not a demo build.
        assertEquals(1, end.getIntExtra("NextLs", 0));
        assertFalse(end.getBooleanExtra("IsDemo", true));
        // Lesson 0's result is stored as "12/1", that is 12 right and the one wrong tap.
        assertEquals(Collections.singletonMap(0, "12/1"), Quiz.DB.get(quiz).getResultStrings(-1));
        Quiz.SavedState saved = new Quiz.SavedState();
        saved.load(quiz.getSharedPreferences("Quiz", 0));
        // The saved state in the "Quiz" preferences points at lesson index 1, the next lesson.
        assertEquals(1, saved.lesson_idx);
    }

    @Test
    public void leavingWhileTheNextPageIsAskedForResumesThere() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // With quiz_confirm_next_page on, finishing page 1 asks before page 2 opens.
        main.getSharedPreferences("General", 0).edit().putBoolean("quiz_confirm_next_page", true).commit();
        main.findViewById(R.id.lessonImage).performClick();
        ActivityController<Quiz> quiz = Robolectric.buildActivity(Quiz.class, shadowOf(main).getNextStartedActivity()).setup();
        Walk.answerPage(quiz.get(), Walk.LESSON1[0]);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());

        // A pause and resume while the question is showing must not lose it; confirming then opens
        // page 2.
        quiz.pause().resume();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Walk.idle(0);
        assertEquals("Lesson 1 Page 2", quiz.get().getTitle());
    }
}
