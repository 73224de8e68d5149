/*
 * Adds offline mode to the preload button. When offline, a tap only switches the button states,
 * and after a successful load they are switched again. Every progress change is also reported to
 * OfflineModeManager before the view is enabled or disabled.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.ui.view.OfflineModeManager;
import com.solrafen.snappii.ui.view.SView;

public class DataPreloadSwitchableClickListener extends DataPreloadClickListener {

    public DataPreloadSwitchableClickListener(Context context, DataPreloadButton button, SView view) {
        super(context, button, view);
    }

    @Override
    public void execute() {
        if (OfflineModeManager.getInstance().isOffline()) {
            OfflineModeManager.getInstance().changeButtonsState(((View) view).getContext());
        } else {
            super.execute();
        }
    }

    @Override
    protected void onSuccessLoading() {
        // The parent's flag reset and toast run first, then the offline manager updates the
        // buttons.
        super.onSuccessLoading();
        OfflineModeManager.getInstance().changeButtonsState(((View) view).getContext());
    }

    @Override
    protected void updateLoadingProgress(boolean progress) {
        OfflineModeManager.getInstance().setLoadingInProgress(progress);
        super.updateLoadingProgress(progress);
    }
}
