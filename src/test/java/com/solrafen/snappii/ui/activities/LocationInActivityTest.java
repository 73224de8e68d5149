/*
 * Robolectric test of the location picker: it starts at one position with the hybrid map type,
 * moves the marker by typed coordinates and then by a map tap, and finishes with the Done item.
 * The result intent must carry the new position, the unchanged map type, a non-empty snapshot file
 * and an address.
 */
package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.snappii.project_database.R;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocationInActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aPickedPositionReturnsWithTheMapTypeAndASnapshot() throws Exception {
        AppLoadTest.launch();
        // The hybrid map type is not the 0 default used by getIntExtra below, so the final check
        // proves the type is passed through rather than defaulted.
        Intent start = new Intent(Intent.ACTION_MAIN).putExtra("latitude", 52.2297).putExtra("longitude", 21.0122)
                .putExtra("mapType", GoogleMap.MAP_TYPE_HYBRID);
        LocationInActivity activity = Robolectric.buildActivity(LocationInActivity.class, start).setup().get();

        // typed coordinates move the marker and the camera
        shadowOf(activity).clickMenuItem(R.id.menu_choose_location);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("48.8566, 2.3522");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted, so the typed position is in place before the
        // tap.
        ShadowLooper.idleMainLooper();

        // a tap east of the middle moves the marker east
        View mapView = activity.getFragmentManager().findFragmentById(R.id.map_fragment).getView();
        // The tap is 100 px right of the centre and at its exact height, so the longitude should
        // grow while the latitude stays at 48.8566.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f, 0));

        shadowOf(activity).clickMenuItem(R.id.menu_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getDoubleExtra("longitude", 0) > 2.3522);
        // The delta is 0, so the east-only tap must leave the typed latitude exactly as it was.
        assertEquals(48.8566, result.getDoubleExtra("latitude", 0), 0);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, result.getIntExtra("mapType", 0));
        // The extra is a URI string, and File.length gives 0 for a missing file, so this checks
        // both that the snapshot exists and that it has content.
        assertTrue(new File(Uri.parse(result.getStringExtra("file")).getPath()).length() > 0);
        assertTrue(result.hasExtra("address"));
    }
}
