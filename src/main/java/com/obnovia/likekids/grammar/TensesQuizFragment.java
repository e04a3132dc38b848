/*
 * Runs the practice page: it shows a source sentence and eight word buttons, the learner builds
 * the translation one word at a time, and the fragment scores the result, records it in Statistics
 * and moves on. Tasks come from Loader as a map keyed by a list of tags; mTasksRemain is a working
 * copy from which picked tasks are removed and which is refilled when a group runs low. findTask
 * chooses the group by asking Statistics for the best tag at each tag level, and showTask fills
 * the buttons with candidate words for the current position. checkAnswer scores once the chosen
 * word count equals the task's word count; with word speech on, scoring waits for the "word"
 * utterance callback.
 */
package com.obnovia.likekids.grammar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TensesQuizFragment extends Fragment implements TextToSpeech.OnUtteranceCompletedListener {
	
	/**
	 * Must equal the length of s_IDsLabels; showTask fills mGridItems to exactly this size.
	 */
	private static final int mGridItemsCount = 8;
	/**
	 * Words the learner picked, in order; its size is the current word position.
	 */
	private List<String> mUsedWords = new ArrayList<String>();
	private List<String> mGridItems = new ArrayList<String>();
	/**
	 * Each key holds one tag per level of Loader.getTags; the value is the tasks carrying those
	 * tags.
	 */
	private Map<List<String>, List<Task>> mTasks;
	private Map<List<String>, List<Task>> mTasksRemain;
	private Task mCurrentTask;
	/**
	 * Set once a task is scored; it blocks rescoring, freezes the grid and hides undo until
	 * nextTask.
	 */
	private boolean mIsTaskCompleted = false;
	
	/**
	 * The array order, not the id names, decides which grid slot each view shows and which index
	 * its click reports.
	 */
	private static final int[] s_IDsLabels = { 
		R.id.txt_view0, 
		R.id.txt_view2, 
		R.id.txt_view1, 
		R.id.txt_view3, 
		R.id.txt_view4, 
		R.id.txt_view5, 
		R.id.txt_view6, 
		R.id.txt_view7, 
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tenses_quiz, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		
	    hookUI();
	    
	    // An empty grid means the quiz never started; otherwise the view was recreated and state
	    // is redrawn without picking a new task.
	    if (mGridItems.size() == 0) {
	    	start();
	    } else {

			if (mIsTaskCompleted) {
				checkAnswer(true, false); // Update UI
			} else {
				showTask(false);
			}
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		hookUI();
	}
	
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (null == mCurrentTask) {
				return;
			}
			
			// The tag is the grid index set in hookUI.
			int index = (Integer)v.getTag();
			int currentPos = getCurrentPosition();
			
			// Clicks after the answer is full are ignored.
			if (index < mGridItemsCount && currentPos < mCurrentTask.getTranslatedWordCount()) {
				String text = mGridItems.get(index);
				mUsedWords.add(text);

				boolean first = (currentPos == 0);
				boolean last = (currentPos == (mCurrentTask.getTranslatedWordCount() - 1));
				
				boolean completed = true;
				if(getParentActivity().mWordTTS) {
					// The first word flushes queued speech; only the last word uses the "word" id,
					// whose completion triggers scoring. If speak fails, completed stays true and
					// scoring happens now.
					completed = !getParentActivity().speak(text, first, (TensesQuizFragment.this), last? "word": "-");
				}
				
				// Regenerates the grid for the next word position.
				showTask(true);
				
				if (last) {
					showWordButtons(false);
				}
				if (completed) {
					// checkAnswer does nothing until the last word has been chosen.
					checkAnswer(false, true);
				}
			}
		}
		
	};
	
	TensesQuizActivity getParentActivity() {
		return (TensesQuizActivity)this.getActivity();
	}
	
	public void start() {
		// While loading, nothing starts; the activity calls start again for fragments with views
		// once loading ends.
		if (!getParentActivity().isLoadingTasks()) {
			mTasks = Loader.getLoadedTasks(null);
			resetRemainTasks();
			reset();
			nextTask();
		}
	}
	
	private void checkVisibility() {
		getView().findViewById(R.id.cnt_line1).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.cnt_line2).setVisibility(View.VISIBLE);
		if (getView().findViewById(R.id.cnt_line3) != null)
		getView().findViewById(R.id.cnt_line3).setVisibility(View.VISIBLE);
		if (getView().findViewById(R.id.cnt_line4) != null)
		getView().findViewById(R.id.cnt_line4).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_info_layout).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.btn_next_layout).setVisibility(View.GONE);

	}
	
	private void hookUI()
	{
		checkVisibility();
		
		for(int i = 0; s_IDsLabels.length != i; ++i) {
			View v = getView().findViewById(s_IDsLabels[i]);
			v.setTag(i);
			v.setOnClickListener(mOnClick);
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
				if (null != mCurrentTask) {
					// Pads with empty words so isFinished holds and the answer is scored; example:
					// one word chosen in a 4-word task leaves only that word after the join and
					// trim.
					while(mUsedWords.size() < mCurrentTask.getTranslatedWordCount()) {
						mUsedWords.add("");
					}
					checkAnswer(false, false);
				}
			}
		});
		
		getButtonNext().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextTask();
			}
		});
		
		getButtonNextSample().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextTask();
			}
		});
	}
	
	private boolean isFinished() {
		boolean finished = getCurrentPosition() == mCurrentTask.getTranslatedWordCount();
		return finished;
	}
	
	private void checkAnswer(boolean system, boolean tts)
	{
		// A task already checked is only redrawn (system), never scored again.
		if (isFinished() && (system || !mIsTaskCompleted)) { // Completed
			
			if(getParentActivity().mPhraseTTS && tts) {
				getParentActivity().speak(mCurrentTask.getTranslatedWithoutPunctuationMarks(), false, (TensesQuizFragment.this), "phrase");
			}
			
			getButtonUndo().setVisibility(View.INVISIBLE);

			// Compared case-insensitively with the translation without punctuation, after joining
			// the chosen words with single spaces.
			final boolean bRightAnswer = 
					getAnswerString().equalsIgnoreCase(mCurrentTask.getTranslatedWithoutPunctuationMarks());
			
			// Show answer
			if (bRightAnswer) 
			{
				getAnswerLabel().setText(mCurrentTask.getTranslated());
				getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
				if (!system) {
					UISounds.playGood();
					addCorrect();
					// A right answer advances on its own after one second; the Handler posts to
					// the UI thread that created it.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable(){
						public void run(){
							// Not once the screen is gone.
							if (getView() != null)
								nextTask();
						}
					}, 1000);
				}
			} 
			else 
			{
				// A wrong answer shows the learner's input in the wrong colour plus the correct
				// translation and its tense, and waits for Next.
				getButtonNext().setVisibility(View.VISIBLE);
				getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_wrong));
				this.showUserInput();
				getCorrectedAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_right));
				getCorrectedAnswerLabel().setText(mCurrentTask.getTranslated());
				getCorrectedAnswerLabel().setVisibility(View.VISIBLE);
				if(null != mCurrentTask) {
					getTenseLabel().setText(mCurrentTask.getTense(getActivity()));
					getTenseLabel().setVisibility(View.VISIBLE);
				}
				if (!system) {
					UISounds.playBad();
					addWrong();
				}
			}
			getButtonInfo().setImageResource(bRightAnswer? R.drawable.btn_ok: R.drawable.btn_error);

			// Hide word buttons
			showWordButtons(false);
			
			// Later calls with system set only redraw this task.
			mIsTaskCompleted = true;
			
			if (!system) {
				Statistics.getInstance().save(getActivity());
			}
		}
	}
	
	private void addCorrect() {
		Statistics.getInstance().addLearned(mCurrentTask);
	}

	private void addWrong() {
		Statistics.getInstance().addWrong(mCurrentTask);
	}
	
	private void reset()
	{
		getCorrectedAnswerLabel().setText("");
		findTask();
	}
	
	public void nextTask() 
	{
		getButtonUndo().setVisibility(View.INVISIBLE);
		getButtonNext().setVisibility(View.INVISIBLE);
		getAnswerLabel().setVisibility(View.GONE);
		showWordButtons(true);
		getButtonInfo().setImageResource(R.drawable.btn_help);
		getCorrectedAnswerLabel().setVisibility(View.GONE);
		getTenseLabel().setVisibility(View.GONE);
		getAnswerLabel().setTextColor(getResources().getColor(R.color.tenses_text_color_default));
		
		mIsTaskCompleted = false;
		// Emptying the list puts the position back to 0 before a task is picked and the grid
		// drawn.
		mUsedWords.clear();
		findTask();
		showTask(true);
	}
	
	public void undoLastWord()
	{
		if (getCurrentPosition() > 0) 
		{
			// Removing the last word moves the position back one, and showTask rebuilds the grid
			// for that position.
			mUsedWords.remove(getCurrentPosition()-1);
			showTask(true);
		}
	}
	
	private int getCurrentPosition()
	{
		return mUsedWords.size();
	}
	
	private String getAnswerString()
	{
		StringBuilder s = new StringBuilder();
		for(String str : mUsedWords) {
			s.append(str);
			s.append(" ");
		}
		// The trim drops the trailing space; an empty list gives "".
		return s.toString().trim();
	}
	
	TextView getTaskLabel() {
		return (TextView)getView().findViewById(R.id.text_task);
	}
	
	TextView getAnswerLabel() {
		return (TextView)getView().findViewById(R.id.text_answer);
	}
	
	TextView getCorrectedAnswerLabel() {
		return (TextView)getView().findViewById(R.id.text_right_answer);
	}
	
	TextView getTenseLabel() {
		return (TextView)getView().findViewById(R.id.text_tense);
	}
	
	ImageButton getButtonUndo() {
		return (ImageButton)getView().findViewById(R.id.btn_undo);
	}
	
	ImageButton getButtonNext() {
		return (ImageButton)getView().findViewById(R.id.btn_next);
	}
	
	ImageButton getButtonNextSample() {
		return (ImageButton)getView().findViewById(R.id.btn_next_sample);
	}
	
	ImageButton getButtonInfo() {
		return (ImageButton)getView().findViewById(R.id.btn_info);
	}
	
	private void showUserInput()
	{
		String answer = getAnswerString();
		getAnswerLabel().setText(answer);
		getAnswerLabel().setVisibility(answer.length() == 0? View.INVISIBLE: View.VISIBLE);
	}
	
	private void showTask(boolean orderChanged)
	{
		getTaskLabel().setText(mCurrentTask == null? "": mCurrentTask.getSource());
		showUserInput();
		// Undo is shown only while an answer is in progress and at least one word is chosen.
		getButtonUndo().setVisibility((mIsTaskCompleted || getAnswerString().length() == 0)? View.INVISIBLE: View.VISIBLE);
		
		if(!mIsTaskCompleted) {
			if (orderChanged) {
				Random rnd = new Random();
				mGridItems.clear();
				
				// Candidate words come from every group in mTasks, not only the remaining ones.
				Object[] allTasks = mTasks.values().toArray();
				
				int rndFailure = 0;
				while(mGridItems.size() != mGridItemsCount) {
					// An empty task map fills the grid with blank words.
					if (allTasks.length == 0) {
						mGridItems.add("");
						continue;
					}
					int indexOuter = rnd.nextInt(allTasks.length);
					List<Task> inner = (List<Task>)allTasks[indexOuter];
					int index = rnd.nextInt(inner.size());
					Task task = inner.get(index);
					String word = task.getTranslatedWord(getCurrentPosition(), true);
					// Duplicates are rejected until more than 50 draws in a row fail, then
					// accepted, so the loop ends when fewer than eight distinct words exist.
					if (rndFailure > 50 || !mGridItems.contains(word)) {
						mGridItems.add(word);
						rndFailure = 0;
					} else {
						++rndFailure;
					}
				}
				Collections.shuffle(mGridItems);
				
				String rightWord = mCurrentTask == null? "": mCurrentTask.getTranslatedWord(getCurrentPosition(), true);
				if (!mGridItems.contains(rightWord)) {
					// nextInt(size - 1) picks slot 0 to 6, so the right word replaces one of the
					// first seven slots when it is missing.
					mGridItems.set(rnd.nextInt(mGridItems.size()-1), rightWord);
				}
			}
			for(int i = 0; s_IDsLabels.length != i; ++i) {
				TextView view = (TextView)getView().findViewById(s_IDsLabels[i]);
				view.setText(mGridItems.get(i));
			}
		}
	}

	private void findTask()
	{
		List<Set<String>> tagsLibrary = Loader.getTags();
		
		int level;
		List<String> tagNames = new ArrayList<String>();
		List<Task> tasks = null;
		Random rnd = new Random();
		// Up to ten attempts: each builds a tag list level by level, with tense weights at level
		// 0, weights for the chosen tense at level 1, and no weights below.
		for(int i = 0; i < 10; ++i) {
			
			tagNames.clear();
			for(level = 0; level < tagsLibrary.size(); ++level) {
				String[] levelTags = tagsLibrary.get(level).toArray(new String[0]);

				Double[] weigths = null;
				if (0 == level) {
					weigths = Loader.getTensesWeights(levelTags);
				}
				if (1 == level) {
					weigths = Loader.getTenseTypeWeights(tagNames.get(0), levelTags);
				}
				
				String tag = Statistics.getInstance().getBest(levelTags, weigths);
				tagNames.add(tag);
			}

			// List keys compare element by element, so a freshly built tag list matches a stored
			// key.
			if(mTasksRemain.containsKey(tagNames)) {
				tasks = mTasksRemain.get(tagNames);
				break;
			}
		}

		if (null == tasks) {
			// Falls back to the first key in the map's iteration order.
			Iterator<List<String>> iter = mTasksRemain.keySet().iterator();
			if(iter.hasNext()) {
				tagNames = iter.next();
				tasks = mTasksRemain.get(tagNames);
			}
		}
		
		// Example: a group with 3 tasks left is refilled before one is picked, so picks draw from
		// a fuller list.
		if(null != tasks && tasks.size() <= 3) {
			resetRemainTasks();
			tasks = mTasksRemain.get(tagNames);
		}
		
		if (null != tasks) {
			int randomTaskIndex = rnd.nextInt(tasks.size());
			mCurrentTask = tasks.get(randomTaskIndex);
			// Removal avoids repeating a task until its group is refilled.
			tasks.remove(randomTaskIndex);
		}
	}
	
	void showWordButtons(boolean show) {
		for(int i = 0; s_IDsLabels.length != i; ++i) {
			getView().findViewById(s_IDsLabels[i]).setVisibility(show? View.VISIBLE: View.INVISIBLE);
		}
	}
	
	private void resetRemainTasks() {
		if(null != mTasks) {
			// The working map is created once and then refilled in place by Loader.
			if (null == mTasksRemain) {
				mTasksRemain = new HashMap<List<String>, List<Task>>();
			}
			Loader.getLoadedTasks(mTasksRemain);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Detaching and reattaching rebuilds the view with the layout for the new configuration.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.detach(this);
		ft.attach(this);
		ft.commit();
		
		if (!getParentActivity().isLoadingTasks()) {
			hookUI();
			showTask(false);
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// Only the last word's utterance triggers scoring; the callback can arrive off the UI
		// thread, so the check is posted to it.
		if (("word").equals(utteranceId)) {
        	getParentActivity().runOnUiThread(new Runnable() {
        		public void run() {
        			checkAnswer(false, true);
    			}
        	});
		}
	}
}
