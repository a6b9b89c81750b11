/*
 * Shows a list of VIP products fetched from the server, lets the user select one and starts
 * payment for it through the base payment activity, or opens a score exchange instead. onCreate
 * builds the views and calls loadPackages, whose worker thread parses the response into
 * loadedPackages and posts MSG_SUCCESS or MSG_FAILURE to the handler. handleMessage then runs on
 * the main thread, copies loadedPackages into the adapter's packages list and shows the empty,
 * fail or list state. selectedPackage is shared by the loader (which clears it), the list click
 * listener and the pay button.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.VipPackageAdapter;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.bean.Product;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.util.ArrayList;
import java.util.List;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipPaymenyActivity extends VipBasePaymentActivity implements MessageListener, View.OnClickListener {

    /**
     * Used as the log tag and also passed to Product.parse for each item.
     */
    private final String tag = VipPaymenyActivity.class.getSimpleName();

    /**
     * handleMessage switches on these what values, so success and failure must stay distinct.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_FAILURE = 2;
    private final int MSG_UPDATE = 1;

    /**
     * Written by the worker thread, then copied into packages inside handleMessage, so the
     * adapter's list changes only on the main thread.
     */
    private List<Product> loadedPackages;
    /**
     * The one product whose selected flag is set; reset to null on every reload.
     */
    private Product selectedPackage;
    private ListView packageListView;
    private List<Product> packages;
    private VipPackageAdapter packageAdapter;
    private View payButton;
    private CommonLoadAnimView loadView;
    /**
     * Built with this activity as its listener, so messages posted from the worker reach
     * handleMessage.
     */
    private Handler handler = new WeakHandler(this);
    private AlertDialog loadingDialog2 = null;
    private View topEmptyView;
    private View exchangeButton;

    /**
     * Needs initViews to have run first, because handleMessage uses packages, packageAdapter and
     * loadView.
     */
    private void loadPackages() {
        selectedPackage = null;
        // Without a network no dialog is created and no thread starts, but failure goes through
        // the handler so the fail view and toast still appear.
        if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(MSG_FAILURE);
            return;
        }
        loadingDialog2 = DialogUtils.showProgressDialog(this, R.string.please_wait);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ServerApi.getProducts("vip");
                    Logger.e(tag, "get vip package data=" + result);
                    JSONObject json;
                    // A null result skips this block and falls through to the generic MSG_FAILURE
                    // below.
                    if (result != null) {
                        json = new JSONObject(result);

                        String code = JsonUtils.getString("code", json);
                        if ("200".equals(code)) {
                            JSONArray datas = JsonUtils.getJsonArray("data", json);

                            selectedPackage = null;
                            // The same list object is reused across reloads and emptied before
                            // refilling.
                            if (loadedPackages == null) {
                                loadedPackages = new ArrayList<>();
                            } else {
                                loadedPackages.clear();
                            }
                            JSONObject item;
                            Product p;
                            // A missing data array leaves the list empty, which still counts as
                            // success and leads to showDataEmpty.
                            for (int i = 0; datas != null && i < datas.length(); i++) {
                                item = (JSONObject) datas.opt(i);
                                // Items that Product.parse rejects are dropped: three entries with
                                // one unparsable give two packages.
                                p = Product.parse(tag, item);
                                if (p != null) {
                                    loadedPackages.add(p);
                                }
                            }
                            handler.sendEmptyMessage(MSG_SUCCESS);
                        } else {
                            // The server's msg text travels in msg.obj so handleMessage can show
                            // it instead of the default text.
                            Message msg = handler.obtainMessage();
                            msg.what = MSG_FAILURE;
                            msg.obj = JsonUtils.getString("msg", json);
                            handler.sendMessage(msg);

                            UserInfo.redirectOnLoginCodeAlt(VipPaymenyActivity.this, code);
                        }
                        // Returning here keeps a handled response from also sending the generic
                        // failure at the end.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(MSG_FAILURE);
            }
        });
        thread.start();
    }

    private void initIntent() {
        try {
            getIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All lookups share one try block, so a failure part way leaves the later fields null.
     */
    private void initViews() {
        try {
            topEmptyView = findViewById(R.id.topEmptyView);
            topEmptyView.setOnClickListener(this);
            exchangeButton = findViewById(R.id.exchangeVip);
            exchangeButton.setOnClickListener(this);

            packageListView = (ListView) findViewById(R.id.listView);
            payButton = findViewById(R.id.payView);
            payButton.setOnClickListener(this);
            loadView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
            // Kept hidden until a load result decides between the empty and fail states.
            loadView.setVisibility(View.INVISIBLE);
            loadView.setRetryListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadView.hideFailView();

                    loadPackages();
                }

            });

            // The adapter is given this list object, so it is refilled in place and then notified,
            // never replaced.
            packages = new ArrayList<>();
            packageAdapter = new VipPackageAdapter(getApplicationContext(), packages);
            packageListView.setAdapter(packageAdapter);
            packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Product item = packages.get(position);
                        // Clearing the previous flag keeps at most one product marked selected.
                        if (selectedPackage != null) {
                            selectedPackage.selected = false;
                        }
                        selectedPackage = item;
                        item.selected = true;
                        if (packageAdapter != null) {
                            packageAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Started for a result with REQUEST_CODE; a null activity does nothing.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent newIntent = new Intent(activity, VipPaymenyActivity.class);
            activity.startActivityForResult(newIntent, REQUEST_CODE);
        }
    }

    private void stopLoadAnim() {
        if (loadView != null) {
            loadView.showLoadingTransparent(false);
        }
    }

    private void startLoadAnim() {
        if (loadView != null) {
            loadView.hideLoading();
        }
    }

    @Override
    public void setLoading(boolean state) {

    }

    @Override
    public void onPayCancelled() {

    }

    @Override
    public void onPaySucceeded() {

    }

    @Override
    public void onPayFailed3() {

    }

    public Product getSelectedPackage() {
        return selectedPackage;
    }

    /**
     * Returns early once the activity is finished, so a late reply does not touch dead views.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityFinished(this)) {
                return;
            }
            // The progress dialog is dismissed for both outcomes before the switch.
            DialogUtils.dismissDialog(loadingDialog2);
            startLoadAnim();

            switch (msg.what) {
                case MSG_SUCCESS:
                    // Example: an old list of 4 and a new load of 2 leave exactly 2 rows.
                    packages.clear();
                    if (loadedPackages != null) {
                        packages.addAll(loadedPackages);
                    }
                    if (packageAdapter != null) {
                        packageAdapter.notifyDataSetChanged();
                    }
                    if (packages.size() <= 0) {
                        loadView.showDataEmpty();
                    }
                    break;
                case MSG_FAILURE:
                    // A list already on screen stays visible after a failed reload; only the toast
                    // appears.
                    if (packages == null || packages.size() == 0) {
                        loadView.showFailView();
                    }
                    Toast toast;
                    // The server message is used when present; otherwise the generic load failure
                    // text.
                    if (msg.obj != null && msg.obj instanceof String) {
                        toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT);
                    }

                    toast.show();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 103: result code returned after a successful score exchange
        if (requestCode == REQUEST_CODE && resultCode == 103) {
            Logger.e(tag, "score exchange vip succ");
            // Passes the exchange result on to whoever launched this screen, then closes it.
            setResult(103);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == payButton) {
                // Payment needs a selection; otherwise a toast asks the user to choose.
                if (selectedPackage == null) {
                    Toast.makeText(getApplicationContext(), R.string.please_choice_package, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hands the chosen product to the base class's payment flow.
                startPayment(selectedPackage, null);
            } else if (v == topEmptyView) {
                finish();
            } else if (v == exchangeButton) {
                // Uses the same REQUEST_CODE, so its result comes back to onActivityResult above.
                ScoreExchangeActivity.startVipExchange(this, REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setImmersionBar(false);
        // The layout must be set before initViews looks up its views, and the load starts only
        // after the views exist.
        setContentView(R.layout.activity_vip_payment);

        initViews();
        loadPackages();
    }

    /**
     * Shared by launch and the score exchange request; onActivityResult checks it.
     */
    public static final int REQUEST_CODE = 100;
}
