/*
 * Shows a screen that starts, follows and cancels a file download run by DownloadService. onCreate
 * reads the url, file and size extras, and the Download button starts the service and binds to it.
 * While bound, the service posts progress and finish messages to mHandler, which drive the
 * progress bar, the status text and a result dialog. The binding is redone in onResume when the
 * service is still running and dropped in onPause, so a download keeps going while the screen is
 * away and the screen catches up on return. The Cancel button and the Back key stop the service.
 */
package com.obnovia.likekids;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.likekids.utility.FSUtil;

public class DownloadProgress extends Activity {

    private String m_url;
    private String m_tofile;
    private long m_size=0;

    /**
     * Text shown in place of the size message after a failed finish. The Cancel button sets it to
     * "Cancelled", and starting a new download clears it.
     */
    private volatile String mErrorText = null;

    Button mBtnDownload=null;
    Button mBtnCancel=null;

    /**
     * True while a successful bindService call has not yet been undone. hookService and
     * unhookService check it so that unbindService is called only on a live binding.
     */
    private boolean m_binded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Bundle extras = getIntent().getExtras(); 
	m_url = extras != null ? extras.getString("url") : null;
	m_tofile = extras != null ? extras.getString("file") : null;
	// getLong returns 0 when "size" is absent, so the size message then reads 0.
	m_size = extras != null ? extras.getLong("size") : 0;

	// Without both url and file there is nothing to download, so the screen closes at once and the
	// buttons are never set up.
	if (m_url==null || m_tofile==null)
	    finish();
	else {
	    setContentView(R.layout.download);
	    mBtnDownload = ((Button)findViewById(R.id.BtnDownload));
	    mBtnCancel = ((Button)findViewById(R.id.BtnCancel));
	    mBtnCancel.setEnabled(false);

	    updateInitialMessage();

	    mBtnDownload.setOnClickListener(new View.OnClickListener() {

		@Override
		    public void onClick(View v) {   
		    
		    String state = Environment.getExternalStorageState();
		    
		    // Only a read-only card is refused here; any other storage state goes on to start the
		    // download.
		    if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ){
			AlertDialog.Builder b = new AlertDialog.Builder(DownloadProgress.this);
			b.setTitle(DownloadProgress.this.getString(R.string.StrSDcard));
			b.setMessage(DownloadProgress.this.getString(R.string.StrSDcardReadOnly));
			b.setPositiveButton(DownloadProgress.this.getString(R.string.Ok),null);
			b.show();
		    } else {
			mErrorText = null;
			mBtnDownload.setEnabled(false);
			mBtnCancel.setEnabled(true);
			download();
		    }
		}
		
	    });

