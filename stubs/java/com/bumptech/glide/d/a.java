// Stands in for Glide's module interface (GlideModule) under the shortened name com.bumptech.glide.d.a
// that the app was built against: a module named in the manifest's meta-data with the value
// "GlideModule" sets Glide's options on the builder through a(GlideBuilder).
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
