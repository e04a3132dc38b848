/*
 * Holds one exercise: the trimmed translated sentence, its trimmed source sentence, the tag list
 * from Loader, and the translated words split on single spaces after commas, exclamation marks,
 * question marks and full stops are removed.
 */
package com.obnovia.likekids.tenses;

import java.util.ArrayList;
import java.util.List;

public class Task {

    private List<String> mTags;
    private String mTranslatedString;
    private String mSource;
    private String[] mWords;
    private final String MARKS = "[,!?.]";
    public Task(String translated, String source, List<String> tags) {
        mTranslatedString = translated.trim();
        mSource = source.trim();
        mTags = tags;
        mWords = getTranslatedWithoutPunctuationMarks().split(" ");
        for (int i = 0; i < mWords.length; ++i)
            mWords[i] = mWords[i].trim();
    }

    /**
     * Adds to the list Loader passed in, which is that group's map key and is shared by every task
     * in the group.
     */
    public boolean addTag(String nTag) {
        return getTags().add(nTag);
    }

    public List<String> getTags() {
        if (mTags == null)
            mTags = new ArrayList<String>();

        return mTags;
    }

    public String getSource() { return mSource; }

    public String getTranslated() { return mTranslatedString; }
    public String getTranslatedWithoutPunctuationMarks() {
        return mTranslatedString.replaceAll(MARKS, "").trim();
    }
    public String[] getWords() { return mWords; }
    /**
     * An index past the end returns the last word, so getWord(5) on [Yes, I, do] gives do; a
     * negative index throws.
     */
    public String getWord(int nNum) { return mWords.length > nNum ? mWords[nNum] : mWords[mWords.length - 1]; }
}
