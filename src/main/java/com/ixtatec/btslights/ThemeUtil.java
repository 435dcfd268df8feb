/*
 * The helpers chain together: resolveThemeId finds the toolbar theme's resource, themeFor layers
 * it over the context's theme, colorOf reads the primary text colour from the result, and tintFor
 * dims that colour for the off state. Every TypedArray is recycled right after its one value is
 * read.
 */
package com.ixtatec.btslights;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from themes: the action bar's theme (the toolbar_theme attribute) gives the music
 * controls their colour and the dimmed colour of an "off" indicator.
 */
public final class ThemeUtil {
    private ThemeUtil() {}

    /**
     * The colour attr holds in the context's theme; -1 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme that sets pure white cannot be told
        // apart from one that sets nothing.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /**
     * The theme (style) resource attr refers to in the context's theme; 0 when there is none.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int themeId = values.getResourceId(0, 0);
        values.recycle();
        return themeId;
    }

    /**
     * The context's theme with themeId applied over it, so an overlay theme keeps the base's
     * values where it sets none.
     */
    public static Resources.Theme themeFor(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force true, each value that themeId sets replaces the one setTo copied from the
        // base.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour: what the bar's title is drawn in, and the controls with it.
     */
    public static int colorOf(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.WHITE);
        values.recycle();
        return color;
    }

    /**
     * color dimmed by the theme's disabledAlpha, as a disabled control of that theme is drawn.
     */
    public static int tintFor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes: opaque white with disabledAlpha 0.5 gives Math.round(127.5) = 128,
        // so 0x80FFFFFF; a missing attribute uses 0.5.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
