/*
 * Reports whether a package is installed: a successful package-manager lookup means yes, a
 * NameNotFoundException means no.
 */
package com.Renvomex;

import android.content.Context;
import android.content.pm.PackageManager;

public class GetAppInfo {
    public boolean get(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
