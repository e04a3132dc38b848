/*
 * Activity that ends a lesson. It reads the next lesson index and the demo flag from its extras,
 * wires up its buttons to match, and returns the chosen Result code under "result" with RESULT_OK.
 * If it has no extras, it returns RESULT_CANCELED and closes immediately.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DlgLessonEnd extends Activity implements OnClickListener{

	/**
	 * A value of -1, as sent by showLessonEndMsg, means no lesson follows.
	 */
	private int mNext = -1;
	private boolean mDemo = false;
	
	public static final String sIsDemo = "IsDemo";  // Boolean
	public static final String sNextLs = "NextLs";  // Int   		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_lesson_end);
		
		Bundle b = getIntent().getExtras();
		if(b == null){
			setResult(RESULT_CANCELED);			
			finish();
		}else{
			mNext   = b.getInt(sNextLs, mNext);
			mDemo   = b.getBoolean(sIsDemo, mDemo);
			hookUI();			
		}
	}
	
	private void hookUI(){
		LinearLayout btns = ((LinearLayout)findViewById( R.id.cnt_btns ));
		TextView     text = ((TextView)findViewById( R.id.lbl_text ));

		Utility.hookButton(btns, R.id.btn_menu, this);
		// This activity is the listener for the menu button always, the buy button only in demo
		// mode, and the next button only outside demo mode.
		Utility.hookButton(btns, R.id.btn_buy , (mDemo)?this:null);
		
		if(mDemo && -1 != mNext){
			
		}else{
			Utility.hookButton(btns, R.id.btn_skip0, null);
			Utility.hookButton(btns, R.id.btn_skip1, null);
		}
		
		Utility.hookButton(btns, R.id.btn_next , (mDemo)?null:this);
		
		if(-1 == mNext && !mDemo){ // full version, all lessons done
			text.setText(R.string.StrAllLessonsFinishedMessage);
		}else{
			text.setText(mDemo ? R.string.StrLessonEndFreeMessage : R.string.StrLessonFinishedMessage);			
			
			if(mDemo){
				((Button)btns.findViewById(R.id.btn_skip0)).setText( getString(R.string.BtnSkipToLesson_d, 15) );
				((Button)btns.findViewById(R.id.btn_skip1)).setText( getString(R.string.BtnSkipToLesson_d, 30) );
				
				// skip0 gets a listener only when the next index is exactly 1, and skip1 whenever
				// a next lesson exists. With mNext 2, only skip1 is wired.
				Utility.hookButton(btns, R.id.btn_skip0, (-1 == mNext || 1 != mNext ? null:this));
				Utility.hookButton(btns, R.id.btn_skip1, (-1 == mNext ?  null : this));
			}			
		}		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_menu){
			onResult(Result.MainMenu);
			
		}else if(v.getId() == R.id.btn_next){
			onResult(Result.Next);

		}else if(v.getId() == R.id.btn_buy){
			onResult(Result.Buy);	
			
		}else if(v.getId() == R.id.btn_skip0){
			onResult(Result.Skip15);				

		}else if(v.getId() == R.id.btn_skip1){
			onResult(Result.Skip30);										

		}
	}

	/**
	 * BaseTest.onActivityResult maps the returned code back to an action.
	 */
	private void onResult(Result res) {
		setResult(RESULT_OK, new Intent().putExtra( "result", res.code ) );
		finish();
	}
	
	/**
	 * Only the integer code travels through the intent, so the codes must match what BaseTest
	 * compares against.
	 */
	public static enum Result{
		MainMenu (0),
		Buy      (1),
		Next     (2),
		Rate	 (3),
		Skip15	 (4),
		Skip30	 (5),
		;
		
		Result(int c){
			code = c;
		}
		
		public final int code;
	}
}
