/*
 * Every colour lookup resolves the theme's colorPrimary through ThemeUtils, and every label lookup
 * returns the app_name string. The remaining methods only forward to these two, so changing either
 * one changes all of its aliases.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;

/**
 * The screen's default colour and the label shared for it when there is no track to name
 * ("Listening to ..."). The screens call these under their own names; each name is here once.
 */
public final class ColorHelper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private ColorHelper() {
    }

    /** The theme's primary colour. */
    public static int getDefaultIndex(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    public static int defaultColor(Context context) {
        return getDefaultIndex(context);
    }

    public static int getAccentColor(Context context) {
        return getDefaultIndex(context);
    }

    /** The app has one colour, so its label is the app's name. */
    public static String getTitle(Context context, int color) {
        // The color argument is never read, so every value gives the same string.
        return context.getString(R.string.app_name);
    }

    public static String withFallback(Context context, int color) {
        return getTitle(context, color);
    }

    public static String getLabel(Context context, int color) {
        return getTitle(context, color);
    }

    public static String getColorName(Context context, int color) {
        return getTitle(context, color);
    }
}
