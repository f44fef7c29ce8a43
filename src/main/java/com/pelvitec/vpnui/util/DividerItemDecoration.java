/*
 * Thin subclass that fixes the orientation to VERTICAL, so callers only pass a context when they
 * add dividers to a RecyclerView.
 */
package com.pelvitec.vpnui.util;

import android.content.Context;

/**
 * The support library's divider under each row of a vertical RecyclerView, drawn with the theme's
 * list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
