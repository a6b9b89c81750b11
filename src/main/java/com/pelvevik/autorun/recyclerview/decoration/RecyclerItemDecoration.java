/*
 * getItemOffsets works out each child's column and row, then splits dividerHeight into left/right
 * and top/bottom insets so that every gap between neighbours adds up to dividerHeight. onDraw
 * fills those inset bands around each laid-out child with the paint. Instances are made only
 * through DecorationBuilder, which turns a color resource into the paint color. For
 * PagerGridLayoutManager the row count is the page's rows and the index restarts on each page, so
 * every page gets its own outer edges.
 */
package com.pelvevik.autorun.recyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvevik.autorun.recyclerview.pagerlayoutmanager.PagerGridLayoutManager;

/**
 * Grid divider: dividerHeight of space between neighbouring cells (and around the outer cells too
 * when drawEdges is set), painted in dividerColor. dividerMargin shortens each painted divider at
 * both ends. Cells are counted per page for a PagerGridLayoutManager, per row otherwise.
 */
public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {

    private final int dividerHeight;
    private final int dividerMargin;
    private final boolean drawEdges;
    /**
     * One paint, set up in the constructor and shared by all four bands.
     */
    private final Paint paint = new Paint();

    private RecyclerItemDecoration(int dividerHeight, int dividerMargin, int color, boolean drawEdges) {
        this.dividerHeight = dividerHeight;
        this.dividerMargin = dividerMargin;
        this.drawEdges = drawEdges;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position, so outRect is returned as passed in.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int columns = 1;
        int rows;
        int index = position;
        if (layoutManager instanceof PagerGridLayoutManager) {
            PagerGridLayoutManager pager = (PagerGridLayoutManager) layoutManager;
            columns = pager.getColumns();
            rows = pager.getRows();
            index = position % pager.getPageSize();
        } else {
            if (layoutManager instanceof GridLayoutManager) {
                columns = ((GridLayoutManager) layoutManager).getSpanCount();
            }
            // Rows for a plain list or grid are the ceiling of items over columns: 7 items in 3
            // columns give 3 rows. A non-grid manager keeps columns at 1, so each item is its own
            // row.
            rows = (state.getItemCount() + columns - 1) / columns;
        }
        int column = index % columns;
        int row = index / columns;
        int space = dividerHeight;
        // The same split as GridSpacingItemDecoration: gaps between cells are space wide, and the
        // outer edges are space (drawEdges) or 0.
        if (drawEdges) {
            // Example with space 12 and 3 columns: left/right are 12/4, 8/8 and 4/12, so the gaps
            // are 4+8 and 8+4, both 12, and both outer edges are 12. The shared term
            // column*space/columns cancels across neighbours, so each gap is exactly space even
            // when the division truncates.
            outRect.left = space - column * space / columns;
            outRect.right = (column + 1) * space / columns;
            outRect.top = space - row * space / rows;
            outRect.bottom = (row + 1) * space / rows;
        } else {
            // The same case without edges gives 0/8, 4/4 and 8/0, so the gaps stay 12 while the
            // outer edges get nothing.
            outRect.left = column * space / columns;
            outRect.right = space - (column + 1) * space / columns;
            outRect.top = row * space / rows;
            outRect.bottom = space - (row + 1) * space / rows;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Rect bounds = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // bounds is the child's rect grown by its getItemOffsets insets and its margins, so
            // each band covers the space reserved around this child.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            // Bands left, right, above and below the child, each shortened by the margin.
            c.drawRect(bounds.left, top + dividerMargin, left, bottom - dividerMargin, paint);
            c.drawRect(right, top + dividerMargin, bounds.right, bottom - dividerMargin, paint);
            c.drawRect(left + dividerMargin, bounds.top, right - dividerMargin, top, paint);
            c.drawRect(left + dividerMargin, bottom, right - dividerMargin, bounds.bottom, paint);
        }
    }

    public static class DecorationBuilder {
        private final Context context;
        private int dividerHeight = 0;
        private int dividerMargin = 0;
        /**
         * Without setDividerColor the color stays 0, which Android paints as fully transparent, so
         * only the spacing shows.
         */
        private int color = 0;
        private boolean drawEdges = false;

        public DecorationBuilder(Context context) {
            this.context = context;
        }

        public DecorationBuilder setDividerHeight(int dividerHeight) {
            this.dividerHeight = dividerHeight;
            return this;
        }

        public DecorationBuilder setDividerMargin(int dividerMargin) {
            this.dividerMargin = dividerMargin;
            return this;
        }

        /** A color resource id. */
        public DecorationBuilder setDividerColor(int colorRes) {
            // Takes a resource id, not an ARGB value, and resolves it through the builder's
            // context.
            this.color = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public DecorationBuilder setDrawEdges(boolean drawEdges) {
            this.drawEdges = drawEdges;
            return this;
        }

        public RecyclerItemDecoration build() {
            return new RecyclerItemDecoration(dividerHeight, dividerMargin, color, drawEdges);
        }
    }
}
