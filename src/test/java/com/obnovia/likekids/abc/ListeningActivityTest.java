/*
 * Drives the Alphabet page's listening exercise through AlphabetPage, whose heard list records
 * each letter clip (300 ms) as MediaPlayer is given it. As the test clock moves, it checks the
 * three letter fields against that list: autoplay, pause, stepping either way while paused, then
 * resuming to L. It ends by confirming the finish dialog and handing the result to the menu, which
 * must then start the quiz.
 */
package com.obnovia.likekids.abc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnovia.likekids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListeningActivityTest {

    private ListeningActivity screen;

    /**
     * Joins the left, middle and right fields with "|", so an empty field shows as nothing between
     * bars, e.g. "|A|B" at A, which has no letter before it.
     */
    private String letters() {
        return ((LettersField) screen.findViewById(R.id.letterLeft)).getText() + "|"
                + ((LettersField) screen.findViewById(R.id.letterMid)).getText() + "|"
                + ((LettersField) screen.findViewById(R.id.letterRight)).getText();
    }

    private void click(int button) {
        screen.findViewById(button).performClick();
    }

    @Test
    public void playsTheAlphabetWithPauseStepsAndFinishLeadsToTheQuiz() throws Exception {
        AlphabetPage page = new AlphabetPage();
        screen = page.start(ListeningActivity.class).get();
        assertEquals(Arrays.asList("A"), page.heard);
        assertEquals("|A|B", letters());

        // 300 ms clip, 2 s pause, the next letter
        AlphabetPage.idle(2400);
        assertEquals(Arrays.asList("A", "B"), page.heard);
        assertEquals("A|B|C", letters());

        click(R.id.btn_pause);
        // While paused, 5 s pass with no new clip, so heard stays at two letters.
        AlphabetPage.idle(5000);
        assertEquals(2, page.heard.size());
        // paused, next and previous play just their letter
        click(R.id.btn_next);
        assertEquals("B|C|D", letters());
        click(R.id.btn_prev);
        AlphabetPage.idle(5000);
        // Next played C and previous played B, once each, and the paused 5 s add nothing.
        assertEquals(Arrays.asList("A", "B", "C", "B"), page.heard);
        assertEquals("A|B|C", letters());

        // go on from B to the end
        click(R.id.btn_pause);
        // Resuming replays the current B, then goes on to L: 11 letters (B..L), each a 300 ms clip
        // plus the 2 s pause.
        AlphabetPage.idle(11 * 2300);
        assertEquals("ABCBBCDEFGHIJKL", String.join("", page.heard));
        // After L the right field is empty, as the left one was at A.
        assertEquals("K|L|", letters());
        AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(finished.isShowing());

        finished.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted, so the screen is finishing before the result is read.
        AlphabetPage.idle(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The menu gets RESULT_OK and then starts QuizActivity for a result.
        page.back(screen);
        assertEquals(QuizActivity.class.getName(),
                shadowOf(page.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
