/*
 * Holds one listed app's fields and decides whether two entries stand for the same app.
 */
package com.pelvevik.autorun.bean;

import android.graphics.drawable.Drawable;

public class AppItem {

	public String name, packageName, path, version, url, md5, summary, subtitle;

	public long size;

	public Drawable icon;

	public boolean selected, isSystemApp;

	public int sortIndex;

	/**
	 * System entries match on package name and path, other entries on name and path; entries whose
	 * system flags differ never match.
	 */
	public boolean isSameItem(AppItem another) {
		AppItem ai = another;
		if (ai == null) {
			return false;
		}
		if (ai.isSystemApp != this.isSystemApp) {
			return false;
		}
		if (this.isSystemApp) {
			return ai.packageName.equals(this.packageName) && ai.path.equals(this.path);
		} else {
			return this.name.equals(ai.name) && ai.path.equals(this.path);
		}
	}

	public interface Callback {
		void onItemSelected(AppItem item);
	}
}
