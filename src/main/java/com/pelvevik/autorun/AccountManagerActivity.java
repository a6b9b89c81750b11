/*
 * Account-management screen with two options. function1 posts an empty EventRecord on the default
 * EventBus and closes; function2 opens CancelAccountActivity, but only while logged in. The
 * activity stays registered on the bus from onCreate to onDestroy, and any non-null EventKind
 * posted meanwhile closes it.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.velmetia.eventinfo.bean.EventKind;
import com.velmetia.eventinfo.bean.EventRecord;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.Logger;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

public class AccountManagerActivity extends BaseSwipeBackActivity implements OnClickListener{
	private final String TAG=AccountManagerActivity.class.getSimpleName();
	private TextView titleView;
	private View backButton;
	private TextView headButton;
	private View function1Button;
	private View function2Button;
	
	public static void start(Activity activity){
		try{
			Intent intent=new Intent(activity,AccountManagerActivity.class);
			activity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initViews(){
		try{
			titleView = (TextView) findViewById(R.id.head_title);
			backButton = findViewById(R.id.head_back);
			headButton = (TextView) findViewById(R.id.head_button);
			function1Button=findViewById(R.id.function1);
			function2Button=findViewById(R.id.function2);
			
			titleView.setText(R.string.cancel_account);
			backButton.setOnClickListener(this);
			function1Button.setOnClickListener(this);
			function2Button.setOnClickListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v){
		try{
			int id=v.getId();
			switch(id){
				case R.id.head_back:{
					finish();
					break;
				}
				case R.id.function1:{
					// Posted before finish(); what happens next is up to its subscribers.
					EventBus.getDefault().post(new EventRecord());
					finish();
					break;
				}
				case R.id.function2:{
					// Taps while logged out are ignored without feedback.
					if(AppConstants.isLoggedIn()){
						CancelAccountActivity.start(this);
					}
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manager);
		// EventBus rejects registering the same subscriber twice, so the check guards against a
		// repeated onCreate path.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		initViews();
	}

	/**
	 * Delivered on the main thread, so finish() runs on the UI thread. Null events are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onCancelAccountSuccess(EventKind info){
		try{
			Logger.log(TAG, "cancelAccountSucc");
			if(info!=null){
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.log(TAG, "onDestroy");
		// Unregistering ends event delivery to the finished activity and releases the bus's
		// reference to it.
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
}
