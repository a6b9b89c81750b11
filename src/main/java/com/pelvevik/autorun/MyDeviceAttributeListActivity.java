/*
 * Lists a device's saved attribute sets and lets the user rename, apply or delete them. onCreate
 * reads the DeviceInfo extra, wires the adapter's callbacks to operate and starts loadAttributes.
 * Both of these send a JSON body built around the device tid through ServerApi.uploadAttribute,
 * inside a Runnable handed to HttpHelper.runInBackground, and they report back only by messages on
 * handler. handleMessage refills the shared attributes list or shows a toast, and each successful
 * operation triggers a fresh load, so the in-use flag is read again from the server.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.adapter.DeviceAttributeAdapter;
import com.pelvevik.autorun.bean.ConfigData;
import com.pelvevik.autorun.bean.DeviceInfo;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.tools.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 设备属性列表: the attribute sets saved for a device (ServerApi.uploadAttribute, act "list"
 * with {"tid"}), each of which can be applied ("apply", {"tid","id"}) or deleted ("del",
 * {"tid","id"}) or renamed ("rename", {"tid","id","name"}). The one in use comes with "use" = 1.
 */
public class MyDeviceAttributeListActivity extends Activity implements View.OnClickListener, MessageListener {

    /**
     * Intent extra key shared by launch and onCreate; the DeviceInfo stored under it is read back
     * with getSerializableExtra.
     */
    private static final String EXTRA_DEVICE_INFO = "device_info";

    /**
     * These are the msg.what codes posted by the background Runnables and switched on in
     * handleMessage. Load and operate results use separate pairs, so a failed operation shows
     * operate_fail rather than load_data_fail.
     */
    private final int MSG_LOAD_OK = 1;
    private final int MSG_LOAD_FAIL = 2;
    private final int MSG_OPERATE_OK = 3;
    private final int MSG_OPERATE_FAIL = 4;

    private DeviceInfo deviceInfo;
    private ListView listView;
    private DeviceAttributeAdapter adapter;
    /**
     * The same list object is given to the adapter in onCreate, so handleMessage refills it in
     * place instead of assigning a new list.
     */
    private List<ConfigData> attributes = new ArrayList<ConfigData>();
    /**
     * The background requests never touch views; they post MSG_* messages here instead, and the
     * activity passes itself as the MessageListener that receives them.
     */
    private Handler handler = new WeakHandler(this);

