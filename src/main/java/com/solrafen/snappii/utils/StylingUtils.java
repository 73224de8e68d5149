package com.solrafen.snappii.utils;

import android.graphics.Typeface;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.FontsProvider;
import com.solrafen.snappii.application.SnappiiAppModule;

import java.util.Locale;

/**
 * Fonts and text styles of the app's controls.
 */
public final class StylingUtils {
    private StylingUtils() {
    }

    /**
     * The first of the named fonts that the app has loaded; the platform's default font when it has
     * none of them (or no app is loaded). Null names are skipped.
     */
    public static Typeface getTypeFaceOneOf(String... typefaceNames) {
        SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
        FontsProvider fontsProvider = appModule != null ? appModule.getFontsProvider() : null;
        if (fontsProvider == null) {
            return Typeface.DEFAULT;
        }
        return fontsProvider.getTypeFaceOneOf(typefaceNames);
    }

    /**
     * The Typeface style that a control's font style names: "bold", "italic" or both (as
     * "bold italic" or "bolditalic"), in any case; normal for any other name or none.
     */
    public static int getStyleByName(String styleName) {
        String name = styleName != null ? styleName.toLowerCase(Locale.US) : "";
        boolean bold = name.contains("bold");
        boolean italic = name.contains("italic");
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        }
        if (bold) {
            return Typeface.BOLD;
        }
        return italic ? Typeface.ITALIC : Typeface.NORMAL;
    }
}
