package com.solrafen.snappii.application.live;

import com.google.gson.annotations.SerializedName;
import com.solrafen.snappii.application.AppInfo;

/**
 * The info of an app on its server, with whether its owner keeps it active.
 */
public class LiveAppInfo extends AppInfo {
    @SerializedName("isActive")
    private boolean active;

    public boolean isActive() {
        return active;
    }
}
