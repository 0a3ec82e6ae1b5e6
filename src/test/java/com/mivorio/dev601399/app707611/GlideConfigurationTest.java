/*
 * Checks that the app's Glide module, found through the manifest as Glide finds it, asks for
 * ARGB_8888 decoding. A GlideBuilder subclass records the format each module passes to
 * setDecodeFormat.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void moduleDeclaredInTheManifestSetsArgb8888() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array, because the anonymous subclass can only capture effectively final
        // locals. It stays null if no module sets a format.
        final DecodeFormat[] decodeFormat = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat[0] = format;
                return super.setDecodeFormat(format);
            }
        };

        // Glide's own reading of the manifest's modules, as Glide.get does before building Glide.
        List<GlideModule> modules = new ManifestParser(app).parse();
        for (GlideModule module : modules) {
            module.applyOptions(app, builder);
        }

        // Exactly one manifest module, so the recorded format can only have come from it.
        assertEquals(1, modules.size());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat[0]);
    }
}
