package morph;

import features.PendingRequest;

/**
 * Holds the permission request of the first screen that waits for the user's answer.
 */
public final class PermissionHelper {
    public static PendingRequest pendingRequest;

    private PermissionHelper() {
    }
}
