/*
 * Robolectric test that plays one lesson page from the main menu's quiz page and checks the
 * figures the menu shows afterwards. The menu first shows lesson 1 with zero lessons played. The
 * quiz-lessons button leads to the lesson list, and page two of lesson 1 is played with one wrong
 * tap and six answers before ending at the menu. The menu controller is paused while the list and
 * quiz run and resumed after. The counts, the percentage, the progress bar and the pie chart must
 * then reflect that page, and the menu must offer lesson 2.
 */
package com.obnovia.likekids.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonOverview;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.lessons.Quiz;
import com.obnovia.likekids.lessons.Walk;
import com.obnovia.widget.PieChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obnovia.likekids.lessons") // the quiz times taps by the (test) clock
public class MenuFragmentQuizTest {

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from the state Walk.newProcess sets up.
        Walk.newProcess();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void quizPageShowsLessonAndFiguresOfPlayedLesson() {
        ActivityController<Main> menu = Robolectric.buildActivity(Main.class).setup();
        Main main = menu.get();
        assertEquals("Lesson 1", text(main, R.id.lessonNoCaption));
        assertEquals("Animals and colours", text(main, R.id.lessonThemeCaption));
        assertEquals(R.drawable.a0000710845, shadowOf(((ImageView) main.findViewById(R.id.lessonImage)).getDrawable()).getCreatedFromResId());
        // Only the first and fifth preview slots are checked; each tag must be a non-null Integer,
        // or the unboxing cast throws.
        for (int preview : new int[]{R.id.ImagePreview01, R.id.ImagePreview05})
            assertNotEquals(0, (int) (Integer) main.findViewById(preview).getTag());  // an icon, not the lesson's
        assertEquals("0", text(main, R.id.statsLessons));

        main.findViewById(R.id.ImagePreviews).performClick();
        // getNextStartedActivity removes this intent from the shadow's queue, so the start caused
        // by the quizLessons click is the next one left for Walk.next.
        assertEquals(LessonsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.quizLessons).performClick();
        // The menu is paused before the lesson list is taken and resumed only after the quiz
        // finishes.
        menu.pause();
        LessonsList list = Walk.next(main, LessonsList.class);
        // the second page only, one wrong tap
        LessonOverview overview = Walk.overview(list);
        Walk.pageStart(overview, 1).performClick();
        Quiz quiz = Walk.next(overview, Quiz.class);
        Walk.skipCards(quiz);
        Walk.notAsked(quiz, Walk.LESSON1[1]).performClick();
        // Lets 400 ms pass between the wrong tap and the answers, on the clock the instrumented
        // lessons package reads.
        Walk.idle(400);
        Walk.answer(quiz, Walk.LESSON1[1], 6);

        Walk.endLesson(quiz, R.id.btn_menu);
        assertTrue(quiz.isFinishing());
        menu.resume();

        assertEquals("1", text(main, R.id.statsLessons));
        assertEquals("6", text(main, R.id.statsCorrect));
        assertEquals("1", text(main, R.id.statsWrong));
        // Six correct out of seven taps is 85.7 percent, shown truncated as 85%.
        assertEquals("85%", text(main, R.id.statisticsProgress));
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.quizProgressBar);
        assertEquals(1, bar.getProgress());
        assertEquals(2, bar.getMax());
        PieChart chart = (PieChart) main.findViewById(R.id.statisticsChart);
        // The two sectors split 180 degrees in the ratio 6:1, about 154.29 and 25.71.
        assertEquals(180 * 6 / 7f, chart.getSector(0).width, 0.01);
        assertEquals(180 * 1 / 7f, chart.getSector(1).width, 0.01);
        assertEquals("Lesson 2", text(main, R.id.lessonNoCaption));
        assertEquals("Fruit and numbers", text(main, R.id.lessonThemeCaption));

        main.findViewById(R.id.lessonImage).performClick();
        // Lesson 2 starts at its first page.
        assertEquals("Lesson 2 Page 1", Walk.next(main, Quiz.class).getTitle());
    }
}
