package com.mivorio.dev601399.app707611;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode images as ARGB_8888, four bytes per pixel.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
