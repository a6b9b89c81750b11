/*
 * Gives every RecyclerView item except adapter position 0 horizontalSpacing on both sides and
 * verticalSpacing below, with nothing above. Position 0 gets no offsets at all.
 */
package com.pelvevik.autorun.recyclerview.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.annotation.NonNull;

public class SimpleSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;

    private int extra;

    public SimpleSpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int pos = parent.getChildAdapterPosition(view);

        // A view without an adapter position (-1) does not equal 0, so it also gets the spacing.
        if (0 == pos) {
            outRect.left = outRect.right = outRect.top = outRect.bottom = 0;
        } else {
            outRect.right = outRect.left = horizontalSpacing;
            outRect.top = 0;
            outRect.bottom = verticalSpacing;
        }
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }
}
