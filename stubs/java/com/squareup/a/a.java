/*
 * Stands in for a class of a Square library kept only under its obfuscated name (com.squareup.a.a)
 * in the app's build. The application reads its shared instance `a` at start and calls nothing
 * else of it.
 */
package com.squareup.a;

/**
 * Only the shared instance exists here.
 */
public final class a {
    public static final a a = new a();
}
