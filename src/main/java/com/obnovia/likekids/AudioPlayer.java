/*
 * Plays voice clips from asset file descriptors through one shared MediaPlayer, either one clip or
 * two in a row, and can hold back the completion callback by a delay. Each clip goes through
 * playInternal, which stops any earlier playback, loads the descriptor's byte range, and installs
 * a completion listener passed through wrap. The two-clip playSound plays the second clip from the
 * first one's completion. The one-clip playSound resets the player and then calls the caller's
 * listener. stop and wrap both cancel the pending delayed callback, so a stopped or replaced
 * sequence goes no further. A missing clip or a load failure reports completion at once, with no
 * delay.
 */
package com.obnovia.likekids;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;

import java.io.IOException;

public class AudioPlayer{
	
	MediaPlayer mp = new MediaPlayer();
	
	private Delayer m_delayer;

	/**
	 * Cancels the previous Delayer's pending post before replacing it. With a delay of 0 the
	 * listener is returned unwrapped and no Delayer is kept.
	 */
	private OnCompletionListener wrap(OnCompletionListener listener, int delay_ms){
		if(null != m_delayer)
			m_delayer.Reset();
		
		m_delayer = null;
		
		OnCompletionListener cmp = listener;
	
		if(0 != delay_ms){
			cmp = m_delayer = new Delayer(listener, delay_ms);
		}
		
		return cmp;
	}
	
	private void playInternal(AssetFileDescriptor fd, OnCompletionListener listener, int delay_ms){
		try {
			// Stopping first also cancels the delayed callback of any previous clip, so an old
			// sequence cannot fire into the new one.
			stop();
			mp.reset();

			long start = fd.getStartOffset();
			long length = fd.getLength();
			
			mp.setDataSource(fd.getFileDescriptor(), start, length);
			mp.prepare();
			
			mp.setOnCompletionListener(wrap(listener, delay_ms));
			// A caught exception skips the wrapper and the delay, calling the caller's listener
			// directly.
			mp.start();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
			// report completion even though playback failed
			if(null != listener)
				listener.onCompletion(mp);
			
		} catch (IOException e) {
			e.printStackTrace();
			// report completion even though playback failed
			if(null != listener)
				listener.onCompletion(mp);
		}
	}
	
	public void stop(){
		mp.reset();

		if(null != m_delayer)
			m_delayer.Reset();
		
		m_delayer = null;		
	}
	
	public void playSound(final AssetFileDescriptor file_a, final AssetFileDescriptor file_b, final OnCompletionListener listener, final int delay_ms){
		if(null == file_b){
			this.playSound(file_a, listener, delay_ms);
		}else{
			this.playInternal(file_a, new OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					playSound(file_b, listener, delay_ms);
				}

			}, delay_ms);
		}			
	} 
	
	public void playSound(final AssetFileDescriptor file, final OnCompletionListener listener, final int delay_ms){
		
		if(null == file){
			if(null != listener)
				listener.onCompletion(mp);
			
		}else{
			this.playInternal(file, new OnCompletionListener(){
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.reset();
					
					if(null != listener)
						listener.onCompletion(mp);
				}
			}, delay_ms);
		}
	}
	
	
	private class Delayer implements OnCompletionListener{

		private Runnable m_runnable; 
		private Handler m_handler ; 
		private int 	 m_delay_ms;
		private OnCompletionListener m_listener;
		
		public Delayer (OnCompletionListener listener, int delay_ms){
			m_delay_ms = delay_ms;
			m_listener = listener;
		}

		/**
		 * Runs when the player finishes and posts the real listener m_delay_ms later, rather than
		 * calling it immediately.
		 */
		@Override
		public void onCompletion(final MediaPlayer mp) {
			m_runnable = new Runnable(){
				@Override
				public void run() {
					if(null != m_listener)
						m_listener.onCompletion(mp);
				}
			};

		    // The handler is created on the thread that delivers the completion, so it uses that
		    // thread's Looper.
		    m_handler = new Handler();
		    m_handler.postDelayed(m_runnable, m_delay_ms);
		}
		
		/**
		 * Does nothing until onCompletion has run, because only then is there a posted runnable to
		 * remove.
		 */
		public void Reset(){
			if(null != m_handler)
				m_handler.removeCallbacks(m_runnable);
		}
	}
}
