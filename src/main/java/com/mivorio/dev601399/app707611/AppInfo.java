/*
 * Finds the app's label in two steps: getTitleId gives the label's string resource, and getTitle
 * turns that id into text, falling back to the package manager's label when the id is 0.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;

/**
 * The app's own name, as the manifest gives it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application's label: the string titleId, or when that is 0 the label the package manager
     * reads.
     */
    public static String getTitle(Context context, int titleId) {
        if (titleId != 0) {
            return context.getString(titleId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
