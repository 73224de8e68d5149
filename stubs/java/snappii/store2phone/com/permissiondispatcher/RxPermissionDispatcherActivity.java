/*
 * Gives each permission request and each started activity a fresh request code from one counter
 * starting at 0x5100, and keeps its callback under that code. On the matching result it removes
 * the callback and calls it once; a code with no callback goes to the superclass.
 */
package snappii.store2phone.com.permissiondispatcher;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

/**
 * Replacement for the permission dispatcher library: the base of the app's activities
 * that ask Android for permissions and for location settings, and hand the answers back to the
 * {@link RxPermissionDispatcher} that asked.
 */
public class RxPermissionDispatcherActivity extends AppCompatActivity {

    interface PermissionsCallback {
        void onResult(String[] permissions, int[] grantResults);
    }

    interface ActivityResultCallback {
        void onResult(int resultCode);
    }

    private static final int FIRST_REQUEST_CODE = 0x5100;

    private final SparseArray<PermissionsCallback> permissionCallbacks = new SparseArray<>();
    private final SparseArray<ActivityResultCallback> resultCallbacks = new SparseArray<>();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    void requestPermissions(String[] permissions, PermissionsCallback callback) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    void startActivityForResult(Intent intent, ActivityResultCallback callback) {
        int requestCode = nextRequestCode++;
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionsCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            permissionCallbacks.remove(requestCode);
            callback.onResult(permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = resultCallbacks.get(requestCode);
        if (callback != null) {
            resultCallbacks.remove(requestCode);
            callback.onResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
