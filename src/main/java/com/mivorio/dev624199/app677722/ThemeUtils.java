/*
 * Wraps three theme lookups: the resource an attribute points at, the colour an attribute holds in
 * a context's theme, and a copy of a context's theme with a style laid over it. Two more readings
 * take a theme directly and share themeColor for the primary and secondary text colours. Most
 * public methods are aliases that forward to one of these, so a change to a base method changes
 * all of its aliases with it.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads resources and colours from the theme. The screens call these readings under their own
 * names; each name is here once and leads to the same reading.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, e.g. the style of R.attr.toolbar_theme; 0 if absent. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; resourceId is 0 when the attribute
        // holds a plain value rather than a resource, and the method also gives 0 when the theme
        // does not set the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Same result as resolveResourceId.
     */
    public static int resolveAttr(Context context, int attr) {
        return resolveResourceId(context, attr);
    }

    /** The colour a theme attribute holds, e.g. R.attr.colorPrimary. */
    public static int resolveColor(Context context, int attr) {
        // Reads through the context's current theme; black when the theme gives no colour for the
        // attribute.
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int color = attributes.getColor(0, Color.BLACK);
        // The value is copied out before the TypedArray is recycled; the array must not be used
        // after this.
        attributes.recycle();
        return color;
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    /** The context's theme with the given style applied over it. */
    public static Resources.Theme getThemeAttributes(Context context, int styleRes) {
        // A new theme is built so that the context's own theme is left unchanged; setTo copies its
        // attributes, and applyStyle with force true lets the style's values replace ones already
        // set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        return getThemeAttributes(context, styleRes);
    }

    public static Resources.Theme resolveStyle(Context context, int styleRes) {
        return getThemeAttributes(context, styleRes);
    }

    /** The primary text colour of the theme. */
    public static int getTextColor(Resources.Theme theme) {
        // White when the theme does not set textColorPrimary.
        return themeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * Alias of getTextColor.
     */
    public static int readColor(Resources.Theme theme) {
        return getTextColor(theme);
    }

    /**
     * Alias of getTextColor.
     */
    public static int styleColor(Resources.Theme theme) {
        return getTextColor(theme);
    }

    /**
     * Alias of getTextColor.
     */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getTextColor(theme);
    }

    /** The secondary text colour of the theme, or the fallback when the theme gives none. */
    public static int getDisabledColor(Resources.Theme theme, int fallback) {
        // Reads textColorSecondary despite the method's name.
        return themeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Unlike the one-argument readColor, this overload reads the secondary colour, not the primary
     * one.
     */
    public static int readColor(Resources.Theme theme, int fallback) {
        return getDisabledColor(theme, fallback);
    }

    /**
     * Alias of getDisabledColor.
     */
    public static int styleSecondaryColor(Resources.Theme theme, int fallback) {
        return getDisabledColor(theme, fallback);
    }

    /**
     * Alias of getDisabledColor.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getDisabledColor(theme, fallback);
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {attr});
        // For a colour state list, getColor gives the list's default colour.
        int color = attributes.getColor(0, fallback);
        attributes.recycle();
        return color;
    }
}
