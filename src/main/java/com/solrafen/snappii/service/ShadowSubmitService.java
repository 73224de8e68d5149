/*
 * Submits the config's auto-update form through `ShadowSubmitter` in the background. It uses the
 * same in-progress flag pattern as `OfflineSubmitService`: claim the flag through a synchronized
 * check, and clear it on every exit.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.submit.ShadowSubmitter;

import timber.log.Timber;

public class ShadowSubmitService extends IntentService {
    private volatile boolean isSubmitInProgress = false;

    public ShadowSubmitService() {
        super(OfflineSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (isSubmitInProgress()) {
            Timber.i("Submit is already in progress. Don't start another one.");
            return;
        }


        // Each early return below clears the flag, so a later start can run.
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            Timber.i("Config is null");
            isSubmitInProgress = false;
            return;
        }

        String formId = config.getAutoUpdateFormId();
        if (formId == null) {
            Timber.i("AutoUpdateFormId is null");
            isSubmitInProgress = false;
            return;
        }

        try {
            Control control = config.getControlById(formId);
            // A control that is missing or is not a `UniversalForm` is skipped without logging.
            if (control instanceof UniversalForm) {
                ShadowSubmitter shadowSubmitter = new ShadowSubmitter((UniversalForm)control);
                shadowSubmitter.submit();
            }
        } catch (Exception e) {
            // Errors are only logged; the flag is still cleared below.
            Timber.e(e);
        }

        isSubmitInProgress = false;
    }



    /**
     * Returns false and claims the flag when it was free, and returns true when a submit already
     * holds it.
     */
    private synchronized boolean isSubmitInProgress() {
        boolean result = true;
        if (!isSubmitInProgress) {
            isSubmitInProgress = true;
            result = false;
        }
        return result;
    }

    public static void startService(Context context) {
        // Starts the service with no action or extras; every start runs the same submit.
        Intent intent = new Intent(context, ShadowSubmitService.class);
        context.startService(intent);
    }
}
