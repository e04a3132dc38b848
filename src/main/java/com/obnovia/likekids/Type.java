/*
 * Runs a typing exercise over a lesson's tasks. Each task first shows its entries one by one as
 * popup cards (Show), unless the "type_show_cards" setting turns this off. It then enters Quiz:
 * the entries come in shuffled order, and each one shows its image and plays its audio while the
 * typed text is checked against the entry's text, letter by letter or word by word. Wrong input is
 * rolled back and counted, and the counts feed a running error rate in SavedState, which is kept
 * in the "Type" preferences. When a lesson ends, DB stores that rate in SQLite keyed by lesson
 * index. The flow runs loadLesson, then onLessonReady, then prepareTask, then onTaskReady, then
 * startShow or startQuiz.
 */
package com.obnovia.likekids;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Type extends BaseTest implements android.text.TextWatcher
{
	/**
	 * Progress that outlives the activity: lesson index, task index within the lesson and running
	 * error rate; loaded in onResume, written by saveState.
	 */
	private SavedState mSavedState = new SavedState();
	private eState     mState = eState.Show;
	/**
	 * A position into mIdxs, not an entry index; both phases step it from 0 towards
	 * Task.snEntries.
	 */
	private int        mEntry = 0;
	/**
	 * Quiz order of entry indices. startShow resets it to the identity and startQuiz shuffles it.
	 */
	private int[]      mIdxs  = new int[]{0,1,2,3,4,5};
	/**
	 * Wrong inputs for the entry being typed; showNextImage resets it.
	 */
	private int        mErrors = 0;

	private EditText   mField    = null;
	private ImageView  mImage    = null;
	private TextView   mLblErrors= null; 
	
	/**
	 * Expected answer of the current entry, set by showNextImage and compared case-insensitively.
	 */
	private String     mText  	= "";
	/**
	 * Last accepted input; the field is rolled back to it on a wrong answer and restored after a
	 * configuration change.
	 */
	private String     mPrevText= ""; 

//LifeCycle /////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type);
	}

	private enum eState
	{
		Show,
		Quiz,
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mLesson == null)
		{
			mSavedState.load(getSharedPreferences("Type",MODE_PRIVATE));
			hookUI();
			//Get saved parameters
			final Bundle extras = getIntent().getExtras();
			if (extras!=null)
			{
				// A "lesson" extra discards the loaded progress, so the task index and error rate
				// restart from zero.
				mSavedState = new SavedState();
				mSavedState.lesson_idx = extras.getInt("lesson", 0);
			}
			//Start loading lessons
			try {
				String[] lesson_files = getAssets().list("lessons");
				// Clamps to the last lesson file, e.g. 5 files and a saved index of 7 give 4; if
				// listing throws, the index stays as it was.
				if (mSavedState.lesson_idx>=lesson_files.length)
					mSavedState.lesson_idx = lesson_files.length-1;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A failed load is closed like a finished lesson, which records a result and advances
			// the lesson index.
			if (!loadLesson(mSavedState.lesson_idx))
				onLessonFinished();
		}
		else if (eState.Show==mState)
		{
			// A lesson is still loaded, so the phase resumes without resetting mEntry or the entry
			// order.
			continueShow();
		}
		else if (eState.Quiz==mState)
		{
			continueQuiz();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	private void hookUI()
	{
		mField     = (EditText)findViewById(R.id.TextField);
		mImage     = (ImageView)findViewById(R.id.ImageView01);
		mLblErrors = (TextView)findViewById(R.id.lblErrorRate);

		// hookUI runs again on the same views when a resume finds no lesson: one watcher only.
		mField.removeTextChangedListener(this);
		mField.addTextChangedListener(this);
		mField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setupFont(mField);
		
		setupActionButton(R.id.ImageButtonSay, new View.OnClickListener() {	@Override public void onClick(View v) {	playAudio(); } });
		// Shows the entry at mIdxs[mEntry], the one currently being typed in the quiz.
		setupActionButton(R.id.ImageButtonText, new View.OnClickListener() { @Override public void onClick(View v) { showPopup(getTask(),mIdxs[mEntry],false,true,false); } });
		setupActionButton(R.id.ImageButtonNext, new View.OnClickListener() { @Override public void onClick(View v) { nextTask(); } });
		// A null listener hides the button through setupActionButton.
		setupActionButton(R.id.ImageButtonKbd, Utility.isLangSettingsAvailable(this) ? new View.OnClickListener() { @Override public void onClick(View v) { Utility.callLangSettings(Type.this); } } : null );
	}
	
	@Override
	public void onStop()
	{
		saveState();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again, so the views must be looked up and hooked again before
		// their state is restored.
		setContentView(R.layout.type);
		hookUI();
		//Restore UI state
		if (!isUnpacking())
		{	
			mImage.setImageBitmap(mBmp[mIdxs[mEntry]]);
			mField.setText(mPrevText);
			mField.setSelection(mPrevText.length());
			if (eState.Show==mState)
				showPopup(getTask(),mEntry,true,true,false,true);
		}
	}

	private void saveState()
	{
		SharedPreferences          sp = getSharedPreferences("Type",MODE_PRIVATE);
		SharedPreferences.Editor   pe = sp.edit();
		mSavedState.save(pe);
		pe.commit();
	}

	private Task getTask()
	{
		// Null when there is no lesson, no task list, or task_idx is past the end; callers check
		// for it.
		return mLesson!=null && mLesson.mTasks!=null && mLesson.mTasks.size()>mSavedState.task_idx ? mLesson.mTasks.get(mSavedState.task_idx) : null;
	}

	/**
	 * Resets the order to identity so the cards come in natural order; typing is off while cards
	 * show, and the first card comes after 1000 ms.
	 */
	private void startShow()
	{
		mEntry = 0;
		mState = eState.Show;
		for(int i=0; mIdxs.length!=i; ++i)
			mIdxs[i]=i;
		mField.setEnabled(false);
		delayedCall
		(
			new Runnable()
			{
				@Override
				public void run() 
				{
					showPopup(mEntry);
				}
			},
			1000
		);
	}

	/**
	 * Unlike startShow, keeps mEntry and the order, so the current card is shown again.
	 */
	private void continueShow()
	{
		mField.setEnabled(false);
		delayedCall
		(
			new Runnable()
			{
				@Override
				public void run() 
				{
					showPopup(mEntry);
				}
			},
			1000
		);
	}

	/**
	 * Shuffles the entry order before showNextImage loads the first entry.
	 */
	private void startQuiz()
	{
		mEntry = 0;
		mState = eState.Quiz;
		shuffle(mIdxs);
		mField.setEnabled(true);
		showNextImage();
	}

	/**
	 * showNextImage clears the field and the error count, so partial input for the current entry
	 * is dropped.
	 */
	private void continueQuiz()
	{
		mField.setEnabled(true);
		showNextImage();
	}

	protected void showPopup(int id)
	{
		Task task = getTask();
		// Does nothing when there is no current task.
		if (null!=task)
			showPopup(getTask(),id,true,true,true);
	}

	@Override
	protected void onPopupDismissed(boolean aborted)
	{
		// After a lesson ends mLesson is null, so a late dismissal is ignored.
		if (mLesson!=null)
		{
			if (eState.Show==mState)
			{
				// Each dismissal advances a card; an aborted popup or the last card starts the
				// quiz, e.g. with snEntries 6, dismissing the sixth card makes mEntry 6.
				if(aborted || ++mEntry>=Task.snEntries)
					startQuiz();
				else
					showPopup(mEntry);
			}
		}
	}

//Internals /////////////////////////////////////////////////////////////
	private void onWrongAnswer()
	{
		UISounds.playBad();
		mField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		
		mErrors++;
		// Errors per character of the answer in percent, capped at 100: 3 errors on "apple" give
		// 60, and 7 give 140, capped to 100.
		int error_ratio = (int)(100*((float)mErrors/(float)mText.length()));
		if (error_ratio>100)
			error_ratio=100;
		mLblErrors.setText(new StringBuilder().append(error_ratio).append("%").toString());
	}

//Callback overriding ////////////////////////////////////////////////
	@Override
	public void afterTextChanged(Editable s) 
	{
		SharedPreferences sp = getSharedPreferences("General",MODE_PRIVATE);
		// Read on every change, so a settings change applies at once; any other value skips
		// checking.
		String mode = sp.getString("type_check_mode", "Letters");
		if (mode.equals("Letters"))
			checkTextByLetter();
		else if (mode.equals("Words"))
			checkTextByWord();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}

	/**
	 * Input must stay a case-insensitive prefix of the answer: for "Cat", "ca" is accepted and
	 * remembered, while "cx" is set back to "ca" and counts one error.
	 */
	private void checkTextByLetter()
	{
		String cf = mField.getText().toString();
		if (cf.length()==0)
			return;
		String lcf = cf.toLowerCase();
		String lct = mText.toLowerCase();
		
		if (lct.equals(lcf))
			onCorrectAnswer();
		else if(lct.startsWith(lcf))
		{
			mPrevText = cf;
		}
		else
		{
			// setText fires afterTextChanged again; the restored text is an accepted prefix or
			// empty, so the nested check adds no error.
			mField.setText(mPrevText);
			mField.setSelection(mPrevText.length());
			onWrongAnswer();
		}
	}
	
	/**
	 * Checks only at word ends: until a separator is typed, any input shorter than the answer
	 * passes, so for "big cat", "bxg" passes but "bxg " is rejected.
	 */
	private void checkTextByWord()
	{
		String cf = mField.getText().toString();
		if (cf.length()==0)
			return;
		String lcf = cf.toLowerCase();
		String lct = mText.toLowerCase();
		
		if (lct.equals(lcf))
		{
			onCorrectAnswer();
		}
		else
		{
			boolean is_word_finished = false;
			char last = lcf.charAt(lcf.length()-1);
			if (
					Character.isWhitespace(last) || 
					'.' == last || ',' == last || '!' == last || '?' == last || '\u0161' == last || '\u0191' == last || ';' == last || ':' == last
				)
			{
				is_word_finished = true;
			}
			
			// Input as long as the answer without matching it fails here, e.g. "cab" for "cat".
			if (!is_word_finished && lcf.length()<lct.length())
			{
				//Accept
			}
			else if (is_word_finished && lct.startsWith(lcf))
			{
				mPrevText = cf;
			}
			else
			{
				// If only the separator is wrong, e.g. "big," for "big cat", the field keeps
				// "big", lowercased, instead of going back further.
				if (is_word_finished && lct.startsWith(lcf.substring(0, lcf.length()-1)))
					mPrevText = lcf.substring(0, lcf.length()-1);
				mField.setText(mPrevText);
				mField.setSelection(mPrevText.length());
				onWrongAnswer();
			}
		}
	}

	private void nextTask()
	{
		// Used by both the Next button and a correct answer; Next moves on without adding an
		// error.
		delayedCall
		(
			new Runnable()
			{
				@Override
				public void run() 
				{
					if (++mEntry<Task.snEntries)
						showNextImage();
					else
						onEntryFinished();
				}
			},
			200
		);
	}

	private void onCorrectAnswer()
	{
		UISounds.playGood();
		nextTask();
	}

	private void showNextImage()
	{
		mErrors = 0;
		mLblErrors.setText("0%");
		mField.setText("");
		mPrevText = "";
		// Guards a call made after the last entry, as continueQuiz can make.
		if (Task.snEntries<=mEntry)
		{
			onEntryFinished();
		}
		else
		{
			int idx = mIdxs[mEntry];
			TaskEntry entry = getEntry(idx);
			mImage.setImageBitmap(mBmp[idx]);
			mText = entry.text;
			playSound(entry.audio0,entry.audio1,null);
		}
	}

	private void playAudio()
	{
		TaskEntry e = getEntry(mIdxs[mEntry]);
		if (e!=null)
			playSound(e.audio0,e.audio1,null);
	}
	
	private void onEntryFinished()
	{
		// Hides the soft keyboard before the error rate is computed and the next page is chosen.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(mField.getWindowToken(), 0);

		// The same capped percentage as onWrongAnswer, from the current counters.
		float error_ratio = 100*((float)mErrors/(float)mText.length());
		if (error_ratio>100.0f)
			error_ratio=100.0f;
		
		// The mean over the lesson's tasks so far: errorrate 10 after one task and ratio 30 give
		// (10 + 30) / 2 = 20.
		mSavedState.errorrate = (mSavedState.errorrate*mSavedState.task_idx + error_ratio)/ (mSavedState.task_idx + 1);
		saveState();
		//Next page
		SharedPreferences sp  = getSharedPreferences("General",MODE_PRIVATE);
		boolean ask_next_task = sp.getBoolean("type_confirm_next_page", false);
		// Advancing task_idx makes getTask return the next task; past the last one, the lesson
		// ends.
		if (++mSavedState.task_idx<mLesson.mTasks.size())
			goToNextTask(ask_next_task,getTask());
		else
			onLessonFinished();
	}
	
	/**
	 * Stores the lesson's rate, then moves the saved state to the next lesson at task 0 with rate
	 * 0; mLesson becomes null so the next onResume loads that lesson.
	 */
	private void onLessonFinished()
	{
		DB.get(this).saveResult(mSavedState);
		int lesson = mSavedState.lesson_idx+1; 
		mSavedState = new SavedState();
		mSavedState.lesson_idx = lesson;
		saveState();
		mLesson = null;
		showLessonEndMsg(mSavedState.lesson_idx);
	}
	
	@Override
	protected void startLesson()
	{
		loadLesson(mSavedState.lesson_idx);
	}

	TaskEntry getEntry(int idx)
	{
		Task task = getTask();
		return task!=null && task.mEntries.size()>idx ? task.mEntries.get(idx) : null;
	}

	@Override
	public void onLessonReady() 
	{
		mState = eState.Show;
		mEntry = 0;
		// prepareTask leads to onTaskReady.
		prepareTask(getTask());
	}

	@Override
	public void onTaskReady(Boolean result) 
	{
		// A false result leaves the screen as it is.
		if (result)
		{
			setTitle(mSavedState.lesson_idx, mSavedState.task_idx);
			SharedPreferences sp = getSharedPreferences("General",MODE_PRIVATE);
			if (sp.getBoolean("type_show_cards", true))
				startShow();
			else
				startQuiz();
		}
	}
	
	/**
	 * A missing button is ignored, and a null listener hides the button with GONE.
	 */
	private void setupActionButton(int id, View.OnClickListener listener)
	{
		ImageButton btn = (ImageButton)findViewById(id);
		if (btn!=null)
		{
			btn.setOnClickListener(listener);
			btn.setVisibility(listener==null ? View.GONE : View.VISIBLE);
		}
	}	
	
	
	private static class SavedState
	{
		public int   lesson_idx = 0;
		public int   task_idx   = 0;
		float        errorrate  = 0.0f;
		
		//Persistent save
		public void save(SharedPreferences.Editor pe)
		{
			pe.putInt(sSavePrefix+"lesson_idx", lesson_idx);
			pe.putInt(sSavePrefix+"task_idx",   task_idx);
			pe.putFloat(sSavePrefix+"errorrate",errorrate);
		}
		//Persistent load
		public void load(SharedPreferences sp)
		{
			lesson_idx = sp.getInt(sSavePrefix+"lesson_idx",0);
			task_idx   = sp.getInt(sSavePrefix+"task_idx",  0);
			errorrate  = sp.getFloat(sSavePrefix+"errorrate",  0);
		}
		/**
		 * Keys are prefixed with the class name plus ".", so they stay distinct in the shared
		 * "Type" file.
		 */
		private static final String sSavePrefix = SavedState.class.getName()+".";
	}

	
	/**
	 * SQLite helper with one error rate per lesson, the lesson index being the primary key; the
	 * database file is named like the table and get hands out one shared instance.
	 */
	public static class DB extends SQLiteOpenHelper implements IResultDB
	{
		public static class Result
		{
			public float errorr;
			Result(float errorr)
			{
				this.errorr = errorr;
			}
			@Override
			public String toString()
			{
				// Already a percentage, e.g. 25 gives "25.0".
				return ""+errorr;
			}
		}
		public static class Stats
	    {
	    	public int   passed;
	    	public float errorr;
	    	Stats(int p,float e)
	    	{
	    		passed = p;
	    		errorr = e;
	    	}
	    }

		private static final String TABLE_NAME       = "type_resdb";
		private static final String KEY_LESSON       = "KEY_LESSON";
		private static final String KEY_ERRORR        = "KEY_ERRORR";

		private static final String TABLE_CREATE    = "CREATE "+
														"TABLE "+TABLE_NAME+" ("+
														  KEY_LESSON +" INTEGER PRIMARY KEY, "+
														  KEY_ERRORR +" REAL"+
														");";
		private static final int DATABASE_VERSION = 1;
		private static DB ptr = null;

		@Override
		public TreeMap<Integer, String> getResultStrings(int lesson)
		{
			TreeMap<Integer,Result> src = getResult(lesson);
			if (null==src)
				return null;
			else
			{
				TreeMap<Integer, String> res = new TreeMap<Integer, String>();
				for (Map.Entry<Integer,Result> pair : src.entrySet())
					res.put(pair.getKey(), pair.getValue().toString());
				return res;
			}
		}

		public Stats getStats()
		{
			// -1 selects all lessons; the stats give the row count and the mean rate, e.g. rates
			// 20 and 40 give Stats(2, 30).
			TreeMap<Integer,Result> src = getResult(-1);
			if (null==src)
				return new Stats(0,0);
			else
			{
				int passed = src.size();
				if(passed==0)
					return new Stats(passed,0);
				else
				{
					float errorr = 0.0f;
					for (Result pair : src.values())
						errorr += pair.errorr;
					errorr /= (float)passed;
					return new Stats(passed,errorr);
				}
			}
		}

		/**
		 * Returns null when there are no rows or on any exception; the finally block closes the
		 * cursor and database even after the early returns.
		 */
		public TreeMap<Integer, Result> getResult(int lesson)
		{
			Cursor cur     = null;
			SQLiteDatabase db = null;
			try
			{
				db = getReadableDatabase();
				String sel = -1==lesson ? null : KEY_LESSON+" = "+lesson;
				// Rows are ordered by lesson index.
				cur = db.query(TABLE_NAME, new String[]{KEY_LESSON,KEY_ERRORR}, sel, null, null, null, KEY_LESSON, null);
				if (cur.getCount()==0)
					return null;
				TreeMap<Integer, Result> res = new TreeMap<Integer, Result>();
				while(cur.moveToNext())
					res.put(cur.getInt(0),new Result(cur.getFloat(1)));
				return res;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally 
			{
				if (cur!=null)
					cur.close();
				if (db!=null)
					db.close();
			}
			return null;
		}
		
		public void saveResult(SavedState ss)
		{ 
			ContentValues cv = new ContentValues();
			cv.put(KEY_LESSON, ss.lesson_idx);
			cv.put(KEY_ERRORR, ss.errorrate);
			SQLiteDatabase db = null;
			Cursor cur        = null;
			try
			{
				db = getWritableDatabase();
				// The transaction is marked successful only if no exception occurs, so
				// endTransaction otherwise rolls back.
				db.beginTransaction();
				cur = db.query(TABLE_NAME, new String[]{KEY_LESSON}, KEY_LESSON+" = "+ss.lesson_idx, null, null, null, null, null);
				boolean exist = cur.getCount()==0 ? false : true;
				cur.close();
				if (exist)
					db.replace(TABLE_NAME, null, cv);
				else
					db.insert(TABLE_NAME,   null, cv);
				db.setTransactionSuccessful();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally 
			{
				if (cur!=null)
					cur.close();
				if (db!=null)
				{
					db.endTransaction();
					db.close();
				}
			}
		}
		
		public static DB get(Context context)
	    {
	    	// The application context, so no screen is held.
	    	if (ptr==null)
	    		ptr = new DB(context.getApplicationContext());
	    	return ptr;
	    }
		
	    private DB(Context context) 
	    {
		    super(context, TABLE_NAME, null, DATABASE_VERSION);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) 
	    {
		    db.execSQL(TABLE_CREATE);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	    }
	}
}
