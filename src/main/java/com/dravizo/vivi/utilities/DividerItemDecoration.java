/*
 * Subclasses the support library's RecyclerView divider without changing it, passing the context
 * and orientation straight through.
 */
package com.dravizo.vivi.utilities;

import android.content.Context;

/**
 * The list divider: the support library's own, under the name the lists use.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
