/*
 * Lets the user pick one usable voucher for a package purchase and hands the choice back to the
 * screen that started it. Callers go through the static start helpers, which put a product id, an
 * optional list of terminal ids and a count of newly bought terminals into the intent. onCreate
 * builds the handler, reads those extras, binds the views and starts the load. A background thread
 * sends a signed request, parses the vouchers, enables those the server lists as usable, and posts
 * a code to the main-thread handler, which fills the list or shows the empty or failure view. The
 * back key, back button, "no use" button and a tap on an enabled voucher each finish with
 * RESULT_VOUCHER_SELECTED.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VoucherAdapter2;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.PriceRule;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择代金券界面
 */
public class SelectVoucherActivity extends BaseSwipeBackActivity implements View.OnClickListener {

	private View backButton;
	private TextView titleView;
	private TextView rightButton;
	private View noUseView;
	private TextView usableNumView;
	private ListView listView;
	
	/**
	 * Stays null until the first "200" response and is replaced by a new list on each one. It is
	 * written on the loader thread and read by the handler and the item click listener.
	 */
	private List<PriceRule> vouchers;
	private VoucherAdapter2 adapter;
	private CommonLoadAnimView loadView;
	
	/**
	 * Codes the loader thread posts to the handler; MSG_ERROR may carry the server's message text
	 * in obj.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_EMPTY = 2;
	private static final int MSG_ERROR = 3;
	private Handler handler;
	
	private String packageId = null;
	/**
	 * Counts the vouchers marked enabled. It is reset before each parse and shown by
	 * updateUsableNum.
	 */
	private int usableCount=0;//可用的代金券
	
	private List<String> deviceIds=null;//终端id集
	/**
	 * Sent as term_num only when above zero.
	 */
	private int newBuyNum=0;//新购终端数
	
	private static final String TAG=SelectVoucherActivity.class.getSimpleName();
	
	private static final String EXTRA_DEVICE_PACKAGE_ID="device_package_id";
	private static final String EXTRA_DEVICE_ID_LIST="device_id_list";
	private static final String EXTRA_NEW_BUY_NUM="new_buy_num";
	
	/**
	 * On a cancel the extra is left out, while "no use" puts the key with no voucher, so callers
	 * tell the two apart by this extra rather than by the result code.
	 */
	public static final String EXTRA_SELECT_VOUCHER="select_voucher";
	public static final int RESULT_VOUCHER_SELECTED=100;
	
	/**
	 * 请求用户可用的代金券
	 */
	private void loadVouchers() {
		//需要检测网络是否可用
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
			// Routes the offline case through MSG_ERROR without starting the thread, so the load
			// view shows its failure view and retry button.
			handler.sendEmptyMessage(MSG_ERROR);
			return;
		}
		
