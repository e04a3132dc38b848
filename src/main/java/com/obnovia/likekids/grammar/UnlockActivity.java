/*
 * Shows the unlock screen and opens a market page from one of three buttons. Two of the buttons
 * build a package id from this app's own package name. After any button starts its view intent,
 * the activity finishes.
 */
package com.obnovia.likekids.grammar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class UnlockActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unlock);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listeners are re-attached on every resume, and each attach replaces the earlier one.
		hookUI();
	}
	
	private void hookUI() {
		findViewById(R.id.button_unlock).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes every occurrence of "free" from the package name to get the target id.
				String pkg = getApplicationContext().getPackageName().replaceAll("free", "");
				goToMarket("market://details?id=" + pkg);
			}
		});
		findViewById(R.id.button_get_llk).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// replaceAll takes a regular expression, so the dot here matches "grammar"
				// followed by any one character. "free" is then removed as well.
				String pkg = getApplicationContext().getPackageName().
					replaceAll("grammar.", "").replaceAll("free", "");
				goToMarket("market://details?id=" + pkg);
			}
		});
		findViewById(R.id.app_sale_flags).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMarket("market://search?q=pub:Learn+Like+Kids");
			}
		});
	}

	private void goToMarket(String uri)
	{
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

}
