/*
 * Dialog-style activity shown at a lesson's end. It reads the demo flag and next-lesson index from
 * its extras and sets up its buttons and message from them. Every handled click returns RESULT_OK
 * with a Result code under "result" and finishes, and BaseTest.onActivityResult acts on that code.
 * Without extras it returns RESULT_CANCELED at once.
 */
package com.obnovia.likekids.lessons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.utility.Utility;

public class DlgLessonEnd extends Activity implements OnClickListener {

	public static final String sIsDemo  = "IsDemo";
	public static final String sNextLs  = "NextLs";
	/**
	 * BaseTest starts this dialog with this request code and matches the reply against it.
	 */
	public static int sRequestCode		= 1;
	
	/**
	 * The numeric codes travel in the result intent, and BaseTest compares them by code.
	 */
	public enum Result {
		MainMenu (0),
		Buy      (1),
		Next 	 (2),
		Skip15 	 (3),
		Skip30 	 (4);
		
		public final int code;
		Result(int c) { code = c; }
	};
	
	private int mNext = -1;
	private boolean mDemo = false;
	
    @Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.dlg_lesson_end);

		Bundle b = getIntent().getExtras();
		if (null == b) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Missing keys keep the defaults: next lesson -1 (no next lesson) and not demo.
			mNext = b.getInt(sNextLs, mNext);
			mDemo = b.getBoolean(sIsDemo, mDemo);
			hookUI();
		}
	}

	private void hookUI() {
		LinearLayout btns = (LinearLayout) findViewById(R.id.cnt_btns);
		TextView text     = (TextView)     findViewById(R.id.lbl_text);

		Utility.hookButton(btns, R.id.btn_menu, this);
		Utility.hookButton(btns, R.id.btn_buy,  mDemo ? this : null);
		// Outside demo mode, or with no next lesson, both skip buttons get a null listener.
		if (!mDemo || -1 == mNext) {
			Utility.hookButton(btns, R.id.btn_skip0, null);
			Utility.hookButton(btns, R.id.btn_skip1, null);
		}
		// Next gets this activity as listener only outside demo mode, and Buy only in demo mode.
		Utility.hookButton(btns, R.id.btn_next,  mDemo ? null : this);

		// The all-finished message appears only outside demo mode when NextLs is -1.
		if (-1 == mNext && !mDemo)
			text.setText(R.string.StrAllLessonsFinishedMessage);
		else {
			text.setText(mDemo ? R.string.StrLessonEndFreeMessage :
								 R.string.StrLessonFinishedMessage);
			if (mDemo) {
				((Button) btns.findViewById(R.id.btn_skip0)).setText(
						getString(R.string.BtnSkipToLesson_d, 15));
				((Button) btns.findViewById(R.id.btn_skip1)).setText(
						getString(R.string.BtnSkipToLesson_d, 30));
				
				// Skip to 15 is hooked only when the next lesson index is 1. Skip to 30 is hooked
				// whenever a next lesson exists.
				Utility.hookButton(btns, R.id.btn_skip0, (1 == mNext) ? this : null);
				Utility.hookButton(btns, R.id.btn_skip1, (-1 != mNext) ? this : null);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (R.id.btn_menu == v.getId())
			onResult(Result.MainMenu);
		else if (R.id.btn_next == v.getId())
			onResult(Result.Next);
		else if (R.id.btn_buy == v.getId())
			onResult(Result.Buy);
		else if (R.id.btn_skip0 == v.getId())
			onResult(Result.Skip15);
		else if (R.id.btn_skip1 == v.getId())
			onResult(Result.Skip30);
	}

	private void onResult(Result res)
	{
		setResult(RESULT_OK, new Intent().putExtra("result", res.code));
		finish();
	}
}
