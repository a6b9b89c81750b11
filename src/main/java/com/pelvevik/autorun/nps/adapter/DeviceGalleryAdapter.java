/*
 * Shows GroupDevice entries as screenshot cards in one or more columns. It can also show a single
 * add entry when asked to and the list is empty. The constructor picks layouts, a corner radius
 * and, for one column, a rotating bitmap preprocessor, builds two image-loading option sets, and
 * works out a card height from the screen width. onCreateViewHolder then applies that height to
 * each card. An entry with an empty id counts as the add entry, and both getItemViewLayoutId and
 * convert test for it with isAddButton. autoLoadImage reloads a visible card's snapshot from the
 * GroupDevice that convert stored on its image view.
 */
package com.pelvevik.autorun.nps.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.ImageDisplayUtils;
import com.pelvevik.autorun.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.superrecycleview.superlibrary.adapter.BaseViewHolder;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;

import app.cloud.GroupDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceGalleryAdapter extends SuperBaseAdapter<GroupDevice> {

    private final String tag = DeviceGalleryAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater inflater;

    private int galleryLayout;
    private int itemLayout;
    private int spanCount;
    /**
     * items keeps the caller's list itself, while setData gets a copy, so the placeholder added below
     * never shows up in items.
     */
    private List<GroupDevice> items = new ArrayList<>();
    private DisplayImageOptions options;
    private DisplayImageOptions fallbackOptions;
    private BitmapProcessor imageProcessor = null;
    private int itemHeight;

    /**
     * Passes field as false, so an empty or null list stays empty and no add entry appears.
     */
    public DeviceGalleryAdapter(Context context, List<GroupDevice> list, int comuns) {
       this(context, list, comuns, false);
    }

    public DeviceGalleryAdapter(Context context, List<GroupDevice> list, int comuns, boolean field) {
        super(context);
        this.context = context;
        this.items = list;
        this.spanCount = comuns;
        List<GroupDevice> tempList = new ArrayList<>();
        if (null != list) {
            tempList.addAll(list);
        }
        // an empty placeholder item stands for the add button
        if (field &&
                tempList.size() <= 0) {
            // The placeholder only appears when field is true and the copied list is empty, so it
            // is never mixed with real devices.
            tempList.add(new GroupDevice());
        }

        setData(tempList);
        inflater = LayoutInflater.from(context);

        Resources resources = context.getResources();
        int corner;
        // Any column count other than 1 takes the layout-2 resources and leaves imageProcessor
        // null, so images in those layouts are not rotated.
        if (comuns == 1) {
            corner = (int) resources.getDimension(R.dimen.device_list_device_shot_corner1);
            itemLayout = R.layout.list_item_nps_window_layout1;
            galleryLayout = R.layout.gallery_device_buy_item1;
            // single column: screenshots are rotated by 270 degrees
            imageProcessor = new BitmapProcessor() {

                // Runs on each decoded bitmap before display. The 270-degree matrix swaps width
                // and height, so a 1080x1920 bitmap comes out 1920x1080. The source bitmap is
                // recycled once the rotated copy exists.
                @Override
                public Bitmap process(Bitmap bitmap) {
                    if (null != bitmap) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        Logger.e("bitmap", "bitmap:" + bitmap.getWidth() + "," + bitmap.getHeight());
                        Bitmap nbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                        bitmap.recycle();
                        return nbmp;
                    } else {
                        // A null bitmap passes through unchanged.
                        return bitmap;
                    }
                }
            };

        } else {

            corner = (int) resources.getDimension(R.dimen.device_list_device_shot_corner2);
            itemLayout = R.layout.list_item_nps_window_layout2;
            galleryLayout = R.layout.gallery_device_buy_item2;
        }
        // Both option sets skip memory and disk caching, decode to RGB_565, use the same corner
        // radius and share the preprocessor. Only this set names a loading image; fallbackOptions,
        // used by autoLoadImage, does not.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer(corner))
                .preProcessor(imageProcessor).build();

        fallbackOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .showImageOnFail(R.drawable.gallery_device_list_device_shoot_default_img_1)
                .cacheInMemory(false).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayUtils.CornerDisplayer(corner))
                .preProcessor(imageProcessor).build();

        Resources displayResources = context.getResources();
        DisplayMetrics displayMetrics = displayResources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        Logger.e(tag, "screen size=" + screenWidth +"*"+displayMetrics.heightPixels);
        int imageWidth = (int) displayResources.getDimension(R.dimen.device_list_device_shot_width);
        int imageHeight = (int) displayResources.getDimension(R.dimen.device_list_device_shot_height);

        // width available per column after the outer and inner spacing
        float imageScale = 1.0f * (screenWidth - (DensityUtils.dp2px(context, 24) + (spanCount - 1)* DensityUtils.dp2px(context, 8))) / spanCount;

        // Worked example: if screenWidth is 1080 and dp2px gives 72 for 24dp and 24 for 8dp, then
        // with spanCount 2 each column gets (1080 - (72 + 24)) / 2 = 492 px. With imageWidth 300
        // and imageHeight 500, that is 492 / 300 = 1.64 and itemHeight = (int) (1.64 * 500) = 820.
        // For one column the two dimensions swap roles, matching the rotated screenshot.
        if (1 == spanCount) {
            imageScale = imageScale/imageHeight;
            itemHeight = (int) (imageScale * imageWidth);
        } else {
            imageScale = imageScale/imageWidth;
            itemHeight = (int) (imageScale * imageHeight);
        }



        // Logs the ratio of the computed card height to the imageHeight dimension.
        Logger.e(tag, "scale=" + itemHeight * 1.0f / imageHeight);
    }

    /**
     * Sets the computed card height on the child with id item when the inflated layout has one;
     * layouts without that id keep their own height.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = super.onCreateViewHolder(parent, viewType);
        View itemView = holder.convertView.findViewById(R.id.item);
        if (itemView != null) {
            itemView.getLayoutParams().height = itemHeight;
        }
        return holder;
    }

    /**
     * Exceptions are printed and swallowed, so a failure leaves only this card partly bound.
     */
    @Override
    protected void convert(final BaseViewHolder viewHolder, final GroupDevice t, int position) {
        Logger.e(tag, "convert");


        try {
            if (isAddButton(t)) {
                DeviceImageHelper.bindHelpItem(new DeviceImageHelper.BoundShootHolder(viewHolder.convertView), position, options);
                // The listener covers the whole add card and reads actionListener only when
                // tapped, so a listener set after binding still receives onAdd.
                viewHolder.convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onAdd();
                        }
                    }
                });
            } else {
                DeviceImageHelper.DeviceShootHolder shootHolder;
                Object tag = viewHolder.convertView.getTag();
                // The shoot holder is cached in the card's tag, which is also what autoLoadImage
                // checks before reloading.
                if (tag instanceof DeviceImageHelper.DeviceShootHolder) {
                    Logger.e(this.tag, "is tag");
                    shootHolder = (DeviceImageHelper.DeviceShootHolder) viewHolder.convertView.getTag();
                } else {
                    shootHolder = new DeviceImageHelper.DeviceShootHolder(viewHolder.convertView);
                    viewHolder.convertView.setTag(shootHolder);
                }

                boolean shot = true;

                // shot is always true here, so bindDeviceImage loads the device snapshot whenever
                // yunInfo is present.
                DeviceImageHelper.bindDeviceImage(context, shootHolder, position, t, options, shot);

                // Storing the device on the image view lets autoLoadImage recover it later from
                // the visible view alone.
                if (null != shootHolder.shootView) {
                    shootHolder.shootView.setTag(t);
                }

                Logger.e(this.tag, "pos = " + viewHolder.getLayoutPosition() + "," + getHeaderViewCount());


                // The more and name views get the base adapter's child-click listener rather than
                // going through actionListener.
                viewHolder.setOnClickListener(R.id.more, new SuperBaseAdapter.OnItemChildClickListener());
                viewHolder.setOnClickListener(R.id.name, new SuperBaseAdapter.OnItemChildClickListener());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * The add entry takes galleryLayout and every device takes itemLayout. This choice must match
     * the isAddButton branch in convert.
     */
    @Override
    protected int getItemViewLayoutId(int position, GroupDevice connectInfo) {
        if (isAddButton(connectInfo)) {
            return galleryLayout;
        } else {
            return itemLayout;
        }
    }

    /**
     * A null or empty id marks the add entry; item itself must not be null.
     */
    public boolean isAddButton(GroupDevice item) {
        return TextUtils.isEmpty(item.id);
    }


    /**
     * onAdd is called when the add card is tapped.
     */
    public interface OnGalleryActionListener {
        void onSelect(final GroupDevice bean);
        void onAdd();
        void onShoot(View view, GroupDevice item);
    }

    private OnGalleryActionListener actionListener;

    public void setItemClickListener(OnGalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private OnGalleryItemClickListener itemClickListener;

    public interface OnGalleryItemClickListener {
        void onItemClick(View v, int pos);
    }

    public void setActionListener(OnGalleryActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Reloads the snapshot for adapter position start if the layout manager currently has a view
     * for it, and ignores negative positions. It acts only on device cards that carry a
     * DeviceShootHolder tag and whose image view holds a GroupDevice with yunInfo, as convert sets
     * up, and it loads with fallbackOptions.
     */
    public void autoLoadImage(RecyclerView recyclerView, int start) {
        if (start < 0) {
            return;
        }

        try {
            View view = recyclerView.getLayoutManager().findViewByPosition(start);
            if (null != view
                    && (view.getTag() instanceof DeviceImageHelper.DeviceShootHolder)) {
                DeviceImageHelper.DeviceShootHolder holder = (DeviceImageHelper.DeviceShootHolder) view.getTag();
                ImageView shootView = holder.shootView;
                if (null != shootView
                        && shootView.getTag() instanceof GroupDevice) {
                    GroupDevice info = (GroupDevice) shootView.getTag();
                    if (null != info.yunInfo) {
                        String viewUrl = info.buildSnapshotUrl();
                        Logger.e(tag, "auto loading image");
                        ImageLoader.getInstance().displayImage(viewUrl, shootView, fallbackOptions);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void clearState() {

    }

}
