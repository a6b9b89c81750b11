// Stand-in for the SuperRecyclerView library's adapter base (com.superrecycleview.superlibrary.adapter.SuperBaseAdapter):
// holds the item list, inflates the layout that getItemViewLayoutId() names for an item, binds it through convert(),
// and reports item and child clicks. In a SuperRecyclerView it also carries the list's refresh header (position 0)
// and, while load-more is on, the load-more footer (last position).
package com.superrecycleview.superlibrary.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SuperBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_REFRESH_HEADER = -10001;
    private static final int TYPE_LOAD_MORE_FOOTER = -10002;

    /** Item click: view is the item's root, position the adapter position. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** Click on a child registered with BaseViewHolder.setOnClickListener: adapter, the clicked child, the adapter position. */
    public interface OnRecyclerViewItemChildClickListener {
        void onItemChildClick(SuperBaseAdapter adapter, View view, int position);
    }

    /** Click listener for a child view; BaseViewHolder.setOnClickListener ties it to its holder. */
    public static class OnItemChildClickListener implements View.OnClickListener {
        BaseViewHolder holder;

        public OnItemChildClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (holder != null && holder.adapter != null) {
                holder.adapter.dispatchChildClick(v, holder.getAdapterPosition());
            }
        }
    }

    protected Context mContext;
    protected LayoutInflater mInflater;
    /** The items. */
    public List<T> mData = new ArrayList<T>();

    private OnItemClickListener itemClickListener;
    private OnRecyclerViewItemChildClickListener childClickListener;
    private SuperRecyclerView host;

    public SuperBaseAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /** Binds one item to its holder; position is the item's index in mData. */
    protected abstract void convert(BaseViewHolder holder, T item, int position);

    /** The layout resource for the item at this index in mData. */
    protected abstract int getItemViewLayoutId(int position, T item);

    /** Replaces the items (null gives an empty list). The caller notifies. */
    public void setData(List<T> data) {
        this.mData = data != null ? data : new ArrayList<T>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnRecyclerViewItemChildClickListener listener) {
        this.childClickListener = listener;
    }

    /** Rows before the first item: 1 (the refresh header) in a SuperRecyclerView, else 0. */
    public int getHeaderViewCount() {
        return host != null ? 1 : 0;
    }

    private int getFooterCount() {
        return host != null && host.isLoadMoreEnabled() ? 1 : 0;
    }

    /** Called by SuperRecyclerView when this adapter is set on it (null when taken off). */
    public void setHost(SuperRecyclerView host) {
        this.host = host;
    }

    void dispatchChildClick(View v, int position) {
        if (childClickListener != null && position != RecyclerView.NO_POSITION) {
            childClickListener.onItemChildClick(this, v, position);
        }
    }

    private boolean isHeader(int position) {
        return position < getHeaderViewCount();
    }

    private boolean isFooter(int position) {
        return getFooterCount() > 0 && position == getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        return getHeaderViewCount() + mData.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return TYPE_REFRESH_HEADER;
        }
        if (isFooter(position)) {
            return TYPE_LOAD_MORE_FOOTER;
        }
        int index = position - getHeaderViewCount();
        // The layout resource doubles as the view type.
        return getItemViewLayoutId(index, mData.get(index));
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_REFRESH_HEADER || viewType == TYPE_LOAD_MORE_FOOTER) {
            View view = viewType == TYPE_REFRESH_HEADER ? host.getRefreshHeader() : host.getLoadMoreFooter();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            BaseViewHolder holder = new BaseViewHolder(view, this);
            // Header and footer are single views, so their holders are never reused.
            holder.setIsRecyclable(false);
            return holder;
        }
        View view = mInflater.inflate(viewType, parent, false);
        final BaseViewHolder holder = new BaseViewHolder(view, this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (isHeader(position) || isFooter(position)) {
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
            return;
        }
        int index = position - getHeaderViewCount();
        convert(holder, mData.get(index), index);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        applySpanLookup(recyclerView.getLayoutManager());
    }

    /** Makes header and footer take a whole row of a grid. */
    public void applySpanLookup(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup old = grid.getSpanSizeLookup();
            if (old instanceof FullSpanLookup) {
                if (((FullSpanLookup) old).owner == this) {
                    return;
                }
                old = ((FullSpanLookup) old).delegate;
            }
            grid.setSpanSizeLookup(new FullSpanLookup(this, grid, old));
        }
    }

    private static class FullSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final SuperBaseAdapter<?> owner;
        private final GridLayoutManager grid;
        private final GridLayoutManager.SpanSizeLookup delegate;

        FullSpanLookup(SuperBaseAdapter<?> owner, GridLayoutManager grid, GridLayoutManager.SpanSizeLookup delegate) {
            this.owner = owner;
            this.grid = grid;
            this.delegate = delegate;
        }

        @Override
        public int getSpanSize(int position) {
            if (owner.isHeader(position) || owner.isFooter(position)) {
                return grid.getSpanCount();
            }
            return delegate != null ? delegate.getSpanSize(position) : 1;
        }
    }
}
