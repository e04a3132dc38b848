/*
 * Builds, once per process, a table of translation tasks from text assets, grouped by four tags:
 * tense, sentence type, grammatical number and person. loadTest lists the files under tenses and
 * takes tense and type from each filename. It then reads that filename both from the tenses folder
 * and from the user-language subfolder, and pairs the two files line by line. Number and person
 * come from a prefix on each line of the root-folder file. The resulting map and the per-category
 * tag sets sit in static fields that Statistics reads through getTags, and reset empties the map
 * so that the next loadTest call rebuilds it.
 */
package com.obnovia.likekids.tenses;

import android.content.res.AssetManager;

import com.obnovia.likekids.grammar.UnicodeReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Loader {

    private static final String TAG_TYPE_STATEMENT = "Statement";
    private static final String TAG_TYPE_QUESTION = "Question";
    private static final String TAG_TYPE_NEGATE = "Negate";
    private static final String TAG_NUMBER_SINGULAR = "Singular";
    private static final String TAG_NUMBER_PLURAL = "Plural";
    private static final String TAG_PERSON_FIRST = "First";
    private static final String TAG_PERSON_SECOND = "Second";
    private static final String TAG_PERSON_THIRD = "Third";

    private static final String ATTACHEMENTS_DELIMETER = "|";
    /**
     * Keys are four-element lists in the order tense, type, number, person; each value holds the
     * tasks that share that combination.
     */
    private static Map<List<String>, List<Task>> mLoadedTasks = null;
    /**
     * Index 0 holds tense names and index 1 holds sentence types, both taken from filenames;
     * indexes 2 and 3 collect the numbers and persons seen in task lines.
     */
    private static List<Set<String>> mTags;
    private static boolean mIsLoaded = false;

    /**
     * Returns false only when the asset folder cannot be listed. A map that already holds tasks
     * returns true at once, so a different UserLang has no effect until reset is called.
     */
    public static synchronized boolean loadTest(AssetManager nAssets, String LearnedLang, String UserLang) {
        if (mLoadedTasks != null && !mLoadedTasks.isEmpty())
            return true;

        // trim (only the first two letters)
        if(UserLang.length() > 2)
            UserLang = UserLang.substring(0, 2);

        if(mLoadedTasks == null)
            mLoadedTasks = new HashMap<List<String>, List<Task>>();
        mLoadedTasks.clear();

        final String path = "tenses" + "/" + UserLang;
        // Entries of two characters or fewer come back as null and are skipped below; the loop
        // treats every other name as a task file.
        String[] tenses = getTenseFiles(nAssets);
        if(tenses == null)
            return false;

        mTags = getFilenamesTags(nAssets);
        if(mTags == null)
            return false;

        // fill tags details
        while (mTags.size() < 4) {
            // Filenames fill only indexes 0 and 1, so the sets for number and person are added
            // here; when no file is usable, four empty sets result.
            mTags.add(new TreeSet<String>());
        }

        // These are reused for every line: taskTags receives number and person, and taskLoadedTags
        // is overwritten in place and serves as the lookup key.
        String[] taskTags = new String[2];
        List<String> taskLoadedTags = new ArrayList<String>();
        for (int i = 0; i < mTags.size(); ++i)
            taskLoadedTags.add(null);
        List<String> sourceBuffer = new ArrayList<String>();
        List<String> translatedBuffer = new ArrayList<String>();

        // load tenses from source lang
        for (int i = 0; i < tenses.length; ++i) {
            final String filename = tenses[i];
            if (filename == null)
                continue;

            String[] fileTags = filename2tags(filename);
            if(fileTags == null)
                continue;

            loadFromFile(nAssets, sourceBuffer, path + "/" + filename);
            // Lines in tenses/<lang>/<name> become the task source, and lines in tenses/<name>
            // become the translated text whose prefix carries the number and person.
            loadFromFile(nAssets, translatedBuffer, "tenses" + "/" + filename);

            // A count mismatch only prints a message; the shorter file sets how many lines are
            // paired, and the extra lines of the longer file are dropped.
            if (sourceBuffer.size() != translatedBuffer.size()) {
                System.out.print("sources count != translated count");
            }
            int taskCount;
            if (sourceBuffer.size() > translatedBuffer.size()) {
                taskCount = translatedBuffer.size();
            } else {
                taskCount = sourceBuffer.size();
            }
            for (int j = 0; j < taskCount;
                 ++j) {
                String sourceTaskString = sourceBuffer.get(j);
                int openPos = sourceTaskString.lastIndexOf(ATTACHEMENTS_DELIMETER);
                if (-1 != openPos) {
                    sourceTaskString = sourceTaskString.substring(openPos + 1);
                }

                String translatedTaskString = translatedBuffer.get(j);
                openPos = translatedTaskString.lastIndexOf(ATTACHEMENTS_DELIMETER);
                String translatedTaskStringWithoutAttachements;
                if (-1 != openPos) {
                    translatedTaskStringWithoutAttachements = translatedTaskString.substring(openPos + 1);
                } else {
                    translatedTaskStringWithoutAttachements = translatedTaskString;
                }

                // A line whose prefix lacks a valid number and person is skipped, even though both
                // lines were read.
                if(!taskPhrase2tags(translatedTaskString, taskTags))
                    continue;

                taskLoadedTags.set(0, fileTags[0]);
                taskLoadedTags.set(1, fileTags[1]);
                taskLoadedTags.set(2, taskTags[0]);
                mTags.get(2).add(taskTags[0]);
                taskLoadedTags.set(3, taskTags[1]);
                mTags.get(3).add(taskTags[1]);

                List<String> copyList;
                // taskLoadedTags changes on every line, so a fresh copy must become the key;
                // storing the reused list would alter the key after insertion and break hashing.
                // For an existing key, the first task's list is the stored key itself, so the key
                // and every task of the group share one list object.
                if(!mLoadedTasks.containsKey(taskLoadedTags)) {
                    copyList = new ArrayList<String>(taskLoadedTags);
                    mLoadedTasks.put(copyList, new ArrayList<Task>());
                } else {
                    copyList = mLoadedTasks.get(taskLoadedTags).get(0).getTags();
                }

                Task task = new Task(translatedTaskStringWithoutAttachements,
                                     sourceTaskString,
                                     copyList);
                // Lookup uses list equality, so the reused taskLoadedTags finds the entry stored
                // under its copy.
                mLoadedTasks.get(taskLoadedTags).add(task);
            }
        }
        mIsLoaded = true;
        return true;
    }

    /**
     * Lists the direct entries of the tenses asset folder and sets those of two characters or
     * fewer to null in place; returns null if listing throws.
     */
    private static String[] getTenseFiles(AssetManager nAssets) {
        String[] tenses = null;
        try {
            tenses = nAssets.list("tenses");
            for (int i = 0; i < tenses.length; i++) {
                if (tenses[i].length() <= 2)
                    tenses[i] = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tenses;
    }

    /**
     * Builds one sorted set per filename-tag position, with tenses at index 0 and sentence types
     * at index 1; the list stays empty when the folder has no usable file.
     */
    public static List<Set<String>> getFilenamesTags(AssetManager nAssets) {
        String[] tenses = getTenseFiles(nAssets);
        if(tenses == null)
            return null;

        List<Set<String>> tags = new ArrayList<Set<String>>();
        for (String filename : tenses) {
            String[] fileTags = filename2tags(filename);
            for (int i = 0; fileTags != null && i < fileTags.length; ++i) {
                if (i >= tags.size()) {
                    tags.add(new TreeSet<String>());
                }
                tags.get(i).add(fileTags[i]);
            }
        }
        return tags;
    }

    /**
     * Empties the task map so that the next loadTest rebuilds it, and resets statistics with no
     * context, so the cleared counts are not written to preferences. isLoaded still returns true
     * afterwards.
     */
    public static void reset() {
        mLoadedTasks.clear();
        Statistics.getInstance().reset(null);
    }

    public static boolean isLoaded() {
        return mIsLoaded;
    }

    public static Map<List<String>, List<Task>> getLoadedTasks() {
        return mLoadedTasks;
    }

    /**
     * Replaces the contents of result with the trimmed lines of the file. The list is cleared
     * first, so a file that cannot be opened leaves it empty.
     */
    private static List<String> loadFromFile(AssetManager nAssets,
                                             List<String> result,
                                             String aFilePath) {
        result.clear();
        try {
            final InputStream stream = nAssets.open(aFilePath);

            UnicodeReader unicodeReader = new UnicodeReader(stream, null);
            BufferedReader bReader = new BufferedReader(unicodeReader);

            String line;
            while ((line = bReader.readLine()) != null) {
                result.add(line.trim());
            }
            bReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the first character counts: 'P' gives Plural and 'S' gives Singular; anything else,
     * including an empty string, gives null.
     */
    private static String getNumber(String toParse) {
        if (toParse.length() > 0) {
            switch (toParse.charAt(0)) {
                case 'P':
                    return TAG_NUMBER_PLURAL;
                case 'S':
                    return TAG_NUMBER_SINGULAR;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * A leading '1', '2' or '3' maps to First, Second or Third; any other input, including an
     * empty one, gives null.
     */
    private static String getPerson(String toParse) {
        if (toParse.length() > 0) {
            switch (toParse.charAt(0)) {
                case '1':
                    return TAG_PERSON_FIRST;
                case '2':
                    return TAG_PERSON_SECOND;
                case '3':
                    return TAG_PERSON_THIRD;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Removes .txt and splits the name on underscores. Token q sets Question, n sets Negate, and
     * any other token becomes the tense, with the last one winning. A single token always yields
     * Statement. present_q.txt gives [present, Question] and past.txt gives [past, Statement],
     * while a two-token name without q or n leaves the type null.
     */
    private static String[] filename2tags(String filename) {
        if(filename == null || filename.length() == 0)
            return null;

        filename = filename.replace(".txt", "");
        String[] tokens = filename.split("_");
        String tense = null;
        String type = null;
        for (String token : tokens) {
            if (token.equals("q"))
                type = TAG_TYPE_QUESTION;
            else if (token.equals("n"))
                type = TAG_TYPE_NEGATE;
            else
                tense = token;
        }

        if(tokens.length == 1)
            type = TAG_TYPE_STATEMENT;

        String[] aResult = new String[2];
        aResult[0] = tense;
        aResult[1] = type;
        return aResult;
    }

    /**
     * Reads the number from the text before the first delimiter and the person from the text
     * between the first and last delimiters, and writes result only on success. "P|3|They go"
     * yields Plural and Third. "S|go" fails because it has only one delimiter, and with more than
     * two delimiters only the first character of the middle part is read.
     */
    private static boolean taskPhrase2tags(String aSourceTaskString, String[] result) {
        boolean fail = false;

        int openPos = aSourceTaskString.indexOf(ATTACHEMENTS_DELIMETER);
        if (-1 != openPos) {
            String sourceNumber = getNumber(aSourceTaskString.substring(0, openPos));
            if (sourceNumber == null)
                fail = true;
            else {
                openPos = aSourceTaskString.lastIndexOf(ATTACHEMENTS_DELIMETER);
                if (openPos == aSourceTaskString.indexOf(ATTACHEMENTS_DELIMETER)) {
                    // single ATTACHEMENTS_DELIMETER
                    fail = true;
                } else {
                    String sourcePerson =
                            getPerson(aSourceTaskString.substring(aSourceTaskString.indexOf(ATTACHEMENTS_DELIMETER) + 1, openPos));
                    //+ 1 because of one symbol
                    if (sourcePerson == null) {
                        fail = true;
                    }
                    else {
                        result[0] = sourceNumber;
                        result[1] = sourcePerson;
                    }
                }
            }
        } else {
            fail = true;
        }
        return !fail;
    }

    public static List<Set<String>> getTags() {
        return mTags;
    }
}
