package com.galrivio.salmanutaybiquran;

import android.content.Context;

/**
 * The app's name and the names of the screens that can be a screen's parent.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /**
     * The string resource of the app's label in the manifest.
     */
    public static int getDefaultNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }

    /**
     * The class name at parentIndex in activity_000_classes, or "" when the index is not in it
     * (-1: the screen is not listed).
     */
    public static String getParentName(Context context, int parentIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return (parentIndex >= 0 && parentIndex < classNames.length) ? classNames[parentIndex] : "";
    }
}
