package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Maps' fragment: a plain view in the map's place, whose taps reach the map.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touched, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    map.tap(event.getX(), event.getY(), touched.getWidth(), touched.getHeight());
                }
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pending != null) {
            pending.onMapReady(map);
            pending = null;
        }
    }

    /**
     * The callback gets the map once the fragment's activity is created, or at once after that.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getActivity() != null && isAdded() && getView() != null) {
            callback.onMapReady(map);
        } else {
            pending = callback;
        }
    }
}
