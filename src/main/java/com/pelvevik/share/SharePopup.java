/*
 * Shows a full-window share sheet with two WeChat rows, two QQ rows and a cancel button. Tapping a
 * row forwards to the ShareActions set by the owner and then closes the sheet. Tapping cancel or
 * the background just closes it. The popup is built once in the constructor and can be shown and
 * dismissed repeatedly.
 */
package com.pelvevik.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvevik.autorun.tools.Logger;
import com.myt.zeus.R;

public class SharePopup {
	private static final String tag = "e";
	private PopupWindow popupWindow;

	private View anchorView;
	private LinearLayout contentView;

	private LinearLayout weixinFriendView;

	private LinearLayout weixinCircleView;

	private LinearLayout qqFriendView;

	private LinearLayout qqZoneView;

	private Button cancelButton;



	private ShareActions shareActions;

	public interface ShareActions {

		void onWeixinFriend();

		void onWeixinCircle();

		void onQqFriend();

		void onQqZone();

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sheet is dismissed after the action runs, also when no ShareActions is set or
			// the id is unknown.
			try {
				switch (v.getId()) {
				case R.id.weixin_friend:
					if (shareActions != null) {

						shareActions.onWeixinFriend();
					}
					break;
				case R.id.weixin_quan:
					if (shareActions != null) {

						shareActions.onWeixinCircle();
					}

					break;
				case R.id.qq_friend:
					if (shareActions != null) {

						shareActions.onQqFriend();
					}
					break;
				case R.id.qq_quan:
					if (shareActions != null) {

						shareActions.onQqZone();
					}
					break;
				default:

				}
				dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * @param context
	 * @param anchorView  可以为null
	 */
	public SharePopup(Context context, View anchorView) {
		this.anchorView = anchorView;
		// A null anchor is replaced by the activity's decor view. For a non-Activity context it
		// stays null, and show() anchors to the popup's own content view.
		if (anchorView == null && context instanceof Activity) {
			this.anchorView = ((Activity) context).getWindow().getDecorView();
		}

		initView(context);
	}

	/**
	 * 显示
	 * 
	 */
	public void show() {
		Logger.log(tag, "showShareWindow");

		if (anchorView == null) {
			// Both branches pin the sheet to the bottom of the window with a 50-pixel horizontal
			// offset.
			popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 50, 0);
		} else {

			popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 50, 0);

		}
	}

	public void dismiss() {
		if (popupWindow != null) {
			Logger.log(tag, "分享窗口关闭");
			popupWindow.dismiss();
		}
	}

	/**
	 * 判断分享窗口是否已经现显示
	 *
	 * @return 正在显示 true
	 */
	public boolean isShowing() {
		if (popupWindow != null) {
			return popupWindow.isShowing();
		}
		return false;
	}

	public void setShareActions(ShareActions shareActions) {
		this.shareActions = shareActions;
	}

	private void initView(Context context) {
		contentView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.share_window, null);

		bindViews();

		// bindViews runs before the PopupWindow is created, so every listener is attached to the
		// inflated layout.
		popupWindow = new PopupWindow(contentView);

		popupWindow.setFocusable(true); //焦点
		popupWindow.setBackgroundDrawable(
				new BitmapDrawable());
		popupWindow.setOutsideTouchable(false);

		// Matching the parent in both directions makes the sheet cover the whole window, which is
		// why a tap on the root layout acts as a tap outside the share rows.
		popupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
	}

	private void bindViews() {
		weixinFriendView = (LinearLayout) contentView.findViewById(R.id.weixin_friend);
		weixinCircleView = (LinearLayout) contentView.findViewById(R.id.weixin_quan);
		qqFriendView = (LinearLayout) contentView.findViewById(R.id.qq_friend);
		qqZoneView = (LinearLayout) contentView.findViewById(R.id.qq_quan);

		weixinFriendView.setOnClickListener(clickListener);
		weixinCircleView.setOnClickListener(clickListener);
		qqFriendView.setOnClickListener(clickListener);
		qqZoneView.setOnClickListener(clickListener);
		// Clicks on the share rows and the cancel button are consumed by their own listeners, so
		// only taps on the background reach this one.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		cancelButton = (Button) contentView.findViewById(R.id.share_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
