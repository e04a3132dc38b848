/*
 * Robolectric tests of the grammar screen Main under a Russian device locale. Each test builds the
 * screen with startMain, then checks views, the "General" and "tenses" preference files, and the
 * intents recorded by the shadow activity. Preferences written before startMain act as stored
 * state that the screen reads on start. Clicks go through click, which returns the intent the
 * click started. Text-to-speech readiness is simulated by calling the shadow engine's init
 * listener by hand, with English availability added first when a test needs speech.
 */
package com.obnovia.likekids.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The standalone grammar screen, started as its README command starts it (device language ru). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class MainTest {

	/**
	 * The ru qualifier only selects resources, and Locale.getDefault is JVM-wide, so the default
	 * locale is set as well; the assertion fails at once if it did not take.
	 */
	@Before
	public void russianDevice() {
		Locale.setDefault(new Locale("ru"));
		assertEquals("ru", Locale.getDefault().getLanguage());
	}

	/**
	 * Opens the application's own preference files by name, the same ones Main writes, so a test
	 * can seed state before a start and check it afterwards.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * setup runs create, start and resume, and idling the main looper then runs whatever Main
	 * posted during those steps, so the views are final before any assertion.
	 */
	private static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Returns the intent the click started, or null if it started none; each call takes one
	 * recorded intent off the shadow's queue.
	 */
	private static Intent click(Main main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void spinnerListsAssetLanguagesAndStoresTheChoiceAndMenuOffersPracticeAndChallenge() {
		Main main = startMain();

		Spinner spinner = (Spinner) main.findViewById(R.id.spinner_lang);
		// Only one asset language exists, so the spinner holds a single entry, and Main stores
		// that entry's code as the user language during start.
		assertEquals(1, spinner.getCount());
		assertEquals("Russian", spinner.getSelectedItem());
		assertEquals("ru", prefs("General").getString("userLanguage", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.BtnPractice).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.BtnChallenge).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.BtnContinue).getVisibility());
	}

	@Test
	public void storedLanguageMissingFromAssetsGivesTheFirstAssetLanguage() {
		// A stored language that has no assets ("de") is replaced by the first asset language, and
		// the replacement is written back to "userLanguage".
		prefs("General").edit().putString("userLanguage", "de").commit();
		Main main = startMain();

		assertEquals("Russian", ((Spinner) main.findViewById(R.id.spinner_lang)).getSelectedItem());
		assertEquals("ru", prefs("General").getString("userLanguage", null));
	}

	@Test
	public void practiceOpensLessonsAndChallengeOpensQuizWithLanguageAndSpeech() {
		Main main = startMain();

		Intent lessons = click(main, R.id.BtnPractice);
		assertEquals(Lessons.class.getName(), lessons.getComponent().getClassName());
		assertEquals("ru", lessons.getStringExtra("userLanguage"));

		Intent quiz = click(main, R.id.BtnChallenge);
		assertEquals(TensesQuizActivity.class.getName(), quiz.getComponent().getClassName());
		assertEquals("ru", quiz.getStringExtra("userLanguage"));
		// Challenge sends no lesson extra. With no speech setting stored, both speech flags arrive
		// as true.
		assertFalse(quiz.hasExtra("lesson"));
		assertTrue(quiz.getBooleanExtra("tts_word", false));
		assertTrue(quiz.getBooleanExtra("tts_phrase", false));
	}

	@Test
	public void statisticsTableShowsOneRowPerTenseWithItsStars() {
		// A stored progress of 50 under "presentsimpleprogress" shows as 3 stars, and Past Simple,
		// with nothing stored, shows 0 stars.
		prefs("tenses").edit().putInt("presentsimpleprogress", 50).commit();
		Main main = startMain();

		TableLayout table = (TableLayout) main.findViewById(R.id.statsTable);
		TableRow present = (TableRow) table.getChildAt(0);
		TableRow past = (TableRow) table.getChildAt(1);
		assertEquals("Present Simple", ((TextView) present.getChildAt(0)).getText().toString());
		assertEquals(3f, ((RatingBar) present.getChildAt(1)).getRating(), 0f);
		assertEquals("Past Simple", ((TextView) past.getChildAt(0)).getText().toString());
		assertEquals(0f, ((RatingBar) past.getChildAt(1)).getRating(), 0f);
		// the locked (empty) tense comes last, without stars
		TableRow locked = (TableRow) table.getChildAt(2);
		assertEquals("Future Simple", ((TextView) locked.getChildAt(0)).getText().toString());
		assertEquals(View.INVISIBLE, locked.getChildAt(1).getVisibility());
		// The rows after the locked one stay in the layout but are GONE; if the table has only
		// three children, the loop does not run.
		for (int i = 3; i < table.getChildCount(); i++)
			assertEquals(View.GONE, table.getChildAt(i).getVisibility());
	}

	@Test
	public void soundSwitchTogglesStoresAndShowsItsImage() {
		// Sounds start enabled, so the first click must switch them off.
		prefs("General").edit().putBoolean("sounds", true).commit();
		Main main = startMain();
		ImageButton snd = (ImageButton) main.findViewById(R.id.cbSound);

		snd.performClick();
		// One click updates three things together: the static UISounds flag, the stored "sounds"
		// preference and the button image.
		assertFalse(UISounds.isEnabled());
		assertFalse(prefs("General").getBoolean("sounds", true));
		assertEquals(R.drawable.snd_icon_off_normal, shadowOf(snd.getDrawable()).getCreatedFromResId());

		// the next start restores the stored state; switching back turns the sounds on again
		snd = (ImageButton) startMain().findViewById(R.id.cbSound);
		// A new Main reads the stored false and shows the off image before any click.
		assertEquals(R.drawable.snd_icon_off_normal, shadowOf(snd.getDrawable()).getCreatedFromResId());
		snd.performClick();
		assertTrue(UISounds.isEnabled());
		assertTrue(prefs("General").getBoolean("sounds", false));
		assertEquals(R.drawable.snd_icon_on_normal, shadowOf(snd.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsEditTheSpeechFlagThatTheQuizIsGiven() {
		// Without English availability, the engine's successful init leaves the settings button
		// hidden, as the next test shows; adding it here lets BtnPrefs show.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		Main main = startMain();
		// The shadow engine never calls its listener by itself, so the test reports a successful
		// init directly.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(View.VISIBLE, main.findViewById(R.id.BtnPrefs).getVisibility());

		Intent settings = click(main, R.id.BtnPrefs);
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// The settings intent is built into a real Preferences activity so that its first list
		// item, the tenses_tts switch, can be clicked.
		Preferences prefsScreen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		assertTrue(prefs("General").getBoolean("tenses_tts", false));
		shadowOf(prefsScreen.getListView()).performItemClick(0);
		assertFalse(prefs("General").getBoolean("tenses_tts", true));

		// The next challenge intent carries the stored false in both tts_word and tts_phrase.
		Intent quiz = click(main, R.id.BtnChallenge);
		assertFalse(quiz.getBooleanExtra("tts_word", true));
		assertFalse(quiz.getBooleanExtra("tts_phrase", true));
	}

	@Test
	public void settingsButtonHiddenWhenTheEngineCannotSpeakTheTargetLanguage() {
		Main main = startMain();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		// The TBDelim1 divider hides together with the settings button.
		assertEquals(View.GONE, main.findViewById(R.id.BtnPrefs).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.TBDelim1).getVisibility());
	}

	@Test
	public void unlockStripHiddenInThisBuildAndUnlockScreenOpensStorePages() {
		Main main = startMain();
		// The unlock strip is GONE on the menu, but UnlockActivity still works when it is built
		// directly.
		assertEquals(View.GONE, main.findViewById(R.id.layout_unlock).getVisibility());

		UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
		// buttons and pages are parallel arrays: the i-th click must start an ACTION_VIEW intent
		// for the i-th URI, and the first two buttons lead to the same page.
		int[] buttons = { R.id.button_unlock, R.id.button_get_llk, R.id.app_sale_flags };
		String[] pages = { "market://details?id=com.obnovia.likekids.en", "market://details?id=com.obnovia.likekids.en",
				"market://search?q=pub:Learn+Like+Kids" };
		for (int i = 0; i < buttons.length; i++) {
			unlock.findViewById(buttons[i]).performClick();
			Intent store = shadowOf(unlock).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(Uri.parse(pages[i]), store.getData());
		}
		// After the store clicks, the unlock screen is finishing.
		assertTrue(unlock.isFinishing());
	}
}
