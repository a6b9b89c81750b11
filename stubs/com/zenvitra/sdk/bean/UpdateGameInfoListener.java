// Stand-in for com.zenvitra.sdk.bean.UpdateGameInfoListener of the ZenviTra pay SDK (not served): the result of UpdateGameInfoTask.
package com.zenvitra.sdk.bean;

public interface UpdateGameInfoListener {

    void onUpdateGameInfoResult(String time);

}
