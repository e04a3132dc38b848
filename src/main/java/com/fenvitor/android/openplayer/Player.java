package com.fenvitor.android.openplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import org.xiph.opus.decoderjni.OpusDecoder;
import org.xiph.vorbis.decoderjni.VorbisDecoder;

/**
 * Plays one source at a time on a background thread. That thread holds mLock for its whole run,
 * which is what lets stop() wait for it to finish.
 */
public class Player implements Runnable {
    private static final String TAG = "Player";

    public enum DecoderType { OPUS, VORBIS, UNKNOWN  };

    /** The internal state of the thread playing the file */
    private final PlayerStates playerState = new PlayerStates();

    /**
     * Volatile because stop() clears it on the caller's thread while the decoding thread reads it
     * after the native loop returns.
     */
    private volatile MediaPlayer.OnCompletionListener mListener;

    private final Object mLock = new Object();
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so completion events arrive
     * on whichever thread built the Player.
     */
    private final Handler mHandler = new Handler();
    private final ImplDecodeFeed decodeFeed;
    DecoderType type = DecoderType.UNKNOWN;

    /** Creates a new OpenPlayer.
     *  @param type type of the audio library
     */
    public Player(DecoderType type)
    {
        this.type = type;

        decodeFeed = new ImplDecodeFeed(playerState);

        Log.d(TAG, "Player constructor, type:"+type);
        // UNKNOWN initializes no native decoder.
        switch (type)
        {
            case OPUS:
                OpusDecoder.initJni(0);
                break;
            case VORBIS:
                VorbisDecoder.initJni(0);
                break;
        }
    }

    /**
     * Plays the content of the specified source on a new decoding thread.
     *
     * @param src DataSource's data will be used within DecodeFeed
     * @param listener Completion event will be invoked always in UI thread; can be null
     */
    public synchronized void play(DataSource src, MediaPlayer.OnCompletionListener listener) {
        // Checked before stop(), so an invalid source throws and leaves any current playback
        // running.
        if (!src.isSourceValid())
            throw new IllegalStateException("Invalid data source!");

        // Ends the previous decoding thread and waits for it, so only one decode loop runs at a
        // time.
        stop();

        synchronized (mLock) {
            mListener = listener;
            decodeFeed.setData(src);

            // Run the audio decoding and queuing on another thread than the UI thread
            new Thread(this).start();
        }
    }

    /**
     * Starts or resumes playback. If already playing, no action.
     */
    public synchronized void play() {
        // Don't do any action while reading the header or when stopped
        if (playerState.get() == PlayerStates.READING_HEADER ||
                playerState.get() == PlayerStates.STOPPED)
            return;

        playerState.set(PlayerStates.PLAYING);
        decodeFeed.syncNotify();
    }

    /**
     * Pauses playback. If already stopped, no action.
     */
    public synchronized void pause() {
        // While reading the header only the state is changed, without notifying
        if (playerState.get() == PlayerStates.READING_HEADER)
            playerState.set(PlayerStates.PAUSED);

        // A header read that was just switched to PAUSED returns here, so the feed is not
        // notified.
        if (playerState.get() == PlayerStates.PAUSED ||
                playerState.get() == PlayerStates.STOPPED)
            return;

        playerState.set(PlayerStates.PAUSED);
        decodeFeed.syncNotify();
    }

    /**
     * Stops playback and waits for the decoding thread to finish.
     */
    public synchronized void stop() {
        // Invalidate the listener of the previous file
        mListener = null;
        playerState.set(PlayerStates.STOPPED);
        decodeFeed.syncNotify();

        // Acquire the lock to be sure we removed all the other queued tasks
        synchronized (mLock) { }
    }

    @Override
    public void run() {
        // Held until the native loop returns and the event is posted; stop() blocks on this lock.
        synchronized (mLock) {
            Log.e(TAG, "Start the native decoder");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Stays 0 for UNKNOWN, so a listener then gets a success event unless the feed
            // recorded an error.
            int result = 0;
            switch (type)
            {
                case OPUS:
                    Log.e(TAG, "call opus readwrite loop");
                    result = OpusDecoder.readDecodeWriteLoop(decodeFeed);
                    break;
                case VORBIS:
                    Log.e(TAG, "call vorbis readwrite loop");
                    result = VorbisDecoder.readDecodeWriteLoop(decodeFeed);
                    break;
            }

            // Read once into a local because stop() may null the field meanwhile. Null means
            // stopped or no listener, so no event is sent.
            final MediaPlayer.OnCompletionListener l = mListener;
            if (l != null) {
                // A nonzero feed error takes precedence over the loop's return code. Codes other
                // than 0, -1 and -2 send no event.
                if (decodeFeed.getLastError() != 0)
                {
                    Log.d(TAG, "Result: Ended unexpectedly:" + decodeFeed.getLastError());
                    sendEvent(false, l);
                }
                else
                    switch (result) {
                        case 0:
                            Log.d(TAG, "Result: Normal: Successfully finished decoding");
                            sendEvent(true, l);
                            break;
                        case -2:
                            Log.e(TAG, "Result: Normal: Finished decoding with error");
                            sendEvent(false, l);
                            break;
                        case -1:
                            Log.e(TAG, "Result: Normal: Invalid header error received");
                            sendEvent(false, l);
                            break;
                    }
            }
        }
    }

    /**
     * Posts through mHandler so the callback runs on the thread that constructed the Player.
     */
    private void sendEvent(boolean playingSuccess, @NonNull final MediaPlayer.OnCompletionListener listener) {
        // Run the callback on the main (UI) thread
        // CallBack Listener will be called even if something was wrong
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompletion(null); // no MediaPlayer instance is passed
            }
        });
    }

    public synchronized boolean isPlaying() {
        return playerState.isPlaying();
    }

    public synchronized boolean isPaused() {
        return playerState.isPaused();
    }

    public synchronized boolean isStopped() {
        return playerState.isStopped();
    }

    /**
     * Not synchronized; reads the position straight from the feed.
     */
    public int getCurrentPosition()
    {
        return decodeFeed.getCurrentPosition();
    }
}
