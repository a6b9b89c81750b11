package com.pelvevik.autorun.view.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener wrappers.
 */
public class ClickListeners {

	private ClickListeners() {
	}

	/**
	 * Passes a click on to listener only if the last passed click is at least intervalMs ago, so a
	 * double tap does not send a request twice.
	 */
	public static View.OnClickListener debounce(final View.OnClickListener listener, final long intervalMs) {
		return new View.OnClickListener() {
			private long lastClickTime = 0;

			@Override
			public void onClick(View v) {
				long now = SystemClock.elapsedRealtime();
				if (lastClickTime != 0 && now - lastClickTime < intervalMs) {
					return;
				}
				lastClickTime = now;
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
	}
}
