package com.fenvitor.android.openplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

/**
 * Links a decoder to the player: the decoder reads the encoded clip from here and hands its PCM
 * (16-bit little-endian, interleaved) to an AudioTrack through here, following the player's states.
 * The decoding thread calls read/start/write/stop; the player's thread calls the rest.
 */
public class ImplDecodeFeed {
    private static final String TAG = "ImplDecodeFeed";

    /** getLastError() codes; any nonzero code makes Player report a failed playback. */
    private static final int ERR_READ = 1;
    private static final int ERR_AUDIO_TRACK = 2;

    /** Also the monitor that a paused decoding thread waits on. */
    private final PlayerStates playerState;
    private DataSource mSource;
    private AudioTrack mTrack;
    private int mSampleRate;
    private int mFrameBytes;
    private volatile long mWrittenFrames;
    private volatile int mLastError;

    public ImplDecodeFeed(PlayerStates playerState) {
        this.playerState = playerState;
    }

    /** Takes the next clip; its decode starts by reading the header. */
    public void setData(DataSource src) {
        mSource = src;
        mWrittenFrames = 0;
        mLastError = 0;
        playerState.set(PlayerStates.READING_HEADER);
    }

    /** Wakes a decoding thread waiting while paused, after the state was changed. */
    public void syncNotify() {
        synchronized (playerState) {
            playerState.notifyAll();
        }
    }

    public int getLastError() {
        return mLastError;
    }

    /** Milliseconds of audio handed to the AudioTrack. */
    public int getCurrentPosition() {
        return mSampleRate == 0 ? 0 : (int) (mWrittenFrames * 1000 / mSampleRate);
    }

    /** Reads encoded bytes; returns -1 at the end of the clip, on an error, or once stopped. */
    public int read(byte[] buffer, int offset, int len) {
        if (playerState.isStopped())
            return -1;
        try {
            return mSource.read(buffer, offset, len);
        } catch (IOException e) {
            Log.e(TAG, "read failed", e);
            mLastError = ERR_READ;
            return -1;
        }
    }

    /**
     * Called once the header is read: opens the AudioTrack and moves READING_HEADER to PLAYING
     * (a pause made meanwhile stays). Returns false when stopped or the track can't be made.
     */
    public boolean start(int sampleRate, int channels) {
        mSampleRate = sampleRate;
        mFrameBytes = 2 * channels;
        int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        try {
            int size = AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT);
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
            mTrack.play();
        } catch (RuntimeException e) {
            Log.e(TAG, "AudioTrack failed", e);
            mLastError = ERR_AUDIO_TRACK;
            return false;
        }
        synchronized (playerState) {
            if (playerState.isReadingHeader())
                playerState.set(PlayerStates.PLAYING);
        }
        return !playerState.isStopped();
    }

    /** Plays len bytes of PCM; blocks while paused. Returns false once stopped. */
    public boolean write(byte[] pcm, int offset, int len) {
        while (len > 0 && waitWhilePaused()) {
            int n = mTrack.write(pcm, offset, len);
            if (n < 0) {
                mLastError = ERR_AUDIO_TRACK;
                return false;
            }
            offset += n;
            len -= n;
            mWrittenFrames += n / mFrameBytes;
        }
        return len == 0;
    }

    /**
     * Called when the decode ends: unless stopped, lets the written audio play out, then frees
     * the track and the clip.
     */
    public void stop() {
        if (mTrack != null) {
            if (waitWhilePaused()) {
                // A stopped stream track plays what it holds (and only then starts a short clip),
                // but its head reads 0 from then on: the rest is timed.
                long left = (mWrittenFrames - mTrack.getPlaybackHeadPosition()) * 1000 / mSampleRate;
                mTrack.stop();
                try {
                    for (; left > 0 && waitWhilePaused(); left -= 10)
                        Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            mTrack.release();
            mTrack = null;
        }
        mSource.close();
    }

    /** Holds the track while paused; returns false once stopped. */
    private boolean waitWhilePaused() {
        synchronized (playerState) {
            if (playerState.isPaused()) {
                mTrack.pause();
                try {
                    while (playerState.isPaused())
                        playerState.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                if (!playerState.isStopped())
                    mTrack.play();
            }
            return !playerState.isStopped();
        }
    }
}
