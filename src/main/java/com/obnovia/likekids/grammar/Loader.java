package com.obnovia.likekids.grammar;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static cache of parsed tasks, words, weights and tag groups shared by all callers; loadTest
 * fills it and is synchronized.
 */
public class Loader  {

    private static final String WORDS_FILE = "words.txt";
    public static final String TAG_PERSON_FIRST = "First";
    public static final String TAG_PERSON_SECOND = "Second";
    public static final String TAG_PERSON_THIRD = "Third";
    public static final String TAG_NUMBER_SINGULAR = "Singular";
    public static final String TAG_NUMBER_PLURAL = "Plural";
    public static final String TAG_TYPE_STATEMENT = "Statement";
    public static final String TAG_TYPE_NEGATE = "Negate";
    public static final String TAG_TYPE_QUESTION = "Question";
    
    public static final int TAG_GROUPS_COUNT = 4;
    
    private static final String TAG_PREV_USER_LANG = "PrevUserLanguage";

    private static final String TENSE_FILE_EXT = ".bin";
    private static final int FLAG_TASK_HAS_TAGS = 1;

    private static Map<List<String>, List<Task>> mLoadedTasks = null;
    private static List<String> mWordsSource = null;
    private static List<String> mWordsTranslated = null;

    private static Map<String, Double> mWeights = null;
    private static List<Set<String>> mTags = null;
    
    private static int mLesson = -1;
    
    private static boolean mIsLoaded = false;
    

