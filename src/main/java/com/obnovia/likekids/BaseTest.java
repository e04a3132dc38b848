/*
 * Abstract activity base for lesson screens: it loads a lesson from the "lessons" asset folder,
 * prepares each task's images and sounds, shows an entry in a popup while playing its clips, and
 * handles the end-of-lesson dialog. The usual flow is loadLesson, then the subclass's
 * onLessonReady, then prepareTask, which fills mBmp and mSounds and then calls onTaskReady. After
 * that, showPopup displays an entry and schedules its sound. The activity is itself the completion
 * listener, so the end of playback dismisses the popup and reaches onPopupDismissed. Leaving the
 * screen through onPause cancels unpacking, audio, the popup and any pending delayed call.
 */
package com.obnovia.likekids;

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
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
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

import com.obnovia.likekids.model.Lesson;
import com.obnovia.likekids.model.Task;
import com.obnovia.likekids.model.TaskEntry;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Random;

public abstract class BaseTest extends Activity implements OnCompletionListener{

	/**
	 * Holds at most one pending call, because delayedCall clears the queue before posting.
	 */
	private Handler 	mDelayer = new Handler();
	/**
	 * Stays null unless the API level is at most ECLAIR_MR1 and the package name contains ".he".
	 * When null, setupFont leaves views unchanged.
	 */
	private Typeface	mTypeface = null;
	
	protected Lesson mLesson = null;
	/**
	 * Replaced by prepareTask or PrepareTask with an array sized to the task's entries. An entry's
	 * image sits at that entry's index.
	 */
	protected Bitmap mBmp[] = new Bitmap[Task.snEntries];
	/**
	 * Keyed by the asset path named in each entry. A name that was never loaded looks up as null,
	 * and AudioPlayer then treats that clip as absent.
	 */
	protected HashMap<String, AssetFileDescriptor> mSounds = new HashMap<String, AssetFileDescriptor>();
	
	protected AudioPlayer mAudio = new AudioPlayer();
	
