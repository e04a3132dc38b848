/*
 * Runs a typing lesson in which each task's entries may first be shown as cards and then asked by
 * picture in a shuffled order. A text watcher checks what the learner types against the entry's
 * text, either letter by letter or word by word. Wrong input is rolled back and counted, which
 * gives a per-card error percentage. When a task ends, that percentage is folded into a running
 * mean in SavedState, which is kept in shared preferences. After the last task, the mean is
 * written to the SQLite table in DB and progress moves to the next lesson. On the Samsung market,
 * text recognized from the pen is appended to the field and goes through the same checks.
 */
package com.obnovia.likekids.lessons;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnovia.likekids.IResultDB;
import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.grammar.Defines;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;
import com.obnovia.likekids.samsung.PenView;
import com.obnovia.likekids.samsung.SamsungPen;
import com.obnovia.likekids.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The activity is the answer field's TextWatcher, so every edit, including the rollbacks the
 * checks make themselves, comes back through afterTextChanged.
 */
public class Type
    extends BaseTest
    implements TextWatcher
{
        //================================================================================
        /** State:                                                                        */
        //================================================================================
    public static class SavedState
    {
        /**
         * Keys carry the nested class name as a prefix, which keeps them apart from other keys in
         * the same preferences file.
         */
        private static final String sSavePrefix = SavedState.class.getName() + ".";

        /**
         * lesson_idx and task_idx give the current lesson and the task within it.
         */
        public int   lesson_idx = 0;
        public int   task_idx   = 0;
        /**
         * errorrate is the mean error percentage, from 0 to 100, over the tasks of the current
         * lesson finished so far.
         */
        float errorrate = 0f;

        /**
         * Only fills the editor; the caller commits it, as saveState does.
         */
        public void save(SharedPreferences.Editor pe)
        {
            pe.putInt(sSavePrefix + "lesson_idx", lesson_idx);
            pe.putInt(sSavePrefix + "task_idx", task_idx);
            pe.putFloat(sSavePrefix + "errorrate", errorrate);
        }

        /**
         * Missing keys read as 0, so a first run starts at lesson 0, task 0, with no errors.
         */
        public void load(SharedPreferences sp)
        {
            lesson_idx = sp.getInt(sSavePrefix + "lesson_idx", 0);
            task_idx = sp.getInt(sSavePrefix + "task_idx", 0);
            errorrate = sp.getFloat(sSavePrefix + "errorrate", 0f);
        }
    }

    //================================================================================
    // Fields
    //================================================================================
    private SavedState mSavedState = new SavedState();

    /**
     * In Show the cards open one by one as popups in fixed order; in Quiz each entry is asked for
     * by its picture.
     */
    private enum eState
    {
        Quiz,
        Show
    }

    private eState mState = eState.Show;

    /**
     * mEntry is a position in mIdxs, not an entry index. mIdxs maps each position to an entry
     * index: the natural order in Show, and reordered in Quiz.
     */
    private int     mEntry       = 0;
    private int[]   mIdxs        = { 0, 1, 2, 3, 4, 5 };

    /**
     * Wrong inputs on the current card only; showNextImage resets it.
     */
    private int     mErrors      = 0;

    private EditText  mField       = null;
    private ImageView mImage       = null;
    private TextView  mLblErrors   = null;

    /**
     * mText is the expected answer of the current card. mPrevText is the last accepted input,
     * which the field is rolled back to.
     */
    private String  mText        = "";
    private String  mPrevText    = "";

    /**
     * Used for case folding in both checks; hookUI replaces it with the target language's locale.
     */
    private Locale  mLocale      = Locale.getDefault();

    //================================================================================
    /** Activity lifecycle:                                                           */
    //================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.type);

        // The pen is set up only on the Samsung market and only when the target language has a
        // code in sPenCodes. Otherwise mPen stays null and mPenEnabled stays false.
        if (Defines.s_market.equals(Defines.Market.SAMSUNG))
        {
            String lang = Utility.getTargetLanguage(this);
            String code = sPenCodes.get(lang);
            if (null != code)
            {
                mPen = new SamsungPen();
                mPenEnabled = mPen.init(this, mPenListener, code);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // mLesson is null on a first start and after onLessonFinished. In every other case the
        // activity resumes the step it left.
        if (null == mLesson)
        {
            // Stored progress is loaded first. Intent extras then replace it with a fresh state,
            // which also resets the stored error mean to 0.
            mSavedState.load(getSharedPreferences(Type.class.getSimpleName(), MODE_PRIVATE));
            hookUI();

            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                mSavedState = new SavedState();
                mSavedState.lesson_idx = bundle.getInt("lesson", 0);
                mSavedState.task_idx = bundle.getInt("page", 0);
            }

            try
            {
                // Clamps a stored or passed lesson index that is past the end down to the last
                // lesson asset. If the listing throws, the index is used as it is.
                String[] lessons = getAssets().list("lessons");
                if (mSavedState.lesson_idx >= lessons.length)
                    mSavedState.lesson_idx = lessons.length - 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // A lesson that fails to load goes through onLessonFinished, which records it and
            // advances to the next index.
            if (!loadLesson(mSavedState.lesson_idx))
                onLessonFinished();
        }
        else
        {
            // In Show, the popup of the current card opens again. In Quiz, the current picture is
            // shown again and the field is cleared.
            if (eState.Show == mState)
                continueShow();
            else if (eState.Quiz == mState)
                continueQuiz();
        }
    }

    @Override
    public void onPause()
    {
        // Progress is written both here and in onStop.
        saveState();
        super.onPause();
    }

    /**
     * Binds the views of the current layout. It runs on the first resume and again after each
     * configuration change re-inflates the layout.
     */
    private void hookUI()
    {
        mField     = (EditText) findViewById(R.id.TextField);
        mImage     = (ImageView) findViewById(R.id.ImageView01);
        mLblErrors = (TextView) findViewById(R.id.lblErrorRate);

        mLocale = Utility.getTrgLocale(this);

        // hookUI runs again on the same views when a resume finds no lesson: one watcher only.
        mField.removeTextChangedListener(this);
        mField.addTextChangedListener(this);
        // With no suggestions, the keyboard does not propose words, so the field gets exactly what
        // is typed.
        mField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mField.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter is consumed here and never reaches the field. A card ends only by an exact
                // match or by the Next button.
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    return true;

                return false;
            }
        });
        setupFont(mField);

        Utility.hookImageButton(this, R.id.ImageButtonSay, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                playAudio();
            }
        });

        Utility.hookImageButton(this, R.id.ImageButtonText, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the text of the card now on screen, with its position mapped through
                // mIdxs.
                showPopup(getTask(), mIdxs[mEntry], false, true, false, false);
            }
        });

        Utility.hookImageButton(this, R.id.ImageButtonNext, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Next skips the card without a match. If it is the last card, its error count
                // still goes into the task's ratio.
                nextTask();
            }
        });

        if (mPenEnabled)
        {
            findViewById(R.id.cntPen).setVisibility(View.VISIBLE);
            RelativeLayout pa = (RelativeLayout) findViewById(R.id.cntPenArea);
            // The first child of the pen area is used as the surface when there is one; a new view
            // is created and added only when it is missing.
            PenView spenSurfaceView = (PenView) pa.getChildAt(0);
            if (null == spenSurfaceView)
            {
                spenSurfaceView = new PenView(this);
                pa.addView(spenSurfaceView);
            }
            mPen.attach(spenSurfaceView);

            findViewById(R.id.btnRecognize).setOnClickListener(mPenOnRec);
            findViewById(R.id.btnClear).setOnClickListener(mPenOnClear);
        }
    }

    @Override
    public void onStop()
    {
        saveState();
        super.onStop();
    }   
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // mPen is null when the pen was never set up.
        if (null != mPen)
            mPen.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Re-inflating replaces every view object, so hookUI must rebind the fields before
        // anything touches them.
        setContentView(R.layout.type);
        hookUI();

        // Nothing is restored while isUnpacking reports true.
        if (!isUnpacking())
        {
            mImage.setImageBitmap(mBmp[mIdxs[mEntry]]);
            // The field gets back the last accepted text, never rejected input.
            mField.setText(mPrevText);
            mField.setSelection(mPrevText.length());

            if (eState.Show == mState)
                showPopup(getTask(), mEntry, true, true, false, true);
        }
    }

    /**
     * commit writes synchronously, so the values are stored before the method returns.
     */
    private void saveState()
    {
        SharedPreferences.Editor pe = getSharedPreferences(Type.class.getSimpleName(), MODE_PRIVATE).edit();

        mSavedState.save(pe);
        pe.commit();
    }

    /**
     * Returns null instead of throwing when no lesson is loaded, the task list is missing, or
     * task_idx is past its end.
     */
    private Task getTask()
    {
        return null != mLesson && null != mLesson.mTasks && mLesson.mTasks.size() > mSavedState.task_idx ?
                mLesson.mTasks.get(mSavedState.task_idx) : null;
    }

    //================================================================================
    /** Card show:                                                                    */
    //================================================================================
    private void startShow()
    {
        // The show always starts at card 0 in the order 0 to 5, which undoes any earlier shuffle.
        mEntry = 0;
        mState = eState.Show;

        for (int i = 0; mIdxs.length != i; ++i)
            mIdxs[i] = i;

        // The field is disabled and the keyboard is hidden, so typing cannot start while the cards
        // are shown.
        mField.setEnabled(false);
        Utility.hideKeyboard(this);

        // The first popup opens after one second; the later ones are opened from onPopupDismissed.
        delayedCall(new Runnable()
        {
            @Override
            public void run()
            {
                showPopup(mEntry);
            }
        }, 1000);
    }

    /**
     * Picks the show up at the current card without resetting mEntry or the order.
     */
    private void continueShow()
    {
        Utility.hideKeyboard(this);

        mField.setEnabled(false);
        delayedCall(new Runnable()
        {
            @Override
            public void run()
            {
                showPopup(mEntry);
            }
        }, 1000);
    }
                
    private void startQuiz()
    {
        mEntry = 0;
        mState = eState.Quiz;

        // mIdxs is reordered while mEntry restarts at 0, so the quiz walks the entries in whatever
        // order Utility.shuffle leaves.
        Utility.shuffle(mIdxs);
        mField.setEnabled(true);
        mField.requestFocus();
        showNextImage();
    }

    private void continueQuiz()
    {
        mField.setEnabled(true);
        showNextImage();
    }

    protected void showPopup(int id)
    {
        // The task is looked up again on each call, and nothing opens when there is no current
        // task.
        Task task = getTask();
        if (null != task)
            showPopup(getTask(), id, true, true, true, true);
    }

    @Override
    protected void onPopupDismissed(boolean aborted)
    {
        if (null != mLesson)
        {
            if (eState.Show == mState)
            {
                // Each dismissal opens the next card. Aborting, or passing the last card, starts
                // the quiz at once. In Quiz state, dismissals do nothing here.
                if (aborted || ++mEntry >= mIdxs.length)
                    startQuiz();
                else
                    showPopup(mEntry);
            }
        }
    }

    //================================================================================
    /** Text change:                                                                  */
    //================================================================================
    private void onWrongAnswer()
    {
            UISounds.playBad();
            mField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));

            mErrors++;
            // For example, 3 errors on a 12-character answer give 100 * (3 / 12.0) = 25, shown as
            // "25%". With 15 errors on 10 characters the result is 150, which is capped to 100.
            int error_ratio = (int) (100 * (mErrors / (float) mText.length()));
            if (error_ratio > 100)
                error_ratio = 100;
            mLblErrors.setText(error_ratio + "%");
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
        // The mode is read again on every edit, so a changed setting applies from the next
        // keystroke. A value other than Letters or Words turns checking off.
        String mode = getSharedPreferences("General", MODE_PRIVATE).getString("type_check_mode", "Letters");
        
        if (mode.equals("Letters"))
            checkTextByLetter();
        else if (mode.equals("Words"))
            checkTextByWord();
    }
    
    /**
     * Each keystroke must keep the input a case-insensitive prefix of the answer.
     */
    private void checkTextByLetter()
    {
        String field = mField.getText().toString();
        // An empty field is not judged. This also covers the watcher call fired when showNextImage
        // clears the field, or when a rollback restores empty text.
        if (0 == field.length())
            return;

        String lcf = field.toLowerCase(mLocale);
        String lct = mText.toLowerCase(mLocale);

        if (lct.equals(lcf))
        {
            onCorrectAnswer();
        }
        else if (lct.startsWith(lcf))
        {
            // The text is stored in its typed case, so a rollback gives back what the learner
            // wrote.
            mPrevText = field;
        }
        else
        {
            // setText fires the watcher again with mPrevText, which is empty or a prefix, so that
            // second pass counts no error. For example, with answer "dog", input "do" is accepted,
            // and "dox" goes back to "do" with one error.
            mField.setText(mPrevText);
            mField.setSelection(mPrevText.length());
            onWrongAnswer();
        }
    }
    
    /**
     * Input is judged only when it ends in a delimiter or reaches the answer's length, so a wrong
     * letter inside a word is caught at the word's end.
     */
    private void checkTextByWord()
    {    
        String field = mField.getText().toString();
        if (0 == field.length())
            return;

        String lcf = field.toLowerCase(mLocale);
        String lct = mText.toLowerCase(mLocale);

        if (lct.equals(lcf))
        {
            onCorrectAnswer();
        }
        else
        {
            // For example, with answer "my cat": "my " ends in a space and is a prefix, so it is
            // accepted. "mx " is rolled back with one error. "my," keeps "my" and counts one
            // error.
            char last = lcf.charAt(lcf.length() - 1);
            boolean is_delim = Character.isWhitespace(last) 
                            || '.' == last 
                            || ',' == last 
                            || '!' == last 
                            || '?' == last
                            || '\u00bf' == last
                            || '\u00a1' == last
                            || ';' == last
                            || ':' == last;
            // A word still being typed is not judged. Input at least as long as the answer that
            // does not match it exactly, and has no delimiter, falls through and is rejected.
            if (!is_delim && lcf.length() < lct.length())
                return;

            if (is_delim && lct.startsWith(lcf))
            {
                mPrevText = field;
            }
            else
            {
                // When only the delimiter is wrong, the part before it becomes the accepted text,
                // in lower case because it is cut from lcf.
                if (is_delim && lct.startsWith(lcf.substring(0, lcf.length() - 1)))
                    mPrevText = lcf.substring(0, lcf.length() - 1);

                mField.setText(mPrevText);
                mField.setSelection(mPrevText.length());
                onWrongAnswer();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    private void nextTask()
    {
        // The next card follows after 200 ms.
        delayedCall(new Runnable()
        {
            @Override
            public void run()
            {
                // Moving past the last position ends the task.
                if (++mEntry < mIdxs.length)
                    showNextImage();
                else
                    onEntryFinished();
            }
        }, 200);
    }

    private void onCorrectAnswer()
    {
        UISounds.playGood();
        nextTask();
    }

    //================================================================================
    /** Utils:                                                                        */
    //================================================================================
    private void showNextImage()
    {
        // The counters are reset before the end check, so when this reaches onEntryFinished the
        // ratio computed there is 0.
        mErrors = 0;
        mLblErrors.setText("0%");
        mField.setText("");
        mPrevText = "";

        if (mIdxs.length <= mEntry)
        {
            onEntryFinished();
            return;
        }
        // The position is mapped to an entry index, and that same index selects both the bitmap
        // and the TaskEntry.
        int idx = mIdxs[mEntry];
        TaskEntry entry = getEntry(idx);

        mImage.setImageBitmap(mBmp[idx]);
        mText = entry.text;
        playQuizSound(entry.audio0, entry.audio1, null);
    }

    private void playAudio()
    {
        // Replays the current card's audio, and does nothing when there is no entry.
        TaskEntry entry = getEntry(mIdxs[mEntry]);

        if (null != entry)
            playSound(entry.audio0, entry.audio1, null);
    }

    private void onEntryFinished()
    {
        if (null != mLesson)
        {
            // The keyboard is hidden before the next task or the end message.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mField.getWindowToken(), 0);

            float error_ratio = (100 * (mErrors / (float) mText.length()));
            if (error_ratio > 100)
                error_ratio = 100;

            // mErrors and mText belong to the last card only. The rate is the mean over the lesson's
            // tasks so far: a stored 10 after one task and a ratio of 30 give (10 * 1 + 30) / 2 = 20.
            mSavedState.errorrate = (mSavedState.errorrate * mSavedState.task_idx + error_ratio) / (mSavedState.task_idx + 1);
            saveState();

            boolean ask = getSharedPreferences("General", MODE_PRIVATE).getBoolean("type_confirm_next_page", false);

            // task_idx is raised only after the mean, which weighted the stored rate by the count
            // before. The type_confirm_next_page setting is passed to goToNextTask along with the
            // task at the new index.
            if (++mSavedState.task_idx < mLesson.mTasks.size())
                goToNextTask(ask, getTask());
            else
                onLessonFinished();
        }
    }

    private void onLessonFinished()
    {
        // The row is keyed by the finished lesson's index and holds its mean error rate.
        DB.get(this).saveResult(mSavedState);

        int lesson_idx = mSavedState.lesson_idx + 1;
        // The fresh state starts the next lesson at task 0 with no errors. Its index is not
        // clamped here; onResume does that.
        mSavedState = new SavedState();
        mSavedState.lesson_idx = lesson_idx;
        saveState();

        // With mLesson null, the next onResume loads the lesson anew, and onPopupDismissed and
        // onEntryFinished do nothing meanwhile.
        mLesson = null;
        showLessonEndMsg(mSavedState.lesson_idx);
        // Pending delayed calls are dropped, so no card step runs after the end.
        clearDelayedCall();
    }

    @Override
    protected void startLesson()
    {
        // Loads the lesson at the saved index, which onLessonFinished has already advanced.
        loadLesson(mSavedState.lesson_idx);
    }

    TaskEntry getEntry(int idx)
    {
        Task task = getTask();

        // Bounds-checked: returns null when there is no task or idx is past its entries.
        return null != task && task.mEntries.size() > idx ? task.mEntries.get(idx) : null;
    }
    
    @Override
    public void onLessonReady()
    {
        // A new lesson starts in Show at card 0, and setup continues in onTaskReady.
        mState = eState.Show;
        mEntry = 0;
        prepareTask(getTask());
    }
    
    @Override
    public void onTaskReady(boolean result)
    {
        // A failed task preparation leaves the screen as it is.
        if (result)
        {
            setTitle(mSavedState.lesson_idx, mSavedState.task_idx);

            // Cards are shown first unless type_show_cards is turned off, since it defaults to
            // true.
            if (getSharedPreferences("General", MODE_PRIVATE).getBoolean("type_show_cards", true))
                startShow();
            else
                startQuiz();
        }
    }

    //================================================================================
    /** Results                                                                       */
    //================================================================================
    public static class DB
            extends SQLiteOpenHelper
            implements IResultDB
    {
        /**
         * The table name doubles as the database name. Each row is one lesson, with the lesson
         * index as primary key and its mean error percentage.
         */
        private static final int    DATABASE_VERSION = 1;
        private static final String TABLE_NAME       = "type_resdb";
        private static final String DATABASE_NAME    = TABLE_NAME;
        private static final String KEY_LESSON       = "KEY_LESSON";
        private static final String KEY_ERRORR       = "KEY_ERRORR";

        // Database creation SQL statement
        private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + KEY_LESSON + " INTEGER PRIMARY KEY, " + KEY_ERRORR + " REAL);";

        /**
         * Shared instance, created on the first get.
         */
        private static DB ptr = null;

        public static class Result
        {
            Result(float _ratio)
            {
                // One lesson's error percentage; toString gives just the number as text.
                errorr = _ratio;
            }

            public float errorr;

            @Override
            public String toString()
            { return "" + errorr; }
        }

        public static class Stats
        {
            Stats(int _passed, float _errorr)
            {
                // passed is the number of lessons with a row, and errorr is the plain mean of
                // their rates.
                passed = _passed;
                errorr = _errorr;
            }

            public int   passed;
            public float errorr;
        }

        public Stats getStats()
        {
            // -1 reads every row. For example, rows 20 and 40 give passed 2 and errorr 30. No rows
            // or a failed read give 0 and 0.
            TreeMap<Integer, Result> results = getResult(-1);
            if (null == results)
                return new Stats(0, 0);

            int passed = results.size();
            if (0 == passed)
                return new Stats(passed, 0f);

            float errorr = 0f;
            for (Result result : results.values())
                errorr += result.errorr;

            errorr /= passed;

            return new Stats(passed, errorr);
        }

        @Override
        public TreeMap<Integer, String> getResultStrings(int lesson)
        {
            TreeMap<Integer, Result> pairs = getResult(lesson);

            // Null is passed on when the lesson has no row or the read fails. Otherwise keys stay
            // in lesson order.
            if (null == pairs)
                return null;

            TreeMap<Integer, String> res = new TreeMap<>();
            for (Map.Entry<Integer, Result> entry : pairs.entrySet())
                res.put(entry.getKey(), entry.getValue().toString());

            return res;
        }

        public TreeMap<Integer, Result> getResult(int lesson)
        {
            SQLiteDatabase db  = null;
            Cursor         cur = null;

            try
            {
                db = getReadableDatabase();
                // -1 selects all rows. Any other value filters on the lesson key, with the integer
                // written into the where clause.
                String sel = -1 == lesson ? null : KEY_LESSON + " = " + lesson;
                cur = db.query(DB.TABLE_NAME, new String[] { KEY_LESSON, KEY_ERRORR }, sel, null, null, null, DB.KEY_LESSON, null);

                // An empty result gives null rather than an empty map, so callers test for null.
                if (0 == cur.getCount())
                    return null;

                TreeMap<Integer, Result> res = new TreeMap<>();
                while (cur.moveToNext())
                    res.put(cur.getInt(0), new Result(cur.getFloat(1)));

                return res;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Cursor and database are closed on every path, including the returns inside the
                // try.
                if (null != cur) cur.close();
                if (null != db)  db.close();
            }

            return null;
        }

        public void saveResult(SavedState savedState)
        {
            // Writes or replaces the row for savedState.lesson_idx.
            ContentValues values = new ContentValues();
            values.put(KEY_LESSON, savedState.lesson_idx);
            values.put(KEY_ERRORR, savedState.errorrate);
            SQLiteDatabase db  = null;

            try
            {
                db = getWritableDatabase();
                db.beginTransaction();
                // CONFLICT_REPLACE swaps out a row with the same lesson key, so only the latest
                // run of a lesson is kept.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (null != db)
                {
                    // Without setTransactionSuccessful, endTransaction rolls back, so a failed
                    // insert leaves the table unchanged.
                    db.endTransaction();
                    db.close();
                }
            }
        }

        public static DB get(Context context)
        {
            // One shared helper per process. It keeps the application context, so no screen is held.
            if (null == ptr)
                ptr = new DB(context.getApplicationContext());

            return ptr;
        }

        private DB(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file is first created at version 1.
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    //================================================================================
    /** Samsung SPen                                                                  */
    //================================================================================
    private final static HashMap<String, String> sPenCodes = new HashMap<String, String>();
    
    static
    {
        // Maps the target language code to the pen's recognition code. Other languages get no pen.
        sPenCodes.put("en", "eng");
        sPenCodes.put("ko", "kor");
    }
    
    /**
     * Space and punctuation, including the inverted marks, that the pen listener may insert by
     * itself ahead of recognized text.
     */
    private static final String s_MARKS = " ,!?.¿¡;:";

    private SamsungPen mPen = null;
    private boolean mPenEnabled = false;
    
    View.OnClickListener mPenOnClear = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Attached only when the pen is enabled, so mPen is set whenever this runs.
            mPen.clear();
        }
    };
    
    View.OnClickListener mPenOnRec = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mPen.recognize();
        }
    };
    
    /**
     * Fills in the spaces and marks the answer expects next, then the recognized text. For
     * example, with answer "Hi, you", field "Hi" and result "you", it appends ", you".
     */
    SamsungPen.IRecognitionListener mPenListener = new SamsungPen.IRecognitionListener()
    {
        @Override
        public void onRecognitionResult(String res)
        {
            if (null == res)
                return;
            
            res = res.trim();
            
            Editable field       = mField.getText();
            // The part of the answer after what the field already holds.
            String   actual_text = mText.substring(field.toString().length());
            
            StringBuilder sba = new StringBuilder();
            for (int pos = 0; pos < actual_text.length(); ++pos)
            {
                char ch = actual_text.charAt(pos);
                // Stops at the first character that is not a mark, or where the recognized text
                // has that same character at that position.
                if ((pos < res.length() && ch == res.charAt(pos)) || -1 == s_MARKS.indexOf(ch))
                    break;

                sba.append(ch);
            }
            sba.append(res);
            // Appending fires afterTextChanged, so recognized text is checked just like typed
            // text.
            field.append(sba);
        }
    };
}
