/*
 * Lazy-holder idiom: the JVM creates INSTANCE once, on the first access to Holder, and the private
 * constructor prevents any other instance.
 */
package com.mivorio.dev601399.app707611;

/**
 * One instance for the process, made when Holder is first read (the application reads it at
 * start, after the ads are set up).
 */
public final class StartupSingleton {

    private StartupSingleton() {
    }

    public static final class Holder {
        public static final StartupSingleton INSTANCE = new StartupSingleton();
    }
}
