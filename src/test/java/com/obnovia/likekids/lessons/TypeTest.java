package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
    private static Type start(String setting, String value) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getSharedPreferences("General", 0).edit().putString(setting, value).commit();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Walk.idle(0);
        main.findViewById(R.id.lessonImage).performClick();
        Type type = Walk.next(main, Type.class);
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

        Walk.type(type, word.substring(0, 1) + "#");
        assertEquals(word.substring(0, 1), text(type, R.id.TextField));
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
        assertEquals(100 / word.length() + "%", text(type, R.id.lblErrorRate));
        Walk.type(type, word.substring(1).toUpperCase());
        assertTrue(Walk.uiSounds().wasResourcePlayed(R.raw.good));
        Walk.idle(200);
        assertEquals("", text(type, R.id.TextField));
        assertEquals("0%", text(type, R.id.lblErrorRate));
    }

    @Test
    public void wordCheckJudgesAtDelimitersOnly() {
        Type type = start("type_check_mode", "Words");
        Walk.type(type, "x\u0161");  // š ends no word
        assertEquals("x\u0161", text(type, R.id.TextField));
        assertFalse(Walk.uiSounds().wasResourcePlayed(R.raw.bad));
        ((TextView) type.findViewById(R.id.TextField)).setText("");
        Walk.type(type, "x\u00a1");  // ¡ and ¿ do
        assertEquals("", text(type, R.id.TextField));
        Walk.type(type, "y\u00bf");
        assertEquals("", text(type, R.id.TextField));
        assertEquals(2, Walk.uiSounds().getResourcePlaybacks(R.raw.bad).size());
    }
}