   /**
     * Load tenses and words to internal variables so we can use them further without parsing files.
     * Tenses are loaded from the tenses/... directory, words from tenses/words.txt and tenses/USER_LANG/words.txt.
     * Tasks are stored in a map keyed by tag lists (tense, type, number, person).
     * Only tense files whose weight matches the given lesson are loaded, unless lesson is Integer.MAX_VALUE (load all).
     * Also fills tag groups (tense, type, number and person) and tense weights.

     * @param assetManager AssetManager by wich we can access assets (tenses files)
     * @param targetLang language to learn
     * @param userLang user's language 
     * @return TRUE if success, otherwise FALSE. FALSE is returned only if tenses files are not found
     */
    public static synchronized boolean loadTest(Context context, AssetManager assetManager, String targetLang, String userLang, int lesson) {
        Log.v("LLK Grammar", String.format("Loader: starting loading tenses, lang is %s, user lang is %s", targetLang, userLang));
    	
        mIsLoaded = false;

        // Only the first two letters are kept, e.g. "eng" becomes "en"; this short form is what
        // gets stored below.
        if (userLang.length() > 2) {
            userLang = userLang.substring(0, 2);
        }

        String prevUserLang = context.getSharedPreferences(Defines.PREFS_GENERAL, Context.MODE_PRIVATE).getString(TAG_PREV_USER_LANG, "");

        /*
         * Clear loaded tasks if user lang changed so user can get new translations.
         */
        if (prevUserLang.length() > 0 && !prevUserLang.equals(userLang)) {
            mLoadedTasks = null;
        }

        // Tasks are filtered per lesson, so a different lesson forces a reparse.
        if (mLesson != lesson) {
        	mLoadedTasks = null;
        }

        // Stored before parsing, so isLoaded sees this language even if loading then fails;
        // mIsLoaded stays false in that case.
        context.getSharedPreferences(Defines.PREFS_GENERAL, Context.MODE_PRIVATE).edit().putString(TAG_PREV_USER_LANG, userLang).commit();


        /*
         * If tasks already loaded - do nothing
         */
        if (mLoadedTasks == null || mLoadedTasks.isEmpty()) {
            loadWords(assetManager, userLang, targetLang);

            if (mLoadedTasks == null) {
                mLoadedTasks = new HashMap<List<String>, List<Task>>();
            }
            mLoadedTasks.clear();

            if (mWeights == null) {
                mWeights = new HashMap<String, Double>();
            }
            mWeights.clear();

        } else {
            mIsLoaded = true;
            Log.v("LLK Grammar", "Loader: already loaded, skipping file parse");
            return true;
        }

        
        String[] filenames = getTenseFiles(assetManager, true);

        if (filenames == null) {
            Log.v("LLK Grammar", "Loader error: no tense files available");
            return false;
        }

        if(mTags == null) {
        	mTags = new ArrayList<Set<String>>();
        }

        mTags.clear();

        // Always exactly four groups: tense, type, number, person.
        while (mTags.size() < TAG_GROUPS_COUNT) {
        	mTags.add(new TreeSet<String>());
        }
        
        // List of tags to use as key in mLoadedTasks
        List<String> tags = new ArrayList<String>();
        // Create tags list appropriate size
        for (int i = 0; i < mTags.size(); i++) {
        	// This one list is reused as the lookup key for every phrase; each slot is overwritten
        	// before use.
        	tags.add(null);
        }
        
        // Loading tasks...
        List<List<String>> tagsList = new ArrayList<List<String>>();
        List<short[]> phrasesSource = new ArrayList<short[]>();
        List<short[]> phrasesTranslated = new ArrayList<short[]>();
        boolean all = Integer.MAX_VALUE == lesson;
        
        long start = System.currentTimeMillis();
        if (all) {
            Log.v("LLK Grammar", "Loader: loading all");
        } else {
            Log.v("LLK Grammar", String.format("Loader: loading lesson %d", lesson));
        }
        
        for (String filename : filenames) {
        	if (filename == null) {
        		continue;
        	}
        	
        	
			// A filename without a numeric part keeps the default weight 1.
			double[] weight = new double[]{1};
        	
        	String[] currentTags = filename2tags(filename, weight);
        	
                            
            if (null != currentTags) {
            	// weights start with 1
            	if (weight[0] < 1) {
            		weight[0] = 1;
            	}
            	// Check lesson
            	if (!(all 
            		|| (int)weight[0] == lesson * 2 + 1
            	    || (int)weight[0] == lesson * 2 + 2)) {
            		continue;
            	}            	            	
            	
            	for (int i = 0; i < currentTags.length; i++) {
            		mTags.get(i).add(currentTags[i]);
            	}
            	
            	// The key is tense and type joined without separator, e.g. "past" and "Question"
            	// give "pastQuestion"; the weight getters look up this same form.
            	mWeights.put(concat(currentTags), weight[0]);
            	
            	// Load word pairs 
            	// From base language
            	loadPhrases(assetManager, "tenses/" + userLang + "/" + getUnweightetFileName(filename), phrasesSource, null);
            	// From target language
            	loadPhrases(assetManager, "tenses/" + filename, phrasesTranslated, tagsList);       	
            	
            	if (phrasesSource.size() != phrasesTranslated.size()) {
            		System.out.print("sources count != translated count");
            	}
            	
            	// When the counts differ, phrases beyond the shorter list are dropped, and pairing
            	// is by index.
            	int minPhrasesCount = phrasesSource.size();
            	if (phrasesSource.size() > phrasesTranslated.size()) {
            		minPhrasesCount = phrasesTranslated.size();
            	}
            	// Create Task and add it to list
            	for (int i = 0; i < minPhrasesCount; i++) {
            		// check if phrase has number and person tags (a file may have none at all)
            		if (i >= tagsList.size() || tagsList.get(i).size() < TAG_GROUPS_COUNT - 2) {
            			continue;
            		};
            		tags.set(0, currentTags[0]); // tense
            		tags.set(1, currentTags[1]); // type

            		for (int j = 0; j < TAG_GROUPS_COUNT - 2; j++) {
            			tags.set(j + 2, tagsList.get(i).get(j));
            			mTags.get(j + 2).add(tagsList.get(i).get(j));
            		}

            		List<String> targetTags;

            		/*
            		 * If there is no such tags list in loaded tasks, create it. Otherwise use existing list as key in mLoadedTasks
            		 */
            		if (!mLoadedTasks.containsKey(tags)) { 
            			targetTags = new ArrayList<String>(tags);
            			mLoadedTasks.put(targetTags, new ArrayList<Task>());
            		} else {
            			// Every list holds at least one task, since one is added right after the
            			// list is created; tasks with equal tags share one list instance.
            			targetTags = mLoadedTasks.get(tags).get(0).getTags();
            		}

            		Task task = new Task(phrasesSource.get(i), phrasesTranslated.get(i), targetTags);
            		mLoadedTasks.get(tags).add(task);                    
            	}
            }
        }
        
        mIsLoaded = true;
        mLesson = lesson;
        long spent = System.currentTimeMillis() - start;
        Log.v("LLK Grammar", String.format("Loader: finished loading lessons, completed in %dms", (int)spent));

        return true;
    }

