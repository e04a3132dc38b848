/*
 * Tests the data zip download end to end under Robolectric. Before each test, FSUtil's state is
 * cleared and a zip is built from the app's assets. It is served over loopback, and its size and
 * URL are written to the "General" settings that Main.checkPackage reads. Two tests go through the
 * UI: a lessons tap in Main opens DownloadProgress, which starts a DownloadService made in advance
 * so the screen can bind to it. The other tests start the service directly against small HTTP
 * servers that cut, stream or fail the answer, then check the saved file and the notification with
 * id 2. The download runs off the main thread, so waitFor polls while running the main looper's
 * posted work.
 */
package com.obnovia.likekids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovia.likekids.menu.Main;
import com.obnovia.stubs.DownloadServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The data zip's download: the screen that the menu offers and the service that fetches the zip from the
 * download server (the stand-in, on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Each test gets a fresh folder, deleted afterwards, for the served zip and the download
     * targets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the notifications the service posts, by id, so tests can read them after the fact.
     */
    private final ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private File zip;
    private DownloadServer server;
    private String url;

    @Before
    public void serveZip() throws Exception {
        // Cleared before anything else so that checkPackage acts on the settings written below,
        // not on a zip opened by an earlier test.
        DataZip.forget();
        zip = DataZip.build(app, tmp.getRoot());
        server = new DownloadServer(zip);
        // Port 0 lets the system pick a free port; the value start returns is used as the port in
        // the URL.
        url = "http://127.0.0.1:" + server.start(0) + "/data.zip";
        // A nonzero zip_size means the data is not in the app, so the menu looks for the zip and
        // offers this URL. commit writes synchronously, so the values are in place before any
        // activity starts.
        app.getSharedPreferences("General", 0).edit().putLong("zip_size", zip.length()).putString("zip_url", url).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        DataZip.forget();
    }

    @Test
    public void menuOffersTheDownloadAndThenStartsTheLessons() throws Exception {
        DownloadProgress screen = offeredDownload();
        ServiceController<DownloadService> service = runningService();

        screen.findViewById(R.id.BtnDownload).performClick();
        // The click only records the start intent, so the test hands that intent to the prepared
        // service itself.
        service.withIntent(shadowOf(screen).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.StrDownloadSucceed), shadowOf(done).getMessage().toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.status_progress)).getProgress());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        // The saved file must match the served zip byte for byte, at the path the screen got as
        // its "file" extra.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File(screen.getIntent().getStringExtra("file")).toPath()));

        // Id 1 is the progress notification; tapping it must open the menu.
        Notification progress = notes.getNotification(1);
        assertEquals(Main.class.getName(), shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
        // Applying the RemoteViews inflates them, so the shown text and its colour can be read.
        // Alpha 0xff means fully opaque text.
        TextView percent = progress.contentView.apply(app, null).findViewById(R.id.text);
        assertEquals("100%", percent.getText().toString());
        assertEquals(0xff, Color.alpha(percent.getCurrentTextColor()));

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // With the zip now saved, a new menu's lessons tap goes straight to the lesson list
        // instead of the download screen.
        assertEquals("com.obnovia.likekids.lessons.LessonsList", tapLessons().getComponent().getClassName());
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        CountDownLatch cancelled = new CountDownLatch(1);
        // the second half of the zip waits for the cancel, so the download is still running then
        HttpServer held = serve(ex -> {
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data, 0, data.length / 2);
            ex.getResponseBody().flush();
            try {
                // Waits at most 20 seconds, so a cancel that never comes can't hang the server
                // thread.
                cancelled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.getResponseBody().write(data, data.length / 2, data.length - data.length / 2);
            ex.close();
        });
        // Replaces the URL written in serveZip with this server's port; the size stays that of the
        // same zip.
        app.getSharedPreferences("General", 0).edit().putString("zip_url", "http://127.0.0.1:" + held.getAddress().getPort() + "/data.zip").commit();
        try {
            DownloadProgress screen = offeredDownload();
            ServiceController<DownloadService> service = runningService();
            screen.findViewById(R.id.BtnDownload).performClick();
            Intent started = shadowOf(screen).getNextStartedService();
            service.withIntent(started).startCommand(0, 1);

            screen.findViewById(R.id.BtnCancel).performClick();
            // Cancel must ask to stop the service. Robolectric doesn't carry that out, so the test
            // destroys it next.
            assertEquals(DownloadService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
            service.destroy();
            // Releases the held handler so the connection finishes and the task's pending read
            // returns.
            cancelled.countDown();
            // the task's thread can go on writing after the cancel: wait until it is done, then run what it posted
            waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getClassName().startsWith(AsyncTask.class.getName())));
            shadowOf(Looper.getMainLooper()).idle();
            // The task must be finished, not still running, once its posted work has run.
            assertEquals(AsyncTask.Status.FINISHED, service.get().mTask.getStatus());
            assertFalse(new File(started.getStringExtra("file")).exists());
            assertNull(notes.getNotification(1));
            assertTrue(screen.findViewById(R.id.BtnDownload).isEnabled());
        } finally {
            held.stop(0);
        }
    }

    @Test
    public void shortReadResumesWithRange() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        // sends the first answer's first half only, then the rest of the range asked for
        HttpServer cut = serve(ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips everything but digits from "bytes=N-". Example: a 1000-byte zip is first sent
            // as 200 with length 1000 but only 500 bytes. The retry asks bytes=500-, which gets
            // 206 with length 500 and bytes 500 to 999.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            ex.getResponseBody().write(data, from, range == null ? data.length / 2 : data.length - from);
            // short of the length, this throws and the server drops the connection
            ex.close();
        });
        try {
            File file = new File(tmp.getRoot(), "data/main.obb");
            download("http://127.0.0.1:" + cut.getAddress().getPort() + "/data.zip", file);
            // Exactly two requests are expected: the first with no Range, the second resuming at
            // the cut.
            assertEquals(Arrays.asList(null, "bytes=" + data.length / 2 + "-"), ranges);
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
            assertEquals(firstLine(R.string.StrDownloadSucceed), notes.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            cut.stop(0);
        }
    }

    @Test
    public void answerWithoutALengthIsCompleteAtItsEnd() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        HttpServer chunked = serve(ex -> {
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(data);
            ex.close();
        });
        try {
            File file = new File(tmp.getRoot(), "data/main.obb");
            download("http://127.0.0.1:" + chunked.getAddress().getPort() + "/data.zip", file);
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
            assertEquals(firstLine(R.string.StrDownloadSucceed), notes.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void failureIsReportedInANotificationThatReturnsToTheMenu() throws Exception {
        server.stop();
        // The new server is pointed at a file that doesn't exist, so the download must fail.
        server = new DownloadServer(new File(tmp.getRoot(), "missing.zip"));
        File file = new File(tmp.getRoot(), "data/main.obb");
        download("http://127.0.0.1:" + server.start(0) + "/data.zip", file);

        Notification failed = notes.getNotification(2);
        assertEquals(firstLine(R.string.StrDownloadFailed), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Main.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        // A failed download must leave no partial file behind.
        assertFalse(file.exists());
    }

    /** A download server of the test's own, on loopback. */
    private static HttpServer serve(HttpHandler answer) throws IOException {
        // Binding port 0 on loopback gives a free local port; a backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", answer);
        server.start();
        return server;
    }

    private DownloadProgress offeredDownload() {
        // Builds the screen from the very intent Main started, so it gets checkPackage's url, file
        // and size extras.
        return Robolectric.buildActivity(DownloadProgress.class, tapLessons()).setup().get();
    }

    private Intent tapLessons() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without the zip this returns the DownloadProgress intent; once the zip is saved it
        // returns the lesson list's.
        main.findViewById(R.id.quizLessons).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the service as DownloadProgress starts it, with no screen bound, until it stops itself. */
    private void download(String from, File to) throws Exception {
        Intent intent = new Intent(app, DownloadService.class).putExtra("url", from).putExtra("file", to.getPath());
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // The test returns only after the service calls stopSelf, so its notifications and file
        // are final.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The service, reported running to the screen, which binds to it. */
    private ServiceController<DownloadService> runningService() {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        ComponentName name = new ComponentName(app, DownloadService.class);
        // Any bind to DownloadService now receives this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        running.started = true;
        // Lists the service as started among ActivityManager's running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return service;
    }

    private String firstLine(int id) {
        // Notification texts are compared with the string resource's first line only.
        return app.getString(id).split("\n")[0];
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds, running the main looper's posted work each
        // round. The final assert fails the test on a timeout.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
