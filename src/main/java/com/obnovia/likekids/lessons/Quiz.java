/*
 * Runs a picture quiz over the tasks of one lesson. For each task it first shows the six entries
 * as popup cards in order, then plays or shows one entry at a time in shuffled order and counts
 * taps on the matching picture as good or bad. Shared fields mState, mEntry and mIdxs drive the
 * flow: onTaskReady leads to startShow or startQuiz, then onPopupDismissed, then onImageClick,
 * then onCorrectAnswer, then onEntryFinished, which moves to the next task or to onLessonFinished.
 * Progress is kept in SharedPreferences "Quiz", and each finished lesson's totals go to the nested
 * SQLite helper.
 */
package com.obnovia.likekids.lessons;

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

import com.obnovia.likekids.IResultDB;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;
import com.obnovia.likekids.utility.Utility;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements training test.
 *
 */
public class Quiz  extends BaseTest {
	/**
	 * Current lesson, task and running counts; a fresh instance replaces it when intent extras
	 * arrive and at each lesson end.
	 */
	private SavedState mSavedState = new SavedState();
	/**
	 * Time of the last accepted answer tap; taps less than 350 ms later are ignored, e.g. taps at
	 * 1000 and 1200 give one answer, a third at 1400 gives another.
	 */
	private long mLastTime;
	
	private eState mState = eState.Show;
	/**
	 * One-shot action picked from an action button or the long-press menu; the next image tap uses
	 * it and resets it to null instead of counting as an answer.
	 */
	private eAction mAction = null;
	/**
	 * Position in mIdxs of the current card or question; reaching 6 ends the card show or the
	 * task.
	 */
	private int mEntry = 0;
	/**
	 * Order in which the six entries are visited; identity order during the show, shuffled for the
	 * quiz, one slot per image button.
	 */
	private int []mIdxs = new int[] {0, 1, 2, 3, 4, 5};
	
	/** Implements DB-based statistics */
	static public class DB extends SQLiteOpenHelper implements IResultDB {
		private static final int DATABASE_VERSION = 1;
		private static final String TABLE_NAME = "quiz_resdb";
		private static final String KEY_LESSON = "KEY_LESSON";
		private static final String KEY_GOOD = "KEY_GOOD";
		private static final String KEY_BAD = "KEY_BAD";

		/**
		 * KEY_LESSON is the primary key, so together with CONFLICT_REPLACE in saveResult a lesson
		 * finished twice keeps only its latest counts.
		 */
		private static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " (" +
			KEY_LESSON + " INTEGER PRIMARY KEY, " +
			KEY_GOOD + " INTEGER , " +
			KEY_BAD + " INTEGER);";

		/**
		 * Single instance handed out by get().
		 */
		private static DB ptr = null;

		/** Container for quiz statistics */
		static public class Stats {
		    /** Number of passed lessons */
            public int passed;
		    /** Total amount of correct answers */
			public int good;
			/** Total amount of wrong answers */
			public int bad;
			
			// Ctor
			Stats(int _passed, int _good, int _bad) {
			    passed = _passed;
				good = _good;
				bad = _bad;
			}
		}
		
		/** Container for lesson results */
		public static class Result {
		    /** Amount of correct answers */
			public int good;
			/** Amount of wrong answers */
			public int bad;
			
			// Ctor
			Result(int _good, int _bad) {
				good = _good;
				bad = _bad;
			}
			
			/** Overridden <b>java.lang.Object.toString()</b> method */
			@Override
			public String toString() { return good + "/" + bad; }
		}

		/** Returns quiz statistics */
		public Stats getStats() {
			// Sums every stored lesson; passed is the row count. Rows 5/1 and 6/0 give Stats(2,
			// 11, 1), while no rows or a read failure give all zeros.
			Stats ret;
			final TreeMap<Integer, Result> res = getResult(-1);
			if(null == res) {
				ret = new Stats(0, 0, 0);
			} else {
				int good = 0, bad = 0;
				for(Result p : res.values()) {
					good += p.good; bad += p.bad;
				}
				ret = new Stats(res.size(), good, bad);
			}			
			return ret;
		}
		
