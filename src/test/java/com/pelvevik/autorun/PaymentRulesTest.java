/*
 * Checks the buy and renew screens' pay rules against a backend started fresh for each test, with
 * one logged-in user whose orders and vouchers the checks read straight from the backend. Each
 * test drives the screens through Screens, which runs the main looper while the app's threads call
 * the backend, and then compares what the screens show with the orders the backend holds. The
 * helpers open the buy screen with its first package chosen, wait for placed orders, and open an
 * order's detail screen. The teardown clears the pay SDK's paid answer, destroys the opened
 * screens and stops the backend.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import backend.AccountApi;
import backend.BackendServer;
import backend.PayApi;

import com.pelvevik.autorun.bean.OrderBean;
import com.pelvevik.autorun.config.ServerApi;
import com.zenvitra.sdk.main.ZenviTraSDKCommon;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the pay jobs rest on: price, count and voucher, the server's 2012/5024 answers, the pay window. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    /**
     * Built anew for each test; its constructor clears the app's static login state before the
     * backend logs a user in.
     */
    private final Screens screens = new Screens();
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // The account logged in here owns every order and voucher the tests place or read.
        user = PayTests.login(backend, "13800000003");
    }

    @After
    public void stop() {
        // The answer-paid switch is set through a static call, so it is turned off here to keep a
        // paid answer from one test out of the next.
        ZenviTraSDKCommon.setAnswerPaidForTests(false);
        // Destroys the opened screens, newest first, and clears the login before the backend they
        // talk to goes down.
        screens.close();
        PayTests.reset();
        backend.stop();
    }

    /**
     * Opens the buy screen from the host and clicks its first list row, so a package is chosen
     * before any count or pay click.
     */
    private NewBuyPaymentActivity buyScreen() throws Exception {
        NewBuyPaymentActivity.launch(PayTests.host());
        NewBuyPaymentActivity buy = screens.next(NewBuyPaymentActivity.class);
        PayTests.clickRow(screens, buy, R.id.listView, 0);
        return buy;
    }

    /**
     * Waits until the backend holds at least count orders for the user and the progress dialog has
     * closed; on a 10 s timeout it still returns the list, and the size asserts catch the miss.
     */
    private List<PayApi.Order> ordersAfterPay(final int count) {
        screens.waitFor(() -> backend.pay.ordersOf(user).size() >= count && !PayTests.dialogShowing());
        return backend.pay.ordersOf(user);
    }

    /**
     * Gives the detail screen a bean holding only the order id, then waits until the screen shows
     * that id, which means its own load of the order has come back.
     */
    private MyOrderDetailInfoActivity detailOf(Activity host, String orderId) throws Exception {
        OrderBean bean = new OrderBean();
        bean.orderId = orderId;
        MyOrderDetailInfoActivity.start(host, bean, 0);
        final MyOrderDetailInfoActivity detail = screens.next(MyOrderDetailInfoActivity.class);
        screens.waitFor(() -> orderId.equals(Screens.text(detail, R.id.orderId)));
        return detail;
    }

    @Test
    public void countIsClampedAndTheBestVoucherForTheTotalIsTakenOff() throws Exception {
        // The flat voucher has no minimum; the other needs a total of at least 50, so which one is
        // taken depends on the count.
        PayApi.Voucher any = backend.pay.giveVoucher(user, "2 off", 2f, 0f, 7);
        PayApi.Voucher from50 = backend.pay.giveVoucher(user, "5 off 50", 5f, 50f, 7);
        NewBuyPaymentActivity buy = buyScreen();
        assertEquals(buy.getString(R.string.buy_device_max_num, "10"), Screens.text(buy, R.id.buyNumDes));
        // At count 1 the total is 30, only the 2 off voucher applies, and 30 - 2 gives 28.
        assertEquals(buy.getString(R.string.real_pay_value, "28"), Screens.text(buy, R.id.realPayView));
        // Twelve clicks run past the limit of 10, so the count must stop at 10.
        for (int i = 0; i < 12; i++) {
            Screens.click(buy, R.id.addNumView);
        }
        assertEquals("10", Screens.text(buy, R.id.buyNumView));
        // Twelve clicks down from 10 must stop at 1, not at 0 or below.
        for (int i = 0; i < 12; i++) {
            Screens.click(buy, R.id.minusNumView);
        }
        assertEquals("1", Screens.text(buy, R.id.buyNumView));
        Screens.click(buy, R.id.addNumView);
        // At count 2 the total is 60, so the 5 off 50 voucher becomes usable and beats the 2 off
        // one: 60 - 5 gives 55.
        assertEquals(buy.getString(R.string.minus_voucher_value, "5"), Screens.text(buy, R.id.minusVaule));
        assertEquals(buy.getString(R.string.real_pay_value, "55"), Screens.text(buy, R.id.realPayView));
        Screens.click(buy, R.id.pay_now);

        PayApi.Order order = ordersAfterPay(1).get(0);
        assertTrue(backend.requests().contains("pay/device_order_batch.php"));
        assertEquals(2, order.num);
        // One term per unit bought, so two terms for the count of 2.
        assertEquals(2, order.terms.size());
        assertEquals(60f, order.total, 0.001f);
        assertEquals(55f, order.cashPay, 0.001f);
        // Only the voucher that was taken off is bound to the order; the other one stays unused
        // with no order id.
        assertEquals(order.id, from50.orderId);
        assertEquals(null, any.orderId);
    }

    @Test
    public void offSalePackageCanNotBeChosen() throws Exception {
        PaymentActivity.start15(PayTests.host(), "11", "1", "D3");
        PaymentActivity renew = screens.next(PaymentActivity.class);
        // Row 2 is a package that is off sale, so clicking it must leave no package chosen.
        PayTests.clickRow(screens, renew, R.id.listView, 2);
        Screens.click(renew, R.id.pay_now);

        assertEquals(renew.getString(R.string.please_choice_package), ShadowToast.getTextOfLatestToast());
        // The refusal happens on the screen, before any order reaches the backend.
        assertTrue(backend.pay.ordersOf(user).isEmpty());
    }

    @Test
    public void voucherThatCoversThePriceIsPaidWithoutTheSdk_2012() throws Exception {
        // 40 off is more than the price of the first package, so the amount to pay comes to 0.
        PayApi.Voucher voucher = backend.pay.giveVoucher(user, "40 off", 40f, 0f, 7);
        PaymentActivity.start15(PayTests.host(), "11", "1", "D3");
        PaymentActivity renew = screens.next(PaymentActivity.class);
        PayTests.clickRow(screens, renew, R.id.listView, 0);
        assertEquals(renew.getString(R.string.real_pay_value, "0"), Screens.text(renew, R.id.realPayView));
        Screens.click(renew, R.id.pay_now);
        // The server's 2012 answer lets the screen finish without calling the pay SDK, so the test
        // waits for the screen to close.
        screens.waitFor(renew::isFinishing);

        assertEquals("paid with your voucher", ShadowToast.getTextOfLatestToast());
        assertEquals(BasePaymentActivity.RESULT_PAY_SUCCESS, Shadows.shadowOf(renew).getResultCode());
        PayApi.Order order = backend.pay.ordersOf(user).get(0);
        assertEquals(PayApi.PAID, order.state);
        // The covering voucher is the one bound to the paid order.
        assertEquals(order.id, voucher.orderId);
    }

    @Test
    public void tooManyUnpaidOrdersLeadToTheOrderRecords_5024() throws Exception {
        // With one waiting order allowed and one already placed, the next order is refused with
        // the server's 5024 answer.
        backend.pay.maxWaitingOrders = 1;
        backend.pay.placeOrder(user, "102", "D4");
        NewBuyPaymentActivity buy = buyScreen();
        Screens.click(buy, R.id.addNumView);
        Screens.click(buy, R.id.pay_now);
        // the "please wait" dialog is an AlertDialog too: wait for the one that follows the server's answer
        final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wait
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().contains("waiting for payment"));
        // The dialog's positive button leads to the order records screen, and the order count
        // stays at 1, so no second order was placed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.next(MyOrderRecordActivity.class);
        assertEquals(1, backend.pay.ordersOf(user).size());
    }

    @Test
    public void countdownEndsThePayWindowAndTheOrderCanNoLongerBePaid() throws Exception {
        // A 4 s pay window keeps the countdown short enough for the waits below.
        backend.pay.payWindowSeconds = 4;
        Activity host = PayTests.host();
        final PayApi.Order order = backend.pay.placeOrder(user, "101", "D5");
        final MyOrderDetailInfoActivity detail = detailOf(host, order.id);
        // The countdown shows 00:01 to 00:04 while the window is open.
        screens.waitFor(() -> Screens.text(detail, R.id.countDownView).matches("00:0[1-4]"));
        assertTrue(Screens.text(detail, R.id.countDownView).matches("00:0[1-4]"));
        assertTrue(detail.findViewById(R.id.pay).isEnabled());
        // the screen counts on the app's clock, the server closes the order on its own (real) one
        BooleanSupplier closed = () -> detail.getString(R.string.order_pay_time_out).equals(Screens.text(detail, R.id.pay))
                && backend.pay.order(order.id).state == PayApi.CLOSED;
        // Each waitFor gives up after 10 s and returns false, so two calls allow up to 20 s for
        // both the screen's clock and the server's clock to close the order; the asserts below
        // decide the result.
        screens.waitFor(closed);
        screens.waitFor(closed);

        assertEquals(detail.getString(R.string.order_state_fail), Screens.text(detail, R.id.state));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.countDownView).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.cancelPay).getVisibility());
        assertFalse(detail.findViewById(R.id.pay).isEnabled());
        assertEquals(PayApi.CLOSED, backend.pay.order(order.id).state);
    }

    @Test
    public void orderClosedElsewhereIsRefusedWithTheServersMessage() throws Exception {
        PayApi.Order order = backend.pay.placeOrder(user, "101", "D5");
        MyOrderDetailInfoActivity detail = detailOf(PayTests.host(), order.id);
        // Closes the order on the server while the detail screen still shows it as payable.
        ServerApi.cancelOrder(order.id);
        Screens.click(detail, R.id.pay);

        // The screen shows the server's refusal text as a toast, and no new order is placed.
        screens.waitForToast("this order is closed");
        assertEquals(PayApi.CLOSED, order.state);
        assertEquals(1, backend.pay.ordersOf(user).size());
    }

    @Test
    public void onlyATestMakesThePaySdkAnswerPaid() throws Exception {
        PayApi.Order order = backend.pay.placeOrder(user, "101", "D5");
        MyOrderDetailInfoActivity detail = detailOf(PayTests.host(), order.id);
        // From here on the pay SDK answers paid, so both pay clicks below succeed without a real
        // payment.
        ZenviTraSDKCommon.setAnswerPaidForTests(true);
        // Counts the detail loads made so far, so the check sees only the reload that follows the
        // paid answer.
        int loads = Collections.frequency(backend.requests(), "pay/order_detail.php");
        Screens.click(detail, R.id.pay);
        screens.waitFor(() -> Collections.frequency(backend.requests(), "pay/order_detail.php") > loads);
        // Exactly one reload of the order follows the paid answer.
        assertEquals(loads + 1, Collections.frequency(backend.requests(), "pay/order_detail.php"));

        NewBuyPaymentActivity buy = buyScreen();
        Screens.click(buy, R.id.pay_now);
        screens.waitFor(buy::isFinishing);
        assertEquals(BasePaymentActivity.RESULT_PAY_SUCCESS, Shadows.shadowOf(buy).getResultCode());
    }
}
