/*
 * Shows a bottom-sheet form for creating a device and sends the request to a container host.
 * onCreate reads the host, port and number arguments into baseUrl and caseNumber; the base class's
 * onCreateView then calls initViews, which binds the views and fills the DNS and fps spinners. The
 * three image-type views act as a single choice, and each spinner's last item reveals a text field
 * for a custom value. Pressing confirm checks the choices and calls createDevice, which runs the
 * request off the main thread and posts a success or failure code to handler. handleMessage closes
 * the progress dialog, shows a toast and, on success, dismisses this fragment.
 */
package com.pelvevik.autorun.frp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.view.CommonSpinner;

import android.support.annotation.Nullable;

import net.lorvalor.ContainerApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FrpBoxCreateDeviceDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG4 = FrpBoxCreateDeviceDialogFragment.class.getSimpleName();

    /**
     * Codes this class posts to handler from createDevice; handleMessage also reacts to 201 and
     * 202.
     */
    private final int successCode = 1;
    private final int failureCode = 2;

    private boolean pending = false;

    private String baseUrl;
    private String caseNumber;

    // imageType : base, gms, gmsxp
    // dns: 223.5.5.5, 114.114.114.114, 8.8.8.8
    // fps: 24, 30, 60, 120

    private List<String> dnsList;
    private List<String> fpsList;

    private View contentLayout;

    private TextView baseTypeView;
    private TextView gmsTypeView;
    private TextView gmsXpTypeView;

    private CommonSpinner dnsSpinner;
    private View dnsInputLayout;
    private EditText dnsInput;

    private CommonSpinner fpsSpinner;
    private View fpsInputLayout;
    private EditText fpsInput;

    private View confirmView;

    /**
     * Fills the DNS spinner with three fixed servers plus a custom entry and selects the first;
     * any exception is only printed, which can leave dnsList or the adapter unset.
     */
    private void initDnsSpinner() {
        try {
            dnsList = new ArrayList<>();
            dnsList.add("223.5.5.5");
            dnsList.add("114.114.114.114");
            dnsList.add("8.8.8.8");
            // the last entry lets the user type a custom value
            dnsList.add("自定义");
            dnsSpinner.setAdapter(new CommonSpinner.SpinnerAdapter<String>(getContext(), dnsList) {
                @Override
                public int getLayoutResId() {
                    return R.layout.common_spinner_item;
                }

                @Override
                public String getItemText(int position) {
                    return dnsList.get(position);
                }

                @Override
                public void onItemSelected(int position) {
                    Logger.e(TAG4, "dns onItemSelected=" + position);
                    // The custom entry is always last, so with four items index 3 reveals the
                    // input field.
                    if (position == dnsList.size() - 1) {
                        dnsInputLayout.setVisibility(View.VISIBLE);
                        dnsInput.requestFocus();
                        // Focus is asked for again after 50 ms, once the newly visible field has
                        // been laid out, so the keyboard request finds a focused view.
                        dnsInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dnsInput.requestFocus();
                                showSoftInput2(dnsInput);
                            }
                        }, 50);
                    } else {
                        // INVISIBLE rather than GONE keeps the row's space, so the form does not
                        // shift when switching entries.
                        dnsInputLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void bindView(View view, String item, int index) {
                    TextView textView = (TextView) view.findViewById(R.id.textView);
                    Logger.e(TAG4, "show:" + item);
                    textView.setText(item);
                }
            });
            dnsSpinner.setSelectedText(dnsList.get(0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the DNS spinner: four fixed rates plus a custom entry at index 4, with the
     * first rate selected.
     */
    private void initFpsSpinner() {
        try {
            fpsList = new ArrayList<>();
            fpsList.add("24");
            fpsList.add("30");
            fpsList.add("60");
            fpsList.add("120");
            // the last entry lets the user type a custom value
            fpsList.add("自定义");
            fpsSpinner.setAdapter(new CommonSpinner.SpinnerAdapter<String>(getContext(), fpsList) {
                @Override
                public int getLayoutResId() {
                    return R.layout.common_spinner_item;
                }

                @Override
                public String getItemText(int position) {
                    return fpsList.get(position);
                }

                @Override
                public void onItemSelected(int position) {
                    Logger.e(TAG4, "dns onItemSelected=" + position);
                    if (position == fpsList.size() - 1) {
                        fpsInputLayout.setVisibility(View.VISIBLE);
                        fpsInput.requestFocus();
                        fpsInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fpsInput.requestFocus();
                                showSoftInput2(fpsInput);
                            }
                        }, 50);
                    } else {
                        fpsInputLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void bindView(View view, String item, int index) {
                    TextView textView = (TextView) view.findViewById(R.id.textView);
                    Logger.e(TAG4, "show:" + item);
                    textView.setText(item);
                }
            });
            fpsSpinner.setSelectedText(fpsList.get(0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_frpbox_create_device;
    }

    @Override
    protected void initViews(View view) {
        // The passed view is the contentView the base class has just set, so the no-argument
        // version reads from that field instead.
        initViews();
    }

    private void initViews() {
        try {
            contentLayout = contentView.findViewById(R.id.contentLay);
            baseTypeView = (TextView) contentView.findViewById(R.id.fireware_type1);
            gmsTypeView = (TextView) contentView.findViewById(R.id.fireware_type2);
            gmsXpTypeView = (TextView) contentView.findViewById(R.id.fireware_type3);
            dnsSpinner = (CommonSpinner) contentView.findViewById(R.id.dns_spinner);
            dnsInputLayout = contentView.findViewById(R.id.dns_input_lay);
            dnsInput = (EditText) contentView.findViewById(R.id.dns_input);
            initDnsSpinner();
            fpsSpinner = (CommonSpinner) contentView.findViewById(R.id.fps_spinner);
            fpsInputLayout = contentView.findViewById(R.id.fps_input_lay);
            fpsInput = (EditText) contentView.findViewById(R.id.fps_input);
            initFpsSpinner();
            confirmView = contentView.findViewById(R.id.confirm);

            // Starting with the base type selected means confirm sends "base" unless the user
            // picks another type.
            baseTypeView.setSelected(true);

            baseTypeView.setOnClickListener(this);
            gmsTypeView.setOnClickListener(this);
            gmsXpTypeView.setOnClickListener(this);
            confirmView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keyboard is requested with no flags; a null field is ignored.
     */
    private void showSoftInput2(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }
    }

    /**
     * Set when a request starts and closed in handleMessage on both success and failure.
     */
    private AlertDialog loadingDialog;

    /**
     * Shows a progress dialog on the calling thread, then builds the JSON body in the background
     * with power false, num "1", platform "mobile", the chosen values, and caseNumber taken from
     * the field filled in onCreate.
     */
    public void createDevice(String caseNumber, final String imageType, final String dns, final String fps) {
        loadingDialog = DialogUtils.showProgressDialog(activity, R.string.please_wait);
        HttpHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("power", false);
                    params.put("caseNumber", FrpBoxCreateDeviceDialogFragment.this.caseNumber);
                    params.put("num", "1");
                    params.put("imageType", imageType);
                    params.put("dns", dns);
                    params.put("fps", fps);
                    params.put("platform", "mobile");
                    String data = ContainerApi.sendContainerCommand(baseUrl, "create", params.toString());
                    Logger.e(TAG4, "data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.getString("code");
                        // A non-success code sends the server's message text as the failure toast,
                        // and the code is also given to UserInfo.redirectOnLoginCodeAlt.
                        if (!ContainerApi.isSuccessString(code)) {
                            String message = json.getString("message");
                            Message msg = handler.obtainMessage();
                            msg.what = failureCode;
                            msg.obj = message;
                            handler.sendMessage(msg);
                            UserInfo.redirectOnLoginCodeAlt(activity, code);
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = successCode;
                            handler.sendMessage(msg);
                        }
                        // Returning here skips the generic failure below; a null response or any
                        // exception, such as a missing "code" key, falls through to a failure
                        // message with no text.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(failureCode);
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Results that arrive after the activity is gone are dropped before any toast or
            // dialog call.
            if (NetworkUtils.isActivityDestroyed(activity)) {
                return;
            }
            switch (msg.what) {
                case 202:
                    hideLoading();
                    break;
                // Only arg1 equal to 1 shows a toast, using the message text when obj is set or a
                // generic load-failure string otherwise.
                case 201: {
                    hideLoading();
                    if (msg.arg1 == 1) {
                        if (msg.obj == null) {
                            Toast.makeText(activity, R.string.load_data_fail, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        }
                    }
                    Logger.e(TAG4, "获取失败");
                }
                break;
                case failureCode: {
                    DialogUtils.dismissDialog(loadingDialog);
                    String desc = (String) msg.obj;
                    if (TextUtils.isEmpty(desc)) {
                        // An empty description, as sent by the generic failure path, falls back to
                        // the operate_fail string.
                        Toast.makeText(activity.getApplicationContext(), R.string.operate_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case successCode: {
                    DialogUtils.dismissDialog(loadingDialog);
                    Toast.makeText(activity.getApplicationContext(), R.string.creating, Toast.LENGTH_SHORT).show();
                    // The fragment closes only on success, so after a failure the form stays open
                    // for another try.
                    dismissDialog();
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each type view selects itself and clears the other two, keeping exactly one
            // selected.
            case R.id.fireware_type1: {
                baseTypeView.setSelected(true);
                gmsTypeView.setSelected(false);
                gmsXpTypeView.setSelected(false);
            }
            break;
            case R.id.fireware_type2: {
                baseTypeView.setSelected(false);
                gmsTypeView.setSelected(true);
                gmsXpTypeView.setSelected(false);
            }
            break;
            case R.id.fireware_type3: {
                baseTypeView.setSelected(false);
                gmsTypeView.setSelected(false);
                gmsXpTypeView.setSelected(true);
            }
            break;
            case R.id.confirm: {
                String fireType = "base";
                // The checks run in order and a later match wins, so if both gms views were
                // selected the result would be "gmsxp".
                if (gmsTypeView.isSelected()) {
                    fireType = "gms";
                }
                if (gmsXpTypeView.isSelected()) {
                    fireType = "gmsxp";
                }
                Logger.e(TAG4, "fireType=" + fireType);

                String dns = dnsList.get(0);
                // Choosing the custom entry requires typed text that NetworkUtils.isValidIp
                // accepts; otherwise a toast is shown and nothing is sent.
                if (dnsSpinner.getSelectedPosition() == dnsList.size() - 1) {
                    dns = dnsInput.getText().toString();
                    if (TextUtils.isEmpty(dns) || !NetworkUtils.isValidIp(dns)) {
                        Toast.makeText(getContext(), R.string.please_select_dns, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    dns = dnsList.get(dnsSpinner.getSelectedPosition());
                }
                Logger.e(TAG4, "dns=" + dns);

                String fps = fpsList.get(0);
                if (fpsSpinner.getSelectedPosition() == fpsList.size() - 1) {
                    // Custom fps text is only required to be non-empty before it is sent.
                    fps = fpsInput.getText().toString();
                    if (TextUtils.isEmpty(fps)) {
                        Toast.makeText(getContext(), R.string.please_select_fps, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    fps = fpsList.get(fpsSpinner.getSelectedPosition());
                }
                Logger.e(TAG4, "fps=" + fps);

                // Final check before sending; with the steps above, all three values are already
                // non-empty when they reach it.
                if (TextUtils.isEmpty(fireType) || TextUtils.isEmpty(dns) || TextUtils.isEmpty(fps)) {
                    Toast.makeText(getContext(), R.string.please_select, Toast.LENGTH_SHORT).show();
                    return;
                }
                createDevice(null, fireType, dns, fps);
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        Bundle args = getArguments();
        // Requires arguments with "host" and "port"; without any arguments getArguments returns
        // null and this line throws.
        baseUrl = "http://" + args.getString("host") + ":" + args.getString("port");
        caseNumber = args.getString("number");
        Logger.e(TAG4, "number=" + caseNumber);
    }

}
