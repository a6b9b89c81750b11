// Stand-in for the SuperRecyclerView library's view holder (com.superrecycleview.superlibrary.adapter.BaseViewHolder):
// a RecyclerView.ViewHolder with per-id view lookup and small setters.
package com.superrecycleview.superlibrary.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {

    /** The item's root view (the same view as itemView). */
    public final View convertView;

    private final SparseArray<View> views = new SparseArray<View>();
    final SuperBaseAdapter<?> adapter;

    public BaseViewHolder(View view, SuperBaseAdapter<?> adapter) {
        super(view);
        this.convertView = view;
        this.adapter = adapter;
    }

    /** The child view with this id, looked up once. */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }
        return (V) view;
    }

    /** Sets the text of a TextView child. */
    public BaseViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /** Shows (VISIBLE) or hides (GONE) a child. */
    public BaseViewHolder setVisible(int viewId, boolean visible) {
        View view = getView(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** Sets a child's background resource. */
    public BaseViewHolder setBackgroundResource(int viewId, int backgroundRes) {
        View view = getView(viewId);
        view.setBackgroundResource(backgroundRes);
        return this;
    }

    /** Routes clicks on a child to the adapter's child click listener, with this holder's position. */
    public BaseViewHolder setOnClickListener(int viewId, SuperBaseAdapter.OnItemChildClickListener listener) {
        View view = getView(viewId);
        if (view != null) {
            listener.holder = this;
            view.setOnClickListener(listener);
        }
        return this;
    }
}
