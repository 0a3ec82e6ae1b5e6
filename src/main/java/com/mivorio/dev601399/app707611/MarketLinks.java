/*
 * Builds and opens store links for whichever store the manifest meta-data names. isAmazon and
 * isAlternate read that value, getAmazonId and getAlternateId shape a link for those stores, and
 * openLink starts a view intent with a fallback. The meta-data is read fresh from PackageManager
 * on every call.
 */
package com.mivorio.dev601399.app707611;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Store links. The store the build targets is the manifest meta-data "market_store":
 * "amazon", "alternate" (the store's base URL in "market_alternate_url"), else the Play store.
 */
public class MarketLinks {

    static final String STORE = "market_store";
    private static final String ALTERNATE_URL = "market_alternate_url";

    public static boolean isAmazon() {
        // Any value other than amazon or alternate, or no value at all, makes both isAmazon and
        // isAlternate false.
        return "amazon".equals(getStore());
    }

    public static boolean isAlternate() {
        return "alternate".equals(getStore());
    }

    /** The Amazon store query for the link's "asin" parameter, or "" when the link has none. */
    public static String getAmazonId(String link) {
        String asin = Uri.parse(link).getQueryParameter("asin");
        // For example, a link ending in ?asin=X gives "android?asin=X", while a missing or empty
        // asin gives "".
        return asin == null || asin.length() == 0 ? "" : "android?asin=" + asin;
    }

    /** The link on the alternate store, or null when the build names no store URL. */
    public static String getAlternateId(Context context, String link) {
        String url = getMetaData(context).getString(ALTERNATE_URL);
        // The link is appended as it is, with no separator added.
        return url == null ? null : url + link;
    }

    /** Views the link, or the fallback when no app handles the link. */
    public static void openLink(Context context, String link, String fallback) {
        try {
            context.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            // The fallback has no guard of its own, so if no app handles it either,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(fallback));
        }
    }

    private static Intent viewIntent(String link) {
        // The store opens in its own task, whatever context asks for it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static String getStore() {
        // Uses the application context, so callers need not pass a Context.
        return getMetaData(MivorioApplication.getAppContext()).getString(STORE);
    }

    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
