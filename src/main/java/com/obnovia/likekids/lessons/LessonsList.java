/*
 * Lists the available lessons for the current mode and opens LessonOverview for the chosen one.
 * Each row shows the lesson number, topic and icon looked up by the real lesson id from realID,
 * plus a stored result string for that row. The results come from the Quiz or Type database,
 * depending on the mode saved in the "General" preferences. When the lessons folder holds exactly
 * three entries, the list is treated as a demo and those three rows stand for lessons 1, 15 and
 * 30. realID and getTitle are static, so LessonOverview builds its title the same way.
 */
package com.obnovia.likekids.lessons;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.AssetIndex;
import com.obnovia.likekids.R;
import com.obnovia.likekids.model.AppMode;

import java.io.IOException;
import java.util.TreeMap;

public class LessonsList extends ListActivity {

    /**
     * Topic strings indexed by real lesson id, 0 to 49; ids at or past the end show no topic.
     */
    public static final int[] sLessonsTopics = {
            R.string.Lesson1Topic, R.string.Lesson2Topic, R.string.Lesson3Topic, R.string.Lesson4Topic,
            R.string.Lesson5Topic, R.string.Lesson6Topic, R.string.Lesson7Topic, R.string.Lesson8Topic,
            R.string.Lesson9Topic, R.string.Lesson10Topic, R.string.Lesson11Topic, R.string.Lesson12Topic,
            R.string.Lesson13Topic, R.string.Lesson14Topic, R.string.Lesson15Topic, R.string.Lesson16Topic,
            R.string.Lesson17Topic, R.string.Lesson18Topic, R.string.Lesson19Topic, R.string.Lesson20Topic,
            R.string.Lesson21Topic, R.string.Lesson22Topic, R.string.Lesson23Topic, R.string.Lesson24Topic,
            R.string.Lesson25Topic, R.string.Lesson26Topic, R.string.Lesson27Topic, R.string.Lesson28Topic,
            R.string.Lesson29Topic, R.string.Lesson30Topic, R.string.Lesson31Topic, R.string.Lesson32Topic,
            R.string.Lesson33Topic, R.string.Lesson34Topic, R.string.Lesson35Topic, R.string.Lesson36Topic,
            R.string.Lesson37Topic, R.string.Lesson38Topic, R.string.Lesson39Topic, R.string.Lesson40Topic,
            R.string.Lesson41Topic, R.string.Lesson42Topic, R.string.Lesson43Topic, R.string.Lesson44Topic,
            R.string.Lesson45Topic, R.string.Lesson46Topic, R.string.Lesson47Topic, R.string.Lesson48Topic,
            R.string.Lesson49Topic, R.string.Lesson50Topic };

    /**
     * Row icons, indexed by the same real lesson id as sLessonsTopics.
     */
    public static final int[] sLessonsIcons = {
            R.drawable.a0000710845,
            R.drawable.a0000412416,
            R.drawable.l0000033894,
            R.drawable.a0000295778,
            R.drawable.m0000000051,
            R.drawable.a0000485791,
            R.drawable.a0000055898,
            R.drawable.a0000408900,
            R.drawable.a0000373239,
            R.drawable.a0000067559,
            R.drawable.a0000404159,
            R.drawable.a0000019638,
            R.drawable.a0000341722,
            R.drawable.a0000374383,
            R.drawable.a0000028662,
            R.drawable.m0000000022,
            R.drawable.s0007736560,
            R.drawable.a0000558954,
            R.drawable.a0000153772,
            R.drawable.a0000652032,
            R.drawable.l0000034061,
            R.drawable.a0000685977,
            R.drawable.s0005375076,
            R.drawable.a0000538455,
            R.drawable.a0000186856,
            R.drawable.a0000116512,
            R.drawable.a0000392311,
            R.drawable.s0003138995,
            R.drawable.a0000738770,
            R.drawable.a0000615175_1,
            R.drawable.p0000000005,
            R.drawable.p0000000069,
            R.drawable.p0000000148,
            R.drawable.p0000000187,
            R.drawable.p0000000288,
            R.drawable.p0000000346,
            R.drawable.p0000000408,
            R.drawable.p0000000468,
            R.drawable.p0000000537,
            R.drawable.p0000000639,
            R.drawable.p0000000705,
            R.drawable.p0000000772,
            R.drawable.p0000000821,
            R.drawable.p0000000917,
            R.drawable.p0000000956,
            R.drawable.p0000000998,
            R.drawable.p0000001245,
            R.drawable.p0000001090,
            R.drawable.p0000001137,
            R.drawable.p0000001189
    };

