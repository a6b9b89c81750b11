/*
 * Parses the logged-in user and membership data from a server JSON reply, keeps the last account
 * and password through PrefUtils, and turns forced-relogin response codes into a launch of the
 * login screen. parseUser fills the base fields, then calls parseVipInfo, which writes membership
 * fields straight onto that same user. isForceLoginCode also flags AppConstants.currentUser, so
 * every redirect helper changes that shared user.
 */
package com.pelvevik.autorun.bean;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.UserAccountStore;
import com.pelvevik.autorun.tools.JsonUtils;
import com.pelvevik.autorun.tools.Logger;
import com.pelvevik.autorun.tools.PrefUtils;

import org.json.JSONObject;

/**
 * 用户
 * 
 */
public class UserInfo {
	/**
	 * Preference file holding KEY_ACCOUNT and KEY_PWD; clearLastUser wipes the whole file.
	 */
	public static final String PREF_LAST_USER = "lastest_userinfo";

	public static final String KEY_ACCOUNT = "user_account";

	public static final String KEY_PWD = "user_pwd";

	/**
	 * Marks the result loggedIn before VIP data is read. The VipInfo return value is discarded, so
	 * only the fields parseVipInfo sets on the user survive. Returns null for null input or if a
	 * read here throws.
	 */
	public static UserInfo parseUser(JSONObject json) {
		UserInfo user = null;
		if (json != null) {
			try {
				UserInfo parsed = new UserInfo();
				parsed.uid = JsonUtils.getStringOrDefault("uid", json, "");
				parsed.userName = JsonUtils.getStringOrDefault("uname", json, "");
				parsed.token = JsonUtils.getStringOrDefault("token", json, "");
				parsed.pushMsg = JsonUtils.getStringOrDefault("pushmsg", json, "");
				parsed.score = JsonUtils.getIntOrDefault("score", json, 0);
				parsed.loggedIn = true;
				parseVipInfo("login Vip", parsed, JsonUtils.getJSONObject("vip_info", json));
				user = parsed;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return user;
	}

	public static UserInfo fromJson(JSONObject json) {
		return parseUser(json);
	}

	public static boolean isComplete(UserInfo ui) {
		return ui != null && !TextUtils.isEmpty(ui.uid) && !TextUtils.isEmpty(ui.token);
	}

	public static class VipInfo {
		public String limgUrl;

		public String uimgUrl;

		public String uimgToUrl;

		public int dGval;

		public int upGval;

		public int gval;

		public String upVip;

		public int getRemaining() {
			return upGval - gval;
		}

		/**
		 * Truncated integer percent: gval 37 of upGval 120 gives 3700 / 120 = 30; a non-positive
		 * upGval yields 0 instead of dividing by zero.
		 */
		public int getUsedPercent() {
			return upGval > 0 ? (gval * 100) / upGval : 0;
		}
	}

	/**
	 * Sets is_vip, vip_extime and ex_day on ui first, so they stay set even if a later read throws
	 * and null is returned. The "img" value is a JSON object held in a string and is parsed only
	 * when non-empty and wrapped in braces. Logs with tag and returns null when ui or vipJson is
	 * null.
	 */
	public static UserInfo.VipInfo parseVipInfo(String tag, UserInfo ui, JSONObject vipJson) {
		VipInfo vi = null;
		try {
			if (ui == null) {
				Logger.e(tag, "userInfo is null");
				return vi;
			}
			if (vipJson != null) {
				boolean isVip = JsonUtils.getBoolean("is_vip", vipJson, false);
				String vip_extime = JsonUtils.getStringOrDefault("vip_extime", vipJson, "");
				int exDay = JsonUtils.getInt("ex_day", vipJson);
				ui.vip = isVip;
				ui.vipExpireTime = vip_extime;
				ui.exDays = exDay;
				VipInfo info = new VipInfo();
				String imgJson = JsonUtils.getString("img", vipJson);
				if (!TextUtils.isEmpty(imgJson) && imgJson.startsWith("{") && imgJson.endsWith("}")) {
					JSONObject imgObj = new JSONObject(imgJson);
					ui.iconUrl = JsonUtils.getString("icon", imgObj);
					ui.curVip = JsonUtils.getString("cur_vip", imgObj);
					info.limgUrl = JsonUtils.getString("limg", imgObj);
					info.uimgUrl = JsonUtils.getString("uimg", imgObj);
					info.uimgToUrl = JsonUtils.getString("uimg_to", imgObj);
				}
				JSONObject gval = JsonUtils.getJSONObject("gval", vipJson);
				info.dGval = JsonUtils.getInt("d_gval", gval);
				info.upGval = JsonUtils.getInt("up_gval", gval);
				info.gval = JsonUtils.getInt("gval", gval);
				info.upVip = JsonUtils.getString("up_vip", gval);
				vi = info;
			} else {
				Logger.e(tag, "vipJson is null");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return vi;
	}

	/**
	 * The assignment inside the condition both records and tests the result; the login screen
	 * opens with all three options false.
	 */
	public static boolean redirectOnLoginCode(Activity activity, String code) {
		boolean redirect = false;
		if (redirect = isForceLoginCode(code)) {
			LoginActivity.launchWithOptions(activity, false, false, false);
		}
		return redirect;
	}

	public static boolean redirectOnLoginCodeAlt(Activity activity, String code) {
		return redirectOnLoginCode(activity, code);
	}

	public static boolean handleErrorCode(Activity activity, String code) {
		return redirectOnLoginCode(activity, code);
	}

	public static boolean handleResultCode(Activity activity, String code) {
		return redirectOnLoginCode(activity, code);
	}

	public static boolean checkResponseCode(Activity activity, String code) {
		return redirectOnLoginCode(activity, code);
	}

	/**
	 * Same as the two-argument form, but with verifyToken passed explicitly as false.
	 */
	public static boolean checkLoginCode(Activity activity, String code) {
		return redirectOnLoginCode(activity, code, false);
	}

	public static boolean isPushEnabled(UserInfo ui) {
		return ui != null && !TextUtils.isEmpty(ui.pushMsg) && "1".equals(ui.pushMsg);
	}

	public static boolean redirectOnLoginCode(Activity activity, String code, boolean verifyToken) {
		boolean redirect = false;
		if (redirect = isForceLoginCode(code)) {
			LoginActivity.launchWithOptions(activity, false, false, verifyToken);
		}
		return redirect;
	}

	/**
	 * 检查是否重登录
	 */
	public static boolean isForceLoginCode(String code) {
		if ("3030".equals(code) || "3033".equals(code)) {
			UserInfo ui = AppConstants.currentUser;
			if (ui != null) {
				ui.forceRelogin = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Tests that the keys exist rather than that they are non-empty, so an account whose password
	 * was blanked may still pass, unlike hasSavedCredentials.
	 */
	public static boolean hasSavedAccount(Context c) {
		return PrefUtils.contains(c, PREF_LAST_USER, KEY_ACCOUNT) && PrefUtils.contains(c, PREF_LAST_USER, KEY_PWD);
	}

	public static boolean hasSavedCredentials(Context c) {
		String account = getSavedAccount(c);
		String pwd = getSavedPassword(c);
		return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd);
	}

	public static String getSavedAccount(Context c) {
		return (String) PrefUtils.get(c, PREF_LAST_USER, KEY_ACCOUNT, "");
	}

	public static String getUserName(Context c) {
		return getSavedAccount(c);
	}

	public static String getUserId(Context c) {
		return getSavedAccount(c);
	}

	public static String getSavedPassword(Context c) {
		return (String) PrefUtils.get(c, PREF_LAST_USER, KEY_PWD, "");
	}

	/**
	 * Writes the pair to the last-user preferences and to UserAccountStore; a failure is only
	 * printed, so earlier writes remain if a later one throws.
	 */
	public static void saveCredentials(Context c, String account, String pwd) {
		try {
			PrefUtils.put(c, PREF_LAST_USER, KEY_ACCOUNT, account);
			PrefUtils.put(c, PREF_LAST_USER, KEY_PWD, pwd);
			UserAccountStore.saveUserAccount(c, account, pwd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void clearLastUser(Context c) {
		PrefUtils.clear(c, PREF_LAST_USER);
	}

	/**
	 * Keeps the account but blanks the password, so hasSavedCredentials becomes false.
	 */
	public static void clearPassword(Context c) {
		PrefUtils.put(c, PREF_LAST_USER, KEY_PWD, "");
	}

	public String uid, userName, token, iconUrl, curVip, pushMsg, extra;

	public String remark, vipExpireTime;

	public boolean loggedIn = false, autoLogin = false, forceRelogin = false;

	public int score, exDays;

	private boolean vip;

	public boolean isVip() {
		return vip;
	}

	public boolean hasExpiryDays() {
		return exDays > 0;
	}

	/**
	 * A user is a member when flagged VIP or when ex_day was above zero.
	 */
	public boolean isMember() {
		return isVip() || hasExpiryDays();
	}

	public static String cachedSession;
}
