/*
 * The JVM initialises Holder once, so every read of Holder.INSTANCE gives the same object.
 */
package com.mivorio.dev601399.app707611;

/**
 * One instance for the process, made when Holder is first read (the application reads it at
 * start).
 */
public final class EagerSingleton {

    private EagerSingleton() {
    }

    public static final class Holder {
        public static final EagerSingleton INSTANCE = new EagerSingleton();
    }
}
