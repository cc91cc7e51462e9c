/*
 * Stand-in for com.beloo.widget.chipslayoutmanager.ChipsLayoutManager (not served): a RecyclerView
 * layout manager that lays the items out in rows that wrap (at most maxViewsInRow in a row), each
 * item placed in its row by its vertical gravity; the centre row strategies (5, 6) centre each row.
 * The items scroll vertically when scrolling is enabled.
 */
package com.beloo.widget.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out every item in each layout pass, rather than only the visible ones as the library does.
 * A row wraps once the next item would overflow the padded width or the row already holds
 * maxViewsInRow items. Row strategies 5 and 6 centre each row. Each item is aligned vertically by
 * the resolver's gravity, or by childGravity when no resolver is set. Scrolling shifts the
 * laid-out children by an offset that is clamped to the content height. Unlike the library, this
 * class ignores orientation and withLastRow and always stacks rows vertically. newBuilder ignores
 * its context, and build returns the builder's single instance.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    private int childGravity = Gravity.TOP;
    private boolean scrollingEnabled = true;
    private int maxViewsInRow = Integer.MAX_VALUE;
    private IChildGravityResolver gravityResolver;
    private int orientation = 1;
    private int rowStrategy;
    private boolean withLastRow;

    private int scrollOffset;
    private int contentHeight;

    ChipsLayoutManager() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private final ChipsLayoutManager manager = new ChipsLayoutManager();

        public Builder setChildGravity(int gravity) {
            manager.childGravity = gravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean isEnabled) {
            manager.scrollingEnabled = isEnabled;
            return this;
        }

        public Builder setMaxViewsInRow(int maxViewsInRow) {
            manager.maxViewsInRow = maxViewsInRow;
            return this;
        }

        public Builder setGravityResolver(IChildGravityResolver gravityResolver) {
            manager.gravityResolver = gravityResolver;
            return this;
        }

        public Builder setOrientation(int orientation) {
            manager.orientation = orientation;
            return this;
        }

        public Builder setRowStrategy(int rowStrategy) {
            manager.rowStrategy = rowStrategy;
            return this;
        }

        public Builder withLastRow(boolean withLastRow) {
            manager.withLastRow = withLastRow;
            return this;
        }

        public ChipsLayoutManager build() {
            return manager;
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        for (int position = 0; position < state.getItemCount(); position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int viewWidth = getDecoratedMeasuredWidth(view) + margins(view, true);
            if (!row.isEmpty() && (rowWidth + viewWidth > width || row.size() >= maxViewsInRow)) {
                y += layoutRow(row, rowWidth, left, width, y);
                row.clear();
                rowWidth = 0;
            }
            row.add(view);
            rowWidth += viewWidth;
        }
        if (!row.isEmpty()) y += layoutRow(row, rowWidth, left, width, y);
        contentHeight = y + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    /** Places one row at top and returns its height. */
    private int layoutRow(List<View> row, int rowWidth, int left, int width, int top) {
        int rowHeight = 0;
        for (View view : row) {
            rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(view) + margins(view, false));
        }
        int x = left + (rowStrategy == 5 || rowStrategy == 6 ? Math.max(0, (width - rowWidth) / 2) : 0);
        for (View view : row) {
            int viewWidth = getDecoratedMeasuredWidth(view) + margins(view, true);
            int viewHeight = getDecoratedMeasuredHeight(view) + margins(view, false);
            int gravity = gravityResolver != null ? gravityResolver.getItemGravity(getPosition(view)) : childGravity;
            int y = top;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    y += (rowHeight - viewHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    y += rowHeight - viewHeight;
                    break;
                default:
                    break;
            }
            layoutDecoratedWithMargins(view, x, y, x + viewWidth, y + viewHeight);
            x += viewWidth;
        }
        return rowHeight;
    }

    private static int margins(View view, boolean horizontal) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && contentHeight > getHeight();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int delta = Math.max(-scrollOffset, Math.min(dy, contentHeight - getHeight() - scrollOffset));
        scrollOffset += delta;
        offsetChildrenVertical(-delta);
        return delta;
    }
}
