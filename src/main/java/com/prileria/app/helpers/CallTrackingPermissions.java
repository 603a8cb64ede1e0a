package com.prileria.app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission helpers for call tracking.
 *
 * Required Permissions:
 *   - READ_PHONE_STATE
 *   - READ_CALL_LOG
 */
public class CallTrackingPermissions {

    private static final String TAG = "CallTrackingPerms";

    // Read phone state for call detection
    public static final String PERM_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    // Read call log
    public static final String PERM_CALL_LOG = Manifest.permission.READ_CALL_LOG;

    // All permissions requested together in one request
    public static final String[] ALL_PERMISSIONS = {
            PERM_PHONE_STATE,
            PERM_CALL_LOG
    };

    private CallTrackingPermissions() {
        // Prevent instantiation
    }

    /**
     * Check if all permissions for call tracking are granted.
     * @param context Application or Activity context
     * @return true if READ_PHONE_STATE and READ_CALL_LOG are granted
     */
    public static boolean hasAllPermissions(Context context) {
        // Both permissions are checked even if the first is denied, so the log always reports
        // both.
        boolean phoneState = ContextCompat.checkSelfPermission(context, PERM_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean callLog = ContextCompat.checkSelfPermission(context, PERM_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;

        Log.d(TAG, "Permission check: READ_PHONE_STATE=" + phoneState
                + " READ_CALL_LOG=" + callLog);

        return phoneState && callLog;
    }

    /**
     * Check if a single permission is granted.
     * @param context Application or Activity context
     * @param permission Permission string to check
     * @return true if permission is granted
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request all permissions for call tracking.
     *
     * @param activity   Activity context for permission request
     * @param requestCode Request code for onRequestPermissionsResult
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        // Always asks for both. The outcome arrives in onRequestPermissionsResult with this
        // requestCode; pass its grantResults to allGranted.
        ActivityCompat.requestPermissions(activity, ALL_PERMISSIONS, requestCode);
    }

    /**
     * Check if all permissions in a grant result array are granted.
     * @param grantResults Result array from onRequestPermissionsResult
     * @return true if all permissions are granted
     */
    public static boolean allGranted(int[] grantResults) {
        // An empty array, which arrives when the request is interrupted, counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the rationale can be shown for every missing call tracking permission.
     * @param activity Activity context
     * @return true if shouldShowRequestPermissionRationale is true for all missing permissions
     */
    public static boolean shouldShowRationale(Activity activity) {
        // Also returns true when nothing is missing, since the loop then never reaches a false.
        for (String permission : ALL_PERMISSIONS) {
            // If we have the permission, no need to show rationale
            if (ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // Missing permission whose rationale cannot be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // For a missing permission this is false both before the first request and after a
                // permanent denial, so one such permission makes the whole answer false.
                return false;
            }
        }
        // Return true only if we can show rationale for all missing permissions
        return true;
    }

    /**
     * Get list of missing permissions as a human-readable string.
     * @param context Context for permission checking
     * @return String describing missing permissions
     */
    public static String getMissingPermissions(Context context) {
        // Returns "" when both are granted, or "READ_PHONE_STATE, READ_CALL_LOG" when both are
        // missing.
        StringBuilder missing = new StringBuilder();

        if (!hasPermission(context, PERM_PHONE_STATE)) {
            missing.append("READ_PHONE_STATE");
        }
        if (!hasPermission(context, PERM_CALL_LOG)) {
            if (missing.length() > 0) missing.append(", ");
            missing.append("READ_CALL_LOG");
        }

        return missing.toString();
    }
}
