/*
 * Checks whether any app from a fixed package list is installed, and separately offers a way to
 * close the app. checkDangerousApps only reports; the caller decides whether to call
 * triggerDefense.
 */
package com.ralveto.it.gjzxApp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

/** Finds hooking and root apps, and ends the app when the device is unsafe. */
public class DefenseSystem {

    /**
     * Names are matched exactly against installed packages, so adding an entry widens the check.
     */
    private static final String[] DANGEROUS_PACKAGES = {
            "de.robv.android.xposed.installer", // Xposed
            "com.saurik.substrate",             // Substrate
            "com.topjohnwu.magisk",             // Magisk
            "eu.chainfire.supersu"              // SuperSU
    };

    /** True when one of the known hooking or root apps is installed. */
    public static boolean checkDangerousApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : DANGEROUS_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed.
                // Returning normally means the package is present, so the first hit ends the
                // search.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
            }
        }
        return false;
    }

    /** Warns, finishes the screen and ends the process, on the UI thread. */
    public static void triggerDefense(Activity activity) {
        // Posted to the UI thread because the Toast and finish need it, so this method may be
        // called from any thread.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "检测到运行环境存在安全风险，应用即将退出", Toast.LENGTH_LONG).show();
            activity.finish();
            Process.killProcess(Process.myPid());
        });
    }
}
