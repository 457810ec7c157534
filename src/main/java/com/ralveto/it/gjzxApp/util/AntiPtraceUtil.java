/*
 * Reads the kernel's per-process text files to learn whether the process is being traced or has a
 * library with a given name mapped in. checkForPtrace parses TracerPid from /proc/self/status, and
 * initPtraceProtection kills the app's own process when that check is positive. checkFrida scans
 * /proc/self/maps. The parsing is split into isTraced and hasFrida, which take any BufferedReader,
 * so they can be fed sample text.
 */
package com.ralveto.it.gjzxApp.util;

import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Detects a tracer (debugger, ptrace) and Frida in this process. */
public class AntiPtraceUtil {

    /** Ends the process when a tracer is already attached. */
    public static void initPtraceProtection() {
        if (checkForPtrace()) {
            Process.killProcess(Process.myPid());
        }
    }

    /** True when /proc/self/status names a tracer. */
    public static boolean checkForPtrace() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            return isTraced(reader);
        } catch (IOException e) {
            // An unreadable status file counts as not traced, so a read failure never ends the
            // process.
            return false;
        }
    }

    /** True when Frida is mapped into the process. */
    public static boolean checkFrida() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            return hasFrida(reader);
        } catch (IOException e) {
            return false;
        }
    }

    /** A status text whose TracerPid is not 0. */
    static boolean isTraced(BufferedReader status) throws IOException {
        String line;
        while ((line = status.readLine()) != null) {
            if (line.startsWith("TracerPid:")) {
                // The value after the label is trimmed. For example, "TracerPid:\t1234" gives
                // "1234", which means traced, while "0" means not traced. Only the first TracerPid
                // line is examined.
                return !"0".equals(line.substring("TracerPid:".length()).trim());
            }
        }
        return false;
    }

    /** A maps text with a line naming Frida. */
    static boolean hasFrida(BufferedReader maps) throws IOException {
        String line;
        while ((line = maps.readLine()) != null) {
            // The match is case-insensitive and may occur anywhere in a line, such as inside a
            // mapped library's path.
            if (line.toLowerCase().contains("frida")) {
                return true;
            }
        }
        return false;
    }
}
