/*
 * Shows the detail of one order and lets the user pay for it or cancel it while it is still
 * waiting for payment. Network calls run on short-lived background threads, and each thread
 * reports back by sending a message code to a Handler that runs on the main thread. That Handler
 * updates the views, or it starts a fresh detail load after a payment succeeds or a cancel
 * succeeds. The order state is fetched by loadOrderDetail() and stored in the shared order field.
 * fillViews(), the countdown timer, updateButtons() and the click handlers all read that field, so
 * none of them does anything useful until the first load has succeeded.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.eventinfo.bean.EventNode;
import com.velmetia.eventinfo.bean.EventTag;
import com.pelvevik.autorun.adapter.OrderAdapter;
import com.pelvevik.autorun.adapter.OrderDetailAdapter;
import com.pelvevik.autorun.bean.OrderBean;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.fragment.MyCenterFragment;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单详情
 */
public class MyOrderDetailInfoActivity extends BaseSwipeBackActivity implements View.OnClickListener
{
    private static final String TAG = MyOrderDetailInfoActivity.class.getSimpleName();
    /**
     * Intent extra keys written by start() and read back by readIntent(); both sides must use
     * these same constants.
     */
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_CLICK_POSITION = "click_position";
    /**
     * Server id of the order. It is the only order data passed in the intent; everything else is
     * fetched again from the server.
     */
    private String orderId;
    /**
     * Position of the tapped row in the calling list. It is used only to build the "order number
     * N" label; if the extra is missing it stays 0.
     */
    private int clickPosition;
    private TextView headTitleView;
    private View headBackView;
    private TextView headButtonView;

    private View contactView;
    private TextView orderIndexView, countDownView, orderNumberView, orderDateView;
    private ListView listView;
    private TextView totalPriceView, realPriceView, voucherMinusView;
    private TextView stateView;
    private View cancelPayView;
    private TextView payView;
    private CommonLoadAnimView loadAnimView;
    /**
     * Message codes for the Handler. They are kept distinct so that load, pay and cancel results
     * can share one switch.
     */
    private final int MSG_LOAD_SUCCESS = 1, MSG_LOAD_FAIL = 2;
    private final int MSG_PAY_STARTED = 101, MSG_PAY_CHECK_FAILED = 102, MSG_PAY_SUCCEEDED = 103;
    private final int MSG_CANCEL_SUCCEEDED = 104, MSG_CANCEL_FAILED = 105;
    /**
     * Keeps loadOrderDetail() from starting a second request while one is running. It is set on
     * the main thread and cleared in the worker's finally block, so it is declared volatile.
     */
    private volatile boolean loading = false;
    /**
     * Replaced by each successful load. A failed load also writes it, to null, when
     * OrderBean.parse returns null.
     */
    private OrderBean order = null;//订单详情
    private OrderDetailAdapter adapter = null;
    /**
     * At most one timer is alive; startCountDown() cancels the previous one before it creates
     * another.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Progress dialog shown during a pay or cancel request. Every result message for those
     * requests dismisses it and clears it to null.
     */
    private AlertDialog progressDialog = null;
    private boolean paid = false;//是否已支付
    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread where
     * views may be touched.
     */
    private Handler handler;

