/*
 * Holds one sentence pair as arrays of indices into Loader's shared source and translated word
 * lists, plus its tags. Each getter rebuilds its string by resolving every index through
 * getWordImpl and joining the words with single spaces. MARKS strips punctuation when a clean form
 * is asked for. The tag list is created lazily so addTag works even if the constructor got null,
 * and getTense uses the first tag as a string resource name.
 */
package com.obnovia.likekids.grammar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для хранения предложения
 */
public class Task {
    private List<String> mTags;

    private short[] mWordsTranslated;
    private short[] mWordsSource;

    /**
     * Regex character class: comma, exclamation mark, question mark, full stop, and the inverted
     * question and exclamation marks.
     */
    private static final String MARKS = "[,!?.\u00bf\u00a1]";

    public Task(short[] wordsSource, short[] wordsTranslated, List<String> tags){
        mWordsTranslated = wordsTranslated;
        mWordsSource = wordsSource;
        mTags = tags;
    }

    public boolean addTag(String tag){
        return getTags().add(tag);
    }

    /**
     * The lazily made list is stored so later additions persist.
     */
    public List<String> getTags(){
        if (null == mTags){
            mTags = new ArrayList<>();
        }
        return mTags;
    }
    public String getSource() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mWordsSource.length; ++i) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(this.getSourceWord(i, false));
        }
        return sb.toString();
    }

    public String getTranslated(){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mWordsTranslated.length; ++i) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(this.getTranslatedWord(i, false));
        }
        return sb.toString();
    }

    public String getTranslatedWithoutPunctuationMarks() {
        return getTranslated().replaceAll(MARKS, "").trim();
    }

    public int getTranslatedWordCount(){
        return mWordsTranslated.length;
    }

    /**
     * An out-of-range pos is clamped to the last word (pos 7 or -1 with 3 words uses index 2); an
     * index past the shared list gives "", and clear strips MARKS and trims.
     */
    private String getWordImpl(int pos, List<String> words, short[] taskWords, boolean clear){
        String word;
        if (taskWords.length == 0) {
            word = "";
        } else {
            if ((pos < 0) || (pos >= taskWords.length)) {
                pos = taskWords.length - 1;
            }
            pos = taskWords[pos];
            if (pos >= words.size()) {
                word = "";
            } else {
                word = words.get(pos);
                if (clear) {
                    word = word.replaceAll(MARKS, "").trim();
                }
            }
        }
        return word;
    }

    public String getTranslatedWord(int pos, boolean clear){
        return getWordImpl(pos, Loader.getTranslatedWords(), mWordsTranslated, clear);
    }

    public String getSourceWord(int pos, boolean clear){
        return getWordImpl(pos, Loader.getSourceWords(), mWordsSource, clear);
    }
    /**
     * An unresolved resource name (identifier 0) or a task with no tags gives "".
     */
    public String getTense(Context context) {
        String tense = "";
        if ((null != mTags) && (!mTags.isEmpty())) {
            int id_str_tense = context.getResources().getIdentifier(
                    mTags.get(0), "string", context.getPackageName());
            tense = (0 == id_str_tense) ? "" : context.getResources().getString(id_str_tense);
        }
        return tense;
    }
}
