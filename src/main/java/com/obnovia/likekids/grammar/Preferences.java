package com.obnovia.likekids.grammar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen (speech on/off, key tenses_tts), stored in the "General" preferences that the
 * other screens read.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("General");
		addPreferencesFromResource(R.xml.preferences);
	}
}
