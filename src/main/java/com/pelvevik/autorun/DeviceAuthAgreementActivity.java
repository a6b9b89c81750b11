/*
 * Shows an agreement layout whose one button only finishes the activity and returns no result.
 * start opens it from a given Activity and does nothing when that Activity is null. Exceptions
 * during setup and launch are printed and swallowed.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import android.support.annotation.NonNull;

public class DeviceAuthAgreementActivity extends Activity {
	private View agreeButton;

	@Override
	protected void onCreate(@NonNull Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_device_auth_agreement_dialog);
			agreeButton = findViewById(R.id.button);
			agreeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets no result before finishing, so the caller learns nothing about the
					// choice.
					finish();
				}
			});
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	//協議啟動入口
	public static void start(Activity activity) {
		try {
			if (activity == null)return;
			Intent intent = new Intent(activity, DeviceAuthAgreementActivity.class);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
