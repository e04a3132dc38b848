/*
 * Robolectric test of the writing tab of the main menu. It switches to the second tab and checks
 * that lesson 1 is shown with no lessons counted. It then plays page two through the lesson list
 * and the typing screen and ends at the menu. The menu must then count one lesson, show an error
 * rate with a matching percentage and a progress of one out of two, and start lesson 2 from its
 * image.
 */
package com.obnovia.likekids.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonOverview;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.lessons.Type;
import com.obnovia.likekids.lessons.Walk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentWritingTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void writingPageShowsFiguresOfTypedLesson() {
        ActivityController<Main> menu = Robolectric.buildActivity(Main.class).setup();
        Main main = menu.get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Walk.idle(0);
        assertEquals("Lesson 1", text(main, R.id.lessonNoCaption));
        assertEquals("0", text(main, R.id.statsLessons));

        main.findViewById(R.id.quizLessons).performClick();
        menu.pause();
        LessonsList list = Walk.next(main, LessonsList.class);
        // Coming from this tab, the lesson list is titled Writing.
        assertEquals("Writing", list.getTitle());
        LessonOverview overview = Walk.overview(list);
        Walk.pageStart(overview, 1).performClick();
        Type type = Walk.next(overview, Type.class);
        Walk.typePage(type);

        Walk.endLesson(type, R.id.btn_menu);
        assertTrue(type.isFinishing());
        menu.resume();

        assertEquals("1", text(main, R.id.statsLessons));
        // The error rate is read as a float and must lie strictly between 0 and 100.
        float errors = Float.parseFloat(text(main, R.id.statsErrorRate));
        assertTrue(errors > 0 && errors < 100);
        // The percentage is 100 minus the error rate, truncated; for example, an error rate of
        // 12.5 must show "87%".
        assertEquals((int) (100 - errors) + "%", text(main, R.id.statisticsProgress));
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.quizProgressBar);
        assertEquals(1, bar.getProgress());
        assertEquals(2, bar.getMax());
        assertEquals("Lesson 2", text(main, R.id.lessonNoCaption));

        main.findViewById(R.id.lessonImage).performClick();
        // The image now opens lesson 2 on the typing screen rather than the quiz.
        assertEquals("Lesson 2 Page 1", Walk.next(main, Type.class).getTitle());
    }
}
