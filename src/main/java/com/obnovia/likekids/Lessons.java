/*
 * Lists the lessons found in the asset folder "lessons", one row per file, and opens
 * LessonOverview for the tapped row. Each row shows a lesson number, topic, icon and stored result
 * status. Topics and icons are indexed by the lesson number that realID derives from the row,
 * which differs from the row only in the three-lesson demo build. Statuses come from the quiz or
 * type result database, chosen by the saved mode.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.TreeMap;

public class Lessons extends ListActivity {
	/**
	 * Topic string per lesson number, with index 0 for lesson 1. A row whose number is past the
	 * end of the array gets empty topic text.
	 */
	public static final int[] sLessonsTopics = { 
		R.string.Lesson1Topic,
		R.string.Lesson2Topic, 
		R.string.Lesson3Topic, 
		R.string.Lesson4Topic, 
		R.string.Lesson5Topic, 
		R.string.Lesson6Topic, 
		R.string.Lesson7Topic, 
		R.string.Lesson8Topic, 
		R.string.Lesson9Topic, 
		R.string.Lesson10Topic, 
		R.string.Lesson11Topic, 
		R.string.Lesson12Topic, 
		R.string.Lesson13Topic, 
		R.string.Lesson14Topic, 
		R.string.Lesson15Topic, 
		R.string.Lesson16Topic, 
		R.string.Lesson17Topic, 
		R.string.Lesson18Topic, 
		R.string.Lesson19Topic, 
		R.string.Lesson20Topic, 
		R.string.Lesson21Topic, 
		R.string.Lesson22Topic, 
		R.string.Lesson23Topic, 
		R.string.Lesson24Topic, 
		R.string.Lesson25Topic, 
		R.string.Lesson26Topic, 
		R.string.Lesson27Topic, 
		R.string.Lesson28Topic, 
		R.string.Lesson29Topic, 
		R.string.Lesson30Topic, 
		R.string.Lesson31Topic, 
		R.string.Lesson32Topic, 
		R.string.Lesson33Topic, 
		R.string.Lesson34Topic, 
		R.string.Lesson35Topic, 
		R.string.Lesson36Topic, 
		R.string.Lesson37Topic, 
		R.string.Lesson38Topic, 
		R.string.Lesson39Topic, 
		R.string.Lesson40Topic, 
		R.string.Lesson41Topic, 
		R.string.Lesson42Topic, 
		R.string.Lesson43Topic, 
		R.string.Lesson44Topic, 
		R.string.Lesson45Topic, 
		R.string.Lesson46Topic, 
		R.string.Lesson47Topic, 
		R.string.Lesson48Topic, 
		R.string.Lesson49Topic, 
		R.string.Lesson50Topic
	};

	/**
	 * Icon per lesson number, parallel to sLessonsTopics.
	 */
	static final int[] sLessonsIcons = {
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

	private boolean mIsDemo = false;
	
	// The demo build ships only three lessons, mapped to lessons 1, 15 and 30
	public static int realID(boolean is_demo, int id)
	{
		// Outside the demo the id is returned unchanged. In the demo, ids 0, 1 and 2 map to 0, 14
		// and 29, and any other id yields -1.
		if(is_demo)
		{
			if(id==0)
				id = 0;
			else if(1 == id)
				id = 14;
			else if(2 == id)
				id = 29;
			else
				id = -1;
		}
		
		return id;		
	}
	
	public static String getTitle(Context ctx, int id, boolean is_demo)
	{
		// The displayed number is realID+1, so demo id 1 gives "Lesson 15" followed by the topic
		// at index 14.
		String string = ctx.getString(R.string.StrLesson) + " " + (realID(is_demo, id)+1);
		int ID = realID(is_demo, id);
		if(ID < sLessonsTopics.length)
			string += ". " + ctx.getString(sLessonsTopics[ID]);		
		return string;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        
        SharedPreferences settings = getSharedPreferences("General", MODE_PRIVATE);
        final int mode = settings.getInt("mode", AppMode.ModeQuiz.getModeCode());
        // Uses the same preference key and default as LessonOverview's go button, so the statuses
        // shown belong to the mode that button opens.
        TreeMap<Integer, String> dbValues = 
        		(AppMode.ModeQuiz.getModeCode() == mode)
        			? Quiz.DB.get(this).getResultStrings(-1)
        			: Type.DB.get(this).getResultStrings(-1);
        
        AssetManager am = getAssets();
        
        try {
			String [] lessons = am.list("lessons");
			
			// Demo detection matches LessonOverview, which also counts lesson files.
			mIsDemo = 3 == lessons.length;
			
			final String lesson = getString(R.string.StrLesson) + " ";
			final TreeMap<Integer, String> map = dbValues;
			// The file array sets only the row count; file names are not displayed.
			setListAdapter(new ArrayAdapter<String>(this, R.layout.lesson_list_entry, lessons) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
					  LayoutInflater inflater = (LayoutInflater)getApplicationContext().
							  getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					  convertView = inflater.inflate(R.layout.lesson_list_entry, null);
					}
					
					TextView big = (TextView) convertView.findViewById(R.id.text_big);
					big.setText(lesson + (realID(mIsDemo, position)+1));
					
					TextView sml = (TextView) convertView.findViewById(R.id.text_small);
					final int ID = realID(mIsDemo, position);
					if(ID < sLessonsTopics.length)
						sml.setText(sLessonsTopics[ID]);
					else
						sml.setText("");
					
					TextView stt = (TextView) convertView.findViewById(R.id.text_stat);
					// Status is looked up by raw list position, not by realID. A null map or a
					// missing key shows empty text.
					String status = map == null ? "" : map.get(position);
					stt.setText(status == null ? "" : status);
					
					ImageView img = (ImageView) convertView.findViewById(R.id.image);	
					// The icon is set only when the lesson number is within sLessonsIcons.
					if(ID < sLessonsIcons.length)
						img.setImageResource(sLessonsIcons[ID]);

					return convertView;
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        getListView().setTextFilterEnabled(true);
        getListView().setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Intent intent = new Intent(getApplicationContext(), LessonOverview.class);
    			// The raw position is passed on. LessonOverview uses it to index the same asset
    			// listing and applies realID itself for the title.
    			intent.putExtra("lesson", position);
				startActivity(intent);
            }
        });        
    }
}
