package com.obnovia.likekids.audio.modules;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.fenvitor.android.openplayer.DataSource;
import com.fenvitor.android.openplayer.Player;

import com.obnovia.likekids.audio.IAudioPlayer;

/**
 * Plays an Ogg Opus clip with the openplayer Player.
 */
public class OpusPlayer implements IAudioPlayerModule {

	/** Built on the first clip, on the caller's (main) thread, where Player posts completions. */
	private Player mPlayer;
	/** The completion awaited; any other one (of a stopped or replaced clip) is dropped. */
	private MediaPlayer.OnCompletionListener mPending;

	@Override
	public void playSound(AssetFileDescriptor afd, final IAudioPlayer.IListener listener) throws Exception {
		if (null == afd)
			throw new IllegalArgumentException("No clip");
		if (null == mPlayer)
			mPlayer = new Player(Player.DecoderType.OPUS);
		MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mPending != this)
					return;
				mPending = null;
				listener.onCompletion();
			}
		};
		mPlayer.play(new DataSource(afd), completion);
		mPending = completion;
	}

	@Override
	public void stop() {
		mPending = null;
		if (null != mPlayer)
			mPlayer.stop();
	}

	@Override
	public void pause(boolean pause) {
		if (null == mPlayer)
			return;
		if (pause)
			mPlayer.pause();
		else
			mPlayer.play();
	}
}
