/*
 * Under Russian qualifiers, opens the Tenses page from the menu and starts its lesson list from
 * the page image. It checks the names and that only the lesson without Russian theory is grey. It
 * also checks that a grey row reused for another position turns black. Tapping the grey row must
 * start nothing; tapping an available one must start TensesQuizActivity with its lesson extras and
 * store the lesson number.
 */
package com.obnovia.likekids.grammar;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovia.likekids.menu.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class LessonsTest {

    /** Job 2: from the Tenses page (practice), the lesson names, grey where ru has no theory, and a tap opening that lesson. */
    @Test
    public void lessonListGreysLessonsWithoutTheoryAndOpensALesson() {
        // The ru qualifier of @Config sets the default locale too.
        assertEquals("ru", Locale.getDefault().getLanguage());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("3");
        // Runs the tab switch so fragment "3" has a view to find the image in.
        shadowOf(getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("3").getView()
                .findViewById(com.obnovia.likekids.R.id.lessonImage).performClick();
        // The lesson list is started from the intent the menu's tap sent.
        Lessons lessons = Robolectric.buildActivity(Lessons.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();

        ListView list = lessons.getListView();
        String[] names = { "Lesson 1: Present tense", "Lesson 2: Past tense", "Lesson 3: Future tense" };
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < names.length; i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.text);
            assertEquals(names[i], row.getText().toString());
            // Only the third lesson (index 2) uses the grey colour; the others are black.
            assertEquals(lessons.getResources().getColor(i == 2 ? R.color.lessons_text_na : android.R.color.black),
                    row.getCurrentTextColor());
        }
        // the grey row, reused for an available lesson as the list scrolls, is black again
        TextView reused = (TextView) list.getAdapter().getView(0, list.getChildAt(2), list).findViewById(R.id.text);
        // Row 2's grey view passed as convertView for position 0 must come back black.
        assertEquals(lessons.getResources().getColor(android.R.color.black), reused.getCurrentTextColor());

        list.performItemClick(list.getChildAt(2), 2, 2);
        // The grey lesson starts no activity.
        assertNull(shadowOf(lessons).getNextStartedActivity());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent practice = shadowOf(lessons).getNextStartedActivity();
        assertEquals(TensesQuizActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals(1, practice.getIntExtra("lesson", -1));
        assertEquals(names[1], practice.getStringExtra("theme"));
        assertTrue(practice.getBooleanExtra("tts_word", false) && practice.getBooleanExtra("tts_phrase", false));
        // The chosen lesson, 1, is also kept in the "General" preferences.
        assertEquals(1, lessons.getSharedPreferences("General", 0).getInt("lesson", -1));
    }
}
