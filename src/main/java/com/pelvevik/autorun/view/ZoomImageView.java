/*
 * Keeps one Matrix as the image's whole transform. fitImage resets it to the fit scale and centre
 * whenever the drawable or the view size changes, and each gesture post-multiplies a scale or a
 * shift onto it. Every gesture step ends in applyMatrix, which pulls the mapped image back into
 * place before giving the matrix to the view. baseScale, set by fitImage, is the floor that zoom,
 * drag, double tap and the parent handoff all compare against.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 可缩放的图片: 图片先按比例居中显示, 双指缩放(1~4倍), 放大后可拖动, 双击在原始大小和2倍间切换.
 * 放大后拖动时不让父控件(ViewPager)截获事件, 直到图片拖到边缘.
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * A multiple of baseScale: with baseScale 0.5 the pinch stops at a matrix scale of 2.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float baseScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // ImageView applies setImageMatrix only in the MATRIX scale type, so without this the
        // gestures would have no visible effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getCurrentScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, current * factor));
                // postScale is relative, so the clamped target is turned back into a factor:
                // current 2, base 1 and pinch factor 3 give target 4 and factor 2.
                factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fit scale drags are ignored. distanceX and distanceY run from the new
                // point back to the old one, hence the negation.
                if (getCurrentScale() > baseScale) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float current = getCurrentScale();
                // The 1.01 margin absorbs float rounding. With base 0.5, a scale of 0.5 goes to 1,
                // and any scale above 0.505 goes back to 0.5.
                float target = current > baseScale * 1.01f ? baseScale : baseScale * DOUBLE_TAP_SCALE;
                float factor = target / current;
                matrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new drawable drops the zoom. Before the first layout the size is 0, so
        // onSizeChanged does the fit instead.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Recomputed on every event, so once a drag reaches an edge the parent may intercept
            // again and page. Two fingers always keep the parent out.
            boolean zoomed = getCurrentScale() > baseScale * 1.01f;
            getParent().requestDisallowInterceptTouchEvent(zoomed && !atHorizontalEdge()
                    || event.getPointerCount() > 1);
        }
        return true;
    }

    /**
     * 图片按比例缩放到控件内并居中
     */
    private void fitImage() {
        Drawable d = getDrawable();
        int w = getWidth();
        int h = getHeight();
        if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // Example: a 1000x800 view and a 2000x1000 image give min(0.5, 0.8) = 0.5, so the image
        // becomes 1000x500 and is shifted down by 150.
        baseScale = Math.min(w * 1f / dw, h * 1f / dh);
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate((w - dw * baseScale) / 2f, (h - dh * baseScale) / 2f);
        setImageMatrix(matrix);
    }

    private float getCurrentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private boolean atHorizontalEdge() {
        RectF rect = getImageRect();
        return rect.left >= -1 || rect.right <= getWidth() + 1;
    }

    /**
     * 限制图片位置: 比控件小时居中, 否则不留空边
     */
    private void applyMatrix() {
        RectF rect = getImageRect();
        int w = getWidth();
        int h = getHeight();
        float dx = 0;
        float dy = 0;
        // A dimension smaller than the view is centred, and a larger one is moved only to close a
        // gap. For example, with view width 1000, an image 1200 wide whose left is at 50 gets dx
        // -50.
        if (rect.width() <= w) {
            dx = (w - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < w) {
            dx = w - rect.right;
        }
        if (rect.height() <= h) {
            dy = (h - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
