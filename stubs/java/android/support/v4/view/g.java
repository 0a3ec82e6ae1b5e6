/*
 * Stands in for the support library's MenuItemCompat (android.support.v4.view, here under the
 * obfuscated name the app's build gave it): the two calls that put a progress wheel in the place
 * of a menu item's icon and take it away again. The wheel is the app's layout action_progress.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev601399.app707611.R;

public final class g {

    /** Takes the progress away: the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Shows an indeterminate progress wheel in place of the item. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.action_progress);
    }
}
