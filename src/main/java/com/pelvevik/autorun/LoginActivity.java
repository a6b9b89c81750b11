/*
 * Runs the login screen: it fills the account and password fields from saved credentials, checks
 * what the user types, and logs in on a worker thread. Worker threads report results only by
 * posting what-codes to a handler; handleMessage then updates the UI on the activity side, for
 * example dismissing the loading dialog, toasting errors or finishing the screen. When the server
 * answers that a verification code is needed, needCode and savedAccount switch on a code row,
 * which stays tied to that phone number. Sending a code starts a 60-second countdown on its
 * button, driven by delayed handler messages, and stores the returned key for the next login call.
 */
package com.pelvevik.autorun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.pelvevik.autorun.adapter.AccountAdapter;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.HttpHelper;
import com.pelvevik.autorun.config.ServerApi;
import com.pelvevik.autorun.config.UserAccountStore;
import com.pelvevik.autorun.tools.DensityUtils;
import com.pelvevik.autorun.tools.DialogUtils;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.NetworkUtils;
import com.pelvevik.autorun.tools.PrefUtils;
import com.pelvevik.autorun.view.listener.ClickListeners;
import com.lgshouyou.analysis.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushHelper;

import java.util.List;

import org.json.JSONObject;

import app.callbacks.MessageListener;
import app.callbacks.WeakHandler;

/**
 * 登录和注册界面
 */
