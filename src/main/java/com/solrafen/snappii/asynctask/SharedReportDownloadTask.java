/*
 * Downloads a shared report into report storage. Depending on the requested actions, it then
 * records the report as a row in the data source and opens it through a viewer chooser. The
 * constructor puts a timestamp into the report name before picking the file. One Calendar, made on
 * first use, feeds all three time strings, so the name and the saved values describe the same
 * instant. The base class handles the download and the dialog; onPostExecute saves before it
 * views.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.google.common.io.Files;
import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SharedReportDownloadTask extends FileDownloadTask {

    /**
     * This object is changed by replaceTags, which rewrites its name field.
     */
    SharedReport report;
    Set<SharedReport.Action> postActions;
    /**
     * Set lazily by getReportTimeStamp and never replaced afterwards.
     */
    private Calendar timeStamp = null;

    public SharedReportDownloadTask(Context ctx, SharedReport report, Set<SharedReport.Action> postActions, boolean showProgressDlg) {
        super(ctx, report.url, showProgressDlg);
        this.report = report;
        // Must run before newFile below, because the file name comes from the rewritten report
        // name.
        replaceTags();
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().reports().newFile(this.report.name,
                1);
        this.setDst(resultFile);

        this.postActions = postActions;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (this.postActions.contains(SharedReport.Action.SAVE)) {
            this.saveReportToDataSource(result);
        }
        if (this.postActions.contains(SharedReport.Action.VIEW)) {
            this.viewReport(result);
        }
    }

    private void replaceTags() {
        // Every "TIMESTAMP" in the name becomes the local time as "yyyy-MM-dd HH-mm", with a
        // hyphen between hour and minute, so 14:05 ends in "14-05".
        this.report.name = this.report.name.replaceAll("TIMESTAMP", getReportPrettyTimeStamp());
    }

    private void saveReportToDataSource(File resultFile) {
        String timestamp = this.getReportSystemTimeStamp();
        String date = this.getReportDate();
        Config config = SnappiiApplication.getConfig();
        String formName = config.getControlById(report.formId).getTitle();
        Map<String, String> values = new HashMap<String, String>();

        int resId = -1;
        switch (report.type) {
            case PDF:
                resId = R.drawable.document_pdf;
                break;
            case XLS:
                resId = R.drawable.document_xls;
                break;
            case INVALID:
                resId = 0;
                break;
        }
        String iconUri = "drawable://" + resId;

        // Rebuilds the name from the downloaded path. "a.pdf" gives "a" plus ".pdf", while a file
        // without an extension gives just "a", with no trailing dot.
        String fileBaseName = Files.getNameWithoutExtension(resultFile.getPath());
        String extension = Files.getFileExtension(resultFile.getPath());
        String reportName = fileBaseName + (StringUtils.isNotEmpty(extension) ? "." + extension : "");

        values.put("formId", report.formId);
        values.put("reportName", reportName);
        values.put("reportContentType", report.type.getValue());
        values.put("reportContentTypeEnum", report.type.getTitle());
        values.put("formName", formName);
        values.put("timestamp", timestamp);
        values.put("date", date);
        values.put("icon", iconUri);
        values.put("reportUrl", report.url);
        values.put("localPath", resultFile.getPath());
        values.put("isComplete", String.valueOf(report.isComplete));
        values.put("reportId", String.valueOf(report.reportId));
        values.put("appDbId", Integer.toString(config.getAppDbId()));
        // A failed insert is logged and swallowed, so a VIEW action still runs afterwards.
        try {
            DataSourceManager.getInstance().add(-1, values);
        } catch (Exception e) {
            Timber.e(e, "on saveReportToDataSource");
        }

    }

    private Calendar getReportTimeStamp() {
        if (this.timeStamp == null) {
            this.timeStamp = Calendar.getInstance();
        }
        return this.timeStamp;
    }

    private String getReportPrettyTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);
        outFormat.setTimeZone(TimeZone.getDefault());
        return outFormat.format(getReportTimeStamp().getTime());
    }

    /**
     * Formats in the first time zone whose raw offset is zero, with the seconds fixed at 00 and a
     * literal seven-digit zero fraction and Z appended. So 14:05:42 becomes
     * "...T14:05:00.0000000Z" in that zone.
     */
    private String getReportSystemTimeStamp() {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private String getReportDate() {
        // Uses the same zone, but writes the whole time part as literal zeros, so only the date at
        // midnight is given.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return outFormat.format(getReportTimeStamp().getTime());
    }

    private void viewReport(File resultFile) {
        // The report type's value serves as the MIME type. A false result means no viewer
        // remained, and a long toast says so.
        if (!filterAppAndShowChooser(Intent.ACTION_VIEW, this.report.type.getValue(), resultFile)) {
            Timber.e("No viewers");
            Toast.makeText(this.context, "No viewers", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries ACTION_VIEW handlers for the MIME type and skips BaseSplashScreen. For each
     * remaining handler it builds a package-targeted copy of the intent that grants read access to
     * the FileProvider URI. The first copy becomes the chooser's main intent, and the rest go into
     * EXTRA_INITIAL_INTENTS. It returns false when no handler is left, for example when the only
     * match is BaseSplashScreen.
     */
    private boolean filterAppAndShowChooser(String action, String type, File resultFile) {
        boolean success = false;
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent(action);
        Uri dest = FileUtils.convertUriForFileProvider(this.context, resultFile);
        shareIntent.setDataAndType(dest, type);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = this.context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                String activityName = resolveInfo.activityInfo.name;
                if (activityName.equals(BaseSplashScreen.class.getName())) {
                    continue;
                }
                Intent intent = new Intent(action);
                Uri dest2 = FileUtils.convertUriForFileProvider(this.context, resultFile);
                intent.setDataAndType(dest2, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setPackage(resolveInfo.activityInfo.packageName);

                targetedShareIntents.add(intent);
            }
            if (!targetedShareIntents.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                this.context.startActivity(chooserIntent);
                success = true;
            }
        }

        return success;

    }
}
