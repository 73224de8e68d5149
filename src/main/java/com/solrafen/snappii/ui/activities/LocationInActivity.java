/*
 * Lets the user pick a point on a Google map and hands it back to the caller with the chosen map
 * type, a JPEG snapshot of the map and an address string. onCreate seeds currentPosition from the
 * device location, lets nonzero latitude and longitude extras override it, reads a mapType extra,
 * then requests the map asynchronously. onMapReady stores the map weakly, puts a map-type spinner
 * in the toolbar and draws the marker. Map taps, the address dialog and results for request code
 * 248 all replace currentPosition, and the spinner replaces mapType. The done menu item snapshots
 * the map, saves it to thumbnail storage and finishes with RESULT_OK and the extras from
 * buildIntentResult.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.snappii.project_database.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.settings.CustomLocationDialog;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class LocationInActivity extends BaseActivity implements OnMapReadyCallback, GoogleMapListener {

    /**
     * Starts empty and is held weakly, so every use calls get() and handles null; onMapReady
     * replaces it with the real map.
     */
    private WeakReference<GoogleMap> googleMap = new WeakReference<GoogleMap>(null);
    /**
     * Holds a GoogleMap.MAP_TYPE_* value taken from the intent, the spinner or setGoogleMapType;
     * renderMap applies it and the result intent returns it.
     */
    private int mapType;
    /**
     * The point that is returned to the caller; onCreate always gives it a value.
     */
    private LatLng currentPosition = null;
    /**
     * Star marker at currentPosition; stays null until addMarker succeeds.
     */
    private Marker marker;
    /**
     * Makes onResume skip the resume that follows onCreate, because renderMap places the marker
     * and camera once the map arrives.
     */
    private boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.location_input);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        try {
            Bundle data = getIntent().getExtras();

            // Uses the device location first and falls back to (0, 0) when the application has
            // none.
            final Location deviceLoc = SnappiiApplication.getInstance().getLocation();
            if (deviceLoc != null) {
                currentPosition = new LatLng(deviceLoc.getLatitude(), deviceLoc.getLongitude());
            } else {
                currentPosition = new LatLng(0, 0);
            }

            double initLongtitude = 0;
            double initLatitude = 0;

            try {
                if (data != null) {
                    initLongtitude = data.getDouble("longitude");
                    initLatitude = data.getDouble("latitude");
                }

                // Both coordinates must be nonzero to override, so missing extras (read as 0) keep
                // the device location, and so does a point on the equator such as (0, 30.5).
                if ((initLongtitude != 0) && (initLatitude != 0)) {
                    currentPosition = new LatLng(initLatitude, initLongtitude);
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            if (data != null) {
                // Falls back to the normal map type when the key is absent.
                mapType = data.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            }

            MapFragment mapFragment = getMapFragment();
            // onMapReady runs later and relies on currentPosition and mapType being set above.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Timber.e(e, "On location input");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Results for code 248 carry latitude and longitude extras (0 when absent) that
            // replace currentPosition; onResume, which Android runs after this callback, then
            // moves the marker and camera there.
            case 248:
                if (resultCode == RESULT_OK) {
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longtitude = data.getDoubleExtra("longitude", 0);
                    currentPosition = new LatLng(latitude, longtitude);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Replacing the empty reference lets getGoogleMap and the listeners reach the map.
        googleMap = new WeakReference<>(map);

        // The toolbar is passed only for layout parameters and not attached; addView at index 0
        // places the spinner first in the toolbar.
        Spinner mapTypeSpinner = (Spinner) LayoutInflater.from(getSupportActionBar().getThemedContext()).inflate(R.layout.toolbar_spinner, getToolbar(), false);
        initMapTypeSpinner(mapTypeSpinner);
        getToolbar().addView(mapTypeSpinner, 0);

        renderMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes re-center on currentPosition, which an activity result may have changed
        // meanwhile.
        if (!firstRun) {
            Location deviceLoc = SnappiiApplication.getInstance().getLocation();
            GoogleMap map = googleMap.get();
            if (map != null) {
                if (currentPosition == null) {
                    currentPosition = new LatLng(deviceLoc.getLatitude(), deviceLoc.getLongitude());
                }
                if (marker != null) {
                    marker.setPosition(currentPosition);
                }
                // Every camera move here uses zoom level 13.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
            }
        } else {
            firstRun = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.location_input_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.menu_choose_location:
                chooseLocation();
                consumed = true;
                break;
            case R.id.menu_done:
                done();
                consumed = true;
                break;
            default:
                break;
        }
        // Returns true for the two handled items and lets the base class decide for any other.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public WeakReference<GoogleMap> getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Anchoring at (0.5, 0.5) centers the star icon on the point; returns null when the map is
     * gone, and callers store that null so the next setCurrentPosition tries again.
     */
    public Marker addMarker(LatLng location) {
        GoogleMap map = googleMap.get();
        if (map != null) {
            return map.addMarker(new MarkerOptions()
                    .position(location)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
        }
        return null;
    }

    /**
     * Needs non-null currentPosition and screenShot; the address string is looked up through
     * LocationUtils at the moment the intent is built.
     */
    public static Intent buildIntentResult(LatLng currentPosition, int mapType, Uri screenShot) {
        Intent intent = new Intent();
        intent.putExtra("longitude", currentPosition.longitude);
        intent.putExtra("latitude", currentPosition.latitude);
        intent.putExtra("mapType", mapType);
        intent.putExtra("file", screenShot.toString());
        String address = LocationUtils.getAddressStringByLocation(currentPosition.latitude, currentPosition.longitude);
        intent.putExtra("address", address);
        return intent;
    }

    @Override
    protected void onBack() {
        // Sets the canceled result before the base class handles the back action.
        setResult(RESULT_CANCELED);
        super.onBack();
    }

    private void renderMap() {
        GoogleMap map = googleMap.get();
        if (map == null) {
            // With no map, no click listener or marker is set and the activity stays open.
            Toast.makeText(this, Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
            return;
        }
        map.setMapType(mapType);
        // Each tap moves the marker to the tapped point without moving the camera.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setCurrentPosition(latLng);
            }
        });
        // onCreate always sets currentPosition, so a marker is placed and the camera moves here.
        if (currentPosition != null) {
            marker = addMarker(currentPosition);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
        }
    }

    /**
     * Reuses the existing marker and creates one only when none exists yet.
     */
    private void setCurrentPosition(LatLng latLng) {
        currentPosition = latLng;
        if (marker != null) {
            marker.setPosition(latLng);
        } else {
            marker = addMarker(currentPosition);
        }
    }

    /**
     * If the map reference is empty nothing happens, and the activity stays open with no result
     * set.
     */
    private void done() {
        GoogleMap map = googleMap.get();
        if (map != null) {
            map.snapshot(new GoogleMap.SnapshotReadyCallback() {

                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    Activity activity = LocationInActivity.this;
                    try {
                        // Names the file by the current time in milliseconds and writes it as JPEG
                        // at quality 100.
                        File file = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
                        FileOutputStream out = new FileOutputStream(file);
                        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        Uri screenShot = Uri.fromFile(file);
                        Intent intent = buildIntentResult(currentPosition, mapType, screenShot);
                        activity.setResult(RESULT_OK, intent);
                    } catch (IOException e) {
                        Timber.e(e);
                        activity.setResult(RESULT_CANCELED);
                    }
                    activity.finish();
                }
            });
        }
    }

    private void chooseLocation() {
        CustomLocationDialog dialog = new CustomLocationDialog(this);
        dialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
            @Override
            public void onCustomLocationDialogAddressSelected(Address fromLocationName) {
                // setCurrentPosition updates currentPosition first, so the camera moves to the
                // address just chosen.
                setCurrentPosition(new LatLng(fromLocationName.getLatitude(), fromLocationName.getLongitude()));
                GoogleMap map = getGoogleMap().get();
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                }
            }
        });
        dialog.show();
    }

    private MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
    }

    private void initMapTypeSpinner(Spinner spinner) {
        final String standard = Utils.getLocalString("standardType", "Standard");
        final String satellite = Utils.getLocalString("satelliteType", "Satellite");
        final String hybrid = Utils.getLocalString("hybridType", "Hybrid");

        // The order Standard, Satellite, Hybrid matches the indices 0, 1 and 2 chosen below.
        final ImmutableList<String> list = FluentIterable.from(new String[]{standard, satellite, hybrid}).toList();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(), com.solrafen.draw.R.layout.support_simple_spinner_dropdown_item, list);
        spinner.setAdapter(adapter);

        int toSelect = 0;
        // An unrecognized mapType leaves the selection at Standard without changing mapType here.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_HYBRID:
                toSelect = 2;
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                toSelect = 0;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                toSelect = 1;
                break;
            default:
                break;
        }
        spinner.setSelection(toSelect);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GoogleMap map = getGoogleMap().get();
                if (map == null) {
                    Toast.makeText(view.getContext(), "map is unavailable", Toast.LENGTH_LONG).show();
                    return;
                }

                // Maps the chosen label back to a type by text; if two localized labels were
                // equal, the last matching check would win.
                String inputValue = list.get(position);

                if (standard.equals(inputValue)) {
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                }
                if (satellite.equals(inputValue)) {
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                }
                if (hybrid.equals(inputValue)) {
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                }
                map.setMapType(mapType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
