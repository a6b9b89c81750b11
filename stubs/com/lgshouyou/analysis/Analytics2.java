// Stand-in for the com.lgshouyou.analysis start-up statistics entry, for which no library is served.
// It only records that it was initialised; no statistics server is reached.
package com.lgshouyou.analysis;

import android.content.Context;
import android.util.Log;

public class Analytics2 {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.d("Analytics2", "init " + appContext.getPackageName());
    }
}
