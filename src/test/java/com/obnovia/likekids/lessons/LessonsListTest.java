/*
 * Tests of the lesson list opened from the menu's Quiz tab, or from its Writing tab after
 * selecting tab 1. Each row shows the lesson number, title, image and the result stored in that
 * mode's database, and a tap opens the lesson's overview.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonsListTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(LessonsList list, int position) {
        ListView rows = list.getListView();
        return rows.getAdapter().getView(position, null, rows);
    }

    /** The list of the menu's Quiz page, or of its Writing page. */
    private static LessonsList open(boolean writing) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (writing) {
            ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
            // Idling runs the posted tab switch before quizLessons is clicked on the new tab's
            // page.
            Walk.idle(0);
        }
        main.findViewById(R.id.quizLessons).performClick();
        return Walk.next(main, LessonsList.class);
    }

    @Test
    public void listShowsLessonsAndOpensOverview() {
        LessonsList list = open(false);
        assertEquals("Quiz", list.getTitle());
        // The list shows two lessons.
        assertEquals(2, list.getListView().getAdapter().getCount());
        View row = row(list, 1);
        assertEquals("Lesson 2", text(row, R.id.text_big));
        assertEquals("Fruit and numbers", text(row, R.id.text_small));
        // With no stored result, the stat text is empty.
        assertEquals("", text(row, R.id.text_stat));
        assertEquals(R.drawable.a0000412416, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        Walk.tapRow(list.getListView(), 1);
        LessonOverview overview = Walk.next(list, LessonOverview.class);
        assertEquals("Lesson 2. Fruit and numbers", ((TextView) overview.findViewById(R.id.lbl_title)).getText().toString());
    }

    @Test
    public void rowsShowResultsStoredInTheirMode() {
        // as the quiz and the typing store them at the end of lesson 2
        Quiz.SavedState quiz = new Quiz.SavedState();
        // Lesson index 1 is the second row, so these results appear on row 1 only.
        quiz.lesson_idx = 1;
        quiz.good = 12;
        quiz.bad = 3;
        Quiz.DB.get(RuntimeEnvironment.getApplication()).saveResult(quiz);
        Type.SavedState type = new Type.SavedState();
        type.lesson_idx = 1;
        type.errorrate = 15f;
        // Both results are saved straight into their databases before the list opens, so rows read
        // them when they are built.
        Type.DB.get(RuntimeEnvironment.getApplication()).saveResult(type);

        LessonsList list = open(false);
        assertEquals("", text(row(list, 0), R.id.text_stat));
        // A quiz result shows as good/bad, here "12/3", while a typing result shows its stored
        // error rate, so 15f prints as "15.0".
        assertEquals("12/3", text(row(list, 1), R.id.text_stat));
        assertEquals("15.0", text(row(open(true), 1), R.id.text_stat));  // a percent already
    }
}
