/*
 * Spinner-like control made of a text label and an arrow inside this layout, plus a PopupWindow
 * list that drops below it on click. The popup is built on the first click from the adapter,
 * height and width known at that moment, and then reused. Later setAdapter or setDropDownHeight
 * calls change only the fields and do not reach an existing popup. Picking a list item writes the
 * item text and position back to this view, calls the adapter's onItemSelected and closes the
 * popup, and the dismiss listener swaps the arrow image back. Subclasses of the nested
 * SpinnerAdapter supply the item layout, binding and display text.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevik.autorun.R;

import android.support.annotation.Nullable;

import java.util.List;

public class CommonSpinner extends LinearLayout implements View.OnClickListener {

	/*
	 * 相关UI控件
	 */
	private TextView selectedText;// 展示已被选择的数据
	private ImageView arrowImage;// 下拉箭头

	private PopupWindow dropDownWindow;// 下拉菜单
	/**
	 * 下拉菜单需要偏移的坐标
	 */
	private int offsetX;
	/**
	 * Added to the popup position on each show, after the shadow padding is subtracted.
	 */
	private int offsetY;
	private int popupWidth;
	/**
	 * 下拉菜单的高度
	 */
	private int dropDownHeight;
	private SpinnerAdapter adapter;
	/**
	 * -1 after construction means nothing has been chosen; item clicks or setSelectedText update
	 * it.
	 */
	private int selectedPosition;
	private String text;

	private final String className = CommonSpinner.class.getSimpleName();

	public CommonSpinner(Context context) {
		this(context,null);
	}

	public CommonSpinner(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonSpinner(Context context, @Nullable AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * 设置下拉框的高度
	 *
	 * @param dropDownHeight 高度
	 */
	public CommonSpinner setDropDownHeight(int dropDownHeight) {
		this.dropDownHeight = dropDownHeight;
		return this;
	}

	public CommonSpinner setAdapter(SpinnerAdapter adapter) {
		this.adapter = adapter;
		return this;
	}

	public CommonSpinner setAdapter(SpinnerAdapter adapter, int offsetX, int
			offsetY) {
		this.adapter = adapter;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		return this;
	}

	/**
	 * Only updates the label and the position; it does not call the adapter's onItemSelected.
	 */
	public CommonSpinner setSelectedText(String text, int selectedPosition) {
		if (selectedText != null) {
			selectedText.setText(text);
		}
		this.text = text;
		this.selectedPosition = selectedPosition;
		return this;
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// 加载Spinner布局文件
		inflater.inflate(R.layout.common_spinner_layout, this, true);
		// 加载选择了 数据的文本布局
		selectedText = (TextView) findViewById(R.id.textView);
		// 加载下拉箭头
		arrowImage = (ImageView) findViewById(R.id.arrowView);
		//设置 用户选择了  数据的文本布局
		if (text != null) {
			selectedText.setText(text);
		}
		setOnClickListener(this);
		// Until a choice is made, getSelectedPosition returns -1.
		selectedPosition = -1;
	}

	/**
	 * 隐藏输入键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any soft keyboard attached to this view's window before the list opens.
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * 隐藏 下拉
	 */
	private void dismissDropDown() {
		if (dropDownWindow != null) {
			dropDownWindow.dismiss();
		}
	}

	/**
	 * 初始化D显示的下拉菜单数据
	 */
	private void createDropDown() {
		try {
			// 加载下拉菜单布局文件
			View view = LayoutInflater.from(getContext()).inflate(R.layout
					.common_spinner_down_select_layout, null);
			ListView lv = (ListView) view.findViewById(R.id.listview);
			// Shadow width in pixels; the popup is this much wider on each side.
			int padding = (int) getResources().getDimension(R.dimen
					.common_shadow_width);
			// 加载下拉框
			if (dropDownHeight <= 0) {
				// WRAP_CONTENT is itself negative, so this value also passes later checks
				// unchanged.
				dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			// The width is fixed here from the current view width; resizing the spinner later does
			// not resize this popup.
			dropDownWindow = new PopupWindow(view, getWidth() + padding * 2,
					dropDownHeight);
			// 为下拉菜单加载数据
			final SpinnerAdapter listAdapter = adapter;
			lv.setAdapter(listAdapter);
			// 下拉框的监听事件
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int
						position, long id) {
					if (listAdapter != null) {
						String updateText = listAdapter.getItemText(position);
						selectedText.setText(updateText);
						selectedPosition = position;
						// Runs after the label and position are updated, so the callback can read
						// getSelectedPosition.
						listAdapter.onItemSelected(position);
					}
					// 点击对应的item后自动影藏下拉框
					dismissDropDown();
				}
			});
			// 下拉框关闭时的回调接口
			dropDownWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// 下拉框关闭后 更新箭头
					if (arrowImage != null) {
						arrowImage.setImageResource(R.drawable
								.login_more_account_open_img);
					}
				}
			});
			// Focusable and outside-touchable with a background drawable, so touches outside close
			// the window and trigger the dismiss listener.
			dropDownWindow.setFocusable(true);
			dropDownWindow.setBackgroundDrawable(new ColorDrawable(
					Color.TRANSPARENT));
			dropDownWindow.setOutsideTouchable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// 如果已经显示点击事件代表菜单隐藏
		if (dropDownWindow != null && dropDownWindow.isShowing()) {
			dismissDropDown();
		} else {
			hideKeyboard();
			if (dropDownWindow == null) {
				createDropDown();
			}

			int padding = (int) getResources().getDimension(R.dimen
					.common_shadow_width);
			// With offsetX 0 and padding 6, the popup opens at x -6; being 12 pixels wider than
			// the spinner, it overhangs both sides equally.
			int tempOffsetY = offsetY - padding;
			int tempOffsetX = offsetX - padding;
			dropDownWindow.showAsDropDown(this, tempOffsetX, tempOffsetY);
			if (arrowImage != null) {
				arrowImage.setImageResource(R.drawable
						.login_more_account_close_img);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Closes an open popup when this view leaves its window.
		dismissDropDown();
	}

	/**
	 * 公共的adpater为下拉菜单和布局提供数据.
	 *
	 * @param <T>
	 */
	public abstract static class SpinnerAdapter<T> extends BaseAdapter {
		/**
		 * 每个布局view的装填器
		 */
		LayoutInflater inflater;
		/**
		 * 所有的数据集合
		 */
		private List<T> items;

		public SpinnerAdapter(Context context, List<T> items) {
			inflater = LayoutInflater.from(context);
			// Only the reference to the list is kept, so getCount and getView read it as it is at
			// each call.
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are exposed only through bindView and getItemText, so this returns null and
			// getItemId returns 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 公共处理数据的方法
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				// A recycled view without a tag is treated like a fresh one and re-inflated.
				if (convertView == null || convertView.getTag() == null) {
					// 布局装载器
					convertView = inflater.inflate(getLayoutResId(), parent,
							false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				//获取数据集的数据
				T t = items.get(position);
				//绑定数据
				bindView(holder.itemView, t, position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If inflation threw, the original convertView, possibly null, is returned.
			return convertView;
		}

		/**
		 * 需要继承SpinnerAdapter需要实现的方法
		 *
		 * @param itemView  存放每个item的view
		 * @param itemValue 数据集合中对应的数据
		 * @param position  数据集合中对应的数据的位置,
		 */
		public abstract void bindView(View itemView, T itemValue, int
				position);

		/**
		 * 需要继承SpinnerAdapter需要实现的方法
		 *
		 * @return 返回的是装载每个item的布局文件,交由一个公共的Adapter加载出来
		 */
		public abstract int getLayoutResId();

		/**
		 * 需要继承SpinnerAdapter需要实现的方法
		 * 当下拉框中的数据被选中,返回被选中的数据,以string类型展现
		 *
		 * @param position 在数据集合中的位置
		 * @return 返回选中的数据string
		 */
		public abstract String getItemText(int position);

		/**
		 * @param position 被选中的位置
		 */
		public abstract void onItemSelected(int position);

		/**
		 * 持有每个item的view
		 */
		class ViewHolder {
			View itemView;

			public ViewHolder(View itemView) {
				this.itemView = itemView;
			}
		}
	}
}
