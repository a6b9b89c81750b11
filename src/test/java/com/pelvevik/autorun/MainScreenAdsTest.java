/*
 * Checks MainActivity's handling of ads and rewards queued on BackendServer through addAd and
 * offerReward. PayTests.login creates and logs in the user, and stop undoes PayTests' shared state
 * after closing the screens. The floating-ad test builds MainActivity through its own controller
 * so that pause and resume can simulate coming back from the ad page, which opens the reward
 * screen. The popup test logs in through Screens and follows the popup ad to a game-tool payment
 * that is left unpaid.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.ads.AdInfo;

import backend.AccountApi;
import backend.BackendServer;
import backend.PayApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The main screen's ads from the backend stand-in: the floating reward ad and the popup ad dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsTest {
    private static final String PHONE = "13800000007";
    private final Screens screens = new Screens();
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        user = PayTests.login(backend, PHONE);
    }

    @After
    public void stop() {
        screens.close();
        PayTests.reset();
        backend.stop();
    }

    @Test
    public void theFloatingAdOpensItsPageAndBackOnTheMainScreenTheRewardIsShown() throws Exception {
        // The ad's att object carries is_show "1"; the test then waits for hotFloatView to become
        // visible.
        backend.accounts.addAd("float", "f1", "Lucky draw", AdInfo.AdType.typeWeb, backend.baseUrl() + "html/draw.html", "")
                .put("att", new JSONObject().put("is_show", "1"));
        backend.money.offerReward("Ad reward", "Take 20 score");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        screens.waitFor(() -> main.findViewById(R.id.hotFloatView).getVisibility() == View.VISIBLE);
        Screens.click(main, R.id.hotFloatView);
        // Only the launched intent's class is checked; the web page itself is never started.
        Intent page = screens.next();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

        // Pausing and resuming simulates a return from the ad page, and the reward offered earlier
        // then opens RewardActivity.
        controller.pause().resume();
        RewardActivity reward = screens.next(RewardActivity.class);
        assertEquals("Ad reward", Screens.text(reward, R.id.titleView));
        ((ViewGroup) reward.findViewById(R.id.buttonLay)).getChildAt(0).performClick();
        screens.waitForToast("20 score received");
        assertEquals(20, user.score);
        // Destroys the controller-built activity, which Screens did not start and so does not
        // close.
        controller.pause().stop().destroy();
    }

    @Test
    public void aPopupAdOpensItsDialogAndItsGameToolPaymentEndsUnpaid() throws Exception {
        backend.accounts.addAd("popup", "p1", "Game tools", AdInfo.AdType.typeActivity,
                GameToolPaymentActivity.class.getName(), "");
        // Logging in brings up the popup ad, whose type names GameToolPaymentActivity as the
        // screen to open.
        screens.loggedIn(PHONE, "123456", 0);
        ShowAdDialogActivity dialog = screens.next(ShowAdDialogActivity.class);
        Screens.click(dialog, R.id.headImage);
        assertTrue(dialog.isFinishing());

        final GameToolPaymentActivity tool = screens.next(GameToolPaymentActivity.class);
        PayTests.clickRow(screens, tool, R.id.gridview, 0);
        Screens.click(tool, R.id.pay_now);
        // Waits until the server holds an order and no progress dialog is showing, so the order's
        // state is read after the screen has finished its request.
        screens.waitFor(() -> !backend.pay.ordersOf(user).isEmpty() && !PayTests.dialogShowing());
        PayApi.Order order = backend.pay.ordersOf(user).get(0);
        assertEquals("401", order.packageId);
        // The order stays WAITING, and the screen stays open with RESULT_CANCELED, because no
        // payment completes.
        assertEquals(PayApi.WAITING, order.state);
        assertFalse(tool.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(tool).getResultCode());
    }
}
