/*
 * A sentence-building quiz: the user picks words one at a time from eight labels, and once the
 * chosen word count equals the task's word count, the answer is scored against the translation. On
 * first entry, loadTasks starts a background LoadTask; when it succeeds, loadTasks runs again,
 * loads Statistics, copies the task groups into mTasksRemain, and picks and draws the first task.
 * Each tap appends a word, and showTask then refills the grid with candidates for the next
 * position. mUsedWords, mGridItems and mIsTaskCompleted carry the state shared by the touch, undo,
 * info and next handlers.
 */
package com.obnovia.likekids.tenses;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TensesQuizActivity extends Activity {

  /**
   * Must equal s_IDsLabels.length, because showTask fills exactly this many grid words and then
   * reads one per label.
   */
  private static final int mGridItemsCount = 8;
  /**
   * A label's tag and grid position is its index in this array, so txt_view2 is position 1 and
   * txt_view1 is position 2.
   */
  private static final int s_IDsLabels[] = {R.id.txt_view0, R.id.txt_view2, R.id.txt_view1, R.id.txt_view3,
      R.id.txt_view4, R.id.txt_view5, R.id.txt_view6, R.id.txt_view7};
  
  private Task mCurrentTask;
  private LoadTask mLoadTask;
  /**
   * Keys hold one tag string per tag set from Loader.getTags; findTask builds the same kind of key
   * to look up a group.
   */
  private Map <List <String>, List <Task>> mTasks;
  /**
   * Holds per-group copies of mTasks' lists, so findTask can remove used tasks without touching
   * mTasks.
   */
  private Map <List <String>, List <Task>> mTasksRemain;
  /**
   * Words chosen so far, in order; its size is the current position in the sentence.
   */
  private List <String> mUsedWords = new java.util.ArrayList<String>();
  private List <String> mGridItems = new java.util.ArrayList<String>(); 
  /**
   * Set once an answer is scored; it blocks re-scoring and stops showTask from regenerating the
   * grid.
   */
  private boolean mIsTaskCompleted = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tenses_quiz);
    loadTasks();
  }

  @Override
  protected void onResume() {
    super.onResume();
    hookUI();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Statistics is loaded only on the loaded path of loadTasks, so it is saved only after
    // loading.
    if (Loader.isLoaded()) {
      Statistics.getInstance().save(this);
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mLoadTask != null) {
      // Detaching the activity makes a late onPostExecute do nothing.
      mLoadTask.mActivity = null;
    }
  }

  private View.OnTouchListener mOnTouch = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int position = (Integer) v.getTag();
      int wordsCount = mUsedWords.size();
      if (position < mGridItemsCount) {
        // Taps after the sentence is full add nothing, but checkAnswer still runs;
        // mIsTaskCompleted keeps it from scoring twice.
        if (wordsCount < mCurrentTask.getWords().length) {
          mUsedWords.add(mGridItems.get(position));
          showTask();
        }
        checkAnswer(false);
      }
      return false;
    }

  };

  private void hookUI() {
    for (int i = 0; s_IDsLabels.length != i; ++i) {
      View view = findViewById(s_IDsLabels[i]);
      view.setTag(i);
      view.setOnTouchListener(mOnTouch);
    }

    getButtonUndo().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        undoLastWord();
      }
    });
    
    getButtonInfo().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Padding with empty strings makes isFinished true so the correct sentence is revealed;
        // the empties add only trailing spaces, which getAnswerString trims.
        while (mUsedWords.size() < mCurrentTask.getWords().length) {
          mUsedWords.add("");
        }
        checkAnswer(false);
      }
    });
    
    getButtonNext().setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        nextTask();
      }
    });
  }

  private boolean isFinished() {
    return getCurrentPosition() == mCurrentTask.getWords().length;
  }
  
  private boolean isLoadingTasks() {
    return mLoadTask != null;
  }
  
  private void checkAnswer(boolean onlyUI) {
    // A task already checked is only redrawn (onlyUI), never scored again.
    if (isFinished() && (onlyUI || !mIsTaskCompleted)) {
      getButtonUndo().setVisibility(View.INVISIBLE);
      // For example, the picks "He" and "went" join to "He went", which is compared
      // case-insensitively with the translation stripped of punctuation.
      boolean isCorrect = getAnswerString().equalsIgnoreCase(mCurrentTask.getTranslatedWithoutPunctuationMarks());
      if (isCorrect) {
        getAnswerLabel().setText(mCurrentTask.getTranslated());
        getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
        if (!onlyUI) {
          UISounds.playGood();
          addCorrect();
          // A correct answer advances on its own after 1000 ms; a wrong one shows the Next button
          // instead.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            public void run() {
              nextTask();
            }
          }, 1000);
        }
      } else {
        getButtonNext().setVisibility(View.VISIBLE);
        getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_wrong));
        getCorrectedAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
        getCorrectedAnswerLabel().setText(mCurrentTask.getTranslated());
        getCorrectedAnswerLabel().setVisibility(View.VISIBLE);
        if (!onlyUI) {
          UISounds.playBad();
          addWrong();
        }
      }
      getButtonInfo().setImageResource(isCorrect ? R.drawable.btn_ok : R.drawable.btn_error);
      showWordButtons(false);
      mIsTaskCompleted = true;
      if (!onlyUI) {
        Statistics.getInstance().save(this);
      }
    }
  }

  private void addCorrect() {
    Statistics.getInstance().addLearned(mCurrentTask);
  }
  
  private void addWrong() {
    Statistics.getInstance().addWrong(mCurrentTask);
  }

  /**
   * Used only for the first task after loading; later tasks go through nextTask.
   */
  private void reset() {
    getCorrectedAnswerLabel().setText("");
    findTask();    
  }
  
  public void nextTask() {
    getButtonUndo().setVisibility(View.INVISIBLE);
    getButtonNext().setVisibility(View.INVISIBLE);
    getAnswerLabel().setVisibility(View.GONE);
    showWordButtons(true);
    getButtonInfo().setImageResource(R.drawable.btn_help);
    getCorrectedAnswerLabel().setVisibility(View.GONE);
    getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_default));
    // Must be cleared before showTask, otherwise showTask skips refilling the grid.
    mIsTaskCompleted = false;
    mUsedWords.clear();
    findTask();
    showTask();
  }
  
  /**
   * Removing the last word also moves the position back, so showTask rebuilds the grid for that
   * earlier position.
   */
  public void undoLastWord() {
    if (getCurrentPosition() > 0) {
      mUsedWords.remove(getCurrentPosition() - 1);
      showTask();
    }
  }

  private int getCurrentPosition() {
    return mUsedWords.size();
  }
  
  private String getAnswerString() {
    StringBuilder sb = new StringBuilder();
    for (String word : mUsedWords) {
      sb.append(word);
      sb.append(" ");
    }
    return  sb.toString().trim();
  }
  
  TextView getTaskLabel() {
    return (TextView) findViewById(R.id.text_task);
  }
  
  TextView getAnswerLabel() {
    return (TextView) findViewById(R.id.text_answer);
  }
  
  TextView getCorrectedAnswerLabel() {
    return (TextView) findViewById(R.id.text_right_answer);
  }
  
  ImageButton getButtonUndo() {
    return (ImageButton) findViewById(R.id.btn_undo);
  }
  
  ImageButton getButtonNext() {
    return (ImageButton) findViewById(R.id.btn_next);
  }
  
  ImageButton getButtonInfo() {
    return (ImageButton) findViewById(R.id.btn_info);
  }
  
  private void showUserInput() {
    String answer = getAnswerString();
    getAnswerLabel().setText(answer);
    getAnswerLabel().setVisibility((answer.length() == 0) ? View.INVISIBLE : View.VISIBLE);      
  }
  
  private void showTask() {
    
    getTaskLabel().setText(mCurrentTask.getSource());
    showUserInput();
    
    getButtonUndo().setVisibility(
        (mIsTaskCompleted == false) && (getAnswerString().length() != 0)
        ? View.VISIBLE : View.INVISIBLE);
    
    if (!mIsTaskCompleted) {
      Random random = new Random();
      mGridItems.clear();
      
      // Candidates are the words at the current position of random tasks from any group, so each
      // one fits the same slot in some sentence.
      Object[] allTasks = mTasks.values().toArray();
      int tryCount = 0;
      while (mGridItems.size() != mGridItemsCount) {
        
        int taskGroupNo = random.nextInt(allTasks.length);
        List<Task> list = (List<Task>) allTasks[taskGroupNo];
        int taskNo = random.nextInt(list.size());
        Task task = list.get(taskNo);
        String word = task.getWord(getCurrentPosition());
        
        // after too many duplicates, accept a repeated word
        if (tryCount > 50 || !mGridItems.contains(word)) {
          mGridItems.add(word);
          // Resetting the count after each accepted word means 51 rejected draws in a row force
          // the next draw in, so the loop ends even with fewer than eight distinct words.
          tryCount = 0;
        } else {
          ++tryCount; 
        }
      }
      Collections.shuffle(mGridItems);
      
      String answerString = mCurrentTask.getWord(getCurrentPosition() );
      if (!mGridItems.contains(answerString)) {
        // nextInt(size - 1) yields 0 to 6, so the correct word overwrites one of the first seven
        // shuffled slots.
        mGridItems.set(random.nextInt(mGridItems.size()-1), answerString);
      }
      
      for (int i = 0; s_IDsLabels.length != i; ++i) {
        TextView view = (TextView) findViewById(s_IDsLabels[i]);
        view.setText(mGridItems.get(i));
      }
    }
  }

  private void findTask() {
    // Statistics.getBest chooses one tag from each tag set; the chosen tags, in set order, form
    // the group key.
    List<Set<String>> tags = Loader.getTags();
    List<String> taskTags = new java.util.ArrayList<String>();
    
    for (Set<String> tagsSet : tags) {
      String[] tagsArray = tagsSet.toArray(new String[0]);
      String tag = Statistics.getInstance().getBest(tagsArray);
      taskTags.add(tag);
    }
    
    // If no group matches the key, mCurrentTask keeps its previous value.
    if (mTasksRemain.containsKey(taskTags)) {
      List <Task> tasks = mTasksRemain.get(taskTags);
      
      // Every group is refilled from mTasks here, not just this one. A group of 10 yields picks at
      // sizes 10 down to 4, which is seven distinct tasks, before the refill.
      if (tasks.size() <= 3) {
        resetRemainTasks();
        tasks = mTasksRemain.get(taskTags);   
      }
      
      int index = new Random().nextInt(tasks.size());
      mCurrentTask = tasks.get(index);
      
      // only once sentence for each tags compination
      tasks.remove(index);
    }
  }
  
  void showWordButtons(boolean show) {
    for (int i = 0; s_IDsLabels.length != i; ++i) {
      findViewById(s_IDsLabels[i]).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * The layout is inflated again, so listeners are rehooked and the screen is redrawn from the
   * fields. A finished task is redrawn with checkAnswer(true), which plays no sound and records
   * nothing; an unfinished one gets a new random grid.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setContentView(R.layout.tenses_quiz);
    showLoadProgress(!Loader.isLoaded());
    hookUI();
    if (!isLoadingTasks()) {
      if (isFinished()) {
        getTaskLabel().setText(mCurrentTask.getSource());
        showUserInput();
        checkAnswer(true);
      } else {
        showTask();
      }
    }
  }

  /**
   * Keys and lists are copied into new lists, so removals in findTask affect only mTasksRemain.
   */
  private void resetRemainTasks() {
    // copy data from mTasks to mTasksRemain
    
    if (mTasks != null) {
      
      if (mTasksRemain == null) {
        mTasksRemain = new HashMap <List <String>, List <Task>>(); 
      }
      mTasksRemain.clear();
      
      Iterator <Map.Entry <List <String>, List <Task>>> it = mTasks.entrySet().iterator();
      while (it.hasNext()) {
        
        Map.Entry <List <String>, List <Task>> pair = it.next();
        List <String> key = new java.util.ArrayList<String>();
        key.addAll(pair.getKey());
        
        List <Task> value = new  java.util.ArrayList <Task>();
        value.addAll(pair.getValue());
        
        mTasksRemain.put(key, value);
      }
    }
  }

  /**
   * Each view is changed only if findViewById finds it in the current layout.
   */
  private void showLoadProgress(boolean show) {
    View progress = findViewById(R.id.progress);
    if (progress != null) {
      progress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    View main_layout_tenses = findViewById(R.id.main_layout_tenses);
    if (main_layout_tenses != null) {
      main_layout_tenses.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
    }    
  }
  
  /**
   * A null mLoadTask guard starts at most one background load. The loaded path must run in this
   * order: Statistics, tasks, remaining copy, task choice, then drawing.
   */
  private void loadTasks() {
    showLoadProgress(!Loader.isLoaded());
    if (!Loader.isLoaded()) {
      if (mLoadTask == null) {
        mLoadTask = new LoadTask(this);
        mLoadTask.execute();
      }
    } else {
      Statistics.getInstance().load(this);
      mTasks = Loader.getLoadedTasks();
      resetRemainTasks();
      reset();
      showTask();
    }
  }
  
  private class LoadTask extends AsyncTask<Void, Integer, Boolean> {
    TensesQuizActivity mActivity;

    LoadTask(TensesQuizActivity activity) {
      mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Uses the outer activity's assets and passes the target language and the device's language
      // code.
      return Loader.loadTest(getAssets(), Utility.getTargetLanguage(TensesQuizActivity.this),
          Locale.getDefault().getLanguage());
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (mActivity != null) {
        // Clearing mLoadTask ends isLoadingTasks, and calling loadTasks again now takes the loaded
        // path; a failed load closes the activity.
        mLoadTask = null;
        if (result) {
          loadTasks();
        } else {
          finish();
        }
      }
    }
  }
}
