/*
 * Stores a single object by Java serialization in a fixed file under getFilesDir. Each save
 * replaces the previous one, and readObject returns the last object saved. Both methods log errors
 * instead of throwing them.
 */
package com.ralveto.it.gjzxApp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object (the login) in the app's private storage.
 */
public class ObjectSaveUtil {
    private static final String FILE_NAME = "login_result.dat";

    public static Object readObject(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // No file yet means nothing was saved. This gives null, the same result as a failed read.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveObject(Context context, Object object) {
        // FileOutputStream truncates the file, so it only ever holds the newest object. The object
        // and everything it references must be Serializable, or writeObject throws and the error
        // is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
