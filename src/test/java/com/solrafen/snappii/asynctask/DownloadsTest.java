/*
 * Runs the download tasks end to end in Robolectric against local HTTP servers. The first test
 * fetches a shared PDF report, stores it under a timestamped name, records it in the
 * shared-reports data source and offers it through a chooser to other PDF viewers. The second test
 * serves an HTML bundle zip that is cut short on the first download and whole on the second, and
 * then checks that the unpacked page is loaded into the web view. Each task runs on AsyncTask's
 * thread pool. The main looper is then idled so that the task's main-thread completion runs before
 * the assertions.
 */
package com.solrafen.snappii.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.ui.view.SharedReport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * FileProvider keeps the roots it read once per process, while each test has its own data
     * folder: before and after this class's tests it reads them again.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // The field is static and private, so it is read by reflection. getDeclaredField throws
        // NoSuchFieldException if the field is absent, and then every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // setAccessible is needed because the field is private. get(null) then works because the
        // field is static.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * get() blocks until the background part returns its File. Idling the main looper afterwards
     * runs what AsyncTask posts to the main thread, such as onPostExecute, so the caller sees its
     * effects.
     */
    private static File finish(FileDownloadTask task) throws Exception {
        File file = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        ShadowLooper.idleMainLooper();
        return file;
    }

    /**
     * Registers an activity with this package and class in the shadow package manager, with a
     * filter for ACTION_VIEW on application/pdf. Intent queries for PDF viewers then find it.
     */
    private static void viewer(Activity activity, String packageName, String activityName) throws Exception {
        ComponentName viewer = new ComponentName(packageName, activityName);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void aSharedReportIsRecordedAndOfferedToTheOtherAppsThatShowIt() throws Exception {
        AppLoadTest.launch();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        viewer(activity, "com.example.viewer", "com.example.viewer.View");
        viewer(activity, "com.example.reader", "com.example.reader.Read");
        // The app's own activity also claims PDFs. The chooser checks below expect only the two
        // outside packages, so the task has to leave the app itself out.
        viewer(activity, activity.getPackageName(), BaseSplashScreen.class.getName());
        SharedReport report = new Gson().fromJson("{url: '" + server.server().getUrl() + "/reports/42/1.pdf', "
                + "name: 'Products TIMESTAMP.pdf', formId: 'tab_products', type: 'pdf', reportId: 5}", SharedReport.class);
        File file = finish(new SharedReportDownloadTask(activity, report, EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW), false));
        assertTrue(file.getName(), file.getName().matches("Products \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\.pdf"));

        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(DataSourceManager.SHARED_REPORTS);
        // Takes the first row of the shared-reports data source, which the test expects to be this
        // report.
        Map<String, String> record = DataSourceManager.getInstance().selectSync(reports).getItems().get(0).getRawValues();
        assertEquals(file.getName(), record.get("reportName"));
        // The record holds the form's display name, not the formId tab_products.
        assertEquals("Products", record.get("formName"));
        assertEquals("drawable://" + R.drawable.document_pdf, record.get("icon"));

        // one intent for each other app that shows PDFs
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser holds one target intent in EXTRA_INTENT and the rest in
        // EXTRA_INITIAL_INTENTS. With two outside viewers, there is one of each. Their order is
        // not fixed, which is why the packages are compared as a set.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals(Sets.newHashSet("com.example.viewer", "com.example.reader"),
                Sets.newHashSet(first.getPackage(), ((Intent) others[0]).getPackage()));
    }

    @Test
    public void aBundleCutShortIsFetchedWholeOnTheNextShow() throws Exception {
        AppLoadTest.launch();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html><body>Notes</body></html>".getBytes());
        zip.closeEntry();
        int notesStart = zipped.size();
        zip.putNextEntry(new ZipEntry("notes.txt"));
        for (int i = 0; i < 2000; i++) {
            zip.write(("note " + i + "\n").getBytes());
        }
        zip.closeEntry();
        int notesEnd = zipped.size();
        zip.close();
        // the first answer's archive ends within notes.txt, the second is whole
        byte[][] answers = {Arrays.copyOf(zipped.toByteArray(), (notesStart + notesEnd) / 2), zipped.toByteArray()};
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port. Backlog 0 uses the system default.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // calls counts requests. Math.min caps the index at 1, so the first request gets the
            // cut archive and every later request gets the whole one.
            byte[] answer = answers[Math.min(calls.getAndIncrement(), 1)];
            // The declared length equals the bytes written, so the client reads exactly this body.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        files.start();
        String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/bundle.zip";
        SWebView webView = new SWebView(Robolectric.buildActivity(Activity.class).setup().get(), url);
        try {
            // The first pass downloads the cut archive and the second the whole one. The
            // assertions need the second pass to fetch again rather than keep the partial bundle.
            for (int show = 0; show < 2; show++) {
                new HTMLBundleDownloader(url, webView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Stopping in finally frees the port even if a download throws. A delay of 0 stops it
            // at once.
            files.stop(0);
        }
        // Used here as the folder this URL's bundle is unpacked into, because the checks read
        // notes.txt and index.html inside it.
        File bundle = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url);
        assertEquals(2000, Files.readAllLines(new File(bundle, "notes.txt").toPath()).size());
        // The last page the web view loaded must be the unpacked index.html, as a file URI.
        assertEquals(Uri.fromFile(new File(bundle, "index.html")).toString(), shadowOf(webView).getLastLoadedUrl());
    }
}