	    mBtnCancel.setOnClickListener(new View.OnClickListener() {
		    
		@Override
		    public void onClick(View v) {
			mBtnDownload.setEnabled(true);
			mBtnCancel.setEnabled(false);
			// This clears the progress notification if the service is bound, and stopping the
			// service makes its onDestroy cancel the running task.
			cancelDownload();
			mErrorText = "Cancelled";
			toInitial();
		}
	    });
	}
    }

    @Override
    protected void onResume() {
	// Reattaches to a download started earlier, for example before the screen was paused, and puts
	// the buttons into the downloading state.
	if ( DownloadUtils.IsDownloadServiceRunning(getApplicationContext()) ){

	    hookService();

	    mBtnDownload.setEnabled(false);
            mBtnCancel.setEnabled(true);
	}
        super.onResume();
    }


    @Override
    protected void onPause() {
	// Detaching clears the service's handler first, so no message is sent to this paused screen;
	// progress then shows only in the notification.
	unhookService();

        super.onPause();
    }

    private void updateInitialMessage(){
	try {
	    // The size is given in whole megabytes by integer division, for example 5,500,000 bytes
	    // gives 5. Any failure while formatting is only logged.
	    updateMessage( getString(R.string.StrMessage, m_size/(1024*1024) ));
	} catch (Exception e) {
	    e.printStackTrace();		
	}
    }

    private void updateMessage(String msg) {
	TextView tv = (TextView) findViewById(R.id.status_text);
	if (null != tv)
	    tv.setText(msg==null ? "" : msg);
    }

    private void download(){
     	Intent intent = new Intent(this, DownloadService.class);
	intent.putExtra("url", m_url);
	intent.putExtra("file", FSUtil.getZipFN());
	intent.putExtra("size", m_size);

	startService(intent);	

	// Binding lets progress messages reach mHandler. hookService binds only when the service is
	// reported as started.
	hookService();
    }

    private void cancelDownload(){
	if (mBoundService!=null)
	    mBoundService.cancel();
	
	Intent intent = new Intent(this, DownloadService.class);
	stopService(intent);
    }

    private void onDone(Boolean result) {
	// A finish message can arrive after the activity has begun closing, and no dialog is shown
	// then.
	if (!isFinishing()) {
	    AlertDialog.Builder b = new AlertDialog.Builder(this);
	    b.setTitle(R.string.StrBtnDownload);
	    b.setMessage(getString( result ? R.string.StrDownloadSucceed : R.string.StrDownloadFailed ));
	    // On success the OK button closes the screen. On failure the screen returns to the initial
	    // state and shows mErrorText, if set, in place of the size message.
	    if (result)
		b.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int which) {
		    		finish();
			}});
	    else{
		b.setPositiveButton(getString(R.string.Ok), null);
		toInitial();
		if (mErrorText != null)
		    updateMessage( mErrorText );
	    }
	    b.show();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // Back cancels a running download before the default handling, which closes the screen.
	    if ( DownloadUtils.IsDownloadServiceRunning(getApplicationContext()) ){
		cancelDownload();
	    }
        }
        return super.onKeyDown(keyCode, event);
    }

   /**
     * Sets the UI as the "initial", pre-download state.
     */
    private void toInitial() {
        mBtnDownload.setEnabled(true);
        mBtnCancel.setEnabled(false);
	ProgressBar bar = ((ProgressBar)findViewById(R.id.status_progress));
	bar.setProgress( 0 );
        updateInitialMessage();	
    }

    private void publishProgress( int progress) {
	ProgressBar bar = ((ProgressBar)findViewById(R.id.status_progress));
	// The service sends percentages, so the bar's maximum is fixed at 100.
	bar.setMax( 100 );
	bar.setProgress( progress );
    }


    /**
     * On connect the service receives mHandler. If a task is running when the handler is set, the
     * service resends its last progress at once.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName className, IBinder service) {
	    mBoundService = ((DownloadService.LocalBinder)service).getService();

	    mBoundService.SetHandler( mHandler );
	}

	public void onServiceDisconnected(ComponentName className) {
	    mBoundService.SetHandler( null );
	    mBoundService = null;
	}
    };

    private void hookService() {
	if ( DownloadUtils.IsDownloadServiceRunning(getApplicationContext()) ){
	    try {
		if(m_binded)
		    unbindService(mConnection);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    // Flag 0 means this bind does not create the service; it only attaches to one that is
	    // already running. Any earlier binding is dropped first so that only one is held.
	    m_binded = bindService(new Intent(this, DownloadService.class), mConnection, 0);
	}
    }

    private void unhookService() {
	if (m_binded) {
	    m_binded = false;
	    if ( mBoundService != null){
		mBoundService.SetHandler( null );
		mBoundService = null;
	    }

	    unbindService(mConnection);
	}
    }

    private DownloadService mBoundService;

    private final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		case DownloadService.MSG_PROGRESS: 
		    // Progress is ignored once unbound, because unhookService clears mBoundService; finish
		    // messages are handled either way.
		    if (mBoundService!=null){
			publishProgress( msg.arg1 );
			updateMessage( Integer.toString(msg.arg1) + "%" );
		    }
		    break;
		case DownloadService.MSG_FINISH:
		    // arg1 is 1 for success and 0 for failure.
		    onDone(msg.arg1==1);
		    break;

		default:{
		}
		}
	    }
    };


}
