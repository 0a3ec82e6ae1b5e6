/*
 * Keeps the ad calls a screen makes while showing no ads: init and reset do nothing, and
 * showBanner only acts on the container it is given.
 */
package com.mivorio.dev601399.app707611;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which the project does not ship: it shows no ads. The banner's
 * place on a screen stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void init(Context context) {
    }

    /**
     * Where a screen would show its banner: with no ads the container is hidden.
     */
    public static void showBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE rather than INVISIBLE, so the container takes no room in the layout; a null
            // container is skipped.
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a new ad when a screen comes back: there are none.
     */
    public static void reset() {
    }
}