    /**
     * Any exception from building or starting the intent is printed and swallowed, so a failed
     * launch leaves the caller's screen as it is.
     */
    public static void launch(Activity activity, DeviceInfo deviceInfo) {
        try {
            Intent intent = new Intent(activity, MyDeviceAttributeListActivity.class);
            intent.putExtra(EXTRA_DEVICE_INFO, deviceInfo);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_device_attribute_list);
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra(EXTRA_DEVICE_INFO);
        // Every request needs deviceInfo.getTid(), so without the extra the screen closes before
        // any view or request is set up.
        if (deviceInfo == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.head_title)).setText(R.string.onekey_add_device_attributes);
        findViewById(R.id.head_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new DeviceAttributeAdapter(getApplicationContext(), attributes);
        adapter.setListener(new DeviceAttributeAdapter.AttributeActionListener() {
            @Override
            public void onEditClick(final ConfigData attribute, View view) {
                if (attribute == null) {
                    return;
                }
                DialogUtils.showInputDialog(MyDeviceAttributeListActivity.this, attribute.name, new DialogUtils.DialogInputCallback() {
                    @Override
                    public void onConfirm(View v, AlertDialog dialog, String text) {
                        // An empty entry leaves the dialog open and sends nothing. Only a
                        // non-empty name closes the dialog and goes out as the rename request's
                        // name field.
                        if (!TextUtils.isEmpty(text)) {
                            DialogUtils.dismissDialog(dialog);
                            operate("rename", attribute, text);
                        }
                    }

                    @Override
                    public void onCancel(View v, AlertDialog dialog) {
                        DialogUtils.dismissDialog(dialog);
                    }
                });
            }

            @Override
            public void onApplyClick(ConfigData attribute) {
                // Applying the set already marked in use is skipped; checked mirrors the server's
                // use flag from the last load.
                if (attribute != null && !attribute.checked) {
                    operate("apply", attribute, null);
                }
            }

            @Override
            public void onDeleteClick(ConfigData attribute) {
                if (attribute != null) {
                    operate("del", attribute, null);
                }
            }
        });
        listView.setAdapter(adapter);
        loadAttributes();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_back) {
            finish();
        }
    }

    private void loadAttributes() {
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("tid", deviceInfo.getTid());
                    String result = ServerApi.uploadAttribute("list", json.toString());
                    if (result != null) {
                        JSONObject root = new JSONObject(result);
                        String code = root.optString("code");
                        // Only the code "200" counts as success. A numeric 200 in the JSON also
                        // matches, because optString turns it into "200".
                        if ("200".equals(code)) {
                            List<ConfigData> list = new ArrayList<ConfigData>();
                            JSONArray array = root.optJSONArray("data");
                            // A missing data array gives an empty list, which still posts
                            // MSG_LOAD_OK and so empties the screen. Entries for which
                            // ConfigData.fromJson returns null are dropped.
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                ConfigData attribute = ConfigData.fromJson(null, item);
                                if (attribute != null) {
                                    // checked is true only when use reads as "1"; any other value,
                                    // or a missing use key, leaves the set unchecked.
                                    attribute.checked = "1".equals(item.optString("use"));
                                    list.add(attribute);
                                }
                            }
                            Message msg = handler.obtainMessage(MSG_LOAD_OK, list);
                            handler.sendMessage(msg);
                            return;
                        }
                        // The server's msg goes along for the toast. optString gives "" when msg
                        // is missing, and showToast then falls back to load_data_fail. After the
                        // failure message is queued, the code is handed to
                        // UserInfo.redirectOnLoginCode.
                        handler.sendMessage(handler.obtainMessage(MSG_LOAD_FAIL, root.optString("msg")));
                        UserInfo.redirectOnLoginCode(MyDeviceAttributeListActivity.this, code);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is reached on a null response or any exception, bad JSON included. The
                // message has no text, so the default failure string is shown.
                handler.sendEmptyMessage(MSG_LOAD_FAIL);
            }
        });
    }

    /**
     * act is the server action ("rename", "apply" or "del" from the adapter callbacks). name is
     * non-null only for rename, so only that request carries a name field.
     */
    private void operate(final String act, final ConfigData attribute, final String name) {
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("tid", deviceInfo.getTid());
                    json.put("id", attribute.id);
                    if (name != null) {
                        json.put("name", name);
                    }
                    String result = ServerApi.uploadAttribute(act, json.toString());
                    if (result != null) {
                        JSONObject root = new JSONObject(result);
                        String code = root.optString("code");
                        if ("200".equals(code)) {
                            handler.sendEmptyMessage(MSG_OPERATE_OK);
                            return;
                        }
                        handler.sendMessage(handler.obtainMessage(MSG_OPERATE_FAIL, root.optString("msg")));
                        UserInfo.redirectOnLoginCode(MyDeviceAttributeListActivity.this, code);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is the same fallback as in loadAttributes: a null response or an exception
                // ends here with no text, which gives operate_fail.
                handler.sendEmptyMessage(MSG_OPERATE_FAIL);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        // Results that arrive after finish() are dropped, so no toast or list update touches a
        // closing screen.
        if (isFinishing()) {
            return;
        }
        switch (msg.what) {
            case MSG_LOAD_OK:
                attributes.clear();
                // Only MSG_LOAD_OK messages from loadAttributes set msg.obj to a List<ConfigData>,
                // so this unchecked cast holds.
                attributes.addAll((List<ConfigData>) msg.obj);
                adapter.notifyDataSetChanged();
                break;
            case MSG_LOAD_FAIL:
                showToast(msg.obj, R.string.load_data_fail);
                break;
            case MSG_OPERATE_OK:
                Toast.makeText(getApplicationContext(), R.string.operate_succ, Toast.LENGTH_SHORT).show();
                // The list is reloaded after any success so that renamed names, removed rows and
                // the in-use mark match the server; for example, after apply the newly applied set
                // comes back with use = 1.
                loadAttributes();
                break;
            case MSG_OPERATE_FAIL:
                showToast(msg.obj, R.string.operate_fail);
                break;
            default:
                break;
        }
    }

    /**
     * The text is used only when it is a non-empty String. null (from sendEmptyMessage) or ""
     * shows the defaultText resource instead.
     */
    private void showToast(Object text, int defaultText) {
        if (text instanceof String && ((String) text).length() > 0) {
            Toast.makeText(getApplicationContext(), (String) text, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), defaultText, Toast.LENGTH_SHORT).show();
        }
    }
}
