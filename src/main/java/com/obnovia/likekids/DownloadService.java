/*
 * Runs one download in the background as a service and reports its progress as an ongoing
 * notification. When an activity has set a Handler through SetHandler, it also reports as
 * MSG_PROGRESS and MSG_FINISH messages. onStart reads the url and target file, builds the
 * notification, goes foreground on Eclair and later, and starts an AsyncTask that fetches the file
 * over HTTP, resuming with Range requests after short reads. When the task ends, the service posts
 * a result notification if no handler is set, messages the handler, and stops itself. Stopping the
 * service earlier cancels the task and deletes the partial file.
 */
package com.obnovia.likekids;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.obnovia.likekids.menu.Main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {

    public static final int MSG_START = 0;
    public static final int MSG_PROGRESS =1;
    public static final int MSG_FINISH = 2;
    /**
     * Two ids keep the result notification apart from the progress one, so clearing the progress
     * notification leaves the result visible.
     */
    private static int NOTIFICATION_ID_PROGRESS = 1;
    private static int NOTIFICATION_ID_FINISH = 2;

    private static final String TAG = "DownloadService";

    private NotificationManager mNM;
    private String m_url;
    private String m_tofile;
    /**
     * Last percentage published, kept so that SetHandler can resend it to a newly set handler.
     */
    private int mProgress = 0;

    private Notification mNotification;
    private RemoteViews mContentView;

    private Handler mHandler = null;

    @Override
    public void onCreate(){
        Log.d(TAG,"onCreate()");
	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG,"onStart()");

	Bundle extras = intent.getExtras(); 
	m_url = extras != null ? extras.getString("url") : null;
	m_tofile = extras != null ? extras.getString("file") : null;

	// Without both extras there is nothing to fetch, so the service stops at once.
	if (m_url==null || m_tofile==null)
	    stopSelf();
	else{
	    ConstructNotification(0);

	    // startForeground is called only from API level 5 on, using the progress notification
	    // built just before.
	    if ( Build.VERSION_CODES.ECLAIR <= Build.VERSION.SDK_INT ) {
		 new Object() {
		     void run(){startForeground( NOTIFICATION_ID_PROGRESS, mNotification );}
		 } .run();
	    }

	    download();
	}
    }
    
    @Override
    public void onDestroy() {
        // cancel(true) lets the task's onCancelled delete the partial file and clear the progress
        // notification.
        if ( mTask != null)
	    mTask.cancel(true);
	clearNotification();
    }


    AsyncTask<String, Integer, Boolean> mTask=null;
    
    public void SetHandler(Handler h){
	mHandler = h;
	// Only a running task republishes; a finished or not yet started task sends nothing.
	if ( mHandler != null && mTask !=null )
	    if ( mTask.getStatus() == AsyncTask.Status.RUNNING )
		publishProgress( mProgress );
    }

    public class LocalBinder extends Binder {
	DownloadService getService() {
            return DownloadService.this;
	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();



    private  void download(){
	// Shows 0% in the notification before the task starts.
	publishProgress( 0 );

	class DownloadTask extends AsyncTask<String, Integer, Boolean> {

	    // Cancels the download
	    @Override
	    protected void onCancelled() {
	    	// A cancelled download leaves no partial file behind.
	    	new File( m_tofile ).delete();
		clearNotification();
	    }

          @Override
          protected void onProgressUpdate(Integer... progress) {
	    	    mProgress = progress[0];
	    	    DownloadService.this.publishProgress(mProgress);
	    }

	    @Override
	    protected void onPreExecute(){
            	mProgress = 0;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {

	    	// The result notification is posted only when no activity is listening; a listening
	    	// activity shows its own dialog instead.
	    	if (mHandler == null )
	    	    notifyFinish( result );
		notifyHandler(MSG_FINISH, result ? 1 : 0);
		stopSelf();
	    }
	    
	    @Override
	    protected Boolean doInBackground(String... params) {
		// The target path must contain a '/', and everything before the last one is created as the
		// directory.
		File dir = new File(m_tofile.substring(0, m_tofile.lastIndexOf('/')) );
		dir.mkdirs();
		File f = new File( m_tofile );
		
		// Each run starts from an empty file, so the first request carries no Range header.
		f.delete();

		try {
		    
		    // Up to 100 connections are tried in all, and each retry resumes from the current file
		    // length.
		    final int maxRetry=100;
		    int numRetry = maxRetry;
			
		    while (true) {
			// downloadedBytes is reread from the file on each pass, so a retry asks only for the
			// bytes after those already written.
			int downloadedBytes = (int)f.length();

			URL url = new URL(m_url);
			HttpURLConnection  conn = (HttpURLConnection ) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (0 != downloadedBytes)
			    conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");

			conn.connect();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			// -1 when the response gives no length (a chunked one): then the end of the stream ends the file.
			int contentLength = conn.getContentLength();
			// contentLength counts only the bytes still to come, so adding what is already on disk
			// gives the whole size, for example 400 on disk plus 600 sent gives 1000.
			int lenghtOfFile = contentLength + downloadedBytes;

			// download the file
			InputStream input = new BufferedInputStream(conn.getInputStream());
			OutputStream output;
			if ( f.exists() )
			    output = new FileOutputStream( m_tofile, true);
		    	else
			    output = new FileOutputStream( m_tofile );
		
			int lastProgress=0;
			byte data[] = new byte[16384];
			while (true) {
			    int count = input.read(data);
			    if ( count == -1 || isCancelled() )
				break;
			    output.write(data, 0, count);
			    downloadedBytes += count;

			    // The 100L makes the product a long so it cannot overflow an int for files over
			    // about 21 MB; with 500 of 1000 bytes this gives 50. Without a length the
			    // percentage stays at 0.
			    int progress = contentLength < 0 ? 0 : (int)(downloadedBytes * 100L / lenghtOfFile);
			    if ( lastProgress!= progress ){ //prevent excessive publishProgress
				lastProgress = progress;
				if ( !isCancelled() )
				    publishProgress( progress );
			    }
			}
			
			output.flush();
			output.close();
			input.close();
			// With no length, whatever arrived before the stream ended is taken as the whole file.
			if (contentLength < 0 && !isCancelled())
			    lenghtOfFile = downloadedBytes;

			// Stops on a complete file, on the last retry or on cancel, and only a complete file
			// counts as success. Otherwise the loop reconnects.
			if ((downloadedBytes == lenghtOfFile) || (--numRetry<=0) || isCancelled())
			    return (downloadedBytes == lenghtOfFile) ? true : false;
		    }
		} catch (Exception e) {
		    // Any exception, such as a timeout or a bad URL, ends the download as failed with no
		    // further retries.
		    e.printStackTrace();	
		}

		return false;
	    }
	}

	mTask = new DownloadTask();
	mTask.execute("");
    }


    private void clearNotification(){
        mNM.cancel( NOTIFICATION_ID_PROGRESS );
    }

    private void ConstructNotification(int progress ){
	// The notification and its views are built once and reused; later calls change only the text,
	// the ticker and the bar.
	if ( mNotification == null ){

	    mNotification = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
	    // Ongoing and no-clear, so the user cannot dismiss it while the download runs.
	    mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

	    mContentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
	    mContentView.setImageViewResource(R.id.image, R.drawable.icon);
	    Integer notificationColor = DownloadUtils.GetNotificationTextColor(this);
	    mContentView.setTextColor(R.id.title, notificationColor);
	    mContentView.setTextColor(R.id.text, notificationColor);

	    mNotification.contentView = mContentView;
	    
	    Intent contentIntent = new Intent(this, Main.class);
	    contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // Tapping the notification opens Main, clearing any activities above it.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
	    mNotification.contentIntent = pendingIntent;
	}
	
	CharSequence text =  Integer.toString(progress)+"%";
	mContentView.setTextViewText(R.id.title, getString(R.string.app_name));
	mContentView.setTextViewText(R.id.text, text);
	mContentView.setProgressBar(R.id.progressBar, 100, progress, false);

	mNotification.tickerText = text;
    }

    private void publishProgress( int progress) {
	ConstructNotification(progress);
	// Each update reposts under the same id, replacing the previous progress notification.
	mNM.notify( NOTIFICATION_ID_PROGRESS, mNotification );
	
	notifyHandler(MSG_PROGRESS, progress);
    }

    private void notifyHandler(int msg_code, int arg){
	if ( mHandler!=null ){
	    // sendMessage makes mHandler the message's target, so the null target given here is filled
	    // in.
	    Message msg = Message.obtain(null, msg_code);
	    msg.arg1 = arg;
	    mHandler.sendMessage(msg);
	}
    }

    /**
     * Only removes the progress notification. The download itself stops when the service is
     * stopped and onDestroy cancels the task.
     */
    public void cancel(){
	clearNotification();
    }

    private void notifyFinish(Boolean ok){
	clearNotification();

        Notification notification = new Notification(R.drawable.icon, getString(R.string.app_name), System.currentTimeMillis());
        // Hide the notification after its selected
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent,  0);

        String text = getString(ok ? R.string.StrDownloadSucceed : R.string.StrDownloadFailed );
        // Only the first line of the result message is used in the notification, so any text after
        // the first newline is dropped.
        int delim = text.indexOf( "\n" );
	if ( -1 != delim )
	    text = text.substring( 0, delim );

        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), text, activity);
	// Posted under the finish id, it stays after the progress notification is cleared and goes
	// away when tapped.
	mNM.notify( NOTIFICATION_ID_FINISH, notification);

    }
}
