/*
 * Resolves the SDK's private config folder through Context.getDir, which creates it when missing.
 * isStorageReady and saveObject both get the path from getDataDir, so that is the one place the
 * folder name lives.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The SDK's private cache folder, where device config lists are kept as serialized objects.
 */
public class AppPaths {
    public static String getDataDir(Context context) {
        return context.getDir("BT_SDK_CONFIGS", Context.MODE_PRIVATE).getPath();
    }

    public static boolean isStorageReady(Context context) {
        return new File(getDataDir(context)).isDirectory();
    }

    public static void saveObject(Context context, Object object, String name) {
        // A file of the same name is replaced. An IOException is printed and not rethrown, so the
        // caller gets no sign that the write failed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getDataDir(context), name)))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
