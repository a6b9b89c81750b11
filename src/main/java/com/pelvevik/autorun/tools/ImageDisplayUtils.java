/*
 * Thin wrappers over Universal-Image-Loader. display and displayImage hand the uri, view and
 * options to the ImageLoader singleton, which has to be initialised with a configuration before
 * the first call. CornerDisplayer forwards to RoundedBitmapDisplayer, so rounded corners can be
 * set through DisplayImageOptions.
 */
package com.pelvevik.autorun.tools;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 图片显示工具（Universal-Image-Loader）。
 */
public class ImageDisplayUtils {

    public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public static void display(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }

    /**
     * 圆角显示，cornerRadius 与 margin 为像素。
     */
    public static class CornerDisplayer extends RoundedBitmapDisplayer {

        public CornerDisplayer(int cornerRadius) {
            super(cornerRadius);
        }

        public CornerDisplayer(int cornerRadius, int margin) {
            super(cornerRadius, margin);
        }
    }
}
