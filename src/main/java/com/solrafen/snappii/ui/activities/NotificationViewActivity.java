/*
 * Shows a notification's text, optional image and optional link on a screen colored by the app
 * theme. onCreate reads the url, image and text extras, each defaulting to an empty string, wraps
 * them in an SDealValue and passes it to renderForm. renderForm colors the views, hides the image
 * or the link button when its value is empty, and wires buttons that open the link or relaunch the
 * app. Exceptions during setup are logged and the layout stays as inflated.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.themes.AppThemeLite;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SDealValue;

import timber.log.Timber;

public class NotificationViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_viewer);

        try {
            Bundle b = getIntent().getExtras();
            String url = "", image = "", text = "";
            // If the intent has no extras, b is null and the exception is caught below, so the
            // screen keeps its unstyled layout.
            if (b.containsKey("url")) {
                url = b.getString("url");
            }
            if (b.containsKey("image")) {
                image = b.getString("image");
            }
            if (b.containsKey("text")) {
                text = b.getString("text");
            }

            SDealValue deal = new SDealValue();
            deal.setNotificationImage(image);
            deal.setNotificationText(text);
            deal.setNotificationURL(url);

            renderForm(deal);
        } catch (Exception e) {
            Timber.e(e, "On notification view");
        }
    }

    private void renderForm(SDealValue deal) {
        SnappiiAppModule app = SnappiiApplication.getInstance().getAppModule();
        // With no app module the theme is null and the screen falls back to a black background
        // with white text.
        AppThemeLite theme = app == null ? null : app.getAppPrefsProvider().getAppPrefs().getColorTheme();

        int bgColor = Color.BLACK;
        int fgColor = Color.WHITE;

        if (theme != null) {
            bgColor = theme.getBackgroundColor();
            fgColor = theme.getForegroundColor();
        }
        final RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.notification_item_layout);
        // Colors the parent too, so the area around the layout matches.
        final View parentView = (View) baseLayout.getParent();
        baseLayout.setBackgroundColor(bgColor);
        parentView.setBackgroundColor(bgColor);

        TextView txt = (TextView) findViewById(R.id.txt_notification_title);
        txt.setTextColor(fgColor);
        // onCreate sets only the image, text and URL on the deal; the title comes from getName().
        txt.setText(deal.getName());
        txt = (TextView) findViewById(R.id.txt_notification_text);
        txt.setTextColor(fgColor);
        txt.setText(deal.getNotificationText());
        txt.setLinksClickable(true);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links.
        Linkify.addLinks(txt, Linkify.ALL);


        ImageView img = (ImageView) findViewById(R.id.img_notification_details);
        img.setAdjustViewBounds(true);
        if (deal.getNotificationImage() != null && deal.getNotificationImage().length() != 0) {
            ImageLoader.getInstance().displayImage(deal.getNotificationImage(), img);
        } else {
            img.setVisibility(View.GONE);
        }

        Button btn = (Button) findViewById(R.id.btn_notification_link);
        if (deal.getNotificationURL() == null || deal.getNotificationURL().length() == 0) {
            btn.setVisibility(View.GONE);
        } else {
            String linkName = Utils.getLocalString("offersLinkText", "See more at") + " " + deal.getNotificationURL();
            // Caps the label at 40 characters: 37 characters plus "..." makes 40. With the default
            // prefix "See more at " (12 characters), any URL longer than 28 characters gets cut.
            if (linkName.length() > 40) {
                linkName = linkName.substring(0, 37) + "...";
            }
            btn.setText(linkName);
            // The URL is stored in the tag, and the click handler reads it back from there.
            btn.setTag(deal.getNotificationURL());
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag()));
                    try {
                        // Shows a toast instead of crashing when no app can handle ACTION_VIEW for
                        // the link.
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(NotificationViewActivity.this, "No applications to open the link found on device", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        Button btnGoApp = (Button) findViewById(R.id.btn_goto_app);


        // The layout may not contain this button, so it is only wired when found.
        if (btnGoApp != null) {
            btnGoApp.setText(Utils.getLocalString("openTheApp", "Open the app"));
            final Activity activity = this;
            btnGoApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PackageManager manager = activity.getPackageManager();
                    try {
                        Intent i = manager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        // A null launch intent is turned into an exception so it reaches the same
                        // error dialog.
                        if (i == null) {
                            throw new PackageManager.NameNotFoundException();
                        }
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the launch
                        // activity forward instead of stacking a new one.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        finish();
                        activity.startActivity(i);
                    } catch (Exception e) {
                        // Any failure shows an error dialog whose Ok button only dismisses it.
                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setMessage(Utils.getLocalString("cannotOpenTheApp", "Cannot open the app"))
                                .setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                }).setTitle(Utils.getLocalString("error", "Error")).create();
                        alertDialog.show();
                    }
                }
            });
        }
    }
}
