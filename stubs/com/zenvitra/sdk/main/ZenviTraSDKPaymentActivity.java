// Stand-in for com.zenvitra.sdk.main.ZenviTraSDKPaymentActivity of the ZenviTra pay SDK (not served): the SDK's pay
// page. The stand-in SDK never opens it, so act stays null unless the page is shown.
package com.zenvitra.sdk.main;

import android.app.Activity;
import android.os.Bundle;

public class ZenviTraSDKPaymentActivity extends Activity {

    // The pay page on screen, finished by WXPayEntryActivity when WeChat answers
    public static Activity act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
    }

    @Override
    protected void onDestroy() {
        if (act == this) {
            act = null;
        }
        super.onDestroy();
    }

}
