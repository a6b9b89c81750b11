/*
 * Builds this RelativeLayout's background as a GradientDrawable from the CommonRelativeLayout
 * styled attributes, following the same steps as CommonLinearLayout. It applies a fill or
 * two-color gradient, then a stroke, then uniform or per-corner radii, and installs the result
 * once from the constructor. A circle flag makes every measure pass reset the radius to half the
 * measured height, and setBorder recolors the same drawable afterwards.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.pelvevik.autorun.R;

import android.support.annotation.Nullable;

/**
 *  配置New的Relative .
 *
 */
public class CommonRelativeLayout extends RelativeLayout {

	/**
	 * Direction code for a two-color fill; it must be read before the colors are applied.
	 */
	protected int orientation;

	private float cornerRadius = 0;
	protected float topLeftRadius = 0;
	protected float topRightRadius = 0;
	protected float bottomRightRadius = 0;
	protected float bottomLeftRadius = 0;

	private int strokeWidth = 0;
	private int strokeColor = 0;
	private int solidColor = 0;
	/**
	 * Zero disables the gradient and leaves a single fill color.
	 */
	private int gradientEndColor = 0;
	
	private boolean circle;

	/**
	 * Created in readAttributes during construction; every apply helper and setBorder work on this
	 * single instance.
	 */
	private GradientDrawable backgroundDrawable;
	
	/**
	 * Runs after the RelativeLayout constructor has applied any background from attributes, so a
	 * color background there becomes the fallback fill.
	 */
	private int defaultBackgroundColor = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : 0;

	public CommonRelativeLayout(Context context) {
		this(context, null);
	}

	public CommonRelativeLayout(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonRelativeLayout(Context context, @Nullable AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// The field initializers, including defaultBackgroundColor, have run by this point, so
		// readAttributes can fall back on it.
		readAttributes(attrs);
	}

	/**
	 * Codes outside 0 to 7 give null; the default code 3 gives LEFT_RIGHT.
	 */
	private GradientDrawable.Orientation toGradientOrientation(int orientation) {
		switch (orientation) {
			case 0:
				return GradientDrawable.Orientation.BL_TR;
	
			case 1:
				return GradientDrawable.Orientation.BOTTOM_TOP;
	
			case 2:
				return GradientDrawable.Orientation.BR_TL;
	
			case 3:
				return GradientDrawable.Orientation.LEFT_RIGHT;
	
			case 4:
				return GradientDrawable.Orientation.RIGHT_LEFT;
	
			case 5:
				return GradientDrawable.Orientation.TL_BR;
	
			case 6:
				return GradientDrawable.Orientation.TOP_BOTTOM;
	
			case 7:
				return GradientDrawable.Orientation.TR_BL;
	
			default:
				return null;
		}
	}

	private void readAttributes(AttributeSet attrs) {
		backgroundDrawable = new GradientDrawable();
		
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CommonRelativeLayout);

		orientation = a.getInt(19, 3);
		strokeWidth = a.getDimensionPixelSize(6, 0);
		strokeColor = a.getColor(5, 0);
		solidColor = a.getColor(3, defaultBackgroundColor);
		gradientEndColor = a.getColor(4, 0);

		applyColors(backgroundDrawable, solidColor, gradientEndColor);
		applyStroke(backgroundDrawable, strokeWidth, strokeColor);
		cornerRadius = a.getDimensionPixelOffset(11, 0);
		topLeftRadius = a.getDimensionPixelOffset(12, 0);
		topRightRadius = a.getDimensionPixelOffset(13, 0);
		bottomRightRadius = a.getDimensionPixelOffset(0, 0);
		bottomLeftRadius = a.getDimensionPixelOffset(1, 0);

		circle = a.getBoolean(2, false);

		// Any single nonzero corner selects per-corner radii; only when all four are zero does
		// cornerRadius apply.
		if (topLeftRadius != 0 || topRightRadius != 0 || bottomLeftRadius != 0
				|| bottomRightRadius != 0) {
			applyCornerRadii(backgroundDrawable, topLeftRadius, topRightRadius,
					bottomRightRadius, bottomLeftRadius);
		} else {
			applyCornerRadius(backgroundDrawable, cornerRadius);
		}
		
		// API 16 added setBackground; below it the deprecated setter is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(backgroundDrawable);
		} else {
			//noinspection deprecation
			setBackgroundDrawable(backgroundDrawable);
		}
		
		// Recycled after the last read of the TypedArray.
		a.recycle();
	}

	private void applyColors(GradientDrawable gradientDrawable, int solidColor, int gradientEndColor) {
		if (gradientDrawable == null) return;
		if (gradientEndColor != 0) {
			gradientDrawable.setOrientation(toGradientOrientation(orientation));
			// The gradient runs from solidColor at its start to gradientEndColor at its end, along
			// the mapped direction.
			gradientDrawable.setColors(new int[] { solidColor, gradientEndColor });
		} else {
			gradientDrawable.setColor(solidColor);
		}
	}

	private void applyCornerRadii(GradientDrawable gradientDrawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
		if (gradientDrawable == null) return;
		// Pairs of x and y radii run clockwise from the top-left corner, so topRight 10 alone
		// gives {0,0,10,10,0,0,0,0}.
		gradientDrawable.setCornerRadii(new float[]{
				topLeft, topLeft,
				topRight, topRight,
				bottomRight, bottomRight,
				bottomLeft, bottomLeft
		});
	}

	private void applyCornerRadius(GradientDrawable gradientDrawable, float cornerRadius) {
		if (gradientDrawable == null) return;
		gradientDrawable.setCornerRadius(cornerRadius);
	}

	private void applyStroke(GradientDrawable gradientDrawable, int strokeWidth, int strokeColor) {
		if (gradientDrawable == null) return;
		gradientDrawable.setStroke(strokeWidth, strokeColor);
	}
	
	/**
	 * 修改是否变成圆形
	 * @param isCircle 是否修改成圆形
	 */
	private void updateCircle(boolean isCircle) {
		this.circle = isCircle;
		
		// A height of 60 gives a radius of 30, so the short sides become fully round, and a square
		// view becomes a circle.
		int radius = getMeasuredHeight();
		if (isCircle) {
			applyCornerRadius(backgroundDrawable, radius / 2);
		}
	}

	/**
	 * Going by the code, solidColor colors the stroke and gradientEndColor becomes the single
	 * fill, replacing any gradient; the stroke width stays as read from attributes.
	 */
	public void setBorder(int solidColor, int gradientEndColor) {
		backgroundDrawable.setColor(gradientEndColor);
		backgroundDrawable.setStroke(strokeWidth, solidColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after the base measurement so that getMeasuredHeight in updateCircle returns the
		// new height.
		updateCircle(circle);
	}
}
