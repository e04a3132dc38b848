/*
 * Checks that an Opus lesson clip is decoded and played through AudioTrack before the next clip
 * starts. ShadowAudioTrack adds up the bytes written, and the MediaPlayer info provider records
 * that sum when the next clip, the .ogg, is handed over. The recorded bytes then give the Opus
 * clip's length in seconds.
 */
package com.obnovia.likekids.audio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonOverview;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.lessons.Walk;
import com.obnovia.likekids.menu.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OpusPlaybackTest {

    @Before
    public void setUp() {
        Walk.newProcess();
    }

    @Test
    public void opusClipCompletesAfterItsSamplesWerePlayed() throws Exception {
        AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        // -1 means no next clip yet; compareAndSet keeps only the count at the first one.
        AtomicInteger bytesAtNextClip = new AtomicInteger(-1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            bytesAtNextClip.compareAndSet(-1, bytes.get());
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.quizLessons).performClick();
        LessonOverview overview = Walk.overview(Walk.next(main, LessonsList.class));
        // "cat": snd/l01/cat_w.opus, then (after the opus clip completes) snd/l01/cat_m.ogg
        Walk.tapRow((ListView) overview.findViewById(R.id.list), 1);
        // the decoder runs on its own thread and posts the completion to the main looper
        for (int i = 0; i < 400 && bytesAtNextClip.get() < 0; i++) {
            Thread.sleep(25);
            Walk.idle(25);
        }
        // 0.49 s of 16-bit mono at 48 kHz
        assertEquals(0.49, bytesAtNextClip.get() / 2 / 48000.0, 0.01);
        Walk.idle(1000);
        // After the 200 ms ogg clip and a further second, the lesson's popup is hidden.
        assertEquals(View.GONE, overview.findViewById(R.id.popup_view).getVisibility());
    }
}
