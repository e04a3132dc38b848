/*
 * Abstract base activity for lesson tests. It loads a lesson from the "lessons" asset folder, then
 * prepares each task's bitmaps. When data is embedded it decodes them straight from assets;
 * otherwise a background PrepareTask unpacks them from a zip behind a progress dialog. Results
 * reach subclasses through onLessonReady and onTaskReady. It also shows a popup for one task entry
 * with optional image, text and delayed audio, and turns the end-of-lesson dialog result into
 * finishing, buying, the next lesson or a skip. A single Handler holds at most one pending delayed
 * call, and onPause clears it.
 */
package com.obnovia.likekids.lessons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.audio.AudioPlayer;
import com.obnovia.likekids.audio.IAudioPlayer;
import com.obnovia.likekids.audio.IAudioPlayer.IListener;
import com.obnovia.likekids.model.Lesson;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;
import com.obnovia.likekids.utility.FSUtil;
import com.obnovia.likekids.utility.Utility;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base Test Activity, menu, audio and reference media
 * 
 */
public abstract class BaseTest extends Activity implements IListener {

	/**
	 * Passed as the delay argument to each mAudio.playSound call.
	 */
	private static final int sSoundDelay = 1000;
	protected static final int MENU_TOGGLE_SOUND = Menu.FIRST;

	/**
	 * Each delayedCall clears this Handler before posting, so only the latest callback can be
	 * pending.
	 */
	private Handler mDelayer = new Handler();
	/**
	 * Set only on API levels up to ECLAIR_MR1 for packages containing ".he". Otherwise it stays
	 * null and setupFont leaves views unchanged.
	 */
	private Typeface mTypeface = null;
	
	/**
	 * Set by loadLesson: true only when the "lessons" asset folder lists exactly three entries.
	 */
	protected boolean misDemo;
	protected Lesson mLesson = null;
	/**
	 * Starts sized by Task.snEntries. prepareTask and PrepareTask replace it with one slot per
	 * entry of the current task.
	 */
	protected Bitmap mBmp[] = new Bitmap [Task.snEntries];
	/**
	 * The provider sends each media lookup through resolve, so audio comes from the same
	 * embedded-or-zip source as the images.
	 */
	protected IAudioPlayer mAudio = new AudioPlayer(new IAudioPlayer.IProvider() {

		@Override
		public AssetFileDescriptor get(String media) {
			return resolve(media);
		}
	});
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		UISounds.initialize(getApplicationContext());

