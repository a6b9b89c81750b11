/*
 * Keeps saved logins as one JSON array string under a single preferences key: each read parses the
 * whole string and each write replaces it. Every change goes through without, which drops an
 * account's entries, and saveUserAccount then puts a fresh entry in front, so an account appears
 * at most once after it is saved. Passwords are stored and returned as plain strings in extra.
 */
package com.pelvevik.autorun.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的账号列表，存在 SharedPreferences 里，最近登录的在前。
 * 读出的 UserInfo 中 remark 是账号，extra 是密码。
 */
public class UserAccountStore {
    private static final String TAG = "UserAccountStore";

    private static final String PREF_FILE = "saved_user_accounts";

    private static final String KEY_ACCOUNTS = "accounts";

    private static final String FIELD_ACCOUNT = "account";

    private static final String FIELD_PWD = "pwd";

    private static JSONArray load(Context context) {
        // A missing key gives the "" default, which leads to an empty array.
        String text = (String) PrefUtils.get(context, PREF_FILE, KEY_ACCOUNTS, "");
        if (!TextUtils.isEmpty(text)) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                // Unparseable text is logged and read as no saved accounts; it stays in
                // preferences until the next store overwrites it.
                Logger.error(TAG, e);
            }
        }
        return new JSONArray();
    }

    private static boolean store(Context context, JSONArray array) {
        return PrefUtils.put(context, PREF_FILE, KEY_ACCOUNTS, array.toString());
    }

    /**
     * 去掉 account 后的列表。
     */
    private static JSONArray without(JSONArray array, String account) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not JSON objects are dropped too, and the order of the rest is
            // kept; a null account matches nothing, because optString never returns null.
            if (item != null && !item.optString(FIELD_ACCOUNT).equals(account)) {
                result.put(item);
            }
        }
        return result;
    }

    public static List<UserInfo> getAccountList(Context context) {
        List<UserInfo> list = new ArrayList<UserInfo>();
        JSONArray array = load(context);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                UserInfo info = new UserInfo();
                info.remark = item.optString(FIELD_ACCOUNT);
                info.extra = item.optString(FIELD_PWD);
                list.add(info);
            }
        }
        return list;
    }

    public static boolean hasSavedAccounts(Context context) {
        return load(context).length() > 0;
    }

    /**
     * 保存账号（已有的移到最前并更新密码）。
     */
    public static boolean saveUserAccount(Context context, String account, String pwd) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        try {
            // Removing the account first and adding it back in front moves it to the top: saving
            // "a" over [b, a] gives [a, b] with a's new password.
            JSONArray old = without(load(context), account);
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put(FIELD_ACCOUNT, account);
            // A null password is stored as "", so later reads through optString also return "".
            item.put(FIELD_PWD, pwd == null ? "" : pwd);
            array.put(item);
            for (int i = 0; i < old.length(); i++) {
                array.put(old.get(i));
            }
            return store(context, array);
        } catch (JSONException e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    public static boolean deleteAccount(Context context, String account) {
        JSONArray array = load(context);
        JSONArray rest = without(array, account);
        // Writes only when something was removed; otherwise && skips store, and false is returned
        // without touching preferences.
        return rest.length() < array.length() && store(context, rest);
    }
}
