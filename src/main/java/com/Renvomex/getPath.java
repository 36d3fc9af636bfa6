package com.Renvomex;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

public class getPath {
    public static String getStoragePath(Context context, boolean removable) {
        if (!removable) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isRemovable() && volume.getDirectory() != null) {
                return volume.getDirectory().getAbsolutePath();
            }
        }
        return null;
    }
}
