/*
 * Hosts a tenses exercise as up to three swipeable pages (theory, examples, practice) and owns the
 * text-to-speech engine that its fragments use through speak and the mWordTTS/mPhraseTTS switches.
 * onCreate reads the lesson, languages, theme and TTS switches from the launching intent, builds
 * the pager adapter and calls loadTasks. loadTasks either starts a background LoadTask or, once
 * Loader reports the lesson loaded, loads statistics and starts the fragments that already have
 * views. The TTS engine is created in onResume and torn down in onPause, where statistics are also
 * saved. onInit clears both TTS switches when the engine cannot be used.
 */
package com.obnovia.likekids.grammar;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class TensesQuizActivity extends FragmentActivity implements TextToSpeech.OnInitListener {
    FragmentPagerAdapter mAdapter = null;
    ViewPager mPager = null;
    ViewPager mIndicator = null;
    
    public static final String EXTRA_TAG_LESSON_NO = "lesson";
    public static final String EXTRA_TAG_USER_LANG = "userLanguage"; // Native user language
    public static final String EXTRA_TAG_TARGET_LANG = "targetLanguage"; // Language to learn
    public static final String EXTRA_TAG_THEME = "theme";
    
    public static final String EXTRA_TAG_WORD_TTS = "tts_word";
    public static final String EXTRA_TAG_PHRASE_TTS = "tts_phrase";
    
    /**
     * Both switches start off and are replaced by the intent extras in onCreate; onInit turns them
     * off again if the engine fails.
     */
    boolean mWordTTS = false;	// Read word using TTS 
	boolean mPhraseTTS = false;	// Read phrase using TTS

    private int mLesson;
    private String mUserLanguage;
    private String mTargetLanguage;

    /**
     * Titles are in page order; getPageTitle shifts the index by one when the theory page is
     * hidden.
     */
    private static final int[] s_Tabs = { 
    	R.string.tabTheory, 
    	R.string.tabExamples, 
    	R.string.tabPractice 
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.tenses);

        Intent intent = getIntent();
        mTargetLanguage = intent.getStringExtra(EXTRA_TAG_TARGET_LANG);
        // An empty target language means Loader.getTargetLanguage is asked later, in onInit and in
        // the load task.
        if (null == mTargetLanguage) {
        	mTargetLanguage = "";
        }
        mUserLanguage = intent.getStringExtra(EXTRA_TAG_USER_LANG);
        if (null == mUserLanguage) {
        	mUserLanguage = Loader.getDefaultUserLanguage();
        } 
        // Check the language name
        String[] languages = Loader.getAvailableLanguages(this.getAssets());
        // Falls back to the first language found in the assets, which relies on at least one being
        // available.
        if (!Arrays.asList(languages).contains(mUserLanguage)) {
        	mUserLanguage = languages[0];
        }
        // Integer.MAX_VALUE marks a missing lesson extra, meaning all lessons: then only the
        // practice page is shown.
        mLesson = intent.getIntExtra(EXTRA_TAG_LESSON_NO, Integer.MAX_VALUE);
        boolean bAllLessons = (Integer.MAX_VALUE == mLesson);
        
        // Example: lesson 3 with theory in the user language gives 3 pages, lesson 3 without
        // theory gives 2, and no lesson gives 1.
        mAdapter = new FragmentAdapter(this.getSupportFragmentManager(), 
        		!bAllLessons && Loader.hasTheory(this.getAssets(), mUserLanguage),
        		bAllLessons ? false : true);
        
        mWordTTS = intent.getBooleanExtra(EXTRA_TAG_WORD_TTS, mWordTTS);
        mPhraseTTS = intent.getBooleanExtra(EXTRA_TAG_PHRASE_TTS, mPhraseTTS);
        
        String theme = intent.getStringExtra(EXTRA_TAG_THEME);
        if(null != theme && theme.length() != 0) {
        	setTitle(getTitle() + " " + theme);
        }
        
        // hookUI must run first so the pager has its adapter; fragments without views at this
        // point start themselves in onActivityCreated.
        hookUI();
        loadTasks();
    }
    
    private void hookUI() {
        View v = findViewById(R.id.pager);
        if(null != v) {
        	mPager = (ViewPager)v;
        	mPager.setAdapter(mAdapter);
        }
        v = findViewById(R.id.pager_tab_strip);
        // The tab strip is pointless with the practice page alone.
        if(null != v && 1 == mAdapter.getCount()) {
        	v.setVisibility(View.GONE);
        }
    }
    
    class FragmentAdapter extends FragmentPagerAdapter {
        
    	private boolean showTheory;
		private boolean showExamples;
		
		public FragmentAdapter(FragmentManager fm, boolean theory, boolean examples) {
            super(fm);
            showTheory = theory;
            showExamples = examples;
        }

        @Override
        public int getCount() {
            return 1 + (showTheory? 1:0) + (showExamples? 1:0);
        }

        @Override
        public Fragment getItem(int position) {
        	// Position 0 is theory if shown, else examples if shown; position 1 is examples when
        	// both are shown; every other position is the quiz. Example: theory off, examples on
        	// gives 0 examples, 1 quiz.
        	return (showTheory && 0 == position)?   new TensesTheoryFragment(): 
        		   (!showTheory && showExamples && 0 == position)? new TensesExampleFragment():
        		   (showTheory && showExamples && 1 == position)? new TensesExampleFragment(): new TensesQuizFragment();
        }
        
        @Override
    	public CharSequence getPageTitle(int position) {
			// Example: with theory hidden, position 0 maps to index 1, the Examples title; indexes
			// past the array give an empty title.
			int tabIndex = position + (showTheory? 0:1);
			return (s_Tabs.length <= tabIndex)? "": getResources().getString(s_Tabs[tabIndex]);
    	}
    }
    
    void initTTS() {
		// Creates the engine only when no engine exists and at least one speech option is on;
		// onInit is called back later.
		if (null == tts && (mWordTTS || mPhraseTTS)) {
			tts = new TextToSpeech(this, this); // Initialize TTS with Default
		}
    }
    
    void shutdownTTS() {
    	if (null != tts) {
			tts.stop();
			tts.shutdown();
			// Clearing the field makes speak return false and lets initTTS create a new engine on
			// the next resume.
			tts = null;
		}
    }

	@Override
	protected void onResume() {
		super.onResume();

		initTTS();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		shutdownTTS();
		
		// Statistics are saved only once the lesson data is loaded.
		if (isLoaded()) {
			Statistics.getInstance().save(this, mTargetLanguage);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (null != mLoadTask) {
    		// Detaching the activity makes onPostExecute skip its work after the activity is
    		// destroyed.
    		mLoadTask.mActivity = null;
    	}
	}

	// TTS
	TextToSpeech tts = null;
	
    @Override
	public void onInit(int status) {
		boolean hasError = true;
		if (status == TextToSpeech.SUCCESS) {
				// Uses the same target-language fallback as the load task, so speech and data use
				// the same language.
				String langId = mTargetLanguage.length() == 0? Loader.getTargetLanguage(this): mTargetLanguage;
				Locale loc = getLocale(langId);
				
				int result = tts.setLanguage(loc);

				if (result == TextToSpeech.LANG_MISSING_DATA
						|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Log.e("LLK Grammar", "TTS: This Language is not supported");
					shutdownTTS();
				} else {
					hasError = false;
				}

		} else {
			Log.e("LLK Grammar", "TTS Initilization Failed!");
			shutdownTTS();
		}
		
	    // With both switches off, the quiz fragment stops requesting speech and scores answers
	    // right after the click.
	    if (hasError) {
	    	mPhraseTTS = false;
			mWordTTS = false;
		}
	}
    
    public boolean isLoadingTasks() {
    	// Non-null from task start until onPostExecute runs; quiz fragments refuse to start while
    	// it is set.
    	return null != mLoadTask;
    }
    
    public boolean isLoaded() {
    	return Loader.isLoaded(this, mUserLanguage, mLesson);
    }
    
    public int getLesson() {
    	return mLesson;
    }
    
    public String getUserLanguage() {
    	return mUserLanguage;
    }
    
    private void showLoadProgress(boolean show) {
    	View v = findViewById(R.id.progress);
        if (null != v) {
        	v.setVisibility(show? View.VISIBLE: View.INVISIBLE);
        }
    	v = findViewById(R.id.main_layout_tenses);
        if (null != v) {
        	v.setVisibility(show? View.INVISIBLE: View.VISIBLE);
        }
    }
    
    private class LoadTask extends AsyncTask<Void, Integer, Boolean> {

    	TensesQuizActivity mActivity;
    	
    	LoadTask(TensesQuizActivity assigned) {
			mActivity = assigned;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread; the returned flag decides between starting the fragments and
			// closing the activity.
			return Loader.loadTest(TensesQuizActivity.this, 
					TensesQuizActivity.this.getAssets(), 
					mTargetLanguage.length() == 0? Loader.getTargetLanguage(TensesQuizActivity.this): mTargetLanguage, 
					mUserLanguage, 
					mLesson);
		}
		
		protected void onPostExecute(Boolean result) {
        	if (null != mActivity) {
				// Cleared before loadTasks so isLoadingTasks returns false and
				// TensesQuizFragment.start proceeds.
				mLoadTask = null;
				if (result) {
					loadTasks();
				} else {
					TensesQuizActivity.this.finish();
				}
        	}
		}
		
    };
    private LoadTask mLoadTask;
    
    private void loadTasks() {
    	
    	boolean isLoaded = isLoaded();
    	showLoadProgress(!isLoaded);
    	if (!isLoaded) {
    		// Prevents a second concurrent load if loadTasks is called again while loading.
    		if (null == mLoadTask) {
    			mLoadTask = new LoadTask(this);
    			mLoadTask.execute();
    		}
    	} else {
    		// Statistics must be loaded before fragments start, because task selection asks
    		// Statistics for the best tags.
    		Statistics.getInstance().load(this, mTargetLanguage); // Load user statistics
    		for (int i = 0; i < mAdapter.getCount(); ++i) {
    			Fragment iFrag = getFragment(i);
    			TensesQuizFragment frag = ((iFrag instanceof TensesQuizFragment)? (TensesQuizFragment)iFrag: null);
    			// Only fragments whose views exist can be started; the others start when their
    			// views are created.
    			if (null != frag && null != frag.getView()) {
    				frag.start();
    			}
    			
    			TensesExampleFragment exampleFrag = ((iFrag instanceof TensesExampleFragment)? (TensesExampleFragment)iFrag: null);
    			if (null != exampleFrag && null != exampleFrag.getView()) {
    				exampleFrag.init();
    			}
    		}
    	}
    	
    }
    
	public Fragment getFragment(int pos) {
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>,
        // so this finds the fragment created for a page.
        String tag = "android:switcher:" + R.id.pager + ":" + pos;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Returns true only when the engine accepts the text; flush drops queued speech, otherwise the
	 * text is queued. The listener is set on the shared engine, and the utterance id is passed so
	 * completion callbacks can tell utterances apart.
	 */
	public boolean speak(String text, boolean flush, 
			final TextToSpeech.OnUtteranceCompletedListener listener, final String utteranceID) {
		boolean result = false;
		if(null != tts) {
			if (null != listener) {
				tts.setOnUtteranceCompletedListener(listener);
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
			result = (TextToSpeech.SUCCESS == tts.speak(text, 
					flush? TextToSpeech.QUEUE_FLUSH: TextToSpeech.QUEUE_ADD, params));
		}
		return result;
	}
	
    static Locale getLocale(String lang) {
		// Maps the app's jp, cn, gr and dk codes to Java locales; any other code is used directly
		// as the language.
		Locale loc = lang.equals("jp")?
				Locale.JAPANESE:lang.equals("cn")?
						Locale.CHINESE:lang.equals("gr")?
								new Locale("el"): lang.equals("dk")? new Locale("da"): new Locale(lang);
		return loc;
	}
}
