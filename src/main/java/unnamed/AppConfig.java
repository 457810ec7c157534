/*
 * Settings are read again on each call, so a system property set at run time affects the next
 * request.
 */
package unnamed;

import android.os.Environment;

/**
 * Where files are saved, and which servers the app talks to. On a device the hosts in the code
 * are used as they are; the system properties app.server and chat.server (unset on a device)
 * point them at another server, such as the stubs of a local run.
 */
public class AppConfig {
    /**
     * Resolved once at class load; the trailing slash lets callers append file names directly.
     */
    public static String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gjzx/download/";

    public static String url(String url) {
        String server = System.getProperty("app.server");
        if (server == null || url == null) {
            return url;
        }
        // Only these two prefixes are replaced; any other URL passes through unchanged.
        return url.replace("https://app-server.example", server).replace("https://service.example", server);
    }

    public static String chatServer() {
        return System.getProperty("chat.server", "https://chat.example");
    }
}