		if (Build.VERSION_CODES.ECLAIR_MR1 >= Build.VERSION.SDK_INT &&
				getPackageName().contains(".he"))
			mTypeface = Typeface.createFromAsset(getAssets(), "arial.ttf");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// An unpack cut short also drops the lesson, because its bitmaps were never completed.
		if (isUnpacking()) {
			stopUnpacking();
			mLesson = null;
		}
		mAudio.stop();
		hidePopup();
		// Drops a pending popup sound so it cannot start after the activity is paused.
		mDelayer.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mAudio.stop();
	}

	////////////////////////////////////////////////////////////
	// Runner base
	
	abstract protected void onTaskReady(boolean isReady);
	abstract protected void startLesson();
	abstract protected void onLessonReady();

	/**
	 * Non-null only while a PrepareTask is running. onCancelled, onPostExecute and stopUnpacking
	 * reset it.
	 */
	AsyncTask<Task, Integer, Boolean> mUnzipTask = null;
	
	protected boolean isUnpacking() {
		return null != mUnzipTask;
	}
	
	protected void stopUnpacking() {
		if (null != mUnzipTask)
			mUnzipTask.cancel(true);
		mUnzipTask = null;
	}
	
	protected final void delayedCall(Runnable r, int delay) {
		mDelayer.removeCallbacksAndMessages(null);
		mDelayer.postDelayed(r, delay);
	}
	protected final void clearDelayedCall() {
		mDelayer.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A missing "result" extra counts as MainMenu. Skip15 and Skip30 load asset-list indexes 1
		// and 2.
		if (requestCode == DlgLessonEnd.sRequestCode) {
			if (resultCode == RESULT_OK) {
				int res = data.getIntExtra("result", DlgLessonEnd.Result.MainMenu.code);
				if (DlgLessonEnd.Result.MainMenu.code == res)
					finish();
				else if (DlgLessonEnd.Result.Buy.code == res)
					buyFull();
				else if (DlgLessonEnd.Result.Next.code == res)
					startLesson();
				else if (DlgLessonEnd.Result.Skip15.code == res)
					loadLesson(1);
				else if (DlgLessonEnd.Result.Skip30.code == res)
					loadLesson(2);
			}
		}
		// Checked for every request code, so any cancelled result ends this activity. For example,
		// DlgLessonEnd returns RESULT_CANCELED when started without extras.
		if (RESULT_CANCELED == resultCode)
			finish();
	}

	protected void showLessonEndMsg(int nextlesson)
	{
		// When nextlesson equals the number of lessons, the dialog gets -1. For example, with 3
		// lessons and nextlesson 3 it gets NextLs -1.
		boolean all = false;
		int nl = 0;

		try {
			nl = getAssets().list("lessons").length;
			all = (nl == nextlesson);
		} catch (IOException e) {
			e.printStackTrace();
			// If the lessons cannot be listed, the activity closes instead of showing the dialog.
			finish();
			return;
		}
		
		Intent i = new Intent(this, DlgLessonEnd.class);
		i.putExtra("IsDemo", misDemo);
		i.putExtra("NextLs", all ? -1 : nextlesson);

		this.startActivityForResult(i, DlgLessonEnd.sRequestCode);
	}

	protected void buyFull()
	{
		Utility.buyFull(getApplicationContext());
		finish();
	}
	
	protected boolean loadLesson(int idx)
	{
		AssetManager assetMgr = getAssets();
		
		// Reset before listing, so any failure below leaves misDemo false.
		misDemo = false;
		try {
			String [] lessons = assetMgr.list("lessons");
			// An index past the end fails without touching mLesson; with 3 lessons, idx 3 returns
			// false.
			if (lessons.length <= idx)
				return false;

			misDemo = (3 == lessons.length);

			mLesson = new Lesson();
			if (!mLesson.load(getBaseContext(), FSUtil.combine("lessons/", lessons[idx])))
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// The title number is LessonsList.realID for this index plus one. onLessonReady runs only
		// after a successful load.
		setTitle(getString(R.string.StrLesson) + " "
				+ (1 + LessonsList.realID(misDemo, idx)));
		onLessonReady();
		return true;
	}

	final void goToNextTask(boolean ask, final Task task)
	{
		// Without asking, it prepares at once. Otherwise a non-cancelable dialog either prepares
		// the task (OK) or finishes the activity (No).
		if (!ask)
			prepareTask(task);
		else {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.StrBtnContinue);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// BUTTON1 and BUTTON2 are the older names for the positive and negative dialog
					// buttons.
					if (DialogInterface.BUTTON1 == which)
						prepareTask(task);
					else if (DialogInterface.BUTTON2 == which)
						finish();
				}
			};
			b.setPositiveButton(getString(R.string.Ok), listener);
			b.setNegativeButton(getString(R.string.No), listener);
			b.setCancelable(false);
			b.show();
		}
	}
	
	final protected boolean prepareTask(Task task)
	{
		boolean res = true;

		// The embedded path decodes synchronously and calls onTaskReady before returning. The zip
		// path returns as soon as PrepareTask starts, and onTaskReady arrives later from
		// onPostExecute.
		if (FSUtil.isDataEmbedded()) {
			try {
				mBmp = new Bitmap[task.mEntries.size()];
				for (int i=0; task.mEntries.size() != i; i++) {
					InputStream is = getAssets().open(task.mEntries.get(i).image);
					mBmp[i] = BitmapFactory.decodeStream(is);
					is.close();
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
				// An IOException partway through keeps the bitmaps already decoded; later slots
				// stay null and onTaskReady gets false.
				res = false;
			}
			onTaskReady(res);
		}
		else {
			ProgressDialog progressDialog = new ProgressDialog(BaseTest.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.StrDecompressing);
			progressDialog.setMessage(getString(R.string.StrPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			mUnzipTask = new PrepareTask(progressDialog).execute(task);
			// AsyncTask.execute returns the task itself, so res is true whenever the task was
			// started.
			res = null != mUnzipTask;
		}

		return res;
	}
	
	/**
	 * Fills mBmp from the zip off the UI thread and drives the progress dialog. It ends by
	 * clearing mUnzipTask so isUnpacking turns false.
	 */
	private class PrepareTask extends AsyncTask<Task, Integer, Boolean> {

		private ProgressDialog mProgressDialog = null;

		PrepareTask(ProgressDialog progressDialog) {
			mProgressDialog = progressDialog;
		}
		
		protected void onCancelled() {
			if(null != mProgressDialog)
				mProgressDialog.dismiss();
			mUnzipTask = null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			if (null != mProgressDialog)
                mProgressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(Boolean result) {
        	if (null != mProgressDialog)
        		mProgressDialog.dismiss();
        	mUnzipTask = null;
        	// A cancelled run reports not ready even if the loop had finished.
        	onTaskReady(!isCancelled() && result);
        }

 		@Override
		protected Boolean doInBackground(Task... params) {
        	// Uses the zip if it is already open, or tries to open it. If neither works, it
        	// returns false and mBmp is left as it was.
        	if (FSUtil.isReady() || FSUtil.openZip()) {
        		
        		Task task = params[0];
        		int progress = 0;
        		// One step per entry. For example, 4 entries publish 25, 50, 75, 100. An empty task
        		// never divides, because the loop does not run.
        		int total = task.mEntries.size();
        		
        		mBmp = new Bitmap[task.mEntries.size()];
        		
	        	for (int i=0; task.mEntries.size() != i; i++) {
	        		mBmp[i] = FSUtil.extractZipBitmap(task.mEntries.get(i).image);
	        		publishProgress(100 * ++progress / total);
		        	// Cancellation is checked only after each entry is extracted, so the current
		        	// entry always completes.
		        	if (isCancelled())
		        		return false;
	        	}
	        	return true;
        	}
			return false;
		} 
	}
	
	/**
	 * Not embedded: the zip-backed descriptor from FSUtil. Embedded: the asset's own descriptor,
	 * or null if it cannot be opened.
	 */
	private AssetFileDescriptor resolve(String fileName)
	{
		if (!FSUtil.isDataEmbedded())
			return FSUtil.getAssetFileDescriptor(fileName);
		else {
			try {
				return getAssets().openFd(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	protected void playSound(String audio0, String audio1, IListener listener)
	{
		// The "voices_mode" preference in "General" picks the clips. "Both" plays audio0 then
		// audio1, "Man" plays only audio1, and any other value plays only audio0.
		String mode = getSharedPreferences("General", MODE_PRIVATE).getString("voices_mode", "Both");
		if (mode.equals("Both"))
			mAudio.playSound(audio0, audio1, listener, sSoundDelay);
		else if (mode.equals("Man"))
			mAudio.playSound(audio1, listener, sSoundDelay);
		else
			mAudio.playSound(audio0, listener, sSoundDelay);
	}

	protected void playQuizSound(String audio0, String audio1, IListener listener)
	{
		String mode = getSharedPreferences("General", MODE_PRIVATE).getString("voices_mode", "Both");
		// The condition holds only when the mode is "Man". "Both" and every other value play
		// audio0.
		if (!mode.equals("Both") && mode.equals("Man"))
			mAudio.playSound(audio1, listener, sSoundDelay);
		else
			mAudio.playSound(audio0, listener, sSoundDelay);
	}
	
	/**
	 * The base class never shows the romanized line. A subclass returns true to allow it when the
	 * entry has romanization.
	 */
	protected boolean showPopupRomanization()
	{
		return false;
	}
	
	protected final void showPopup(Task task, int id, boolean image, boolean text, boolean sound, boolean show_controls)
	{
		// Does nothing for a null task or an id beyond its entries. The image part also needs a
		// matching slot in mBmp.
		if (null != task && id < task.mEntries.size()) {
			final TaskEntry entry = task.mEntries.get(id);
			if (image || text) {
				View layout = findViewById(R.id.popup_view);
				layout.setVisibility(View.VISIBLE);
				layout.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Lifting a touch on the popup dismisses it as not aborted. Returning
						// false leaves the event unconsumed.
						if (MotionEvent.ACTION_UP == event.getAction())
							popupDismissed(false);
						return false;
					}
				});
				ImageView image_view = (ImageView) layout.findViewById(R.id.popup_image);
				if (image && id < mBmp.length)
				{
					image_view.setImageBitmap(mBmp[id]);
					image_view.setVisibility(View.VISIBLE);
					layout.findViewById(R.id.popup_image_frame).setVisibility(View.VISIBLE);
				}
				else {
					image_view.setVisibility(View.GONE);
					layout.findViewById(R.id.popup_image_frame).setVisibility(View.GONE);
				}
				if (!text) {
					layout.findViewById(R.id.popup_text).setVisibility(View.GONE);
					layout.findViewById(R.id.popup_text_romanized).setVisibility(View.GONE);
				}
				else {
					TextView tv = (TextView) layout.findViewById(R.id.popup_text);
					tv.setText(entry.text);
					tv.setVisibility(View.VISIBLE);
					setupFont(tv);
					tv = (TextView) layout.findViewById(R.id.popup_text_romanized);
					if (showPopupRomanization() && entry.hasRomanization(this)) {
						tv.setText(entry.romanization);
						tv.setVisibility(View.VISIBLE);
						setupFont(tv);
					}
					else
						tv.setVisibility(View.GONE);
				}
				if (!show_controls)
					layout.findViewById(R.id.buttons).setVisibility(View.GONE);
				else {
					layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
					Utility.hookImageButton(layout, R.id.btn_pause, new OnClickListener() {
						// Each popup with controls gets a fresh listener that starts unpaused,
						// which matches checkPauseButtonImage(false) below.
						private boolean paused = false;
						@Override
						public void onClick(View v) {
							paused = !paused;
							mAudio.pause(paused);
							checkPauseButtonImage(paused);
						}
					});
					checkPauseButtonImage(false);
					Utility.hookImageButton(layout, R.id.btn_next, new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupDismissed(false);
						}
					});
					Utility.hookImageButton(layout, R.id.btn_skip, new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Skip is the only control that reports the dismissal as aborted.
							popupDismissed(true);
						}
					});
				}
			}
			if (sound) {
				// Playback starts 750 after showing and replaces any other pending delayed call.
				// This activity is the listener, so the end of playback reaches onCompletion and
				// closes the popup.
				delayedCall(new Runnable() {
					public void run() {
						playSound(entry.audio0, entry.audio1, BaseTest.this);
					}}, 750);
				checkPauseButtonImage(false);
			}
		}
	}

	private void checkPauseButtonImage(boolean paused)
	{
		int pause_res = R.drawable.ic_media_pause;
		int play_res = R.drawable.ic_media_play;
		ImageButton btn = (ImageButton) findViewById(R.id.btn_pause);
		btn.setImageResource(paused ? play_res : pause_res);
	}
	
	private void popupDismissed(boolean aborted)
	{
		// Hides the popup and stops audio before the subclass hears of the dismissal, so its next
		// step starts from a silent screen.
		hidePopup();
		mAudio.stop();
		onPopupDismissed(aborted);
	}
	
	abstract protected void onPopupDismissed(boolean aborted);
	
	protected void hidePopup()
	{
		findViewById(R.id.popup_view).setVisibility(View.GONE);
	}
	
	@Override
	public void onCompletion() {
		popupDismissed(false);
	}
	
	//////////////////////////////////////////////////////////////////////
	// OPTIONS MENU
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
 	   return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on each opening so its label and icon match the current sound state.
    	menu.clear();
        menu.add(Menu.NONE, MENU_TOGGLE_SOUND, Menu.NONE, getString(UISounds.isEnabled() ? R.string.StrSoundOff : R.string.StrSoundOn)).
        	 setIcon(UISounds.isEnabled() ?
        			 android.R.drawable.ic_lock_silent_mode :
        			 android.R.drawable.ic_lock_silent_mode_off);
        return true;
    }
	
 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
   	   switch (item.getItemId()) {
 	     case MENU_TOGGLE_SOUND: {
 	    	 // Flips this package's UISounds, copies the new state to the grammar package's
 	    	 // UISounds, and saves it under "sounds".
 	    	 UISounds.enable(!UISounds.isEnabled());
 			 com.obnovia.likekids.grammar.UISounds.enable(UISounds.isEnabled());
 			 getSharedPreferences("General", MODE_PRIVATE).edit().putBoolean("sounds", UISounds.isEnabled()).commit();
 		   } return true;
       }
       return false;
	}

	protected void setupFont(TextView tv)
	{
		if (null != mTypeface)
			tv.setTypeface(mTypeface);
	}
	
	/**
	 * page is zero-based, so page 0 is shown as 1 in the Page_d text after the lesson number.
	 */
	protected void setTitle(int lesson, int page)
	{
		String title = getString(R.string.StrLesson) + " "
				+ (1 + LessonsList.realID(misDemo, lesson)) + " "
				+ getString(R.string.Page_d, page+1);
		setTitle(title);
	}
}
