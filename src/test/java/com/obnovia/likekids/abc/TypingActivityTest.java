/*
 * Runs the typing exercise. Four rows of three buttons hold A..L in any order; each step plays a
 * growing prefix of a six-letter row, and the child taps it letter by letter. The test checks that
 * the buttons wait for the clip, and that a wrong first letter clears the input and plays the bad
 * sound. Completing both rows must bring up a dialog with only its negative button, and the saved
 * counts and the menu's error rate must agree with the taps.
 */
package com.obnovia.likekids.abc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TypingActivityTest {

    /**
     * The letter buttons in row order; tap finds them by label.
     */
    private final List<Button> buttons = new ArrayList<>();

    /**
     * Clicks each button with that label; the check below makes each of A..L label exactly one.
     */
    private void tap(String letter) {
        for (Button b : buttons)
            if (b.getText().toString().equals(letter))
                b.performClick();
    }

    private String heard(AlphabetPage page) {
        return String.join("", page.heard);
    }

    @Test
    public void typesEachRowsGrowingPrefixAndTheMenuShowsTheRate() throws Exception {
        AlphabetPage page = new AlphabetPage();
        page.choose(R.id.btnTyping);
        ActivityController<TypingActivity> typing = page.start(TypingActivity.class);
        TypingActivity screen = typing.get();
        StringBuilder letters = new StringBuilder();
        for (int row : new int[] {R.id.letters_1, R.id.letters_2, R.id.letters_3, R.id.letters_4}) {
            LinearLayout layout = screen.findViewById(row);
            assertEquals(3, layout.getChildCount());
            for (int i = 0; i < 3; i++) {
                buttons.add((Button) layout.getChildAt(i));
                letters.append(buttons.get(buttons.size() - 1).getText());
            }
        }
        // Sorting the labels checks that the 12 buttons hold each of A..L once, in whatever order
        // the layout placed them.
        char[] sorted = letters.toString().toCharArray();
        Arrays.sort(sorted);
        assertEquals("ABCDEFGHIJKL", new String(sorted));

        // the first row's prefix "A" plays; the buttons wait for it
        assertEquals("A", heard(page));
        assertFalse(buttons.get(0).isEnabled());
        // 400 ms outlasts the 300 ms clip, after which the buttons are enabled.
        AlphabetPage.idle(400);
        assertTrue(buttons.get(0).isEnabled());
        tap("A");
        TextView typed = screen.findViewById(R.id.txt_view);
        assertEquals("A", typed.getText().toString());
        int good = AlphabetPage.played(R.raw.good);
        int bad = AlphabetPage.played(R.raw.bad);
        AlphabetPage.idle(4000);
        assertEquals(good + 1, AlphabetPage.played(R.raw.good));
        // After the right "A", the next prefix "AB" plays, so heard now ends in "AB".
        assertEquals("AAAB", heard(page));

        // "AB" is asked: a wrong first letter clears the input
        tap("B");
        // B is wrong as the first letter of "AB", so the typed text is emptied at once.
        assertEquals("", typed.getText().toString());
        AlphabetPage.idle(500);
        assertEquals(bad + 1, AlphabetPage.played(R.raw.bad));

        // The remaining prefixes: row one from length 2 (AB is already asked) to 6, row two from 1
        // to 6, each typed in full, then 5 s for the clip and the next prefix.
        String[] rows = {"ABCDEF", "GHIJKL"};
        for (int row = 0; row < 2; row++)
            for (int k = row == 0 ? 2 : 1; k <= 6; k++) {
                for (int i = 0; i < k; i++)
                    tap(rows[row].substring(i, i + 1));
                AlphabetPage.idle(5000);
            }
        assertTrue(heard(page).endsWith("GHIJKL" + "GHIJKL"));
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        // Only the negative button is offered when the exercise is finished.
        assertEquals(View.GONE, finished.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        finished.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlphabetPage.idle(0);
        // The saved counts are read only after the exercise is paused.
        typing.pause();
        SharedPreferences saved = screen.getSharedPreferences("abc.typing", Context.MODE_PRIVATE);
        // Right taps: row one 1+2+3+4+5+6 = 21, row two the same 21, so 42 in all.
        assertEquals(42, saved.getInt("com.obnovia.likekids.lessons.Quiz$SavedState.good", 0));
        assertEquals(1, saved.getInt("com.obnovia.likekids.lessons.Quiz$SavedState.bad", 0));

        page.back(screen);
        assertNull(shadowOf(page.main).getNextStartedActivityForResult());
        // 1 wrong tap of 43: the error rate, and the smiley of few errors
        assertEquals("0.02", ((TextView) page.view(R.id.statisticsRow1Value)).getText().toString());
        assertEquals(R.drawable.abc_stat_good,
                shadowOf(((ImageView) page.view(R.id.alphabetStatSmile)).getDrawable()).getCreatedFromResId());
    }
}
