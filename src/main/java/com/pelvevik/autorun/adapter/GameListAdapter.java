/*
 * Binds AppInfo items to RecyclerView game cards. The text fields come straight from the item, and
 * the icon and game image are loaded through Universal Image Loader with shared options. A click
 * reports the holder's current adapter position to the item-click listener, while both a long
 * press on the card and a tap on its play view report to the long-click listener.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelvevik.autorun.R;

import java.util.List;

import app.download.AppInfo;

/**
 * 试玩游戏列表适配器(RecyclerView): 图标、名称、评分、人数、游戏图片;
 * 点击项打开详情, 长按项或点"立即试玩"交给长按监听.
 */
public class GameListAdapter extends RecyclerView.Adapter<GameViewHolder> {

    private Context context;
    private List<AppInfo> items;
    private LayoutInflater inflater;
    /**
     * Built once and reused for every image: default_icon shows while loading, for an empty URI
     * and on failure. Caching is on disk only, and images decode as RGB_565, which uses two bytes
     * per pixel instead of the four of ARGB_8888.
     */
    private DisplayImageOptions imageOptions;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public GameListAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon).showImageOnFail(R.drawable.default_icon)
                .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(inflater.inflate(R.layout.recyclerview_tryplay_game_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final GameViewHolder holder, int position) {
        AppInfo item = items.get(position);
        holder.gameName.setText(item.name);
        // An empty or null score is shown as "0".
        holder.scoreText.setText(TextUtils.isEmpty(item.score) ? "0" : item.score);
        // downloadCount fills the placeholder in game_download_num_des.
        holder.playNumText.setText(context.getString(R.string.game_download_num_des, item.downloadCount));
        ImageLoader.getInstance().displayImage(item.iconUrl, holder.gameIcon, imageOptions);
        ImageLoader.getInstance().displayImage(item.versionName, holder.gameImage, imageOptions);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so it follows later inserts or removals. RecyclerView gives NO_POSITION (-1)
                    // while the item is being removed, and the listener receives that value
                    // unchanged.
                    itemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        // Returns true only when a listener took the press; false lets the view system treat the
        // press as unhandled.
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                    return true;
                }
                return false;
            }
        };
        holder.itemView.setOnLongClickListener(longClick);
        // The play view itself is passed as the view argument, so the listener can tell this tap
        // apart from a long press on the card, where the view is itemView.
        holder.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, though onBindViewHolder still reads the list directly.
        return items == null ? 0 : items.size();
    }
}
