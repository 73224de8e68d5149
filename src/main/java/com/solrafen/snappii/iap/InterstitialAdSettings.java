package com.solrafen.snappii.iap;

import com.google.gson.annotations.SerializedName;

/**
 * The config's settings of full-screen ads.
 */
public class InterstitialAdSettings {
    @SerializedName("showAdsOnTabs")
    private boolean showAdsOnTabs;

    /**
     * Whether switching tabs counts toward showing an ad.
     */
    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }
}
