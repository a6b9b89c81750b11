/*
 * Feeds a grid of the user's devices to a RecyclerView, with one cell layout for devices and
 * another for entries whose id is empty, which act as buy cells. The constructor fixes the
 * layouts, image options and cell height for the column count once. convert then binds each cell
 * and routes taps to a DeviceActionListener, or straight to the try-play screen for the extra cell
 * added when no real device is present. convert tags each device cell with a view holder and its
 * screenshot view with the device. loadImageAt later reads these tags back to fetch screenshots
 * for on-screen cells, under the network rules in loadImage.
 */
package com.pelvevik.autorun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvevik.autorun.DeviceDetailActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.fragment.TryPlayGameFragment;
import com.pelvevik.autorun.frp.FragmentHostActivity;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：设备列表适配器<br>
 * 详细：所有和设备列表显示相关的内容由此适配器处理<br>
 */

public class DeviceAdapter extends com.superrecycleview.superlibrary.adapter.SuperBaseAdapter<DeviceInfo> {

    /** 日志标签 */
    private final String TAG = DeviceAdapter.class.getSimpleName();
    /** 上下文 */
    private Context context;
    /** 设备列表 */
    private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    /** 设备列表列数 */
    private int columnNum;
    /** 每一个item的layout */
    private int itemLayoutRes;
    /** 每一个购买item的layout */
    private int buyItemLayoutRes;
    /** 截图图片获取配置 */
    private DisplayImageOptions imageOptions;
    /** 截图预加载图片获取配置 */
    private DisplayImageOptions preloadImageOptions;
    /** 截图图片事件监听器 */
    private ImageLoadListener imageLoadListener;
    /** 设备操作事件监听器 */
    private DeviceActionListener actionListener;
    /** 列表项事件监听器 */
    private ItemClickListener itemClickListener;
    /** 图片处理器，对Bitmap做预处理 */
    private BitmapProcessor imageProcessor = null;
    /** 布局填充器 */
    private LayoutInflater inflater;
    /** 列表项高度 */
    private int itemHeight;
    /** The try-play device cell's item; its tap opens the try-play games. */
    private final DeviceInfo tryPlayItem = new DeviceInfo();

