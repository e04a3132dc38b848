package com.obnovia.likekids.audio;

import android.content.res.AssetFileDescriptor;

public interface IAudioPlayer {

	interface IListener {
		void onCompletion();
	}

	/**
	 * Opens a clip by its name; null when it can't be opened.
	 */
	interface IProvider {
		AssetFileDescriptor get(String fileName);
	}

	void playSound(String filenameA, String filenameB, IListener listener, int delay_ms);

	void playSound(String filename, IListener listener, int delay_ms);

	void stop();

	void pause(boolean pause);
}
