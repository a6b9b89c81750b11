// Stand-in for com.zenvitra.sdk.bean.GetVCodeListener of the ZenviTra pay SDK (not served): the picture captcha of GetVCodeTask (null on failure).
package com.zenvitra.sdk.bean;

import android.graphics.drawable.Drawable;

public interface GetVCodeListener {

    void onGetVCodeResult(Drawable vcode, String key);

}
