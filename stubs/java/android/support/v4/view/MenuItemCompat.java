/*
 * Stands in for the support library's android.support.v4.view.MenuItemCompat: the two
 * setActionView calls, passed to the platform's MenuItem (API 11 and up).
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
