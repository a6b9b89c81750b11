/*
 * Shows a device's cloud backups in one list with two tabs, personal and system, and lets the user
 * create, recreate, rename, delete and restore backups through ServerApi.backupDevice calls. Each
 * network call runs on a new worker thread and reports back by sending a message code to the
 * shared handler. handleMessage then runs on the main thread, where it dismisses the wait dialog,
 * shows toasts and, for most successes, reloads the list. loadBackupList fills personalBackups and
 * systemBackups, and refreshAdapters copies them into the lists that the two adapters hold. After
 * each successful load, handleMessage picks one of two 30-second loops: full reloads, or state
 * polling through pollTaskStates. The isLoading flag keeps a list load and a state poll from
 * running at the same time.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.BackupListAdapter;
import com.pelvevik.autorun.adapter.ShareBackupInfoAdapter;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.TaskInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 系统备份
 * */
public class BackUpDeviceSystemActivity extends BaseSwipeBackActivity implements MessageListener{
	/**
	 * Log tag, also handed to TaskInfo.fromJson when parsing each backup entry.
	 */
	private final String TAG=BackUpDeviceSystemActivity.class.getSimpleName();
	/**
	 * Extra keys written by launchWithDevice and read by readIntentExtras. When they are absent,
	 * deviceId stays null, so the add-backup row does nothing and use clicks only store
	 * pendingBackup.
	 */
	private static final String EXTRA_DEVICE_ID="device_id";
	private static final String EXTRA_DEVICE_NAME="device_name";
	
	private View headBackView;
	private TextView headTitleView;
	private TextView headButtonView;
	private ListView listView;
	private View listLayout;
	private CommonLoadAnimView loadAnimView;
	private View headerView;//头部
	private TextView spaceTextView;
	private ImageView vipImage;
	private ProgressBar progressBar;
	private View addBackupView;
	private View menu1Tab;
	private View menu2Tab;
	
	/**
	 * Target device for create and restore. It is empty when the screen was opened through
	 * launch().
	 */
	private String deviceId;
	private String deviceName;
	private ShareBackupInfoAdapter systemAdapter;
	private BackupListAdapter personalAdapter;
	private AlertDialog loadingDialog;
	/**
	 * List owned by personalAdapter. It is cleared and refilled in place so the adapter keeps the
	 * same reference. hasCreateFailedTask, getCreatingTaskIds and updateTaskState all scan it.
	 */
	private List<TaskInfo> backupList;
	/**
	 * Filled by the loader worker thread and read by refreshAdapters after MSG_LOAD_OK. It stays
	 * null until the first successful load.
	 */
	private List<TaskInfo> personalBackups;
	/**
	 * List owned by systemAdapter, refilled from systemBackups the same way backupList is refilled
	 * from personalBackups.
	 */
	private List<TaskInfo> systemBackupItems;
	private List<TaskInfo> systemBackups;
	/**
	 * Backup chosen for use while no deviceId is known. onActivityResult reads it for
	 * REQUEST_SELECT_RESTORE and sets it to null on any non-OK result.
	 */
	private TaskInfo pendingBackup;
	/**
	 * Byte counts for the header space text. refreshAdapters only touches the header while
	 * totalSpace is positive, which also keeps its division from dividing by zero.
	 */
	private long totalSpace;
	private long usedSpace;
	/**
	 * Shared by loadBackupList and pollTaskStates. It is set on the main thread before a worker
	 * starts and cleared in that worker's finally block, so a second request made meanwhile is
	 * dropped.
	 */
	private boolean isLoading;
	/**
	 * Message codes. Each worker sends one code from an OK/FAIL pair, and handleMessage switches
	 * on it. Codes 5, 14 and 17 drive the refresh loops rather than user actions.
	 */
	private final int MSG_LOAD_OK=1;
	private final int MSG_LOAD_FAIL=2;
	private final int MSG_CREATE_OK=3;
	private final int MSG_CREATE_FAIL=4;
	private final int MSG_AUTO_REFRESH=5;
	private final int MSG_DELETE_OK=6;
	private final int MSG_DELETE_FAIL=7;
	private final int MSG_RESTORE_OK=8;
	private final int MSG_RESTORE_FAIL=9;
	private final int MSG_RECREATE_OK=10;
	private final int MSG_RECREATE_FAIL=11;
	private final int MSG_MODIFY_OK=12;
	private final int MSG_MODIFY_FAIL=13;
	private final int MSG_STATE_REFRESH=14;
	private final int MSG_STATE_FAIL=15;
	private final int MSG_DELETE_IN_USE=16;
	private final int MSG_SCHEDULE_REFRESH=17;
	/**
	 * Delay of 30000 ms, or 30 s, used by both the MSG_AUTO_REFRESH loop and the
	 * MSG_SCHEDULE_REFRESH loop.
	 */
	private final int REFRESH_INTERVAL_MS=30000;
	/**
	 * One handler shared by every worker thread. It delivers to this class's handleMessage through
	 * the MessageListener interface.
	 */
	private WeakHandler handler=new WeakHandler(this);
	/**
	 * Starts at -1 so the first switchTab(1) call in initViews does not match and always installs
	 * an adapter.
	 */
	private int currentTab=-1;
	/**
	 * Request codes matched in onActivityResult, whose result intent carries a DeviceInfo under
	 * the "data" extra.
	 */
	private final int REQUEST_SELECT_DEVICE=1001;
	private final int REQUEST_SELECT_RESTORE=1002;
	
