package com.obnovia.likekids.audio;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private int ends;

    @Test
    public void aReplacedClipIsForgottenAndOneThatCannotBeOpenedIsSkipped() {
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // as the alphabet screens provide clips: null when the asset cannot be opened
        AudioPlayer player = new AudioPlayer(name -> {
            try {
                return RuntimeEnvironment.getApplication().getAssets().openFd(name);
            } catch (IOException e) {
                return null;
            }
        });
        player.playSound("abc/00000.ogg", () -> ends++, 1000);
        // replaces the first: its completion must reach no listener
        player.playSound("abc/none.ogg", () -> ends++, 1000);
        // skipped: its listener is called after the delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, ends);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, ends);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, ends);
    }
}
