/*
 * Binds a list of AppInfo games to rows showing an icon, name, play count, rating, size and a
 * rounded banner, and starts downloads for them. Row buttons only forward clicks to
 * ItemActionListener, choosing the server or local callback from isSubscribed(). The static start
 * methods carry the download path. Each one calls onPrepare, then runs a HandlerDownloadTask or
 * ViewDownloadTask on a new thread to resolve the file name with requestFileName. The result
 * runnable that task posts then calls createDownloadTask on the handler or view thread.
 * createDownloadTask keeps the resulting task in gameItem.downloadTask, which also stops a second
 * download of the same item.
 */
package com.pelvevik.autorun.game.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.download.AppInfo;
import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.config.GameDownloader;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.lgshouyou.analysis.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class GameListAdapter2 extends BaseAdapter {
    static final String TAG = GameListAdapter2.class.getSimpleName();
    private Context context;
    private List<AppInfo> items;
    private ListView listView;
    /**
     * Icon options: default_icon shows while loading, for an empty URI and on failure. Images are
     * cached on disk but not in memory, and RGB_565 stores two bytes per pixel with no alpha.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Same settings as imageOptions except for the CornerDisplayer given 8; used only for the row
     * banner.
     */
    private DisplayImageOptions roundedOptions;
    public ItemActionListener itemListener;
    public DownloadProgressListener downloadListener;

    static class GameViewHolder {
        ImageView icon;
        TextView name;
        TextView playNum;
        RatingBar rating;
        TextView size;
        TextView downloadView;
        ImageView bannerImage;

        public GameViewHolder(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.gameIcon);
            name = (TextView) convertView.findViewById(R.id.gameName);
            playNum = (TextView) convertView.findViewById(R.id.playNum);
            rating = (RatingBar) convertView.findViewById(R.id.ratingBar);
            size = (TextView) convertView.findViewById(R.id.gameSize);
            downloadView = (TextView) convertView.findViewById(R.id.downloadView);
            bannerImage = (ImageView) convertView.findViewById(R.id.gameImage);
        }
    }

    public GameListAdapter2(Context context, List<AppInfo> items, ListView listView) {
        this.context = context;
        this.items = items;
        this.listView = listView;

        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon).cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        roundedOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon)
                .displayer(new ImageDisplayUtils.CornerDisplayer(8))
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Checks the arguments and calls listener.onPrepare on the caller's thread, then resolves the
     * file name on a new thread. The outcome is posted to handler, so handler decides which thread
     * runs createDownloadTask, the toasts and the remaining listener calls. location and
     * outLocation reach onStarted unchanged.
     */
    public static void startDownloadWithHandler(Context context, AppInfo gameItem, Handler handler, DownloadProgressListener listener, boolean isToast, int[] location, int[] outLocation) {
        Logger.e(TAG, "createDownloadTask");
        // A missing context or game fails at once. The failure toast appears only when a context
        // exists to show it, and the listener gets no call at all.
        if (context == null || gameItem == null) {
            Logger.e(TAG, "createDownloadTask fail: context == null || gameItem == null");
            if (context != null) {
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (listener != null) {
            listener.onPrepare();
        }
        new Thread(new HandlerDownloadTask(gameItem, handler, context, isToast, listener, location, outLocation)).start();
    }

    public static void startDownloadWithView(Context context, AppInfo gameItem, View view, DownloadProgressListener listener, boolean isToast, int[] location, int[] outLocation) {
        Logger.e(TAG, "createDownloadTask");
        if (view == null || context == null || gameItem == null) {
            Logger.e(TAG, "createDownloadTask fail: downloadView == null || context == null || gameItem == null");
            if (context != null) {
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Disabling the view blocks repeat taps while the request runs; ViewDownloadResult enables
        // it again before acting on the result.
        view.setEnabled(false);
        if (listener != null) {
            listener.onPrepare();
        }
        new Thread(new ViewDownloadTask(gameItem, view, context, isToast, listener, location, outLocation)).start();
    }

    /**
     * Returns the last path segment of the URL that answered, or null when the status is not 200
     * or anything throws (a bad URL, a 6000 ms timeout, or a non-HTTP scheme failing the cast).
     * This is blocking network I/O, so both callers run it on a background thread.
     */
    static String requestFileName(String url) {
        String fileName = null;
        URLConnection connection = null;
        try {
            URL getUrl = new URL(url);
            connection = getUrl.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.connect();
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // getURL is read after the response, so when redirects are followed it gives the
                // final location. getFile keeps any query, so "/dl/game.apk?v=2" yields
                // "game.apk?v=2".
                String file = connection.getURL().getFile();
                Logger.e(TAG, "file string=" + file);
                // For "/dl/game.apk", lastIndexOf gives 3 and the substring from 4 is "game.apk".
                // With no slash, -1 + 1 = 0 keeps the whole string. A trailing slash gives an
                // empty name, which the result runnables treat as failure.
                int position = file.lastIndexOf('/');
                fileName = file.substring(position + 1);
                Logger.e(TAG, "下载前请求文件名:" + fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return fileName;
    }

    /**
     * Hands the item to GameDownloader with the resolved name and stores the task it reports in
     * gameItem.downloadTask. Any exception is printed and swallowed, so callers get no failure
     * signal from here.
     */
    static void createDownloadTask(final Context context, final AppInfo gameItem, String fileName, final boolean isToast) {
        try {
            Logger.e(TAG, "newDownloadTask");

            // The analytics event is logged before the duplicate check, so it fires even when an
            // existing task stops a new one.
            Analytics.getInstance().onEvent("game_down", gameItem.id);

            if (gameItem.downloadTask != null) {
                Logger.e(TAG, "newDownloadTask fail, task != null");
                return;
            }
            GameDownloader.getInstance().startDownload(context, gameItem, fileName, new GameDownloader.DownloadCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onTaskAdded(DownLoadTask task) {
                    gameItem.downloadTask = task;
                    if (isToast) {
                        Toast.makeText(context, R.string.start_download, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFail() {

                }

                @Override
                public void onTaskUpdated(DownLoadTask task) {
                    gameItem.downloadTask = task;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is set again on every bind because rows are recycled. The item is looked up by
     * the captured position at click time, and an out-of-range position is caught and printed.
     */
    private void bindLocalDownloadButton(final GameViewHolder holder, final int position) {
        holder.downloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AppInfo gameItem = items.get(position);
                    if (itemListener != null) {
                        itemListener.onLocalDownloadClick(holder.downloadView, gameItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    private void bindServerDownloadButton(final GameViewHolder holder, final int position) {
        holder.downloadView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AppInfo gameItem = items.get(position);
                    if (itemListener != null) {
                        itemListener.onServerDownloadClick(gameItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Shows packageSize as a readable size. isDigitsOnly rejects signs, decimals and spaces, so
     * "1048576" is formatted while "1.5" or "-1" clears the text. A digit string too long for a
     * long makes parseLong throw; that is caught and leaves the earlier text in place.
     */
    public static void setFileSize(Context context, TextView size, AppInfo gameItem) {
        try {
            if (!TextUtils.isEmpty(gameItem.packageSize)
                    && TextUtils.isDigitsOnly(gameItem.packageSize)) {
                size.setText(Formatter.formatFileSize(context,
                        Long.parseLong(gameItem.packageSize)));
            } else {
                size.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drops the context reference. getView inflates rows and formats text through it, so call this
     * only once the list no longer binds rows.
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
    public View getView(final int position, View itemView, ViewGroup parent) {
        try {
            if (items.size() == 0) {
                return null;
            }
            GameViewHolder holder = null;
            if (itemView == null || itemView.getTag() == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.listview_new_gamelist_item, parent, false);
                holder = new GameViewHolder(itemView);
                itemView.setTag(holder);
                Logger.e(TAG, "new " + position);
            } else {
                holder = (GameViewHolder) itemView.getTag();
                Logger.e(TAG, "复用");
            }
            if (holder == null) {
                return itemView;
            }

            // The binding steps run in order inside the try. If one step throws part way, for
            // example when a score such as "abc" fails parseFloat, the later steps are skipped, so
            // a recycled row can keep the previous item's size, banner and button. A score of
            // "4.7" is cast to progress 4.
            AppInfo gameItem = items.get(position);

            // 图标
            ImageDisplayUtils.displayImage(gameItem.iconUrl, holder.icon,
                    imageOptions);

            // 名称
            String gameName = gameItem.name;
            holder.name.setText(gameName);

            //人在玩
            String countText = context.getString(R.string.game_download_num_des, gameItem.downloadCount);
            holder.playNum.setText(countText);

            //评分
            holder.rating.setProgress(TextUtils.isEmpty(gameItem.score) ? 0 : (int) Float.parseFloat(gameItem.score));

            // 文件大小
            setFileSize(context, holder.size, gameItem);

            // Banner
            ImageDisplayUtils.displayImage(gameItem.versionName, holder.bannerImage, roundedOptions);

            // download button
            if (gameItem.isSubscribed()) {
                // Both branches set a new listener, so a recycled row never keeps the other mode's
                // click handler.
                holder.downloadView.setText(R.string.download_to_server2);
                bindServerDownloadButton(holder, position);
            } else {
                holder.downloadView.setText(R.string.download_to_local);
                bindLocalDownloadButton(holder, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    public void setDownloadListener(DownloadProgressListener listener) {
        this.downloadListener = listener;
    }

    public interface ItemActionListener {
        void onItemClick(AppInfo item);

        void onLocalDownloadClick(View v, AppInfo item);

        void onServerDownloadClick(AppInfo item);
    }

    /**
     * onPrepare comes before the background request. onTaskCreated comes after it whether or not a
     * file name was found, and onStarted only on success, with the caller's location arrays.
     */
    public interface DownloadProgressListener {
        void onPrepare();

        void onTaskCreated();

        void onStarted(AppInfo appInfo, int[] location, int[] outLocation);
    }
}