		/** Returns quiz results */
		@Override
		public TreeMap<Integer, String> getResultStrings(int lesson) {
		    // Formats each lesson's result through Result.toString, e.g. good 5 and bad 1 become
		    // "5/1"; a null result stays null.
		    TreeMap<Integer, String> ret;
			final TreeMap<Integer, Result> res = getResult(lesson);
			if(null == res) {
				ret = null;
			} else {
			    ret = new TreeMap<Integer, String>();
				for(Map.Entry<Integer, Result> p : res.entrySet()) {
					ret.put(p.getKey(), p.getValue().toString());
				}
			}			
			return ret;
		}	
		
		/** Returns quiz results */
		public TreeMap<Integer, Result> getResult(int lesson) {
			SQLiteDatabase db = null;
			Cursor cur = null;
			// Returns rows keyed and ordered by lesson number; -1 means all lessons, any other
			// value filters to that lesson. Both an empty table and any exception yield null, so
			// callers treat them alike.
			TreeMap<Integer, Result> ret;
			
			try {
				db = getReadableDatabase();
				
				// lesson is an int, so only its digits are joined into the WHERE clause.
				String selection = (-1 == lesson) ? null : KEY_LESSON + " = " + lesson;
				String[] columns = new String[] { KEY_LESSON, KEY_GOOD, KEY_BAD };
				
				cur = db.query(TABLE_NAME, columns, selection, null, null, null, KEY_LESSON, null);
				if(cur.getCount() == 0) {
				    ret = null;
				} else {
					ret = new TreeMap<Integer, Result>();
					while(cur.moveToNext()) {
					    ret.put(cur.getInt(0), new Result(cur.getInt(1), cur.getInt(2)));
					}
				}
			} catch (Exception e) {
			    e.printStackTrace();
			    ret = null;
			} finally {
				// The cursor and database are closed on every call, so each query opens the
				// database again.
				if(null != cur) {
					cur.close();
				}
				if(null != db) {
					db.close();
				}
			}
			
			return ret;				
		}
		
		/** Save current lesson quiz results */
		public void saveResult(SavedState ss) {
			ContentValues args = new ContentValues();
			args.put(KEY_LESSON, Integer.valueOf(ss.lesson_idx));
			args.put(KEY_GOOD, Integer.valueOf(ss.good));
			args.put(KEY_BAD, Integer.valueOf(ss.bad));
			
			SQLiteDatabase db = null;
			try {
				db = getWritableDatabase();
				db.beginTransaction();
				// Replaces an existing row for the same lesson instead of failing on the primary
				// key.
				db.insertWithOnConflict(TABLE_NAME, null, args, SQLiteDatabase.CONFLICT_REPLACE);
				db.setTransactionSuccessful();
			} catch (Exception e) {
			    e.printStackTrace();
			} finally {
			    if(null != db) {
                    // When the insert threw, setTransactionSuccessful was skipped and ending the
                    // transaction rolls it back.
                    db.endTransaction();
                    db.close();
                }
			}
		}
		
		/**
		 * Lazily created single instance. It keeps the application context of the first call's
		 * Context, so no screen is held.
		 */
		public static DB get(Context context) {
			if(null == ptr) {
				ptr = new DB(context.getApplicationContext());
			}
			return ptr;
		}
		
		// ctor
		private DB(Context context) {
			// The database file takes the table's name.
			super(context, TABLE_NAME, null, DATABASE_VERSION);
		}
		
		// Override: android.database.sqlite.SQLiteOpenHelper.onCreate(SQLiteDatabase)
		@Override public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}
		
		// Override: android.database.sqlite.SQLiteOpenHelper.onUpgrade(SQLiteDatabase, int, int)
		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	/** Encapsulates quiz state */
	public static enum eState {
		/** Quiz in progress */
	    Quiz,
	    /** Cards show in progress */
		Show
	};
	
	/**
	 * Quiz-mode tools: See shows the card popup for a tapped image, Say plays its sound, Text
	 * shows its popup with text, Repeat restarts the card show.
	 */
	private static enum eAction {
		See,
		Say,
		Text,
		Repeat
	};
	
	/** Encapsulates quiz state */
	static public class SavedState {
		/**
		 * Keys are the class name, a dot and the field name, kept apart from other keys in the
		 * same preferences file.
		 */
		private static final String sSavePrefix = SavedState.class.getName() + ".";
		/** Lesson number */
		public int lesson_idx = 0;
		/** Page number */
		public int task_idx = 0;
		/** Current amount of good answers */
		public int good = 0;
		/** Current amount of bad answers */
		public int bad = 0;
		
