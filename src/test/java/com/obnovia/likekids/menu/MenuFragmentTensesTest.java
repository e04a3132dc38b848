/*
 * Robolectric test of the grammar tenses tab of the main menu under the Russian locale qualifier.
 * It checks the default Practice mode caption and image, the star table with the third tense
 * locked, and where the lesson image leads in each mode. It then switches to Challenge by touch
 * and checks that the mode is stored. A fresh menu must come up in Challenge again. openTensesPage
 * builds a new Main each time and stores it in the main field, which the checks use for resources
 * and preferences.
 */
package com.obnovia.likekids.menu;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.grammar.Lessons;
import com.obnovia.likekids.grammar.TensesQuizActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class MenuFragmentTensesTest {

    private Main main;

    /**
     * Selecting tab "3" only schedules the fragment change, so the main looper is idled before the
     * fragment is looked up by the same tag. Without that, getView could be reached before the
     * fragment exists.
     */
    private View openTensesPage() {
        assertEquals("ru", Locale.getDefault().getLanguage());
        main = Robolectric.buildActivity(Main.class).setup().get();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("3");
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("3").getView();
    }

    /**
     * Sends a down and an up event at the same instant at point (1,1) through dispatchTouchEvent,
     * so the view gets real touch events rather than a direct performClick.
     */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String caption(View page) {
        return ((TextView) page.findViewById(R.id.modeCaption)).getText().toString();
    }

    private static int image(View page) {
        // Gives the drawable resource id the image was created from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) page.findViewById(R.id.lessonImage)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Job 1: mode buttons with caption and image, the stars table (the locked tense grey without stars),
     * the routes of the lesson image, and the mode kept for the next start.
     */
    @Test
    public void tensesPageShowsModesAndStatsAndStartsTheMode() {
        View page = openTensesPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.tenses_buttons).getVisibility());
        assertEquals("Practice", caption(page));
        assertEquals(R.drawable.tenses_practice, image(page));

        TableLayout table = (TableLayout) page.findViewById(R.id.statsTable);
        String[] names = { "Present Simple", "Past Simple", "Future Simple" };
        for (int i = 0; i < names.length; i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            TextView name = (TextView) row.getChildAt(0);
            RatingBar stars = (RatingBar) row.getChildAt(1);
            // Only the third row, Future Simple, is locked: grey text and hidden stars. Every row
            // has a rating of zero in a fresh state.
            boolean locked = i == 2;
            assertEquals(names[i], name.getText().toString());
            assertEquals(main.getResources().getColor(locked ? R.color.statistics_color_na : R.color.statistics_color),
                    name.getCurrentTextColor());
            assertEquals(locked ? View.INVISIBLE : View.VISIBLE, stars.getVisibility());
            assertEquals(0f, stars.getRating(), 0f);
        }
        // A fourth row exists in the table but stays hidden.
        assertEquals(View.GONE, table.getChildAt(3).getVisibility());

        page.findViewById(R.id.lessonImage).performClick();
        assertEquals(Lessons.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // In Practice the image starts Lessons and writes 3 under "mode" in the "General"
        // preferences.
        assertEquals(3, main.getSharedPreferences("General", 0).getInt("mode", 0));

        touch(page.findViewById(R.id.btnChallenge));
        assertEquals("Challenge", caption(page));
        assertEquals(R.drawable.tenses_challenge, image(page));
        // Switching to Challenge is stored as 1 under "mode" in a separate "tenses" preferences
        // file.
        assertEquals(1, main.getSharedPreferences("tenses", 0).getInt("mode", 0));
        page.findViewById(R.id.lessonImage).performClick();
        Intent challenge = shadowOf(main).getNextStartedActivity();
        assertEquals(TensesQuizActivity.class.getName(), challenge.getComponent().getClassName());
        // The challenge start carries no lesson extra, and both text-to-speech flags are true.
        assertFalse(challenge.hasExtra("lesson"));
        assertTrue(challenge.getBooleanExtra("tts_word", false) && challenge.getBooleanExtra("tts_phrase", false));

        // A newly built menu opens in Challenge, so the mode chosen here outlives the activity.
        assertEquals("Challenge", caption(openTensesPage()));
    }
}
