/*
 * Runs lessons with a built data zip copied to where a finished download leaves it, and checks
 * that the overview and the quiz take pictures and sounds from it. placeZip builds and places the
 * zip, keeps its bytes in zip, and installs a media info provider that records every source
 * played. clip() then finds an asset's bytes inside zip to predict how the player names that clip.
 * reset clears the data source transform and DataZip's state after each test, and the second test
 * rebuilds the zip without one picture.
 */
package com.obnovia.likekids.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnovia.likekids.BuildConfig;
import com.obnovia.likekids.DataZip;
import com.obnovia.likekids.R;
import com.obnovia.likekids.menu.Main;
import com.obnovia.likekids.utility.FSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Lessons with the data zip in place: their pictures and sounds come from the zip.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipLessonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DataSource> played = new ArrayList<>();
    private byte[] zip;

    @Before
    public void placeZip() throws Exception {
        // DataZip.forget runs before and after each test, so no zip state carries over from an
        // earlier test.
        DataZip.forget();
        place(DataZip.build(app, tmp.getRoot()));

        // a clip is named by the size of the file its descriptor reads and its offset there
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // For a descriptor into the placed zip this gives e.g. 52000@1234: the zip's
                // length and the clip's offset, the same form clip() builds from zip.length and
                // the found index.
                return new FileInputStream(fd).getChannel().size() + "@" + offset;
            } catch (IOException e) {
                return e.toString();
            }
        });
        // Every prepared source is recorded and reported as 100 ms long, so the last entry of
        // played is the latest clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /** Where a finished download leaves the zip. */
    private void place(File built) throws IOException {
        zip = Files.readAllBytes(built.toPath());
        File dir = new File(FSUtil.getDataDir(app));
        dir.mkdirs();
        // REPLACE_EXISTING lets the second test overwrite the zip placed by placeZip, and zip_size
        // is set to the new file's exact length.
        Files.copy(built.toPath(), new File(dir, "main." + BuildConfig.VERSION_CODE + "." + app.getPackageName() + ".obb").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        app.getSharedPreferences("General", 0).edit().putLong("zip_size", zip.length).commit();
    }

    /** Menu → lesson list → the first lesson's overview. */
    private static LessonOverview overview() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.quizLessons).performClick();
        return Walk.overview(Walk.next(main, LessonsList.class));
    }

    @After
    public void reset() throws Exception {
        DataSource.reset();
        DataZip.forget();
    }

    @Test
    public void overviewAndQuizShowPicturesAndPlaySoundsFromTheZip() throws Exception {
        LessonOverview overview = overview();
        ListView rows = overview.findViewById(R.id.list);
        // row 2: the second entry of the first page, "dog"
        assertNotNull(((ImageView) rows.getChildAt(2).findViewById(R.id.image)).getDrawable());
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        assertNotNull(((ImageView) overview.findViewById(R.id.popup_image)).getDrawable());
        assertEquals(clip("snd/l01/dog_w.ogg"), played.get(played.size() - 1));

        overview.findViewById(R.id.btn_go).performClick();
        // Building the quiz from the intent that btn_go started shows a ProgressDialog while the
        // zip is unpacked, found among the dialogs shown.
        Quiz quiz = Robolectric.buildActivity(Quiz.class, shadowOf(overview).getNextStartedActivity()).setup().get();
        ProgressDialog unpack = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                unpack = (ProgressDialog) d;
        assertNotNull(unpack);
        // The dialog closes through work delivered to the main looper, so the looper is idled
        // every 10 ms until the dialog hides or 10 seconds pass; progress must then read 100.
        for (long end = System.currentTimeMillis() + 10000; unpack.isShowing() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unpack.isShowing());
        assertEquals(100, unpack.getProgress());
        assertNotNull(((ImageButton) quiz.findViewById(R.id.ImageButton00)).getDrawable());
    }

    @Test
    public void aPictureMissingFromTheZipLeavesItsRowWithoutOne() throws Exception {
        // Replaces the placed zip with one built without img/l01/dog.png, so row 2 (dog) gets a
        // drawable with no bitmap while row 3 still has one.
        place(DataZip.build(app, tmp.getRoot(), "img/l01/dog.png"));
        ListView rows = overview().findViewById(R.id.list);
        assertNull(picture(rows, 2));
        assertNotNull(picture(rows, 3));
    }

    private static Bitmap picture(ListView rows, int row) {
        return ((BitmapDrawable) ((ImageView) rows.getChildAt(row).findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    /** The clip as a descriptor into the zip at the entry's data (STORED, so the asset's bytes as they are). */
    private DataSource clip(String asset) throws IOException {
        // Finding the asset's bytes verbatim works because the entry is STORED; the index must be
        // above 0 because a zip opens with a header.
        byte[] data = DataZip.read(app.getAssets().open(asset));
        int at = indexOf(zip, data);
        assertTrue(at > 0);
        return DataSource.toDataSource(zip.length + "@" + at);
    }

    private static int indexOf(byte[] in, byte[] part) {
        // Plain search for the first place part occurs in in, e.g. part {3, 4} in {1, 3, 4} gives
        // 1; absent gives -1, and an empty part matches at 0.
        outer:
        for (int i = 0; i + part.length <= in.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (in[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
