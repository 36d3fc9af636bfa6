/*
 * Returns the primary external storage path; with removable set, it returns the root of the first
 * removable volume among the app's external files dirs, or null if there is none.
 */
package com.Renvomex;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class getPath {
    public static String getStoragePath(Context context, boolean removable) {
        if (!removable) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                // Cuts the path at "/Android/data/", so /storage/ABCD-1234/Android/data/pkg/files
                // becomes /storage/ABCD-1234.
                return dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data/"));
            }
        }
        return null;
    }
}
