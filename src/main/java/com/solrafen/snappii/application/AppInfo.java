/*
 * Gson-mapped app info: a version string, a numeric version and optional in-app-purchase trial
 * data. The trial counts as expired once the current time reaches its expiration date.
 */
package com.solrafen.snappii.application;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class AppInfo {
    @SerializedName("iTunesVersion")
    private String iTunesVersion;

    @SerializedName("version")
    private long version;

    @SerializedName("iap")
    private IAP iap;

    public String getITunesVersion() {
        return iTunesVersion;
    }

    public long getVersion() {
        return version;
    }

    public IAP getIap() {
        return iap;
    }

    public static class IAP {
        @SerializedName("isTrialActive")
        private boolean isTrialActive;

        @SerializedName("trialExpirationDate")
        private Date trialExpirationDate;

        public boolean isActive() {
            // Returns the stored flag as is; it is not derived from the expiration date.
            return isTrialActive;
        }

        public Date getTrialExpirationDate() {
            return trialExpirationDate;
        }

        public boolean isTrialExpired() {
            Date trialExpiredDate = getTrialExpirationDate();
            // True when the current time is at or after the date, so a date one second in the past
            // gives true. With no date the trial never expires.
            return trialExpiredDate != null && !Calendar.getInstance().getTime().before(trialExpiredDate);
        }
    }

}
