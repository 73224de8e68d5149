package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for a Google map. It draws no map: it keeps where its camera is, tells its click
 * listener where a tap on its view falls, and its snapshot is a plain image.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener clickListener;

    public void setMapType(int mapType) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap snapshot = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(Color.rgb(170, 211, 223));
        callback.onSnapshotReady(snapshot);
    }

    /**
     * A tap at (x, y) on a view of this size: the camera's target is at the view's middle, and a
     * pixel spans 360 / (256 * 2^zoom) degrees, as on a Web Mercator map near the equator.
     */
    void tap(float x, float y, int width, int height) {
        if (clickListener != null) {
            double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
            clickListener.onMapClick(new LatLng(cameraTarget.latitude + (height / 2f - y) * degreesPerPixel,
                    cameraTarget.longitude + (x - width / 2f) * degreesPerPixel));
        }
    }
}
