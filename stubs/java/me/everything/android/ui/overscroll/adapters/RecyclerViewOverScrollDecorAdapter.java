// Stands in for overscroll-decor (served only for androidx): tells when a support RecyclerView is at either end.
package me.everything.android.ui.overscroll.adapters;

import android.support.v7.widget.RecyclerView;

public class RecyclerViewOverScrollDecorAdapter {
    private final RecyclerView recyclerView;

    public RecyclerViewOverScrollDecorAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView getView() {
        return recyclerView;
    }

    /** True when the list cannot scroll further up. */
    public boolean isInAbsoluteStart() {
        return !recyclerView.canScrollVertically(-1);
    }

    /** True when the list cannot scroll further down. */
    public boolean isInAbsoluteEnd() {
        return !recyclerView.canScrollVertically(1);
    }
}