    /**
     * In demo mode, the displayed positions 0, 1 and 2 map to lessons 0, 14 and 29, and any other
     * position gives -1; otherwise the position itself is the id.
     */
    public static int realID(boolean isDemo, int i) {
        int ret = -1;
        if (isDemo) {
            if (0 == i) ret = 0;
            else if (1 == i) ret = 14;
            else if (2 == i) ret = 29;
        } else
            ret = i;
        return ret;
    }

    /**
     * Builds the StrLesson text plus N, with N the real id plus one, and appends ". topic" when a
     * topic exists; in demo mode, lesson 1 becomes number 15 with Lesson15Topic.
     */
    public static String getTitle(Context ctx, int lesson, boolean isDemo) {
        String title = ctx.getString(R.string.StrLesson) + " " + (realID(isDemo, lesson) + 1);
        final int realid = realID(isDemo, lesson);
        if (realid < sLessonsTopics.length)
            title += ". " + ctx.getString(sLessonsTopics[realid]);
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode = getSharedPreferences( "General", MODE_PRIVATE ).getInt("mode", AppMode.ModeQuiz.getModeCode());
        // The quiz code is the default when no mode is stored, matching the check in
        // LessonOverview.
        setTitle(AppMode.ModeQuiz.getModeCode() == mode ? R.string.StrQuiz : R.string.StrType);

        // Results are keyed by list position; a null map or a missing key shows an empty status.
        final TreeMap<Integer, String> res = AppMode.ModeQuiz.getModeCode() == mode ? Quiz.DB.get(this).getResultStrings(-1) : Type.DB.get(this).getResultStrings(-1);

        // Determine if we are in demo mode
        try {
            // If the listing fails, no adapter is set and the list stays empty.
            final String[] lessons = AssetIndex.getAssets(getAssets()).list("lessons");
            final boolean demo = 3 == lessons.length;
            final String lesson = getString(R.string.StrLesson) + " ";
            setListAdapter(new ArrayAdapter<String>(this, R.layout.lesson_list_entry, lessons) {
                public View getView(int position, View row, ViewGroup parent) {
                    final int realid;
                    if (null == row) {
                        row = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lesson_list_entry, null);
                    }

                    TextView big = (TextView)row.findViewById(R.id.text_big);
                    big.setText(lesson + (realID(demo, position) + 1));
                    TextView sml = (TextView)row.findViewById(R.id.text_small);
                    realid = realID(demo, position);
                    // The topic falls back to empty text so a recycled row does not keep another
                    // lesson's topic.
                    if (realid < sLessonsTopics.length)
                        sml.setText(sLessonsTopics[realid]);
                    else
                        sml.setText("");
                    TextView stt = (TextView)row.findViewById(R.id.text_stat);
                    String s = res == null ? "" : res.get(position);
                    stt.setText(s == null ? "" : s);
                    ImageView img = (ImageView)row.findViewById(R.id.image);
                    // The icon is set only for ids inside sLessonsIcons.
                    if (realid < sLessonsIcons.length)
                        img.setImageResource(sLessonsIcons[realid]);

                    return row;
                }
            });
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(getApplicationContext(), LessonOverview.class);
                // The displayed position, not the real id, is passed; LessonOverview uses it as an
                // index into its own lessons listing and maps it through realID only for the
                // title.
                intent.putExtra("lesson", position);
                startActivity(intent);
            }
        });
    }
}
