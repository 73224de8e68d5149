/*
 * Converts dates between device-locale display strings, a server text form ending in a literal
 * ".0000000" and a zone offset, and Calendar values. Display patterns come from getDateFormat,
 * getTimeFormat and getDateTimeFormat, which read the Android locale settings unless checkBlyApp
 * matches the configured app id; in that case they use Java's short and medium DateFormat styles
 * instead. getPatternFromDataFieldType routes the field types "date", "time", "datetime" and
 * "fulltime" to those patterns, and both the formatting and the parsing helpers go through it.
 * Time-only server values carry the placeholder date 0001-01-01, which the parsers swap for
 * today's date before parsing. Each method builds its own SimpleDateFormat, so calls share no
 * formatter state.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

import timber.log.Timber;

public class DateTimeUtils {

    /**
     * Captured once at class load for the default locale, so a later locale change is not
     * reflected. Slot 1 of DateFormatSymbols is Sunday, so index 0 here is Sunday and index 6 is
     * Saturday. Arrays.asList gives a fixed-size list.
     */
    public static final List<String> dayShortNames;

    static {
        String[] shortNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        // index 0 of the weekday names is empty
        dayShortNames = Arrays.asList(ArrayUtils.subarray(shortNames, 1, shortNames.length));
    }


    /**
     * Returns null instead of throwing when the text does not match. The formatter parses in the
     * default zone, and timezone only decides which zone the returned calendar reads its fields
     * in; a null timezone means the default zone.
     */
    private static Calendar parseDateTime(String fieldType, String txtValue, TimeZone timezone) {
        try {
            Calendar calendar;
            if (timezone != null) {
                calendar = Calendar.getInstance(timezone);
            } else {
                calendar = Calendar.getInstance();
            }
            SimpleDateFormat inFormat = new SimpleDateFormat();
            if (!fieldType.equals("time")) {
                // The seven zeros are literal text, not a fraction field, so the input must carry
                // exactly ".0000000" followed by a zone offset such as +0000.
                inFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss.0000000Z");
            } else {
                // time format for timePicker
                // 15:00:00.000
                inFormat.applyPattern("HH:mm:ss.SSS");
                // a full date-time string keeps only its time part
                String[] textParts = txtValue.split("T");
                // For example, "0001-01-01T15:00:00.000" becomes "15:00:00.000". Text with no 'T',
                // or with more than one, is parsed as it stands.
                if (textParts.length == 2) {
                    txtValue = textParts[1];
                }
            }

            calendar.setTime(inFormat.parse(txtValue));
            return calendar;
        } catch (ParseException e) {
            Timber.e(e, "Failed datetime parsing: " + txtValue);
            return null;
        }
    }

    /**
     * Falls back to MM/dd/yyyy when the Android lookup throws or returns something other than a
     * SimpleDateFormat, because the failed cast is caught and ignored.
     */
    public static String getDateFormat() {
        String pattern;
        if (BlyAppFixes.checkBlyApp()) {
            pattern = BlyAppFixes.getDateFormat();
        } else {
            pattern = "MM/dd/yyyy";
            try {
                pattern = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(SnappiiApplication.getContext())).toPattern();
            } catch (Exception ignored) {
            }
        }
        return pattern;
    }

    /**
     * Uses the same fallback scheme as getDateFormat, with hh:mm a as the default. Under the Bly
     * check it uses Java's medium time style instead.
     */
    public static String getTimeFormat() {
        String pattern;
        if (BlyAppFixes.checkBlyApp()) {
            pattern = BlyAppFixes.getTimeFormat();
        } else {
            pattern = "hh:mm a";
            try {
                pattern = ((SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(SnappiiApplication.getContext())).toPattern();
            } catch (Exception ignored) {
            }
        }
        return pattern;
    }

    /**
     * Joins the device date and time patterns with a space; for example, "M/d/yy" and "h:mm a"
     * give "M/d/yy h:mm a". Exceptions from these lookups are not caught here. Only a result that
     * is not a SimpleDateFormat falls back to the fixed pattern.
     */
    public static String getDateTimeFormat() {
        String pattern;
        if (BlyAppFixes.checkBlyApp()) {
            pattern = BlyAppFixes.getDateTimeFormat();
        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SnappiiApplication.getContext());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(SnappiiApplication.getContext());

            if ((dateFormat instanceof SimpleDateFormat) && (timeFormat instanceof SimpleDateFormat)) {
                String datePart = ((SimpleDateFormat) dateFormat).toPattern();
                String timePart = ((SimpleDateFormat) timeFormat).toPattern();
                pattern = datePart + " " + timePart;
            } else {
                pattern = "MM/dd/yyyy, hh:mm a";
            }
        }
        return pattern;
    }

    public static String getFullDateTimeFormat() {
        String pattern = getDateTimeFormat();
        // lastIndexOf finds the final 'm' of "mm", so ":ss" lands right after the minutes; for
        // example, "M/d/yy h:mm a" becomes "M/d/yy h:mm:ss a". Seconds are added only when no 's'
        // appears anywhere in the pattern.
        int mPos = pattern.lastIndexOf("m");
        // a pattern that shows seconds already (a Bly app's medium time) is kept
        if (mPos >= 0 && pattern.indexOf('s') < 0) {
            pattern = new StringBuilder(pattern)
                    .insert(mPos + 1, ":ss")
                    .toString();
        }
        return pattern;
    }

    /**
     * formatDateToLocalString
     * form Date to String
     * date formatted according to user's device locale settings
     *
     * @return formatted date
     */
    public static String formatDateToLocalString(Date date, DataType dataFieldType) {
        // Maps the enum to its field-type string so both overloads share one pattern lookup.
        // DATETIME and any unlisted DataType format as date-time.
        String dataType = convertDateTypeToDataFieldType(dataFieldType);
        return formatDateToLocalString(date, dataType);
    }

    /**
     * localStringToDateWithFormat
     * form string to date
     * text should contains date formatted according to user's device locale settings
     */
    public static Date localStringToDateWithFormat(String date, String type) {
        Date result = null;
        // trim runs before the emptiness check, so a null date throws NullPointerException instead
        // of returning null.
        date = date.trim();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(date)) {
            // applyPattern(type) replaces the constructor's pattern at once; the date-time pattern
            // here is only a starting value.
            SimpleDateFormat sdf = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            sdf.applyPattern(type);
            try {
                result = sdf.parse(date);
            } catch (ParseException e) {
                Timber.e(e, "localStringToDateWithFormat");
            }
            // If the given pattern fails, a known default pattern is swapped for the matching
            // device pattern and tried once; for example, "M/d/yyyy" retries with getDateFormat().
            // The retry is skipped when the mapped pattern equals type. A second failure is logged
            // and null is returned.
            if (result == null) {
                try {
                    String sOldType = convertFormatFromDefault(type);
                    if (!type.equals(sOldType)) {
                        sdf.applyPattern(sOldType);
                        result = sdf.parse(date);
                    }
                } catch (ParseException e) {
                    Timber.e(e, "localStringToDateWithFormat");
                }
            }
        }
        return result;
    }

    /**
     * Only "M/d/yyyy h:m a" and "M/d/yyyy" get their own mapping. Any other string, "h:m a"
     * included, yields the device time pattern.
     */
    private static String convertFormatFromDefault(String format) {
        String pattern;
        switch (format) {
            case "M/d/yyyy h:m a":
                pattern = getDateTimeFormat();
                break;
            case "M/d/yyyy":
                pattern = getDateFormat();
                break;
            case "h:m a":
            default:
                pattern = getTimeFormat();
        }
        return pattern;
    }

    /**
     * Get pattern for formatting date according to data field date type
     *
     * @param dataFieldType - expected field types are ["date", "time", "datetime", "fulltime"]
     * @return appropriate pattern for formatting date, "time" is default value
     */
    private static String getPatternFromDataFieldType(String dataFieldType) {
        String pattern;
        // A null field type throws NullPointerException from the string switch.
        switch (dataFieldType) {
            case "datetime":
                pattern = getDateTimeFormat();
                break;
            case "date":
                pattern = getDateFormat();
                break;
            case "fulltime":
                pattern = getFullDateTimeFormat();
                break;
            case "time":
            default:
                pattern = getTimeFormat();
        }
        return pattern;
    }

    /**
     * formatDateToLocalString
     * form Date to String
     * date formatted according to user's device locale settings
     *
     * @param dataFieldType - expected field types are ["date", "time", "datetime", "fulltime"]
     * @return formatted date
     */
    public static String formatDateToLocalString(Date date, String dataFieldType) {
        // Uses the same pattern and default zone as localStringToDate, so a value survives a round
        // trip only to the precision that pattern shows. For example, a "date" field loses its
        // time of day.
        String pattern = getPatternFromDataFieldType(dataFieldType);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * localStringToDate
     * form string to date
     * text should contains date formatted according to user's device locale settings
     *
     * @param dataFieldType - expected field types are ["date", "time", "datetime", "fulltime"]
     * @return Date parsed from specified string
     */
    public static Date localStringToDate(String date, String dataFieldType) {
        Date value = null;
        // Null, empty or whitespace-only input gives null with a warning, and unparseable text
        // gives null after logging, so callers must check for null.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(date)) {
            String pattern = getPatternFromDataFieldType(dataFieldType);
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(TimeZone.getDefault());
            try {
                value = sdf.parse(date);
            } catch (ParseException e) {
                Timber.e(e.getMessage());
            }
        } else {
            Timber.w("Empty string date to parsing");
        }
        return value;
    }

    /**
     * Text that is blank or fails to parse gives an empty string, not null.
     */
    public static String formatLocalDateTimeToUTC(String fieldType, String txtValue) {
        String out = "";
        Date inDate = DateTimeUtils.localStringToDate(txtValue, fieldType);
        if (inDate != null) {
            out = DateTimeUtils.formatLocalDateTimeToUTC(fieldType, inDate);
        }
        return out;
    }

    public static String formatLocalDateTimeToUTC(DataType fieldType, Date date) {
        String type = convertDateTypeToDataFieldType(fieldType);
        return formatLocalDateTimeToUTC(type, date);
    }

    /**
     * Unlisted DataType values become "datetime", while convertDataFieldTypeToDateType sends
     * unknown strings to DATE, so the two defaults differ.
     */
    public static String convertDateTypeToDataFieldType(DataType fieldType) {
        String type;
        switch (fieldType) {
            case DATE:
                type = "date";
                break;
            case TIME:
                type = "time";
                break;
            case FULL_TIME:
                type = "fulltime";
                break;
            case DATETIME:
            default:
                type = "datetime";
        }
        return type;
    }

    public static DataType convertDataFieldTypeToDateType(String dataFieldType) {
        DataType type;
        switch (dataFieldType) {
            case "datetime":
                type = DataType.DATETIME;
                break;
            case "fulltime":
                type = DataType.FULL_TIME;
                break;
            case "time":
                type = DataType.TIME;
                break;
            case "date":
            default:
                type = DataType.DATE;
        }
        return type;
    }

    public static boolean isDateDataField(String dataFieldType) {
        // Equals is called on the literals, so a null field type returns false instead of
        // throwing.
        return "date".equals(dataFieldType) ||
                "datetime".equals(dataFieldType) ||
                "time".equals(dataFieldType) ||
                "fulltime".equals(dataFieldType);
    }

    /**
     * Output follows the server form with a literal ".0000000" and the zone offset. Time fields
     * are first moved to today's date so the printed offset follows today's rules, then they are
     * printed with the fixed date 0001-01-01 and the local clock time. Date fields have their
     * hour, minute and second zeroed and are printed in a zero-offset zone. Milliseconds are not
     * zeroed but never reach the output.
     */
    public static String formatLocalDateTimeToUTC(String fieldType, Date parse) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parse);
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z");
        if ("time".equals(fieldType)) {
            Calendar now = Calendar.getInstance();
            cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            outFormat = new SimpleDateFormat("0001-01-01'T'HH:mm:ss.0000000Z");
        } else if ("date".equals(fieldType)) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        }
        return outFormat.format(cal.getTime());
    }

    // Parses in the default time zone; a "0001-01-01" date part is moved to 1970-01-01
    public static Date parseUTCStringDateForFormulas(String utcDateString) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getDefault());
        Date date;
        // A time-only value gets today's date so it fits the pattern; the date is then forced to
        // 1970-01-01 and the local clock time is kept, so every time lands on the same day.
        // parse(String) leaves any text after the milliseconds unread, so a trailing offset is not
        // applied.
        if (utcDateString.contains("0001-01-01")) {
            SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = dF.format(Calendar.getInstance().getTime());
            String dTxtValue = utcDateString.replace("0001-01-01", dateString);
            Date newDate = sdf.parse(dTxtValue);

            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);
            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date = cal.getTime();
        } else {
            date = sdf.parse(utcDateString);
        }
        return date;
    }


    /**
     * Date fields parse only the leading yyyy-MM-dd, in the default zone, and ignore any time text
     * after it. Other fields replace 0001-01-01 with today's local date and parse in a zero-offset
     * zone. Text ending in "15:00:00.000" instead of ".0000000+0000" fails the first pattern and
     * is retried with milliseconds. A second failure rethrows with the original text at error
     * offset 0.
     */
    public static Date parseUTCStringDate(String utcDateString, String dateType) throws ParseException {
        Date date;
        if ("date".equals(dateType)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            date = simpleDateFormat.parse(utcDateString);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z", Locale.US);
            // time zone with zero offset
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String dateString = dF.format(Calendar.getInstance().getTime());
            String dTxtValue = utcDateString.replace("0001-01-01", dateString);
            try {
                date = simpleDateFormat.parse(dTxtValue);
            } catch (ParseException e) {
                simpleDateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
                try {
                    date = simpleDateFormat.parse(dTxtValue);
                } catch (ParseException e1) {
                    Timber.e(e1.getMessage());
                    throw new ParseException(utcDateString, 0);
                }
            }
        }
        return date;
    }

    public static Calendar parseUTCDateTime(String fieldType, String txtValue) {
        // Values that fail to parse come back as null, as in parseDateTime.
        return parseDateTime(fieldType, txtValue, TimeZone.getTimeZone("UTC"));
    }

    public static Calendar parseLocalDateTime(String fieldType, String txtValue) {
        return parseDateTime(fieldType, txtValue, null);
    }

    public static void copyCalendar(Calendar from, Calendar to) {
        // Only the instant is copied; the target keeps its own time zone, so its field values can
        // differ from the source's.
        to.setTimeInMillis(from.getTimeInMillis());
    }

    public static Calendar getLastSecondOfMonth(Calendar selectedMonth) {
        Calendar lastSecondOfMonth = Calendar.getInstance();
        // The copy uses the default zone, so month boundaries follow that zone even when
        // selectedMonth has another. Milliseconds keep the input's value.
        copyCalendar(selectedMonth, lastSecondOfMonth);
        // Move to the next month
        lastSecondOfMonth.add(Calendar.MONTH, 1);
        // Set day of month 1 to use them next
        lastSecondOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Set to 00:00:01
        lastSecondOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        lastSecondOfMonth.set(Calendar.MINUTE, 0);
        lastSecondOfMonth.set(Calendar.SECOND, 1);
        // Step back 2 seconds to the last second of the selected month
        lastSecondOfMonth.add(Calendar.SECOND, -2);

        return lastSecondOfMonth;
    }

    public static Calendar getFirstSecondOfMonth(Calendar selectedMonth) {
        Calendar firstDateOfMonth = Calendar.getInstance();
        copyCalendar(selectedMonth, firstDateOfMonth);
        // The result is 00:00:01 on day 1, not midnight, and milliseconds keep the input's value.
        firstDateOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        // Set to 00:00:01
        firstDateOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstDateOfMonth.set(Calendar.MINUTE, 0);
        firstDateOfMonth.set(Calendar.SECOND, 1);
        return firstDateOfMonth;
    }


    /**
     * Class for any required fixes with dateTime formatting
     */
    public static class BlyAppFixes {

        /**
         * Check SnappiiConfig for certain apps
         *
         * @return true - if active app is Bly
         */
        private static boolean checkBlyApp() {
            boolean result = false;
            if (SnappiiApplication.getConfig() != null) {
                Integer appId = SnappiiApplication.getConfig().getAppDbId();
                // The configured app database id is checked against four fixed ids; with no config
                // loaded, the device patterns are used.
                if (appId == 69355 || appId == 69411 || appId == 5715 || appId == 69690) {
                    result = true;
                }
            }
            return result;
        }


        public static String getDateFormat() {
            String pattern = "MM/dd/yyyy";
            // Java's short date style for the default locale. MM/dd/yyyy is used only when that
            // style is not a SimpleDateFormat.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            if (dateFormat instanceof SimpleDateFormat) {
                pattern = ((SimpleDateFormat) dateFormat).toPattern();
            }
            return pattern;
        }

        public static String getTimeFormat() {
            String pattern = "hh:mm a";
            // Medium time style, with hh:mm a when that style is not a SimpleDateFormat.
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            if (dateFormat instanceof SimpleDateFormat) {
                pattern = ((SimpleDateFormat) dateFormat).toPattern();
            }
            return pattern;
        }

        public static String getDateTimeFormat() {
            String pattern;
            // Short date with medium time. If that is not a SimpleDateFormat, the outer
            // getDateTimeFormat is used.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            if (dateFormat instanceof SimpleDateFormat) {
                pattern = ((SimpleDateFormat) dateFormat).toPattern();
            } else {
                pattern = DateTimeUtils.getDateTimeFormat();
            }
            return pattern;
        }

    }
}
