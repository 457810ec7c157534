/*
 * Fluent permission request. with, addRequestCode and permissions set the state. request() then
 * either runs the marked methods at once or asks the system. To finish, the activity must forward
 * its onRequestPermissionsResult to the static method. Marked methods are found by reflection,
 * matching ElementMarker's value against the request code.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Asks for permissions under a request code; once all are granted it calls the target's
 * methods marked with @ElementMarker(code).
 */
public class PermissionRequest {
    private final Activity activity;
    /**
     * Stays 0 when addRequestCode is never called.
     */
    private int requestCode;
    private String[] permissions;

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Asks for the permissions; with all granted already, calls the marked methods at once. */
    public void request() {
        // Checks without asking, so the system dialog comes only from the next branch, with the
        // full permission list.
        if (PermissionHelper.checkPermissions(false, activity, permissions)) {
            callMarked(activity, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /** Calls the target's marked methods when every permission was granted. */
    public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        // Empty results mean the request was cancelled
        if (grantResults.length == 0) {
            return;
        }
        // A single denial skips the marked methods, and no other callback is made.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callMarked(target, requestCode);
    }

    private static void callMarked(Object target, int requestCode) {
        // getDeclaredMethods covers only the target's own class, including private methods, which
        // setAccessible makes callable.
        for (Method method : target.getClass().getDeclaredMethods()) {
            ElementMarker marker = method.getAnnotation(ElementMarker.class);
            if (marker != null && marker.value() == requestCode) {
                try {
                    method.setAccessible(true);
                    // Invoked with no arguments, so marked methods must take none.
                    method.invoke(target);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // An exception thrown inside a marked method surfaces wrapped in a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
