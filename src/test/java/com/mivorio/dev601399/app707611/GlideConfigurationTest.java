package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void moduleDeclaredInTheManifestSetsArgb8888() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = app.getPackageManager()
                .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();

        // Glide applies every meta-data entry whose value is "GlideModule" as a module class.
        int modules = 0;
        for (String name : metaData.keySet()) {
            if ("GlideModule".equals(metaData.get(name))) {
                ((com.bumptech.glide.d.a) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
                modules++;
            }
        }

        assertEquals(1, modules);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
