/*
 * Lets the user pick a device configuration, option by option, and then a package sold for the
 * device type that matches those choices. loadPackages sends a signed POST on a background thread
 * and parses three things from the response: package lists keyed by device-type id, device types
 * with their feature pairs, and the option terms. It then messages handler, and handleMessage, on
 * the MessageListener side, either builds the option list or shows the empty or failed state. Each
 * option click reruns matchDeviceType, which shows or hides the type details and swaps the grid's
 * package list. A package click updates the price and notifies the host through
 * OnPackageChangeListener.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.PackageListAdapter;
import com.pelvevik.autorun.bean.ConfigOption;
import com.pelvevik.autorun.bean.FeatureConfig;
import com.pelvevik.autorun.bean.ProductInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomBuyDeviceFragment extends Fragment  implements MessageListener {
    private static final String TAG = CustomBuyDeviceFragment.class.getSimpleName();

    /**
     * Message code sent by the background load once the response has been parsed into terms,
     * deviceTypes and packageMap.
     */
    private static final int DATA_LOADED = 1;

    /**
     * Captured in onAttach and used as the context for the network check, dialogs, toasts and
     * adapters, so the fragment must be attached before loadPackages runs.
     */
    private Activity activity = null;

    private View rootView = null;
    private View rootLayout = null;
    private CommonLoadAnimView loadView = null;
    private ListView listView = null;

    private View deviceTypeLayout = null;
    private TextView typeNameView = null;
    private TextView resolutionView = null;//分辨率
    private TextView feature1View = null;//内存
    private TextView feature2View = null;//CPU
    private TextView feature3View = null;//存储

    private View curPriceLayout = null;
    private TextView curPriceView = null;
    private TextView oldPriceView = null;

    private View gridViewTitle = null;
    private GridView gridView = null;
    private TermAdapter termAdapter = null;
    private PackageAdapter packageAdapter = null;

    private AlertDialog loadingDialog = null;
    /**
     * Receives the DATA_LOADED and STATE_FAILED messages posted from the background request, so
     * view updates happen in handleMessage rather than on the worker thread.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * Stays null unless the host activity implements OnPackageChangeListener, and every use checks
     * for null first.
     */
    private OnPackageChangeListener listener = null;

    /**
     * Option terms parsed from term_cfg. TermAdapter is given this same list instance, so
     * selections made in the list are visible to matchDeviceType.
     */
    private List<ConfigOption> terms = new ArrayList<>();
    /**
     * Candidate device types parsed from devtype, checked in list order by matchDeviceType.
     */
    private List<FeatureConfig> deviceTypes = new ArrayList<>();
    /**
     * Maps a device-type id (a key of the response's package object) to the products sold for that
     * type; looked up with FeatureConfig.id after a match.
     */
    private Map<String, List<ProductInfo>> packageMap = new HashMap<String, List<ProductInfo>>();
    /**
     * Read from the arguments by initArguments and sent as the type parameter of the request;
     * stays null when no argument was given.
     */
    private String deviceType = null;
    /**
     * Written by matchDeviceType: true only once every term has a selected value, which lets the
     * no-match branch tell "incomplete" apart from "complete but unmatched".
     */
    private boolean allTermsSelected = false;
    /**
     * The package currently marked selected in the grid, or null. Its selected flag is cleared
     * whenever another package or device type replaces it.
     */
    private ProductInfo selectedPackage = null;
    /**
     * Last result of matchDeviceType from an option click, exposed through getMatchedDeviceType.
     */
    private FeatureConfig matchedDeviceType = null;
    /**
     * The list the grid is showing, taken from packageMap for the matched type; the same reference
     * is handed to packageAdapter.packages, and grid clicks index into it.
     */
    private List<ProductInfo> packages = null;

    public CustomBuyDeviceFragment() {
    }

    /**
     * Builds the arguments bundle read back by initArguments under the same "device_type" key.
     */
    public static Bundle createArguments(String deviceType) {
        Bundle bundle = new Bundle();
        bundle.putString("device_type", deviceType);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.activity = activity;
        // Without this interface the fragment still works, but no selection or voucher-list
        // callbacks are sent.
        if (activity instanceof OnPackageChangeListener) {
            listener = (OnPackageChangeListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_custom_buy_device_layout, container, false);

        // Arguments are read before loading because the request uses deviceType. Views are bound
        // before loading because the network-failure path can reach handleMessage, which uses
        // loadView.
        initArguments();
        initViews();
        loadPackages();

        return rootView;
    }

    /**
     * Used both for the first load and for the retry button. It clears the selection, terms and
     * deviceTypes before refilling them. packageMap is not cleared; each key in a new response
     * replaces the list stored under it.
     */
    private void loadPackages() {
        selectedPackage = null;
        terms.clear();
        deviceTypes.clear();
        // Without a network the loading dialog is never shown; an empty STATE_FAILED message makes
        // handleMessage show the fail view and the generic load_data_fail toast.
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessage(STATE_FAILED);
            return;
        }

        loadingDialog = DialogUtils.showWaitingDialog(activity,
                R.string.please_wait);

        HttpHelper.runInBackground(new Runnable() {
                                       @Override
                                       public void run() {
                                           // The voucher list is requested from the host on this
                                           // worker thread, before and apart from the package
                                           // request. false is passed as isReload.
                                           if (listener != null) {
                                               listener.getVoucherListFromNet(false);
                                           }
                                           try {
                                               Map<String, String> params = new HashMap<String, String>();
                                               params.put("token", AppConstants.getToken());
                                               // _ts carries the current time in milliseconds as a
                                               // decimal string and is part of the signed
                                               // parameters.
                                               String currentTimeMillis = String.valueOf(System.currentTimeMillis());
                                               params.put("_ts", currentTimeMillis);
                                               params.put("type", deviceType);
                                               params.put("ver", AppConstants.appVersion);
                                               params.put("spid", AppConstants.getSpid(activity.getApplicationContext()));
                                               String url = AppConstants.getBaseUrl() + AppConstants.customDevicePath;
                                               // The signature is computed over the parameters
                                               // before _sign itself is added, so _sign is not part
                                               // of what it covers. It uses signKey and "#" as
                                               // NetworkUtils.sign arguments.
                                               String sign = NetworkUtils.sign(params, AppConstants.signKey, "#");
                                               params.put("_sign", sign);

                                               String data = HttpHelper.post(url, params);
                                               Logger.e(TAG, "get data data=" + data);
                                               // A null response skips parsing and reaches the
                                               // STATE_FAILED send at the end of run.
                                               if (data != null) {
                                                   JSONObject jsonObject = new JSONObject(data);
                                                   String code = jsonObject.getString("code");
                                                   // The code field is read as a string and compared
                                                   // with "200". Any other value takes the failure
                                                   // branch, which carries the server's msg text.
                                                   if ("200".equals(code)) {
                                                       JSONObject dataObj = jsonObject.getJSONObject("data");
                                                       if (dataObj != null) {
                                                           //package商品
                                                           JSONObject productObj = dataObj.getJSONObject("package");
                                                           // Each key of the package object is a device-type id
                                                           // whose value is an array of products. For example
                                                           // {"7":[a,b]} stores a two-item list under "7".
                                                           // Entries that ProductInfo.fromJson rejects are left
                                                           // out, so a list can be empty.
                                                           Iterator<String> names = productObj.keys();
                                                           Logger.e(TAG, "names=" + productObj.names());
                                                           while(names != null && names.hasNext()) {
                                                               String typeId = names.next();
                                                               JSONArray typeArray = JsonUtils.optJSONArray(typeId, productObj);
                                                               List<ProductInfo> packageArray = new ArrayList<ProductInfo>();
                                                               for (int num = 0; typeArray != null && num < typeArray.length(); num++) {
                                                                   JSONObject pkgJson = typeArray.optJSONObject(num);
                                                                   ProductInfo pInfo = ProductInfo.fromJson(TAG, pkgJson);
                                                                   if (pInfo != null) {
                                                                       // The grid shows a product's updateTime as its name,
                                                                       // and displayName is given the same value. Each
                                                                       // product is also marked hidden here.
                                                                       pInfo.displayName = pInfo.updateTime;
                                                                       pInfo.setHidden(true);
                                                                       packageArray.add(pInfo);
                                                                   }
                                                               }
                                                               packageMap.put(typeId, packageArray);
                                                           }

                                                           //设备类型
                                                           JSONArray devtypeArray = JsonUtils.optJSONArray("devtype", dataObj);
                                                           for (int i = 0; devtypeArray != null && i < devtypeArray.length(); i++) {
                                                               JSONObject devtypeJson = devtypeArray.optJSONObject(i);
                                                               // deviceType here is a local that shadows the field
                                                               // of the same name, so the request parameter read
                                                               // from the arguments is not touched.
                                                               FeatureConfig deviceType = new FeatureConfig(true);
                                                               deviceType.id = JsonUtils.optString("id", devtypeJson);
                                                               deviceType.name = JsonUtils.optString("name", devtypeJson);
                                                               //t_cfg
                                                               JSONObject t_cfg = JsonUtils.optJSONObject("t_cfg", devtypeJson);
                                                               if (t_cfg != null) {
                                                                   List<FeatureConfig.FeatureItem> features = new ArrayList<FeatureConfig.FeatureItem>();
                                                                   Iterator<String> iterator = t_cfg.keys();
                                                                   while (iterator != null && iterator.hasNext()) {
                                                                       String key = iterator.next();
                                                                       String value = t_cfg.getString(key);
                                                                       features.add(new FeatureConfig.FeatureItem(key, value));
                                                                   }
                                                                   deviceType.features = features;
                                                               }
                                                               deviceTypes.add(deviceType);
                                                           }

                                                           //term_cfg项目配置项
                                                           JSONArray configOptionArray = JsonUtils.optJSONArray("term_cfg", dataObj);
                                                           for (int num = 0; configOptionArray != null && num < configOptionArray.length(); num++) {
                                                               // The element is cast to JSONObject. A non-object
                                                               // element throws, and the catch below turns the
                                                               // whole load into STATE_FAILED.
                                                               JSONObject configJson = (JSONObject) configOptionArray.opt(num);
                                                               ConfigOption c_op = ConfigOption.fromJson(configJson);
                                                               if (c_op != null) {
                                                                   terms.add(c_op);
                                                               }
                                                           }
                                                       }
                                                       // Sent after all three sections parse without
                                                       // throwing; handleMessage then decides between the
                                                       // list and the empty view by checking that each
                                                       // collection is non-empty.
                                                       android.os.Message msg = handler.obtainMessage();
                                                       msg.what = DATA_LOADED;
                                                       handler.sendMessage(msg);
                                                   } else {
                                                       android.os.Message msg = handler.obtainMessage();
                                                       msg.what = STATE_FAILED;
                                                       // The server's msg becomes msg.obj. handleMessage
                                                       // shows it as the toast text when it is non-empty,
                                                       // and load_data_fail otherwise.
                                                       String reason = JsonUtils.optString("msg", jsonObject);
                                                       msg.obj = reason;
                                                       handler.sendMessage(msg);

                                                       // The non-200 code is passed on, together with the
                                                       // activity, from this background thread.
                                                       UserInfo.redirectOnLoginCodeAlt(activity, code);
                                                   }
                                                   // Returning here stops a handled response, success
                                                   // or failure, from also reaching the generic
                                                   // STATE_FAILED send below.
                                                   return;
                                               }
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                           handler.sendEmptyMessage(STATE_FAILED);
                                       }
                                   }
        );
    }

    /**
     * When the fragment has no arguments, getArguments returns null and the resulting exception is
     * caught, leaving deviceType null for the request.
     */
    private void initArguments() {
        try {
            Bundle bundle = getArguments();
            deviceType = null;
            if (bundle.containsKey("device_type")) {
                deviceType = bundle.getString("device_type");
                Logger.e(TAG, "initData "
                        + " deviceType=" + deviceType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        try {
            // The root layout takes focus as soon as the views are bound.
            rootLayout = rootView.findViewById(R.id.rootLay);
            rootLayout.setFocusable(true);
            rootLayout.setFocusableInTouchMode(true);
            rootLayout.requestFocus();

            loadView = (CommonLoadAnimView) rootView.findViewById(R.id.common_loadview);
            // Retry hides the fail view and runs the whole load again, which resets the selection,
            // terms and device types.
            loadView.setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadView.hideFailView();
                    loadPackages();
                }
            });
            // The load view stays invisible until handleMessage calls showEmpty or showFailView on
            // it.
            loadView.setVisibility(View.INVISIBLE);

            listView = (ListView) rootView.findViewById(R.id.listView);

            deviceTypeLayout = rootView.findViewById(R.id.deviceTypeLay);
            typeNameView = (TextView) rootView.findViewById(R.id.typeName);
            resolutionView = (TextView) rootView.findViewById(R.id.resolution);
            feature1View = (TextView) rootView.findViewById(R.id.feature1);
            feature2View = (TextView) rootView.findViewById(R.id.feature2);
            feature3View = (TextView) rootView.findViewById(R.id.feature3);

            curPriceLayout = rootView.findViewById(R.id.curPriceLay);
            curPriceView = (TextView) rootView.findViewById(R.id.curPriceView);
            oldPriceView = (TextView) rootView.findViewById(R.id.oldPriceView);

            gridViewTitle = rootView.findViewById(R.id.gridViewTitle);
            gridView = (GridView) rootView.findViewById(R.id.gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // packages is null until a device type has been matched, so clicks before
                        // then do nothing. A sold-out product only shows the sell_out toast and
                        // leaves the current selection as it was.
                        if (packages != null) {
                            ProductInfo pInfo = packages.get(position);
                            if (!pInfo.isSoldOut()) {
                                // Only one product carries selected=true at a time: the previous
                                // one is cleared before the new one is marked. The redraw shows
                                // the tick in the new cell.
                                if (selectedPackage != null) {
                                    selectedPackage.selected = false;
                                }
                                selectedPackage = pInfo;
                                selectedPackage.selected = true;
                                if (packageAdapter != null) {
                                    packageAdapter.notifyDataSetChanged();
                                }
                                refreshPrice();
                                if (listener != null) {
                                    listener.onSelectionChanged();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.sell_out, Toast.LENGTH_SHORT).show();
                            }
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
     * Returns null in two cases. If any term has no selection, it returns null and
     * allTermsSelected stays false. If all terms are chosen but no type passes checkAllFeatures,
     * it returns null with allTermsSelected true. Otherwise the first passing type in deviceTypes
     * order is returned. For example, with three terms of which the second is unchosen, the loop
     * returns at i = 1 and the types are never examined.
     */
    private FeatureConfig matchDeviceType() {
        try {
            allTermsSelected = false;
            for (int i = 0; i < terms.size(); i++) {
                ConfigOption op = terms.get(i);
                if (!op.hasSelected()) {
                    Logger.e(TAG, "属性未全选择，无法匹配到设备");
                    return null;
                }
            }

            allTermsSelected = true;
            for (int i = 0; i < deviceTypes.size(); i++) {
                FeatureConfig type = deviceTypes.get(i);
                if (type.checkAllFeatures(terms)) {
                    Logger.e(TAG, "匹配到相同的设备");
                    return type;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs after each successful load and creates a fresh TermAdapter over terms. Its callback
     * redoes the device match on every option click.
     */
    private void setupTermList() {
        try {
            termAdapter = new TermAdapter(activity.getApplicationContext(), terms);
            termAdapter.setOnTermSelectedListener(new TermAdapter.OnTermSelectedListener() {
                @Override
                public void onTermSelected(ConfigOption term) {
                    //刷新数据，如找到匹配设备，则更新Layout中的内容，如未找到，显示默认数据
                    //临时刷新匹配的type
                    FeatureConfig type = matchDeviceType();
                    matchedDeviceType = type;
                    if (type != null) {
                        deviceTypeLayout.setVisibility(View.VISIBLE);
                        gridViewTitle.setVisibility(View.VISIBLE);
                        //设备信息
                        typeNameView.setText(type.name);
                        // The detail rows show the user's selected option values, looked up by
                        // term id, rather than the values stored on the matched type.
                        for (int i = 0; i < terms.size(); i++) {
                            ConfigOption op = terms.get(i);
                            if ("4".equals(op.id)) {//分辨率
                                resolutionView.setText(op.getSelectedValue());
                            } else if ("1".equals(op.id)) {//内存
                                feature1View.setText(getString(R.string.feature_memory_prefix, op.getSelectedValue()));
                            } else if ("2".equals(op.id)) {//CPU
                                feature2View.setText(getString(R.string.feature_cpu_prefix, op.getSelectedValue()));
                            } else if ("3".equals(op.id)) {//存储
                                feature3View.setText(getString(R.string.feature_storage_prefix, op.getSelectedValue()));
                            }
                        }

                        //重置已经选择的Package
                        if (selectedPackage != null) {
                            selectedPackage.selected = false;
                            selectedPackage = null;
                        }
                        refreshPrice();

                        //显示相应的Package
                        packages = packageMap.get(type.id);
                        if (packageAdapter == null) {
                            packageAdapter = new PackageAdapter(activity.getApplicationContext(), packages);
                            gridView.setAdapter(packageAdapter);
                        } else {
                            packageAdapter.packages = packages;
                            packageAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Logger.e(TAG, "match fail");

                        deviceTypeLayout.setVisibility(View.GONE);
                        gridViewTitle.setVisibility(View.GONE);

                        //重置已经选择的Package
                        if (selectedPackage != null) {
                            selectedPackage.selected = false;
                            selectedPackage = null;
                        }
                        refreshPrice();

                        //清空Package数据
                        packages = null;
                        if (packageAdapter != null) {
                            packageAdapter.packages = packages;
                            packageAdapter.notifyDataSetChanged();
                        }

                        // The dialog appears only when every term is chosen and still no type
                        // matches. It cannot be cancelled, so its button, which clears the value
                        // of the most recently clicked term, is the only way out.
                        if (allTermsSelected) {
                            AlertDialog progressDialog = DialogUtils.showTipsDialog(activity, R.string.tips,
                                    R.string.no_matched_device, new DialogUtils.DialogClickListener() {
                                        @Override
                                        public void onClick(View v, AlertDialog dialog) {
                                            DialogUtils.dismiss(dialog);
                                            if (termAdapter != null) {
                                                termAdapter.clearSelection();
                                            }
                                        }
                                    }
                            );
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                        }
                    }
                    // The host is notified after every option click, whether or not a type
                    // matched.
                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                }
            });
            listView.setAdapter(termAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current price when a package is selected and hides the price area otherwise. The
     * old price is drawn struck through only when getCutPrice is above zero; for example, a cut
     * price of 0 hides oldPriceView.
     */
    private void refreshPrice() {
        try {
            if (selectedPackage != null) {
                curPriceLayout.setVisibility(View.VISIBLE);
                curPriceView.setText(PackageListAdapter.formatPrice(selectedPackage.getPrice(), false));
                if (selectedPackage.getCutPrice() > 0) {
                    oldPriceView.setVisibility(View.VISIBLE);
                    // The old_price label is joined in front of the formatted cut price.
                    // formatPrice gets true here and false for the current price.
                    oldPriceView.setText(getString(R.string.old_price) + PackageListAdapter.formatPrice(selectedPackage.getCutPrice(), true));
                    //加中划线
                    oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    oldPriceView.setVisibility(View.INVISIBLE);
                }
            } else {
                curPriceLayout.setVisibility(View.INVISIBLE);
                oldPriceView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the activity is finishing. Otherwise the loading dialog is dismissed first
     * for every message code.
     */
    @Override
    public void handleMessage(android.os.Message msg) {
        try {
            if (NetworkUtils.isActivityFinishing(activity)) {
                return;
            }

            DialogUtils.dismiss(loadingDialog);
            switch (msg.what) {
                case DATA_LOADED:
                    // The option list is built only when terms, device types and packages are all
                    // non-empty; any empty section shows the empty state instead.
                    if (terms != null
                            && terms.size() > 0
                            && deviceTypes != null
                            && deviceTypes.size() > 0
                            && packageMap != null
                            && packageMap.size() > 0) {
                        setupTermList();
                    } else {
                        loadView.showEmpty();
                    }
                    break;
                case STATE_FAILED:
                    loadView.showFailView();
                    // For example, a non-200 response with msg "" yields an empty reason and the
                    // generic toast, while the no-network and exception paths carry no obj at all
                    // and reach the else branch.
                    if (msg.obj != null && msg.obj instanceof String) {
                        String reason = (String) msg.obj;
                        Toast toast;
                        if (TextUtils.isEmpty(reason)) {
                            toast = Toast.makeText(activity.getApplicationContext(),
                                    R.string.load_data_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(),
                                    reason, Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until a non-sold-out package has been clicked, and reset to null whenever the match
     * result changes.
     */
    public ProductInfo getSelectedPackage() {
        return selectedPackage;
    }

    /**
     * Null until an option click produces a match, and null again after any click that finds no
     * match.
     */
    public FeatureConfig getMatchedDeviceType() {
        return matchedDeviceType;
    }

    /**
     * Grid adapter for the matched type's products. The fragment replaces its packages field
     * directly and then calls notifyDataSetChanged.
     */
    static class PackageAdapter extends BaseAdapter {
        private final String TAG = PackageAdapter.class.getSimpleName();

        private Context context = null;
        private LayoutInflater inflater = null;
        private List<ProductInfo> packages = null;

        public PackageAdapter(Context context, List<ProductInfo> packages) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.packages = packages;
        }

        /**
         * Shows the product's updateTime as its name, a tick when selected and the tag text when
         * one exists. Hidden tick and tag views use INVISIBLE so every cell keeps the same layout.
         */
        private void bindView(View convertView, PackageViewHolder holder, int position) {
            try {
                ProductInfo product = packages.get(position);
                if (product != null) {
                    holder.nameView.setText(product.updateTime);
                    if (product.selected) {
                        holder.nameView.setSelected(true);
                        holder.selectView.setVisibility(View.VISIBLE);
                        holder.selectView.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
                    } else {
                        holder.nameView.setSelected(false);
                        //隐藏不代表没有，占位置
                        holder.selectView.setVisibility(View.INVISIBLE);
                    }
                    if (product.hasTagText()) {
                        holder.tagView.setVisibility(View.VISIBLE);
                        holder.tagView.setText(product.tagText);
                    } else {
                        //隐藏不代表没有，占位置
                        holder.tagView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // A null list, as after a failed match, counts as zero cells.
            return packages == null ? 0 : packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell when it already holds a PackageViewHolder in its tag; otherwise
         * it inflates one and stores a new holder on it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                PackageViewHolder holder = null;
                if (convertView != null && convertView.getTag() != null) {
                    holder = (PackageViewHolder) convertView.getTag();
                } else {
                    if (inflater == null) {
                        inflater = LayoutInflater.from(context);
                    }
                    convertView = inflater.inflate(R.layout.grid_item_custom_device_package,
                            parent, false);
                    holder = new PackageViewHolder(convertView);
                    convertView.setTag(holder);
                }

                bindView(convertView, holder, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        static class PackageViewHolder {
            View itemLayout = null;
            TextView nameView = null;
            TextView tagView = null;
            ImageView selectView = null;

            PackageViewHolder(View view) {
                itemLayout = view.findViewById(R.id.itemLay);
                nameView = (TextView) view.findViewById(R.id.nameView);
                tagView = (TextView) view.findViewById(R.id.tagView);
                selectView = (ImageView) view.findViewById(R.id.selectView);
            }

        }
    }

    /**
     * Adapter for the option rows. Each row shows the term name and at most its first two choices
     * from cfgInfo, and it remembers the last term clicked so that clearSelection can undo it.
     */
    static class TermAdapter extends BaseAdapter {
        private final String TAG = TermAdapter.class.getSimpleName();

        private Context context = null;
        private LayoutInflater inflater = null;
        private List<ConfigOption> terms = null;
        /**
         * The term most recently clicked in any row; it is the only term clearSelection resets.
         */
        private ConfigOption selectedTerm = null;

        private OnTermSelectedListener listener = null;

        public interface OnTermSelectedListener {
            void onTermSelected(ConfigOption term);
        }

        public TermAdapter(Context context, List<ConfigOption> termList) {
            this.context = context;
            this.terms = termList;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Clears only the value of the last clicked term and redraws; it does not call the
         * listener.
         */
        public void clearSelection() {
            if (selectedTerm != null) {
                selectedTerm.clearSelected();
                notifyDataSetChanged();
            }
        }

        public void setOnTermSelectedListener(OnTermSelectedListener listener) {
            this.listener = listener;
        }

        static class TermViewHolder {
            TextView nameView = null;

            View child1Layout = null;
            TextView desc1View = null;
            ImageView select1View = null;

            View child2Layout = null;
            TextView desc2View = null;
            ImageView select2View = null;

            private TermViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.nameView);

                child1Layout = view.findViewById(R.id.childLay1);
                desc1View = (TextView) view.findViewById(R.id.desView1);
                select1View = (ImageView) view.findViewById(R.id.selectView1);

                child2Layout = view.findViewById(R.id.childLay2);
                desc2View = (TextView) view.findViewById(R.id.desView2);
                select2View = (ImageView) view.findViewById(R.id.selectView2);
            }
        }

        @Override
        public int getCount() {
            return terms == null ? 0 : terms.size();
        }

        @Override
        public Object getItem(int position) {
            return terms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each choice's text is stored as its layout's tag, and the click listeners read it back
         * from there. A missing first or second choice gets empty text, an empty tag and no tick.
         */
        private void bindView(View convertView, TermViewHolder holder, final int position) {
            try {
                final ConfigOption term = terms.get(position);
                holder.nameView.setText(String.format("%s:", term.name));
                if (term.cfgInfo != null && term.cfgInfo.size() > 0) {
                    String feature = term.cfgInfo.get(0);
                    holder.desc1View.setText(feature);
                    holder.child1Layout.setTag(feature);
                    if (term.isSelected(feature)) {
                        holder.child1Layout.setSelected(true);
                        holder.select1View.setVisibility(View.VISIBLE);
                        holder.select1View.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
                    } else {
                        holder.child1Layout.setSelected(false);
                        //隐藏不代表没有，占位置
                        holder.select1View.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.desc1View.setText("");
                    holder.child1Layout.setTag("");
                    holder.child1Layout.setSelected(false);
                    //隐藏不代表没有，占位置
                    holder.select1View.setVisibility(View.INVISIBLE);
                }

                if (term.cfgInfo != null && term.cfgInfo.size() > 1) {
                    String feature = term.cfgInfo.get(1);
                    holder.desc2View.setText(feature);
                    holder.child2Layout.setTag(feature);
                    if (term.isSelected(feature)) {
                        holder.child2Layout.setSelected(true);
                        holder.select2View.setVisibility(View.VISIBLE);
                        holder.select2View.setImageResource(R.drawable.list_item_custom_device_feature_selected_img);
                    } else {
                        holder.child2Layout.setSelected(false);
                        //隐藏不代表没有，占位置
                        holder.select2View.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.desc2View.setText("");
                    holder.child2Layout.setTag("");
                    holder.child2Layout.setSelected(false);
                    //隐藏不代表没有，占位置
                    holder.select2View.setVisibility(View.INVISIBLE);
                }

                // A click sets the term's value from the tag, records the term as selectedTerm,
                // redraws the rows and then tells the fragment, which recomputes the match.
                holder.child1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            term.setSelectedValue((String) v.getTag());
                            selectedTerm = term;
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onTermSelected(term);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.child2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            term.setSelectedValue((String) v.getTag());
                            selectedTerm = term;
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onTermSelected(term);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // The inflater is rebuilt from context if it is missing, before any row is
                // inflated.
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }

                TermViewHolder holder = null;
                if (convertView != null && convertView.getTag() != null) {
                    holder = (TermViewHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.list_item_custom_device_feature,
                            parent, false);
                    holder = new TermViewHolder(convertView);
                    convertView.setTag(holder);
                }

                bindView(convertView, holder, position);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Implemented by the host activity to follow the selection and to fetch the voucher list.
     * getVoucherListFromNet is called from a background thread.
     */
    public interface OnPackageChangeListener {
        /**
         * Called after a package is clicked and after every option click, on the thread handling
         * those clicks.
         */
        void onSelectionChanged();
        /**
         * loadPackages passes false here from its background thread.
         */
        void getVoucherListFromNet(boolean isReload);
    }

    private final int STATE_LOADED = 1;
    /**
     * Message code for a failed load. It is sent with the server's msg as obj on a non-200 code,
     * and with no obj otherwise.
     */
    private final int STATE_FAILED = 2;
}
