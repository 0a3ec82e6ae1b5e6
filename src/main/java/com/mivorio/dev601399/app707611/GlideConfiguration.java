/*
 * Sets Glide's default decode format to ARGB_8888 when this module is applied, and registers no
 * extra components.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel, twice RGB_565's memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }

}
