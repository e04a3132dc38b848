/*
 * Checks the Alphabet tab of the main menu through AlphabetPage: the mode buttons choose
 * listening, quiz or typing, and the caption, images, alphabet strip and statistics rows follow
 * that choice. The choice is stored in the abc preferences and a new page opens with it. Tapping
 * the lesson image starts the chosen exercise for a result. The second test hands results back to
 * Main and checks which of them start the next exercise.
 */
package com.obnovia.likekids.menu;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.abc.AlphabetPage;
import com.obnovia.likekids.abc.ListeningActivity;
import com.obnovia.likekids.abc.QuizActivity;
import com.obnovia.likekids.abc.TypingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentAlphabetTest {

    private AlphabetPage page;

    private String text(int id) {
        return ((TextView) page.view(id)).getText().toString();
    }

    private int image(int id) {
        // Drawables are compared by the resource id Robolectric records for them, so each
        // assertion names the expected image directly.
        return shadowOf(((ImageView) page.view(id)).getDrawable()).getCreatedFromResId();
    }

    private int shown(int id) {
        return page.view(id).getVisibility();
    }

    @Test
    public void theButtonsChooseTheExerciseThatTheImageStarts() throws Exception {
        page = new AlphabetPage();
        assertEquals("Listen to the alphabet", text(R.id.modeCaption));
        assertEquals(R.drawable.alphabet_listen, image(R.id.lessonImage));
        assertEquals(R.drawable.ico_alphabet_small_selected, image(R.id.modeIcon));
        // Listening mode shows the letter pairs from Aa to Ll and hides the statistics.
        assertEquals("Aa Bb Cc Dd Ee Ff Gg Hh Ii Jj Kk Ll ", text(R.id.alphabet));
        assertEquals(View.GONE, shown(R.id.statisticsLayout));

        page.choose(R.id.btnQuiz);
        // Choosing the quiz stores 2 under mode in the abc preferences; the mode key in the
        // General preferences is a separate value, checked only after the image is tapped.
        assertEquals(2, page.main.getSharedPreferences("abc", Context.MODE_PRIVATE).getInt("mode", 0));
        assertEquals("Letter cards quiz", text(R.id.modeCaption));
        assertEquals(R.drawable.alphabet_quiz, image(R.id.lessonImage));
        assertEquals(R.drawable.ico_quiz_small_selected, image(R.id.modeIcon));
        assertEquals(R.drawable.ico_quiz_small_selected, image(R.id.btnQuiz));
        assertEquals(R.drawable.ico_alphabet_small, image(R.id.btnListening));
        assertEquals(View.GONE, shown(R.id.alphabet));
        assertEquals(View.VISIBLE, shown(R.id.statisticsLayout));
        assertEquals("Correct 0 Wrong 0", text(R.id.statisticsRow1Name) + " " + text(R.id.statisticsRow1Value) + " "
                + text(R.id.statisticsRow2Name) + " " + text(R.id.statisticsRow2Value));
        assertEquals(R.drawable.abc_stat_normal, image(R.id.alphabetStatSmile));

        page.choose(R.id.btnTyping);
        assertEquals("Type the letters", text(R.id.modeCaption));
        assertEquals(R.drawable.alphabet_writing, image(R.id.lessonImage));
        // Typing shows a single row, the error rate with two decimals, and hides the second row.
        assertEquals("Error rate 0.00", text(R.id.statisticsRow1Name) + " " + text(R.id.statisticsRow1Value));
        assertEquals(View.GONE, shown(R.id.statisticsRow2));

        IntentForResult started = page.tapImage();
        assertEquals(TypingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, page.main.getSharedPreferences("General", Context.MODE_PRIVATE).getInt("mode", 0));

        // the choice is kept: a new menu opens on the Alphabet tab with typing chosen
        page = new AlphabetPage();
        assertEquals("Type the letters", text(R.id.modeCaption));
        page.choose(R.id.btnListening);
        assertEquals(ListeningActivity.class.getName(), page.tapImage().intent.getComponent().getClassName());
    }

    @Test
    public void onlyAFinishedListeningOrQuizStartsTheNextExercise() throws Exception {
        page = new AlphabetPage();
        page.choose(R.id.btnQuiz);
        Main main = page.main;

        // cancelled ("Back to menu"): nothing more
        IntentForResult quiz = page.tapImage();
        assertEquals(QuizActivity.class.getName(), quiz.intent.getComponent().getClassName());
        // A cancelled quiz with no data, as Back to menu gives, starts nothing after it.
        shadowOf(main).receiveResult(quiz.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A quiz that ends with RESULT_OK makes Main go on to the typing exercise, also started
        // for a result.
        shadowOf(main).receiveResult(page.tapImage().intent, Activity.RESULT_OK, null);
        IntentForResult typing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TypingActivity.class.getName(), typing.intent.getComponent().getClassName());

        // typing ends the chain
        shadowOf(main).receiveResult(typing.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
