/*
 * Application class that installs MultiDex and, on create, stores the resources and application
 * context in static fields, then touches two singleton holders with AdManager initialised between
 * them.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;
    private a squareupInstance;

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, after super, so classes in secondary dex files can load
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        squareupInstance = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        // Reads the shared instances early, at application start.
        EagerSingleton eagerSingleton = EagerSingleton.Holder.INSTANCE;
        AdManager.init(this);
        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
    }
}