    /**
     * Must run before any request is started, because all the worker threads post through this
     * handler. onCreate calls it first for that reason.
     */
    private void initHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    // Drops results that arrive after the screen has finished, so no view or toast
                    // is touched on a dead activity.
                    if (NetworkUtils.isActivityFinished(MyOrderDetailInfoActivity.this))
                    {
                        return;
                    }
                    // Stops the loading animation for every message kind, including pay and cancel
                    // results, before the specific case runs.
                    hideLoading();
                    Toast toast = null;
                    switch (msg.what)
                    {
                        case MSG_LOAD_SUCCESS:
                        {
                            hideLoading();
                            fillViews();
                        }
                        break;
                        case MSG_LOAD_FAIL:
                        {
                            // A null obj means the request failed without a server message, so the
                            // generic load-failure string is shown instead.
                            if (msg.obj == null)
                            {
                                toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                            } else
                            {
                                String msgStr = (String) msg.obj;
                                toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                            }
                            toast.show();
                            // Switches the load view to its failure state, where the reload
                            // listener set in initViews() can retry the request.
                            loadAnimView.showFail();
                        }
                        break;
                        // Sent right after the payment SDK call has been made. It only removes the
                        // progress dialog; the payment outcome arrives later through
                        // MSG_PAY_SUCCEEDED.
                        case MSG_PAY_STARTED:
                        {
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        break;
                        // Both a null obj and an empty server message fall back to the generic
                        // request-failure text. For example, a response without "msg" still shows
                        // a toast.
                        case MSG_PAY_CHECK_FAILED:
                        {
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (msg.obj == null)
                            {
                                toast = Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                            } else
                            {
                                String msgStr = (String) msg.obj;
                                if (TextUtils.isEmpty(msgStr))
                                {
                                    toast = Toast.makeText(getApplicationContext(), R.string.request_fail, Toast.LENGTH_SHORT);
                                } else
                                {
                                    toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                                }
                            }
                            toast.show();
                        }
                        break;
                        // Posts an EventTag on the default EventBus so that other subscribers
                        // learn about the payment, then reloads so the buttons show the paid
                        // state.
                        case MSG_PAY_SUCCEEDED:
                        {
                            AppConstants.isDownloadRunning = true;
                            paid = true;
                            EventBus.getDefault().post(new EventTag());
                            loadOrderDetail();
                        }
                        break;
                        // Posts an EventNode on the default EventBus after a cancel, then reloads
                        // the detail so the state label reflects the cancellation.
                        case MSG_CANCEL_SUCCEEDED:
                        {
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            EventBus.getDefault().post(new EventNode());
                            loadOrderDetail();
                        }
                        break;
                        // Uses the same fallback as the pay-check case, but with the
                        // cancel-failure string.
                        case MSG_CANCEL_FAILED:
                        {
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (msg.obj == null)
                            {
                                toast = Toast.makeText(getApplicationContext(), R.string.cancel_order_fail, Toast.LENGTH_SHORT);
                            } else
                            {
                                String msgStr = (String) msg.obj;
                                if (TextUtils.isEmpty(msgStr))
                                {
                                    toast = Toast.makeText(getApplicationContext(), R.string.cancel_order_fail, Toast.LENGTH_SHORT);
                                } else
                                {
                                    toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
                                }
                            }
                            toast.show();
                        }
                        break;
                        default:
                            break;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Each extra is read only if it is present. A missing order id leaves orderId null, and the
     * detail request is then sent with that null id.
     */
    private void readIntent()
    {
        try
        {
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_ORDER_ID))
            {
                orderId = intent.getStringExtra(EXTRA_ORDER_ID);
            }
            Logger.e(TAG, "orderId=" + orderId);
            if (intent.hasExtra(EXTRA_CLICK_POSITION))
            {
                clickPosition = intent.getIntExtra(EXTRA_CLICK_POSITION, 0);
            }
            Logger.e(TAG, "clickPosition=" + clickPosition);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the shared title bar. The right-hand button is made invisible, not gone, so the
     * title keeps its position.
     */
    private void initHeader()
    {
        try
        {
            headTitleView = (TextView) findViewById(R.id.head_title);
            headBackView = findViewById(R.id.head_back);
            headButtonView = (TextView) findViewById(R.id.head_button);

            headTitleView.setText(R.string.order_detail);
            headButtonView.setVisibility(View.INVISIBLE);

            headBackView.setOnClickListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view that fillViews() and updateButtons() write to, and wires the click
     * targets to onClick. It must run before loadOrderDetail(), whose result handler uses these
     * fields.
     */
    private void initViews()
    {
        try
        {
            initHeader();
            contactView = findViewById(R.id.contact);
            orderIndexView = (TextView) findViewById(R.id.idView);
            countDownView = (TextView) findViewById(R.id.countDownView);
            orderNumberView = (TextView) findViewById(R.id.orderId);
            orderDateView = (TextView) findViewById(R.id.orderDate);
            listView = (ListView) findViewById(R.id.listView);
            totalPriceView = (TextView) findViewById(R.id.totalPrice);
            realPriceView = (TextView) findViewById(R.id.realPrice);
            voucherMinusView = (TextView) findViewById(R.id.minusView);
            stateView = (TextView) findViewById(R.id.state);
            cancelPayView = findViewById(R.id.cancelPay);
            payView = (TextView) findViewById(R.id.pay);

            loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // The retry tap from the failure state simply repeats the detail load; the loading
            // flag stops duplicate requests.
            loadAnimView.setReloadListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadOrderDetail();
                }
            });
            contactView.setOnClickListener(this);
            cancelPayView.setOnClickListener(this);
            payView.setOnClickListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when either argument is null. Only the order id and the list position are put
     * into the intent.
     */
    public static void start(Activity context, OrderBean order, int position)
    {
        if (context == null || order == null)
        {
            return;
        }
        Intent intent = new Intent(context, MyOrderDetailInfoActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, order.orderId);
        intent.putExtra(EXTRA_CLICK_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // The order matters: the handler must exist before the load thread posts to it, the intent
        // must be read before orderId is used, and the views must exist before results fill them.
        initHandler();
        readIntent();
        initViews();
        loadOrderDetail();
    }

    /**
     * Cancels any earlier timer first, so reloads do not stack several timers on the same view.
     */
    private void startCountDown(OrderBean order)
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        long countDownDistance = order.getLeftTime();
        // The countdown is shown only when time is left and the order is still awaiting payment;
        // otherwise the view is hidden but keeps its space.
        if (countDownDistance > 0 && order.isWaitingPay())
        {
            countDownView.setVisibility(View.VISIBLE);
            // Ticks once per second for the remaining milliseconds. For example, a left time of
            // 90000 shows about 90 updates through OrderAdapter.formatCountDown before it
            // finishes.
            countDownTimer = new CountDownTimer(countDownDistance, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    countDownView.setText(OrderAdapter.formatCountDown(millisUntilFinished));
                }

                @Override
                public void onFinish()
                {
                    countDownView.setVisibility(View.INVISIBLE);
                    updateButtons(MyOrderDetailInfoActivity.this.order);
                    loadOrderDetail();
                }
            };
            countDownTimer.start();
        } else
        {
            countDownView.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoading()
    {
        if (loadAnimView != null)
        {
            loadAnimView.startLoading();
        }
    }

    private void hideLoading()
    {
        if (loadAnimView != null)
        {
            loadAnimView.stopLoading();
        }
    }

    /**
     * Builds a signed GET request on a new thread, parses the response into the order field, and
     * reports MSG_LOAD_SUCCESS or MSG_LOAD_FAIL to the handler.
     */
    private void loadOrderDetail()
    {
        // A second call while a request is in flight is ignored, not queued.
        if (loading)
        {
            Logger.e(TAG, "has a running Thread loading");
            return;
        }
        loading = true;
        showLoading();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Map<String, String> queryMap = new HashMap<String, String>();
                    queryMap.put("token", AppConstants.getToken());
                    queryMap.put("id", orderId);
                    // The current time is added to the signed parameters, so each request URL
                    // differs even for the same order.
                    queryMap.put("_ts", String.valueOf(System.currentTimeMillis()));
                    String paramStr = NetworkUtils.buildQueryString(queryMap, null);
                    // The signature is computed over the same map that produced the query string,
                    // using AppConstants.SIGN_KEY and "#" as the separator. It is then appended as
                    // the last parameter.
                    String urlStr = AppConstants.getServerHost() + AppConstants.ORDER_DETAIL_URL + paramStr + "&_sign=" + NetworkUtils.buildSign(queryMap, AppConstants.SIGN_KEY, "#");
                    Logger.e(TAG, "get order detail url=" + urlStr);
                    String dataStr = NetworkUtils.readResponse(NetworkUtils.prepareRequest(urlStr));
                    Logger.e(TAG, "get order detail data=" + dataStr);
                    if (dataStr != null)
                    {
                        JSONObject json = new JSONObject(dataStr);
                        final String code = json.getString("code");
                        // Any code other than "200" reports a load failure with no message and
                        // hands the code to UserInfo.handleResultCode.
                        if ("200".equals(code))
                        {
                            JSONObject dataJson = JsonUtils.getJsonObject("data", json);
                            order = OrderBean.parse(TAG, dataJson, true);
                            // A "200" response that does not parse into an order does not return
                            // here; it falls through to the failure message at the end.
                            if (order != null)
                            {
                                handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                                return;
                            }
                        } else
                        {
                            handler.sendEmptyMessage(MSG_LOAD_FAIL);
                            UserInfo.handleResultCode(MyOrderDetailInfoActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    // Clears the flag on every path, including the early returns, so that a later
                    // retry or reload can run.
                    loading = false;
                }
                // Reached when the response is null, the parse gave no order, or an exception was
                // thrown; all three show the generic load failure.
                handler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        }).start();
    }

    /**
     * Copies the loaded order into the views, rebuilds the item list adapter, then restarts the
     * countdown and sets the button state. It runs on the main thread from MSG_LOAD_SUCCESS.
     */
    private void fillViews()
    {
        try
        {
            // two-digit index, counted from 1
            String indexStr = clickPosition < 9 ? ("0" + (clickPosition + 1)) : String.valueOf(clickPosition + 1);
            // For example, clickPosition 0 gives "01" and clickPosition 11 gives "12"; the result
            // is inserted into the order_index format string.
            String desStr = String.format(getString(R.string.order_index), indexStr);
            orderIndexView.setText(desStr);
            orderNumberView.setText(order.orderId);
            orderDateView.setText(order.orderDate);
            adapter = new OrderDetailAdapter(getApplicationContext(), order);
            listView.setAdapter(adapter);
            totalPriceView.setText("￥" + order.totalPrice);
            realPriceView.setText("￥" + order.realPrice);
            // A voucher price of "0" or an empty value clears the discount line; any other value
            // is formatted into voucher_minus_des.
            if ("0".equals(order.voucherPrice) || TextUtils.isEmpty(order.voucherPrice))
            {
                voucherMinusView.setText("");
            } else
            {
                voucherMinusView.setText(String.format(getString(R.string.voucher_minus_des), order.voucherPrice));
            }
            startCountDown(order);
            updateButtons(order);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps the order to one of three states: paid (pay disabled, cancel hidden), payable (pay
     * enabled, cancel shown), or neither (shown as timed out, both actions off).
     */
    private void updateButtons(OrderBean order)
    {
        if(order == null)
        {
            return;
        }
        try
        {
            if (order.isPaySuccess())
            {
                stateView.setText(R.string.order_state_succ);
                payView.setText(R.string.order_pay_succ);
                payView.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
                payView.setEnabled(false);
                cancelPayView.setVisibility(View.GONE);
            } else
            {
                // Payable needs both checks to pass; an order that is waiting but can no longer be
                // paid falls into the timed-out branch.
                if (order.isWaitingPay() && order.canPay())
                {
                    stateView.setText(R.string.order_state_paying);
                    payView.setText(R.string.order_continue_pay);
                    payView.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_enable);
                    payView.setEnabled(true);
                    cancelPayView.setVisibility(View.VISIBLE);
                } else
                {
                    stateView.setText(R.string.order_state_fail);
                    payView.setText(R.string.order_pay_time_out);
                    payView.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
                    payView.setEnabled(false);
                    cancelPayView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The cancel and pay taps repeat the same check that updateButtons uses, so a stale button
     * cannot act on an order that has changed state since it was drawn.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.contact:
                    // Opens the contact channel through MyCenterFragment's helper.
                    MyCenterFragment.openQqService(MyOrderDetailInfoActivity.this);
                    break;

                case R.id.cancelPay:
                    if (order != null && order.isWaitingPay() && order.canPay())
                    {
                        cancelOrder(order);
                    }
                    break;

                case R.id.pay:
                    if (order != null && order.isWaitingPay() && order.canPay())
                    {
                        payOrder(order);
                    }
                    break;

                case R.id.head_back:
                    finish();
                    break;
                default:
                    break;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks the network first and returns with a toast when offline. Otherwise it shows the
     * progress dialog, and a worker thread reports MSG_CANCEL_SUCCEEDED or MSG_CANCEL_FAILED.
     */
    private void cancelOrder(final OrderBean order)
    {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The order is captured as a final parameter, so the thread keeps using the
                    // same order even if a reload replaces the field meanwhile.
                    String dataStr = ServerApi.cancelOrder(order.orderId);
                    Logger.e(TAG, "cancel order data=" + dataStr);
                    if (dataStr != null)
                    {
                        JSONObject json = new JSONObject(dataStr);
                        String succ = json.getString("code");
                        if ("200".equals(succ))
                        {
                            handler.sendEmptyMessage(MSG_CANCEL_SUCCEEDED);
                        } else
                        {
                            // On a non-200 code, the server's "msg" text is attached so the
                            // handler can show it; an empty message is replaced there by the
                            // default text.
                            Message message = handler.obtainMessage();
                            message.what = MSG_CANCEL_FAILED;
                            String msg = JsonUtils.getString("msg", json);
                            message.obj = msg;
                            handler.sendMessage(message);
                            UserInfo.handleResultCode(MyOrderDetailInfoActivity.this, succ);
                        }
                        // Returns after any parsed response. Only a null response or an exception
                        // reaches the plain failure message below.
                        return;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_CANCEL_FAILED);

            }
        }).start();
    }


    /**
     * Asks the server whether the order can still be paid. When it can, the payment SDK is called
     * with the returned product data, and MSG_PAY_STARTED then closes the dialog.
     */
    private void payOrder(final OrderBean order)
    {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sets up the payment environment before the worker thread starts, while still on the main
        // thread.
        AppConstants.initPayEnvironment(getApplicationContext());
        progressDialog = DialogUtils.showProgressDialog(this, R.string.please_wait);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String dataStr = ServerApi.checkCanPay(order.orderId);
                    Logger.e(TAG, "check can pay data=" + dataStr);
                    if (dataStr != null)
                    {
                        JSONObject json = new JSONObject(dataStr);
                        String code = json.getString("code");
                        if ("200".equals(code))
                        {
                            // Each of the four fields is required. A missing one makes getString
                            // throw, which ends in MSG_PAY_CHECK_FAILED with the default message.
                            JSONObject data = json.getJSONObject("data");
                            String cashPay = data.getString("cash_pay");
                            String productId = data.getString("product_id");
                            String packageName = data.getString("package_name");
                            String ext = data.getString("ext");
                            // A pay channel is sent only for VIP orders; every other order passes
                            // an empty string.
                            String channel = order.isVipOrder() ? VipBasePaymentActivity.getPayChannel() : "";
                            ZenviTraSDKCommon.doSet(AppConstants.getCurrentUserAccount(), "1");
                            ZenviTraSDKCommon.getInstance().doPay(MyOrderDetailInfoActivity.this, order.orderId, productId, packageName, channel, AppConstants.getCurrentUserAccount(), UserInfo.getUserId(getApplicationContext()), AppConstants.getCurrentUserSession(), "lg", cashPay, ext, new ZenviTraSDKCommon.UserPayResultListener()
                            {
                                // Cancel and failure callbacks post nothing. The screen keeps its
                                // current state, and the dialog has already been closed by
                                // MSG_PAY_STARTED.
                                @Override
                                public void onPayCancel()
                                {

                                }

                                @Override
                                public void onPayFailed()
                                {

                                }

                                @Override
                                public void onPaySuccess()
                                {
                                    Logger.e(TAG, "onPaySuccess 支持成功");
                                    if (handler != null)
                                    {
                                        handler.sendEmptyMessage(MSG_PAY_SUCCEEDED);
                                    }
                                }
                            });
                            // Sent after doPay returns, so the progress dialog stays up until the
                            // payment SDK has been handed the request.
                            handler.sendEmptyMessage(MSG_PAY_STARTED);
                            return;
                        } else
                        {
                            Message message = handler.obtainMessage();
                            message.what = MSG_PAY_CHECK_FAILED;
                            String msg = JsonUtils.getString("msg", json);
                            message.obj = msg;
                            handler.sendMessage(message);
                            UserInfo.handleResultCode(MyOrderDetailInfoActivity.this, code);
                            return;
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Covers a null response and any exception during the check or the SDK call; the
                // handler then shows the generic request-failure text.
                handler.sendEmptyMessage(MSG_PAY_CHECK_FAILED);
            }
        }).start();
    }

    /**
     * Cancels the countdown so that its onFinish cannot update views or start a reload after the
     * activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    /**
     * Pause and resume are reported to the analytics agent so that this screen's visible time is
     * recorded.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
