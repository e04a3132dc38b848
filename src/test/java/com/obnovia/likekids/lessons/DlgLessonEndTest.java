/*
 * Tests of the lesson-end dialog. One test reaches it by playing lesson 1 from page 2 through Walk
 * and hands the dialog's result back to the quiz. The others build it directly with the IsDemo and
 * NextLs extras. shown flattens the dialog into its message followed by the visible button labels
 * in brackets, so one string comparison checks both the text and which buttons appear.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obnovia.likekids.lessons") // the quiz times taps by the (test) clock
public class DlgLessonEndTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String shown(DlgLessonEnd dialog) {
        StringBuilder s = new StringBuilder(((TextView) dialog.findViewById(R.id.lbl_text)).getText());
        // Buttons are read in this fixed id order, not in layout order, and hidden ones are
        // skipped.
        for (int id : new int[]{R.id.btn_next, R.id.btn_buy, R.id.btn_skip0, R.id.btn_skip1, R.id.btn_menu}) {
            TextView button = (TextView) dialog.findViewById(id);
            if (button.getVisibility() == View.VISIBLE)
                s.append(" [").append(button.getText()).append(']');
        }
        return s.toString();
    }

    @Test
    public void nextStartsTheNextLesson() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.quizLessons).performClick();
        LessonOverview overview = Walk.overview(Walk.next(main, LessonsList.class));
        // pageStart with index 1 starts the quiz at page 2, the last page of lesson 1.
        Walk.pageStart(overview, 1).performClick();
        Quiz quiz = Walk.next(overview, Quiz.class);
        // Answering the last page starts the dialog for a result, which is read back just below.
        Walk.answerPage(quiz, Walk.LESSON1[1]);

        ShadowActivity.IntentForResult end = shadowOf(quiz).getNextStartedActivityForResult();
        DlgLessonEnd dialog = Robolectric.buildActivity(DlgLessonEnd.class, end.intent).setup().get();
        assertEquals("Well done! You have finished the lesson. [Next lesson] [Back to menu]", shown(dialog));
        dialog.findViewById(R.id.btn_next).performClick();
        // The dialog's result code and intent are delivered to the quiz by hand; Next makes the
        // quiz switch to lesson 2, page 1.
        shadowOf(quiz).receiveResult(end.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("Lesson 2 Page 1", quiz.getTitle());
    }

    /** The dialog as the lesson screens start it: demo build (3 lessons), next lesson (-1: none). */
    private static DlgLessonEnd dialog(boolean demo, int next) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DlgLessonEnd.class)
                .putExtra("IsDemo", demo).putExtra("NextLs", next);
        return Robolectric.buildActivity(DlgLessonEnd.class, intent).setup().get();
    }

    @Test
    public void demoOffersBuyAndSkipsAndTheLastLessonNoSkip() {
        String free = "This was a free lesson. Buy the full version to get all 50 lessons.";
        // For the demo, NextLs 1 offers skips to lessons 15 and 30, NextLs 2 only to 30, and -1
        // none; Buy and Back to menu show in every demo case.
        DlgLessonEnd first = dialog(true, 1);
        assertEquals(free + " [Buy the full version] [Go to lesson 15] [Go to lesson 30] [Back to menu]", shown(first));
        assertEquals(free + " [Buy the full version] [Go to lesson 30] [Back to menu]", shown(dialog(true, 2)));
        assertEquals(free + " [Buy the full version] [Back to menu]", shown(dialog(true, -1)));
        assertTrue(shown(dialog(false, -1)).startsWith("Great! You have finished all the lessons."));

        // Buy finishes with RESULT_OK and puts Buy's code under "result"; the default -1 makes a
        // missing extra fail the check.
        first.findViewById(R.id.btn_buy).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals(DlgLessonEnd.Result.Buy.code, shadowOf(first).getResultIntent().getIntExtra("result", -1));
    }
}
