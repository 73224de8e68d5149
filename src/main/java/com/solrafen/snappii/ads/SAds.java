package com.solrafen.snappii.ads;

/**
 * The app's ads: a stand-in that reaches no ad network and shows no ad.
 */
public class SAds {
    public static void init(String[] testDevices) {
    }
}
