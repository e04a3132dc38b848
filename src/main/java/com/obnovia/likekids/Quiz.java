/*
 * Runs a picture-card lesson in two phases for each task. In the show phase each entry of the task
 * is presented in turn through popups. In the quiz phase the grid positions and the asking order
 * are shuffled, and the user must tap the picture that matches each asked entry. Loading goes
 * through inherited calls: onResume calls loadLesson, onLessonReady passes the current task to
 * prepareTask, and onTaskReady binds the images and starts the show or the quiz. When the last
 * task is done, the lesson's good and bad counts go to DB, and SavedState keeps the lesson, task
 * and score in SharedPreferences between runs.
 */
package com.obnovia.likekids;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnovia.likekids.model.Task;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class Quiz extends BaseTest {
	private enum eAction {
		See,
		Say,
		Text,
		Repeat
	}
	public enum eState {
		Quiz,
		Show
	}
	
	/**
	 * Progress stored under the "Quiz" preferences: lesson and task indexes, plus the running good
	 * and bad counts for the current lesson.
	 */
	private SavedState mSavedState = new SavedState();
	private eState mState = eState.Show;
	/**
	 * Action armed by an action button or a long press. While it is set, the next image tap
	 * performs this action on that image instead of counting as an answer, and the tap clears it.
	 */
	private eAction mAction = null;
	/**
	 * Position in the current pass: the entry index itself during the show, and an index into
	 * mIdxs during the quiz.
	 */
	private int mEntry = 0;
	/**
	 * Time of the last counted answer tap. Taps within 350 ms after it are ignored.
	 */
	private long mLastTime;
	/**
	 * Order in which entries are asked: identity during the show, shuffled at quiz start; its six
	 * slots match the six image buttons.
	 */
	private int[] mIdxs = { 0, 1, 2, 3, 4, 5 };
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz);
        hookUI();
    }
    @Override
    public void onResume() {
        super.onResume();
        // mLesson is cleared by onLessonFinished; while it is null, progress is reloaded and a
        // lesson is loaded, and otherwise the running phase is resumed.
        if (null == mLesson) {
	        SharedPreferences sp = getSharedPreferences("Quiz", MODE_PRIVATE);
	        mSavedState.load(sp);
	
	        Bundle extras = getIntent().getExtras();
			// A lesson named in the extras replaces the stored progress entirely, so the task
			// index and the score restart at zero for that lesson.
			if (extras != null) {
				mSavedState = new SavedState();
				mSavedState.lesson_idx = extras.getInt("lesson", 0);
			}
			try {
				String[] assets = getAssets().list("lessons");
				// Clamps a stored index that is past the last lesson asset; for example, index 7
				// with five assets becomes 4.
				if (mSavedState.lesson_idx >= assets.length) {
					mSavedState.lesson_idx = assets.length-1;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
	        
	        // A lesson that fails to load is handled as finished, which records a result and moves
	        // the index on.
	        if (!loadLesson(mSavedState.lesson_idx)) {
	        	onLessonFinished();
	        }
        } else {
        	if (eState.Show == mState) {
        		continueShow();
        	} else if (eState.Quiz == mState) {
        		continueQuiz();
        	}
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    private void hookUI() {
    	ImageButton img[] = getImages();
		for(int i = 0; i != img.length; i++) {
			setupButton(img[i], i);
		}
		setupActionButton(R.id.ImageButtonSay, eAction.Say);
		setupActionButton(R.id.ImageButtonSee, eAction.See);	
		setupActionButton(R.id.ImageButtonText, eAction.Text);	
		setupActionButton(R.id.ImageButtonRepeat, eAction.Repeat);
		
		// Views are created again by onConfigurationChanged, so this setup runs there as well as
		// in onCreate.
		SharedPreferences sp = getSharedPreferences("General", MODE_PRIVATE);
		boolean show_text = sp.getBoolean("quiz_show_text", true);
		TextView tv = (TextView)findViewById(R.id.TextView01);
		tv.setVisibility(show_text ? View.VISIBLE : View.GONE);
		setupFont(tv);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Task task = getTask();
				if (null != task) {
					// mEntry reaches the length of mIdxs once every entry is answered, and then no
					// sound is played.
					if (mEntry < mIdxs.length)
						playSound(task.mEntries.get(mIdxs[mEntry]).audio0, task.mEntries.get(mIdxs[mEntry]).audio1, null);
			    }
			}
		});
	}
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new views lose their bitmaps, text and listeners, so all are set again; the grid
		// keeps the layout's own order until the next rearrange.
		setContentView(R.layout.quiz);
		hookUI();
		
		if (!isUnpacking()) {
			bindImages();
			Task task = getTask();
			if (null != task) {
				if (mEntry < mIdxs.length) {
					TextView tv = (TextView)findViewById(R.id.TextView01);
					tv.setText(task.mEntries.get(mIdxs[mEntry]).text);
				}
			}
			if (eState.Show == mState) {
				// In the show phase the current entry's popup is opened again on the new views.
				showPopup(task, mEntry, true, true, false, true);
			}
		}
	}
	@Override
	public void onStop() {
        // Progress is written on every stop, so the next start returns to the same lesson and
        // task.
        saveState();
        super.onStop();
	}
	private void saveState() {
		SharedPreferences sp = getSharedPreferences("Quiz", MODE_PRIVATE);
        SharedPreferences.Editor pe = sp.edit();
        mSavedState.save(pe);
        pe.commit();
	}
	private Task getTask() {
		if (null != mLesson) {
			// Returns null when no lesson is loaded or task_idx is past the last task, as it is
			// right after the final task is passed.
			if (null != mLesson.mTasks && mLesson.mTasks.size() > mSavedState.task_idx) {
				return mLesson.mTasks.get(mSavedState.task_idx);
			}
		}
		return null;
	}
	private void rearrange() {
		// The buttons are shuffled only in the quiz. Each button keeps the index it got in
		// setupButton, so a tap is still checked by entry index wherever the button sits.
		stopImagesAnimation();
		ImageButton[] view = getImages();
		ViewGroup[] rows = {
			(ViewGroup)findViewById(R.id.TableRow01),
			(ViewGroup)findViewById(R.id.TableRow02),
			(ViewGroup)findViewById(R.id.TableRow03)
		};
		for(int i=0; rows.length != i; i++) {
			if (null != rows[i])
				rows[i].removeAllViews();
		}
		if (eState.Quiz==mState) {
			shuffle(view);
		}
		// A third row picks the layout: three rows of two buttons; otherwise two rows of three.
		if (null != rows[2]) { // 2*3 layout
			for(int i=0; rows.length != i; i++) {
				rows[i].addView(view[i*2+0]);
				rows[i].addView(view[i*2+1]);
			}
		} else { // 3*2 layout
			for(int i=0; rows.length-1 != i; i++) {
				rows[i].addView(view[i*3+0]);
				rows[i].addView(view[i*3+1]);
				rows[i].addView(view[i*3+2]);
			}
		}
	}
	private void startShow() {
		mEntry = 0;
		// The state is set before rearrange so the show grid is not shuffled.
		mState = eState.Show;
		rearrange();
		for(int i=0; mIdxs.length != i; i++) {
			mIdxs[i] = i;
		}
		// The first popup opens after a delay of 1000 ms.
		delayedCall(new Runnable() { public void run() { showPopup(mEntry, true); } }, 1000);
	}
	private void continueShow() {
		delayedCall(new Runnable() { public void run() { showPopup(mEntry, true); } }, 1000);
	}
	private void startQuiz() {
		mEntry = 0;
		mState = eState.Quiz;
		rearrange();
		// The asking order is shuffled independently of the grid, so the first entry asked is
		// mIdxs[0].
		shuffle(mIdxs);
		showPopup(mIdxs[mEntry], true);
	}
	private void continueQuiz() {	
		// Once every entry is answered (a next-page confirmation pending) nothing is asked.
		if (mEntry < mIdxs.length)
			showPopup(mIdxs[mEntry], true);
	}
	protected void showPopup(int idx, boolean update_text) {
		// Say shows nothing here. See sets only the first flag and Text only the second. With no
		// action, the first flag is set only outside the quiz, the second follows the
		// quiz_show_text preference, and the third is set.
		if (null == mAction || eAction.Text==mAction || eAction.See==mAction) {
			Task task = getTask();
			SharedPreferences sp = getSharedPreferences("General", MODE_PRIVATE);
			boolean show_text = sp.getBoolean("quiz_show_text", true);
			showPopup(task, idx, 
					(null == mAction && eState.Quiz!=mState) || eAction.See==mAction,
					(show_text && null == mAction) || eAction.Text==mAction,
					null == mAction);
			// onImageClick passes false for an armed action, so the text view keeps the asked
			// entry's text.
			if (update_text) {
				TextView tv = (TextView)findViewById(R.id.TextView01);
				tv.setText(task.mEntries.get(idx).text);
			}
		}
	}
	@Override
	protected void onPopupDismissed(boolean aborted) {
		if (null != mLesson && !isUnpacking() && eState.Show==mState) {
			// mEntry is incremented before the check. After the last popup closes, mEntry equals
			// Task.snEntries and the quiz starts, and an aborted popup skips the rest of the show.
			if (!aborted && ++mEntry < Task.snEntries)
				showPopup(mEntry, true);
			else
				startQuiz();
		}
	}
	/** image handlers */
	public void onImageClick(int id) {
    	if (eState.Quiz==mState && !isUnpacking()) {
    		Task task = getTask();
    		if (null != task) {
    			stopImagesAnimation();
    			// An armed action applies to the tapped image and is never scored; Say passes this
    			// activity as the callback.
    			if (null != mAction) {
        			if (eAction.Say == mAction) {
        				playSound(task.mEntries.get(id).audio0, task.mEntries.get(id).audio1, this);
        			} else if (eAction.See == mAction || eAction.Text==mAction) {
        				showPopup(id, false);
					}
        			mAction = null;
				} else {
		    		long time = System.currentTimeMillis();
		    		// With a last counted tap at 1000, a tap at 1200 is ignored and one at 1360
		    		// counts. mLastTime starts at 0, so the first tap always counts.
		    		if (time >= mLastTime+350) {
		    			mLastTime = time;
		    			// Every entry is answered while a next task or page is pending, so a tap
		    			// only shows the lesson end message.
		    			if (mEntry >= mIdxs.length) {
		    				showLessonEndMsg(mSavedState.lesson_idx);
		    			} else if (mIdxs[mEntry] == id) {
		    				onCorrectAnswer();		    				
		    			} else {
		    				onWrongAnswer(id);
		    			}
		    		}
				}
    		}
    	}
	}
	private void onCorrectAnswer() {
		UISounds.playGood();
		++mSavedState.good;
		++mEntry;
		// After each correct tap the grid is shuffled again before the next entry is asked.
		if (mEntry < Task.snEntries) {
			rearrange();
			showPopup(mIdxs[mEntry], true);
		} else {
			onEntryFinished();
		}
	}
	private void onEntryFinished() {
		// Progress is saved before task_idx moves on, so the stored task index stays the finished
		// one until the next save.
		saveState();
		SharedPreferences sp = getSharedPreferences("General", MODE_PRIVATE);
		boolean confirm =  sp.getBoolean("quiz_confirm_next_page", false);
		// When the increment passes the last task, the lesson ends; otherwise goToNextTask
		// receives the quiz_confirm_next_page preference.
		if (++mSavedState.task_idx < mLesson.mTasks.size()) {
			goToNextTask(confirm, getTask());
		} else {
			onLessonFinished();
		}
	}
	private void onLessonFinished() {
		// The lesson's final counts are written first. A fresh state then holds only the next
		// lesson index, and clearing mLesson makes onResume load it.
		DB.get(this).saveResult(mSavedState);
		{
			int lesson_idx = mSavedState.lesson_idx+1;
			mSavedState = new SavedState();
			mSavedState.lesson_idx = lesson_idx;
		}
		saveState();
		mLesson = null;
		showLessonEndMsg(mSavedState.lesson_idx);
	}
	protected void startLesson() {
		loadLesson(mSavedState.lesson_idx);
	}
	private void onWrongAnswer(int id) {
		UISounds.playBad();
		// mEntry does not advance, so the same entry stays asked until it is answered correctly.
		++mSavedState.bad;
		ImageButton btn[] = getImages();
		btn[id].startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
	}
	@Override
	public void onLessonReady() {
		// Each task starts again at the show phase and entry 0.
		mState = eState.Show;
		mEntry = 0;
		Task task = getTask();
		prepareTask(task);
	}
	@Override
	public void onTaskReady(Boolean result) {
		setTitle(mSavedState.lesson_idx, mSavedState.task_idx);
		// On failure only the title is updated and no phase starts; the quiz_show_cards preference
		// chooses between the show phase first and the quiz directly.
		if (result) {
			bindImages();
			SharedPreferences sp = getSharedPreferences("General", MODE_PRIVATE);
			boolean show_cards = sp.getBoolean("quiz_show_cards", true);
			if (show_cards)
				startShow();
			else
				startQuiz();
		}
	}
	private void bindImages() {
		ImageButton[] img = getImages();
		for(int i = 0; i != img.length; i++) {
			// Bitmap i goes to button i, so button indexes and entry indexes match.
			img[i].setImageBitmap(mBmp[i]);	
		}
	}
    protected void onActionClick(eAction action) {
    	if (eState.Quiz == mState) {
			// Any action button pressed while an action is armed disarms it, Repeat included.
			if (null != mAction) {
				mAction = null;
			} else if (eAction.See == action) {	
				mAction = action;
			} else if (eAction.Say == action) {
				mAction = action;
			} else if (eAction.Text == action) {
				mAction = action;
			} else if (eAction.Repeat == action) {
				// Repeat replays the show from entry 0, which leaves the quiz state, so the
				// animation is stopped below.
				startShow();
			}
	    	if (null == mAction) {
	    		stopImagesAnimation();
	    	} else {
				ImageButton[] img = getImages();
				// Pulsing images mark that an action is armed.
				for(ImageButton image : img) {
					image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.img_scale));
				}
			}
    	}
    }
	private void stopImagesAnimation() {
		ImageButton[] img = getImages();
		for(ImageButton image : img) {
			image.setAnimation(null);
		}
	}
	protected void onImageLongClick(final int idx) {
		if (eState.Quiz == mState) {
			CharSequence[] items = { getString(R.string.StrView), getString(R.string.StrSay), getString(R.string.StrText) };
			final eAction[] actions = { eAction.See, eAction.Say, eAction.Text };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// The items and actions arrays must stay in the same order, because the chosen
			    	// item index selects the action applied at once to the pressed image.
			    	if (actions.length > item) {
						mAction = actions[item];
						onImageClick(idx);
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	private void setupButton(final ImageButton btn, final int idx) {
		if (null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onImageClick(idx);
				}
			});
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					onImageLongClick(idx);
					// Returning true consumes the long press, so the click listener does not fire
					// as well.
					return true;
				}
			});
		}
	}
	private void setupActionButton(int id, final eAction action) {
		ImageButton btn = (ImageButton)findViewById(id);
		if(null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onActionClick(action);
				}
			});
		}
	}
	private ImageButton[] getImages() {
		// Views are looked up again on each call, so the array follows the current layout; slot i
		// is entry i.
		return new ImageButton[] {
			(ImageButton)findViewById(R.id.ImageButton00),
			(ImageButton)findViewById(R.id.ImageButton01),
			(ImageButton)findViewById(R.id.ImageButton02),
			(ImageButton)findViewById(R.id.ImageButton03),
			(ImageButton)findViewById(R.id.ImageButton04),
			(ImageButton)findViewById(R.id.ImageButton05)
		};
	}
	public static class SavedState {
		/**
		 * Keys are prefixed with the class name; missing keys load as 0.
		 */
		private static final String sSavePrefix = SavedState.class.getName() + ".";
		public int lesson_idx;
		public int task_idx;
		public int good;
		public int bad;
		public SavedState() {
			lesson_idx = 0;
			task_idx = 0;
			good = 0;
			bad = 0;
		}
		public void save(SharedPreferences.Editor pe) {
			pe.putInt(sSavePrefix + "lesson_idx", lesson_idx);
			pe.putInt(sSavePrefix + "task_idx", task_idx);
			pe.putInt(sSavePrefix + "good", good);
			pe.putInt(sSavePrefix + "bad", bad);
		}
		public void load(SharedPreferences sp) {
			lesson_idx = sp.getInt(sSavePrefix + "lesson_idx", 0);
			task_idx = sp.getInt(sSavePrefix + "task_idx", 0);
			good = sp.getInt(sSavePrefix + "good", 0);
			bad = sp.getInt(sSavePrefix + "bad", 0);
		}
	}
	public static class DB extends SQLiteOpenHelper implements IResultDB {
		private static DB ptr = null;
    	private static final int DATABASE_VERSION = 1;
    	private static final String TABLE_NAME = "quiz_resdb";
    	private static final String KEY_LESSON = "KEY_LESSON";
    	private static final String KEY_GOOD = "KEY_GOOD";
    	private static final String KEY_BAD = "KEY_BAD";
    	/**
    	 * KEY_LESSON is the primary key, so the table holds one row per lesson.
    	 */
    	private static final String TABLE_CREATE = "CREATE TABLE " +
    			TABLE_NAME + " (" +
    			KEY_LESSON + " INTEGER PRIMARY KEY, " +
    			KEY_GOOD + " INTEGER , " +
    			KEY_BAD + " INTEGER);";

    	public static class Result {
    		public int good;
    		public int bad;
    		Result(int _good, int _bad) { good = _good; bad = _bad; }
    		@Override
    		public String toString() { return good + "/" + bad; }
    	}
    	public static class Stats {
    		public int passed;
    		public int good;
    		public int bad;
    		Stats(int _passed, int _good, int _bad) {
    			passed = _passed;
    			good = _good;
    			bad = _bad;
    		}
    	}
    	public Stats getStats() {
			// -1 asks for all lessons; passed is the number of lessons that have a row, and a null
			// result gives all zeros.
			TreeMap <Integer, Result> res = getResult(-1);
			if (null != res) {
				int good=0, bad=0;
				for(Result pair : res.values()) {
					good += pair.good;
					bad += pair.bad;
				}
				return new Stats(res.size(), good, bad);
			}
			return new Stats(0, 0, 0);
    	}
    	public TreeMap <Integer, String> getResultStrings(int lesson) {
    		TreeMap <Integer, Result> res = getResult(lesson);
    		if (null == res)
    			return null;
    		
    		TreeMap <Integer, String> strs = new TreeMap <Integer, String> ();
    		for(Map.Entry<Integer, Result> pair : res.entrySet()) {
    			strs.put(pair.getKey(), pair.getValue().toString());
    		}
    		return strs;
    	}
		public TreeMap <Integer, Result> getResult(int lesson) {
    		Cursor cur = null;
			SQLiteDatabase db = null;
    		try {
    			db = getReadableDatabase();
        		String selection = null;
        		// With -1 no filter is used and rows come ordered by lesson.
        		if (-1 != lesson) {
        			selection = KEY_LESSON + " = " + lesson;
        		}
        		cur = db.query(TABLE_NAME, 
        					new String[] { KEY_LESSON, KEY_GOOD, KEY_BAD }, selection, null, null, null, KEY_LESSON, null);
        		
        		// No rows, like any exception, gives null rather than an empty map.
        		if (0 == cur.getCount()) {
        			return null;
        		} else {
        			TreeMap <Integer, Result> res = new TreeMap <Integer, Result> ();
        			while(cur.moveToNext()) {
        				res.put(cur.getInt(0), new Result( cur.getInt(1), cur.getInt(2) ));
        			}
        			return res;
        		}
        	} catch(Exception e) {
        		e.printStackTrace();
        	} finally {
        		// The cursor and the database are closed on every path, including the early
        		// returns.
        		if (null != cur)
        			cur.close();
				if (null != db)
					db.close();
        	}
			return null;
    	}
        public void saveResult(SavedState savedState) {
        	boolean inserted = false;
    		ContentValues values = new ContentValues();
    		values.put(KEY_LESSON, savedState.lesson_idx);
    		values.put(KEY_GOOD, savedState.good);
    		values.put(KEY_BAD, savedState.bad);
			Cursor cur = null;
			SQLiteDatabase db = null;
            try {
            	db = getWritableDatabase();            	
            	db.beginTransaction();
	    		String selection = KEY_LESSON + " = " + savedState.lesson_idx;
				cur = db.query(TABLE_NAME, 
						new String[] { KEY_LESSON }, selection, null, null, null, null, null);
				// An existing row for the lesson is replaced and a new one inserted, so the newest
				// result wins: lesson 3 stored as 5/1 and then saved as 6/0 holds 6/0.
				inserted = 0 != cur.getCount();
				cur.close(); cur = null;
	        	if (inserted)
	        		db.replace(TABLE_NAME, null, values);
	        	else
	        		db.insert(TABLE_NAME, null, values);
	        	// endTransaction in the finally block commits only when this line was reached; an
	        	// exception before it rolls the change back.
	        	db.setTransactionSuccessful();
            } catch(Exception e) {
            	e.printStackTrace();
            } finally {
        		if (null != cur)
        			cur.close();
            	if (null != db) {
            		db.endTransaction();
            		db.close();
            	}
            }
        }
        /**
         * One shared helper; it keeps the application context of the first call's context, so no
         * screen is held.
         */
        public static DB get(Context context) {
        	if (null == ptr) {
        		ptr = new DB(context.getApplicationContext());
        	}
        	return ptr;
        }
    	private DB(Context context) {
            // The table name also serves as the database name.
            super(context, TABLE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
