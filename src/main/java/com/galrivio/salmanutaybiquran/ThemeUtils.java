package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/**
 * Colours of the current theme and facts about the screen.
 */
public final class ThemeUtils {

    /**
     * Devices whose smallest width reaches this many dp get the wide layout.
     */
    private static final int WIDE_LAYOUT_MIN_DP = 600;

    private ThemeUtils() {
    }

    /**
     * The colour that attr resolves to in the context's theme, 0 when it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource (for example a style) that attr refers to in the context's theme, 0 when it
     * is not set.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context seen through the theme themeRes, such as the toolbar theme.
     */
    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Controls drawn on the theme's background take its primary text colour.
     */
    public static int getControlColor(Context themedContext) {
        return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * An inactive indicator is the control colour faded by the theme's disabledAlpha.
     */
    public static int getIndicatorColor(Context themedContext, int controlColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        return (Math.round(Color.alpha(controlColor) * alpha) << 24) | (controlColor & 0x00FFFFFF);
    }

    /**
     * True on tablet-sized screens (smallest width of 600dp or more).
     */
    public static boolean isWideLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= WIDE_LAYOUT_MIN_DP;
    }

    /**
     * The screen's width in pixels when held upright (the shorter side), so it does not change
     * with rotation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
