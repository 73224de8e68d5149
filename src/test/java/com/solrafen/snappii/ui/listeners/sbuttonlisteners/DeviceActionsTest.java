/*
 * Tests the form's device controls under Robolectric: call, e-mail, text message, directions,
 * contacts, sharing, scanning, downloads, photo, drawing, video, location, document and file
 * inputs, and location tracking. Each test first builds an app with a device tab through openForm,
 * which the later helpers rely on because they read the window and form it sets. tap clicks a
 * control and runs the main looper. started and startedFor then pop the intents that the tap
 * launched, and answer feeds a result back through the paused and resumed window. The
 * launched-activity queues are consumed as they are read, so the order of checks follows the order
 * of taps.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import static com.solrafen.snappii.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.StartApp;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.draw.view.DrawView;
import com.solrafen.snappii.scanner.ScannerIntentBuilder;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    /**
     * Serves the app that openForm builds and records what the app sends back, such as tracked
     * locations.
     */
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by openForm and used by answer to drive the window's lifecycle.
     */
    private ActivityController<? extends Activity> controller;
    private TabBottomAppActivity window;
    private FormView form;

    /**
     * The server holds the example app with a first tab of these controls; the launcher opens the
     * window with that tab's form, where the device's permissions are granted.
     */
    private void openForm(String... controls) throws Exception {
        // The example app's config is changed in place and then registered again on the server, so
        // the launch below loads the version with the device tab.
        JsonObject app = ServerRule.exampleApp();
        JsonArray tabs = app.getAsJsonObject("config").getAsJsonArray("tabs");
        JsonObject tab = JsonParser.parseString("{id: 'tab_device', type: 'UniversalForm', title: 'Device', controls: []}").getAsJsonObject();
        for (int i = 0; i < controls.length; i++) {
            JsonObject control = JsonParser.parseString(controls[i]).getAsJsonObject();
            // Controls are stacked 50 px apart and are 40 px high, so none overlap; the third
            // control (i = 2) sits at y = 110.
            control.add("frame", JsonParser.parseString("{x: 10, y: " + (10 + 50 * i) + ", width: 300, height: 40}"));
            tab.getAsJsonArray("controls").add(control);
        }
        JsonArray withDevice = new JsonArray();
        withDevice.add(tab);
        // The device tab goes ahead of the example's own tabs, so it is the first tab and the one
        // whose form StartApp.form returns.
        withDevice.addAll(tabs);
        app.getAsJsonObject("config").add("tabs", withDevice);
        server.server().addApp(app.toString(), ServerRule.EXAMPLE_APP.getAbsoluteFile().getParentFile());
        AppLoadTest.launch();
        controller = StartApp.startNextActivity();
        window = (TabBottomAppActivity) controller.get();
        // Granted after the window starts and before any tap, so the photo, video and location
        // controls can go straight to the camera or map.
        shadowOf(window.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // what the window itself started
        while (shadowOf(window).getNextStartedActivity() != null) {
        }
        // Read last, after the started-activity queue is empty, so every later started() call sees
        // only what a tap launched.
        form = StartApp.form(window);
    }

    /**
     * Taps the control's view on the form.
     */
    private View tap(String controlId) {
        // Only the form's direct children are searched, so a control nested in another view is not
        // found and the AssertionError is thrown.
        for (int i = 0; i < form.getChildCount(); i++) {
            View view = form.getChildAt(i);
            if (view instanceof SView && controlId.equals(((SView) view).getControlId())) {
                view.performClick();
                // Runs the work that the click posted, so the intents, dialogs and values it
                // produces exist when the caller checks them.
                ShadowLooper.idleMainLooper();
                return view;
            }
        }
        throw new AssertionError("No view of " + controlId);
    }

    private Intent started() {
        // Each call removes one intent from the queue and returns null once it is empty, so every
        // launch must be read in the order the taps made it.
        return shadowOf(window).getNextStartedActivity();
    }

    /**
     * The request for another app's answer that the control's tap made; the answer goes to the
     * control.
     */
    private Intent startedFor(String controlId) {
        // The request code must map, in ActivityResultBus, to the tapped control; otherwise the
        // result would be delivered to a different control.
        ShadowActivity.IntentForResult request = shadowOf(window).getNextStartedActivityForResult();
        assertEquals(controlId, ActivityResultBus.getInstance().getData(request.requestCode).getControlId());
        return request.intent;
    }

    /**
     * The app that the request started gives its answer; the window then shows again.
     */
    private void answer(Intent request, Intent data) {
        // The window is paused while the other app is in front and resumed after the result is
        // received, so the result arrives as it would on a device.
        controller.pause();
        shadowOf(window).receiveResult(request, Activity.RESULT_OK, data);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    private SValue value(String controlId) {
        return form.getFormValue().getValueByControlId(controlId);
    }

    /**
     * Writes an image, as a camera or a map would.
     */
    private static void writeImage(OutputStream out) throws Exception {
        // Produces an 8 by 8 PNG, big enough to be a real image file; PNG ignores the quality
        // argument. The stream is closed here, so callers pass a fresh one.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static boolean showsImage(View input) {
        // The input's first child is its image view, and it is visible only once an image is set.
        return ((ViewGroup) input).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    private static void pick(int option) {
        // Acts on the latest dialog, which is the one the last tap opened; in these tests option 0
        // is the camera and option 1 the gallery.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachDeviceButtonStartsTheAppThatDoesItsJob() throws Exception {
        // Three call buttons share one number, so each call case gets its own first tap.
        openForm("{id: 'b_call', type: 'CallButton', phoneNumber: '+15550100'}", "{id: 'b_call2', type: 'CallButton', phoneNumber: '+15550100'}",
                "{id: 'b_call3', type: 'CallButton', phoneNumber: '+15550100'}",
                "{id: 'b_mail', type: 'EmailButton', emailAddress: 'ann@example.com', emailText: 'See you'}",
                "{id: 'b_sms', type: 'SendSMSButton', phoneNumber: '+15550100', messageText: 'On my way'}",
                "{id: 'b_way', type: 'GetDirectionsButton', address: '1 Field Rd, Springfield'}",
                "{id: 'b_add', type: 'AddToContactsButton', name: 'Ann Lee', phone: '+15550100'}",
                "{id: 'b_contact', type: 'SelectContactButton', nameFieldId: 'in_name', phoneFieldId: 'in_phone'}",
                "{id: 'in_name', type: 'TextInput'}", "{id: 'in_phone', type: 'TextInput'}", "{id: 'b_photo_mail', type: 'EmailPhotoButton'}",
                "{id: 'b_fb', type: 'PostFacebookButton', message: 'Field day', link: 'https://example.com/day'}",
                "{id: 'b_tw', type: 'PostTwitterButton', message: 'Field day'}",
                "{id: 'b_qr', type: 'QRCodeButton'}",
                "{id: 'b_file', type: 'BrowserButton', fileDownload: true, url: '" + server.server().getUrl() + "/files/manual.txt'}",
                "{id: 'in_photo', type: 'PhotoInput'}",
                "{id: 'in_draw', type: 'DrawingInput'}",
                "{id: 'in_video', type: 'VideoInput'}",
                "{id: 'in_place', type: 'LocationInput'}",
                "{id: 'in_doc', type: 'DocumentUploadInput', documentType: 'PDF'}",
                "{id: 'in_rows', type: 'FileUploadInput', dataSourceId: 1}",
                "{id: 'b_calc', type: 'CalculateButton', calculatedFieldsId: []}");

        // the call button dials where there is a dialer, and tells why not elsewhere (a button for each
        // tap: a button takes no second tap within a second)
        TelephonyManager telephony = (TelephonyManager) window.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone with no dialer registered yet, so the first tap can only report that nothing
        // can take the call.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        tap("b_call");
        assertEquals("No applications to make a call found on device", ShadowToast.getTextOfLatestToast());
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // The dialer is matched only through the filter below: action DIAL, the default category
        // that implicit starts require, and the tel scheme.
        shadowOf(window.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dials = new IntentFilter(Intent.ACTION_DIAL);
        dials.addCategory(Intent.CATEGORY_DEFAULT);
        dials.addDataScheme("tel");
        shadowOf(window.getPackageManager()).addIntentFilterForActivity(dialer, dials);
        tap("b_call2");
        assertEquals("tel:+15550100", started().getDataString());
        // With no phone type, the button shows a dialog even though a dialer is now registered.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        tap("b_call3");
        assertEquals("Your device does not support this feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        tap("b_mail");
        Intent mail = started();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
        tap("b_sms");
        Intent sms = started();
        // The plus sign of the number is percent-encoded as %2B in the smsto URI.
        assertEquals("smsto:%2B15550100", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        tap("b_way");
        // The destination address is passed in the daddr query parameter.
        assertEquals("1 Field Rd, Springfield", started().getData().getQueryParameter("daddr"));
        tap("b_add");
        assertEquals("Ann Lee", started().getStringExtra(ContactsContract.Intents.Insert.NAME));
        // without the network's app, the post goes to its share page
        tap("b_fb");
        Uri post = started().getData();
        assertEquals("www.facebook.com", post.getHost());
        assertEquals("https://example.com/day", post.getQueryParameter("u"));
        tap("b_tw");
        assertEquals("Field day", started().getData().getQueryParameter("text"));

        // the picked contact fills the inputs that the button names; the scanned text is the QR button's value
        tap("b_contact");
        Intent pickContact = startedFor("b_contact");
        // The picker is opened on the phone-number list, so the answer is a row of that list.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pickContact.getData());
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // The stub cursor returns column 0 as the name and column 1 as the phone. Reading any
        // other column would throw, so the button's query must ask for the name first and the
        // phone second.
        shadowOf(window.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return new String[]{"Ann Lee", "+15550100"}[column];
            }

            @Override
            public void close() {
            }
        });
        // The picker answers with the row's URI, which the button queries through the content
        // resolver.
        answer(pickContact, new Intent().setData(contact));
        assertEquals("Ann Lee", value("in_name").getTextValue());
        assertEquals("+15550100", value("in_phone").getTextValue());
        tap("b_qr");
        Intent scan = startedFor("b_qr");
        assertEquals(ScannerIntentBuilder.ACTION_SCAN, scan.getAction());
        // The scanner hands its text back in the SCAN_RESULT extra.
        answer(scan, new Intent().putExtra("SCAN_RESULT", "https://example.com/offer"));
        assertEquals("https://example.com/offer", value("b_qr").getTextValue());

        // the file is downloaded, then shown
        while (started() != null) {
            // what the taps above left, such as a permission request
        }
        // The download runs off the main thread, so the test polls with peek, which does not
        // consume the intent, before taking it.
        tap("b_file");
        waitFor(() -> shadowOf(window).peekNextStartedActivity() != null);
        Intent file = started();
        assertEquals("text/plain", file.getType());
        // The cached-file path is derived again from the same URL and extension; the test expects
        // the viewer's URI to point to that file.
        File downloaded = InternalStorageProvider.getInstance().getAppStorage().downloads()
                .newCachedFile(server.server().getUrl() + "/files/manual.txt", "txt");
        assertEquals(downloaded.getName(), file.getData().getLastPathSegment());
        // The downloaded bytes must equal the file in the examples folder.
        assertEquals(new String(Files.readAllBytes(new File("examples/manual.txt").toPath())), new String(Files.readAllBytes(downloaded.toPath())));

        // a photo: the camera writes to a new file, or the gallery gives one
        View photo = tap("in_photo");
        // Option 0 is the camera.
        pick(0);
        Intent camera = startedFor("in_photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to write, through a file URI ending in .jpg.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(shot.getPath().endsWith(".jpg"));
        // the camera writes the file that the URI gives it
        File taken = InternalStorageProvider.getInstance().getAppStorage().media().newFile(shot.getLastPathSegment());
        writeImage(new FileOutputStream(taken));
        // A camera that writes to EXTRA_OUTPUT answers with no data, so the input must rely on the
        // file it named.
        answer(camera, null);
        assertEquals(taken.getPath(), ((SImageValue) value("in_photo")).getPath());
        assertTrue(showsImage(photo));
        tap("in_photo");
        // Option 1 is the gallery, which asks for any image type.
        pick(1);
        Intent gallery = startedFor("in_photo");
        assertEquals("image/*", gallery.getType());
        File picked = new File(window.getCacheDir(), "picked.png");
        writeImage(new FileOutputStream(picked));
        answer(gallery, new Intent().setData(Uri.fromFile(picked)));
        // Only lengths are compared, so the value's path may be another file with the same size as
        // the picked one.
        assertEquals(picked.length(), new File(((SImageValue) value("in_photo")).getPath()).length());
        // the e-mail photo button mails the picked photo
        tap("b_photo_mail");
        pick(1);
        answer(startedFor("b_photo_mail"), new Intent().setData(Uri.fromFile(picked)));
        // The mail carries the picked photo as EXTRA_STREAM.
        assertEquals(Uri.fromFile(picked), started().getParcelableExtra(Intent.EXTRA_STREAM));

        // a drawing, made on the page that opens, becomes the input's image
        SImageInputView drawing = (SImageInputView) tap("in_draw");
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        // The drawing page's first child is the canvas.
        DrawView drawView = (DrawView) ((ViewGroup) shadowOf(page).getView()).getChildAt(0);
        // A stroke from (5, 5) to (80, 30), 10 ms apart, so the saved drawing is not blank.
        drawView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drawView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 30, 0));
        // The positive button saves the drawing into the input.
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SImageValue drawn = drawing.getValue();
        assertFalse(drawn.isEmpty());
        assertTrue(new File(drawn.getPath()).length() > 0);

        tap("in_video");
        pick(0);
        Intent record = startedFor("in_video");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The recorder answers with a content URI, and any URI is enough to make the value
        // non-empty.
        answer(record, new Intent().setData(Uri.parse("content://media/external/video/media/3")));
        assertFalse(value("in_video").isEmpty());
        View place = tap("in_place");
        Intent map = startedFor("in_place");
        assertEquals(LocationInActivity.class.getName(), map.getComponent().getClassName());
        File mapImage = new File(window.getCacheDir(), "map.png");
        writeImage(new FileOutputStream(mapImage));
        // The map page answers with a point at latitude 52.25 and longitude 21.0, the hybrid map
        // type and a snapshot file.
        answer(map, LocationInActivity.buildIntentResult(new LatLng(52.25, 21.0), GoogleMap.MAP_TYPE_HYBRID, Uri.fromFile(mapImage)));
        SLocationValue placed = (SLocationValue) value("in_place");
        assertEquals(52.25, placed.getLatitude(), 0);
        assertEquals(mapImage.getPath(), placed.getPath());
        assertTrue(showsImage(place));
        // the map opens again on the place, in the type picked
        tap("in_place");
        // When opened again, the map gets the saved type in mapType; 0 is returned only if the
        // extra is missing.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, startedFor("in_place").getIntExtra("mapType", 0));
        tap("in_doc");
        assertEquals("application/pdf", startedFor("in_doc").getType());
        tap("in_rows");
        // An upload input with a data source asks for a spreadsheet file.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", startedFor("in_rows").getType());
        // the form shown again after a calculation keeps the scanned text
        tap("b_calc");
        assertEquals("https://example.com/offer", value("b_qr").getTextValue());
    }

    @Test
    public void aDismissedCameraPermissionRequestStartsNoCamera() throws Exception {
        // Android grants the store's billing permission when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        openForm("{id: 'in_photo', type: 'PhotoInput'}");
        // Camera permission, granted in openForm, is withdrawn again before the tap.
        shadowOf(window.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap("in_photo");
        pick(0);
        // dismissed, the request is answered with no permission
        window.onRequestPermissionsResult(shadowOf(window).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        // the last app started is Android's permission request, no camera
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(window).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theDevicesPlacesAreKeptWhileTrackingRuns_andReachTheServerWhenItStops() throws Exception {
        openForm("{id: 'b_track', type: 'TrackingButton'}", "{id: 'b_stop', type: 'StopTrackingButton'}");
        final LocationManager locations = (LocationManager) window.getSystemService(Context.LOCATION_SERVICE);
        // The count before tracking, so the checks below see only the listener that the button
        // adds or removes.
        final int listening = shadowOf(locations).getLocationUpdateListeners().size();

        View tracking = tap("b_track");
        assertTrue(tracking.isActivated());
        // Registration can happen after the tap returns, so the test waits for exactly one new
        // listener.
        waitFor(() -> shadowOf(locations).getLocationUpdateListeners().size() == listening + 1);
        for (int i = 1; i <= 2; i++) {
            Location place = new Location(LocationManager.NETWORK_PROVIDER);
            // The two places have latitudes 53.0 (i = 1) and 54.0 (i = 2).
            place.setLatitude(52.0 + i);
            place.setLongitude(21.0);
            place.setTime(System.currentTimeMillis());
            place.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(place);
            // the device reports a place a minute
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        }
        ShadowLooper.idleMainLooper();

        // Stopping sends the kept places to the server and deactivates the tracking button.
        tap("b_stop");
        assertFalse(tracking.isActivated());
        waitFor(() -> server.server().locations(42).size() == 2);
        List<JsonObject> sent = server.server().locations(42);
        // The first sent place is the first one reported, 53.0, so the order of reports is kept.
        assertEquals(53.0, sent.get(0).get("latitude").getAsDouble(), 0);
        // Both places carry the same session id, so they belong to one tracking run.
        assertEquals(sent.get(0).get("sessionId"), sent.get(1).get("sessionId"));
        // no more places are kept once it stopped
        waitFor(() -> shadowOf(locations).getLocationUpdateListeners().size() == listening);
    }
}
