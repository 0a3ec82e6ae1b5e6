// Stands in for Glide's com.bumptech.glide.load.DecodeFormat, the bitmap format Glide decodes
// images to, with the constant the app names.
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** Four bytes per pixel, with alpha (android.graphics.Bitmap.Config.ARGB_8888). */
    PREFER_ARGB_8888
}
