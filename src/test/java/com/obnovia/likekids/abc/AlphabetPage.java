package com.obnovia.likekids.abc;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import com.obnovia.likekids.R;
import com.obnovia.likekids.UISounds;
import com.obnovia.likekids.menu.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test side, not a test: the menu's Alphabet page reached as a user does (launcher, Alphabet tab), and the
 * letters' clips abc/00000.ogg .. 00011.ogg (A .. L) made playable for MediaPlayer's shadow: each lasts
 * 300 ms, and its letter is added to {@link #heard} when MediaPlayer is given it.
 */
public class AlphabetPage {

    public final List<String> heard = new ArrayList<>();
    public final ActivityController<Main> menu = Robolectric.buildActivity(Main.class);
    public final Main main;
    public IntentForResult request;

    public AlphabetPage() throws Exception {
        // The shadow knows a clip by its descriptor's text, and each openFd gives a new descriptor:
        // key the clips by their place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        Map<DataSource, String> clips = new HashMap<>();
        for (int i = 0; i < 12; i++)
            try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(String.format("abc/%05d.ogg", i))) {
                clips.put(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        String.valueOf((char) ('A' + i)));
            }
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            heard.add(clips.get(clip));
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        main = menu.setup().get();
        // Tabs: Quiz, Writing, Alphabet.
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        idle(0);
    }

    public View view(int id) {
        return main.findViewById(id);
    }

    /** Touches an exercise button: they choose on touch and send no click. */
    public void choose(int button) {
        view(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Taps the lesson image; gives what it started for a result. */
    public IntentForResult tapImage() {
        view(R.id.lessonImage).performClick();
        return request = shadowOf(main).getNextStartedActivityForResult();
    }

    /** Taps the lesson image and runs the exercise it starts, while the menu waits paused. */
    public <T extends Activity> ActivityController<T> start(Class<T> exercise) {
        assertEquals(exercise.getName(), tapImage().intent.getComponent().getClassName());
        menu.pause();
        return Robolectric.buildActivity(exercise, request.intent).setup();
    }

    /** Hands the finished exercise's result to the menu and brings the menu back. */
    public void back(Activity exercise) {
        shadowOf(main).receiveResult(request.intent, shadowOf(exercise).getResultCode(), shadowOf(exercise).getResultIntent());
        menu.resume();
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** How often UISounds played a sound (R.raw.good or R.raw.bad) so far; its SoundPool is private. */
    public static int played(int sound) throws Exception {
        Field ptr = UISounds.class.getDeclaredField("sPtr");
        Field pool = UISounds.class.getDeclaredField("mPool");
        ptr.setAccessible(true);
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(ptr.get(null))).getResourcePlaybacks(sound).size();
    }
}