public class LoginActivity extends Activity implements View.OnClickListener, MessageListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Intent extra keys: putLoginExtras writes these four and readIntentExtras reads them back, so
     * both sides must use the same constants.
     */
    private static final String EXTRA_NEED_CODE = "need_code";
    private static final String EXTRA_NEED_CLEAR_LOGIN_DATA = "need_clear_login_data";
    private static final String EXTRA_NEED_GO_MAIN = "need_go_main";
    private static final String EXTRA_FROM_TIEZI = "from_tiezi";

    private View loginLay;
    private View accountLay;

    private EditText accountInput;
    private View clearAccountView;
    private ImageView moreAccountView;

    private EditText passwordInput;
    private View clearPasswordView;
    private ImageView seePasswordView;
    private LinearLayout codeLayout;
    private EditText codeInput;
    private View clearCodeView;

    private TextView sendCodeButton;
    private ImageView rememberView;
    private TextView forgetPasswordView;
    private TextView registerView;
    private TextView loginButton;

    /**
     * Phone number that a code is needed for; the account watcher shows the code row only while
     * the typed account equals it.
     */
    private String savedAccount;

    /**
     * Preference key for the remember-password switch; isRemembered reads it with a default of
     * true, so remembering stays on until the user turns it off.
     */
    private final String rememberKey = "remenber_password";//保存记住密码数据key

    private final int MSG_CODE_SENT = 0x01;//验证码发送成功
    private final int MSG_CODE_FAIL = 0x02;//验证码发送失败
    private final int MSG_COUNTDOWN_TICK = 0x03;//倒计时
    private final int MSG_LOGIN_SUCCESS = 0x04;//登录成功
    private final int MSG_LOGIN_FAIL = 0x05;//登录失败

    /**
     * Built with this activity as its MessageListener; the what-codes above are meant to come back
     * through handleMessage.
     */
    private Handler handler = new WeakHandler(this);//消息处理

    /**
     * Created in login and dismissed in the success and failure branches of handleMessage.
     */
    private AlertDialog loadingDialog = null;

    /**
     * True once a code is required, either from the intent extra or after a server reply of
     * "2011"; it decides whether the login click reads the code field.
     */
    private boolean needCode = false;
    private boolean needGoMain = false;
    private boolean fromTieZi = false;

    /**
     * Snapshot of AppConstants.currentUser taken when the intent is read; on login success its uid
     * is compared with the new account to decide whether to start the main screen.
     */
    private UserInfo userInfo = null;

    /**
     * Starts the screen in the caller's task with clear-login-data and start-main both true and
     * the from-post flag false; any failure to start is caught and printed.
     */
    public static void launch(Context context, boolean needCode) {
        try {
            Intent intent = new Intent(context, LoginActivity.class);
            intent = putLoginExtras(intent, needCode, true, true, false);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the screen in a new task with start-main forced to false, so a successful login only
     * finishes this screen unless the stored user changes.
     */
    public static void launchWithOptions(Context context, boolean needCode, boolean needClearLoginData, boolean fromTieZi) {
        launchNewTask(context, needCode, needClearLoginData, false, fromTieZi);
    }

    private static void launchNewTask(Context context, boolean needCode, boolean needClearLoginData, boolean needStartMain, boolean fromTieZi) {
        try {
            Intent intent = new Intent(context, LoginActivity.class);
            intent = putLoginExtras(intent, needCode, needClearLoginData, needStartMain, fromTieZi);
            // NEW_TASK lets this start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the fields in two ways: from the single saved account and password when UserInfo
     * reports one, or else from the first entry of the stored account list, where remark holds the
     * account and extra the password. With no data at all it sets both fields to null, which shows
     * them empty.
     */
    private void loadSavedAccount() {
        try {
            if (UserInfo.hasSavedAccount(getApplicationContext())) {
                String account = UserInfo.getSavedAccount(getApplicationContext());
                if (!TextUtils.isEmpty(account)) {
                    String password = UserInfo.getSavedPassword(getApplicationContext());
                    showAccount(account, password);
                }
                // savedAccount is set only after showAccount, so the account watcher that fires
                // during showAccount still sees the old value and leaves the code row as
                // updateCodeLayout set it.
                if (needCode) {
                    savedAccount = account;
                }
            } else {
                List<UserInfo> userInfos = UserAccountStore.getAccountList(getApplicationContext());
                if (userInfos != null && userInfos.size() > 0) {
                    UserInfo info = userInfos.get(0);
                    showAccount(info.remark, info.extra);
                } else {
                    showAccount(null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCodeLayout() {
        setCodeLayoutVisible(needCode);
    }

    /**
     * Syncs the remember icon's selected state with the stored preference, which reads as on when
     * it has never been set.
     */
    private void updateRememberIcon() {
        try {
            if (isRemembered(getApplicationContext(), rememberKey)) {
                rememberView.setSelected(true);
            } else {
                rememberView.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run after initViews, because each step touches views found there, and after
     * readIntentExtras, because the code row's visibility comes from needCode.
     */
    private void initState() {
        updateCodeLayout();
        updateRememberIcon();
        loadSavedAccount();
    }

    /**
     * Shows the clear button while the field has any text and hides it when empty; INVISIBLE
     * rather than GONE keeps the row layout from shifting.
     */
    public static void bindClearButton(final EditText text, final View view) {
        if (text!=null && view!=null) {
            text.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Writes all four flags into the intent; a null intent is passed straight back unchanged.
     */
    private static Intent putLoginExtras(Intent intent, boolean needCode, boolean needClearLoginData, boolean needStartMain, boolean fromTieZi) {
        if (intent!=null) {
            intent.putExtra(EXTRA_NEED_CODE, needCode);
            intent.putExtra(EXTRA_NEED_CLEAR_LOGIN_DATA, needClearLoginData);
            intent.putExtra(EXTRA_NEED_GO_MAIN, needStartMain);
            intent.putExtra(EXTRA_FROM_TIEZI, fromTieZi);
        }
        return intent;
    }

    /**
     * Accepts passwords of 6 to 20 characters; for example "abc12" (5) shows the too-short toast
     * and "abc123" passes. Each rejection shows its own toast and returns false, and an unexpected
     * exception also returns false.
     */
    private boolean checkPassword(String password) {
        try {
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getApplicationContext(), R.string.input_password_hint, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (password.length() <= 5) {
                Toast.makeText(getApplicationContext(), R.string.password_too_short, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (password.length() > 20) {
                Toast.makeText(getApplicationContext(), R.string.password_too_long, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void clearText(EditText text) {
        if (text!=null) {
            text.setText("");
        }
    }

    /**
     * Loads a fixed drawable through the image loader with memory and disk caching off; RGB_565
     * uses 2 bytes per pixel instead of 4, which halves the bitmap's memory.
     */
    public static void loadBackground(ImageView imageView) {
        try {
            DisplayImageOptions loadImgOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage("drawable://2131165803", imageView, loadImgOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setRemembered(Context context, String key, boolean remembered) {
        PrefUtils.putBoolean(context, key, remembered);
    }

    /**
     * Default true: a device with no stored value treats the password as remembered.
     */
    private static boolean isRemembered(Context context, String key) {
        return PrefUtils.getBoolean(context, key, true);
    }

    /**
     * The selected state doubles as the stored visible/hidden flag, since the onClick toggle reads
     * isSelected to decide which way to switch.
     */
    public static void setPasswordIcon(ImageView imageView, boolean passwordVisible) {
        if (imageView!=null) {
            int resId;
            if (passwordVisible) {
                imageView.setSelected(true);
                resId = R.drawable.password_can_see_icon;
            } else {
                imageView.setSelected(false);
                resId = R.drawable.password_no_see_icon;
            }
            imageView.setImageResource(resId);
        }
    }

    /**
     * HideReturnsTransformationMethod shows the text in plain form, while
     * PasswordTransformationMethod masks it.
     */
    public static void setPasswordVisible(EditText editText, boolean passwordVisible) {
        if (editText!=null) {
            editText.setTransformationMethod(passwordVisible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        }
    }

    private void setCodeLayoutVisible(boolean needCode) {
        codeLayout.setVisibility(needCode ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes any pending tick messages first, so a tick already queued cannot overwrite the
     * restored label or disable the button again.
     */
    private void resetSendCodeButton() {
        if (handler!=null) {
            handler.removeMessages(MSG_COUNTDOWN_TICK);
        }
        sendCodeButton.setText(R.string.send_code);
        sendCodeButton.setEnabled(true);
        sendCodeButton.setSelected(false);
    }

    /**
     * The button's tag holds the next value to show. Starting shows "60s", stores 59 and posts a
     * tick one second later; each tick parses the tag, shows it and stores one less, so the label
     * runs 60s, 59s, ... 0s over about 60 seconds. At 0 no further tick is posted and the button
     * is reset.
     */
    private void tickCountdown(boolean start) {
        try {
            int countdown = 60;
            if (start) {
                sendCodeButton.setEnabled(false);
                sendCodeButton.setSelected(true);
            } else {
                // On a tick the value comes from the tag written by the previous step; the catch
                // below absorbs a missing or non-numeric tag.
                countdown = Integer.parseInt(sendCodeButton.getTag().toString());
            }
            sendCodeButton.setText(countdown + "s");
            if (countdown > 0) {
                countdown--;
                sendCodeButton.setTag(countdown);
                handler.sendEmptyMessageDelayed(MSG_COUNTDOWN_TICK, 1000);
            } else {
                resetSendCodeButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the account before the password on purpose: the account watcher clears the password on
     * every change, so reversing the order would wipe the password just filled in.
     */
    private void showAccount(final String account, final String password) {
        try {
            Logger.e(TAG, "setShowAccount account=" + account);
            accountInput.setText(account);
            // The cursor moves to the end only for real text; a null account leaves the field
            // empty.
            if (account!=null) {
                accountInput.setSelection(accountInput.getText().length());
            }
            passwordInput.setText(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored accounts in a drop-down under anchorView; choosing one fills the fields,
     * and deleting one removes it from storage and from the list.
     */
    public void showAccountPopup(View anchorView, int height, final List<UserInfo> userInfos) {
        try {
            Logger.e(TAG, "popup height=" + height);
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View popupView = inflater.inflate(R.layout.popupwindow_user_account_layout, null);
            final ListView listView = (ListView) popupView.findViewById(R.id.user_listview);
            int shadowWidth = (int) getResources().getDimension(R.dimen.common_shadow_width);
            // The popup is wider than the account row by one shadow width on each side;
            // showAsDropDown below then shifts it up and left by one shadow width, so the visible
            // card lines up with the row.
            final PopupWindow popupWindow = new PopupWindow(popupView, accountLay.getWidth() + shadowWidth * 2, height);

            AccountAdapter adapter = new AccountAdapter(getApplicationContext(), userInfos, new AccountAdapter.AccountActionListener() {

                @Override
                public void onAccountClick(UserInfo userInfo) {
                    try {
                        if (popupWindow!=null) {
                            popupWindow.dismiss();
                        }
                        if (userInfo!=null) {
                            showAccount(userInfo.remark, userInfo.extra);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAccountDelete(final AccountAdapter adapter, final UserInfo userInfo) {
                    if (userInfo!=null) {
                        try {
                            // The list and adapter change only when the store reports that the
                            // delete worked, so the popup never shows an entry removed from the
                            // screen but still stored.
                            boolean deleted = UserAccountStore.deleteAccount(getApplicationContext(), userInfo.remark);
                            Logger.e(TAG, "delete account:" + deleted);
                            if (deleted) {
                                userInfos.remove(userInfo);
                                adapter.notifyDataSetChanged();
                                // Refills the fields because the deleted account may be the one on
                                // show; loadSavedAccount falls back to the next stored entry or to
                                // empty fields.
                                loadSavedAccount();
                                if (userInfos==null || userInfos.size()<=0) {
                                    if (popupWindow!=null) {
                                        popupWindow.dismiss();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            listView.setAdapter(adapter);

            // Puts back the open arrow that the more-account click swapped to the close arrow.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (moreAccountView!=null) {
                        moreAccountView.setImageResource(R.drawable.login_more_account_open_img);
                    }
                }
            });
            // Focusable plus a background and outside-touchable let a touch outside or the back
            // key dismiss the popup, which also triggers the dismiss listener.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAsDropDown(anchorView, -shadowWidth, -shadowWidth);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds every view, registers this activity as click handler and attaches the text watchers;
     * initState relies on all these fields being set.
     */
    private void initViews() {
        try {

            ImageView backgroundView = (ImageView) findViewById(R.id.background);

            loadBackground(backgroundView);
            loginLay = findViewById(R.id.loginLay);
            accountLay = findViewById(R.id.accountLay);

            accountInput = (EditText) findViewById(R.id.numberInput);
            clearAccountView = findViewById(R.id.clearAccountView);
            moreAccountView = (ImageView) findViewById(R.id.more_account);

            passwordInput = (EditText) findViewById(R.id.pwdInput);
            clearPasswordView = findViewById(R.id.clearPwdView);
            seePasswordView = (ImageView) findViewById(R.id.seePwdView);

            codeLayout = (LinearLayout) findViewById(R.id.codeLay);
            codeInput = (EditText) findViewById(R.id.codeInput);
            clearCodeView = findViewById(R.id.clearCodeView);

            sendCodeButton = (TextView) findViewById(R.id.sendCode);
            rememberView = (ImageView) findViewById(R.id.remenberView);
            forgetPasswordView = (TextView) findViewById(R.id.forget_pwd);
            loginButton = (TextView) findViewById(R.id.login);
            registerView = (TextView) findViewById(R.id.register);
            registerView.setOnClickListener(this);

            accountInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Logger.e(TAG, "onTextChanged");
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Logger.e(TAG, "beforeTextChanged");
                }

                // Any change to the account, typed or set in code, empties the password so a
                // password never stays paired with a different account. When a code is pending,
                // the code row is shown only while the trimmed input equals savedAccount; for
                // example changing "13800000000" to "1380000000" hides it.
                @Override
                public void afterTextChanged(Editable s) {
                    Logger.e(TAG, "number afterTextChanged");
                    passwordInput.setText("");
                    if (needCode && !TextUtils.isEmpty(savedAccount)) {
                        String input = accountInput.getText().toString().trim();
                        boolean isAccountSame = savedAccount.equals(input);
                        setCodeLayoutVisible(isAccountSame);
                    }
                }
            });

            clearAccountView.setOnClickListener(this);
            moreAccountView.setOnClickListener(this);
            clearPasswordView.setOnClickListener(this);
            seePasswordView.setOnClickListener(this);
            clearCodeView.setOnClickListener(this);
            sendCodeButton.setOnClickListener(this);
            rememberView.setOnClickListener(this);
            forgetPasswordView.setOnClickListener(this);
            // Login clicks pass through ClickListeners.debounce with a 1000 value instead of
            // reaching this activity directly; the R.id.login case in onClick still does the work.
            loginButton.setOnClickListener(ClickListeners.debounce(this, 1000));

            bindClearButton(accountInput, clearAccountView);
            bindClearButton(passwordInput, clearPasswordView);
            bindClearButton(codeInput, clearCodeView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch flags. Clear-login-data defaults to true when the extra is absent, while
     * need-code, go-main and from-post default to false.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            // Read before initPaths runs, so the comparison on login success uses the user who was
            // current when the screen opened.
            userInfo = AppConstants.currentUser;
            boolean needClearLoginData = true;
            if (intent.hasExtra(EXTRA_NEED_CLEAR_LOGIN_DATA)) {
                needClearLoginData = intent.getBooleanExtra(EXTRA_NEED_CLEAR_LOGIN_DATA, true);
            }
            if (needClearLoginData) {
                AppConstants.initPaths(getApplicationContext(), false);//清空登录数据
            }
            needCode = intent.getBooleanExtra(EXTRA_NEED_CODE, false);
            if (intent.hasExtra(EXTRA_NEED_GO_MAIN)) {
                needGoMain = intent.getBooleanExtra(EXTRA_NEED_GO_MAIN, false);
            }
            if (intent.hasExtra(EXTRA_FROM_TIEZI)) {
                fromTieZi = intent.getBooleanExtra(EXTRA_FROM_TIEZI, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives what-codes posted by the worker threads and the countdown. It does nothing once the
     * activity is destroyed, so late replies cannot touch dead views.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            if (NetworkUtils.isActivityDestroyed(this)) {
                return;
            }
            Toast toast = null;
            switch (msg.what) {
                case MSG_CODE_FAIL:
                    // A failed code request stops the countdown at once so the user can ask again.
                    resetSendCodeButton();
                    Object msgObj = msg.obj;
                    // A null or empty server message falls back to the generic string; otherwise
                    // the server's own text is shown.
                    if (msgObj==null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
                    } else {
                        String errMsg = (String) msgObj;
                        if (TextUtils.isEmpty(errMsg)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.get_code_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    break;
                case MSG_COUNTDOWN_TICK:
                    tickCountdown(false);
                    break;
                case MSG_LOGIN_SUCCESS:
                    DialogUtils.dismissDialog(loadingDialog);
                    Toast.makeText(getApplicationContext(), R.string.login_succ, Toast.LENGTH_SHORT).show();
                    //更换别名
                    String userId = AppConstants.getCurrentUserAccount();
                    PushHelper.addAliasUmengPush(getApplicationContext(), userId);
                    // The main screen starts when the launch asked for it or when a user existed
                    // before and the new account differs from that user's uid; in every case this
                    // screen then finishes.
                    if (needGoMain || (userInfo!=null && !AppConstants.getCurrentUserAccount().equals(userInfo.uid))) {
                        AppConstants.isDownloadRunning = true;
                        MainActivity.launchWithFlags(this, true);
                    }
                    finish();
                    break;
                case MSG_LOGIN_FAIL:
                    if (msg.obj==null) {
                        toast = Toast.makeText(getApplicationContext(), R.string.login_fail, Toast.LENGTH_SHORT);
                    } else {
                        String errMsg = (String) msg.obj;
                        if (TextUtils.isEmpty(errMsg)) {
                            toast = Toast.makeText(getApplicationContext(), R.string.login_fail, Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT);
                        }
                    }
                    toast.show();
                    DialogUtils.dismissDialog(loadingDialog);
                    // Shows or hides the code row by the needCode value that the worker thread set
                    // from the reply code.
                    setCodeLayoutVisible(needCode);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the network on the calling thread, then shows the loading dialog and sends the
     * request on a new thread. vKey and code are empty strings for a normal login and hold the
     * cached key and typed code when a verification code is in use.
     */
    private void login(final String phone, final String password, final String vKey, final String code) {
        Logger.e(TAG, "login : phone=" + phone);
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog = DialogUtils.showLoadingDialog(this, R.string.logining);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String userInfoJsonStr = HttpHelper.login(phone, password, vKey, code, getApplicationContext());
                        Logger.e(TAG, "get login data=" + userInfoJsonStr);
                        if (userInfoJsonStr!=null) {
                            final JSONObject jsonObject = new JSONObject(userInfoJsonStr);
                            String rescode = jsonObject.getString("code");
                            // The reply code is compared as a string; only "200" counts as
                            // success, and anything else, including a missing "data" object, ends
                            // in a failure message.
                            if ("200".equals(rescode)) {//登录成功
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                UserInfo userInfo = UserInfo.parseUser(jsonData);

                                //保存登录信息
                                if (userInfo!=null) {
                                    // Stores the new current user before the success message is
                                    // posted, because handleMessage reads the current account from
                                    // AppConstants.
                                    AppConstants.setCurrentUser(userInfo, phone, password);
                                    fromTieZi = true;
                                    if (fromTieZi) {
                                        Logger.e(TAG, "需要2次登录");
                                        Logger.e(TAG, "2次登录 loginSucc=" + true);
                                    } else {
                                        Logger.e(TAG, "不需要2次登录");
                                    }
                                    Logger.e(TAG, "登录成功");
                                    boolean rememberPassword = isRemembered(getApplicationContext(), rememberKey);
                                    // With remembering off, an empty password is saved so the next
                                    // launch shows only the account.
                                    String rememberPwd = rememberPassword ? password : "";
                                    UserInfo.saveCredentials(getApplicationContext(), phone, rememberPwd);

                                    Analytics.getInstance().onEvent("login", userInfo.userName);

                                    MainActivity.fetchAppControlInfo(getApplicationContext());

                                    // The return skips the generic failure message at the end of
                                    // run.
                                    handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                                    return;
                                } else {
                                    Logger.e(TAG, "userinfo is null, login fail");
                                }

                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = MSG_LOGIN_FAIL;
                                String errMsg = JsonUtils.optString("msg", jsonObject, "");
                                // "2011" means a code is required: the phone is kept so the code
                                // row shows for this account only. Any other failure clears both,
                                // so the row hides again.
                                if (rescode.equals("2011")) {//需要验证码
                                    needCode = true;
                                    savedAccount = phone;//需要验证码时，保存手机号码
                                } else {
                                    needCode = false;
                                    savedAccount = null;
                                }
                                msg.obj = errMsg;
                                handler.sendMessage(msg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on a null response, a parse or network exception, or a user that
                    // could not be parsed; with no obj the generic failure text is shown.
                    handler.sendEmptyMessage(MSG_LOGIN_FAIL);
                }
            }).start();
        }
    }

    /**
     * Starts the countdown before the request, so the button is locked while the code is fetched;
     * a failure reply resets it through MSG_CODE_FAIL.
     */
    private void sendVerifyCode(final String phone) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        } else {
            tickCountdown(true);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String codeInfo = ServerApi.getRegisterCode(phone);
                        Logger.e(TAG, "get code data=" + codeInfo);
                        if (codeInfo!=null) {
                            final JSONObject jsonObject = new JSONObject(codeInfo);
                            String code = jsonObject.getString("code");
                            if (code.equals("200")) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                String vKey = JsonUtils.getString("vkey", jsonData);
                                // The key is kept in UserInfo.cachedSession, where the login click
                                // reads it and passes it with the typed code.
                                UserInfo.cachedSession = vKey;//保存
                                handler.sendEmptyMessage(MSG_CODE_SENT);
                                return;
                            } else {
                                // The server's "msg" text, or an empty string, travels in obj;
                                // handleMessage swaps an empty text for the generic failure
                                // string.
                                Message failMsg = handler.obtainMessage();
                                failMsg.what = MSG_CODE_FAIL;
                                String errMsg = JsonUtils.optString("msg", jsonObject, "");
                                failMsg.obj = errMsg;
                                handler.sendMessage(failMsg);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(MSG_CODE_FAIL);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            switch (id) {
                case R.id.seePwdView:
                    // Uses the icon's selected state as the current visibility flag and flips both
                    // the icon and the field together.
                    if (seePasswordView.isSelected()) {
                        setPasswordIcon(seePasswordView, false);
                        setPasswordVisible(passwordInput, false);
                    } else {
                        setPasswordIcon(seePasswordView, true);
                        setPasswordVisible(passwordInput, true);
                    }
                    break;
                case R.id.sendCode:
                    String phoneNumber = accountInput.getText().toString().trim();
                    // Codes are requested only for a number accepted by
                    // RegisterActivity.checkPhoneNumber, which handles its own feedback.
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), phoneNumber)) {
                        sendVerifyCode(phoneNumber);
                    }
                    break;
                case R.id.remenberView:
                    // Flips the icon's current state, stores it, then re-reads the preference so
                    // the icon always matches what was saved.
                    boolean isSelected = rememberView.isSelected();
                    isSelected = !isSelected;
                    setRemembered(getApplicationContext(), rememberKey, isSelected);
                    updateRememberIcon();
                    break;
                case R.id.clearAccountView:
                    // Clearing the account also clears the code, since a code belongs to one phone
                    // number.
                    clearText(accountInput);
                    clearText(codeInput);
                    break;
                case R.id.clearPwdView:
                    clearText(passwordInput);
                    break;
                case R.id.clearCodeView:
                    clearText(codeInput);
                    break;
                case R.id.more_account: {
                    final List<UserInfo> userInfos = UserAccountStore.getAccountList(getApplicationContext());
                    if (userInfos!=null && userInfos.size()>0) {
                        // Hides the keyboard first so it does not cover the popup; the 80 ms delay
                        // gives the window time to settle before the 169 dp popup is shown under
                        // the account row.
                        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
                        if (moreAccountView!=null) {
                            moreAccountView.setImageResource(R.drawable.login_more_account_close_img);
                            moreAccountView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showAccountPopup(accountLay, DensityUtils.dip2px(getApplicationContext(), 169), userInfos);
                                }
                            }, 80);
                        }
                    }
                    break;
                }
                case R.id.forget_pwd:
                    FindPasswordActivity.start(this);
                    break;
                case R.id.register:
                    RegisterActivity.launch(this);
                    break;
                case R.id.login:
                    String accountNumber = accountInput.getText().toString().trim();
                    String accountPassword = passwordInput.getText().toString().trim();
                    // Both checks show their own feedback; the password check runs only if the
                    // number passes.
                    if (RegisterActivity.checkPhoneNumber(getApplicationContext(), accountNumber)
                            && checkPassword(accountPassword)) {
                        // The code path needs both needCode and a visible row; if the user has
                        // switched to another account, the row is hidden and a plain login with
                        // empty key and code is sent.
                        if (needCode && codeLayout.getVisibility() == View.VISIBLE) {
                            String code = codeInput.getText().toString().trim();
                            if (RegisterActivity.checkVerifyCode(getApplicationContext(), code)
                                    && RegisterActivity.checkVerifyKey(getApplicationContext(), UserInfo.cachedSession)) {
                                login(accountNumber, accountPassword, UserInfo.cachedSession, code);
                            }
                        } else {
                            login(accountNumber, accountPassword, "", "");
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before views are found, and the intent must be
        // read before initState uses needCode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupStatusBar(false);
        readIntentExtras();
        initViews();
        initState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the login screen only when both the request code and the result code equal these
        // fixed values; any other result leaves it open.
        if (requestCode==1001 && resultCode==1002) {
            finish();
        }
    }

    /**
     * Both branches set a transparent status bar with dark icons and differ only in
     * fitsSystemWindows; the alpha of 0 keeps the bar fully see-through over the background.
     */
    protected void setupStatusBar(boolean fitsSystemWindows) {
        ImmersionBar bar;
        if (fitsSystemWindows) {
            bar = ImmersionBar.with(this).statusBarColor(R.color.transparent_color).statusBarDarkFont(true, 0.1f).fitsSystemWindows(true);
        } else {
            bar = ImmersionBar.with(this).statusBarColor(R.color.transparent_color).statusBarDarkFont(true, 0.1f).fitsSystemWindows(false);
        }
        bar.statusBarAlpha(0f).init();
    }
}
