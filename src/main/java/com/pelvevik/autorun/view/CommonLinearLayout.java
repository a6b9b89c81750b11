/*
 * Builds this layout's own background as a GradientDrawable from styled attributes. The background
 * is a solid fill or a two-color gradient, plus a stroke, plus either one corner radius or four
 * per-corner radii. The constructor reads everything once through readAttributes and installs the
 * drawable. After that, onMeasure re-applies a half-height radius when the circle flag is set, and
 * setBorder can recolor the same drawable. All apply helpers act on the one backgroundDrawable
 * field, so they only take effect after readAttributes has created it.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvevik.autorun.R;

import android.support.annotation.Nullable;

/**
 *  配置界面的LinearLayout.
 *
 */
public class CommonLinearLayout extends LinearLayout {

	/**
	 * Gradient direction code read from attributes; toGradientOrientation maps it only when a
	 * gradient end color is present.
	 */
	protected int orientation;

	/**
	 * Uniform radius, used only when all four per-corner radii are zero.
	 */
	private float cornerRadius = 0;
	protected float topLeftRadius = 0;
	protected float topRightRadius = 0;
	protected float bottomLeftRadius = 0;
	protected float bottomRightRadius = 0;

	private int strokeWidth = 0;
	private int strokeColor = 0;
	private int solidColor = 0;
	/**
	 * A value of 0 means no gradient, and applyColors then paints solidColor alone.
	 */
	private int gradientEndColor = 0;
	
	/**
	 * When true, every onMeasure rounds the corners to half the measured height.
	 */
	private boolean circle;

	private GradientDrawable backgroundDrawable;
	
	/**
	 * Field initializers run after the LinearLayout constructor. A plain color background applied
	 * there is picked up here and becomes the default fill when no solid color attribute is given.
	 */
	private int defaultBackgroundColor = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : 0;

	public CommonLinearLayout(Context context) {
		this(context, null);
	}

	public CommonLinearLayout(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonLinearLayout(Context context, @Nullable AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		readAttributes(attrs);
	}

	/**
	 * Maps codes 0 to 7 to gradient directions and returns null for any other code; the attribute
	 * default of 3 yields LEFT_RIGHT.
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
				R.styleable.CommonLinearLayout);

		// Read before applyColors, which looks up the orientation field rather than taking it as a
		// parameter.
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
		bottomLeftRadius = a.getDimensionPixelOffset(0, 0);
		bottomRightRadius = a.getDimensionPixelOffset(1, 0);

		circle = a.getBoolean(2, false);

		// Any nonzero corner switches to the per-corner array and the uniform cornerRadius is
		// ignored. With all four at zero the uniform radius applies, and at 0 that gives square
		// corners.
		if (topLeftRadius != 0 || topRightRadius != 0 || bottomLeftRadius != 0
				|| bottomRightRadius != 0) {
			applyCornerRadii(backgroundDrawable, topLeftRadius, topRightRadius,
					bottomRightRadius, bottomLeftRadius);
		} else {
			applyCornerRadius(backgroundDrawable, cornerRadius);
		}
		
		// setBackground exists from API 16 on; older devices need the deprecated call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(backgroundDrawable);
		} else {
			//noinspection deprecation
			setBackgroundDrawable(backgroundDrawable);
		}
		
		// Recycled only after every value has been read from the TypedArray.
		a.recycle();
	}

	private void applyColors(GradientDrawable gradientDrawable, int solidColor, int gradientEndColor) {
		if (gradientDrawable == null) return;
		// For example, a red solidColor with a blue end color draws a red-to-blue gradient in the
		// mapped direction.
		if (gradientEndColor != 0) {
			gradientDrawable.setOrientation(toGradientOrientation(orientation));
			gradientDrawable.setColors(new int[] { solidColor, gradientEndColor });
		} else {
			gradientDrawable.setColor(solidColor);
		}
	}

	private void applyCornerRadii(GradientDrawable gradientDrawable, float topLeft, float topRight, float bottomRight, float bottomLeft) {
		if (gradientDrawable == null) return;
		// Each corner takes an x and a y radius in the order top-left, top-right, bottom-right,
		// bottom-left, so topLeft 8 with the rest 0 gives {8,8,0,0,0,0,0,0}.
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
		
		// The measured height only holds a real value after measurement, which is why this runs
		// from onMeasure; integer division turns a height of 101 into a radius of 50.
		int radius = getMeasuredHeight();
		if (isCircle) {
			// When the flag is false, the corners set in readAttributes stay as they were.
			applyCornerRadius(backgroundDrawable, radius / 2);
		}
	}
	
	/**
	 * 设置边框
	 * @param solidColor 边框颜色
	 * @param gradientEndColor 填充颜色
	 */
	public void setBorder(int solidColor, int gradientEndColor) {
		// The fill becomes a single color, dropping any gradient, while the stroke keeps the width
		// read from attributes.
		backgroundDrawable.setColor(gradientEndColor);
		backgroundDrawable.setStroke(strokeWidth, solidColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Re-applied on every measure pass so the radius follows height changes.
		updateCircle(circle);
	}
}
