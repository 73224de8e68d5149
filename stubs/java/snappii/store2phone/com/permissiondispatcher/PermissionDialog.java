/*
 * The builder collects the texts; showExplanation shows an alert whose positive button opens the
 * app's system details page, and whose negative button only dismisses it.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Part of the permission dispatcher's replacement: explains why a permission is needed, and opens
 * the app's settings page where the user can grant it.
 */
public class PermissionDialog {
    private final Context context;
    private final String message;
    private final String openSettingsText;
    private final String negativeText;

    private PermissionDialog(Builder builder) {
        context = builder.context;
        message = builder.message;
        openSettingsText = builder.openSettingsText;
        negativeText = builder.negativeText;
    }

    public void showExplanation() {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(openSettingsText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI picks which app's details the settings screen opens.
                        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null)));
                    }
                })
                .setNegativeButton(negativeText, null)
                .show();
    }

    public static class Builder {
        private final Context context;
        private String message;
        private String openSettingsText;
        private String negativeText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOpenSettingsButton(String text) {
            openSettingsText = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            negativeText = text;
            return this;
        }

        public PermissionDialog build() {
            return new PermissionDialog(this);
        }
    }
}