    private static String concat(String[] strings) {
    	StringBuilder bldr = new StringBuilder();
    	for (String string : strings) {
    		bldr.append(string);
    	}
    	return bldr.toString();
	}

	/**
     * Gets unweightet file name (in format weight_stuff.bin removes the weight part and the following underscore)
     */
    private static String getUnweightetFileName(String filename) {
    	// Names shorter than three characters are returned unchanged.
    	if (filename == null || filename.length() < 3) {
    		return filename;
    	}
    
    	// Find first non digit symbol (this way we will skip weight part)
    	int firstNonDigitChar = 0;
    	while (firstNonDigitChar < filename.length() 
    			&& Character.isDigit(filename.charAt(firstNonDigitChar))) {
    		++firstNonDigitChar;
    	}

    	// If there were no digits skip this step    	
    	if (firstNonDigitChar != 0 && filename.length() != firstNonDigitChar) {
    		// If next symbol isn't underscore, name isn't correct, so just return it. 
        	if (filename.charAt(firstNonDigitChar) != '_') {
        		return filename;        		
        	}
        	filename = filename.substring(firstNonDigitChar + 1);    		
    	}    	
    	
    	return filename;
	}

	/**
     * Gets all tenses files from tenses folder.
     * @param assetManager AssetManager, for example, derived from Activity.getAssets()
     * @param onlyNotEmpty Boolean, if True then empty tense files are skipped
     * @return In case of success array of strings, containing file names (like q_05.bin); rejected entries are null.
     *         In case of error (Such as cannot find tense folder in assets) return null.
     */
    public static String[] getTenseFiles(AssetManager assetManager, boolean onlyNotEmpty) {
        try {
            String[] names = assetManager.list("tenses");

            // Rejected names are set to null rather than removed, so callers must skip null
            // entries.
            for (int i = 0; i < names.length; ++i) {
                // clean too short filename 
                if (names[i].length() <= 2) {
                    names[i] = null;
                    continue;
                }
                // clean files with wrong extension
                if (!names[i].endsWith(TENSE_FILE_EXT)) {
                    names[i] = null;
                    continue;
                }
                // If requested - skip empty tense files
                if (onlyNotEmpty && isAssetEmpty(assetManager, "tenses/" + names[i])) {
                    names[i] = null;
                    continue;
                }
            }

            return names;
        } catch (IOException e) {
           e.printStackTrace();
        }
        return null;
    } // getTenseFiles

    public static boolean isTenseAvailable(AssetManager am, String filename) {
    	if (!filename.endsWith(TENSE_FILE_EXT)) {
    		// The extension is optional, e.g. "past_q" checks "tenses/past_q.bin".
    		filename += TENSE_FILE_EXT;
    	}
		return !isAssetEmpty(am, "tenses/" + filename);
	}

