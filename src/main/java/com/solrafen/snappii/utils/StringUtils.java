package com.solrafen.snappii.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * A format of the pattern that always writes a dot as its decimal separator, whatever the
     * device's locale, so that numbers it writes can be read back anywhere.
     */
    public static DecimalFormat createFormatWithDecimalSeparator(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Whether one of the texts is the key, spaces around either left out; false for a null key.
     */
    public static boolean containsTrimSpaces(Iterable<String> texts, String key) {
        if (key == null || texts == null) {
            return false;
        }
        for (String text : texts) {
            if (text != null && text.trim().equals(key.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsTrimSpaces(String[] texts, String key) {
        return texts != null && containsTrimSpaces(Arrays.asList(texts), key);
    }
}
