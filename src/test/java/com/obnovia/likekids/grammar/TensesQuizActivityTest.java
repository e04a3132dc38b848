/*
 * Robolectric tests that open the tenses quiz from the menu's Tenses tab, either through the
 * lesson list (practice) or through the challenge button, and then play it with its word buttons.
 * openTensesPage builds the menu, switches to tab "3" and keeps that fragment's root view in page.
 * start builds the quiz from the intent the menu or the lesson list recorded, and waits until the
 * quiz has loaded. An answer is built by finding the task on screen among Loader's loaded tasks
 * and tapping its words in order. Results are read from the answer colour, UISounds' sound pool,
 * the shadow text-to-speech engine and the stored preferences.
 */
package com.obnovia.likekids.grammar;

import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class TensesQuizActivityTest {

    /**
     * The eight word-button ids in screen order; tap scans them in this order and uses the first
     * visible match.
     */
    private static final int[] WORDS = { R.id.txt_view0, R.id.txt_view1, R.id.txt_view2, R.id.txt_view3,
            R.id.txt_view4, R.id.txt_view5, R.id.txt_view6, R.id.txt_view7 };

    /**
     * menu and quiz keep the controllers so tests can drive pause, stop, resume and destroy; page
     * is the Tenses fragment's view, used to start practice or challenge and to read the stars.
     */
    private ActivityController<Main> menu;
    private View page;
    private ActivityController<TensesQuizActivity> quiz;

    @Before
    public void openTensesPage() {
        assertEquals("ru", Locale.getDefault().getLanguage());
        // the tasks load in the quiz's AsyncTask: run it on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        menu = Robolectric.buildActivity(Main.class).setup();
        ((FragmentTabHost) menu.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("3");
        shadowOf(getMainLooper()).idle();
        page = menu.get().getSupportFragmentManager().findFragmentByTag("3").getView();
    }

    private TensesQuizActivity start(Intent intent) {
        // Idling after setup delivers anything the quiz posted. The assertion confirms the loading
        // finished on the calling thread.
        quiz = Robolectric.buildActivity(TensesQuizActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(quiz.get().isLoaded());
        return quiz.get();
    }

    /** Practice: the lesson image opens the lesson list, a tap on a lesson opens it. */
    private TensesQuizActivity practice(int lesson) {
        // The lesson image starts Lessons; that intent is taken from the menu's shadow and built
        // into a real Lessons activity.
        page.findViewById(com.obnovia.likekids.R.id.lessonImage).performClick();
        Lessons lessons = Robolectric.buildActivity(Lessons.class, shadowOf(menu.get()).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = lessons.getListView();
        // The lesson index serves as row view index, position and id at once, so it must be a row
        // that is currently laid out.
        list.performItemClick(list.getChildAt(lesson), lesson, lesson);
        return start(shadowOf(lessons).getNextStartedActivity());
    }

    private TensesQuizActivity challenge() {
        // The challenge button gets a raw down-and-up touch pair instead of performClick, and the
        // lesson image click that follows starts the quiz, which the challenge test sees as a
        // single quiz page.
        View button = page.findViewById(com.obnovia.likekids.R.id.btnChallenge);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t and the point (1,1) inside the view, so they form one
        // tap.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        page.findViewById(com.obnovia.likekids.R.id.lessonImage).performClick();
        return start(shadowOf(menu.get()).getNextStartedActivity());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int color(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getCurrentTextColor();
    }

    /** The task on screen, found by its source sentence among the loaded tasks. */
    private static Task task(View quizPage) {
        // Every task list Loader holds is searched, and the first task whose source equals the
        // shown sentence is returned.
        for (List<Task> tasks : Loader.getLoadedTasks(null).values())
            for (Task task : tasks)
                if (task.getSource().equals(text(quizPage, R.id.text_task)))
                    return task;
        // The test fails when no loaded task has the sentence on screen.
        throw new AssertionError("no task " + text(quizPage, R.id.text_task));
    }

    private static void tap(View quizPage, String word, boolean right) {
        for (int id : WORDS) {
            View button = quizPage.findViewById(id);
            // With right true, this taps the first visible button showing word; with right false,
            // the first visible button showing any other text. Idling after each tap runs the
            // quiz's posted work before the next tap.
            if (button.getVisibility() == View.VISIBLE && text(quizPage, id).equals(word) == right) {
                button.performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Fails when no button qualifies, for example a wrong tap where every visible button shows
        // the word.
        throw new AssertionError("no word button " + (right ? "" : "other than ") + word);
    }

    /** Builds the shown task's sentence from the word buttons; a wrong answer starts with another word. */
    private static Task answer(View quizPage, boolean right) {
        Task task = task(quizPage);
        // For a wrong answer, only the tap at i = 0 picks another word and later taps pick the
        // right ones. With three words w0 w1 w2, the taps are something other than w0, then w1,
        // then w2.
        for (int i = 0; i < task.getTranslatedWordCount(); i++)
            tap(quizPage, task.getTranslatedWord(i, true), right || i > 0);
        return task;
    }

    private static ShadowSoundPool sounds() {
        // Reads UISounds' static instance and its SoundPool by reflection, so the shadow can
        // report which raw resources were played.
        Object uiSounds = ReflectionHelpers.getStaticField(UISounds.class, "sPtr");
        return shadowOf((SoundPool) ReflectionHelpers.getField(uiSounds, "mPool"));
    }

    private static void speech(boolean on) {
        // Called before a start, speech(false) keeps the quiz from creating any TextToSpeech,
        // which the null check in the practice test confirms.
        RuntimeEnvironment.getApplication().getSharedPreferences("General", 0).edit().putBoolean("tenses_tts", on).commit();
    }

    /** Job 3: a lesson's Theory, Examples and Practice tabs; right, wrong, undo and next in the quiz. */
    @Test
    public void practiceShowsTheoryExamplesAndQuiz() {
        speech(false);
        TensesQuizActivity activity = practice(0);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Theory", "Examples", "Practice"), Arrays.asList(pager.getAdapter().getPageTitle(0).toString(),
                pager.getAdapter().getPageTitle(1).toString(), pager.getAdapter().getPageTitle(2).toString()));

        // Lesson 0's Theory tab is a WebView showing gr0.html from the ru asset folder.
        WebView theory = (WebView) activity.getFragment(0).getView();
        assertEquals("file:///android_asset/tenses/ru/gr0.html", shadowOf(theory).getLastLoadedUrl());

        View examples = activity.getFragment(1).getView();
        // Negation is disabled for this lesson. Each radio click rewrites both the Russian task
        // and its English answer.
        assertFalse(examples.findViewById(R.id.radioNegate).isEnabled());
        assertEquals("Я люблю яблоки. = I like apples.", text(examples, R.id.text_task) + " = " + text(examples, R.id.text_answer));
        examples.findViewById(R.id.radioThirdPlural).performClick();
        assertEquals("Они живут здесь. = They live here.", text(examples, R.id.text_task) + " = " + text(examples, R.id.text_answer));
        examples.findViewById(R.id.radioQuestion).performClick();
        assertEquals("Они живут здесь? = Do they live here?", text(examples, R.id.text_task) + " = " + text(examples, R.id.text_answer));

        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        View quizPage = activity.getFragment(2).getView();
        // Clearing the record means the good and bad checks see only this answer's sounds.
        sounds().clearPlayed();
        Task task = answer(quizPage, true);
        assertEquals(task.getTranslated(), text(quizPage, R.id.text_answer));
        assertEquals(activity.getResources().getColor(R.color.tenses_text_color_right), color(quizPage, R.id.text_answer));
        assertTrue(sounds().wasResourcePlayed(R.raw.good));
        assertFalse(sounds().wasResourcePlayed(R.raw.bad));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next task follows
        // After the one-second wait the answer is empty and the word buttons are back, so a new
        // task is on screen.
        assertEquals("", text(quizPage, R.id.text_answer));
        assertEquals(View.VISIBLE, quizPage.findViewById(WORDS[0]).getVisibility());

        // Undo removes the last tapped word; with one word tapped, the answer goes back to empty.
        task = task(quizPage);
        tap(quizPage, task.getTranslatedWord(0, true), true);
        assertEquals(task.getTranslatedWord(0, true), text(quizPage, R.id.text_answer));
        quizPage.findViewById(R.id.btn_undo).performClick();
        assertEquals("", text(quizPage, R.id.text_answer));

        // Undo did not change the task, so after this wrong attempt the right answer shown is that
        // same task's translation, together with its tense name.
        answer(quizPage, false);
        assertEquals(activity.getResources().getColor(R.color.tenses_text_color_wrong), color(quizPage, R.id.text_answer));
        assertEquals(task.getTranslated(), text(quizPage, R.id.text_right_answer));
        assertEquals("Present Simple", text(quizPage, R.id.text_tense));
        assertTrue(sounds().wasResourcePlayed(R.raw.bad));
        // Next hides itself and brings the word buttons back.
        quizPage.findViewById(R.id.btn_next).performClick();
        assertEquals(View.INVISIBLE, quizPage.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.VISIBLE, quizPage.findViewById(WORDS[0]).getVisibility());
    }

    /** Job 4: the challenge is the quiz alone, over every tense but the locked one. */
    @Test
    public void challengeQuizzesAllUnlockedTenses() {
        speech(false);
        TensesQuizActivity activity = challenge();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pager_tab_strip).getVisibility());
        // The single page draws on the two unlocked tense tags, and the locked tense is absent.
        assertEquals(Arrays.asList("pastsimple", "presentsimple"), new ArrayList<>(Loader.getTags().get(0)));

        View quizPage = activity.getFragment(0).getView();
        Task task = answer(quizPage, true);
        assertEquals(task.getTranslated(), text(quizPage, R.id.text_answer));
        assertEquals(activity.getResources().getColor(R.color.tenses_text_color_right), color(quizPage, R.id.text_answer));

        // leaving within the second before the next task: nothing follows
        quiz.pause().stop().destroy();
        // Idling past the one-second delay after destroy must not fail; the test passes by
        // reaching its end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Job 5: answers are counted per tense and, back on the Tenses page, show as stars. */
    @Test
    public void answersShowAsStarsOnTheTensesPage() {
        speech(false);
        TensesQuizActivity activity = practice(0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        View quizPage = activity.getFragment(2).getView();
        answer(quizPage, true);
        quizPage.findViewById(R.id.btn_info).performClick(); // the answer is checked already: not counted again
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        answer(quizPage, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        quizPage.findViewById(R.id.btn_info).performClick(); // shows the answer: counted wrong
        assertEquals(task(quizPage).getTranslated(), text(quizPage, R.id.text_right_answer));

        // The quiz is paused and stopped, then the menu is paused and resumed, and the counts and
        // stars are read after this round trip.
        quiz.pause().stop();
        menu.pause().resume();
        // Two right answers give learned 2. Info on the unanswered third task adds one wrong, and
        // info after a checked answer adds nothing.
        assertEquals(2, activity.getSharedPreferences("tenses", 0).getInt("presentsimplelearned", 0));
        assertEquals(1, activity.getSharedPreferences("tenses", 0).getInt("presentsimplewrong", 0));
        TableLayout table = (TableLayout) page.findViewById(com.obnovia.likekids.R.id.statsTable);
        // 2 of 3 right = 66%: (5 - 1) * 0.66 + 1 = 3 stars
        assertEquals(3f, ((RatingBar) ((TableRow) table.getChildAt(0)).getChildAt(1)).getRating(), 0f);
        // Past Simple got no answers, so its row shows 0 stars.
        assertEquals(0f, ((RatingBar) ((TableRow) table.getChildAt(1)).getChildAt(1)).getRating(), 0f);
    }

    /** Job 6: with tenses_tts on, each chosen word and then the finished phrase are spoken in English. */
    @Test
    public void speechSpeaksTheWordsAndThePhrase() {
        // English availability lets the engine take English as its language; the last test shows
        // what happens without it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        TensesQuizActivity activity = challenge();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // As in the other tests, the shadow does not call init by itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());

        View quizPage = activity.getFragment(0).getView();
        Task task = answer(quizPage, true);
        // The expected order is each word as it was tapped, then the whole sentence without
        // punctuation. QUEUE_ADD queues each one after the previous.
        List<String> spoken = new ArrayList<>();
        for (int i = 0; i < task.getTranslatedWordCount(); i++)
            spoken.add(task.getTranslatedWord(i, true));
        spoken.add(task.getTranslatedWithoutPunctuationMarks());
        assertEquals(spoken, shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        assertEquals(activity.getResources().getColor(R.color.tenses_text_color_right), color(quizPage, R.id.text_answer));

        // Pausing the quiz shuts the engine down.
        quiz.pause();
        assertTrue(shadowOf(tts).isShutdown());
    }

    /** Speech whose language the engine lacks is shut down, and answers are checked without it. */
    @Test
    public void speechWithoutTheLanguageIsOffAndAnswersStillCount() {
        // No speech setting is stored and English is not available, so after a successful init the
        // quiz shuts the engine down at once.
        TensesQuizActivity activity = challenge();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).isShutdown());

        View quizPage = activity.getFragment(0).getView();
        answer(quizPage, true);
        // Nothing is spoken, yet the answer is still checked and coloured as right.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        assertEquals(activity.getResources().getColor(R.color.tenses_text_color_right), color(quizPage, R.id.text_answer));
    }
}
