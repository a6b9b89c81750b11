/*
 * Runs each buy and pay flow end to end against a fresh BackendServer per test. @Before starts the
 * server and logs a user in through PayTests.login. Each test opens a pay screen from
 * PayTests.host, picks a package row and presses pay, and waitForOrder reads back the order the
 * server recorded. Since the payment never completes, each order is expected to stay WAITING while
 * the screen stays open with RESULT_CANCELED. The VIP test then marks its order paid on the server
 * to see the centre change. @After closes the screens, clears static app flags and stops the
 * server.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import backend.AccountApi;
import backend.BackendServer;
import backend.PayApi;

import com.pelvevik.autorun.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Buying and paying jobs, each started the way the app starts its screen. The pay SDK stand-in answers every payment
 * as failed: the order stays unpaid on the server and the pay screen stays open without a result.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * One instance per test: it hands out the next started activity of a given class and polls
     * conditions.
     */
    private final Screens screens = new Screens();
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // login stores the backend user's token as AppConstants' current user, so screens started
        // afterwards call the backend as this user.
        user = PayTests.login(backend, "13800000002");
    }

    @After
    public void stop() {
        screens.close();
        // These AppConstants flags are static, so without this reset they would carry into the
        // next test run in the same JVM.
        PayTests.reset();
        backend.stop();
    }

    /** Waits for the user's newest order and for the pay screen to leave its progress dialog. */
    private PayApi.Order waitForOrder(final Activity payScreen) {
        // Refilled on every poll, so a list from an earlier poll never satisfies the wait.
        final List<PayApi.Order> orders = new ArrayList<PayApi.Order>();
        screens.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                orders.clear();
                orders.addAll(backend.pay.ordersOf(user));
                // The order alone is not enough: the progress dialog must also be gone, so the
                // checks below see the screen after its payment has failed.
                return !orders.isEmpty() && !PayTests.dialogShowing();
            }
        });
        // Exactly one order must exist, and that is the one returned.
        assertEquals(1, orders.size());
        PayApi.Order order = orders.get(0);
        assertEquals(PayApi.WAITING, order.state);
        // A failed payment shows as an open screen with RESULT_CANCELED and an order still
        // WAITING.
        assertFalse(payScreen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(payScreen).getResultCode());
        return order;
    }

    @Test
    public void buyDeviceAsksForANewDeviceAndOrdersIt() throws Exception {
        NewBuyPaymentActivity.launch(PayTests.host());
        NewBuyPaymentActivity buy = screens.next(NewBuyPaymentActivity.class);
        PayTests.clickRow(screens, buy, R.id.listView, 0);
        Screens.click(buy, R.id.pay_now);

        PayApi.Order order = waitForOrder(buy);
        // Row 0 of the buy screen is package "101" at 30. Buying a new device also requests
        // pay/device_id.php, which the single renew below must not do.
        assertEquals("101", order.packageId);
        assertEquals(30f, order.total, 0.001f);
        assertEquals(1, order.terms.size());
        assertTrue(backend.requests().contains("pay/device_id.php"));
    }

    @Test
    public void trialBuyFromTheBuyScreenOrdersTheExclusiveType() throws Exception {
        NewBuyPaymentActivity.launch(PayTests.host());
        NewBuyPaymentActivity buy = screens.next(NewBuyPaymentActivity.class);
        // For this user the buy screen's head button reads new_user_tryplay and opens the trial
        // screen.
        assertEquals(buy.getString(R.string.new_user_tryplay), Screens.text(buy, R.id.head_button));
        Screens.click(buy, R.id.head_button);
        FreeBuyPaymentActivity trial = screens.next(FreeBuyPaymentActivity.class);
        PayTests.clickRow(screens, trial, R.id.listView, 0);
        Screens.click(trial, R.id.pay_now);

        PayApi.Order order = waitForOrder(trial);
        // The trial orders package "121" with a quantity of 1.
        assertEquals("121", order.packageId);
        assertEquals(1, order.num);
    }

    @Test
    public void renewOneDeviceOrdersThatDevice() throws Exception {
        // Renewing with one device id ("D77") leaves the buy-number row GONE.
        PaymentActivity.start15(PayTests.host(), "11", "1", "D77");
        PaymentActivity renew = screens.next(PaymentActivity.class);
        assertEquals(View.GONE, renew.findViewById(R.id.selectBuyNumLay).getVisibility());
        PayTests.clickRow(screens, renew, R.id.listView, 1);
        Screens.click(renew, R.id.pay_now);

        PayApi.Order order = waitForOrder(renew);
        assertEquals(Arrays.asList("D77"), order.terms);
        // Row 1 costs 9.9, and the order carries just "D77".
        assertEquals(9.9f, order.total, 0.001f);
        assertFalse(backend.requests().contains("pay/device_id.php"));
    }

    @Test
    public void renewSeveralDevicesAtOnceOrdersThemAll() throws Exception {
        // DeviceInfo objects with only their ids set are enough for the one-key flow.
        ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (String id : new String[]{"D1", "D2"}) {
            DeviceInfo d = new DeviceInfo();
            d.id = id;
            devices.add(d);
        }
        OneKeyPaySelectDevicePackageActivity.start(PayTests.host(), devices, "11", "1");
        OneKeyPaySelectDevicePackageActivity select = screens.next(OneKeyPaySelectDevicePackageActivity.class);
        PayTests.clickRow(screens, select, R.id.listView, 0);
        Screens.click(select, R.id.pay_now);
        OneKeyPaymentActivity pay = screens.next(OneKeyPaymentActivity.class);
        // Two devices at row 0's price of 30 give 2 × 30 = 60, shown before paying and then
        // ordered.
        assertEquals(pay.getString(R.string.total_pay, "60"), Screens.text(pay, R.id.totalView));
        Screens.click(pay, R.id.payView);

        PayApi.Order order = waitForOrder(pay);
        assertEquals(Arrays.asList("D1", "D2"), order.terms);
        assertEquals(60f, order.total, 0.001f);
    }

    @Test
    public void vipCenterOpensVipPaymentForANonMember() throws Exception {
        VipCenterActivity.openVipCenter(PayTests.host());
        final VipCenterActivity center = screens.next(VipCenterActivity.class);
        // The button texts depend on the member state loaded from the backend, so the test waits
        // until the top button reads open_vip_now.
        screens.waitFor(() -> center.getString(R.string.open_vip_now).equals(Screens.text(center, R.id.topBuyButton)));
        assertEquals(center.getString(R.string.open_vip_now), Screens.text(center, R.id.bottomBuyButton));
        Screens.click(center, R.id.moreDetail);
        // moreDetail starts a web screen whose intent_web_url is the backend base URL plus
        // html/vip_rule.html.
        assertEquals(backend.baseUrl() + "html/vip_rule.html", screens.next().getStringExtra("intent_web_url"));
        Screens.click(center, R.id.topBuyButton);
        VipPaymenyActivity vip = screens.next(VipPaymenyActivity.class);
        PayTests.clickRow(screens, vip, R.id.listView, 0);
        Screens.click(vip, R.id.payView);

        PayApi.Order order = waitForOrder(vip);
        assertEquals("vip", order.type);
        assertEquals("501", order.packageId);
        // Placing the order alone does not make the user a member.
        assertFalse(user.vip);
        // once the pay channel reports the order paid, the centre shows a member
        assertTrue(backend.pay.payWith(order.id));
        VipCenterActivity.openVipCenter(PayTests.host());
        final VipCenterActivity member = screens.next(VipCenterActivity.class);
        screens.waitFor(() -> member.getString(R.string.open_vip_now1).equals(Screens.text(member, R.id.topBuyButton)));
        assertEquals(View.GONE, member.findViewById(R.id.bottomBuyButton).getVisibility());
        assertTrue(user.vip);
    }

    @Test
    public void vipServiceIsBoughtFromTheVipCenter() throws Exception {
        VipCenterActivity.openVipCenter(PayTests.host());
        VipCenterActivity center = screens.next(VipCenterActivity.class);
        Screens.click(center, R.id.buyService);
        VipServicePaymentActivity service = screens.next(VipServicePaymentActivity.class);
        PayTests.clickRow(screens, service, R.id.listView, 0);
        Screens.click(service, R.id.pay_now);

        PayApi.Order order = waitForOrder(service);
        // Service orders are typed "service:" plus a name; this one totals 15.
        assertEquals("service:speed", order.type);
        assertEquals(15f, order.total, 0.001f);
    }

    @Test
    public void gameToolPaymentOrdersTheToolForTheGame() throws Exception {
        // The game id passed here comes back in the order type as "game:g9"; regular tools are
        // rows of gridview.
        GameToolPaymentActivity.startForResult(PayTests.host(), "g9");
        GameToolPaymentActivity tool = screens.next(GameToolPaymentActivity.class);
        PayTests.clickRow(screens, tool, R.id.gridview, 0);
        Screens.click(tool, R.id.pay_now);

        PayApi.Order order = waitForOrder(tool);
        assertEquals("game:g9", order.type);
        assertEquals("401", order.packageId);
    }

    @Test
    public void gameToolOptionalPackageIsShownAndOrdered() throws Exception {
        GameToolPaymentActivity.startForResult(PayTests.host(), "g9");
        GameToolPaymentActivity tool = screens.next(GameToolPaymentActivity.class);
        // Picking from optGridview shows optPackageLay, and the order uses the optional package
        // "402" instead of "401".
        PayTests.clickRow(screens, tool, R.id.optGridview, 0);
        assertEquals(View.VISIBLE, tool.findViewById(R.id.optPackageLay).getVisibility());
        Screens.click(tool, R.id.pay_now);

        assertEquals("402", waitForOrder(tool).packageId);
    }

    @Test
    public void voucherOffAPriceWithCentsShowsCents() throws Exception {
        // A 3 off voucher with no minimum comes off the chosen price: row 0 gives 30 − 3 = 27, and
        // row 1 gives 9.9 − 3 = 6.9, shown as "6.9".
        backend.pay.giveVoucher(user, "3 off", 3f, 0f, 7);
        NewBuyPaymentActivity.launch(PayTests.host());
        final NewBuyPaymentActivity buy = screens.next(NewBuyPaymentActivity.class);
        PayTests.clickRow(screens, buy, R.id.listView, 0);
        screens.waitFor(() -> buy.getString(R.string.real_pay_value, "27").equals(Screens.text(buy, R.id.realPayView)));
        assertEquals(buy.getString(R.string.real_pay_value, "27"), Screens.text(buy, R.id.realPayView));
        PayTests.clickRow(screens, buy, R.id.listView, 1);
        screens.waitFor(() -> buy.getString(R.string.real_pay_value, "6.9").equals(Screens.text(buy, R.id.realPayView)));
        assertEquals(buy.getString(R.string.real_pay_value, "6.9"), Screens.text(buy, R.id.realPayView));
    }

    @Test
    public void chosenVoucherComesOffTheOrder() throws Exception {
        PayApi.Voucher small = backend.pay.giveVoucher(user, "3 off", 3f, 0f, 7);
        // The 50 off voucher needs a spend of 100, more than row 0's 30.
        backend.pay.giveVoucher(user, "50 off", 50f, 100f, 7);
        PaymentActivity.start15(PayTests.host(), "11", "1", "D77");
        PaymentActivity renew = screens.next(PaymentActivity.class);
        PayTests.clickRow(screens, renew, R.id.listView, 0);
        Screens.click(renew, R.id.selectVoucher);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(renew).getNextStartedActivityForResult();
        // selectVoucher starts SelectVoucherActivity for a result with request code 106.
        // Screens.open launches that intent so its result can be handed back by hand.
        assertEquals(106, request.requestCode);
        SelectVoucherActivity select = screens.open(request.intent);
        PayTests.waitForRows(screens, select, R.id.listview, 1);
        assertEquals(select.getString(R.string.my_voucher), Screens.text(select, R.id.head_title));
        // the 50 off voucher needs 100: it is listed but can not be chosen
        PayTests.clickRow(screens, select, R.id.listview, 1);
        assertFalse(select.isFinishing());
        // Row 0 is the usable 3 off voucher; choosing it finishes the screen with
        // RESULT_VOUCHER_SELECTED.
        PayTests.clickRow(screens, select, R.id.listview, 0);
        assertTrue(select.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(select);
        assertEquals(SelectVoucherActivity.RESULT_VOUCHER_SELECTED, shadow.getResultCode());
        // receiveResult delivers the select screen's code and intent to renew's onActivityResult,
        // which applies the voucher: 30 − 3 = 27.
        Shadows.shadowOf(renew).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(renew.getString(R.string.real_pay_value, "27"), Screens.text(renew, R.id.realPayView));
        Screens.click(renew, R.id.pay_now);

        PayApi.Order order = waitForOrder(renew);
        // The order records the voucher's rid and a cashPay of 27, and the voucher is bound to the
        // order's id.
        assertEquals(small.rid, order.rid);
        assertEquals(27f, order.cashPay, 0.001f);
        assertEquals(order.id, small.orderId);
    }

    @Test
    public void unpaidOrderIsListedAndCanBeCancelledFromItsDetail() throws Exception {
        // placeOrder creates an unpaid order for package "101" on "D5" directly on the server.
        PayApi.Order order = backend.pay.placeOrder(user, "101", "D5");
        MyOrderRecordActivity.start(PayTests.host());
        MyOrderRecordActivity record = screens.next(MyOrderRecordActivity.class);
        // menu2 opens the tab that lists this unpaid order; its row shows the order id and the
        // continue-pay label.
        Screens.click(record, R.id.menu2);
        PayTests.clickRow(screens, record, R.id.listView, 0);
        // Builds row 0's view from the adapter of the shown list, a visible fragment's first, to
        // read its texts.
        View row = PayTests.find(record, R.id.listView).getAdapter().getView(0, null, null);
        assertEquals(order.id, ((TextView) row.findViewById(R.id.orderId)).getText().toString());
        assertEquals(record.getString(R.string.order_continue_pay), ((TextView) row.findViewById(R.id.pay)).getText().toString());

        // The clickRow above opened this detail screen.
        final MyOrderDetailInfoActivity detail = screens.next(MyOrderDetailInfoActivity.class);
        screens.waitFor(() -> order.id.equals(Screens.text(detail, R.id.orderId)));
        assertEquals(detail.getString(R.string.order_state_paying), Screens.text(detail, R.id.state));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.countDownView).getVisibility());
        // Paying again from the detail fails once more, so after the dialog closes the order is
        // still WAITING.
        Screens.click(detail, R.id.pay);
        screens.waitFor(() -> !PayTests.dialogShowing());
        assertEquals(PayApi.WAITING, backend.pay.order(order.id).state);
        // cancelPay closes the order: the state reads order_state_fail, pay is disabled and the
        // server holds CLOSED.
        Screens.click(detail, R.id.cancelPay);
        screens.waitFor(() -> detail.getString(R.string.order_state_fail).equals(Screens.text(detail, R.id.state)));

        assertEquals(detail.getString(R.string.order_state_fail), Screens.text(detail, R.id.state));
        assertFalse(detail.findViewById(R.id.pay).isEnabled());
        assertEquals(PayApi.CLOSED, backend.pay.order(order.id).state);
    }
}
