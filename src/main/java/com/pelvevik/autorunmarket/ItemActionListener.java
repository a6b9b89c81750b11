/*
 * Callback for an action on a list row. onItemClick only forwards, so implementers need only
 * onItemAction.
 */
package com.pelvevik.autorunmarket;

import android.view.View;

/**
 * 列表项上的操作(删除等)回调
 */
public interface ItemActionListener {

    void onItemAction(View view, int position);

    /**
     * Same job as onItemAction.
     */
    default void onItemClick(View view, int position) {
        onItemAction(view, position);
    }
}
