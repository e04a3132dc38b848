/*
 * One test goes from the menu's lesson list into lesson 1's overview. It checks the list rows, the
 * popup and the sounds a row tap starts, and the intents that start the quiz for the whole lesson
 * or from page 2.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LessonOverviewTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsPagesPlaysEntriesAndStartsTheQuiz() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.quizLessons).performClick();
        LessonOverview overview = Walk.overview(Walk.next(main, LessonsList.class));
        assertEquals("Lesson 1. Animals and colours", ((TextView) overview.findViewById(R.id.lbl_title)).getText().toString());
        ListView rows = (ListView) overview.findViewById(R.id.list);
        assertEquals(14, rows.getAdapter().getCount());
        // Page headers and word entries share one adapter: row 7 is the "Page 2" header and row 2
        // is the dog entry with its text and image.
        assertEquals("Page 2", text(rows.getAdapter().getView(7, null, rows), R.id.title));
        View dog = rows.getAdapter().getView(2, null, rows);
        assertEquals("dog", text(dog, R.id.text));
        assertNotNull(((ImageView) dog.findViewById(R.id.image)).getDrawable());

        Walk.tapRow(rows, 2);
        View popup = overview.findViewById(R.id.popup_view);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("dog", text(popup, R.id.popup_text));
        assertNotNull(((ImageView) popup.findViewById(R.id.popup_image)).getDrawable());
        // After 2000 ms of idling, both clips have played in order and the popup has closed.
        Walk.idle(2000);
        assertEquals(Arrays.asList(Walk.clip(overview, "snd/l01/dog_w.ogg"), Walk.clip(overview, "snd/l01/dog_m.ogg")), Walk.played);
        assertEquals(View.GONE, popup.getVisibility());

        overview.findViewById(R.id.btn_go).performClick();
        Intent go = shadowOf(overview).getNextStartedActivity();
        assertEquals(Quiz.class.getName(), go.getComponent().getClassName());
        // Go starts the quiz with lesson index 0 and no page extra.
        assertEquals(0, go.getIntExtra("lesson", -1));
        assertFalse(go.hasExtra("page"));
        Walk.pageStart(overview, 1).performClick();
        assertEquals("Lesson 1 Page 2", Walk.next(overview, Quiz.class).getTitle());
    }
}
