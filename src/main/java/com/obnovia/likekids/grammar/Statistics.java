/*
 * Keeps per-tag answer counters and per-tense progress for the grammar quiz in one process-wide
 * singleton, and stores both in the "tenses" SharedPreferences file under keys built as language +
 * tag + suffix. load rebuilds the counters from Loader's tag sets, and loadProgress rebuilds the
 * progress map from the Statement asset files with available tenses placed first. addLearned and
 * addWrong bump counters and then recompute progress, and save writes counters before progress.
 * getBest draws the next tag at random, favouring tags answered wrongly more often. Progress
 * entries of -1 mark unavailable tenses and are left untouched by recalculation and reset.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Statistics {

    private static final String KEY_TENSES = "tenses";
    private static final String KEY_LEARNED = "learned";
    private static final String KEY_WRONG = "wrong";
    private static final String KEY_PROGRESS = "progress";
    /**
     * A tag with this many answers or fewer in total reports progress 0, meaning there is not yet
     * enough data.
     */
    public static final int MIN_PROGRESS = 2;
    /**
     * Marker kept in mProgress for tenses whose test is not available; a stored -1 read back for
     * an available tense is turned into 0.
     */
    private static final int PROGRESS_NA = -1;

    /**
     * volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile Statistics mInstance = null;

    /**
     * Inner class holding correct and wrong answer counts for one tag; its fields are also written
     * directly by load.
     */
    public class StatisticsItem {

        public StatisticsItem(){
        }

        public StatisticsItem(int timeStringCode){
            this.timeStringCode = timeStringCode;
        }

        public int getTotal(){
            return mLearned+mWrong;
        }
        public int getLearned() {
            return mLearned;
        }

        public void setLearned(int learned) {
            this.mLearned = learned;
        }

        public void addLearned() {
            mLearned++;
        }

        /**
         * Counter floors at 0, so extra removals are ignored.
         */
        public void removeLearned() {
            if (mLearned > 0)
                mLearned--;
        }

        public int getWrong() {
            return mWrong;
        }

        public void setWrong(int wrong) {
            this.mWrong = wrong;
        }

        /**
         * Worked cases: 3 learned and 1 wrong gives total 4, above 2, so 100*3/4 = 75; 1 learned
         * and 1 wrong gives total 2, so 0; 0 learned and 5 wrong gives 1, which keeps "enough
         * answers, none right" apart from 0.
         */
        public int getProgress() {
            return (getTotal() <= MIN_PROGRESS) ? 0 : (0 == mLearned) ? 1 : 100*mLearned/getTotal();
        }

        public void addWrong() {
            mWrong++;
        }

        public void removeWrong() {
            if (mWrong > 0)
                mWrong--;
        }

        public int mLearned;
        public int mWrong;

        public int timeStringCode;
    }
    /**
     * Tag to counters; LinkedHashMap keeps insertion order, so getStatistics returns items in the
     * order the tags were added.
     */
    private Map<String, StatisticsItem> mStatistics = new LinkedHashMap<>();

    /**
     * Tense tag to percent progress or PROGRESS_NA, ordered by loadProgress with available tenses
     * first.
     */
    private Map<String, Integer> mProgress = new LinkedHashMap<>();

    private Statistics() {
    }

    /**
     * Reads the volatile field once into a local, locks only when it is null, and checks again
     * under the lock so two threads cannot each create an instance.
     */
    public static Statistics getInstance() {
        Statistics localInstance = mInstance;
        if (localInstance == null) {
            synchronized (Statistics.class) {
                localInstance = mInstance;
                if (localInstance == null) {
                    mInstance = localInstance = new Statistics();
                }
            }
        }
        return localInstance;
    }

    public void save(Context context) {
        save(context, "");
    }

    /**
     * The language prefix keeps separate counters per language, e.g. language "en" and tag "T"
     * give keys "enTlearned" and "enTwrong"; commit writes synchronously before progress is saved
     * with its own editor.
     */
    public void save(Context context, String language) {
        SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        for (String key : mStatistics.keySet()) {
            ed.putInt(language + key + KEY_LEARNED, mStatistics.get(key).mLearned);
            ed.putInt(language + key + KEY_WRONG, mStatistics.get(key).mWrong);
        }
        ed.commit();
        saveProgress(context, language);
    }

    public void load(Context context){
        load(context, "");
    }

    /**
     * Counters are cleared first, so a null tag list leaves the map empty; a tag found in several
     * sets gets one entry, and missing keys default to 0.
     */
    public void load(Context context, String language){
        SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, android.content.Context.MODE_PRIVATE);
        mStatistics.clear();
        List<Set<String>> tags = Loader.getTags();
        if (null==tags){
            return;
        }
        for (Set<String> set : tags){
            for (String tag : set){
                mStatistics.put(tag, new StatisticsItem());
            }
        }
        for (String key : mStatistics.keySet()) {
            int learned = sp.getInt(language+key + KEY_LEARNED, 0);
            int wrong = sp.getInt(language+key + KEY_WRONG, 0);
            mStatistics.get(key).mLearned = learned;
            mStatistics.get(key).mWrong = wrong;
        }
    }

    public void loadProgress(Context context) {
        loadProgress(context, "");
    }

    /**
     * Only asset files whose second name tag is "Statement" count, and their first tag names the
     * tense. Available tenses are inserted at insertPos so they keep file order ahead of
     * unavailable ones appended at the end: files A (available), B (unavailable), C (available)
     * give the order A, C, B.
     */
    public void loadProgress(Context context, String language) {
        mProgress.clear();
        SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, android.content.Context.MODE_PRIVATE);
        List<String> orderedStatistics = new ArrayList<String>();
        List<Integer> orderedStatisticsValues = new ArrayList<Integer>();
        int insertPos = 0;
        // Анализируем состав теста
        String[] tenses = Loader.getTenseFiles(context.getAssets(), false);
        if (null == tenses) {
            return;
        }
        for (int i=0; i<tenses.length; i++) {
            if (null == tenses[i]) {
                continue;
            }
            String[] nameTags = Loader.filename2tags(tenses[i],null);

            // Нас интересуют только Statement'ы
            if ((null == nameTags) || (nameTags.length < 2) || (null == nameTags[0]) || (null == nameTags[1])
             || (!"Statement".equals(nameTags[1]))) {
                continue;
            }
            // Опередяем, доступен ли данный тест
            boolean tenseAvailable = Loader.isTenseAvailable(context.getAssets(), tenses[i]);
            String tag = nameTags[0];
            // Читаем прогресс из SharedPreferences или ставим PROGRESS_NA, если
            // тест недоступен
            int progress = (tenseAvailable) ? sp.getInt(language+tag + KEY_PROGRESS, 0) : PROGRESS_NA;
            // Turns a stored -1 back into 0 so an available tense is not treated as unavailable.
            if ((tenseAvailable) && (PROGRESS_NA == progress)) {
                progress = 0;
            }

            // Вставляем в начало упорядоченного списка, если тест доступен,
            // в конец, если не доступен
            if (tenseAvailable) {
                orderedStatistics.add(insertPos, tag);
                orderedStatisticsValues.add(insertPos, progress);
                insertPos += 1;
            } else {
                orderedStatistics.add(tag);
                orderedStatisticsValues.add(progress);
            }
        }
        // Заполняем мапу (упорядоченную), значением будет прогресс
        for (int i=0; i<orderedStatistics.size(); i++) {
          // If a tag repeats, put keeps its first position in the LinkedHashMap but takes the
          // later value.
          mProgress.put(orderedStatistics.get(i), orderedStatisticsValues.get(i));          
        }
    }

    /**
     * Writes every entry, including -1 for unavailable tenses.
     */
    private void saveProgress(Context context, String language) {
        SharedPreferences sp = context.getSharedPreferences(KEY_TENSES, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        for (Map.Entry<String, Integer> pair : mProgress.entrySet()) {
            ed.putInt(language + pair.getKey() + KEY_PROGRESS, pair.getValue());
        }
        ed.commit();
    }

    /**
     * Replaces every counter with a zeroed item and zeroes all progress except PROGRESS_NA; a null
     * context resets memory only, otherwise it saves with an empty language prefix.
     */
    public void reset(Context context) {
        List<Set<String>> tags = Loader.getTags();
        for (int i=0; i < tags.size(); i++) {
            for (String tag : tags.get(i)) {
                mStatistics.put(tag, new StatisticsItem());
            }
        }
        for (Map.Entry<String, Integer> pair : mProgress.entrySet()) {
            if (PROGRESS_NA == pair.getValue()) { // Сохраняем те, которые были PROGRESS_NA
                continue;
            }
            pair.setValue(0);
        }
        if (context != null){
            save(context);
        }
    }

    /**
     * The array is new, but its items are the live counter objects.
     */
    public StatisticsItem [] getStatistics(){
        return mStatistics.values().toArray(new StatisticsItem[0]);
    }

    /**
     * Returns the live map, so changes by callers affect what saveProgress writes.
     */
    public Map<String, Integer> getProgress() {
        return mProgress;
    }

    /**
     * Tenses with no progress entry count as unavailable.
     */
    public boolean isTenseAvailable(String tense) {
        boolean result = false;
        if (mProgress.containsKey(tense)) {
            int progress = mProgress.get(tense);
            result = (PROGRESS_NA != progress);
        }
        return result;
    }

    /**
     * Each tag weighs (wrong+1)/(learned+1), divided by the caller's weight when positive: 1
     * learned and 3 wrong give 4/2 = 2.0, and a caller weight of 2 makes it 1.0. If any tag with a
     * progress entry still shows progress 0, every weight becomes 1 and the draw is uniform. A
     * random point in [0, sum) picks the tag whose cumulative interval holds it.
     */
    public String getBest(String[] tags, Double[] weights){
        List<Double> tagWeights = new ArrayList<>();
        double sum = 0;
        boolean smallProgress = false; // пока что нет тегов с малым уровнем (MIN_PROGRESS)
        for (int i=0; i<tags.length; ++i){
            StatisticsItem current = mStatistics.get(tags[i]);
            if ((mProgress.containsKey(tags[i])) && (0 == current.getProgress())) {
                smallProgress = true;
            }
            // Adding 1 avoids division by zero and gives an unanswered tag weight 1.
            double learned = current.getLearned() + 1;
            double wrong = current.getWrong() + 1;
            double weight = wrong / learned;
            if ((null != weights) && (i < weights.length)){
                if (weights[i] > 0) {
                    weight = weight / weights[i];
                }
            }
            tagWeights.add(weight);
            sum += weight;
        }
        if (smallProgress) { // был тег с малым уровнем прогресса, показываем все задания
            sum = 0;
            for (int i=0; i<tagWeights.size(); ++i) {
                tagWeights.set(i, 1.0);
                sum += 1;
            }
        }
        double index = new Random().nextDouble() * sum;
        double cumulative = 0;
        for (int i=0; i<tags.length; ++i){
            if ((cumulative <= index) && (index < cumulative + tagWeights.get(i))){
                return tags[i];
            }
            cumulative += tagWeights.get(i);
        }
        // Catches a draw that lands on the final bound through rounding; an empty array yields "".
        return (tags.length == 0) ? "" : tags[0];
    }

    /**
     * Unknown tags get a counter on demand; a task with several tags counts once for each.
     */
    public void addLearned(Task task){
        for (String tag : task.getTags()){
            if (!mStatistics.containsKey(tag)){
                mStatistics.put(tag, new StatisticsItem());
            }

            StatisticsItem statistic = mStatistics.get(tag);
            statistic.addLearned();
        }
         RecalcProgress();
    }

    public void addWrong(Task task){
        for (String tag : task.getTags()){
            if (!mStatistics.containsKey(tag)){
                mStatistics.put(tag, new StatisticsItem());
            }

            StatisticsItem statistic = mStatistics.get(tag);
            statistic.addWrong();
        }
        RecalcProgress();
    }

    // Пересчитываем значение прогресса, но только для тегов, которые существуют
    // в mProgress (другие нет смысла рассматривать)
    private void RecalcProgress() {
        // put on an existing key does not change the map's structure, so updating during keySet
        // iteration does not throw ConcurrentModificationException.
        for (String tag : mProgress.keySet()) {
            int prevProgress = mProgress.get(tag);
            if (PROGRESS_NA == prevProgress) {
                continue;
            }
            // Skips progress tags that have no counter, since getProgress would need one.
            if (!mStatistics.containsKey(tag)){
                continue;
            }
            StatisticsItem item = mStatistics.get(tag);
            int newProgress = item.getProgress();
            mProgress.put(tag,  newProgress);
        }
    }
}
