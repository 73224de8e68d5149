package com.solrafen.snappii.ads;

/**
 * The app's ads: this app reaches no ad network and shows no ad, so init, given the devices that
 * would get test ads, sets nothing up.
 */
public class SAds {
    public static void init(String[] testDevices) {
    }
}
