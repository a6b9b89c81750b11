/*
 * Opens the platform picker for the dialog's gameId when the game label is tapped. The picked game
 * flows back through GameChoiceCallback into the dialog's selectedGame and the label text.
 */
package com.pelvevik.autorun.config;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

class ChoiceGameClickListener implements View.OnClickListener {

	final GamePreInstallDialog dialog;
	final Activity activity;
	final TextView choiceGameView;

	ChoiceGameClickListener(GamePreInstallDialog gamePreInstallDialog,
			Activity activity, TextView choiceGameView) {
		this.dialog = gamePreInstallDialog;
		this.activity = activity;
		this.choiceGameView = choiceGameView;
	}

	@Override
	public void onClick(View v) {
		// A new picker is built on each tap, so nothing carries over between taps.
		GamePlatformDialog platformDialog = new GamePlatformDialog(activity);
		platformDialog.setListener(new GameChoiceCallback(this));

		platformDialog.show(dialog.gameId);
	}
}
