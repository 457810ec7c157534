/*
 * Writes byte arrays to a path, streams an HTTP download into a file, and cleans strings for use
 * as file names. downFile passes its url through AppConfig.url before opening the connection.
 */
package com.ralveto.it.gjzxApp.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppConfig;

/** Saving and downloading files to local paths. */
public class FileUtils {

    public static void saveFile(byte[] data, String path) throws IOException {
        // FileOutputStream creates or truncates the file. try-with-resources closes it even when
        // write throws.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }

    /** The name with every character that a file name may not hold replaced by "_". */
    public static String checkName(String name) {
        // Each of \ / : * ? " < > | becomes "_", e.g. "a/b:c.txt" gives "a_b_c.txt".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Downloads url (a GET, blocking) into path. */
    public static void downFile(String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.url(url)).openConnection();
        // The copy uses 8 KB chunks so large files are not held in memory. read returns -1 at the
        // end of the stream.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The connection is released whether or not the copy succeeded. An HTTP error status
            // makes getInputStream throw IOException to the caller.
            connection.disconnect();
        }
    }
}