    /**
     * Builds the displayed list, then picks layouts and corner radius for the column count, then
     * two image-option sets, then the cell height from sreenHeight. Both option sets skip memory
     * and disk caching and pass imageProcessor, which is still null here. The preload set has no
     * loading placeholder. columnNum must not be 0, since both height formulas divide by it.
     */
    public DeviceAdapter(Context context, List<DeviceInfo> devices,
            int columnNum, int sreenHeight) {
        super(context);
        // 上下文
        this.context = context;
        // 设备集合
        this.devices = devices;
        // 设备列表列数
        this.columnNum = columnNum;
        // 填充初始数据
        List<DeviceInfo> initData = new ArrayList<DeviceInfo>();
        // A separate copy goes to setData, and devices itself is still passed to onPay. A null list
        // gives an empty copy.
        if (devices != null) {
            initData.addAll(devices);
        }
        // A list without a device of the user's ends with the try-play device cell.
        boolean hasDevice = false;
        for (DeviceInfo d : initData) {
            // Any entry with a non-empty id counts as a device. Example: [buy] leaves hasDevice
            // false and becomes [buy, try-play], an empty list becomes [try-play], and [buy,
            // device] gets no extra cell.
            hasDevice |= !isBuyItem(d);
        }
        if (!hasDevice) {
            // The non-empty id keeps isBuyItem false for this cell, so it uses itemLayoutRes like
            // a device; convert tells it apart by identity, not by this id.
            tryPlayItem.id = "try_play";
            initData.add(tryPlayItem);
        }
        // 设置初始数据
        setData(initData);

        // 布局填充器
        inflater = LayoutInflater.from(context);
        // 默认图片占位
        int defImage = R.drawable.device_list_device_shoot_default_img_v;
        int cornerRadius = 0;
        // 资源获取
        Resources resources = context.getResources();
        // Only 2, 3 and 4 set the layouts and corner radius; any other count leaves both layout
        // fields at 0, the radius at 0 and no placeholder image.
        switch (columnNum) {
        case 2:
            // 两列模式
            itemLayoutRes = R.layout.gallery_device_item_num2;
            buyItemLayoutRes = R.layout.gallery_device_buy_item2;
            // getDimension returns pixels as a float and the cast drops the fraction, so 5.7
            // becomes 5.
            cornerRadius = (int) resources
                    .getDimension(R.dimen.device_list_device_shot_corner2);
            break;
        case 3:
            // 三列模式
            itemLayoutRes = R.layout.gallery_device_item_num3;
            buyItemLayoutRes = R.layout.gallery_device_buy_item3;
            cornerRadius = (int) resources
                    .getDimension(R.dimen.device_list_device_shot_corner3);
            break;
        case 4:
            // 四列模式
            itemLayoutRes = R.layout.gallery_device_item_num4;
            buyItemLayoutRes = R.layout.gallery_device_buy_item4;
            cornerRadius = (int) resources
                    .getDimension(R.dimen.device_list_device_shot_corner4);
            break;
        default:
            defImage = 0;
            break;
        }

        // 初始化图片配置
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(defImage)
                .showImageForEmptyUri(defImage).showImageOnFail(defImage)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer(cornerRadius))
                .preProcessor(imageProcessor).build();
        // 预加载图片设置
        preloadImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(defImage).showImageOnFail(defImage)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer(cornerRadius))
                .preProcessor(imageProcessor).build();

        // 计算列表项高度
        int divideSpace = DensityUtils.dip2px(context, 16);
        // One column splits the height in three with three gaps; otherwise each of columnNum cells
        // gets its share after one gap per column, with integer division. Example: sreenHeight
        // 1920 and a 48px gap with 3 columns give (1920-144)/3 = 592; 1 column gives the same 592.
        itemHeight = (1 == columnNum) ? (sreenHeight - divideSpace * 3)/3 : ((sreenHeight - divideSpace * columnNum)
                / columnNum);
        Logger.log(TAG, "columnNum=" + columnNum + ",height=" + itemHeight + ","+sreenHeight);
    }

    /** 加载图片 */
    public static void loadImage(ImageView image, String imageUrl,
            DisplayImageOptions imageOptions) {
        // A null view or URL, no network, or the wifi-only screenshot setting without a wifi
        // connection each return without loading, leaving the view's current image.
        if (image == null || imageUrl == null) {
            return;
        }

        Context context = image.getContext();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // 网络不可用时，不加载图片
            return;
        }

        if (SystemSettingActivity.isShotOnlyInWifi(context)
                && !NetworkUtils.isWifiConnected(context)) {
            // 仅在wifi环境加载截图，并且当前不是wifi连接，不截图
            String tag = "loadImage";
            Logger.log(tag, "当前不处于wifi下，不截图(因设置了仅wifi下截图)");
            return;
        }

        // The image loader applies whichever option set the caller passed, placeholder-showing or
        // preload.
        ImageLoader.getInstance().displayImage(imageUrl, image, imageOptions);
    }
    
    @Override
    public com.superrecycleview.superlibrary.adapter.BaseViewHolder onCreateViewHolder(ViewGroup parentViewGroup,
            int viewType) {
        // The height is set once when a holder is created, so recycled holders keep it; layouts
        // without an R.id.item view keep their own height.
        com.superrecycleview.superlibrary.adapter.BaseViewHolder holder = super.onCreateViewHolder(parentViewGroup, viewType);
        View item = holder.convertView.findViewById(R.id.item);
        if (item != null) {
            ViewGroup.LayoutParams params = item.getLayoutParams();
            params.height = itemHeight;
        }
        return holder;
    }

    @Override
    protected void convert(com.superrecycleview.superlibrary.adapter.BaseViewHolder holder, final DeviceInfo device, final int position) {
        Logger.log(TAG, "convert");
        try {
            // Compared by identity, so only the adapter's own try-play object takes this path even
            // if a real device had the same id. Its tap casts the cell's context to Activity to
            // open TryPlayGameFragment.
            if (device == tryPlayItem) {
                DeviceViewBinder.bindTryPlay(new DeviceViewBinder.DeviceViewHolder(holder.convertView), position);
                holder.convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHostActivity.start((Activity) v.getContext(), TryPlayGameFragment.class, null);
                    }
                });
                // Returning here skips the device branch, so this cell gets no holder tag and
                // loadImageAt passes over it.
                return;
            }
            // Each branch sets its own click listener on convertView, replacing the one left by an
            // earlier binding of a recycled view.
            if(isBuyItem(device)){
                // 点击购买
                DeviceViewBinder.BuyViewHolder buyHloder = new DeviceViewBinder.BuyViewHolder(holder.convertView);
                DeviceViewBinder.bindBuyHelp(buyHloder, position, imageOptions);
                // A buy cell's tap is reported as onCancel; nothing happens while no action
                // listener is set.
                holder.convertView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            // 点击购买
                            actionListener.onCancel();
                        }
                    }
                });
            }else{
                // 视图持有者
                DeviceViewBinder.DeviceViewHolder viewHolder = null;
                // The holder is kept in the view's tag so a recycled view skips the lookups, and
                // loadImageAt finds the same holder through this tag.
                if (holder.convertView.getTag() instanceof DeviceViewBinder.DeviceViewHolder) {
                    Logger.log(TAG, "is tag");
                    viewHolder = (DeviceViewBinder.DeviceViewHolder) holder.convertView.getTag();
                } else {
                    viewHolder = new DeviceViewBinder.DeviceViewHolder(holder.convertView);
                    holder.convertView.setTag(viewHolder);
                }

                // 绑定设备数据
                DeviceViewBinder.bindDevice(context, viewHolder, position, device,
                        imageOptions, true);
                // 图标添加数据
                if (viewHolder.shotView != null) {
                    // loadImageAt reads the device back from this tag to build its screenshot URL.
                    viewHolder.shotView.setTag(device);
                }
                // 点击租借
                viewHolder.detailView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // onPay receives the caller's original list, not the displayed copy that
                        // may hold the try-play cell.
                        if (actionListener != null) {
                            // 点击租借
                            actionListener.onPay(device, devices);
                        }
                    }
                });
                //点击列表进入详情页面
                holder.convertView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            // 进入详情页面
                            actionListener.onDetail(device);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception is printed and binding stops at that point, which can leave the cell
            // partly bound.
            e.printStackTrace();
        }
    }

    @Override
    protected int getItemViewLayoutId(int viewType, DeviceInfo item) {
        // Entries with an empty id get the buy layout; devices and the try-play cell share
        // itemLayoutRes.
        if(isBuyItem(item)){
            return buyItemLayoutRes;
        }else{
            return itemLayoutRes;
        }
    }

    public boolean isBuyItem(DeviceInfo deviceInfo){
        // Null and empty ids both count as buy entries; a null deviceInfo throws.
        if(TextUtils.isEmpty(deviceInfo.getId())){
            return true;
        }else{
            return false;
        }
    }
    
    public void release() {
        
    }

    public List<DeviceInfo> getDeviceItems() {
        // Returns the constructor's list as given, without the try-play cell added to the
        // displayed data.
        return devices;
    }

    public void loadImageAt(RecyclerView listView, int position) {
        try {
            // Negative positions are ignored. findViewByPosition gives null for cells not laid
            // out, so only on-screen device cells load, and buy or try-play cells fail the tag
            // check.
            if (position >= 0) {
                View item = listView.getLayoutManager().findViewByPosition(position);
                if (item != null && item.getTag() instanceof DeviceViewBinder.DeviceViewHolder) {
                    DeviceViewBinder.DeviceViewHolder viewHolder = (DeviceViewBinder.DeviceViewHolder) item.getTag();
                    if (viewHolder.shotView != null && viewHolder.shotView.getTag() instanceof DeviceInfo) {
                        DeviceInfo device = (DeviceInfo) viewHolder.shotView.getTag();
                        String shotUrl = DeviceDetailActivity.getScreenShotUrl(device, context);
                        Logger.log(TAG, "auto loading image: pos=" + position);
                        // Uses the preload options, which omit the loading placeholder, so the
                        // cell keeps its current image until the new one arrives; the network
                        // checks in loadImage still apply.
                        loadImage(viewHolder.shotView, shotUrl, preloadImageOptions);
                    }
                }
            }
        } catch (Exception e) {
            // Errors such as a missing layout manager are printed and the load skipped.
            e.printStackTrace();
        }
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.imageLoadListener = listener;
    }

    public void setActionListener(DeviceActionListener listener) {
        this.actionListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ImageLoadListener {
        void onImageVisible(View image, int position);
    }

    /**
     * Taps from convert arrive here: onPay from a device's detail view, onDetail from the rest of
     * a device cell, onCancel from a buy cell.
     */
    public interface DeviceActionListener {
        /** 点击立即租借按钮 */
        void onPay(DeviceInfo device, List<DeviceInfo> devices);
        
        /** 点击了item进入详情页面 */
        void onDetail(DeviceInfo device);

        /** 点击购买项 */
        void onCancel();
    }

    public interface ItemClickListener {
        void onItemClick(View item, int position);
    }

}
