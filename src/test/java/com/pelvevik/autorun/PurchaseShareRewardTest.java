/*
 * Checks that a share made from the main screen after a paid purchase earns the day's share reward
 * once, and that a second share is refused. Each round opens the buy page from the main screen,
 * pays an order on the backend and hands the page's result back to the main screen. The test then
 * accepts the share offer, picks WeChat friends in the popup and replays WeChat's "sent" answer
 * through its message channel. After two rounds it checks the refusal dialog and its retry against
 * the backend's request log and the user's vouchers.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.PopupWindow;

import backend.AccountApi;
import backend.BackendServer;

import com.pelvevik.autorun.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back on the main screen from a paid purchase, a share earns the day's share reward. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseShareRewardTest {
    /**
     * The application that WeChat's answer is sent to and whose popups and started screens are
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // This account's vouchers show whether the share reward was given.
        user = PayTests.login(backend, "13800000006");
    }

    @After
    public void stop() {
        screens.close();
        PayTests.reset();
        backend.stop();
    }

    /** The latest dialog, once it shows this message. */
    private AlertDialog dialogSaying(final String message) {
        // Waits for a showing dialog with this exact text; String.valueOf turns a missing message
        // into "null", so a dialog with no message never matches.
        screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(Shadows.shadowOf(dialog).getMessage()));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** WeChat hands its "sent" result to the app's entry screen, as it does after a share. */
    private void weixinReportsTheShareSent() throws Exception {
        // The response carries the OK error code, packed into a bundle together with the token and
        // command type keys the WeChat entry screen reads.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        bundle.putInt("_wxapi_command_type", ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // The entry screen started by the send must handle the answer and finish at once.
        assertTrue(screens.start(WXEntryActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).isFinishing());
    }

    @Test
    public void aShareAfterAPaidPurchaseEarnsTheDaysRewardAndASecondIsRefused() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Round 0 earns the reward and round 1 is refused, so the loop runs exactly twice.
        for (int round = 0; round < 2; round++) {
            // the buy page, opened from the main screen, answers 103 once the pay channel reports the order paid
            NewBuyPaymentActivity.launch(main);
            Intent buy = screens.next();
            assertEquals(NewBuyPaymentActivity.class.getName(), buy.getComponent().getClassName());
            // A different device per round gives each round its own order, and payWith must report
            // it paid before the result is handed over.
            assertTrue(backend.pay.payWith(backend.pay.placeOrder(user, "101", "D" + round).id));
            Shadows.shadowOf(main).receiveResult(buy, 103, new Intent());

            dialogSaying("Share with your friends and get a voucher").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            screens.waitFor(() -> Shadows.shadowOf(app).getLatestPopupWindow() != null
                    && Shadows.shadowOf(app).getLatestPopupWindow().isShowing());
            PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.weixin_friend).performClick();
            // Pausing and resuming the main screen around WeChat's answer matches leaving the app
            // to share and coming back.
            controller.pause();
            weixinReportsTheShareSent();
            controller.resume();
            // Only the first share gives a voucher; the second is checked after the loop through
            // its refusal.
            if (round == 0) {
                screens.waitForToast("a 3 off voucher is in your wallet");
                assertEquals("Share voucher", backend.pay.usableVouchers(user).get(0).name);
            }
        }
        // the server's refusal shows in the fail dialog; its retry asks again
        AlertDialog refused = dialogSaying("today's share reward is taken already");
        assertEquals(main.getString(R.string.get_share_reward_fail), String.valueOf(Shadows.shadowOf(refused).getTitle()));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The third reward request is the retry, after one request for each of the two rounds.
        screens.waitFor(() -> Collections.frequency(backend.requests(), "share/give_goods.php") == 3);
        dialogSaying("today's share reward is taken already");
        // The refusals and the retry added no voucher, so the first reward is still the only one.
        assertEquals(1, backend.pay.usableVouchers(user).size());
        controller.pause().stop().destroy();
    }
}
