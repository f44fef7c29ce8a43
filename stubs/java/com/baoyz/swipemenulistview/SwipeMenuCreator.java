package com.baoyz.swipemenulistview;

/**
 * Stand-in for SwipeMenuListView's SwipeMenuCreator (the library is not served here): fills the
 * menu of each new row of a SwipeMenuListView.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
