package com.solrafen.snappii.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.solrafen.snappii.ServerRule;
import com.solrafen.snappii.application.AppLoadTest;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.asynctask.EncodeCodeHelper;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.CodeInputClickListener;
import com.solrafen.snappii.values.SCodeValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

@RunWith(RobolectricTestRunner.class)
public class CodeInputTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void aCodeInputStartsTheScannerAndTheScannedCodeBecomesItsImage() throws Exception {
        AppLoadTest.launch();
        RxPermissionDispatcherActivity activity = Robolectric.buildActivity(RxPermissionDispatcherActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scans = new IntentFilter(ScannerIntentBuilder.ACTION_SCAN);
        scans.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, scans);
        CodeInput input = (CodeInput) Config.createGson().fromJson(
                "{id: 'in_code', type: 'CodeInput', qrCode: false, useFrontCamera: true}", Control.class);

        new CodeInputClickListener(activity, input).execute();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("ONE_D_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        assertEquals(1, scan.intent.getIntExtra("SCAN_CAMERA_ID", 0));
        assertEquals("in_code", ActivityResultBus.getInstance().getData(scan.requestCode).getControlId());

        // the scanner's answer becomes the value, with the code's image at the control's size
        Intent answer = new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        final SCodeValue[] scanned = new SCodeValue[1];
        EncodeCodeHelper.encodeFrom(activity, new SCodeValue(), answer, new Gson().fromJson("{width: 240, height: 80}", SnappiiFrame.class), new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue result) {
                scanned[0] = result;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        for (int i = 0; i < 250 && scanned[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("4006381333931", scanned[0].getTextValue());
        assertFalse(scanned[0].isQrCode());
        assertTrue(new File(scanned[0].getPath()).length() > 0);
    }
}
