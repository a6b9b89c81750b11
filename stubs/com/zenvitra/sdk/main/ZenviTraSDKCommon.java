// Stand-in for com.zenvitra.sdk.main.ZenviTraSDKCommon of the ZenviTra pay SDK (billing service, not served and not
// rebuilt). It opens no pay page and takes no money: every doPay is answered, asynchronously on the main thread,
// as a failed payment. Only a test may make it answer paid, through setAnswerPaidForTests(true) (off by default).
package com.zenvitra.sdk.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ZenviTraSDKCommon {

    // Messages of handler (WXPayEntryActivity sends them too)
    public static final int MSG_PAY_OK = 4;
    public static final int MSG_PAY_ERROR = 5;
    public static final int MSG_PAY_CANCEL = 10;

    public interface UserPayResultListener {

        void onPaySuccess();

        void onPayFailed();

        void onPayCancel();

    }

    private static ZenviTraSDKCommon instance;

    private static boolean answerPaidForTests = false;

    private static String userId = "";
    private static String userState = "";

    // The listener of the payment in flight, answered by the next message of handler
    private static UserPayResultListener pendingListener;

    // Delivers the outcome of a payment to its listener on the main thread
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UserPayResultListener listener = pendingListener;
            pendingListener = null;
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PAY_OK:
                    // No payment can have been made through this stand-in unless a test said so
                    if (answerPaidForTests) {
                        listener.onPaySuccess();
                    } else {
                        listener.onPayFailed();
                    }
                    break;
                case MSG_PAY_CANCEL:
                    listener.onPayCancel();
                    break;
                default:
                    listener.onPayFailed();
                    break;
            }
        }
    };

    public static synchronized ZenviTraSDKCommon getInstance() {
        if (instance == null) {
            instance = new ZenviTraSDKCommon();
        }
        return instance;
    }

    // Only for tests: true makes the following payments answer paid. Off by default.
    public static void setAnswerPaidForTests(boolean paid) {
        answerPaidForTests = paid;
    }

    // The user the next payments are made for
    public static void doSet(String uid, String state) {
        userId = uid == null ? "" : uid;
        userState = state == null ? "" : state;
    }

    /**
     * Starts paying order cpOrderId. The outcome reaches listener later on the main thread; this stand-in
     * answers a failed payment (paid only when a test asked for it).
     */
    public void doPay(Activity act, String cpOrderId, String productId, String productName, String notifyUrl,
                      String cpUid, String cpUname, String userToken, String cpSvrid, String amount, String ext,
                      UserPayResultListener listener) {
        pendingListener = listener;
        handler.sendEmptyMessage(answerPaidForTests ? MSG_PAY_OK : MSG_PAY_ERROR);
    }

}
