/*
 * Shows one lesson as a list of text entries with thumbnails, grouped into one page per task.
 * Tapping an entry opens a popup with its picture and text and plays its two audio clips. onCreate
 * checks the data source, loads the lesson chosen by the "lesson" extra, and wires the go button
 * to Quiz or Type for the same lesson. Images and audio come from APK assets or from the zip
 * through FSUtil, depending on FSUtil.isDataEmbedded at each call.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovia.likekids.model.Lesson;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;

import java.io.IOException;
import java.io.InputStream;

public class LessonOverview extends Activity implements MediaPlayer.OnCompletionListener {
	/**
	 * Index into the asset "lessons" listing as received. It picks the file directly and goes
	 * through Lessons.realID only to build the title.
	 */
	private int m_lesson_idx;
	private boolean mIsDemo;
	
	private Lesson mLesson;
	protected AudioPlayer mAudio = new AudioPlayer();
	
	private boolean loadLesson(int id)
	{
		AssetManager am = getAssets();
		boolean result = false;
		
		try {
			String[] files = am.list("lessons");
			
			if(files.length>id)
			{
				// Exactly three lesson files marks the demo build, which changes the lesson number
				// shown in the title.
				mIsDemo = 3 == files.length;
				mLesson = new Lesson();
				if(mLesson.load(getBaseContext(), FSUtil.combine("lessons/", files[id])))
					result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.lesson_overview);
		
		// Short-circuit order means the zip is opened only when data is not embedded and no
		// archive is open yet. If that fails, the screen keeps its bare layout with no list or
		// button wiring.
		if(FSUtil.isDataEmbedded() || FSUtil.isReady() || FSUtil.openZip()){
			Bundle extras = getIntent().getExtras();
			if(extras!=null)
				m_lesson_idx = extras.getInt("lesson", 0);
			
			loadLesson(m_lesson_idx);	
			
			TextView title = (TextView)findViewById(R.id.lbl_title);
			String s_title = Lessons.getTitle(this, m_lesson_idx, mIsDemo);
			title.setText(s_title);
			setTitle(s_title);
			
			Utility.hookButton(this, R.id.btn_go, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences("General", MODE_PRIVATE);
					// The mode is read on every click, with the quiz code as default. Any other
					// stored value opens Type.
					final int mode = settings.getInt("mode", AppMode.ModeQuiz.getModeCode());
					
					Intent intent = new Intent(getApplicationContext(), AppMode.ModeQuiz.getModeCode()==mode ? Quiz.class : Type.class );
					intent.putExtra("lesson", m_lesson_idx);
					startActivity(intent);					
				}
			});		
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);					
			
			// Converts a 120x80 dp thumbnail to pixels with integer arithmetic; DENSITY_DEFAULT is
			// 160, so a 240 dpi screen gives 180x120.
			final int tmb_w = metrics.densityDpi * 120 / DisplayMetrics.DENSITY_DEFAULT;
			final int tmb_h = metrics.densityDpi * 80 / DisplayMetrics.DENSITY_DEFAULT;
			
			// Each task holds 6 entries, shown as one page of the list
			getListView().setAdapter(new BaseAdapter() {
				// One cache slot per list row, sized like getCount, so the row position indexes it
				// directly.
				Bitmap m_scaled[] = new Bitmap[mLesson.mTasks.size() * Task.snEntries];
				
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
					  LayoutInflater inflater = (LayoutInflater)getApplicationContext().
							  getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					  convertView = inflater.inflate(R.layout.overview_list_entry, null);
					}
					
					TaskEntry e = getEntry(position);
					
					TextView sml = (TextView) convertView.findViewById(R.id.text);
					sml.setText(e.text);
					
					TextView title = (TextView) convertView.findViewById(R.id.title);
					
					// Only the first row of each task shows a page header. With 6 entries per
					// task, position 12 shows "Page 3" and position 13 shows none.
					if(position % Task.snEntries!=0)
						title.setVisibility(View.GONE);
					else{
						title.setVisibility(View.VISIBLE);
						title.setText(getString(R.string.Page_d, position / Task.snEntries + 1));
					}
					
					ImageView img = (ImageView) convertView.findViewById(R.id.image);					
										
					// Each row is decoded and scaled once, then reused as views are recycled
					// during scrolling. A picture that cannot be opened leaves the row without one.
					final Bitmap bitmap = m_scaled[position]==null ? getBitmap(e.image) : null;
					if(bitmap!=null)
						m_scaled[position] = Bitmap.createScaledBitmap(bitmap, tmb_w, tmb_h, true);
					img.setImageBitmap(m_scaled[position]);

					return convertView;
				}
				
				public int getCount()
				{
					// getEntry steps through tasks with this same stride, so every task must hold
					// at least snEntries entries.
					return mLesson.mTasks.size() * Task.snEntries;
				}
				
				public Object getItem(int position) {return null;}
				public long getItemId(int position) {return 0;}
			});
			
			getListView().setTextFilterEnabled(true);
			getListView().setOnItemClickListener(new OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	showPopup(getEntry(position));
		        }
		    });	
		}
	}
	
	private ListView getListView() {
		return (ListView)this.findViewById(R.id.list);
	}
	
	private TaskEntry getEntry(int position) {
		// With 6 entries per task, position 13 maps to task 2, entry 1.
		Task task = mLesson.mTasks.get(position / Task.snEntries);
		return task.mEntries.get(position % Task.snEntries);
	}
	
	private Bitmap getBitmap(String image)
	{
		Bitmap bitmap = null;
		try
		{
			// Embedded data is opened from assets by path; otherwise the same path is looked up in
			// the zip. Any failure returns null.
			if (FSUtil.isDataEmbedded()) {
				InputStream is = getAssets().open(image);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} else
				bitmap = FSUtil.extractZipBitmap(image);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	private void showPopup(TaskEntry taskEntry)
	{
		View layout = findViewById(R.id.popup_view);
		layout.setVisibility(View.VISIBLE);
		
		ImageView image_view = (ImageView)layout.findViewById(R.id.popup_image);
		TextView tv = (TextView)layout.findViewById(R.id.popup_text);
		
		// Decodes the full image again on every tap instead of using the thumbnail cache.
		image_view.setImageBitmap(getBitmap(taskEntry.image));
		image_view.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.popup_image_frame).setVisibility(View.VISIBLE);
		tv.setText(taskEntry.text);
		tv.setVisibility(View.VISIBLE);
		
		Utility.hookImageButton(layout, R.id.btn_pause, null);
		Utility.hookImageButton(layout, R.id.btn_next, null);
		Utility.hookImageButton(layout, R.id.btn_skip, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping playback before hiding keeps audio from continuing behind the closed
				// popup.
				mAudio.stop();
				hidePopup();
			}
		});
		
		layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);

		AssetFileDescriptor fd0 = null, fd1 = null;
		// Zip entries are fetched through FSUtil. For assets, a failing openFd leaves one or both
		// descriptors null, and they are passed on unchanged.
		if(!FSUtil.isDataEmbedded())
		{
			fd0 = FSUtil.extractZipFile(taskEntry.audio0);
			fd1 = FSUtil.extractZipFile(taskEntry.audio1);
		}
		else
		{
			try {
				fd0 = getAssets().openFd(taskEntry.audio0);
				fd1 = getAssets().openFd(taskEntry.audio1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The activity itself is handed over here, and its onCompletion closes the popup.
		mAudio.playSound(fd0, fd1, this, 500);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		hidePopup();
	}
	
	private void hidePopup() {
		findViewById(R.id.popup_view).setVisibility(View.GONE);
	}
}
