/*
 * Text view whose background is a StateListDrawable of three rounded color shapes built from
 * styled attributes, with a stroke outline drawn over it in onDraw. The constructor reads the
 * attributes, then updateBackground configures the stroke paint and installs the background. The
 * color setters change fields, rebuild through updateBackground and post a redraw. The stroke
 * color can follow the current text color when the matching attribute is set.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pelvevik.autorun.R;

public class CommonTextView extends AppCompatTextView {
	private int strokeWidth;//边框宽度
	private int strokeColor;//边框颜色
	private int normalColor;//正常颜色
	private int disabledColor;//禁用颜色
	private int pressedColor;//按压颜色
	private int cornerRadius;//圆角
	private boolean useTextColorForStroke;//使用文本颜色为描边
	private int topLeftRadius;
	private int topRightRadius;
	private int bottomLeftRadius;
	private int bottomRightRadius;

	/**
	 * Reused for every draw; the width is set in updateBackground and the color on each onDraw.
	 */
	private Paint strokePaint = new Paint();
	private RectF strokeRect = new RectF();

	public CommonTextView(Context context) {
		this(context, null);
	}

	public CommonTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		readAttributes(context, attrs);
		updateBackground();
	}

	/**
	 * A nonzero cornerRadius rounds all corners alike. At zero the four per-corner radii are used,
	 * and if those are zero too the corners are square.
	 */
	private GradientDrawable createShape(int color, int cornerRadius) {
		GradientDrawable selectedDrawable = new GradientDrawable();
		if (cornerRadius != 0) {
			selectedDrawable.setCornerRadius(cornerRadius);
		} else {
			selectedDrawable.setCornerRadii(new float[]{
					topLeftRadius, topLeftRadius,
					topRightRadius, topRightRadius,
					bottomRightRadius, bottomRightRadius,
					bottomLeftRadius, bottomLeftRadius
			});
		}
		selectedDrawable.setColor(color);
		return selectedDrawable;
	}

	private Drawable createStateDrawable(int normalColor, int disabledColor, int pressedColor, int cornerRadius) {
		GradientDrawable fillDrawable = createShape(normalColor, cornerRadius);
		GradientDrawable selectedDrawable = createShape(pressedColor, cornerRadius);
		GradientDrawable disabledDrawable = createShape(disabledColor, cornerRadius);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// A StateListDrawable uses the first entry whose states match, so the empty state set,
		// which matches anything, has to stay last.
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
				selectedDrawable);
		stateListDrawable.addState(new int[]{android.R.attr.state_enabled},
				disabledDrawable);
		stateListDrawable.addState(new int[]{},
				fillDrawable);

		return stateListDrawable;
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Without attributes all colors and sizes stay 0, so the background shapes are fully
		// transparent and no stroke is drawn.
		if (attrs == null) return;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CommonTextView);

		disabledColor = a.getColor(0, 0);
		// Unset pressed and stroke colors fall back to the disabled color just read.
		pressedColor = a.getColor(1, disabledColor);
		normalColor = a.getColor(7, 0);
		strokeWidth = a.getDimensionPixelSize(10, 0);
		strokeColor = a.getColor(9, disabledColor);
		cornerRadius = a.getDimensionPixelSize(2, 0);
		useTextColorForStroke = a.getBoolean(8, false);
		topLeftRadius = a.getDimensionPixelSize(5, 0);
		topRightRadius = a.getDimensionPixelSize(6, 0);
		bottomLeftRadius = a.getDimensionPixelSize(3, 0);
		bottomRightRadius = a.getDimensionPixelSize(4, 0);

		a.recycle();
	}

	private void updateBackground() {//当背景color值或者文字color改变的时候调用
		strokePaint.setStyle(Paint.Style.STROKE);//描边
		strokePaint.setAntiAlias(true);//使用抗锯齿功能
		// A width of 0 still configures the paint, but onDraw skips the stroke.
		strokePaint.setStrokeWidth(strokeWidth);//设置画笔宽度

		if (useTextColorForStroke && strokeColor != getCurrentTextColor()) {
			strokeColor = getCurrentTextColor(); //update only if needed
		}
		//选择器设置各个状态下的背景色
		setBackground(createStateDrawable(normalColor, disabledColor, pressedColor, cornerRadius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//draw stroke
		strokePaint.setColor(strokeColor);//设置画笔颜色
		if (strokeWidth > 0) {
			// The stroke is centered on the rectangle, so insetting by half its width keeps it
			// inside the view; width 4 on a 100 by 40 view gives a rectangle from 2,2 to 98,38.
			strokeRect.left = strokeRect.top = strokeWidth * 0.5f;//设置矩阵边
			strokeRect.right = getMeasuredWidth() - strokeWidth * 0.5f;
			strokeRect.bottom = getMeasuredHeight() - strokeWidth * 0.5f;
			// Uses only the uniform cornerRadius; the per-corner radii shape the background but
			// not this outline.
			canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);
		}
	}

	/**
	 * 设置禁用颜色
	 * @param disabledColor 禁用颜色
	 * @param textColor 字体颜色
	 */
	public void setDisabledColors(int disabledColor, int textColor) {//禁用颜色
		this.disabledColor = disabledColor;//是为了禁用设置的颜色
		// Set before updateBackground so that a stroke tied to the text color picks up the new
		// text color.
		setTextColor(textColor);//字体文本颜色
		updateBackground();//更新背景
		postInvalidate();//刷新
	}

	/**
	 * 把所有的颜色强制变成同一个颜色
	 * @param color
	 */
	public void setAllColors(int color) {
		// normalColor is left as it was; when the stroke follows the text color, updateBackground
		// overwrites the stroke color set here.
		this.disabledColor = color;
		this.pressedColor = color;
		this.strokeColor = color;

		updateBackground();
		postInvalidate();
	}

	public void setDisabledAndStrokeColors(int disabledColor, int strokeColor) {
		this.disabledColor = disabledColor;
		this.strokeColor = strokeColor;
		updateBackground();
		postInvalidate();
	}

	public void setCornerRadius(int cornerRadius) {
		// Stores the value only. onDraw uses it on the next redraw, while the background shapes
		// keep the old radius until another setter calls updateBackground.
		this.cornerRadius = cornerRadius;
	}
}