	protected boolean misDemo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		UISounds.initialize(getApplicationContext());
		
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ){
			if (-1 != getPackageName().indexOf(".he")){
				mTypeface = Typeface.createFromAsset(getAssets(), "arial.ttf");		
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		if(isUnpacking()){
			stopUnpacking();
			// The half-prepared task is abandoned, and the lesson reference is dropped with it.
			mLesson = null;
		}
		
		mAudio.stop();
		hidePopup();
		// Removes a sound scheduled by showPopup, so it cannot start after the activity is paused.
		mDelayer.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop(){
		super.onStop();
			
		mAudio.stop();
	}

	/**
	 * Non-null only while a PrepareTask is running. It is cleared by onPostExecute, onCancelled
	 * and stopUnpacking.
	 */
	AsyncTask<Task, Integer, Boolean> mUnzipTask = null;
	
	protected boolean isUnpacking(){
		return null != mUnzipTask; 
	}
	
	protected void stopUnpacking(){
		if(null != mUnzipTask)
			mUnzipTask.cancel(true);
		mUnzipTask = null;
	}
	
	protected final void delayedCall(Runnable r, int ms){
		mDelayer.removeCallbacksAndMessages(null);
		mDelayer.postDelayed(r, ms);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1 is the one showLessonEndMsg uses. Skip15 loads lesson index 1, and Skip30
		// loads index 2.
		if( requestCode == 1 &&  resultCode == RESULT_OK){
			int result = data.getIntExtra("result", DlgLessonEnd.Result.MainMenu.code);

			if(DlgLessonEnd.Result.Next.code == result){
				startLesson();
				
			}else if(DlgLessonEnd.Result.Skip15.code == result){
				loadLesson(1);
				
			}else if(DlgLessonEnd.Result.Skip30.code == result){
				loadLesson(2);

			}else if(DlgLessonEnd.Result.MainMenu.code == result){
				finish();
				
			}else if(DlgLessonEnd.Result.MainMenu.code == result){
				finish();			

			}else if(DlgLessonEnd.Result.Buy.code == result){
				buyFull();			
			}
				
		}
		
		// A cancelled dialog, for example one started without extras, also closes this activity.
		if(resultCode == RESULT_CANCELED){
			finish();
		}
	}
	
	protected abstract void startLesson();
	
	/**
	 * Sends -1 as the next lesson when nextlesson equals the number of lesson folders. For
	 * example, with 3 folders and nextlesson 3, the dialog gets -1. A failed listing finishes the
	 * activity instead.
	 */
	protected void showLessonEndMsg(int nextlesson){
		int nl;
		try {
			nl = getAssets().list("lessons").length;
		} catch (IOException e) {e.printStackTrace();
			finish();
			return;
		}
		
		boolean all = (nl == nextlesson);
		Intent i = new Intent(BaseTest.this, DlgLessonEnd.class);
		i.putExtra(DlgLessonEnd.sIsDemo , misDemo);
		i.putExtra(DlgLessonEnd.sNextLs , all ? -1 : nextlesson);
		startActivityForResult(i, 1);		
	}
	
	protected void buyFull(){
		// The store id is the package name with every "free" removed, so "com.x.appfree" becomes
		// "com.x.app". The activity finishes whether or not the store opens.
		String pkg = getApplicationContext().getPackageName().replaceAll("free", "");
		
		final String APP_PNAME = "market://details?id=" + pkg;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_PNAME)));
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		finish();
	}
	
	protected abstract void onLessonReady();
	
	protected boolean loadLesson(int idx){		
		AssetManager assetMgr = getAssets();
		
		// Reset first, so any failure before the folders are counted leaves the flag false.
		misDemo = false;
		// loading the lesson at idx as current one
		try {
			String[] lessons = assetMgr.list("lessons");
			// Returns false, without calling onLessonReady, when idx is past the last folder, the
			// listing throws, or Lesson.load fails.
			if(lessons.length <= idx)
				return false;
			
			// Demo mode means exactly three lesson folders are present.
			misDemo = ( 3 == lessons.length );
			
			mLesson = new Lesson();
			if(!mLesson.load(this.getBaseContext(), FSUtil.combine("lessons/", lessons[idx]))){
				return false;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		final int lessonNo  = Lessons.realID(misDemo, idx);
		// The title shows the one-based number that Lessons.realID returns.
		setTitle(this.getString(R.string.StrLesson) + " " + (lessonNo + 1));
		
		onLessonReady();
		return true;
	}
	
	/**
	 * When nextPage is set, the user must answer a non-cancelable dialog: Ok prepares the task,
	 * and No finishes the activity.
	 */
	final void goToNextTask(boolean nextPage, final Task t){
		if(!nextPage){
			prepareTask(t);
		}else{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.StrBtnContinue);	
			b.setPositiveButton(this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prepareTask(t);
				}
			});		
			b.setNegativeButton(this.getString(R.string.No), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			b.setCancelable(false);
			b.show();
		}
	}
	
	/**
	 * Extracts a task's clips and images from the zip in the background when the data is not
	 * embedded in the assets. Each entry counts as three progress steps: two sounds and one image.
	 */
	private class PrepareTask extends AsyncTask<Task, Integer, Boolean>{

		private ProgressDialog mProgressDialog = null;
		
		PrepareTask(ProgressDialog progressDialog){
			mProgressDialog = progressDialog;
		}
		
		@Override
		protected void onCancelled() {
			if(null != mProgressDialog)
				mProgressDialog.dismiss();
			
			mUnzipTask = null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(null != mProgressDialog)
				mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(null != mProgressDialog)
				mProgressDialog.dismiss();
			
			mUnzipTask = null;
			// onTaskReady receives false if the zip could not be opened or extraction stopped
			// early.
			onTaskReady(!this.isCancelled() && result);
		}

		@Override
		protected Boolean doInBackground(Task... params) {
			// Reuses an already open zip and tries to open it only otherwise. A failure returns
			// false.
			if(	FSUtil.isReady() ||
				FSUtil.openZip() ){
				
				Task t = params[0];
				
				int cnt   = 0;
				// Progress is a percentage of all steps. With 4 entries, total is 12, so the first
				// sound reports 100*1/12 = 8.
				int total = t.mEntries.size()*3;
				
				mBmp = new Bitmap[t.mEntries.size()];
				
				mSounds.clear();
				
				for(int i=0;  t.mEntries.size() != i; ++i){
					mSounds.put(t.mEntries.get(i).audio0, FSUtil.extractZipFile(t.mEntries.get(i).audio0));	publishProgress(100*(++cnt)/total);
					mSounds.put(t.mEntries.get(i).audio1, FSUtil.extractZipFile(t.mEntries.get(i).audio1)); publishProgress(100*(++cnt)/total);
					
					// Checked once per entry, after both of its sounds, so cancelling can still
					// let the current entry finish.
					if(isCancelled())
						return false;
				}
				
				for(int i=0;  t.mEntries.size() != i; ++i){
					mBmp[i] = FSUtil.extractZipBitmap(t.mEntries.get(i).image); publishProgress(100*(++cnt)/total);
					
					if(isCancelled())
						return false;
				
				}				
				return true;
			}else {
				return false;
			}
		}
	}	
	/**
	 * Embedded data loads synchronously from assets, and onTaskReady runs before this method
	 * returns. Otherwise the method returns true at once, and the outcome arrives later through
	 * PrepareTask's onTaskReady. With embedded data, the first IOException stops loading and
	 * reports false.
	 */
	protected final boolean prepareTask (Task t){
		if(FSUtil.isDataEmbedded()){
			try {
			
				mSounds.clear();
				
				mBmp = new Bitmap[t.mEntries.size()];
				for(int i=0;  t.mEntries.size() != i; ++i){
					mBmp[i] = BitmapFactory.decodeStream(getAssets().open( t.mEntries.get(i).image ));
				
					mSounds.put(t.mEntries.get(i).audio0, getAssets().openFd( t.mEntries.get(i).audio0 ));				
					mSounds.put(t.mEntries.get(i).audio1, getAssets().openFd( t.mEntries.get(i).audio1 ));
				}
			} catch (IOException e) {
				e.printStackTrace();
				onTaskReady(false);
				return false;
			}
			
			onTaskReady(true);
			return true;
			
		}else{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.StrDecompressing);
			progressDialog.setMessage(this.getString(R.string.StrPleaseWait));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			mUnzipTask = new PrepareTask(progressDialog).execute(t);
			return true;
		}
	}

	protected abstract void onTaskReady(Boolean isReady);
	
	
	/**
	 * Passed to AudioPlayer, so the next clip, or the final completion, comes one second after a
	 * clip ends.
	 */
	private static final int sSoundDelay = 1000;
	/**
	 * The voices_mode preference chooses the clips. "Both" plays audio0 then audio1, "Man" plays
	 * only audio1, and any other value plays only audio0.
	 */
	protected void playSound(final String audio0, final String audio1, OnCompletionListener listener){
		final String mode = getSharedPreferences("General", MODE_PRIVATE).getString("voices_mode", "Both");
		
		String file0 = audio0;
		String file1 = audio1;
		
		if(mode.equals("Both")){
			
		}else{
			if(mode.equals("Man"))
				file0 = file1;
			file1 = null;
		}
		
		mAudio.playSound(mSounds.get(file0), mSounds.get(file1), listener, sSoundDelay);
	}

	protected final void showPopup(final Task t, final int idx, boolean bShowImage, boolean bShowText, boolean bPlaySound){
		// The pause, next and skip buttons are hooked only when image, text and sound are all
		// requested.
		showPopup(t, idx, bShowImage, bShowText, bPlaySound, bShowImage && bShowText && bPlaySound);
	}
	
	protected final void showPopup(final Task t, final int idx, boolean bShowImage, boolean bShowText, boolean bPlaySound, boolean bHookBtns){
		
		// Returns silently for a null task or an index past the last entry.
		if(t          == null ||
		   idx        >= t.mEntries.size()	) 
			return;
		
		final TaskEntry e = t.mEntries.get(idx);
		if(bShowImage	|| bShowText){
			View layout = findViewById(R.id.popup_view);
			layout.setVisibility(View.VISIBLE);
			
			// Lifting a finger on the popup dismisses it as not skipped. Returning false leaves
			// the event unconsumed.
			layout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					if(MotionEvent.ACTION_UP == evt.getAction())
							popupDismissed(false);
					
					return false;
				}
			});
			
			
			ImageView image = (ImageView) layout.findViewById(R.id.popup_image);
			// The image is hidden when it is not requested or when mBmp has no slot for idx.
			if(!bShowImage || idx >= mBmp.length){
				image.setVisibility(View.GONE);
				layout.findViewById(R.id.popup_image_frame).setVisibility(View.GONE);			
			}else{
				image.setImageBitmap(mBmp[idx]);
				image.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.popup_image_frame).setVisibility(View.VISIBLE);			
			}
			
			if(bShowText){
				TextView txt = ((TextView)layout.findViewById(R.id.popup_text));
				txt.setText(e.text);
				txt.setVisibility(View.VISIBLE);
				
				setupFont(txt);
			}else{
				layout.findViewById(R.id.popup_text).setVisibility(View.GONE);
			}
			
			if(bHookBtns){
				Utility.hookImageButton(layout, R.id.btn_pause, new OnClickListener() {
					
					// The pause state belongs to this listener. Resuming restarts both clips from
					// the beginning, with this activity as the completion listener.
					private boolean paused = false;
					
					@Override
					public void onClick(View v) {
						ImageButton btn = ((ImageButton)v);
						if(!paused){
							paused = true;
							mAudio.stop();
							btn.setImageResource(android.R.drawable.ic_media_play);
						
						}else{
							paused = false;
							playSound(e.audio0, e.audio1, BaseTest.this);
							btn.setImageResource(android.R.drawable.ic_media_pause);
						
						}
					}
				});
				
				Utility.hookImageButton(layout, R.id.btn_next, new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupDismissed(false);
					}
				});
				
				Utility.hookImageButton(layout, R.id.btn_skip, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						popupDismissed(true);					
					}
				});
				
				layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
			}else{
				layout.findViewById(R.id.buttons).setVisibility(View.GONE);
			}
			
		}
		
		// Sound starts 750 ms later through delayedCall, which replaces any earlier pending call.
		// Its completion then dismisses the popup through onCompletion.
		if(bPlaySound)
			delayedCall(new Runnable(){

				@Override
				public void run() {
					playSound(e.audio0, e.audio1, BaseTest.this);						
				}
			}, 750);
	}
	
	/**
	 * Stopping audio here also cancels a delayed completion, so onCompletion cannot dismiss a
	 * second time.
	 */
	private void popupDismissed(boolean skipped){
		hidePopup();
		mAudio.stop();
		onPopupDismissed(skipped);
	}
	
	protected void hidePopup(){
		findViewById(R.id.popup_view).setVisibility(View.GONE);		
	}
	
	protected abstract void onPopupDismissed(boolean skipped);
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		popupDismissed(false);
	}
	
	protected static final int MENU_TOGGLE_SOUND = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening, so its label and icon match the current UISounds
		// state.
		menu.clear();
		menu.add(Menu.NONE, MENU_TOGGLE_SOUND, Menu.NONE, getString(UISounds.isEnabled() ? R.string.StrSoundOff : R.string.StrSoundOn)).setIcon(UISounds.isEnabled() ? android.R.drawable.ic_lock_silent_mode : android.R.drawable.ic_lock_silent_mode_off );
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case MENU_TOGGLE_SOUND:	{
			UISounds.enable(!UISounds.isEnabled());
			// The new state is saved under "sounds" in the "General" preferences.
			this.getSharedPreferences("General", MODE_PRIVATE).edit().putBoolean("sounds", UISounds.isEnabled()).commit();
			return true;
		}
		}
		
		return false;
	}
	
	
	/**
	 * Shuffles any array in place by swapping each slot with a random position up to it, so every
	 * order is equally likely. Non-array arguments are ignored.
	 */
	static public final void shuffle (final Object myArray) {
        // A null argument throws at getClass.
        if(myArray.getClass().isArray()) {
            Random rgen = new Random();  // Random number generator
            final int l = Array.getLength(myArray);
            for (int i=0; i<l; i++) {
                int randomPosition = rgen.nextInt(i + 1);
                Object temp = Array.get(myArray, i);
                Array.set(myArray, i, Array.get(myArray, randomPosition));
                Array.set(myArray, randomPosition, temp);
            }
        }
	}
	
	protected void setupFont(TextView v){
		if(mTypeface != null)
			v.setTypeface(mTypeface);
	}

	protected void setTitle(int iLesson, int ipage){
		// Both the lesson and the page are shown one-based. For example, page index 0 is displayed
		// through Page_d as 1.
		final String title = getString(R.string.StrLesson)+" "+( Lessons.realID(misDemo, iLesson) + 1 ) + 
									" "+getString(R.string.Page_d, ipage + 1);
		setTitle(title);
	}
}
