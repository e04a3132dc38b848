/*
 * Checks that the quiz's sound menu item turns the feedback sounds off, stores that as false under
 * sounds in the General preferences, and that a later quiz started after Walk.newProcess still has
 * them off. The quiz is reached by tapping the menu's lesson image, and a wrong answer is used to
 * prove that no bad sound plays.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SoundSwitchTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    /** Menu → continue the quiz. */
    private static Quiz quiz() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.lessonImage).performClick();
        return Walk.next(main, Quiz.class);
    }

    private static String soundItem(Quiz quiz) {
        Menu menu = new RoboMenu(quiz);
        quiz.onPrepareOptionsMenu(menu);
        // The item's title is read only after onPrepareOptionsMenu fills a fresh RoboMenu, so it
        // reflects the current setting; the title names the action, so Sound off means sounds are
        // on.
        return menu.getItem(0).getTitle().toString();
    }

    @Test
    public void soundSwitchIsStoredAndAppliedAtTheNextStart() {
        Quiz quiz = quiz();
        assertEquals("Sound off", soundItem(quiz));
        shadowOf(quiz).clickMenuItem(BaseTest.MENU_TOGGLE_SOUND);
        assertEquals("Sound on", soundItem(quiz));
        assertFalse(quiz.getSharedPreferences("General", 0).getBoolean("sounds", true));

        // The singletons are dropped as in a new process, so the off state can come only from the
        // stored preference.
        Walk.newProcess();
        quiz = quiz();
        assertEquals("Sound on", soundItem(quiz));
        Walk.skipCards(quiz);
        // A wrong picture with sounds on would play the bad sound, so no playback here shows the
        // setting was applied.
        Walk.notAsked(quiz, Walk.LESSON1[0]).performClick();
        assertFalse(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
    }
}