	/**
     * Gets tags composed from tense filenames (each filename gives tense and type)
     * @param assetManager AssetManager (from Activity.getAssets()) with access to files
     * @param onlyNotEmpty Boolean, if True then empty tense files are skipped
     * @return List of Sets of strings. Index 0 - contains tense tags, index 1 - type tags. Null if tense files are not found.
     */
    public static List<Set<String>> getFilenamesTags(AssetManager assetManager, boolean onlyNotEmpty) {
    	String[] filenames = getTenseFiles(assetManager, onlyNotEmpty);

    	if(null == filenames) {
    		return null;
    	}

		List<Set<String>> tags = new ArrayList<Set<String>>();

		for (String filename : filenames) {	    		
    		// Null entries from getTenseFiles give null tags and are skipped by the loop
    		// condition.
    		String[] tagPart = filename2tags(filename, null);
    		
    		// Just ignore filenames without tags
    		for(int i = 0; null != tagPart && i < tagPart.length; ++i) {
    			if (i >= tags.size()) {
    				tags.add(new TreeSet<String>());
    			}
    			tags.get(i).add(tagPart[i]); 
    		} // tagPart (parsed tags) loop     		
    	} // filenames loop

		return tags;
    }

    
    /**
     * Returns TRUE if asset is empty (i.e. length less or equal to 3) or can't be opened and false otherwise
     */
	private static boolean isAssetEmpty(AssetManager assetManager, String assetName) {
        try {
            InputStream istr = assetManager.open(assetName);
            // The size is taken from available(); three bytes or fewer count as empty.
            int bytesToRead = istr.available();
            istr.close();

            return bytesToRead <= 3; 
        } catch (IOException e) {
            e.printStackTrace();
        }   

        // An asset that cannot be opened counts as empty.
        return true;
    }

	/**
	 * Clear all loaded tenses and associated statistics. Call this method only when you really should do it.
	 */
    public static void reset() {
        // mLesson and mIsLoaded are left as they are; the next loadTest sees the empty map and
        // reparses.
        mLoadedTasks.clear();
        Statistics.getInstance().reset(null);
    }

    
    public static boolean isLoaded(Context context, String userLang, int lesson) {
        boolean isLoaded = false;
    	
        if (mIsLoaded) {
            String prevUserLang = context.getSharedPreferences(Defines.PREFS_GENERAL, Context.MODE_PRIVATE).getString(TAG_PREV_USER_LANG, "");

            // Compares with the two-letter form loadTest stores, so userLang must already be in
            // that form to match.
            if (prevUserLang.equals(userLang) && lesson == mLesson) {
                isLoaded = true;
            }
        }

        return isLoaded;
    }

    public static Map<List<String>, List<Task>> getLoadedTasks(Map<List<String>, List<Task>> tasks) {
        if(tasks == null) {
            // With null the live internal map is returned, not a copy.
            tasks = mLoadedTasks;
        } else {
        	tasks.clear(); // Clear target map so we don't add things to it instead of overwriting
            if (null != mLoadedTasks) {
                Iterator<Map.Entry<List<String>, List<Task>>> it = mLoadedTasks.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<List<String>, List<Task>> pair = it.next();
                    List<String> newKey = new ArrayList<String>();
                    // Keys and task lists are copied, but the Task objects are shared with the
                    // cache.
                    newKey.addAll(pair.getKey());                    
                    List<Task> newValue = new ArrayList<Task>();
                    newValue.addAll(pair.getValue());                    
                    tasks.put(newKey, newValue);
                } // while()
            } // if(null != mLoadedTasks)
        }

