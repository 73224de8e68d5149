package snappii.store2phone.com.permissiondispatcher;

import java.util.Collections;
import java.util.List;

/**
 * Replacement for the permission dispatcher library: what Android answered to a
 * request for several permissions.
 */
public class PermissionsReport {
    private final List<String> notInManifest;
    private final List<String> denied;

    public PermissionsReport(List<String> notInManifest, List<String> denied) {
        this.notInManifest = Collections.unmodifiableList(notInManifest);
        this.denied = Collections.unmodifiableList(denied);
    }

    /**
     * False when the app's manifest doesn't declare one of the permissions, so it can't be granted.
     */
    public boolean isAllPermissionsContainsInManifest() {
        return notInManifest.isEmpty();
    }

    public boolean isAllPermissionsGranted() {
        return notInManifest.isEmpty() && denied.isEmpty();
    }
}
