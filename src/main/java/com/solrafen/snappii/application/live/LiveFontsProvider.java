/*
 * Downloads each requested font from the app's processor URL into a file that the disk cache
 * creates. All fonts go through one HTTP client, with one request per font. Each request carries
 * command=getFont, the app id and the font name as query parameters. A failed download is logged
 * and its file deleted, and the loop moves on to the next font.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AbstractFontProvider;
import com.solrafen.snappii.application.FontsDiskCache;
import com.solrafen.snappii.application.FontsMemoryCache;
import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.network.HttpClientFactory;

import java.io.File;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * Fetches the fonts that the device lacks from the app's server into the fonts folder.
 */
class LiveFontsProvider extends AbstractFontProvider {
    private final LiveAppModule appModule;

    LiveFontsProvider(LiveAppModule appModule, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        super(memoryCache, diskCache);
        this.appModule = appModule;
    }

    /**
     * A font that can't be fetched is left out: its controls show the default typeface.
     */
    @Override
    protected void loadFonts(Collection<String> fontTypefaces, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        OkHttpClient client = HttpClientFactory.createHttpClient();
        // The processor URL is parsed once, and each font's URL is built on top of it.
        HttpUrl processorUrl = HttpUrl.parse(appModule.getProcessorUrlProvider().getProcessorUrl());
        for (String fontName : fontTypefaces) {
            File file = diskCache.createFileForFont(fontName);
            HttpUrl url = processorUrl.newBuilder()
                    .addQueryParameter("command", "getFont")
                    .addQueryParameter("appId", String.valueOf(appModule.getAppId()))
                    .addQueryParameter("name", fontName)
                    .build();
            try {
                FileDownloader.download(url, file, client);
            } catch (Exception e) {
                Timber.e(e, "Font " + fontName + " is not available");
                // Deletes whatever the failed download wrote, so that a partly written file is not
                // left in the fonts folder as the font.
                file.delete();
            }
        }
    }
}
