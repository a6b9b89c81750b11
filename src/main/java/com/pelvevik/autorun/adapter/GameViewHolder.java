/*
 * Holds the views of a game cell for a RecyclerView: icon, name, score, player count, play button
 * and two layered game images, looked up once from the item view.
 */
package com.pelvevik.autorun.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;

class GameViewHolder extends RecyclerView.ViewHolder {
	// 游戏图标
	ImageView gameIcon;
	// 游戏名称
	TextView gameName;
	// 评分
	TextView scoreText;
	// 参与人数
	TextView playNumText;
	// 立即试玩
	TextView playView;
	// 游戏图片底板
	ImageView gameImage;
	// 游戏图片封皮
	ImageView gameImageCover;

	/**
	 * An id missing from the inflated layout leaves its field null.
	 */
	public GameViewHolder(View itemView) {
		super(itemView);
		// 游戏图标
		gameIcon = (ImageView) itemView.findViewById(R.id.gameIcon);
		// 游戏名称
		gameName = (TextView) itemView.findViewById(R.id.gameName);
		// 评分
		scoreText = (TextView) itemView.findViewById(R.id.score);
		// 参与人数
		playNumText = (TextView) itemView.findViewById(R.id.playNum);
		// 立即试玩
		playView = (TextView) itemView.findViewById(R.id.playView);

		// 游戏图片 底板
		gameImage = (ImageView) itemView.findViewById(R.id.gameImage);
		// 游戏图片 封皮
		gameImageCover = (ImageView) itemView.findViewById(R.id.gameImageCover);
	}
}
