/*
 * Copies the platform picked in the picker into the pre-install dialog's selectedGame and shows
 * its versionCode on the label.
 */
package com.pelvevik.autorun.config;

import android.view.View;

import app.download.AppInfo;

class GameChoiceCallback implements
		GamePlatformDialog.PlatformClickListener {

	final ChoiceGameClickListener outer;

	GameChoiceCallback(ChoiceGameClickListener choiceGameClickListener) {
		outer = choiceGameClickListener;

	}

	@Override
	public void onPlatformClick(View platformLayout, AppInfo info) {
		outer.dialog.selectedGame = info;
		// A null pick clears the selection but leaves the label's old text in place.
		if (outer.dialog.selectedGame != null) {
			outer.choiceGameView
					.setText(outer.dialog.selectedGame.versionCode);
		}
	}
}
