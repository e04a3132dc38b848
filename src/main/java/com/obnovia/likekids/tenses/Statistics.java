/*
 * Keeps per-tag answer counts and per-tense progress percentages in one shared instance. Both are
 * persisted to the tenses preferences file under keys formed from the tag plus learned, wrong or
 * progress. Counts are keyed by tag name, so tenses, types, numbers and persons share one
 * namespace; progress covers only the tense names from asset filenames, filled by loadProgress.
 * addLearned and addWrong bump the counts of every tag on a task and refresh progress for tenses
 * already present. getBest uses the counts to pick a tag at random, favouring tags that were often
 * answered wrongly.
 */
package com.obnovia.likekids.tenses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Statistics {

    private static final String KEY_WRONG = "wrong";
    private static final String KEY_LEARNED = "learned";
    private static final String KEY_TENSES = "tenses";
    /**
     * While total answers are at or below this value, getProgress reports 0.
     */
    public static final int MIN_PROGRESS = 10;
    public class StatisticsItem {
        public int timeStringCode;
        public int mLearned;
        public int mWrong;
        public int getTotal() { return mLearned + mWrong; }

        public StatisticsItem() {
            mLearned = 0;
            mWrong = 0;
        }
        public StatisticsItem(int nStringCode) {
            timeStringCode = nStringCode;
        }

        public int getLearned() { return mLearned; }
        public void setLearned(int value) { mLearned = value; }
        public void addLearned() { ++mLearned; }
        public void removeLearned() {
            if (mLearned > 0)
                --mLearned;
        }

        public int getWrong() { return mWrong; }
        public void setWrong(int value) { mWrong = value; }
        public void addWrong() { ++mWrong;}
        public void removeWrong() {
            if (mWrong > 0)
                --mWrong;
        }



        /**
         * Returns 0 while the total is at most MIN_PROGRESS and the learned share in whole percent
         * after that; with more than 10 answers and none learned it returns 1, which keeps 0
         * meaning too few answers. 9 learned and 3 wrong give 100*9/12 = 75, 5 and 5 give 0, and 0
         * and 11 give 1.
         */
        public int getProgress() {
            return 0 >= getTotal() - MIN_PROGRESS ?
                    0 :
                    mLearned != 0 ?
                            100 * (mLearned) / getTotal() :
                            1;
        }
    }

    private Map<String, StatisticsItem> mStatistics;
    private Map<String, Integer> mProgress; // value == percents
    private static volatile Statistics mInstance;

    /**
     * The volatile field lets the unsynchronized first read see a fully built instance, and the
     * second check under the lock stops two threads from each creating one.
     */
    public static Statistics getInstance() {
        Statistics localInstance = mInstance;
        if(localInstance == null) {
            synchronized (Statistics.class) {
                localInstance = mInstance;
                if(localInstance == null) {
                    mInstance = localInstance = new Statistics();
                }
            }
        }
        return localInstance;
    }

    private Statistics() {
        mStatistics = new LinkedHashMap<String, Statistics.StatisticsItem>();
        mProgress = new LinkedHashMap<String, Integer>();
    }

    /**
     * Writes tag+learned and tag+wrong for each counted tag and commits synchronously, then stores
     * progress in a separate commit.
     */
    public void save(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(KEY_TENSES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        Set<String> keys = mStatistics.keySet();
        for (String tense : keys) {
            ed.putInt(tense + KEY_LEARNED, mStatistics.get(tense).mLearned);
            ed.putInt(tense + KEY_WRONG, mStatistics.get(tense).mWrong);
        }
        ed.commit();
        saveProgress(context);
    }

    public void load(Context context) {
        SharedPreferences sp =
                context.getSharedPreferences(KEY_TENSES, Context.MODE_PRIVATE);
        // When nothing is counted yet, adds a zero item for every tag in all four Loader sets; if
        // Loader has no tags yet, it returns without reading anything.
        if (mStatistics.isEmpty()) {
            List<Set<String>> tags = Loader.getTags();
            if (tags == null) {
                return;
            }
            for (Set<String> types : tags) {
                for (String type : types) {
                    mStatistics.put(type, new StatisticsItem());
                }
            }
        }
        // Stored values overwrite the counts, and a tag missing from preferences goes back to 0.
        Set<String> keys = mStatistics.keySet();
        for (String tense : keys) {
            int learned = 0;
            int wrong = 0;
            learned = sp.getInt(tense + KEY_LEARNED, learned);
            wrong = sp.getInt(tense + KEY_WRONG, wrong);
            mStatistics.get(tense).mLearned = learned;
            mStatistics.get(tense).mWrong = wrong;
        }
    }

    /**
     * Refills progress only for tense names found in the asset filenames, with 0 as the default.
     * These keys decide which tags RecalcProgress updates and which ones getBest checks.
     */
    public void loadProgress(Context context) {
        mProgress.clear();
        List<Set<String>> tags = Loader.getFilenamesTags(context.getAssets());
        if (tags != null) {
            SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, Context.MODE_PRIVATE);
            for (String tense : tags.get(0)) {
                int prog = 0;
                prog = sp.getInt(tense + KEY_PROGRESS, prog);
                mProgress.put(tense, prog);
            }
        }
    }

    private void saveProgress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        Iterator<Map.Entry<String, Integer>> it = mProgress.entrySet().iterator();
        Map.Entry<String, Integer> pair;
        while (it.hasNext()) {
            pair = it.next();
            ed.putInt(pair.getKey() + KEY_PROGRESS, pair.getValue());
        }
        ed.commit();
    }

    /**
     * Replaces every count with a fresh zero item for each tag Loader knows, and keeps the
     * progress keys while setting their values to 0. Preferences are written only when a context
     * is given.
     */
    public void reset(Context context) {
        List<Set<String>> tags = Loader.getTags();
        for (int i = 0; i < tags.size(); ++i)
        {
            for (String type : tags.get(i)) {
                mStatistics.put(type, new StatisticsItem());
            }
        }

        Iterator<Map.Entry<String, Integer>> it = mProgress.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pair = it.next();
            pair.setValue(0);
        }

        if (context != null) {
            save(context);
        }
    }

    public StatisticsItem[] getStatistics() {
        return mStatistics.values().toArray(new StatisticsItem[0]);
    }

    public Map<String, Integer> getProgress() { return mProgress; }

    private static final String KEY_PROGRESS = "progress";
    /**
     * Picks one of aTags at random with weight (wrong+1)/(learned+1): 3 learned and 1 wrong give
     * 0.5, and 0 learned and 2 wrong give 3. Every tag in aTags must already have an item in
     * mStatistics.
     */
    public String getBest(String[] aTags) {
        List<Double> worth = new ArrayList<Double>();
        double sum = 0;
        boolean hasMin = false;
        for (int i = 0; i < aTags.length; ++i) {
            StatisticsItem item = mStatistics.get(aTags[i]);
            if (mProgress.containsKey(aTags[i]) &&
                 item.getProgress() == 0)
            {
                hasMin = true;
            }
            double learned = item.getLearned() + 1;
            double wrong = item.getWrong() + 1;
            double current = wrong / learned;
            worth.add(current);
            sum += current;
        }

        //min progress
        if (hasMin) {
            // If any tag with a progress entry still shows progress 0, every weight becomes 1 and
            // the pick is uniform.
            sum  = 0;
            for (int i = 0; i < worth.size(); ++i) {
                worth.set(i, 1.0);
                sum += 1;
            }
        }

        // seek lies in [0, sum), and the loop finds the interval that contains it. If rounding
        // leaves seek past the last interval, aTags[0] is returned.
        double seek = new Random().nextDouble() * sum;

        double cur = 0;
        for (int i = 0; i < aTags.length; ++i) {
            if (cur <= seek &&
                seek < cur + worth.get(i))
            {
                return aTags[i];
            }
            cur += worth.get(i);
        }
        return aTags[0];
    }

    /**
     * Increments the learned count of each of the task's four tags, creating missing items, then
     * refreshes progress; addWrong does the same for wrong answers.
     */
    public void addLearned(Task task) {
        for (String tag : task.getTags()) {
            if (!mStatistics.containsKey(tag)){
                mStatistics.put(tag, new StatisticsItem());
            }
            mStatistics.get(tag).addLearned();
        }

        RecalcProgress();
    }

    public void addWrong(Task task) {
        for (String tag : task.getTags()) {
            if (!mStatistics.containsKey(tag)){
                mStatistics.put(tag, new StatisticsItem());
            }
            mStatistics.get(tag).addWrong();
        }

        RecalcProgress();
    }

    /**
     * Updates only tags already in mProgress, so counting never adds progress entries, and a
     * progress tag without an item keeps its stored value.
     */
    private void RecalcProgress() {
        for (String tag : mProgress.keySet()) {
            if (mStatistics.containsKey(tag)) {
                StatisticsItem item = mStatistics.get(tag);
                int newProgress = item.getProgress();
                mProgress.put(tag, newProgress);
            }
        }
    }
}
