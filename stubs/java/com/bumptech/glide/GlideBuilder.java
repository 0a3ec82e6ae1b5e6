// Stands in for Glide's GlideBuilder as the app was built against it: the options a Glide
// module sets before Glide is built, here the decode format as the public field decodeFormat
// (the Glide served on Maven Central has no such field).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

    /** The bitmap format Glide decodes images to. */
    public DecodeFormat decodeFormat;
}
