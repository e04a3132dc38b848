/*
 * Inflates the theory layout, then, once the host activity exists, points its WebView at an asset
 * HTML page whose path comes from the activity's user language and lesson.
 */
package com.obnovia.likekids.grammar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Theory page: shows the lesson's theory HTML from assets for the user language.
 */
public class TensesTheoryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.tenses_theory, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast means this fragment works only inside TensesQuizActivity; any other host throws
		// ClassCastException here.
		TensesQuizActivity activity = (TensesQuizActivity) getActivity();
		WebView web = (WebView) getView().findViewById(R.id.webView);
		// The file name is appended straight after the asset root, so it has to start with a slash
		// to form a valid path.
		web.loadUrl("file:///android_asset"
				+ Loader.theoryFullFileName(activity.getUserLanguage(), activity.getLesson()));
	}
}
