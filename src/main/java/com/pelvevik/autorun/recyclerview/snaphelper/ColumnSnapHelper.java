package com.pelvevik.autorun.recyclerview.snaphelper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

/**
 * GridPagingSnapHelper for a grid whose column count is the layout manager's span count: a fling
 * moves by spanCount*rows positions (one row by default) and the list rests on a row start.
 */
public class ColumnSnapHelper extends GridPagingSnapHelper {

    /** Recorded only: the scroll axis is taken from the layout manager. */
    private int orientation = OrientationHelper.VERTICAL;

    public ColumnSnapHelper() {
        super(1, 1);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (layoutManager instanceof GridLayoutManager) {
            setColumns(((GridLayoutManager) layoutManager).getSpanCount());
        }
        return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
    }
}
