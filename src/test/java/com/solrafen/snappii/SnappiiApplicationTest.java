/*
 * Checks the setup done by the application class that the manifest names under Robolectric, and
 * how that class reads the processor URL from its settings, with no server or activity involved.
 */
package com.solrafen.snappii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.storage.InternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SnappiiApplicationTest {

    @Test
    public void theApplicationFromTheManifestSetsUpImagesAndStorage() {
        // The cast holds because Robolectric creates the manifest's application class, so this is
        // the instance whose start set up the image loader, the ORMLite log level and the storage.
        SnappiiApplication application = (SnappiiApplication) RuntimeEnvironment.getApplication();
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals("INFO", System.getProperty("com.j256.ormlite.logger.level"));
        assertEquals(new File(application.getFilesDir(), "downloads"),
                InternalStorageProvider.getInstance().getAppStorage().downloads().getDirectory());
    }

    @Test
    public void processorUrlComesFromItsSetting() {
        SnappiiApplication application = SnappiiApplication.getInstance();
        assertEquals("http://127.0.0.1:8080/processor", application.getProcessorUrl());
        // Writing the setting and then reading the URL again shows that the value is read from the
        // preferences at each call and not fixed at start.
        application.getSharedPreferences(DefaultProcessorUrlProvider.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(DefaultProcessorUrlProvider.PROCESSOR_URL, "http://127.0.0.1:9000/p").commit();
        assertEquals("http://127.0.0.1:9000/p", application.getProcessorUrl());
    }
}
