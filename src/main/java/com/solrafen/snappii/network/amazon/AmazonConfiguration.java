package com.solrafen.snappii.network.amazon;

import com.google.gson.annotations.SerializedName;

/**
 * Where the app's files go in Amazon's storage: the bucket, its region and the identity pool that
 * gives the device its credentials.
 */
public class AmazonConfiguration {
    @SerializedName("bucket")
    private String bucket;
    @SerializedName("region")
    private String region;
    @SerializedName("identityPoolId")
    private String identityPoolId;
}
