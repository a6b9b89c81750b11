/*
 * Insets RecyclerView grid items so that columns are spaced evenly. getItemOffsets gives offsets
 * only to body positions, which are those after the first headerCount and up to footerCount before
 * the end. It splits dividerWidth between each item's left and right edges and dividerHeight
 * between its top and bottom. getSpanCount supplies the column count. isLastColumn and isInLastRow
 * decide from a position and total count whether an item falls in the final column or row.
 * Instances come from the nested Builder, which turns raw or resource values into pixels and a
 * packed color.
 */
package com.pelvevik.autorun.recyclerview.decoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.View;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import com.pelvevik.autorun.tools.Logger;

/**
 * RecyclerView 间隙
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final String TAG = DividerItemDecoration.class.getSimpleName();
    private Drawable divider;
    private int dividerHeight;
    private int dividerWidth;
    private boolean showLastDivider;
    /**
     * These bound which adapter positions get offsets, and the Builder never sets them. With these
     * values positions 0 and 1 stay uninset and the last position is inset.
     */
    int headerCount = 2;
    int footerCount = 0;

    /**
     * Reached through Builder.build. The color is wrapped in a ColorDrawable here, while the sizes
     * arrive already converted to pixels.
     */
    private DividerItemDecoration(int dividerHeight, int dividerWidth, int dividerColor, boolean showLastDivider) {
        this.dividerHeight = dividerHeight;
        this.showLastDivider = showLastDivider;
        this.dividerWidth = dividerWidth;
        divider = new ColorDrawable(dividerColor);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // position is the last adapter index. With 10 items, headerCount 2 and footerCount 0,
        // positions 2 through 9 are inset. A view without an adapter position (-1) falls outside
        // the range.
        int position = state.getItemCount() - 1;
        int pos = parent.getChildAdapterPosition(view);
        Logger.e(TAG, "pos="+pos);
        int spanCount = getSpanCount(parent);
        if ((headerCount <= pos && pos <= position - footerCount)) {
            int realpos = pos - headerCount;
            Logger.e(TAG, "realpos="+realpos);
            // Columns count from the first body item, so headers do not shift them. Outer columns
            // get the full dividerWidth at the grid edge, and every item loses the same total width.
            // With width 24 and 3 columns this gives 24|8, 16|16, 8|24.
            int column = realpos % spanCount;
            // Top and bottom each take half of dividerHeight, so stacked rows end up dividerHeight
            // apart. Integer division drops an odd pixel: height 5 gives 2 above and 2 below, a
            // 4-pixel gap.
            outRect.set(dividerWidth * (spanCount - column) / spanCount, dividerHeight / 2,
                    dividerWidth * (column + 1) / spanCount, dividerHeight / 2);
        }


        int spanSize = getSpanCount(parent);
        int count = parent.getAdapter().getItemCount();
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        if (itemPosition < 0) {
            return;
        }
        int column = itemPosition % spanSize;

        int left = dividerWidth * column / spanSize;
        int right = dividerWidth * (column + 1) / spanSize;

        isLastColumn(parent, itemPosition, spanSize, count);
        Logger.e(TAG, "item="+itemPosition);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int spanCount = getSpanCount(parent);
            if (isLastColumn(parent, i, spanCount, childCount) && !showLastDivider) {
                //最后一列不绘制
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int left = child.getLeft() - params.leftMargin;
            final int right = child.getRight() + params.rightMargin;
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Skips children whose getChildViewHolder(child).getLayoutPosition() + 1 is a multiple of spanCount.
            if ((parent.getChildViewHolder(child).getLayoutPosition() + 1) % getSpanCount(parent) == 0) {
                continue;//如果是最后一列，则不需要绘制
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin + dividerHeight;
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;
            if (i == childCount - 1) {
                divider.setBounds(left, top, right - dividerWidth, bottom);
            } else {
                divider.setBounds(left, top, right, bottom);
            }

            divider.draw(canvas);
        }
    }


    /**
     * 判断是否是最后一列
     *
     * @param parent      RecyclerView
     * @param pos         当前item的position
     * @param spanCount   列数
     * @param childCount  item 总数
     */
    private boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {

        // GridLayoutManager and vertical StaggeredGridLayoutManager defer to isInLastRow. A
        // horizontal StaggeredGridLayoutManager is true when pos + 1 is a multiple of spanCount,
        // e.g. 2, 5, 8 with 3 spans. Any other manager gives false.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return isInLastRow(pos, spanCount, childCount);
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
            // 1 = vertical
            if (orientation == 1) {
                return isInLastRow(pos, spanCount, childCount);
            } else {
                if ((pos + 1) % spanCount == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否在最后一行
     *
     * @param pos        当前item的位置
     * @param spanCount  列数
     * @param childCount item 总数
     */
    private boolean isInLastRow(int pos, int spanCount, int childCount) {
        // The final row starts at childCount minus the remainder, or minus a full spanCount when
        // the count divides evenly. With 10 items in 3 columns only position 9 qualifies; with 9
        // items positions 6 to 8 do. A spanCount of 0 makes the modulo throw.
        int childRemain = childCount % spanCount;
        if (childRemain == 0) {// 如果剩余数量 等于0，判断是否最后一位 大于 最后一行的第一个
            if (pos >= childCount - spanCount) {
                return true;
            }
        } else {// 如果剩余数量 不等于0，则判断pos 是否大于 最后一行的第一个
            if (pos >= childCount - childRemain) {
                return true;
            }
        }
        return false;
    }

    private int getSpanCount(RecyclerView parent) {
        // Stays -1 unless the manager is a GridLayoutManager or StaggeredGridLayoutManager, so a
        // linear or null manager yields -1.
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }

        return spanCount;
    }

    /**
     * Each build() call creates a new decoration with its own ColorDrawable, so one Builder can
     * produce several.
     */
    public static class Builder {
        // 分割线高度，padding
        private int dividerHeight, dividerWidth;
        private boolean showLastDivider;
        // 颜色
        private int color;
        private Context context;
        private Resources resources;

        /**
         * The context is kept for color lookups and its Resources for dimension conversion. The
         * defaults are: last divider shown, zero height and width, and opaque white.
         */
        public Builder(Context context) {
            this.context = context;
            this.resources = context.getResources();
            showLastDivider = true;
            dividerHeight = 0;
            dividerWidth = 0;
            color = 0xFFFFFFFF;

        }

        public DividerItemDecoration build() {
            return new DividerItemDecoration(dividerHeight, dividerWidth, color, showLastDivider);
        }

        public Builder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder setColorRes(@ColorRes int colorRes) {
            // Resolves the resource to a packed color with the builder's context and stores it as
            // setColor does. Whichever of the two runs last wins.
            setColor(ContextCompat.getColor(context, colorRes));
            return this;
        }

        public Builder setDividerHeight(float dividerHeight) {
            // COMPLEX_UNIT_PX leaves the value in pixels, so the only change is the int cast,
            // which truncates: 2.7 becomes 2 and 0.9 becomes 0.
            this.dividerHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX,
                    dividerHeight,
                    resources.getDisplayMetrics()
            );
            return this;
        }

        public Builder setDividerHeightRes(@DimenRes int dividerHeightRes) {
            // getDimensionPixelSize converts the resource to whole pixels for the current display,
            // so dp values scale with density.
            this.dividerHeight = resources.getDimensionPixelSize(dividerHeightRes);
            return this;
        }

        public Builder setShowLastDivider(boolean show) {
            this.showLastDivider = show;
            return this;
        }

        public Builder setDividerWidth(float dividerHeight) {
            // Stores dividerWidth, the horizontal spacing that getItemOffsets divides among
            // columns, with the same truncation as setDividerHeight.
            this.dividerWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX,
                    dividerHeight,
                    resources.getDisplayMetrics()
            );
            return this;
        }

        public Builder setDividerWidthRes(@DimenRes int dividerHeightRes) {
            this.dividerWidth = resources.getDimensionPixelSize(dividerHeightRes);
            return this;
        }

    }
}
