/*
 * Starts the main menu under Robolectric and checks what it shows from a fresh state: the tab
 * titles, zeroed quiz figures, the first lesson's caption and a passing package check. A Russian
 * resource qualifier together with a Russian default locale adds a fourth tab. Mode and sound
 * values saved beforehand in the General preferences select the starting tab and switch off both
 * feedback sound classes.
 */
package com.obnovia.likekids.menu;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static List<String> tabTitles(Main main) {
        TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        List<String> titles = new ArrayList<>();
        // Titles are read from each tab's title view in tab order, so the joined string pins both
        // the names and their order.
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void startShowsTheTabsAndTheQuizFigures() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("[Quiz, Writing, Alphabet]", tabTitles(main).toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.statsLessons)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.statsCorrect)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.statsWrong)).getText().toString());
        assertEquals(2, ((ProgressBar) main.findViewById(R.id.quizProgressBar)).getMax());
        assertEquals(main.getString(R.string.StrLesson) + " 1", ((TextView) main.findViewById(R.id.lessonNoCaption)).getText().toString());
        assertFalse(main.isDemo());
        assertTrue(main.checkPackage());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceAddsTheTensesTab() {
        // The qualifier sets the resources' locale and this sets the JVM's default one, so both
        // read as Russian.
        Locale.setDefault(new Locale("ru"));
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("[Quiz, Writing, Alphabet, Tenses]", tabTitles(main).toString());
    }

    @Test
    public void savedModeAndSoundSettingApplyAtStart() {
        RuntimeEnvironment.getApplication().getSharedPreferences("General", Context.MODE_PRIVATE).edit()
                .putInt("mode", 2).putBoolean("sounds", false).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Mode 2 opens the tab tagged 2, the Alphabet tab, whose btnListening is then on screen.
        assertEquals("2", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertTrue(main.findViewById(R.id.btnListening).isShown());
        // A stored sounds of false turns off both the lessons' UISounds and the grammar package's
        // UISounds.
        assertFalse(UISounds.isEnabled());
        assertFalse(com.obnovia.likekids.grammar.UISounds.isEnabled());
    }
}
