/*
 * An ImageView that takes focus and serves as the soft keyboard's target, forwarding what the
 * keyboard produces to an ILGPlayer. onCreateInputConnection hands the keyboard a
 * PlayerInputConnection, which sends committed text through sendText and delete and enter keys as
 * command 258 with codes 1 and 2. showSoftKeyboard shows or hides the keyboard for this view.
 * After detaching, the player is cleared, so forwarding stops; the input manager is fetched again
 * on the next show or hide.
 */
package com.pelvevik.control;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.lgplayer.ILGPlayer;

public class ImeInputView extends ImageView {

	private final String tag = ImeInputView.class.getSimpleName();
	private ILGPlayer player = null;
	private InputMethodManager inputMethodManager = null;

	public ImeInputView(ILGPlayer player, Context context) {
		super(context);
		this.player = player;
		init();
	}

	/**
	 * Focus in touch mode is needed for the input method to attach to this view.
	 */
	private void init() {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();
		inputMethodManager = (InputMethodManager) this.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Used by PlayerInputConnection for delete and enter; nothing is sent once the player is
	 * cleared.
	 */
	private void sendKeyCode(int keycode) {
		Logger.e(tag, "send keycode=" + keycode);
		if (player != null) {
			player.sendCmd(258, keycode);
		} else {
			Logger.e(tag, "mPlayer is null");
		}
	}

	/**
	 * Returns false only when the on-screen visible part is at least as large as the measured
	 * size; a partly clipped or off-screen view counts as covered.
	 */
	protected boolean isCovered() {
		final boolean result = true;
		final Rect rect = new Rect();
		final boolean visible = this.getGlobalVisibleRect(rect);
		if (visible) {
			Logger.e(tag, "rect.width()=" + rect.width() + ","
					+ rect.height());
			Logger.e(tag, "rect.width()=" + this.getMeasuredWidth() + ","
					+ this.getMeasuredHeight());
			if (rect.width() >= this.getMeasuredWidth()
					&& rect.height() >= this.getMeasuredHeight()) {
				return !visible;
			}
		}
		return result;
	}

	public void showSoftKeyboard(boolean show) {
		Logger.e(tag, "show=" + show);
		// Needed after onDetachedFromWindow cleared the manager.
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) this.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// showSoftInput leaves the keyboard up when a show request arrives while it is already
		// shown.
		if (show) {
			inputMethodManager.showSoftInput(this, 0);
		} else {
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * Asks for plain text input without the full-screen extract editor, and returns a connection
	 * that forwards edits to the player.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType |= InputType.TYPE_CLASS_TEXT;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.actionLabel = null;
		outAttrs.hintText = "Insert text";
		outAttrs.initialCapsMode = 0;
		outAttrs.initialSelStart = -1;
		outAttrs.initialSelEnd = -1;
		outAttrs.label = "hello";
		return new PlayerInputConnection(this, true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.inputMethodManager = null;
		player = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldh) {
		super.onSizeChanged(w, h, oldW, oldh);
		Logger.e(tag, "w----" + w + "\nh-----" + h + "\noldW-----" + oldW
				+ "\noldh----" + oldh);
		// A drop in height after the first layout is logged as the keyboard having appeared;
		// nothing else reacts to it.
		if (oldW != 0 && oldh != 0) {
			boolean mShowKeyboard = (h < oldh);
			Logger.e(tag, "mShowKeyboard-----      " + mShowKeyboard);
		}
	}

	/**
	 * Each callback forwards to the player and then lets the base class apply the edit to its own
	 * editable.
	 */
	class PlayerInputConnection extends BaseInputConnection {

		public PlayerInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		String text = "";
		SpannableStringBuilder spannable = null;

		/**
		 * Sends the whole committed string at once, then the base class keeps a local copy.
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			if (player != null) {
				player.sendText(text.toString());
			}
			return super.commitText(text, newCursorPosition);
		}

		/**
		 * Sends a single delete code whatever the two lengths are.
		 */
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			Logger.e(tag, "beforeLength=" + beforeLength + ",afterLength="
					+ afterLength);
			sendKeyCode(1);
			return super.deleteSurroundingText(beforeLength, afterLength);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			int keyAction = event.getAction();
			// Only ACTION_DOWN is forwarded, so one press sends one command.
			if (keyAction == KeyEvent.ACTION_DOWN) {
				Logger.e(tag, "keyCode=" + event.getKeyCode());
				int keyCode = event.getKeyCode();
				// 判断删除键
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					sendKeyCode(1);
				}
				// 判断换位键
				else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					sendKeyCode(2);
				}
			}
			// Every event, including releases and keys that were not forwarded, still goes to the
			// base class.
			return super.sendKeyEvent(event);
		}
	}

}
