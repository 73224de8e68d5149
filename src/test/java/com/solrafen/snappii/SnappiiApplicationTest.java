package com.solrafen.snappii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SnappiiApplicationTest {

    @Test
    public void applicationStartsFromTheManifestWithNoAppLoaded() {
        SnappiiApplication application = (SnappiiApplication) RuntimeEnvironment.getApplication();
        assertSame(application, SnappiiApplication.getInstance());
        assertSame(application, SnappiiApplication.getContext());
        assertNotNull(SnappiiApplication.getFormManager());
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("INFO", System.getProperty("com.j256.ormlite.logger.level"));
        assertEquals("61049f3", Crashlytics.get("build_version"));
        assertEquals(new File(application.getFilesDir(), "downloads"),
                InternalStorageProvider.getInstance().getAppStorage().downloads().getDirectory());

        assertNull(SnappiiApplication.getConfig());
        assertNull(SnappiiApplication.getAppTheme());
        assertFalse(application.isPreview());

        // log lines from INFO up go to crash reports
        Timber.w("careful");
        assertTrue(String.valueOf(Crashlytics.get("lastLog")).endsWith("careful"));
    }

    @Test
    public void processorUrlComesFromItsSetting() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        assertEquals("http://127.0.0.1:8080/processor", application.getProcessorUrl());
        application.getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(DefaultProcessorUrlProvider.PROCESSOR_URL, "http://127.0.0.1:9000/p").commit();
        assertEquals("http://127.0.0.1:9000/p", application.getProcessorUrl());
    }
}
