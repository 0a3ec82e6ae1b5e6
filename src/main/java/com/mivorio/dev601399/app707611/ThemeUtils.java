/*
 * Turns theme attributes into resource ids and colours, and derives the toolbar's text and icon
 * colours from its primary colour. A caller reads the primary colour from a toolbar style with
 * getPrimaryColor, passes it to getTextColor to choose white or black text, then passes both to
 * getIconColor for a dimmer tint between them; nothing is kept between calls.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the screen's theme and from the toolbar theme it names.
 */
public final class ThemeUtils {
    // Text on the toolbar is drawn at this alpha
    private static final int TEXT_ALPHA = 0xDF;

    private ThemeUtils() {
    }

    /**
     * The resource id that the theme attribute attr points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing resolveRefs as true follows references to their final value, so resourceId names
        // the resource at the end of the chain rather than an intermediate attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour that the theme attribute attr holds, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The primary colour (the toolbar's background) that the style themeResId sets, or 0.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        // The array is recycled right after its single read; it must not be used afterwards.
        a.recycle();
        return color;
    }

    /**
     * Text drawn on the primary colour: white on a dark colour, black on a light one.
     */
    public static int getTextColor(int primaryColor) {
        // Weighted sum of the channels scaled back to 0..255, e.g. pure red (255,0,0) gives
        // 255*299/1000 = 76, below 128, so the text is white.
        int gray = (Color.red(primaryColor) * 299 + Color.green(primaryColor) * 587
                + Color.blue(primaryColor) * 114) / 1000;
        return gray < 128 ? Color.argb(TEXT_ALPHA, 255, 255, 255) : Color.argb(TEXT_ALPHA, 0, 0, 0);
    }

    /**
     * An icon that is switched off, on the primary colour: halfway from the text colour to the
     * primary colour.
     */
    public static int getIconColor(int primaryColor, int textColor) {
        // Channel-wise midpoint, e.g. a black primary with white text gives (0+255)/2 = 127 in
        // each channel.
        return Color.argb(TEXT_ALPHA,
                (Color.red(primaryColor) + Color.red(textColor)) / 2,
                (Color.green(primaryColor) + Color.green(textColor)) / 2,
                (Color.blue(primaryColor) + Color.blue(textColor)) / 2);
    }
}
