/*
 * Drives the Writing tab's typing exercise under Robolectric: characters are appended one at a
 * time to the text field, and the good and bad feedback sounds and the error rate label show how
 * each is judged. open stores a setting in the General preferences, switches to the second tab and
 * taps the lesson image, then builds the Type screen from the intent that tap started; start also
 * skips the opening cards. The tests cover the per-letter check with the male voice, the lesson
 * rate over two pages, and the Words check mode.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TypeTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    private static String text(Type type, int id) {
        return ((TextView) type.findViewById(id)).getText().toString();
    }

    /** Writing page → continue the typing; the settings as the settings screen stores them. */
    private static ActivityController<Type> open(String setting, String value) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // commit rather than apply, so the value is written synchronously before the tab switch
        // and the screens that follow.
        main.getSharedPreferences("General", 0).edit().putString(setting, value).commit();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Runs what is already due on the paused main looper, so the tab change settles before the
        // lesson image is tapped.
        Walk.idle(0);
        main.findViewById(R.id.lessonImage).performClick();
        return Robolectric.buildActivity(Type.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The same, past the cards the page opens with. */
    private static Type start(String setting, String value) {
        Type type = open(setting, value).get();
        Walk.skipCards(type);
        return type;
    }

    @Test
    public void typingChecksEachLetterAndShowsTheErrorRate() throws Exception {
        Type type = start("voices_mode", "Man");
        assertEquals("Lesson 1 Page 1", type.getTitle());
        assertNotNull(((ImageView) type.findViewById(R.id.ImageView01)).getDrawable());
        String word = Walk.askedWord(type);
        assertTrue(Walk.played.contains(Walk.clip(type, "snd/l01/" + word + "_m.ogg")));

        // The wrong letter is dropped from the field and counted against the word, e.g. for cat
        // the rate reads 100 / 3 = 33%, using integer division as the label does.
        Walk.type(type, word.substring(0, 1) + "#");
        assertEquals(word.substring(0, 1), text(type, R.id.TextField));
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
        assertEquals(100 / word.length() + "%", text(type, R.id.lblErrorRate));
        // The rest typed in upper case still completes the word, so the check ignores case.
        Walk.type(type, word.substring(1).toUpperCase());
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.good));
        Walk.idle(200);
        assertEquals("", text(type, R.id.TextField));
        assertEquals("0%", text(type, R.id.lblErrorRate));
    }

    @Test
    public void lessonRateIsTheMeanOfItsPagesAndTheNextLessonJudgesEachWordOnce() {
        ActivityController<Type> type = open("type_check_mode", "Letters");
        float page1 = Walk.typePage(type.get());
        float page2 = Walk.typePage(type.get());
        // typePage gives each page's last-word ratio, e.g. 33.3 for a three-letter word and 25 for
        // a four-letter one, and the stored lesson result must be their mean, 29.17, within 0.01.
        assertEquals((page1 + page2) / 2, Type.DB.get(type.get()).getResult(0).get(0).errorr, 0.01f);

        // the lesson has ended; back on screen, the next one starts
        type.pause().resume();
        assertEquals("Lesson 2 Page 1", type.get().getTitle());
        Walk.skipCards(type.get());
        int good = Walk.uiSounds().getResourcePlaybacks(R.raw.good).size();
        Walk.type(type.get(), Walk.askedWord(type.get()));
        // Exactly one more good sound for the whole word shows that the new lesson judges the word
        // once rather than once per letter.
        assertEquals(good + 1, Walk.uiSounds().getResourcePlaybacks(R.raw.good).size());
    }

    @Test
    public void wordCheckJudgesAtDelimitersOnly() {
        // In Words mode nothing is judged until a delimiter ends the word, so a letter only
        // lengthens the text.
        Type type = start("type_check_mode", "Words");
        Walk.type(type, "x\u0161");  // š ends no word
        assertEquals("x\u0161", text(type, R.id.TextField));
        assertFalse(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
        ((TextView) type.findViewById(R.id.TextField)).setText("");
        Walk.type(type, "x\u00a1");  // ¡ and ¿ do
        assertEquals("", text(type, R.id.TextField));
        Walk.type(type, "y\u00bf");
        assertEquals("", text(type, R.id.TextField));
        // Each delimiter judged a wrong word, x and then y, and cleared the field, which gives two
        // bad sounds in all.
        assertEquals(2, Walk.uiSounds().getResourcePlaybacks(R.raw.bad).size());
    }
}
