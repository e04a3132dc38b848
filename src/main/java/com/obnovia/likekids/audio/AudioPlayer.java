/*
 * Plays a sequence of one or two asset sounds back to back, choosing the Opus or the system module
 * by file extension, and tells a listener once the whole sequence ends. Files wait in a stack that
 * nextAction pops, and each module reports back through onCompletion. That call plays the next
 * file at once, or after the configured delay via a Handler. Pausing holds back the next step
 * until playback resumes, and stop drops the queue, any pending delay and the listener.
 */
package com.obnovia.likekids.audio;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.obnovia.likekids.audio.modules.IAudioPlayerModule;
import com.obnovia.likekids.audio.modules.OpusPlayer;
import com.obnovia.likekids.audio.modules.SystemAudioPlayer;

import java.util.Stack;

public class AudioPlayer implements IAudioPlayer, IAudioPlayer.IListener {
	
	private enum Format {
		OPUS,
		SYSTEM
	}
	private Handler m_handler;
	private int m_delay = 0 ;
	
	private IListener m_listener;
	private Runnable m_delayer = new Runnable() {
		@Override
		public void run() {
			nextAction();
		}
	};

	/**
	 * Used last-in-first-out, so files are pushed in reverse of play order.
	 */
	private final Stack<String> mQueue = new Stack<String>();
	private final IAudioPlayerModule mOpus = new OpusPlayer();
	private final IAudioPlayerModule mSystem = new SystemAudioPlayer();
	private IAudioPlayerModule mCurrent;
	private final IProvider mProvider; 
	private boolean mPaused;
	private boolean mNextWasDelayed;
	
	public AudioPlayer(IProvider provider) {
		m_handler = new Handler();
		mProvider = provider;
	}
	
	@Override
	public void onCompletion() {
		if(m_delay == 0) {
			nextAction();
		} else {
			m_handler.postDelayed(m_delayer, m_delay);
		}
	}
	
	private void nextAction() {
		// A completion that arrives while paused is remembered and acted on by pause(false).
		if(mPaused) {
			mNextWasDelayed = true;
		} else {
			mNextWasDelayed = false;
			if(!mQueue.isEmpty()) {
				String audio = mQueue.pop();
				playInternal(getFormat(audio), mProvider.get(audio));
			} else {
				// The listener is cleared before it is called, so it fires at most once per
				// playSound, and a new listener set from inside the callback is kept.
				IListener listener = m_listener;
				m_listener = null;
				if(null != listener)
					listener.onCompletion();
			}
		}
	}

	private void playInternal(Format format, AssetFileDescriptor aFileDescriptor) {
		try {
			mCurrent = Format.OPUS == format ? mOpus : mSystem;
			mCurrent.playSound(aFileDescriptor, this);
		} catch (Exception e) {
			// A file that fails to start is treated as finished, so the rest of the queue still
			// plays and the listener is still reached.
			e.printStackTrace();
			onCompletion();
		}
	}

	@Override
	public void stop() {
		mPaused = false;
		mNextWasDelayed = false;
		mQueue.clear();
		m_handler.removeCallbacks(m_delayer);
		// The listener is dropped without being called.
		m_listener = null;
		if(null != mCurrent)
			mCurrent.stop();
		mCurrent = null;
	}

	@Override
	public void playSound(String filenameA, String filenameB, IListener listener, int delay_ms) {
		stop();
		
		m_delay = delay_ms;
		
		m_listener = listener;

		// B is pushed first so that A pops and plays first.
		if(null != filenameB)
			mQueue.add(filenameB);
		if(null != filenameA)
			mQueue.add(filenameA);
		
		nextAction();
	}
	
	@Override
	public void playSound(String filename, IListener listener, int delay_ms) {
		stop();
		
		m_delay = delay_ms;

		m_listener = listener;
		if(filename != null) {
			mQueue.add(filename);
		}
		
		nextAction();
	}
	
	private Format getFormat(String file) {
		return file.endsWith(".opus") ? Format.OPUS : Format.SYSTEM;
	}

	@Override
	public void pause(boolean pause) {
		if(null != mCurrent)
			mCurrent.pause(pause);
		mPaused = pause;
		if(!mPaused) {
			if(mNextWasDelayed) {
				nextAction();
			}
		}
	}
	
}