	/**
	 * Opens the screen without device extras, so deviceId stays empty: the add-backup row is
	 * ignored and use clicks only record pendingBackup.
	 */
	public static void launch(Activity activity){
		if(activity!=null){
			Intent intent=new Intent(activity,BackUpDeviceSystemActivity.class);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Opens the screen bound to one device. The id enables creating and restoring, and the name
	 * becomes the default backup name in the create dialog.
	 */
	public static void launchWithDevice(Activity activity,String deviceId,String deviceName){
		if(activity!=null){
			Intent intent=new Intent(activity,BackUpDeviceSystemActivity.class);
			intent.putExtra(EXTRA_DEVICE_ID,deviceId);
			intent.putExtra(EXTRA_DEVICE_NAME,deviceName);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * The name is read only when the id extra is present, so a name without an id is ignored. Any
	 * exception leaves both fields null.
	 */
	private void readIntentExtras(){
		try{
			Intent intent=getIntent();
			if(intent.hasExtra(EXTRA_DEVICE_ID)){
				deviceId=intent.getStringExtra(EXTRA_DEVICE_ID);
				deviceName=intent.getStringExtra(EXTRA_DEVICE_NAME);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters here. The layout must be set before initViews looks up views, and initViews
	 * must create loadAnimView and the adapters before the first load shows its animation and
	 * delivers MSG_LOAD_OK.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_device_system);
		readIntentExtras();
		initViews();
		loadBackupList(true,false);
	}
	
	/**
	 * Clearing all queued messages and callbacks stops both 30-second loops and any delayed
	 * MSG_DELETE_OK. Workers still running may send later, and handleMessage then returns early on
	 * its finished-activity check.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(handler!=null){
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Pauses the analytics session; onResume starts it again, so the two calls stay paired.
	 */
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
	
	/**
	 * Sets up the back arrow to finish the screen and the right-hand button to open
	 * BackUpRecoveryRecordActivity. A missing view is caught, and the rest of the title bar is
	 * then left unset.
	 */
	private void initTitleBar(){
		try{
			headTitleView=(TextView)this.findViewById(R.id.head_title);
			headBackView=this.findViewById(R.id.head_back);
			headButtonView=(TextView)this.findViewById(R.id.head_button);
			headTitleView.setText(R.string.backup_system);
			headButtonView.setVisibility(View.VISIBLE);
			headButtonView.setText(R.string.recover_record);
			headButtonView.setTextColor(getResources().getColor(R.color.main_fuzhu_top_head_right_button_text_color));
			headBackView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BackUpDeviceSystemActivity.this.finish();
				}
			});
			headButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BackUpRecoveryRecordActivity.start(BackUpDeviceSystemActivity.this);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the list header, both adapters and their click handlers. initHeaderView runs before
	 * switchTab(1) sets the first adapter, because ListView needs header views added before
	 * setAdapter on older platform versions.
	 */
	private void initViews(){
		initTitleBar();
		try{
			listLayout=this.findViewById(R.id.listLay);
			listView=(ListView)this.findViewById(R.id.listView);
			loadAnimView=(CommonLoadAnimView)this.findViewById(R.id.common_loadview);
			loadAnimView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry from the failure view reloads with the loading animation and with the
					// no-network toast enabled.
					loadBackupList(true,false);
				}
			});

			initHeaderView();
			
			backupList=new ArrayList<TaskInfo>();
			// The adapter keeps this backupList reference, which is why refreshAdapters later
			// refills the list instead of replacing it.
			personalAdapter=new BackupListAdapter(this.getApplicationContext(),backupList);
			personalAdapter.setListener(new BackupListAdapter.BackupActionListener() {
				@Override
				public void onUseClick(View view, TaskInfo item) {
					// Disabled backups cannot be used or renamed. The recreate and delete actions
					// below do not check this.
					if(item.isDisabled()){
						Toast.makeText(getApplicationContext(),R.string.backup_not_operate_because_disable,Toast.LENGTH_SHORT).show();
						return;
					}
					// Without a bound device, the item is only remembered as pendingBackup and no
					// dialog is shown.
					if(isDeviceIdEmpty()){
						pendingBackup=item;
					}else{
						showUseDialog(item,deviceId);
					}
				}
				
				@Override
				public void onRecreateClick(View view, TaskInfo item) {
					// Recreation is sent to the server at once, with no confirmation dialog.
					reBackup(item);
				}
				
				@Override
				public void onEditClick(View view, final TaskInfo item) {
					if(item.isDisabled()){
						Toast.makeText(getApplicationContext(),R.string.backup_not_operate_because_disable,Toast.LENGTH_SHORT).show();
						return;
					}
					// The input dialog is prefilled with the current nfsName. An empty entry keeps
					// the dialog open and shows a toast; any other text closes it and starts the
					// rename.
					DialogUtils.showInputDialog(BackUpDeviceSystemActivity.this,item.nfsName, new DialogUtils.DialogInputCallback() {
						@Override
						public void onConfirm(View v, AlertDialog dialog,String text) {
							if(TextUtils.isEmpty(text)){
								Toast.makeText(getApplicationContext(),R.string.please_input_backup_name,Toast.LENGTH_SHORT).show();
							}else{
								DialogUtils.dismissDialog(dialog);
								renameBackup(item,text);
							}
						}
						
						@Override
						public void onCancel(View v,AlertDialog dialog) {
							DialogUtils.dismissDialog(dialog);
						}
					});
				}
				
				@Override
				public void onDeleteClick(View view, final TaskInfo item) {
					// Deletion starts only after the user confirms.
					DialogUtils.showConfirmDialog(BackUpDeviceSystemActivity.this,R.string.delete_device_backup, new DialogUtils.DialogCallback() {
						@Override
						public void onConfirm(View v,AlertDialog dialog) {
							DialogUtils.dismissDialog(dialog);
							deleteBackup(item);
						}
						
						@Override
						public void onCancel(View v,AlertDialog dialog) {
							DialogUtils.dismissDialog(dialog);
						}
					});
				}
			});
			
			systemBackupItems=new ArrayList<TaskInfo>();
			// System backups have their own list and adapter, so switching tabs needs no reload.
			systemAdapter=new ShareBackupInfoAdapter(this.getApplicationContext(),systemBackupItems);
			systemAdapter.setOnShareItemClickListener(new ShareBackupInfoAdapter.OnShareItemClickListener() {
				@Override
				public void onItemClick(View v, TaskInfo item) {
					// System items skip the disabled check that personal items get, and otherwise
					// follow the same device rule: store pendingBackup, or open the use dialog.
					if(isDeviceIdEmpty()){
						pendingBackup=item;
					}else{
						showUseDialog(item,deviceId);
					}
				}
			});
			
			//默认个人备份
			switchTab(1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflating with listView as parent but attachToRoot false applies the ListView's layout
	 * params without attaching the view. addHeaderView then places the header on the ListView
	 * itself, so it stays in place across tab switches.
	 */
	private void initHeaderView(){
		try{
			headerView=LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.listview_head_device_backup, listView,false);
			spaceTextView=(TextView)headerView.findViewById(R.id.tv_space2);
			progressBar=(ProgressBar)headerView.findViewById(R.id.progressBar);
			vipImage=(ImageView)headerView.findViewById(R.id.iv_openVip);
			addBackupView=headerView.findViewById(R.id.ll_add_backup);
			menu1Tab=(TextView)headerView.findViewById(R.id.tv_menu1);
			menu2Tab=(TextView)headerView.findViewById(R.id.tv_menu2);
			
			// Initial selection matches the personal tab that initViews installs with
			// switchTab(1).
			menu1Tab.setSelected(true);
			menu2Tab.setSelected(false);
			menu1Tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selected-state check skips clicks on the tab already shown; switchTab
					// also guards against this.
					if(!menu1Tab.isSelected()){
						menu1Tab.setSelected(true);
						menu2Tab.setSelected(false);
						switchTab(1);
					}
				}
			});
			menu2Tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!menu2Tab.isSelected()){
						menu1Tab.setSelected(false);
						menu2Tab.setSelected(true);
						switchTab(2);
					}
				}
			});
			addBackupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Creating needs a bound device; without deviceId the click is ignored.
					if(!isDeviceIdEmpty()){
						showCreateDialog(deviceId,deviceName);
					}
				}
			});
			listView.addHeaderView(headerView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Tab 1 shows the personal adapter and any other value shows the system adapter. Choosing the
	 * current tab only logs.
	 */
	private void switchTab(int nextTab){
		if(nextTab!=currentTab){
			currentTab=nextTab;
			if(1==currentTab){
				listView.setAdapter(personalAdapter);
			}else{
				listView.setAdapter(systemAdapter);
			}
		}else{
			Logger.log(TAG, "未切换菜单");
		}
	}
	
	private boolean isDeviceIdEmpty(){
		if(TextUtils.isEmpty(deviceId)){
			return true;
		}
		return false;
	}
	
	/**
	 * Updates the header space text, then copies the latest snapshots into the adapter-owned lists
	 * and notifies both adapters. A snapshot that is still null leaves its list as it was.
	 */
	private void refreshAdapters(){
		try{
			if(totalSpace>0){
				spaceTextView.setText(Formatter.formatFileSize(this.getApplicationContext(), usedSpace)+"/"+Formatter.formatFileSize(this.getApplicationContext(),totalSpace));
				// Integer math truncates. For example, 1 GB used of 3 GB gives 100/3 = 33.
				long percent=usedSpace*100/totalSpace;
				progressBar.setMax(100);
			}
			
			if(personalBackups!=null){
				backupList.clear();
				backupList.addAll(personalBackups);
			}
			if(personalAdapter!=null){
				personalAdapter.notifyDataSetChanged();
			}
			
			if(systemBackups!=null){
				systemBackupItems.clear();
				systemBackupItems.addAll(systemBackups);
			}
			if(systemAdapter!=null){
				systemAdapter.notifyDataSetChanged();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void refreshListLayout(){
		try{
			if(handler!=null){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(listLayout!=null){
							listLayout.requestLayout();
							listLayout.forceLayout();
							listLayout.invalidate();
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * showAnim shows the loading view. isAutoRefresh only suppresses the no-network toast;
	 * offline, MSG_LOAD_FAIL is still sent, so the failure view appears.
	 */
	private void loadBackupList(boolean showAnim,final boolean isAutoRefresh){
		Logger.log(TAG, "showAnim="+showAnim+", isAutoRefresh="+isAutoRefresh);
		// A call made while a load or state poll is running is dropped, not queued. A reload
		// requested in that window does not happen.
		if(isLoading){
			Logger.log(TAG, "has another loading");
			return;
		}
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			if(showAnim){
				showLoading();
			}
			// Set on the main thread before the thread starts, so a second call in the same
			// message sees it at once.
			isLoading=true;
			new Thread(){
				public void run(){
					try{
						// The flag is set before the worker starts and cleared in the finally
						// block. The returns inside the try still pass through that finally block.
						String resultStr = ServerApi.backupDevice("mirrorList","");
						Logger.log(TAG, "get mirror list data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							// Only code "200" counts as success. Any other code sends the server's
							// "msg" text with MSG_LOAD_FAIL and passes the code to
							// UserInfo.redirectOnLoginCodeAlt.
							if("200".equals(code)){
								JSONObject dataObj=JsonUtils.getJsonObject("data", jsonObj);
								JSONArray personArray=JsonUtils.getJsonArray("person", dataObj);
								// The same list objects are reused across loads and cleared here
								// on the worker thread.
								if(personalBackups!=null){
									personalBackups.clear();
								}else{
									personalBackups=new ArrayList<TaskInfo>();
								}
								// A missing "person" array yields an empty list. Entries for which
								// TaskInfo.fromJson returns null are skipped.
								for(int i=0;personArray!=null && i<personArray.length();i++){
									JSONObject obj=(JSONObject) personArray.opt(i);
									TaskInfo item=TaskInfo.fromJson(TAG, obj);
									if(item!=null){
										personalBackups.add(item);
									}
								}
								
								// Parsed the same way as the personal array, into systemBackups.
								JSONArray sysArray=JsonUtils.getJsonArray("sys", dataObj);
								if(systemBackups!=null){
									systemBackups.clear();
								}else{
									systemBackups=new ArrayList<TaskInfo>();
								}
								for(int i=0;sysArray!=null && i<sysArray.length();i++){
									JSONObject obj=(JSONObject) sysArray.opt(i);
									TaskInfo item=TaskInfo.fromJson(TAG, obj);
									if(item!=null){
										systemBackups.add(item);
									}
								}
								// MSG_LOAD_OK carries no data; the handler reads the fields filled
								// above.
								handler.sendEmptyMessage(MSG_LOAD_OK);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_LOAD_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						isLoading=false;
					}
					// Reached only for an empty response or a thrown exception. The failure then
					// has no message text, so no toast is shown, only the failure view.
					handler.sendEmptyMessage(MSG_LOAD_FAIL);
				};
			}.start();
		}else{
			if(!isAutoRefresh){
			    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
			handler.sendEmptyMessage(MSG_LOAD_FAIL);
		}
	}

	/**
	 * Scans backupList, which mirrors personalBackups once refreshAdapters has run. MSG_LOAD_OK
	 * calls this afterwards, so it sees the new data.
	 */
	private boolean hasCreateFailedTask(){
		if(backupList!=null){
			for(int i=0;i<backupList.size();i++){
				if(backupList.get(i).isCreateFailed()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null, not an empty array, when no item in backupList reports isCreating(). Callers
	 * test for null to decide whether state polling continues.
	 */
	private JSONArray getCreatingTaskIds(){
		JSONArray ids=null;
		if(backupList!=null){
			for(int i=0;i<backupList.size();i++){
				TaskInfo item=backupList.get(i);
				if(item.isCreating()){
					if(ids==null){
						ids=new JSONArray();
					}
					ids.put(item.taskId);
				}
			}
		}
		return ids;
	}
	
	/**
	 * Sends the ids of backups still being created and applies their returned states. It shares
	 * the isLoading guard with loadBackupList, so a poll and a list load never run together.
	 */
	private void pollTaskStates(boolean showAnim,final boolean isAutoRefresh,final JSONArray taskIds){
		Logger.log(TAG, "showAnim="+showAnim+", isAutoRefresh="+isAutoRefresh);
		if(isLoading){
			Logger.log(TAG, "has another loading");
			return;
		}
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			if(showAnim){
				showLoading();
			}
			isLoading=true;
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						// The ids go out as one JSON array, for example {"task_id":["a1","b2"]}.
						parmObj.put("task_id", taskIds);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("get_task_state",parmStr);
						Logger.log(TAG, "get backup state data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								JSONObject dataObj=JsonUtils.getJsonObject("data", jsonObj);
								// The response data maps each task id to its state string. Ids
								// missing from data leave their items unchanged.
								for(int i=0;i<taskIds.length();i++){
									final String taskId=taskIds.optString(i);
									if(dataObj.has(taskId)){
										final String state=JsonUtils.getString(taskId, dataObj);
										// This updates TaskInfo objects that the list adapter is
										// showing, on the main thread. The adapter is notified
										// only later, when MSG_STATE_REFRESH is handled.
										handler.post(new Runnable() {
											@Override
											public void run() {
												updateTaskState(taskId,state);
											}
										});
									}
								}
								// Queued after the posted updates on the same handler, so
								// updateTaskState runs for every id before MSG_STATE_REFRESH
								// notifies the adapter.
								handler.sendEmptyMessage(MSG_STATE_REFRESH);
								return;
							}else{
								// The MSG_AUTO_REFRESH handler re-posts itself right after
								// starting this poll. Removing it here therefore ends the polling
								// loop after a server error code.
								handler.removeMessages(MSG_AUTO_REFRESH);
								Message message=handler.obtainMessage();
								message.what=MSG_STATE_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						isLoading=false;
					}
					// For an empty response or an exception, the pending MSG_AUTO_REFRESH is left
					// in place, so polling continues.
					handler.sendEmptyMessage(MSG_STATE_FAIL);
				};
			}.start();
		}else{
			if(!isAutoRefresh){
			    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			}
			handler.sendEmptyMessage(MSG_STATE_FAIL);
		}
	}
	
	/**
	 * Runs on the main thread. It sets the state on every item with a matching id, so duplicates
	 * all change, and it does not notify the adapter.
	 */
	private void updateTaskState(String taskId,String state){
		for(int i=0;i<backupList.size();i++){
			TaskInfo item=backupList.get(i);
			if(taskId.equals(item.taskId)){
				item.state=state;
			}
		}
	}
	
	/**
	 * tid is the device to back up and nfsName the backup name. The wait dialog kept in
	 * loadingDialog is dismissed by MSG_CREATE_OK or MSG_CREATE_FAIL. Offline, only a toast is
	 * shown and no dialog opens.
	 */
	private void createBackup(final String tid,final String nfsName){
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			loadingDialog=DialogUtils.showWaitDialog(this, R.string.please_wait);
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						parmObj.put("tid", tid);
						parmObj.put("nfs_name", nfsName);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("backup_img",parmStr);
						Logger.log(TAG, "add backup data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								// The handler then reloads the list and shows the success dialog.
								handler.sendEmptyMessage(MSG_CREATE_OK);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_CREATE_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_CREATE_FAIL);
				};
			}.start();
		}else{
		    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the backup's taskId to "re_backup_img". Success reloads the list. This path does not
	 * set isLoading, so it can overlap a list load.
	 */
	private void reBackup(final TaskInfo item){
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			loadingDialog=DialogUtils.showWaitDialog(this, R.string.please_wait);
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						parmObj.put("task_id", item.taskId);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("re_backup_img",parmStr);
						Logger.log(TAG, "re_backup_img backup data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								handler.sendEmptyMessage(MSG_RECREATE_OK);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_RECREATE_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_RECREATE_FAIL);
				};
			}.start();
		}else{
		    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends taskId and the new name to "rename_mirror". Success reloads the list, and failure
	 * toasts the server message or a default text.
	 */
	private void renameBackup(final TaskInfo item,final String nfsName){
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			loadingDialog=DialogUtils.showWaitDialog(this, R.string.please_wait);
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						parmObj.put("task_id", item.taskId);
						parmObj.put("nfs_name", nfsName);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("rename_mirror",parmStr);
						Logger.log(TAG, "edit backup data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								handler.sendEmptyMessage(MSG_MODIFY_OK);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_MODIFY_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_MODIFY_FAIL);
				};
			}.start();
		}else{
		    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Code "2049" goes to MSG_DELETE_IN_USE, which shows a blocking dialog instead of a toast and
	 * skips redirectOnLoginCodeAlt.
	 */
	private void deleteBackup(final TaskInfo item){
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			loadingDialog=DialogUtils.showWaitDialog(this, R.string.please_wait);
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						parmObj.put("task_id", item.taskId);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("del_mirror",parmStr);
						Logger.log(TAG, "delete backup data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								// The success message is delivered 10 * 1000 ms = 10 s later. The
								// wait dialog stays up for that time, and then the list is
								// reloaded.
								handler.sendEmptyMessageDelayed(MSG_DELETE_OK,10*1000);
								return;
							}else if("2049".equals(code)){
								handler.sendEmptyMessage(MSG_DELETE_IN_USE);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_DELETE_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_DELETE_FAIL);
				};
			}.start();
		}else{
		    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * item may be pendingBackup when the device came from a selection screen. tid is the device
	 * the backup is restored onto.
	 */
	private void restoreBackup(final TaskInfo item,final String tid){
		if(NetworkUtils.isNetworkAvailable(this.getApplicationContext())){
			loadingDialog=DialogUtils.showWaitDialog(this, R.string.please_wait);
			new Thread(){
				public void run(){
					try{
						JSONObject parmObj=new JSONObject();
						parmObj.put("task_id", item.taskId);
						parmObj.put("tid", tid);
						String parmStr=parmObj.toString();
						Logger.log(TAG, "parmStr="+parmStr);
						
						String resultStr = ServerApi.backupDevice("restore_img",parmStr);
						Logger.log(TAG, "restore backup data:"+resultStr);
						if(!TextUtils.isEmpty(resultStr)){
							JSONObject jsonObj=new JSONObject(resultStr);
							String code=JsonUtils.getString("code", jsonObj);
							if("200".equals(code)){
								handler.sendEmptyMessage(MSG_RESTORE_OK);
								return;
							}else{
								Message message=handler.obtainMessage();
								message.what=MSG_RESTORE_FAIL;
								message.obj=JsonUtils.getString("msg", jsonObj);
								handler.sendMessage(message);
								UserInfo.redirectOnLoginCodeAlt(BackUpDeviceSystemActivity.this, code);
								// Code "2054" also starts the MSG_SCHEDULE_REFRESH loop, which
								// reloads the list at once and then every 30 s.
								if("2054".equals(code)){
									handler.sendEmptyMessage(MSG_SCHEDULE_REFRESH);
								}
								return;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MSG_RESTORE_FAIL);
				};
			}.start();
		}else{
		    Toast.makeText(this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs on the main thread for every code sent by the workers. It returns early once the
	 * activity is finishing, and any exception in a case is caught so it cannot stop later
	 * messages.
	 */
	@Override
	public void handleMessage(Message msg) {
		try{
			if(NetworkUtils.isActivityFinished(this)){
				return;
			}
			Toast toast;
			switch(msg.what){
			case MSG_LOAD_OK:
				hideLoading();
				// The list is shown again, because a failed load hides it.
				listView.setVisibility(View.VISIBLE);
				refreshAdapters();
				// Two refresh loops exist. While any personal backup failed creation, the whole list is
				// reloaded every 30 s. Otherwise only the states of the ids from
				// getCreatingTaskIds are polled every 30 s, and when there are no such ids, no
				// loop runs.
				if(hasCreateFailedTask()){
					// Scheduled only when none is pending, so repeated loads do not push the timer
					// back. For example, a load at 0 s schedules 30 s, and a reload at 10 s keeps
					// the 30 s slot.
					if(!handler.hasMessages(MSG_SCHEDULE_REFRESH)){
						handler.removeMessages(MSG_SCHEDULE_REFRESH);
						handler.sendEmptyMessageDelayed(MSG_SCHEDULE_REFRESH,REFRESH_INTERVAL_MS);
					}
				}else{
					handler.removeMessages(MSG_SCHEDULE_REFRESH);
					JSONArray creatingTaskIds=getCreatingTaskIds();
					if(creatingTaskIds!=null){
						// Any pending poll is replaced, so the next poll is exactly 30 s after
						// this load.
						handler.removeMessages(MSG_AUTO_REFRESH);
						handler.sendEmptyMessageDelayed(MSG_AUTO_REFRESH,REFRESH_INTERVAL_MS);
					}else{
						handler.removeMessages(MSG_AUTO_REFRESH);
					}
				}
				break;
			case MSG_LOAD_FAIL:
				// The failure view also appears when an automatic or scheduled load fails, and its
				// retry listener reloads the list.
				loadAnimView.showFailView();
				listView.setVisibility(View.INVISIBLE);
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			case MSG_CREATE_OK:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				// The reload is started before the success dialog opens, so the list refreshes
				// behind the dialog.
				loadBackupList(true,false);
				showCreateSuccess();
				break;
			case MSG_CREATE_FAIL:
			    DialogUtils.dismissDialog(loadingDialog);
                loadingDialog=null;
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				}else{
					toast=Toast.makeText(this.getApplicationContext(), R.string.create_device_backup_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case MSG_AUTO_REFRESH:
				Logger.log(TAG, "定时刷新镜像列表");
				// Polls without the animation and without the offline toast, then re-posts
				// unconditionally. The loop ends when MSG_STATE_REFRESH finds no creating task,
				// when a load resets the timers, when the poll gets a server error code, or in
				// onDestroy.
				pollTaskStates(false, true, getCreatingTaskIds());
				handler.sendEmptyMessageDelayed(MSG_AUTO_REFRESH,REFRESH_INTERVAL_MS);
				break;
			case MSG_DELETE_OK:
			    DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
	            // Handled 10 s after the server reported success, as scheduled in deleteBackup.
	            Toast.makeText(this.getApplicationContext(), R.string.delete_device_backup_succ, Toast.LENGTH_SHORT).show();
				loadBackupList(true,false);
				break;
			case MSG_DELETE_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				}else{
					toast=Toast.makeText(this.getApplicationContext(), R.string.delete_device_backup_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case MSG_RESTORE_OK:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				// Restoring does not reload the list, unlike create, delete, recreate and rename.
				toast=Toast.makeText(this.getApplicationContext(), R.string.use_device_backup_succ, Toast.LENGTH_SHORT);
				toast.show();
				break;
			case MSG_RESTORE_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
	            if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				}else{
					toast=Toast.makeText(this.getApplicationContext(), R.string.use_device_backup_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case MSG_RECREATE_OK:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				Toast.makeText(this.getApplicationContext(), R.string.recreate_device_backup_succ, Toast.LENGTH_SHORT).show();
				loadBackupList(true,false);
				break;
			case MSG_RECREATE_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				}else{
					toast=Toast.makeText(this.getApplicationContext(), R.string.recreate_device_backup_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case MSG_MODIFY_OK:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				Toast.makeText(this.getApplicationContext(), R.string.modify_succ, Toast.LENGTH_SHORT).show();
				loadBackupList(true,false);
				break;
			case MSG_MODIFY_FAIL:
				DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
				}else{
					toast=Toast.makeText(this.getApplicationContext(), R.string.modify_fail, Toast.LENGTH_SHORT);
				}
				toast.show();
				break;
			case MSG_STATE_REFRESH:
				// Runs after the updateTaskState runnables, so the adapter shows the new states.
				if(personalAdapter!=null){
					personalAdapter.notifyDataSetChanged();
				}
				// Recomputed from the updated states. Once no item is still creating, the polling
				// loop stops.
				if(getCreatingTaskIds()==null){
					Logger.log(TAG, "没有创建中的任务，取消定时刷新");
					handler.removeMessages(MSG_AUTO_REFRESH);
				}
				break;
			case MSG_STATE_FAIL:
				// A failed poll shows only the server message, if there is one. The list and
				// failure view are left unchanged.
				if(msg!=null && msg.obj!=null && msg.obj instanceof String){
					toast=Toast.makeText(this.getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			case MSG_DELETE_IN_USE:
			    DialogUtils.dismissDialog(loadingDialog);
	            loadingDialog=null;
	            // Shown in place of a toast and not closable by an outside touch.
	            Dialog dialog=DialogUtils.showSuccessDialog(this, getString(R.string.delete_device_backup_fail_because_using), null);
	            if(dialog != null){
	                dialog.setCanceledOnTouchOutside(false);
	            }
			    break;
			// This loop also re-posts itself every 30 s. It is stopped only by a MSG_LOAD_OK that
			// finds no create-failed task, or by onDestroy. It reloads without the loading animation.
			case MSG_SCHEDULE_REFRESH:
			    // 需要及时刷新
			    loadBackupList(false,false);
			    // Any pending copy is removed before re-posting, so only one scheduled reload is
			    // ever queued.
			    handler.removeMessages(MSG_SCHEDULE_REFRESH);
			    handler.sendEmptyMessageDelayed(MSG_SCHEDULE_REFRESH,REFRESH_INTERVAL_MS);
			    break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * An OK result must carry a DeviceInfo under "data". Device selection opens the create dialog
	 * with the device name as the default text, and restore selection applies pendingBackup to the
	 * chosen device. Any other result clears pendingBackup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK && data.hasExtra("data")){
			DeviceInfo item=(DeviceInfo) data.getSerializableExtra("data");
			if(item!=null){
				if(requestCode==REQUEST_SELECT_DEVICE){
					showCreateDialog(item.getDeviceId(),item.getDeviceName());
				}else if(requestCode==REQUEST_SELECT_RESTORE){
					showUseDialog(pendingBackup,item.getDeviceId());
				}
			}else{
				Logger.log(TAG, "未选中操作设备");
			}
		}else{
			pendingBackup=null;
		}
	}
	
	/**
	 * defaultText prefills the name field, for example the device name. An empty name keeps the
	 * dialog open with a toast; a non-empty name closes it and starts createBackup for tid.
	 */
	private void showCreateDialog(final String tid,String defaultText){
		final Dialog dlg=DialogUtils.showEditDialog(this,getString(R.string.please_input_backup_name) ,defaultText, new DialogUtils.DialogInputCallback() {
            @Override
            public void onConfirm(View v, AlertDialog dialog,String text) {
                if(TextUtils.isEmpty(text)){
                    Toast.makeText(getApplicationContext(),R.string.please_input_backup_name,Toast.LENGTH_SHORT).show();
                }else{
                	DialogUtils.dismissDialog(dialog);
                	createBackup(tid,text);
                }
            }
            
            @Override
            public void onCancel(View v,AlertDialog dialog) {
            	DialogUtils.dismissDialog(dialog);
            }
        });
		if(dlg != null){
            dlg.setCanceledOnTouchOutside(false);
        }
	}
	
	/**
	 * Shown after MSG_CREATE_OK and not closable by touching outside it.
	 */
	private void showCreateSuccess(){
		Dialog dialog=DialogUtils.showSuccessDialog(this, getString(R.string.create_device_backup_succ), null);
        if(dialog != null){
            dialog.setCanceledOnTouchOutside(false);
        }
	}
	
	/**
	 * Asks for confirmation before restoring backup onto device tid. Confirming closes the dialog
	 * and calls restoreBackup, and an outside touch cannot dismiss it.
	 */
	private void showUseDialog(final TaskInfo backup,final String tid){
		final Dialog dialog=DialogUtils.showUseDialog(this, getString(R.string.use_device_backup), getString(R.string.operate_device_fireware_des), new DialogUtils.DialogCallback() {
			@Override
			public void onConfirm(View v, AlertDialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
				restoreBackup(backup,tid);
			}

			@Override
			public void onCancel(View v, AlertDialog dialog) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		if(dialog!=null){
			dialog.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * Null-checked because the view lookups in initViews run inside a try block and may have left
	 * loadAnimView unset.
	 */
	private void showLoading(){
		if(loadAnimView!=null){
			loadAnimView.setLoadingTransparent(false);
		}
	}
	
	/**
	 * Called only from MSG_LOAD_OK; a failed load switches to the failure view instead.
	 */
	private void hideLoading(){
		if(loadAnimView!=null){
			loadAnimView.hideLoading();
		}
	}
}
