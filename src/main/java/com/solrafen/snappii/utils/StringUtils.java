package com.solrafen.snappii.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
}
