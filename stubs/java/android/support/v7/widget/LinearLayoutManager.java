/*
 * Stands in for the support library's android.support.v7.widget.LinearLayoutManager: the
 * vertical list's scroll position, by row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so that the row at position is at its top, once the rows are laid out. */
    @Override
    public void scrollToPosition(final int position) {
        final RecyclerView list = recyclerView;
        if (list == null) {
            return;
        }
        list.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup rows = list.getRows();
                if (position >= 0 && position < rows.getChildCount()) {
                    // Puts the row at the top, whereas the library's scrollToPosition scrolls only
                    // as far as needed to make the row visible.
                    list.scrollTo(0, rows.getChildAt(position).getTop());
                }
            }
        });
    }

    /** The first row wholly inside the list's visible area, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ViewGroup rows = recyclerView.getRows();
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
