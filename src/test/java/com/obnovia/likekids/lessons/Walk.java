package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.android.openplayer.Player;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The steps a user takes through the lesson screens, for the tests. The main looper is paused:
 * idle(ms) runs what falls due within ms.
 */
public final class Walk {

    /** Lesson 1, page by page, in the order of its picture buttons. */
    public static final String[][] LESSON1 = {
            {"cat", "dog", "cow", "hen", "pig", "fox"},
            {"red", "blue", "green", "black", "white", "pink"}};

    public static final int[] PICTURES = {R.id.ImageButton00, R.id.ImageButton01, R.id.ImageButton02,
            R.id.ImageButton03, R.id.ImageButton04, R.id.ImageButton05};

    /** Clips handed to the media player, in order, each named as clip() names it. */
    public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

    /**
     * A test is a new process: the app's singletons (result databases, feedback sounds) would
     * otherwise keep the context of an earlier test. Every system clip "plays" for 200 ms.
     */
    public static void newProcess() {
        // An Opus clip that an earlier test left decoding posts its end to this test's main
        // looper, and its screen would play on: let it end, then drop what it posted.
        long until = System.currentTimeMillis() + 10000;
        while (decoding() && System.currentTimeMillis() < until)
            LockSupport.parkNanos(10000000);
        ShadowPausedLooper.resetLoopers();
        ReflectionHelpers.setStaticField(Quiz.DB.class, "ptr", null);
        ReflectionHelpers.setStaticField(Type.DB.class, "ptr", null);
        ReflectionHelpers.setStaticField(UISounds.class, "sPtr", null);
        played.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    private static boolean decoding() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(Player.class.getName()) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    /** How the media player names an asset clip: by its place in the APK. */
    public static String clip(Context context, String asset) throws IOException {
        return DataSource.toDataSource(null, context.getAssets().openFd(asset).getStartOffset(), 0).toString();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The feedback sounds (good/bad) of the app. */
    public static ShadowSoundPool uiSounds() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(UISounds.class, "sPtr"), "mPool"));
    }

    /** The screen that from started, which must be a cls, run up to resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps a row of a list screen. */
    public static void tapRow(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    /** Lesson list → the overview of its first lesson. */
    public static LessonOverview overview(LessonsList list) {
        tapRow(list.getListView(), 0);
        return next(list, LessonOverview.class);
    }

    /** The start button of a page (0, 1) of the overview. */
    public static View pageStart(LessonOverview overview, int page) {
        ListView list = (ListView) overview.findViewById(R.id.list);
        return list.getAdapter().getView(page * 7, null, list).findViewById(R.id.btn_start);
    }

    /** Skips the cards the page opens with. */
    public static void skipCards(Activity test) {
        idle(1000);
        test.findViewById(R.id.popup_view).findViewById(R.id.btn_skip).performClick();
        idle(1000);
    }

    /** The picture button of the word asked, of the page's words. */
    public static View asked(Quiz quiz, String[] words) {
        String word = ((TextView) quiz.findViewById(R.id.TextView01)).getText().toString();
        return quiz.findViewById(PICTURES[Arrays.asList(words).indexOf(word)]);
    }

    /** A picture button of another word than the one asked. */
    public static View notAsked(Quiz quiz, String[] words) {
        View asked = asked(quiz, words);
        return quiz.findViewById(asked.getId() == PICTURES[0] ? PICTURES[1] : PICTURES[0]);
    }

    /** Taps the pictures of n asked words. */
    public static void answer(Quiz quiz, String[] words, int n) {
        for (; n > 0; n--) {
            asked(quiz, words).performClick();
            idle(400);
        }
    }

    /** Skips the cards and taps the six asked pictures. */
    public static void answerPage(Quiz quiz, String[] words) {
        skipCards(quiz);
        answer(quiz, words, 6);
    }

    /**
     * The end-of-lesson dialog that test started: taps its button and hands the dialog's result
     * back to test.
     */
    public static void endLesson(BaseTest test, int button) {
        ShadowActivity.IntentForResult end = shadowOf(test).getNextStartedActivityForResult();
        DlgLessonEnd dialog = Robolectric.buildActivity(DlgLessonEnd.class, end.intent).setup().get();
        dialog.findViewById(button).performClick();
        shadowOf(test).receiveResult(end.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** From the menu's Quiz page: continues the quiz, answers its lesson and goes back to the menu. */
    public static void playLesson(ActivityController<? extends Activity> menu) {
        menu.get().findViewById(R.id.lessonImage).performClick();
        menu.pause();
        Quiz quiz = next(menu.get(), Quiz.class);
        answerPage(quiz, LESSON1[0]);
        answerPage(quiz, LESSON1[1]);
        endLesson(quiz, R.id.btn_menu);
        menu.resume();
    }

    /** The word the Text button shows for the picture asked. */
    public static String askedWord(Type type) {
        type.findViewById(R.id.ImageButtonText).performClick();
        return ((TextView) type.findViewById(R.id.popup_text)).getText().toString();
    }

    /** Types letter by letter. */
    public static void type(Type type, String text) {
        EditText field = (EditText) type.findViewById(R.id.TextField);
        for (char c : text.toCharArray())
            field.getText().append(c);
    }

    /**
     * Skips the cards and types the six asked words, each after a wrong first letter. Gives the
     * error ratio of the last word, the one the page adds to the lesson's rate.
     */
    public static float typePage(Type type) {
        skipCards(type);
        String word = null;
        for (int n = 0; n < 6; n++) {
            type(type, "#");
            word = askedWord(type);
            type(type, word);
            idle(200);
        }
        return 100 * (1 / (float) word.length());
    }
}
