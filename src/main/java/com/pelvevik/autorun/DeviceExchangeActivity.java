/*
 * Lets the signed-in user redeem device exchange codes that are typed one per line into a text
 * box. A tap on the activate button splits the trimmed text. A single line goes to exchangeCode as
 * a signed GET; several lines are trimmed, packed into a JSON array and posted by exchangeCodes.
 * Both requests run in the background and report back through ExchangeHandler, which forwards each
 * message to handleMessage while the activity is still reachable. Each request shows the shared
 * progressDialog, and every handled result, as well as onDestroy, dismisses it; success sets
 * RESULT_FIRST_USER and closes the screen.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceExchangeActivity extends BaseSwipeBackActivity implements
		View.OnClickListener {
	/**
	 * Request code passed by startForResult, so the caller's onActivityResult can tell this
	 * screen's result apart.
	 */
	public static final int REQUEST_CODE_EXCHANGE = 0x1;
	private final String TAG = DeviceExchangeActivity.class.getSimpleName();

	private View backButton;
	private TextView titleView;
	private EditText codeEditText;
	private TextView countView;
	private TextView activateButton;

	private static final int MSG_FAILURE = 0x2;
	private AlertDialog progressDialog = null;
	/**
	 * Built during construction on the main thread, so a no-argument Handler delivers background
	 * results on the main looper, where touching views is allowed.
	 */
	private final ExchangeHandler handler = new ExchangeHandler(this);
	
	/**
	 * Its message carries the text listing the codes the batch endpoint rejected, shown in
	 * showFailDialog.
	 */
	public static final int MSG_ERROR_DIALOG = 0x3;
	
	/**
	 * The custom layout is set on the window after show(), so it replaces the default alert
	 * content. The message is made selectable so the listed codes can be copied, and tapping
	 * outside does not close the dialog.
	 */
	private void showFailDialog(String info) {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			View dialogView = LayoutInflater.from(
					DeviceExchangeActivity.this.getApplicationContext())
					.inflate(R.layout.dlg_device_exchange_fail, null);
			TextView tvTitlte = (TextView) dialogView
					.findViewById(R.id.titleView);
			TextView tvMsg = (TextView) dialogView
					.findViewById(R.id.messageView);
			dialogView.findViewById(R.id.button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			tvTitlte.setText(R.string.batch_exchange_fail);
			tvMsg.setText(info);
			tvMsg.setTextIsSelectable(true);
			dialog.show();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setContentView(dialogView);
			dialog.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts this screen for a result; a successful redemption comes back as RESULT_FIRST_USER
	 * with REQUEST_CODE_EXCHANGE.
	 */
	private static void startForResult(final Activity context) {
		try {
			Intent intent = new Intent(context, DeviceExchangeActivity.class);
			context.startActivityForResult(intent,
					DeviceExchangeActivity.REQUEST_CODE_EXCHANGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain start with no result delivered to the caller.
	 */
	public static void start(final Activity context) {
		try {
			Intent intent = new Intent(context, DeviceExchangeActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleMessage(Message msg) {
		try {
			// Results can arrive after the user has left; returning here stops toasts, dialogs and
			// finish() on a finished activity.
			if (NetworkUtils.isActivityFinished(DeviceExchangeActivity.this)) {
				return;
			}
			switch (msg.what) {
			// The literal 1 is the success code that both request methods send.
			case 1:
				DialogUtils.dismissDialog(progressDialog);
				Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(),
						R.string.exchange_succ, Toast.LENGTH_SHORT).show();
				codeEditText.setText("");
				setResult(RESULT_FIRST_USER);
				finish();
				break;
			case MSG_FAILURE:
				// Shows the server's msg text when it is non-empty, otherwise the generic failure
				// string; an empty message from sendEmptyMessage lands in the else branch.
				if (msg.obj != null) {
					String error = (String) msg.obj;
					if (TextUtils.isEmpty(error)) {
						Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(),
								R.string.exchange_fail, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(), error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(),
							R.string.exchange_fail, Toast.LENGTH_SHORT).show();
				}
				DialogUtils.dismissDialog(progressDialog);
				break;
			case MSG_ERROR_DIALOG:
				DialogUtils.dismissDialog(progressDialog);
				// Only exchangeCodes sends this case, and it always sets obj to the list text.
				showFailDialog(msg.obj.toString());
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing but toast when offline. Otherwise it signs the query with computeSign over the
	 * same map that builds the query string, using SIGN_SALT and "#". A null response or any
	 * exception reaches the final generic MSG_FAILURE.
	 */
	private void exchangeCode(final String code) {
		if (!NetworkUtils.isNetworkAvailable(DeviceExchangeActivity.this.getApplicationContext())) {
			Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceExchangeActivity.this,
				R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", AppConstants.getCurrentUserName());
					map.put("uid", AppConstants.getCurrentUserAccount());
					map.put("code", code);
					// The timestamp is part of the signed map, so each request carries its own
					// signature.
					map.put("_ts", String.valueOf(System.currentTimeMillis()));

					String exchangeUrl = AppConstants.getBaseUrl()
							+ AppConstants.EXCHANGE_EQUIPMENT_API
							+ NetworkUtils.buildQueryString(map, null) + "&_sign="
							+ NetworkUtils.computeSign(map, AppConstants.SIGN_SALT, "#");
					// the full URL carries the token, so only the endpoint is logged
					Logger.e(TAG, "exchange url=" + AppConstants.getBaseUrl()
							+ AppConstants.EXCHANGE_EQUIPMENT_API);
					String exchangeData = NetworkUtils.readResponse(NetworkUtils.httpGet(exchangeUrl));
					Logger.e(TAG, "exchange data=" + exchangeData);
					if (exchangeData != null) {
						JSONObject json = new JSONObject(exchangeData);
						// This local code shadows the method parameter, so from here it holds the
						// response status, not the typed code.
						String code = JsonUtils.getString("code", json);
						if ("200".equals(code)) {
							// If data is absent, getString throws and the catch turns a 200 reply
							// into the generic failure.
							String data = json.getString("data");
							Logger.e(TAG, "exchange deviceId=" + data);
							Message msg = handler.obtainMessage();
							msg.what = 1;
							handler.sendMessage(msg);
							return;
						} else {
							String msg = json.getString("msg");
							Message message = handler.obtainMessage();
							message.what = MSG_FAILURE;
							message.obj = msg;
							handler.sendMessage(message);
							// Runs after the failure toast is queued and receives the server
							// status code.
							UserInfo.redirectOnLoginCodeAlt(
									DeviceExchangeActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_FAILURE);
			}
		});
	}

	/**
	 * codes is a JSON array string such as ["A","B"]. It is posted as the codelist field, with no
	 * _sign added, to the batch endpoint. Error handling otherwise matches exchangeCode.
	 */
	private void exchangeCodes(final String codes) {
		if (!NetworkUtils.isNetworkAvailable(DeviceExchangeActivity.this.getApplicationContext())) {
			Toast.makeText(DeviceExchangeActivity.this.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		progressDialog = DialogUtils.showProgressDialog(DeviceExchangeActivity.this,
				R.string.please_wait);
		HttpHelper.runInBackground(new Runnable() {
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("token", AppConstants.getCurrentUserName());
					map.put("uid", AppConstants.getCurrentUserAccount());
					map.put("codelist", codes);
					map.put("_ts", String.valueOf(System.currentTimeMillis()));

					String exchangeUrl = AppConstants.getBaseUrl()
							+ AppConstants.EXCHANGE_EQUIPMENT_BATCH_API;
					String exchangeData = HttpHelper.httpPost(exchangeUrl, map);

					Logger.e(TAG, "exchange data=" + exchangeData);
					if (exchangeData != null) {
						JSONObject json = new JSONObject(exchangeData);
						String code = JsonUtils.getString("code", json);
						if ("200".equals(code)) {
							boolean isFail = false;
							StringBuilder data = new StringBuilder();

							// A data value that is not a JSON object is caught here and leaves
							// isFail false, so the batch is then reported as a success.
							try {
								String dataStr = json.getString("data");
								// "[]" or an empty value means nothing is listed, which is treated
								// as full success.
								if (!"[]".equals(dataStr)
										&& !TextUtils.isEmpty(dataStr)) {
									JSONObject result = new JSONObject(dataStr);
									Logger.e(TAG,
											"exchange data="
													+ dataStr.toString());
									Logger.e(
											TAG,
											"exchange data="
													+ result.names().length());
									Logger.e(TAG,
											"exchange data="
													+ result.names().toString());
									JSONArray names = result.names();
									// the names of the returned object are the codes that failed
									isFail = names.length() > 0;
									// Appends two codes per line, with a newline after each odd
									// index; names a, b, c give "a   b   \nc   ".
									for (int i = 0; i < names.length(); i++) {
										data.append(names.getString(i));
										data.append("   ");
										if (i > 0 && 1 == i % 2) {
											data.append("\n");
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							Message msg = handler.obtainMessage();
							if (isFail) {
								msg.what = MSG_ERROR_DIALOG;
								msg.obj = data.toString();
							} else {
								msg.what = 1;
							}
							handler.sendMessage(msg);
							return;
						} else {
							String msg = json.getString("msg");
							Message message = handler.obtainMessage();
							message.what = MSG_FAILURE;
							message.obj = msg;
							handler.sendMessage(message);
							UserInfo.redirectOnLoginCodeAlt(
									DeviceExchangeActivity.this, code);
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_FAILURE);
			}
		});
	}

	/**
	 * Also keeps countView in step with the number of lines in the text box.
	 */
	private void initViews() {
		try {
			titleView = (TextView) findViewById(R.id.head_title);
			backButton = findViewById(R.id.head_back);

			codeEditText = (EditText) findViewById(R.id.codeEditText);
			countView = (TextView) findViewById(R.id.numView);
			countView.setText(getString(R.string.tiao1, 0));
			activateButton = (TextView) findViewById(R.id.jihuo);

			codeEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					try {
						String tmp = editable.toString().trim();
						if (TextUtils.isEmpty(tmp)) {
							countView.setText(getString(R.string.tiao1, 0));
						} else {
							// Counts raw lines after trimming the ends, so blank middle lines
							// count too: "A\n\nB" shows 3, while onClick would send only A and B.
							String[] array = tmp.split("\n");
							if (array.length > 0) {
								Logger.e(TAG, "code num=" + array.length);
								countView.setText(getString(R.string.tiao1,
										array.length));
							} else {
								countView.setText(getString(R.string.tiao1, 0));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						countView.setText(getString(R.string.tiao1, 0));
					}
				}
			});

			titleView.setText(R.string.exchange_title);
			backButton.setOnClickListener(this);
			activateButton.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			int id = view.getId();
			if (id == R.id.head_back) {
				finish();
			} else if (id == R.id.jihuo) {
				// Trims only the ends of the whole text; each line is trimmed separately below.
				String codes = codeEditText.getText().toString().trim();
				if (TextUtils.isEmpty(codes)) {
					Toast.makeText(this.getApplicationContext(),
							R.string.please_input_jihuo_code,
							Toast.LENGTH_SHORT).show();
				} else {
					String[] codeArr = codes.split("\n");
					// Any text with more than one line takes the batch path, even if only one line
					// is non-blank after trimming.
					if (codeArr.length > 1) {
						Logger.e(TAG, "code num=" + codeArr.length);
						JSONArray jsonArr = new JSONArray();
						for (String str : codeArr) {
							Logger.e(TAG, str.length() + "");
							str = str.trim();
							if (!TextUtils.isEmpty(str)) {
								Logger.e(TAG, "put code=" + str);
								jsonArr.put(str);
							}
						}
						Logger.e(TAG, "array len=" + jsonArr.length());
						// Blank lines were skipped, so the array holds only non-empty trimmed
						// codes.
						exchangeCodes(jsonArr.toString());
					} else {
						exchangeCode(codes);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_exchange);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a progress dialog that is still showing when the screen is destroyed before a
		// result arrives.
		DialogUtils.dismissDialog(progressDialog);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session pause, paired with the onResume call below.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Static and holding only a weak reference, so queued results do not keep a destroyed activity
	 * alive; messages that arrive after collection are dropped.
	 */
	private static class ExchangeHandler extends Handler {
		private final WeakReference<DeviceExchangeActivity> activityRef;

		public ExchangeHandler(DeviceExchangeActivity a) {
			super();
			this.activityRef = new WeakReference<DeviceExchangeActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceExchangeActivity a = activityRef.get();
			if (a != null) {
				a.handleMessage(msg);
			}
		}
	}

}
