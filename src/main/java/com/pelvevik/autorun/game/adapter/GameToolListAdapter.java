/*
 * Binds AppInfo tools to rows that show an icon, a name and either an info block or a progress
 * block. getView inflates a row and caches its children in a ToolViewHolder tag, then chooses the
 * block from gameItem.downloadTask. With no task it shows the play count, size and displayName.
 * With a task it shows the progress layout, whose bar and text are not filled here. That field is
 * the one GameListAdapter2.createDownloadTask sets, so a row switches blocks once the list is
 * bound again.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.download.AppInfo;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameToolListAdapter extends BaseAdapter {
    private static final String TAG = GameToolListAdapter.class.getSimpleName();
    private Context context;
    private List<AppInfo> items;
    /**
     * Unlike GameListAdapter2, icons here are cached in memory as well as on disk.
     */
    private DisplayImageOptions imageOptions;


    /**
     * The click handler only looks up the item by the captured position; an out-of-range position
     * is caught and printed.
     */
    private void bindItemClick(final ToolViewHolder holder, final int position) {
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AppInfo item = items.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public GameToolListAdapter(Context context, List<AppInfo> items) {
        this.context = context;
        this.items = items;

        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Drops the context; getView inflates through it, so release only once rows are no longer
     * bound.
     */
    public void release() {
        context = null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ToolViewHolder holder = null;
        try {

            if (items.size() == 0) {
                return null;
            }

            // Any non-null recycled view is assumed to carry a ToolViewHolder tag. A view without
            // one gives a null holder and is returned unbound below.
            if (itemView != null) {
                holder = (ToolViewHolder) itemView.getTag();
            } else {
                // The row is inflated without a parent, so layout_ attributes on the XML root are
                // not applied.
                itemView = (LinearLayout) LinearLayout.inflate(context,
                        R.layout.gametool_list_gameitem, null);
                holder = new ToolViewHolder();
                holder.icon = (ImageView) itemView.findViewById(R.id.gameIco);
                holder.name = (TextView) itemView.findViewById(R.id.gameName);
                holder.infoLayout = (LinearLayout) itemView
                        .findViewById(R.id.gameInfoLay);
                holder.playerCount = (TextView) itemView
                        .findViewById(R.id.playNum);
                holder.size = (TextView) itemView
                        .findViewById(R.id.size);
                holder.intro = (TextView) itemView
                        .findViewById(R.id.game_intro);
                holder.progressLayout = (LinearLayout) itemView.findViewById(R.id.show_progress);
                holder.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                holder.progressText = (TextView) itemView.findViewById(R.id.progress);
                holder.downloadButton = (TextView) itemView
                        .findViewById(R.id.download);
                holder.sDownloadButton = (TextView) itemView.findViewById(R.id.sDownload);
                itemView.setTag(holder);
            }
            if (holder == null) {
                return itemView;
            }

            AppInfo gameItem = items.get(position);


            String toolName = gameItem.name;
            holder.name.setText(toolName);

            ImageDisplayUtils.displayImage(gameItem.iconUrl, holder.icon,
                    imageOptions);

            // The two layouts are always set as a pair, so a recycled row never shows both blocks.
            // In the progress branch, the count, size and intro views keep whatever an earlier
            // item left in them.
            if (gameItem.downloadTask == null) {
                holder.playerCount.setText(gameItem.downloadCount + "人在玩");
                GameListAdapter.showFileSize(context, holder.size, gameItem);
                holder.intro.setText(gameItem.displayName);

                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.progressLayout.setVisibility(View.GONE);
            } else {
                holder.infoLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    /**
     * Child views are looked up once when the row is inflated and reused on every later bind.
     */
    static class ToolViewHolder {
        ImageView icon;
        TextView name;
        LinearLayout infoLayout;
        TextView playerCount;
        TextView size;
        TextView intro;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        TextView progressText;
        TextView downloadButton;
        TextView sDownloadButton;
    }
}
