/*
 * Sets RecyclerView offsets that space grid cells evenly, both across columns and between rows.
 * For each body item, getItemOffsets reads the column, column count, orientation and row from a
 * GridLayoutManager, a StaggeredGridLayoutManager or the values set earlier. It then splits
 * horizontalSpacing across the cross axis and adds the main-axis gap, with or without outer edges
 * depending on includeEdge. Header and footer counts and edge overrides are set through chained
 * setters. spanCount, orientation and firstFullSpanPosition are fields rewritten during layout, so
 * one instance keeps state between calls.
 */
package com.pelvevik.autorun.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import android.support.annotation.NonNull;

/**
 * RecyclerView 间隔
 * The decoration can be used for a GridLayoutManager or a StaggeredGridLayoutManager.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int headerCount;
    /**
     * Defaults to one footer, so the last adapter item gets no spacing until setFooterCount or
     * setHeaderFooterCount changes it.
     */
    private int footerCount = 1;
    /**
     * This is the first full-span body item seen among the first spanCount positions. It is set at
     * most once and never reset, and later first-row checks compare against it.
     */
    private int firstFullSpanPosition = -1;
    private int orientation = RecyclerView.VERTICAL;

    /**
     * 格子之间横向距离
     */
    private int horizontalSpacing;

    /**
     * 格子之间纵向距离
     */
    private int verticalSpacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spacing) {
        this(spacing, true);
    }

    public GridSpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean includeEdge) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    public GridSpacingItemDecoration(int horizontalSpacing, boolean includeEdge) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = horizontalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int total, child;
        boolean fullSpan = false;
        int spanIndex = -1;
        // With 10 items, no header and the default single footer, positions 0 to 8 get offsets and
        // position 9 gets none.
        int position = state.getItemCount() - 1;
        int pos = parent.getChildAdapterPosition(view);

        //header，footer，不做处理
        if (!(headerCount <= pos && pos <= position - footerCount)) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup gridSpanSizeLookup = gridLayoutManager.getSpanSizeLookup();

            total = gridLayoutManager.getSpanCount();

            // An item spanning several columns counts as one cell in a grid of total / spanSize
            // columns. In a 4-span grid, an item of span 2 at span index 2 gets spanCount 2 and
            // column 1.
            int gapSize = gridSpanSizeLookup.getSpanSize(pos);
            orientation = gridLayoutManager.getOrientation();
            spanCount = total / gapSize;
            child = gridSpanSizeLookup.getSpanIndex(pos, total) / gapSize;
            // This is the row index minus headerCount, so when each header fills its own row the
            // first body row is 0. It stays -1 for other managers, which sends them to the
            // position-based checks.
            spanIndex = gridSpanSizeLookup.getSpanGroupIndex(pos, total) - headerCount;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();

            orientation = staggeredGridLayoutManager.getOrientation();
            child = sglp.getSpanIndex();
            fullSpan = sglp.isFullSpan();
            spanCount = staggeredGridLayoutManager.getSpanCount();
        } else {
            // Other managers keep the previous spanCount (one if never set) and orientation.
            child = 0;
            if (spanCount == 0) {
                spanCount = 1;
            }
        }

        //header，footer不计算位置
        pos = pos - headerCount;

        if (includeEdge) {
            if (fullSpan) {
                outRect.left = 0;
                outRect.right = 0;
            } else if (orientation == RecyclerView.VERTICAL) {
                // Outer edges get a full gap and every cell loses the same width: spacing 30 over
                // 3 columns gives 30|10, 20|20, 10|30.
                outRect.left = horizontalSpacing - child * horizontalSpacing / spanCount;
                outRect.right = (child + 1) * horizontalSpacing / spanCount;
                if (child == 0 && startSpacing >= 0) outRect.left = startSpacing;
                if (child == spanCount - 1 && endSpacing >= 0) outRect.right = endSpacing;
            } else {
                // In horizontal grids the columns stack vertically, so the split uses
                // horizontalSpacing on top and bottom.
                outRect.top = horizontalSpacing - child * horizontalSpacing / spanCount;
                outRect.bottom = (child + 1) * horizontalSpacing / spanCount;
            }

            // In vertical grids the lines after this block overwrite top and bottom anyway. So
            // only the horizontal case keeps its effect, which is a leading left gap for the first
            // column group.
            if (spanIndex > -1) {
                if (spanIndex < 1 && pos < spanCount) {
                    if (orientation != RecyclerView.VERTICAL) {
                        outRect.left = horizontalSpacing;
                    } else {
                        outRect.top = verticalSpacing / 2;
                        outRect.bottom = verticalSpacing / 2;
                    }
                }
            } else {
                if (firstFullSpanPosition == -1 && pos < spanCount && fullSpan) {
                    firstFullSpanPosition = pos;
                }
                if ((-1 == firstFullSpanPosition || pos < firstFullSpanPosition) && pos < spanCount) {
                    if (orientation != RecyclerView.VERTICAL) {
                        outRect.left = horizontalSpacing;
                    } else {
                        outRect.top = verticalSpacing / 2;
                        outRect.bottom = verticalSpacing / 2;
                    }
                }
            }
            // Vertical grids end with verticalSpacing/2 on each side, a full verticalSpacing
            // between rows. Horizontal grids get a trailing right gap.
            if (orientation == RecyclerView.VERTICAL) {
                outRect.bottom = verticalSpacing / 2;
                outRect.top = verticalSpacing / 2;
            } else {
                outRect.right = horizontalSpacing;
            }
        } else {
            if (fullSpan) {
                outRect.left = 0;
                outRect.right = 0;
            } else if (orientation == RecyclerView.VERTICAL) {
                // Only inner gaps remain: spacing 30 over 3 columns gives 0|20, 10|10, 20|0, so
                // every cell loses 20 and neighbours sit 30 apart.
                outRect.left = child * horizontalSpacing / spanCount;
                outRect.right = horizontalSpacing - (child + 1) * horizontalSpacing / spanCount;
            } else {
                outRect.top = child * horizontalSpacing / spanCount;
                outRect.bottom = horizontalSpacing - (child + 1) * horizontalSpacing / spanCount;
            }
            if (spanIndex > -1) {
                // The first body row of a GridLayoutManager returns with no main-axis offset, so
                // no gap opens before it.
                if (spanIndex < 1) {
                    //都没有间距，特殊处理
                    return;
                } else {
                    if (orientation == RecyclerView.VERTICAL) {
                        outRect.top = verticalSpacing / 2;
                        outRect.bottom = verticalSpacing / 2;
                    } else {
                        outRect.left = horizontalSpacing;
                    }
                }
            } else {
                if (firstFullSpanPosition == -1 && pos < spanCount && fullSpan) {
                    firstFullSpanPosition = pos;
                }
                // An item gets the main-axis gap when it lies past the first spanCount positions,
                // when it is itself full-span, or when a full-span item has been recorded. The
                // last two cases skip body position 0.
                if (pos >= spanCount || (fullSpan && pos != 0) || (-1 != firstFullSpanPosition && pos != 0)) {
                    if (orientation == RecyclerView.VERTICAL) {
                        outRect.top = verticalSpacing / 2;
                        outRect.bottom = verticalSpacing / 2;
                    } else {
                        outRect.left = horizontalSpacing;
                    }
                }
            }
        }
    }

    /**
     * 设置脚布局占位
     */
    public GridSpacingItemDecoration setFooterCount(int footerCount) {
        this.footerCount = footerCount;
        return this;
    }

    public GridSpacingItemDecoration setHeaderFooterCount(int headerCount, int footerCount) {
        // Counts are adapter positions excluded at each end, not rows.
        this.headerCount = headerCount;
        this.footerCount = footerCount;
        return this;
    }

    /**
     * 设置头布局占位
     */
    public GridSpacingItemDecoration setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
        return this;
    }

    // Outer edge spacing of the first and last column (-1: same as between columns), includeEdge only.
    private int startSpacing = -1;
    private int endSpacing = -1;
    private int gravity;

    public GridSpacingItemDecoration setStartSpacing(int startSpacing) { this.startSpacing = startSpacing; return this; }
    public GridSpacingItemDecoration setEndSpacing(int endSpacing) { this.endSpacing = endSpacing; return this; }
    /** Used until a grid layout manager supplies its own. */
    public GridSpacingItemDecoration setSpanCount(int spanCount) { this.spanCount = spanCount; return this; }
    public GridSpacingItemDecoration setOrientation(int orientation) { this.orientation = orientation; return this; }
    /** Recorded only; the offsets do not depend on it. */
    public GridSpacingItemDecoration setGravity(int gravity) { this.gravity = gravity; return this; }
}
