/*
 * Sends the user to the system's notification settings for this app, or to its app details page
 * when no activity handles the first screen.
 */
package com.ralveto.it.gjzxApp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class CheckNotifyPermissionUtils {

    /**
     * Opens the app's notification settings, or its details page where that screen is missing.
     */
    public static void tryJumpNotifyPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // This extra tells the settings screen which package to show.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI with this app's name selects its details page. If that page is also
            // missing, ActivityNotFoundException reaches the caller.
            details.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(details);
        }
    }
}
