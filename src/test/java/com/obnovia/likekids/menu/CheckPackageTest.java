/*
 * Checks what the menu's quiz lessons button starts: the lesson list when the media is available,
 * otherwise the download screen with the url, file path and size as extras. tapLessons builds a
 * fresh Main for each tap, clicks the button and returns the intent it started; newProcess clears
 * DataZip's state before and after each test. The download test stores zip_size 10 and a url in
 * the General preferences, then taps with no file, with a 5-byte file and with a 10-byte file that
 * is not a zip.
 */
package com.obnovia.likekids.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obnovia.likekids.BuildConfig;
import com.obnovia.likekids.DataZip;
import com.obnovia.likekids.DownloadProgress;
import com.obnovia.likekids.R;
import com.obnovia.likekids.lessons.LessonsList;
import com.obnovia.likekids.utility.FSUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The lesson buttons of the menu go through checkPackage: the lessons start when their media is in the app
 * or in a data zip that opens; else the download is offered.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPackageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The address is only compared with the url extra of the started intent.
     */
    private final String url = "http://127.0.0.1:9/data.zip";

    @Before
    @After
    public void newProcess() throws Exception {
        DataZip.forget();
    }

    @Test
    public void lessonsStartWithTheMediaInTheApp() {
        assertEquals(LessonsList.class.getName(), tapLessons().getComponent().getClassName());
    }

    @Test
    public void downloadIsOfferedWithoutAZipThatOpens() throws Exception {
        app.getSharedPreferences("General", 0).edit().putLong("zip_size", 10).putString("zip_url", url).commit();
        File zip = new File(FSUtil.getDataDir(app), "main." + BuildConfig.VERSION_CODE + "." + app.getPackageName() + ".obb");

        Intent offer = tapLessons();
        assertEquals(DownloadProgress.class.getName(), offer.getComponent().getClassName());
        assertEquals(url, offer.getStringExtra("url"));
        assertEquals(zip.getPath(), offer.getStringExtra("file"));
        assertEquals(10L, offer.getLongExtra("size", 0));

        // an older zip of another size goes
        Files.write(zip.toPath(), new byte[5]);
        assertEquals(DownloadProgress.class.getName(), tapLessons().getComponent().getClassName());
        // The tap removes a file whose length, 5, differs from the stored zip_size of 10.
        assertFalse(zip.exists());

        // one of the size that is no zip
        Files.write(zip.toPath(), new byte[10]);
        // Ten zero bytes match the size, yet the download is still offered because they do not
        // open as a zip.
        assertEquals(DownloadProgress.class.getName(), tapLessons().getComponent().getClassName());
    }

    private Intent tapLessons() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.quizLessons).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