		/**
		 * Save state
		 * @param pe
		 */
		public void save(SharedPreferences.Editor pe) {
			pe.putInt(sSavePrefix + "lesson_idx", lesson_idx);
			pe.putInt(sSavePrefix + "task_idx", task_idx);
			pe.putInt(sSavePrefix + "good", good);
			pe.putInt(sSavePrefix + "bad", bad);
		}
		
		/**
		 * Load state
		 * @param sp
		 */
		public void load(SharedPreferences sp) {
			// Absent keys read as 0, so a first run starts at lesson 0, task 0 with no counts.
			lesson_idx = sp.getInt(sSavePrefix + "lesson_idx", 0);
			task_idx = sp.getInt(sSavePrefix + "task_idx", 0);
			good = sp.getInt(sSavePrefix + "good", 0);
			bad = sp.getInt(sSavePrefix + "bad", 0);
		}
	};
	
	private void saveState() {
		// save current state
		final SharedPreferences.Editor pe = getSharedPreferences("Quiz", MODE_PRIVATE).edit();
		mSavedState.save(pe);
		// commit writes synchronously, so state is on disk before the call returns.
		pe.commit();
	}
	
	// Override: android.app.Activity.onCreate(Bundle)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quiz);
		hookUI();
	}
	
	// Override: android.app.Activity.onResume()
	@Override
	public void onResume() {
		super.onResume();
		
		// mLesson is null on first start and after onLessonFinished, so the lesson is loaded from
		// saved state; otherwise an interrupted show or quiz resumes.
		if(null == mLesson) {
			mSavedState.load(getSharedPreferences("Quiz", MODE_PRIVATE));
			
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Intent extras override the saved state completely and reset the counts to zero.
				mSavedState = new SavedState();
				mSavedState.lesson_idx = extras.getInt("lesson", 0);
				mSavedState.task_idx = extras.getInt("page", 0);
			}
			
			// Clamp lesson_idx to the last available lesson
			try {
				String [] lessons = getAssets().list("lessons");
				// Clamps to the last lesson folder in assets, e.g. 3 lessons and a saved index of
				// 5 give index 2.
				if(mSavedState.lesson_idx >= lessons.length) {
					mSavedState.lesson_idx = lessons.length - 1;
				}
			} catch (IOException e) { e.printStackTrace(); }
			
			// A lesson that fails to load is handled as finished, which moves on to the next
			// index.
			if(!loadLesson(mSavedState.lesson_idx)) {
				onLessonFinished();
			}
		} else {
			if(eState.Show == mState) {
				continueShow();
			} else if(eState.Quiz == mState) {
				continueQuiz();
			}
		}
	}
	
	// Override: android.app.Activity.onPause()
	@Override
	public void onPause() {
		saveState();
		super.onPause();
	}
	
	// Override: android.app.Activity.onStop()
	@Override
	public void onStop() {
		saveState();
		// Drops pending timed calls so the show or quiz timers don't fire while the screen is
		// stopped.
		clearDelayedCall();
		super.onStop();
	}
	
	// Override: android.app.Activity.onConfigurationChanged(Configuration)
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The layout is inflated again, so listeners and bitmaps must be bound again and the text
		// and open card restored.
		setContentView(R.layout.quiz);
		hookUI();
		if(!isUnpacking()) {
			bindImages();
			
			final Task task = getTask();
			if(null != task) {
				// mEntry can equal 6 after the last entry, which has no text to show.
				if(mEntry < mIdxs.length) {
					((TextView)findViewById(R.id.TextView01)).setText(task.mEntries.get(mIdxs[mEntry]).getRomanizedText(this));
				}
			}
			
			if(eState.Show == mState) {
				showPopup(task, mEntry, true, true, false, true);
			}
		}
	}
	
	private Task getTask() {
		// Null when no lesson is loaded, it has no tasks, or task_idx has passed the last task.
		return null != mLesson && null != mLesson.mTasks
				&& mLesson.mTasks.size() > mSavedState.task_idx ?
						mLesson.mTasks.get(mSavedState.task_idx) : null;
	}
	
	// mix layout
	private void rearrange() {
		// Detaches the six holders and re-adds them; in quiz state they are shuffled first so the
		// answer sits in a new place. With a third row the grid is 3 rows of 2 (row 1 gets holders
		// 2 and 3); without it, 2 rows of 3 (row 1 gets holders 3, 4, 5).
		stopImagesAnimation();
		final View[] view = getImageHolders();
		final ViewGroup[] rows = {
				(ViewGroup)findViewById(R.id.TableRow01),
				(ViewGroup)findViewById(R.id.TableRow02),
				(ViewGroup)findViewById(R.id.TableRow03)
		};
		for(int i = 0; rows.length != i; ++i) { if(null != rows[i]) rows[i].removeAllViews(); }
		
		if(eState.Quiz == mState) Utility.shuffle(view);
		if(null != rows[2]) {
			for(int i = 0; rows.length != i; ++i) {
				rows[i].addView(view[i * 2 + 0]);
				rows[i].addView(view[i * 2 + 1]);
			}
		} else {
			for(int i = 0; rows.length - 1 != i; ++i) {
				rows[i].addView(view[i * 3 + 0]);
				rows[i].addView(view[i * 3 + 1]);
				rows[i].addView(view[i * 3 + 2]);
			}
		}
	}
	
	// start cards' show
	private void startShow() {
	    // Cards are shown in entry order, the first popup one second later.
	    mEntry = 0;
		mState = eState.Show;
		rearrange();
		for(int i = 0; mIdxs.length != i; ++i) { mIdxs[i] = i; }
		
		delayedCall(new Runnable() {
			@Override public void run() { showPopup(mEntry, true); }
		}, 1000);
	}
	
	// continue cards' show
	private void continueShow() {
		delayedCall(new Runnable() {
			@Override public void run() { showPopup(mEntry, true); }
		}, 1000);
	}
	
	// start quiz
	private void startQuiz() {
	    mEntry = 0;
		mState = eState.Quiz;
		rearrange();
		// The question order is shuffled; the image buttons keep their own fixed indexes, so
		// answers still match.
		Utility.shuffle(mIdxs);
		
		delayedCall(new Runnable() {
			@Override public void run() { continueQuiz(); }
		}, 1000);
	}
	
	// continue quiz
	private void continueQuiz() {
		// Nothing is asked once all six questions are done.
		if(mEntry < mIdxs.length)
			showTask(mIdxs[mEntry]);
	}
	
	@Override
	protected boolean showPopupRomanization() {
	    return true;
	}
	
	// update e/onscreen content according to current quiz option
	protected void showTask(int idx) {
		// The question is skipped while a Say action is pending; the text preference is read on
		// each call.
		if(null == mAction || eAction.Text == mAction || eAction.See == mAction) {
			final Task task = getTask();
			if(null != task) {
	            final TaskEntry e = task.mEntries.get(idx);
	            final boolean show_text = getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_show_text", true);
	            if(show_text) {
	                ((TextView)findViewById(R.id.TextView01)).setText(e.getRomanizedText(this));
	            }
	            playQuizSound(e.audio0, e.audio1, null);
			}	        
		}
	}
	
	protected void showPopup(int idx, boolean updateText) {
		if(null == mAction || eAction.Text == mAction || eAction.See == mAction) {
			final Task task = getTask();
			final boolean show_text = getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_show_text", true);
			// The flags depend on mAction and mState: the third is set in Show state with no
			// action or when See is chosen, the fourth when text is on and no action is pending or
			// when Text is chosen.
			showPopup(task, idx, (null == mAction && eState.Quiz != mState) || (eAction.See == mAction),
					(show_text && null == mAction) || (eAction.Text == mAction), (null == mAction), (eState.Show == mState));
			if(updateText && show_text) {
				((TextView)findViewById(R.id.TextView01)).setText(task.mEntries.get(idx).getRomanizedText(this));
			}
		}
	}
	
	@Override
	protected void onPopupDismissed(boolean aborted) {
		if(null != mLesson && !isUnpacking() && eState.Show == mState) {
			// During the show each dismissal advances one card; dismissing the sixth (mEntry
			// becomes 6) or aborting starts the quiz.
			if(aborted || ++mEntry >= mIdxs.length) {
				startQuiz();
			} else {
				showPopup(mEntry, true);
			}
		}
	}
	
	public void onImageClick(final int id) {
		if(eState.Quiz == mState && !isUnpacking()) {
	        final Task task = getTask();
	        if(null != task) {
	        	stopImagesAnimation();
	        	
	        	// A pending action applies to the tapped image and is then cleared; the tap is not
	        	// scored.
	        	if(null != mAction) {
	        		if(eAction.Say == mAction) {
	        			playSound(task.mEntries.get(id).audio0, task.mEntries.get(id).audio1, this);
	        		} else if(eAction.See == mAction || eAction.Text == mAction) {
		        		showPopup(id, false);
		            }
	        		mAction = null;
	        	} else {
		            final long time = System.currentTimeMillis();
				        if(time >= mLastTime + 350) {
				        	mLastTime = time;
				        	// All questions done: a further tap shows the lesson-end message.
				        	if(mEntry >= mIdxs.length) {
				        		showLessonEndMsg(mSavedState.lesson_idx);
				        	} else if(mIdxs[mEntry] == id) {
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
		// Each correct answer reshuffles the pictures before the next question; after the sixth
		// the task ends.
		if(++mEntry < mIdxs.length) {
			rearrange();
			showTask(mIdxs[mEntry]);
		} else {
			onEntryFinished();
		}
	}
	
	private void onEntryFinished() {
		// State is saved before task_idx is incremented, so the stored task stays the finished one
		// until the next save.
		saveState();
		final boolean ask =
				getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_confirm_next_page", false);
		if(++mSavedState.task_idx < mLesson.mTasks.size()) {
			// Passes the confirmation preference and the new task to the base class.
			goToNextTask(ask, getTask()); // ask the user if he's willing to proceed
		} else {
			onLessonFinished();
		}
	}
	
	private void onLessonFinished() {
		// Stores the lesson's totals, moves to the next lesson index with zero counts, and clears
		// mLesson so the next onResume loads the new lesson.
		DB.get(this).saveResult(mSavedState); // store current results
		final int lesson_idx = mSavedState.lesson_idx + 1;
		mSavedState = new SavedState();
		mSavedState.lesson_idx = lesson_idx;
		saveState();
		mLesson = null; //force to reload scripts
		showLessonEndMsg(mSavedState.lesson_idx);
		clearDelayedCall();
	}
	
	@Override
	protected void startLesson() {
		// Reloads whatever lesson mSavedState points at.
		loadLesson(mSavedState.lesson_idx);
	}
	
	private void onWrongAnswer(final int id) {
		UISounds.playBad();
		++mSavedState.bad;
		// A wrong tap shakes the chosen picture and adds one bad answer; the question stays the
		// same.
		getImages()[id].startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
	}
	
	@Override
	public void onLessonReady() {
		// Every lesson starts in Show state at its first entry with the current task.
		mState = eState.Show;
		mEntry = 0;
		prepareTask(getTask());
	}
	
	@Override
	public void onTaskReady(boolean result) {
		// The title is set even when the task fails; in that case neither show nor quiz starts.
		setTitle(mSavedState.lesson_idx, mSavedState.task_idx);

		if(result) {
			bindImages();
			final boolean show_cards = getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_show_cards", true);
			if(show_cards) {
				startShow();
			} else {
				startQuiz();
			}
		}
	}
	
	private void bindImages() {
		final ImageButton []img = getImages();
		for(int i = 0; img.length != i; ++i) {
			// Button i gets bitmap i, matching entry i of the task.
			img[i].setImageBitmap(mBmp[i]);
		}
	}
	
	protected void onActionClick(final eAction action) {
		if(eState.Quiz == mState) {
			// Acts as a toggle: any action button cancels a pending action, otherwise it sets the
			// new one. Repeat sets no action and restarts the show.
			if(null != mAction) {
				mAction = null;
	    } else if(eAction.See == action) {
	    	mAction = action;
			} else if(eAction.Say == action) {
				mAction = action;
			} else if(eAction.Text == action) {
				mAction = action;
			} else if(eAction.Repeat == action) {
				startShow();
			}
	    
	    	// Pulsing pictures signal that the next tap applies the pending action.
	    	if(null == mAction) {
	    		stopImagesAnimation();
	    	} else {
	    		for(ImageButton i : getImages()) {
	    			i.startAnimation(AnimationUtils.loadAnimation(this, R.anim.img_scale));
	    		}
	    	}
		}
	}
	
	private void stopImagesAnimation() {
		final ImageButton []images = getImages();
	    for(ImageButton i : images) { i.setAnimation(null); }
	}
	
	protected void onImageLongClick(final int idx) {
		if(eState.Quiz == mState) {
			// The chosen item sets the action and applies it at once to the long-pressed image.
			final CharSequence[] items = {getString(R.string.StrView), getString(R.string.StrSay), getString(R.string.StrText)};
			final eAction[] actions = new eAction[] { eAction.See, eAction.Say, eAction.Text };
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	// Guards against an item index outside the three actions.
			    	if(actions.length > item) {
			    		mAction = actions[item];
			    		Quiz.this.onImageClick(idx);
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * idx is the entry index this button answers for, fixed no matter where rearrange places it.
	 */
	private void setupButton(ImageButton btn, final int idx) {
		if(null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	Quiz.this.onImageClick(idx);
			    }
			});
			
			btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) { 
					Quiz.this.onImageLongClick(idx);
					return true;
				}
			});
		}
	}
	
	private void setupActionButton(int id, final eAction action, View parentView, final ImageButton button) {
		// Shared buttons are looked up on the screen, per-picture ones inside their holder; a
		// per-picture button then clicks its image so the action applies straight to it.
		final ImageButton btn = (ImageButton)((null == parentView) ? findViewById(id) : parentView.findViewById(id));
		
		if(null != btn) {
			btn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	Quiz.this.onActionClick(action);
			    	if(null != button) {
			    	    button.performClick();
			    	}
			    }
			});
		}
	}
	
	private ImageButton getImage(int resId) {
	    View v = findViewById(resId);
        // A holder is either the image button itself or a container with the image inside.
        return v instanceof ImageButton ? (ImageButton)v :
		    (ImageButton)(v.findViewById(R.id.QuizImage));
	}
	
	private ImageButton []getImages() {
		return new ImageButton[]{
	        getImage(R.id.ImageButton00),
	        getImage(R.id.ImageButton01),
	        getImage(R.id.ImageButton02),
	        getImage(R.id.ImageButton03),
	        getImage(R.id.ImageButton04),
	        getImage(R.id.ImageButton05)
		};
	}
	
	private View []getImageHolders() {
		return new View[]{
			findViewById(R.id.ImageButton00),
	        findViewById(R.id.ImageButton01),
	        findViewById(R.id.ImageButton02),
	        findViewById(R.id.ImageButton03),
	        findViewById(R.id.ImageButton04),
	        findViewById(R.id.ImageButton05)
		};
	}
	
	private void hookUI() {
		// hook autogen buttons
		final ImageButton []img = getImages();
		for(int i = 0; img.length != i; ++i) {
			setupButton(img[i], i);
		}
		
		// hook action buttons
		setupActionButton(R.id.ImageButtonSay, eAction.Say, null, null);
		setupActionButton(R.id.ImageButtonSee, eAction.See, null, null);
		setupActionButton(R.id.ImageButtonText, eAction.Text, null, null);
		setupActionButton(R.id.ImageButtonRepeat, eAction.Repeat, null, null);

		// Each holder gets its own Say, See and Text buttons tied to its image.
		final View []holders = getImageHolders();
		for(int i = 0; i < holders.length; ++i) {
	        setupActionButton(R.id.ImageButtonSaySingle, eAction.Say, holders[i], img[i]);
            setupActionButton(R.id.ImageButtonSeeSingle, eAction.See, holders[i], img[i]);
            setupActionButton(R.id.ImageButtonTextSingle, eAction.Text, holders[i], img[i]);
	    }
		
		// update Text visibility
		final boolean show_text = getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_show_text", true);
		final TextView tv = (TextView)findViewById(R.id.TextView01);
		// With text disabled the view takes no space.
		tv.setVisibility(!show_text ? View.GONE : View.VISIBLE);
		setupFont(tv);
		// update Text click handler
		tv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping the text replays the current question's sound, if one is still pending.
				final Task task = getTask();
				if(null != task) {
					if(mEntry < mIdxs.length) {
						playSound(task.mEntries.get(mIdxs[mEntry]).audio0, task.mEntries.get(mIdxs[mEntry]).audio1, null);
					}
				}				
			}
		});
	}
	
	@Override
	public void onCompletion() {
		// Outside the show the base behaviour is used; during the show, with auto-advance off, the
		// pause button is clicked instead.
		if(eState.Show != mState) {
			super.onCompletion();
		} else {
			final boolean quiz_autoadvance = getSharedPreferences("General", MODE_PRIVATE).getBoolean("quiz_autoadvance", true);
			if(quiz_autoadvance) {
				super.onCompletion();
			} else {
				// simulate single tapping on the pause button
				ImageButton btn = (ImageButton)findViewById(R.id.btn_pause);
				btn.performClick();
			}
		}
	}
}
