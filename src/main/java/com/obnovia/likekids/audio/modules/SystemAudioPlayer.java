package com.obnovia.likekids.audio.modules;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.obnovia.likekids.audio.IAudioPlayer;

/**
 * Plays a clip with the platform's MediaPlayer.
 */
public class SystemAudioPlayer implements IAudioPlayerModule {

	private final MediaPlayer mp = new MediaPlayer();

	@Override
	public void playSound(AssetFileDescriptor afd, final IAudioPlayer.IListener listener) throws Exception {
		mp.reset();
		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// MediaPlayer keeps a copy of the descriptor.
		afd.close();
		mp.prepare();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// reset() ends this clip, so a stopped or finished clip reports nothing more.
				player.setOnCompletionListener(null);
				listener.onCompletion();
			}
		});
		mp.start();
	}

	@Override
	public void stop() {
		mp.setOnCompletionListener(null);
		mp.reset();
	}

	@Override
	public void pause(boolean pause) {
		if (pause) {
			if (mp.isPlaying())
				mp.pause();
		} else
			mp.start();
	}
}
