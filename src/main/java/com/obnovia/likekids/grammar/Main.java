/*
 * Main menu screen of the grammar app, which lets the user pick a language found in the assets and
 * launches the lesson and quiz screens with that choice as an extra. The choice is kept under
 * "userLanguage" in the "General" shared preferences, and the menu buttons shown depend on whether
 * that language has theory. onCreate fills the language spinner and starts a short-lived
 * TextToSpeech engine; onInit uses it only to decide whether the settings button is shown, then
 * shuts it down and clears tts. onResume wires the buttons, restores the saved language, registers
 * the promo notifier (removed again in onPause) and refreshes the progress table.
 */
package com.obnovia.likekids.grammar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnovia.promo.PromoManager;
import com.obnovia.promo.PromoTabs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class Main extends Activity implements OnItemSelectedListener,
		OnInitListener {

	private ArrayAdapter<CharSequence> mSpinnerLangAdapter = null;
	/**
	 * Language codes from the assets, in the same order as the spinner entries, so a spinner
	 * position indexes this array directly.
	 */
	private String[] mLanguages = null;

	/**
	 * Non-null only until onInit runs; the settings button refuses to open while it is still set.
	 */
	private TextToSpeech tts = null;
	public final static String LOGGER_TAG = "LLK Grammar";
	public final static String TAG_LESSON = "lesson";
	public final static String TAG_USER_LANGUAGE = "userLanguage";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);		
		UISounds.initialize(getApplicationContext());
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		showNewsNotifications("");
		PromoManager.init(this, Defines.s_market.toString(), this.getPackageName(),
				Locale.getDefault().getLanguage(), true);

		// fill language spinner
		mLanguages = Loader.getAvailableLanguages(getAssets());
		String[] fullNames = new String[mLanguages.length];
		for (int i = 0; i < fullNames.length; i++)
			fullNames[i] = fullLanguageName(mLanguages[i]);
		mSpinnerLangAdapter = new ArrayAdapter<CharSequence>( this, android.R.layout.simple_spinner_item, fullNames);
		mSpinnerLangAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		spinner.setAdapter(mSpinnerLangAdapter);
		spinner.setOnItemSelectedListener(this);
		// make button unlock invisible
		findViewById(R.id.layout_unlock).setVisibility(View.GONE);
		// With readAgain false, the XML defaults are written only if they were never applied
		// before, so saved user choices are kept.
		PreferenceManager.setDefaultValues(this, "General",
				Context.MODE_PRIVATE, R.xml.preferences, false);

		tts = new TextToSpeech(this, this);

		buildMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hookUI();
		PromoManager.instance.addNotifier(promoNotifier);
		updateStatistics();
	}

	@Override
	protected void onPause() {
		PromoManager.instance.removeNotifier(promoNotifier);
		super.onPause();
	}

	private boolean isDemo()
	{
		// A package name ending in "free" marks the demo build, which shows the unlock button.
		return this.getApplicationContext().getPackageName().endsWith("free");
	}
	
	private void hookUI() {
		boolean isDemo = isDemo();
		View layout_unlock = findViewById(R.id.layout_unlock);
		layout_unlock.setVisibility(isDemo ? View.VISIBLE : View.GONE);
		if (isDemo) {
			Button button_unlock = (Button) findViewById(R.id.button_unlock);
			button_unlock.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), UnlockActivity.class);
					startActivity(intent);
					
				}
			});
		}
		
		// The saved "sounds" flag wins; the current UISounds state is only the fallback when
		// nothing was saved yet.
		UISounds.enable(getSharedPreferences("General", MODE_PRIVATE).getBoolean(
				"sounds", UISounds.isEnabled()));
		ImageButton btnInfo = (ImageButton) findViewById(R.id.BtnInfo);
		btnInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					showAbout();
			}
		});
		final ImageButton snd = (ImageButton) findViewById(R.id.cbSound);
		snd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean sndEnabled = UISounds.isEnabled();
				UISounds.enable(!sndEnabled);
				
				// The toggled state is persisted at once, so the next hookUI restores it.
				getSharedPreferences("General", MODE_PRIVATE).edit()
				.putBoolean("sounds", UISounds.isEnabled()).commit();
				
				snd.setImageResource( UISounds.isEnabled() ? R.drawable.snd_icon_on_normal :
					R.drawable.snd_icon_off_normal);
			}
		});
		
		ImageButton btnPrefs = (ImageButton) findViewById(R.id.BtnPrefs);
		btnPrefs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blocks opening preferences until the TTS probe in onInit has finished and
				// cleared tts.
				if (tts != null)
					return;
				startActivity(new Intent(Main.this, Preferences.class));
			}
		});
		snd.setImageResource( UISounds.isEnabled() ? R.drawable.snd_icon_on_normal :
			R.drawable.snd_icon_off_normal);
		Button btnPractice = (Button) findViewById(R.id.BtnPractice);
		btnPractice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						Lessons.class);
				intent.putExtra(TAG_USER_LANGUAGE,
						getSelectedLanguage());
				startActivity(intent);
			}
		});

		Button btnContinue = (Button) findViewById(R.id.BtnContinue);
		btnContinue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						TensesQuizActivity.class);
				intent.putExtra(TAG_USER_LANGUAGE,
						getSelectedLanguage());
				// The saved lesson index, default 0, is passed only when the selected language has
				// theory.
				if (Loader.hasTheory(getAssets(), getSelectedLanguage()))
					intent.putExtra(TAG_LESSON, getSharedPreferences("General",
							Context.MODE_PRIVATE).getInt(TAG_LESSON, 0));
				putTTSSettings(intent);				
				startActivity(intent);
			}
		});

		Button btnChallenge = (Button) findViewById(R.id.BtnChallenge);
		btnChallenge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						TensesQuizActivity.class);
				intent.putExtra(TAG_USER_LANGUAGE,
						getSelectedLanguage());
				putTTSSettings(intent);
				startActivity(intent);
			}
		});

		// The spinner is moved to the saved or fallback language and that choice is written back,
		// so the stored value always names a language that exists in the assets.
		String language = getPreselectedUserLanguage();
		int position = mSpinnerLangAdapter.getPosition(fullLanguageName(language));
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		spinner.setSelection(position);
		saveLanguageSelection();
	}

	/**
	 * Both extras take the value of the single "tenses_tts" preference, default true.
	 */
	private void putTTSSettings(Intent intent) {
		boolean tts_word = this.getSharedPreferences("General", MODE_PRIVATE).getBoolean(
				"tenses_tts", true);
		boolean tts_phrase = this.getSharedPreferences("General", MODE_PRIVATE).getBoolean(
				"tenses_tts", true);
		intent.putExtra("tts_word", tts_word);
		intent.putExtra("tts_phrase", tts_phrase);
	}

	/**
	 * Fallback order: saved preference, then the loader default, then the first asset language. At
	 * least one language must exist, since mLanguages[0] would otherwise throw.
	 */
	String getPreselectedUserLanguage() {
		String language = this.getSharedPreferences("General", Context.MODE_PRIVATE).getString(
				"userLanguage", "");
		if (language.length() == 0)
			language = Loader.getDefaultUserLanguage();
		if (!Arrays.asList(mLanguages).contains(language))
			// language from preferences is missing in assets
			language = mLanguages[0];
		return language;
	}

	/**
	 * A language with theory hides Continue and its delimiter and shows Practice and Challenge. A
	 * language without theory gets the reverse.
	 */
	private void buildMenu() {
		String language = getPreselectedUserLanguage();
		boolean hasTheory = Loader.hasTheory(this.getAssets(), language);
		int new_user_visibility = hasTheory ? View.GONE : View.VISIBLE;
		int visibility = hasTheory ? View.VISIBLE : View.GONE;

		// first level
		findViewById(R.id.MenuDelim1).setVisibility(hasTheory ? View.GONE : View.VISIBLE);
		findViewById(R.id.BtnContinue).setVisibility(new_user_visibility);

		// second level
		findViewById(R.id.MenuDelim2).setVisibility(visibility);
		findViewById(R.id.BtnPractice).setVisibility(visibility);

		// third level
		findViewById(R.id.MenuDelim3).setVisibility(visibility);
		findViewById(R.id.BtnChallenge).setVisibility(visibility);
	}

	/**
	 * Looks up a string resource named after the code, e.g. "de", and shows its text.
	 * getIdentifier returns 0 when none exists, and then the raw code is shown.
	 */
	String fullLanguageName(String lang) {
		int resId = getResources().getIdentifier(lang, "string",
				this.getApplicationContext().getPackageName());
		return resId != 0 ? getString(resId) : lang;
	}

	public void showNewsNotifications(String text) {
		TextView tv = (TextView) findViewById(R.id.lbl_notify);
		tv.setText(text);
		// Empty text hides the label, which is how showAbout and onCreate clear the notice.
		tv.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private void showAbout() {
		startActivity(new Intent(this.getApplicationContext(), PromoTabs.class));
		showNewsNotifications("");
	}

	private final PromoManager.IPromoNotifier promoNotifier = new PromoManager.IPromoNotifier() {

		@Override
		public void showNotification(final String message) {
			// View changes must run on the UI thread, so the message is posted there whatever
			// thread the promo manager calls from.
			Main.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Main.this.showNewsNotifications(message);
				}
			});
		}
	};

	/**
	 * Maps a 0–100 percentage onto 1..stars, with 0 reserved for no progress, and truncates the
	 * result. With 5 stars: 50 gives 4*0.5+1=3, 100 gives 5, 1 gives 1.04→1.
	 */
	private int progressValue(int progress, int stars) {
		if (progress == 0) {
			return 0;
		} else {
			return (int) ((stars - 1) * (progress / 100.0) + 1.0);
		}
	}

	/**
	 * Pairs each progress entry with one table row in map iteration order, stopping at whichever
	 * runs out first. Rows left without an entry are hidden below.
	 */
	private void updateStatistics() {
		TableLayout table = (TableLayout) findViewById(R.id.statsTable);
		Statistics.getInstance().loadProgress(this);
		Map<String, Integer> progress = Statistics.getInstance().getProgress();
		int nTimes = 0;

		if (progress != null) {
			Iterator<Entry<String, Integer>> it = progress.entrySet().iterator();
			while (it.hasNext() && nTimes < table.getChildCount()) {
				Entry<String, Integer> pairs = it.next();
				boolean tenseAvailable = Statistics.getInstance().isTenseAvailable(pairs.getKey());

				TableRow rowView = (TableRow) table.getChildAt(nTimes);
				for (int j = 0; j < rowView.getChildCount(); j++) {
					View child = rowView.getChildAt(j);
					// Only the first cell is treated as the label; its text is the string resource
					// named by the key, or the key itself if none exists.
					if (j == 0 && child instanceof TextView) {
						TextView textView = (TextView) child;
						int rowNameResId = getResources().getIdentifier(
								pairs.getKey(), "string", getPackageName());
						textView.setText(rowNameResId == 0 ? pairs.getKey(): getResources().getString(rowNameResId));
						// Unavailable tenses get the "na" colour, and their rating bar is made
						// invisible rather than gone, so the row keeps its layout.
						textView.setTextColor(getResources().getColor(
								tenseAvailable ? R.color.statistics_color
										: R.color.statistics_color_na));
					}
					if (child instanceof RatingBar) {
						RatingBar rb = (RatingBar) child;
						if (tenseAvailable) {
							rb
									.setRating(progressValue(pairs.getValue(),
											rb
													.getNumStars()));
							rb.setVisibility(View.VISIBLE);
						} else {
							rb.setVisibility(View.INVISIBLE);
						}
					}
				}
				rowView.setVisibility(View.VISIBLE);
				nTimes++;
			}
		}

		// Hides rows beyond the number of entries shown, including every row when progress is
		// null.
		for (int i = nTimes; i < table.getChildCount(); i++) {
			table.getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Persisting before rebuilding matters because buildMenu reads the language back through
		// getPreselectedUserLanguage, not from the spinner.
		saveLanguageSelection();
		buildMenu();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void saveLanguageSelection() {
		getSharedPreferences("General", MODE_PRIVATE).edit()
				.putString("userLanguage", getSelectedLanguage()).commit();
	}

	/**
	 * Relies on the adapter having been built from mLanguages in the same order.
	 */
	private String getSelectedLanguage() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner_lang);
		int pos = spinner.getSelectedItemPosition();
		return mLanguages[pos];
	}

	/**
	 * The delimiter is toggled together with the button so no stray separator remains.
	 */
	private void showSettingsButton(boolean show) {
		findViewById(R.id.BtnPrefs).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.TBDelim1).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onInit(int status) {
		// Checks whether the engine can speak the quiz's target language; missing data or no
		// support hides settings, since they only concern speech.
		if (status == TextToSpeech.SUCCESS) {
			Locale loc = TensesQuizActivity.getLocale(Loader
					.getTargetLanguage(this));
			int result = tts.isLanguageAvailable(loc);

			if ((result == TextToSpeech.LANG_MISSING_DATA)
					|| (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
				Log.e(LOGGER_TAG, "TTS: This Language is not supported");
				// disable settings button
				showSettingsButton(false);
			} else {
				showSettingsButton(true);
			}
		} else {
			Log.e(LOGGER_TAG, "TTS Initilization Failed!");
			showSettingsButton(false);
		}
		// The engine is needed only for this check, so it is always shut down here; nulling tts
		// also unlocks the settings button.
		tts.shutdown();
		tts = null;
	}// onInit

}
