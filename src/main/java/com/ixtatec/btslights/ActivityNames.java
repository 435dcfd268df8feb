/*
 * Turns an index into activity_000_classes into a readable label. The entry is a class name
 * relative to the package; it is resolved to a declared activity and that activity's manifest
 * label is loaded. Bad indexes and undeclared classes fall back to the application's own label.
 */
package com.ixtatec.btslights;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Readable names of the app's activities, as listed in activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {}

    /**
     * The label of the activity at index in activity_000_classes (its manifest label), or the
     * app's name for an index outside the list, -1 included.
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // Entries are relative, so an entry "MainActivity" is looked up as
            // <package>.MainActivity.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Listed but not declared: the app's name stands in.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
