package com.obnovia.likekids.audio.modules;

import android.content.res.AssetFileDescriptor;

import com.obnovia.likekids.audio.IAudioPlayer;

/**
 * Plays one clip. The listener is called once on the main thread when the clip ends, and never
 * for a clip that was stopped.
 */
public interface IAudioPlayerModule {

	void playSound(AssetFileDescriptor afd, IAudioPlayer.IListener listener) throws Exception;

	void stop();

	void pause(boolean pause);
}
