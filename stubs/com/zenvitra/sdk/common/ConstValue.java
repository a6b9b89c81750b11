// Stand-in for com.zenvitra.sdk.common.ConstValue of the ZenviTra pay SDK (not served, billing service not rebuilt):
// the SDK's constants that the tree reads, with placeholder hosts and keys.
package com.zenvitra.sdk.common;

public class ConstValue {

    // The vendor's signing key is not known here; requests are signed without it.
    public static final String SDK_PRIVATE_KEY = "";

    // WeChat app id of the pay channel (placeholder, as in the share helpers)
    public static final String APP_ID = "YOUR_WX_APP_ID";

    public static final String SDK_SERVER_HOST = "http://pay.gamesdk.example";

    public static final String APP_SERVER_URL = SDK_SERVER_HOST + "/AppServer.php";
    public static final String PAYMENT_GETORDER_URL = SDK_SERVER_HOST + "/GetOrder.php";
    public static final String QUERY_SYNEORDER_URL = SDK_SERVER_HOST + "/QuerySyncOrder.php";
    public static final String REQUEST_SMS_VCODE_URL = SDK_SERVER_HOST + "/GetPhoneVCode.php";
    public static final String REQUEST_VCODE_URL = SDK_SERVER_HOST + "/GetVCode.php";
    public static final String UPDATE_URL = SDK_SERVER_HOST + "/Update.php";

    // Whether the SDK checks for its own updates
    public static boolean UPDATE_FLAG = true;

}
