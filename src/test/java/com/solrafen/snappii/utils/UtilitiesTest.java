/*
 * Checks the utility classes under Robolectric: date and time patterns and conversions, the cap on
 * input history, distance and unit conversions, chart enums and colours, file copying, unzipping
 * and URI helpers, and RSS parsing. Most tests build their input in place and compare exact
 * results. The date test also publishes the example module with an edited config to check
 * formatting that depends on the app. The history test gives the module a DefaultAppPrefsProvider,
 * so that added values land in the app preferences it then reads.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.DefaultAppPrefsProvider;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.rssfeeds.RSS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * The Robolectric application; its files directory gives the file test a writable place.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dateAndTimeFormats() throws Exception {
        assertEquals("M/d/yy", DateTimeUtils.getDateFormat());
        assertEquals("h:mm a", DateTimeUtils.getTimeFormat());
        assertEquals("M/d/yy h:mm a", DateTimeUtils.getDateTimeFormat());
        assertEquals("M/d/yy h:mm:ss a", DateTimeUtils.getFullDateTimeFormat());

        // Calendar.getInstance keeps the current milliseconds and only the fields set below are
        // fixed. That is why later comparisons divide by 60000, 1000 or 86400000 to compare whole
        // minutes, seconds or days.
        Calendar calendar = Calendar.getInstance();
        // 5 March 2024, 14:30:00 local time; months count from 0, so MARCH is 2.
        calendar.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        Date date = calendar.getTime();
        assertEquals("3/5/24", DateTimeUtils.formatDateToLocalString(date, DataType.DATE));
        assertEquals("2:30 PM", DateTimeUtils.formatDateToLocalString(date, "time"));
        assertEquals("3/5/24 2:30 PM", DateTimeUtils.formatDateToLocalString(date, "datetime"));
        Date parsed = DateTimeUtils.localStringToDate("3/5/24 2:30 PM", "datetime");
        // The string has no seconds or milliseconds, so the two values are compared as whole
        // minutes since the epoch. For example, 14:30:00.123 and 14:30:00.000 fall in the same
        // minute.
        assertEquals(date.getTime() / 60000, parsed.getTime() / 60000);
        // Text that cannot be parsed, including text that is only blank, gives null rather than an
        // exception.
        assertNull(DateTimeUtils.localStringToDate("not a date", "date"));
        assertNull(DateTimeUtils.localStringToDate(" ", "date"));
        // an old default pattern is read too
        assertEquals(date.getTime() / 86400000, DateTimeUtils.localStringToDateWithFormat("3/5/2024", "M/d/yyyy").getTime() / 86400000);

        // For "date" the time of day is dropped: 14:30 on 5 March is written as that day's
        // midnight with a zero offset and seven fractional digits.
        String utc = DateTimeUtils.formatLocalDateTimeToUTC("date", date);
        assertEquals("2024-03-05T00:00:00.0000000+0000", utc);
        assertEquals(DataType.FULL_TIME, DateTimeUtils.convertDataFieldTypeToDateType("fulltime"));
        assertEquals("datetime", DateTimeUtils.convertDateTypeToDataFieldType(DataType.DATETIME));
        assertTrue(DateTimeUtils.isDateDataField("time"));
        assertFalse(DateTimeUtils.isDateDataField("text"));

        // Formatting in UTC checks the parsed instant whatever the test's zone is: 14:30 at +0000
        // must print as 14:30.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2024-03-05 14:30", utcFormat.format(DateTimeUtils.parseUTCStringDate("2024-03-05T14:30:00.0000000+0000", "datetime")));
        // parseUTCDateTime takes the type first and returns a Calendar, hence the getTime().
        assertEquals("2024-03-05 14:30", utcFormat.format(DateTimeUtils.parseUTCDateTime("datetime", "2024-03-05T14:30:00.0000000+0000").getTime()));

        Calendar last = DateTimeUtils.getLastSecondOfMonth(calendar);
        // March has 31 days, so the month's last second falls on the 31st with seconds at 59, and
        // its first second falls on the 1st.
        assertEquals(31, last.get(Calendar.DAY_OF_MONTH));
        assertEquals(59, last.get(Calendar.SECOND));
        assertEquals(1, DateTimeUtils.getFirstSecondOfMonth(calendar).get(Calendar.DAY_OF_MONTH));

        // a Bly app's medium time shows its seconds already
        JsonObject config = ServerRule.exampleApp().getAsJsonObject("config");
        // Only a module published with this appDbId in its config gets the "fulltime" format that
        // the next lines expect.
        config.addProperty("appDbId", 69355);
        ServerRule.publishExampleModule().setConfig(Config.fromJson(config.toString()));
        // Setting seconds to 15 makes the format show them. The round trip is then compared in
        // whole seconds, which ignores the leftover milliseconds.
        calendar.set(Calendar.SECOND, 15);
        assertEquals("3/5/24, 2:30:15 PM", DateTimeUtils.formatDateToLocalString(calendar.getTime(), "fulltime"));
        assertEquals(calendar.getTime().getTime() / 1000, DateTimeUtils.localStringToDate("3/5/24, 2:30:15 PM", "fulltime").getTime() / 1000);
    }

    @Test
    public void theInputHistoryKeepsTheNewest30Values() throws Exception {
        LiveAppModule module = ServerRule.publishExampleModule();
        // Without this provider, the history written below would not be stored where getAppPrefs
        // reads it back.
        module.setAppPrefsProvider(new DefaultAppPrefsProvider(module));
        // 31 values against a cap of 30: the oldest, "note 1", drops out, and the newest stays
        // last, so index 29 holds "note 31".
        for (int i = 1; i <= 31; i++) {
            InputHistoryManager.addToHistory("in_note", "note " + i);
        }
        List<String> history = module.getAppPrefsProvider().getAppPrefs().getHistoryForControl("in_note");
        assertEquals(30, history.size());
        assertEquals("note 31", history.get(29));
    }

    @Test
    public void distancesAndUnits() {
        double km = DistanceUtils.calcDistance(52.2297, 21.0122, 50.0647, 19.9450);
        // The result is in kilometres and is accepted within 2 km of 252.
        assertEquals(252, km, 2);
        assertEquals(1.609, DistanceUtils.mi2km(1), 0.001);
        assertEquals(0.621, DistanceUtils.km2mi(1), 0.001);
        // One mile is exactly 1760 yards, and 1.5 km gives exactly 1500 m, so these use a
        // tolerance of 0.
        assertEquals(1760, DistanceUtils.mi2yd(1), 0);
        assertEquals(1500, DistanceUtils.km2m(1.5), 0);
        // A null location gives a distance of 0 rather than an exception.
        assertEquals(0, DistanceUtils.calcDistanceFromCurrentLocation(null), 0);
    }

    @Test
    public void chartTypesAndColours() {
        // fromString trims and ignores case, so " piechart " gives PIE and "Right" gives RIGHT.
        assertEquals(ChartUtils.ChartType.PIE, ChartUtils.ChartType.fromString(" piechart "));
        assertEquals(ChartUtils.ChartLegendPosition.RIGHT, ChartUtils.ChartLegendPosition.fromString("Right"));
        assertEquals(ChartUtils.ChartLineType.DASHED, ChartUtils.ChartLineType.fromString("dashed"));
        // An unknown name must throw IllegalArgumentException; the AssertionError fails the test
        // if the call returns normally.
        try {
            ChartUtils.ChartType.fromString("Radar");
            throw new AssertionError("an unknown chart type is an error");
        } catch (IllegalArgumentException expected) {
            // as the code has it
        }
        assertEquals(Color.rgb(192, 255, 140), ChartUtils.getColor(0));
        assertEquals("M/d/yy", ChartUtils.getSimpleDateFormat(DataType.DATE).toPattern());
        // An index as large as 99 still yields a fully opaque colour.
        assertEquals(0xFF, Color.alpha(ChartUtils.getColor(99)));
    }

    @Test
    public void filesAreCopiedUnzippedAndShared() throws Exception {
        File dir = context.getFilesDir();
        File source = new File(dir, "notes.txt");
        Files.write("hello", source, StandardCharsets.UTF_8);
        File copy = new File(dir, "copy.txt");
        FileUtils.copy(source, copy);
        assertEquals("hello", Files.toString(copy, StandardCharsets.UTF_8));

        // Builds a zip in memory with one normal entry and one whose name climbs out with "../".
        // unzip must write the first under bundle and must not create outside.txt in the parent
        // directory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("site/index.html"));
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("no".getBytes(StandardCharsets.UTF_8));
        }
        File bundle = new File(dir, "bundle");
        FileUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), bundle);
        assertEquals("<html/>", Files.toString(new File(bundle, "site/index.html"), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "outside.txt").exists());

        // The extension is taken after the last dot, so "backup.tar.gz" gives "gz", and a name
        // with no dot gives an empty string.
        assertEquals("gz", FileUtils.getFileExtension("backup.tar.gz"));
        assertEquals("", FileUtils.getFileExtension("README"));
        assertEquals("txt", FileUtils.getFileExtension(source));
        assertEquals("copy.txt", FileUtils.getFilenameFromUri(context, Uri.fromFile(copy)));
        assertTrue(FileUtils.isFileExists(copy.getPath()));
        // A file in the files directory maps to the provider authority's "files" path followed by
        // the file name.
        assertEquals(Uri.parse("content://com.snappii.project_database.fileprovider/files/copy.txt"),
                FileUtils.convertUriForFileProvider(context, copy));
        assertEquals("text/plain", FileUtils.getMimeType(context, copy));
    }

    @Test
    public void rssFeedIsReadIntoItsChannel() {
        // The second item has only a title, so it checks that the fields an item lacks come back
        // as null.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<link>http://127.0.0.1/news</link><description>Daily</description>"
                + "<item><title>First</title><link>http://127.0.0.1/1</link><description>One</description>"
                + "<pubDate>Tue, 05 Mar 2024 14:30:00 +0000</pubDate></item>"
                + "<item><title>Second</title></item></channel></rss>";
        RSS rss = new RSS();
        rss.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));
        assertEquals("News", rss.getChannel().getTitle());
        assertEquals("http://127.0.0.1/news", rss.getChannel().getLink());
        assertEquals("Daily", rss.getChannel().getDescription());
        assertEquals(2, rss.getChannel().getItems().length);
        assertEquals("First", rss.getChannel().getItems()[0].getTitle());
        assertEquals("http://127.0.0.1/1", rss.getChannel().getItems()[0].getLink());
        // Only the year is checked, so the test does not fix the format in which the date is
        // returned.
        assertTrue(rss.getChannel().getItems()[0].getPubDate().contains("2024"));
        assertNull(rss.getChannel().getItems()[1].getPubDate());
        // Checks both titles together, in the order the items appear in the feed.
        assertArrayEquals(new String[]{"First", "Second"},
                new String[]{rss.getChannel().getItems()[0].getTitle(), rss.getChannel().getItems()[1].getTitle()});
    }
}