        return tasks;
    }

    private static List<String> loadFromFile(AssetManager am, List<String> where, String filename) {
        try {
            InputStream is = am.open(filename );
            // Each line, trimmed, becomes one entry; if the file cannot be opened the list is left
            // as it was.
            BufferedReader reader = new BufferedReader(new UnicodeReader(is, null));
            where.clear();

            String line;
            while ((line = reader.readLine()) != null) {
                where.add(line.trim());
            }

            reader.close();
            return where;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return where;
    }


    private static String getNumber(char value) {
        // Null for any other character; loadPhrases stops reading the file on null.
        String retVal = null;

        switch (value) {
            case 'S':
                retVal = TAG_NUMBER_SINGULAR;
                break;
            case 'P':
                retVal = TAG_NUMBER_PLURAL;
                break;
            default:
        }

        return retVal;
    }

    private static String getPerson(char value) {
        String retVal = null;

        switch(value) {
            case '1':
                retVal = TAG_PERSON_FIRST;
                break;
            case '2':
                retVal = TAG_PERSON_SECOND;
                break;
            case '3':
                retVal = TAG_PERSON_THIRD;
                break;
            default:
        }

        return retVal;
    }

    private static boolean isWeightTag(String str) {
    	// An empty token counts as a weight tag; parseDouble then fails and the token is ignored.
    	boolean ret = true;

    	for (int i = 0; i < str.length(); i++) {
    		if (!Character.isDigit(str.charAt(i))) {
    			ret = false;
    			break;
    		}
    	}

    	return ret;
    }

    /**
     * Extracts tags from filename, removing ".bin" extension
     * @param filename Filename to parse (parts separated by underscores)
     * @param outWeight if not null, receives the numeric weight part of the filename
     * @return Array of parsed tags (tense, type) or Null if filename is empty
     */
    public static String[] filename2tags(String filename, double[] outWeight) {
    	if (null == filename || filename.length() == 0) {
    		return null;
    	}

    	String tense = null;
    	String type = null;

		// The ".bin" text is removed wherever it occurs. For "05_past_q.bin" the parts are "05",
		// "past" and "q": weight 5, tense "past", type Question.
		String[] parts = filename.replace(TENSE_FILE_EXT, "").split("_");

		// Going from left to right over filename parts... 
	    for (String token : parts) {
	    	if (token.equals("q")) { // question
	    		type = TAG_TYPE_QUESTION;
	    	} else if (token.equals("n")) { // negation
	    		type = TAG_TYPE_NEGATE;
        	} else if (isWeightTag(token)) {
	    		try {
					double weight = Double.parseDouble(token);
					if (null != outWeight) {
						outWeight[0] = weight;
					}
	            } catch (NumberFormatException e) { 
	            } 
	    	} else {
	    		// When several non-keyword tokens occur, the last one becomes the tense.
	    		tense = token;
	    	}
		}

	    if (null == type) {
	    	type = TAG_TYPE_STATEMENT;
	    }
	    
	    // The tense is null when every token is a keyword or digits.
	    return new String[] { tense, type };
    }
    
    
    
    /**
     * Get lesson weights from tenses (statement form of each tense; 1.0 if unknown)
     * @param tenses array of tenses (tags)
     * @return Weights for each tense or NULL if weights are not available
     */
    public static Double[] getTensesWeights(String[] tenses) {
    	if (mWeights == null) {
    		return null;
    	}

    	List<Double> ret = new ArrayList<Double>();
    	for (String tense : tenses) {
    		double weight = 1.0;
	    	// Only the statement form of each tense gives its weight.
	    	String temp = tense + TAG_TYPE_STATEMENT;
    		if (mWeights.containsKey(temp)) {    			
    			weight = mWeights.get(temp);
    		}

    		ret.add(weight);
    	}
    	
    	return ret.toArray(new Double[0]);
    }
    
    /**
     * Get lesson weights for the given tense and tense types (1.0 if unknown)
     * @param tense a tense
     * @param toCalcWeights array of tense types
     * @return Weights for each type of tense or NULL if weights are not available
     */
    static Double[] getTenseTypeWeights(String tense, String[] toCalcWeights) {
    	if (mWeights == null) {
    		return null;
    	}

    	List<Double> ret = new ArrayList<Double>();
    	for (String type : toCalcWeights) {
    		double weight = 1.0;
	    	// Same key shape as in loadTest, tense then type, e.g. "pastNegate".
	    	String temp = tense + type;
    		if (mWeights.containsKey(temp)) {
    			weight = mWeights.get(temp);
    		}

    		ret.add(weight);
    	}
    	
    	return ret.toArray(new Double[0]);    	    		    	
    }
    
    /**
     * Gets List of Sets (each set tags of corresponding type). Simply a wrapper for mTags field.
     * @return List of sets of tags, index is corresponding set type (0 - tense, 1 - type, 2 - number, 3 - person)
     */
    public static List<Set<String>> getTags() {
    	return mTags;
    }
    
        
    public static String[] getAvailableLanguages(AssetManager assetManager) {
        List<String> languages = new ArrayList<String>();

        try {
            String[] files = assetManager.list("tenses");
            for(int i = 0; i < files.length; ++i) {
                // Two-character entries are taken as language folders, e.g. "de".
                if(files[i].length() == 2) {
                    languages.add(files[i]);
                }
            }
        } catch (IOException e) {
           e.printStackTrace();
        }

        String[] ret = new String[languages.size()];
        return languages.toArray(ret);
    }

    public static boolean hasTheory(AssetManager am, String lang) {
        String[] files;
        try {
           	files = am.list("tenses/" + lang);
            for(int i = 0; i < files.length; ++i) {
                if(files[i].startsWith("gr") && files[i].endsWith(".html")) {
                    return true;
                }
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
    	return false;
    }
    
    public static String theoryFileName(int lesson) {
        // Lesson 3 gives "gr3.html".
        return "gr" + String.format("%d", lesson) + ".html";
    }

    public static String theoryFullFileName(String lang, int lesson) {
    	return "/tenses/" + lang + "/" + theoryFileName(lesson);
    }
    
    /**
     * Checks whether theory file for given language and lesson exists.
     * @param assetManager Assetmanager to retrieve tenses directory entries
     * @param lang Language to check for theory for
     * @return Whether lesson theory is available
     */
	public static boolean isLessonTheoryAvailable(AssetManager assetManager, String lang, int lesson) {
		String file = theoryFileName(lesson);
		try {
			String[] files = assetManager.list("tenses/" + lang);
			// An empty folder listing means no theory.
			if (files.length != 0) {
				return Arrays.asList(files).contains(file);
			}
		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * Checks whether theory files for given language and lessons exist.
	 * @param assetManager Assetmanager to retrieve tenses directory entries
	 * @param lang Language to check for theory for
	 * @return list of flags
	 */
	public static List<Boolean> isLessonTheoryAvailable(AssetManager assetManager, String lang, List<Integer> lessons) {
		List<Boolean> availability = new ArrayList<Boolean>();
		for(int i = 0; i < lessons.size(); i++) {
			// Preset to false, so on an empty folder or an IOException the result still has one
			// flag per lesson; Lessons reads it by position.
			availability.add(false);
		}
		try {
			String[] files = assetManager.list("tenses/" + lang);
			if (files.length != 0) {
				for(int i = 0; i < lessons.size(); i++) {
					String file = theoryFileName(lessons.get(i));
					boolean available = Arrays.asList(files).contains(file);
					availability.set(i, available);
				}
			}
		} catch (IOException e) {
		}

		return availability;
	}

    
    /**
     * Gets target language id (like "de", "fr", "it" and etc.) from the package name. 
     */
    public static String getTargetLanguage(Context context) {
    	context = context.getApplicationContext();
    	
    	String packageName = context.getPackageName();
    	// Strip edition markers so free and full packages map to the same language
    	packageName = packageName.replace("free", "");
    	packageName = packageName.replace("full", "");
    	String toLearnLang = packageName.substring(packageName.lastIndexOf(".") + 1);    	
    	if (toLearnLang.equals("la")) {
    		toLearnLang = "es";
    	}
		return toLearnLang;
	}

	/**
	 * Gets default user language id (like "en", "de", "fr" and etc) by checking default locale of the device.
	 */
	public static String getDefaultUserLanguage() {
		String userl = Locale.getDefault().getLanguage();
        // Keeps the first two characters, as loadTest does, so a three-letter code like "fil" gives "fi".
        return userl.substring(0, 2);
	}

	/**
	 * Load word pairs from corresponding files to corresponding fields 
	 * @param assetManager assetManager to access source and translated words files
	 * @param sourceLanguage user's language
	 * @param targetLanguage a foreign language user studies
	 */
    private static void loadWords(AssetManager assetManager, String sourceLanguage, String targetLanguage) {
    	if (null == mWordsSource) {
    		mWordsSource = new ArrayList<String>();
    	}
    	
    	mWordsSource.clear();
    	
    	if (null == mWordsTranslated) {
    		mWordsTranslated = new ArrayList<String>();
    	}
    	
    	mWordsTranslated.clear();
    	
    	loadFromFile(assetManager, mWordsSource, "tenses/" + sourceLanguage + "/" + WORDS_FILE);
    	loadFromFile(assetManager, mWordsTranslated, "tenses/" + WORDS_FILE);    	   	
    }

    /**
     * Returns words in base(source) language
     */
    public static List<String> getSourceWords() {
    	return mWordsSource;
    }

    /**
     * Returns words in language user learns
     */
    public static List<String> getTranslatedWords() {
    	return mWordsTranslated;
    }
    
	private static short readLittleEndianInt16(DataInput input) throws IOException {
		char tmp = input.readChar();
		// readChar reads two bytes high byte first; swapping them gives little-endian, e.g. bytes
		// 05 00 read as 0x0500 and return 5.
		return (short) (((tmp & 0xff) << 8) | ((tmp & 0xff00) >> 8));
	}
	/**
	 * Loads tags and word IDs from file 
	 */
    private static void loadPhrases(AssetManager assets, String filename, List<short[]> phrases, List<List<String>> tags) {
        try {
        	if (tags != null) {
        		tags.clear();
        	}
        	phrases.clear();
        	
            InputStream istr = assets.open(filename);
        	DataInputStream dataStream = new DataInputStream(istr);        	
        	
        	/*
	data (uint16 values are little-endian):
		uint16 numberOfTasks
		uint16 options:
			bit 0 - has tags
		foreach task in tasks:
			if has tags:
				char number, // SINGULAR = 'S', PLURAL = 'P'
				char person, // FIRST = '1', SECOND = '2', THIRD = '3'
			uint16 wordCount,
			uint16[] wordId
        	 */

			int tasksCount = readLittleEndianInt16(dataStream);
			int options = readLittleEndianInt16(dataStream);
			boolean hasTags = (options & FLAG_TASK_HAS_TAGS) == FLAG_TASK_HAS_TAGS;

			int i = 0;
			for ( ; i < tasksCount; ++i) {
				if (hasTags) {
					// Tag bytes are consumed even when tags is null to keep the stream position
					// right.
					char number = (char) dataStream.readByte();
					char person = (char) dataStream.readByte();

					if(tags != null) {
						String stringNumber = getNumber(number);
						String stringPerson = getPerson(person);

						if(stringNumber == null || stringPerson == null) {
							Log.v("LLK Grammar", "invalid tags in file " + filename);
							// An unknown tag ends the whole file; phrases read up to that point
							// are kept.
							break;
						}
						tags.add(new ArrayList<String>());
						// Tags and phrases both get one entry per task, so index i matches in both
						// lists.
						tags.get(i).add(stringNumber);
						tags.get(i).add(stringPerson);
					}
				}
	            try {
					int wordsCount = readLittleEndianInt16(dataStream);
					phrases.add(new short[wordsCount]);
					
					for(int j = 0 ;j < wordsCount; ++j) {
						short wordId = readLittleEndianInt16(dataStream);
						if (wordId < 0) {
								// Ids above 32767 come out negative and are clamped to 0.
								wordId = 0;
						}
						phrases.get(i)[j] = wordId;
					}
	            } catch (EOFException e) {
	            	// A truncated file stops the reading; its last phrase stays in the list with
	            	// any unread ids left as 0.
	            	e.printStackTrace();
	            	break;
	            }
			}

        	dataStream.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
}
