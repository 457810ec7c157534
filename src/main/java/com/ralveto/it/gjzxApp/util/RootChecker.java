/*
 * Reports a rooted device when the build tags contain test-keys or an su binary exists at one of a
 * fixed list of paths; the first hit returns true at once.
 */
package com.ralveto.it.gjzxApp.util;

import android.os.Build;

import java.io.File;

/** Tells whether the device is rooted. */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su"
    };

    /** A test-keys build, or su in one of Android's usual places. */
    public static boolean isDeviceRooted() {
        // Build.TAGS can be null, so it is checked before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
