/*
 * Finds the permissions not yet granted and, when asked, requests only those under one fixed
 * request code.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Checks runtime permissions and asks for the missing ones. */
public class PermissionHelper {

    private static final int REQUEST_CODE = 1024;

    /** True when all are granted; with request true the missing ones are asked for. */
    public static boolean checkPermissions(boolean request, Activity activity, String[] permissions) {
        // An empty permissions array leaves this list empty, so the method returns true.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            // The request is asynchronous: false is returned now, and the answer arrives later in
            // the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        return false;
    }
}
