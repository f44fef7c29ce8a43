package com.baoyz.swipemenulistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for SwipeMenuListView (the library is not served here): a ListView whose rows a
 * horizontal drag slides left to uncover a menu. Each row is a FrameLayout holding the menu
 * (child 0: a LinearLayout with one view per SwipeMenuItem, in order) and the adapter's view
 * (child 1), which the adapter gets back as convertView. The menu is made by the creator when a
 * row is made, and ListView reuses rows by view type. A drag past half the menu's width leaves
 * the row open; a touch on another row, a menu click whose listener returns false, or new data
 * closes it. Rows where a BaseSwipListAdapter's getSwipEnableByPosition is false do not swipe.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private static final int IDLE = 0;
    private static final int SWIPING = 1;
    private static final int SCROLLING = 2;
    private static final int BLOCKED = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnSwipeListener onSwipeListener;
    private OnMenuStateChangeListener onMenuStateChangeListener;
    private Interpolator closeInterpolator;
    private ListAdapter userAdapter;

    private final int touchSlop;
    private int touchState = IDLE;
    private float downX;
    private float downY;
    private float startOffset;
    private Row touchRow;
    private Row openRow;

    /**
     * Only the constructor used when inflating from XML exists; the library also offers one taking
     * just a Context and one taking a style attribute as well.
     */
    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        onMenuStateChangeListener = listener;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        userAdapter = adapter;
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = IDLE;
                int position = pointToPosition((int) downX, (int) downY);
                View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                touchRow = child instanceof Row ? (Row) child : null;
                if (openRow != null && openRow != touchRow) {
                    closeRow(openRow);
                    touchState = BLOCKED;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == BLOCKED) {
                    return true;
                }
                float dx = ev.getX() - downX;
                if (touchState == SWIPING) {
                    // Rows only slide left here, clamped between minus the menu width and zero;
                    // the library's setSwipeDirection can make them slide right as well.
                    touchRow.setOffset(Math.max(-touchRow.menuWidth, Math.min(0, startOffset + dx)));
                    return true;
                }
                float dy = ev.getY() - downY;
                if (touchState == IDLE && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(touchRow)) {
                    touchState = SWIPING;
                    startOffset = touchRow.offset;
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeStart(touchRow.position);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                if (touchState == IDLE && Math.abs(dy) > touchSlop) {
                    touchState = SCROLLING;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int state = touchState;
                touchState = IDLE;
                if (state == BLOCKED) {
                    return true;
                }
                if (state == SWIPING) {
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeEnd(touchRow.position);
                    }
                    // Only the distance decides here; the library also opens or closes the menu on
                    // a fast fling, whatever the distance.
                    if (touchRow.offset < -touchRow.menuWidth / 2f) {
                        openRow(touchRow);
                    } else {
                        closeRow(touchRow);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canSwipe(Row row) {
        if (row == null || row.menuWidth == 0) {
            return false;
        }
        return !(userAdapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) userAdapter).getSwipEnableByPosition(row.position);
    }

    private void openRow(Row row) {
        if (openRow != null && openRow != row) {
            closeRow(openRow);
        }
        // Opening always uses the default interpolator; the library also has setOpenInterpolator,
        // which this class does not offer.
        row.animateTo(-row.menuWidth, null);
        if (openRow != row) {
            openRow = row;
            if (onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuOpen(row.position);
            }
        }
    }

    private void closeRow(Row row) {
        row.animateTo(0, closeInterpolator);
        if (openRow == row) {
            openRow = null;
            if (onMenuStateChangeListener != null) {
                onMenuStateChangeListener.onMenuClose(row.position);
            }
        }
    }

    /** A row: the menu behind, the adapter's view on top; both slide together. */
    private class Row extends FrameLayout {
        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        int menuWidth;
        int position;
        float offset;
        ValueAnimator animator;

        Row(Context context, View content, SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            menuView = new LinearLayout(context);
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                if (item.titleSize > 0) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                }
                if (item.titleColor != 0) {
                    button.setTextColor(item.titleColor);
                }
                if (item.icon != 0) {
                    button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
                }
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(position, Row.this.menu, index)) {
                            closeRow(Row.this);
                        }
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
            }
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
            ViewGroup.LayoutParams p = content.getLayoutParams();
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                    p != null ? p.height : LayoutParams.WRAP_CONTENT));
            setOffset(0);
        }

        void setOffset(float x) {
            offset = x;
            content.setTranslationX(x);
            menuView.setTranslationX(menuWidth + x);
        }

        void animateTo(final float target, Interpolator interpolator) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(offset, target);
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // an interpolator may not end exactly on its last value
                    setOffset(animation.getAnimatedFraction() < 1 ? (Float) animation.getAnimatedValue() : target);
                }
            });
            animator.start();
        }

        /** Bound to new data: shown closed, at once. */
        void reset(int newPosition) {
            position = newPosition;
            if (animator != null) {
                animator.cancel();
            }
            setOffset(0);
            if (openRow == this) {
                openRow = null;
            }
        }
    }

    /** Puts each of the adapter's views in a Row and hands the same view back for reuse. */
    private class RowAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : null;
            View content = adapter.getView(position, row != null ? row.content : null, parent);
            if (row == null || row.content != content) {
                // The creator cannot tell rows apart here, because the menu carries no view type;
                // the library sets the row's view type on the menu before calling the creator.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new Row(getContext(), content, menu);
            }
            row.reset(position);
            return row;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }
    }
}
