package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Stand-in for SwipeMenuListView's BaseSwipListAdapter (the library is not served here): an
 * adapter whose rows a SwipeMenuListView lets swipe only where getSwipEnableByPosition is true.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
