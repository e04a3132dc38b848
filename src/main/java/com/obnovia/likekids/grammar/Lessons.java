/*
 * Lists the grammar lessons for the app's target language, greys out lessons that lack a theory
 * file for the user's language, and opens a quiz when an available one is tapped. onCreate builds
 * the list by probing string resources named gr<lang>Lesson0, 1, ... until one is missing.
 * onResume recomputes the availability flags only when the user language changed or no flags exist
 * yet, then recolours the visible rows. getView reads the same static flags for rows drawn later.
 * A tap stores the lesson index in preferences and starts TensesQuizActivity.
 */
package com.obnovia.likekids.grammar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Lessons extends ListActivity {

	/**
	 * Holds resource names, not texts; the index is the lesson number passed to the quiz and to
	 * the theory check.
	 */
	String[] lessons = null;
	/**
	 * Static, so these survive across instances; checkAvailability reuses them while the language
	 * stays the same.
	 */
	static String userLanguage;
	static List<Boolean> availability;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		String language = Loader.getTargetLanguage(this);

		// Collect lesson string ids until the first missing resource
		List<String> tmp=new ArrayList<String>();
		// For language de this probes grdeLesson0, grdeLesson1, and so on; if grdeLesson2 has no
		// string, the list holds two lessons even if grdeLesson3 exists.
		for (int i = 0; ; i++) {
			String lesson = "gr" + language + "Lesson" + i;

			int id = getResources().getIdentifier(lesson, "string", getPackageName());
			if(id==0)break;
			tmp.add(lesson);
		}
		lessons = tmp.toArray(new String[0]);

		setListAdapter(new ArrayAdapter<String>(this, R.layout.grammar_lesson_list_entry, this.lessons) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.grammar_lesson_list_entry, null);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.text);

				// An out-of-range position gives an empty name, whose identifier is 0, so the row
				// shows empty text.
				String stringId = position >= lessons.length ? "" : lessons[position];
				int resid = getResources().getIdentifier(stringId, "string", getPackageName());

				tv.setText(resid==0?"":getResources().getString(resid));		

				// Any position without a true flag, including while the flags are not yet
				// computed, is drawn in the unavailable colour; the others, in a reused row too, in
				// the normal one.
				if (availability == null || position >= availability.size() || !availability.get(position)) {
					tv.setTextColor(getResources().getColor(
							R.color.lessons_text_na));
				} else {
					tv.setTextColor(getResources().getColor(android.R.color.black));
				}
				return convertView;
			}
		});

		getListView().setBackgroundColor(Color.WHITE);
		getListView().setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Taps on unavailable rows, or before any flags are computed, do nothing.
						if((availability != null && position < availability.size() && availability.get(position))) {
							getSharedPreferences(Defines.PREFS_GENERAL, MODE_PRIVATE).edit().putInt("lesson",
									position).commit();
							Intent tenses = new Intent(
									getApplicationContext(), TensesQuizActivity.class);
							// Forwards the caller's extra as is, possibly null, while
							// checkAvailability falls back to the device language instead.
							tenses.putExtra("userLanguage", getIntent().getStringExtra("userLanguage"));
							tenses.putExtra("lesson", position);
							// A single preference, defaulting to true, drives both word and phrase
							// speech.
							boolean tts = getSharedPreferences(Defines.PREFS_GENERAL,
									MODE_PRIVATE).getBoolean("tenses_tts", true);
							tenses.putExtra("tts_word", tts);
							tenses.putExtra("tts_phrase", tts);
							TextView tv = (TextView) view.findViewById(R.id.text);
							if (tv != null) {
								// The displayed lesson title is sent as the quiz theme.
								tenses.putExtra("theme", tv.getText());
							}
							startActivity(tenses);
						} 
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, after onCreate has filled lessons, so a new userLanguage extra
		// refreshes the flags.
		checkAvailability();
	}

	private void checkAvailability() {
		String tmpUserLanguage = getIntent().getStringExtra("userLanguage");
		if (tmpUserLanguage == null) {
			tmpUserLanguage = Loader.getDefaultUserLanguage();
		}
		// When the language matches, flags computed by an earlier instance are kept as they are.
		if (userLanguage == null || availability == null || !userLanguage.equals(tmpUserLanguage)) {
			userLanguage = tmpUserLanguage;
			List<Integer> lessonNumbers = new ArrayList<Integer>();
			for(int i = 0; i < lessons.length; i++) {
				lessonNumbers.add(i);
			}
			// Lesson i is available when tenses/<lang> contains gr<i>.html; for example, lesson 0
			// checks gr0.html.
			availability = Loader.isLessonTheoryAvailable(getResources().getAssets(), userLanguage, lessonNumbers);
			// Rows already drawn were coloured with the old flags, so they are repainted here.
			updateAvailability();
		}
	}

	private void updateAvailability() {
		for (int i = 0; i < getListView().getCount(); i++) {
			boolean available = availability != null && i < availability.size() && availability.get(i);
			// Rows on screen are children from the first visible position on.
			View view = getListView().getChildAt(i - getListView().getFirstVisiblePosition());
			if (view != null) {
				View tv = view.findViewById(R.id.text);
				if (tv != null && tv instanceof TextView) {
					((TextView)tv).setTextColor(getResources().getColor(available ? android.R.color.black : R.color.lessons_text_na));
				}
			}
		}
	}
}
