/*
 * Shows a single notice whose id, title, content and kind arrive as intent extras. The confirm
 * button is the only way out, because the back key is swallowed. Pressing it records the id as
 * seen in MessageCache's public or private store, chosen by the kind flag. It then optionally
 * opens MessageActivity on the matching tab and finishes. Two launchers build the same extras: one
 * from an activity, the other from any context in a new task.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.noticemanager.MessageCache;
import com.pelvevik.noticemanager.NoticeMessage;
import com.umeng.analytics.MobclickAgent;

public class MessageDialogActivity extends Activity {
	private static final String TAG = "MessageDialogActivity";

	private static final String KEY_MSG_ID = "msg_id";
	private static final String KEY_MSG_TITLE = "msg_title";
	private static final String KEY_MSG_CONTENT = "msg_content";
	private static final String KEY_MSG_TYPE = "msg_type";
	private static final String KEY_NEED_JUMP = "need_jump";

	private TextView titleView;
	private TextView messageView;
	private View confirmButton;

	private int msgId;
	private String msgTitle;
	private String msgContent;
	private boolean msgType;
	private boolean needJump;

	private void readIntent() {
		try {
			Intent intent = getIntent();
			// A missing id becomes -1, which is still saved as the string "-1" on confirm. A
			// missing kind counts as public and a missing jump flag as no jump.
			msgId = intent.getIntExtra(KEY_MSG_ID, -1);
			msgTitle = intent.getStringExtra(KEY_MSG_TITLE);
			msgContent = intent.getStringExtra(KEY_MSG_CONTENT);
			msgType = intent.getBooleanExtra(KEY_MSG_TYPE, true);
			needJump = intent.getBooleanExtra(KEY_NEED_JUMP, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.titleView);
			messageView = (TextView) findViewById(R.id.messageView);
			confirmButton = findViewById(R.id.button);
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// msgType true means a public message and false a private one; the same flag
					// later picks the tab MessageActivity opens on.
					if (msgType) {
						MessageCache.saveSawPublicMessage(getApplicationContext(), String.valueOf(msgId));
						MessageCache.isNoSawPublicMessage(getApplicationContext(), String.valueOf(msgId));
					} else {
						MessageCache.saveSawPrivateMessage(getApplicationContext(), String.valueOf(msgId));
						MessageCache.isNoSawPrivateMessage(getApplicationContext(), String.valueOf(msgId));
					}
					if (needJump) {
						MessageActivity.start(MessageDialogActivity.this, msgType);
					}
					finish();
				}
			});
			titleView.setText(msgTitle);
			messageView.setText(msgContent);
			// Lets the user select and copy the message text.
			messageView.setTextIsSelectable(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message must be non-null; otherwise the exception is printed and nothing starts.
	 */
	public static void start(Activity activity, NoticeMessage message, boolean msgType, boolean needJump) {
		try {
			Intent intent = new Intent(activity, MessageDialogActivity.class);
			intent.putExtra(KEY_MSG_ID, message.id);
			intent.putExtra(KEY_MSG_TITLE, message.title);
			intent.putExtra(KEY_MSG_CONTENT, message.content);
			intent.putExtra(KEY_MSG_TYPE, msgType);
			intent.putExtra(KEY_NEED_JUMP, needJump);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startInNewTask(Context context, NoticeMessage message, boolean msgType, boolean needJump) {
		try {
			Intent intent = new Intent(context, MessageDialogActivity.class);
			// Needed when context is not an activity, such as a service or receiver, because the
			// platform will not start an activity from outside an activity task without it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(KEY_MSG_ID, message.id);
			intent.putExtra(KEY_MSG_TITLE, message.title);
			intent.putExtra(KEY_MSG_CONTENT, message.content);
			intent.putExtra(KEY_MSG_TYPE, msgType);
			intent.putExtra(KEY_NEED_JUMP, needJump);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty so the back key cannot close the screen; only the confirm button finishes it.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is requested before super.onCreate on every release except API level 26, where
		// no orientation is set.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		Logger.e(TAG, "onCreate");
		setContentView(R.layout.activity_message_dialog);
		readIntent();
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