		// Every message the handler receives hides this again.
		showLoading();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<>();
					map.put("_ts", String.valueOf(System.currentTimeMillis()));
					map.put("token", AppConstants.getCurrentUserName());
					map.put("pid", packageId);//产品id
					// Ids go as one JSON array string, e.g. ids "a" and "b" give ["a","b"]; the
					// key is left out when the list is null or empty.
					if (deviceIds != null && deviceIds.size() > 0) {
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < deviceIds.size(); i++) {
							jsonArray.put(deviceIds.get(i));
						}
						map.put("term_str", jsonArray.toString());
					}
					if (newBuyNum > 0) {
						map.put("term_num", String.valueOf(newBuyNum));
					}

					// The query string and the _sign value are both built from the same map, so
					// every parameter must be put before this point to be covered by the
					// signature.
					String queryString = NetworkUtils.buildQueryString(map, null);
					StringBuilder sb=new StringBuilder();
					sb.append(AppConstants.getBaseUrl());
					sb.append(AppConstants.GET_MY_GOODS_API);
					sb.append(queryString);
					sb.append("&_sign=");
					sb.append(NetworkUtils.buildSign(map,AppConstants.SIGN_SALT, "#"));
					String url = sb.toString();
					//不记录带token的参数
					Logger.e(TAG, "get voucher url="+AppConstants.getBaseUrl()+AppConstants.GET_MY_GOODS_API);
					String jsonData = NetworkUtils.readStream(NetworkUtils.openStream(url));
					Logger.e(TAG, "get voucher data="+jsonData);
					
					//解析jsonData
					usableCount=0;
					if(!TextUtils.isEmpty(jsonData)){
						JSONObject jsonObject = new JSONObject(jsonData);
						String code = jsonObject.getString("code");
						if("200".equals(code)){
							JSONObject ret = JsonUtils.getJsonObject("ret", jsonObject);
							// Entries that parse to null are dropped, so the list can be shorter
							// than goods_list.
							vouchers = new ArrayList<>();
							JSONArray goodsList = JsonUtils.getJsonArray("goods_list", ret);
							if(goodsList!=null&&goodsList.length()>0){
								for(int i=0;i<goodsList.length();i++){
									JSONObject jsonItem = (JSONObject)goodsList.opt(i);
									PriceRule item = PriceRule.parseWithFlag(TAG, jsonItem, false);
									if(item!=null){
										vouchers.add(item);
									}
								}
							}
        					
							JSONObject use = JsonUtils.getJsonObject("use", ret);
							JSONArray usables = JsonUtils.getJsonArray("usable", use);
							if(usables!=null&&usables.length()>0){
								for(int i=0;i<usables.length();i++){
									JSONObject jsonItem = usables.optJSONObject(i);
									String rid = JsonUtils.getString("rid", jsonItem);
									// Each usable rid enables the first voucher with an equal rid.
									// For example, goods_list rids A, B, C and usable rids C, A
									// leave A and C enabled and usableCount at 2.
									for(int j=0;j<vouchers.size();j++){
										PriceRule pr = vouchers.get(j);
										if(rid.equals(pr.rid)){
											pr.enabled=true;
											usableCount++;
											break;
										}
									}
								}
							}
							
							// Returns so that the MSG_ERROR after the try is not sent as well.
							handler.sendEmptyMessage(MSG_SUCCESS);
							return;
						}else if("5002".equals(code)){
							handler.sendEmptyMessage(MSG_EMPTY);
							return;
						}else{
							//获取数据出错
							String msg=JsonUtils.getString("msg", jsonObject);
							Message message = handler.obtainMessage();
							message.what=MSG_ERROR;
							message.obj=msg;
							handler.sendMessage(message);
							
							UserInfo.redirectOnLoginCodeAlt(SelectVoucherActivity.this,code);
							return;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty body or any exception. No text is attached, so the handler
				// falls back to the load_data_fail toast.
				if(handler!=null){
					handler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * The handler is created on the main thread in onCreate, so its messages run on the UI thread.
	 * It must exist before loadVouchers, because the offline path sends a message at once.
	 */
	private void initHandler() {
		handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				try {
					//判断当前activity是否已经finished
					if(NetworkUtils.isActivityFinished(SelectVoucherActivity.this)){
						return;
					}
					hideLoading();
					
					switch (msg.what) {
					case MSG_SUCCESS:
						// A success with an empty list is re-posted as MSG_EMPTY, so the empty
						// image and the zero count come from one place.
						if(vouchers!=null&&vouchers.size()>0){
							adapter = new VoucherAdapter2(getApplicationContext(), vouchers);
							listView.setAdapter(adapter);
						}else{
							handler.sendEmptyMessage(MSG_EMPTY);
							return;
						}
						updateUsableNum();
						break;
						
					case MSG_EMPTY:
						loadView.showEmptyWithImage(R.drawable.load_voucher_nothing_img);
						updateUsableNum();
						break;
					case MSG_ERROR:
						loadView.showFailView();
						// obj is non-null only for server codes other than 200 and 5002.
						String msgText=(String) msg.obj;
						Toast toast=msgText!=null?
								Toast.makeText(getApplicationContext(), msgText, Toast.LENGTH_SHORT):
								Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
						toast.show();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		};
	}
	
	
	/**
	 * 读取传递过来的数据
	 */
	private void readIntent() {
		try {
			Intent intent = getIntent();
			// Each extra is read only if present. Without the package extra, packageId stays null
			// and is still put as pid.
			if(intent.hasExtra(EXTRA_DEVICE_PACKAGE_ID)){
				packageId=intent.getStringExtra(EXTRA_DEVICE_PACKAGE_ID);
			}
			Logger.e(TAG, "devicePackageId="+packageId);
			
			deviceIds=null;
			if(intent.hasExtra(EXTRA_DEVICE_ID_LIST)){
				// The launch helpers always put an ArrayList<String> here.
				deviceIds=(List<String>)intent.getSerializableExtra(EXTRA_DEVICE_ID_LIST);
			}
			
			newBuyNum=0;
			if(intent.hasExtra(EXTRA_NEW_BUY_NUM)){
				newBuyNum=intent.getIntExtra(EXTRA_NEW_BUY_NUM, 0);
			}
			Logger.e(TAG, "deviceIdList size="+(deviceIds!=null?deviceIds.size():0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Must run before loadVouchers, so that loadView exists when showLoading runs.
	 */
	private void initViews() {
		try {
			titleView=(TextView)findViewById(R.id.head_title);
			backButton=findViewById(R.id.head_back);
			rightButton=(TextView)findViewById(R.id.head_button);
			noUseView=findViewById(R.id.noUse);
			usableNumView=(TextView)findViewById(R.id.usableNum);
			listView=(ListView)findViewById(R.id.listview);
			loadView=(CommonLoadAnimView)findViewById(R.id.common_loadview);
			
			//重新加载
			loadView.setRetryListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadVouchers();
				}
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// List rows exist only after an adapter is set, and an adapter is set only
						// when vouchers is non-empty, so vouchers is non-null whenever a tap
						// arrives here.
						if(position<vouchers.size()){
							PriceRule pr = vouchers.get(position);
							
							// Disabled vouchers are listed but ignore taps.
							if(pr.enabled){//可用的
								finishWithResult(pr,false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			titleView.setText(R.string.my_voucher);
			rightButton.setVisibility(View.INVISIBLE);
			backButton.setOnClickListener(this);
			// "No use" finishes without a voucher but is not treated as a cancel.
			noUseView.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void finishWithResult(PriceRule pr,boolean canceled) {
		//判断当前activity是否已经finished
		if(NetworkUtils.isActivityFinished(this)){
			return;
		}
		Intent intent=new Intent();
		if(!canceled){
			intent.putExtra(EXTRA_SELECT_VOUCHER, pr);//选中代金券
		}
		setResult(RESULT_VOUCHER_SELECTED, intent);
		finish();
	}
	
	
	
	/**
	 * 按终端id列表启动
	 * @param activity
	 * @param pi
	 * @param deviceIdList
	 * @param requestCode
	 * @param newBuyNum
	 */
	public static void startWithDeviceIds(Activity activity,ProductInfo pi,ArrayList<String> deviceIdList,int requestCode,int newBuyNum) {
		launchForResult(activity, pi , deviceIdList, requestCode,newBuyNum);
	}
	
	
	// startWithDeviceIds under the names the pay screens call it by
	public static void start(Activity activity,ProductInfo pi,ArrayList<String> deviceIdList,int requestCode,int newBuyNum) {
		startWithDeviceIds(activity, pi, deviceIdList, requestCode, newBuyNum);
	}
	
	public static void start18(Activity activity,ProductInfo pi,ArrayList<String> deviceIdList,int requestCode,int newBuyNum) {
		startWithDeviceIds(activity, pi, deviceIdList, requestCode, newBuyNum);
	}
	
	public static void startForResult(Activity activity,ProductInfo pi,ArrayList<String> deviceIdList,int requestCode,int newBuyNum) {
		startWithDeviceIds(activity, pi, deviceIdList, requestCode, newBuyNum);
	}
	
	// startWithDevices under the name OneKeyPaySelectDevicePackageActivity calls it by
	public static void start(Activity activity, ProductInfo pi, List<DeviceInfo> deviceInfos,int requestCode) {
		startWithDevices(activity, pi, deviceInfos, requestCode);
	}
	
	/**
	 * 按终端列表启动
	 * @param activity
	 * @param pi
	 * @param deviceInfos
	 * @param requestCode
	 */
	public static void startWithDevices(Activity activity, ProductInfo pi, List<DeviceInfo> deviceInfos,int requestCode) {
		// Turns devices into ids. A null or empty list sends no id extra, and newBuyNum is fixed
		// at 0, so term_num is left out of the request.
		ArrayList<String> deviceIds=null;
		if(deviceInfos!=null&&deviceInfos.size()>0){
			deviceIds=new ArrayList<>();
			for(int i=0;i<deviceInfos.size();i++){
				DeviceInfo info=deviceInfos.get(i);
				deviceIds.add(info.getDeviceId());
			}
		}
		launchForResult(activity, pi , deviceIds,requestCode,0);
	}
	
	/**
	 * 直接启动
	 * @param activity
	 * @param pi
	 * @param deviceIds
	 */
	private static void launchForResult(Activity activity,ProductInfo pi,ArrayList<String> deviceIds,int requestCode,int newBuyNum) {
		try {
			Intent intent=new Intent(activity, SelectVoucherActivity.class);
			if(pi!=null){
				intent.putExtra(EXTRA_DEVICE_PACKAGE_ID, pi.id);
			}
			if(deviceIds!=null){
				intent.putExtra(EXTRA_DEVICE_ID_LIST, deviceIds);
			}
			// Always put, as 0 when no new terminals are bought, and read back by readIntent.
			intent.putExtra(EXTRA_NEW_BUY_NUM, newBuyNum);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showLoading(){
		if(loadView!=null){
			loadView.showLoading();
		}		
	}
	
	
	private void hideLoading(){
		if(loadView!=null){
			loadView.hideLoading();
		}
	}
	
	/**
	 * Fills the resource's placeholder with the count as text and renders the result as HTML, so
	 * the string resource may carry markup. For example, a usableCount of 3 is substituted as "3".
	 */
	private void updateUsableNum(){
		if(usableNumView!=null){
			String text=getString(R.string.usable_voucher_num);
			text=String.format(text, String.valueOf(usableCount));
			usableNumView.setText(Html.fromHtml(text));
		}
	}
	
	/**拦截按返回键事件*/
	@Override
	public void onBackPressed() {
		// The back key ends as a cancel, just like the header back button.
		finishWithResult(null, true);
	}
	
	@Override
	public void onClick(View v) {
		try {
			int id=v.getId();
			switch (id) {
			case R.id.head_back:
				finishWithResult(null, true);
				break;
			case R.id.noUse:
				finishWithResult(null, false);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_my_voucher);
		
		// The handler comes first, then the intent data the request needs, then the views the
		// loader animates, and the load runs last.
		initHandler();
		
		readIntent();
		
		initViews();
		
		//请求所有代金券
		loadVouchers();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports pause and resume to Umeng analytics.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
