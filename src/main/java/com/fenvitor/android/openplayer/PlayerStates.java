package com.fenvitor.android.openplayer;

/**
 * Holds the possible state of the player. Used to notify the work and native threads.
 */
public class PlayerStates {
    /** The internal states of the thread playing the file */
    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;
    public static final int READING_HEADER = 3;

    /**
     * Starts STOPPED, so play() without a source does nothing until the state is changed
     * elsewhere.
     */
    public int playerState = STOPPED;

    /**
     * Every accessor locks this object, so a state set from the UI thread is seen by the decoding
     * thread.
     */
    public synchronized int get() { return playerState; }
    public synchronized void set(int state) { playerState = state; }
    public synchronized boolean isPlaying() {
        return playerState == PLAYING;
    }
    public synchronized boolean isPaused() {
        return playerState == PAUSED;
    }
    public synchronized boolean isStopped() {
        return playerState == STOPPED;
    }
    public synchronized boolean isReadingHeader() {
        return playerState == READING_HEADER;
    }
}
