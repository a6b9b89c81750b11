/*
 * Covers the score, voucher, reward, invite and share screens against BackendServer. PayTests
 * provides login, a host activity, row waiting and a dialog check, and Screens follows the
 * activities that get launched. Each test seeds server state such as scores, vouchers, invites or
 * rewards, drives a screen by clicks, and then asserts both the UI and server records such as
 * user.score, the usable vouchers and the logged request paths. A return from a sharing app is
 * simulated with pause().resume() on a controller-built activity. The share SDK's reply path is
 * checked by sending a real MMessageActV2 message and starting the entry screen from the intent it
 * produced.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import app.ads.AdInfo;

import backend.AccountApi;
import backend.BackendServer;
import backend.MoneyApi;

import com.pelvevik.autorun.config.AppConfig;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Money jobs: wallet, score, rewards, invite and share, the ad dialog and the QQ chat entry. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Screens screens = new Screens();
    private BackendServer backend;
    private AccountApi.User user;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        user = PayTests.login(backend, "13800000004");
    }

    @After
    public void stop() {
        screens.close();
        PayTests.reset();
        backend.stop();
    }

    private PopupWindow sharePopup(Activity a) {
        Screens.click(a, R.id.share);
        return shownPopup();
    }

    /** The share menu, once it is on screen. */
    private PopupWindow shownPopup() {
        // The popup appears asynchronously, and the latest popup may be an older one that is no
        // longer on screen, so both existence and an attached content view are awaited.
        screens.waitFor(() -> Shadows.shadowOf(app).getLatestPopupWindow() != null
                && Shadows.shadowOf(app).getLatestPopupWindow().getContentView().isAttachedToWindow());
        PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().isAttachedToWindow());
        return popup;
    }

    /**
     * Asserts that the latest alert dialog is showing, then presses its positive button; if no
     * dialog exists this fails with a NullPointerException.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void walletListsTheHeldVouchersAndSendsToSharingWhenThereAreNone() throws Exception {
        MyWalletActivity.start(PayTests.host());
        final MyWalletActivity wallet = screens.next(MyWalletActivity.class);
        // With no vouchers held, goShare is shown, and tapping it leads to the invite page.
        screens.waitFor(() -> wallet.findViewById(R.id.goShare).getVisibility() == View.VISIBLE);
        Screens.click(wallet, R.id.goShare);
        screens.next(MyInviteActivity.class);

        // After one voucher is given, a fresh wallet lists one row and hides goShare as INVISIBLE.
        backend.pay.giveVoucher(user, "8 off", 8f, 30f, 7);
        MyWalletActivity.start(PayTests.host());
        MyWalletActivity again = screens.next(MyWalletActivity.class);
        AdapterView<?> list = PayTests.waitForRows(screens, again, R.id.listview, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.goShare).getVisibility());
    }

    @Test
    public void scoreDetailListsTheChangesAndTheScore() throws Exception {
        // Adding 300 and then -50 gives 250, which the detail screen shows and
        // AppConstants.getScore returns.
        backend.money.addScore(user, 300, "sign in");
        backend.money.addScore(user, -50, "spent");
        MyWalletActivity.start(PayTests.host());
        Screens.click(screens.next(MyWalletActivity.class), R.id.head_button);
        final MyScoreDetailActivity detail = screens.next(MyScoreDetailActivity.class);
        AdapterView<?> list = PayTests.waitForRows(screens, detail, R.id.listView, 1);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("250", Screens.text(detail, R.id.scoreView));
        assertEquals(250, AppConstants.getScore());
    }

    @Test
    public void scoreBuysVipDaysAndTooLittleScoreIsRefusedWithTheServersMessage() throws Exception {
        // Starts with 250 score; the option at index 1 leaves 100 after exchange, so it costs 150,
        // the same figure the refusal message later names.
        backend.money.addScore(user, 250, "sign in");
        VipPaymenyActivity.launch(PayTests.host());
        VipPaymenyActivity vip = screens.next(VipPaymenyActivity.class);
        Screens.click(vip, R.id.exchangeVip);
        ScoreExchangeActivity exchange = screens.next(ScoreExchangeActivity.class);
        AdapterView<?> grid = PayTests.waitForRows(screens, exchange, R.id.gridview, 1);
        assertEquals("250", Screens.text(exchange, R.id.scoreView));
        // Builds a fresh row view from the adapter; clicking it opens the confirm dialog only
        // because the row carries its own click listener, not the grid's item-click handler.
        View threeDays = ((ListAdapter) grid.getAdapter()).getView(1, null, grid);
        threeDays.performClick();
        confirm();
        screens.waitFor(exchange::isFinishing);

        assertEquals(exchange.getString(R.string.exchange_succ), ShadowToast.getTextOfLatestToast());
        // The exchange screen finishes with result code 103, and the server marks the user vip.
        assertEquals(103, Shadows.shadowOf(exchange).getResultCode());
        assertEquals(100, user.score);
        assertTrue(user.vip);

        ScoreExchangeActivity.startVipExchange(PayTests.host(), 100);
        ScoreExchangeActivity second = screens.next(ScoreExchangeActivity.class);
        grid = PayTests.waitForRows(screens, second, R.id.gridview, 1);
        ((ListAdapter) grid.getAdapter()).getView(1, null, grid).performClick();
        confirm();
        // With 100 held, the server's refusal text reaches the toast unchanged; the screen stays
        // open and the score does not move.
        screens.waitForToast("not enough score: 150 needed, 100 held");
        assertFalse(second.isFinishing());
        assertEquals(100, user.score);
    }

    @Test
    public void rewardAnswerIsReportedToItsUrl() throws Exception {
        JSONObject reward = new JSONObject();
        reward.put("id", "r1");
        reward.put("title", "Welcome back");
        reward.put("content", "Take 20 score");
        reward.put("pic", "");
        reward.put("option", "Do not show again");
        // respons_url points at the server's report path, so the Take answer is posted there and
        // the server credits the 20 score.
        reward.put("respons_url", backend.baseUrl() + MoneyApi.REWARD_REPORT_API);
        reward.put("btn", new JSONArray().put(new JSONObject().put("id", "1").put("text", "Take"))
                .put(new JSONObject().put("id", "0").put("text", "Later")));
        RewardActivity.start(PayTests.host(), reward.toString());
        RewardActivity screen = screens.next(RewardActivity.class);
        // An empty pic hides imageLay, a non-empty option shows the radio row, and the btn array
        // becomes buttons in order, with Take first.
        assertEquals(View.GONE, screen.findViewById(R.id.imageLay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.radioLay).getVisibility());
        assertEquals("Do not show again", Screens.text(screen, R.id.radioText));
        View take = ((android.view.ViewGroup) screen.findViewById(R.id.buttonLay)).getChildAt(0);
        assertEquals("Take", ((android.widget.TextView) take).getText().toString());
        take.performClick();

        screens.waitForToast("20 score received");
        assertTrue(screen.isFinishing());
        assertEquals(20, user.score);
    }

    @Test
    public void invitePageShowsCodeAndRewardsAndSharesToQq() throws Exception {
        // Links a new account as the user's invitee, so the page counts 1 invitee and 100 share
        // score, and the detail shows a voucher value of 5.
        backend.money.invite(user, backend.accounts.addUser("13800000005", "123456"));
        MyInviteActivity.start(PayTests.host());
        final MyInviteActivity invite = screens.next(MyInviteActivity.class);
        screens.waitFor(() -> "1".equals(Screens.text(invite, R.id.invitedPeopleNum)));
        // The invite code is "Z" followed by the user's uid.
        assertEquals(invite.getString(R.string.my_invite_code, "Z" + user.uid), Screens.text(invite, R.id.copyInviteCode));
        assertEquals("100", Screens.text(invite, R.id.shareScoreNum));
        Screens.click(invite, R.id.rewardDetail);
        MyRewardDetailActivity detail = screens.next(MyRewardDetailActivity.class);
        assertEquals("1", Screens.text(detail, R.id.invitedPeopleNum1));
        assertEquals("5", Screens.text(detail, R.id.voucherValue));
        assertEquals("100", Screens.text(detail, R.id.scoreValue));

        PopupWindow popup = sharePopup(invite);
        popup.getContentView().findViewById(R.id.qq_friend).performClick();
        // Tapping the qq_friend row dismisses the popup before the app reports that QQ is missing.
        assertFalse(popup.isShowing());
        screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("QQ is not installed\n"));
    }

    @Test
    public void backFromAWeixinShareTheDaysSharedVoucherIsReceived() throws Exception {
        ActivityController<MyInviteActivity> controller = Robolectric.buildActivity(MyInviteActivity.class).setup();
        MyInviteActivity invite = controller.get();
        sharePopup(invite).getContentView().findViewById(R.id.weixin_friend).performClick();
        // Pausing and resuming simulates a return from the sharing app; the app then asks the
        // server for the day's gift and shows a dialog whose confirm opens the wallet.
        controller.pause().resume();
        screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();

        screens.next(MyWalletActivity.class);
        assertEquals(1, backend.pay.usableVouchers(user).size());
        assertEquals("Share voucher", backend.pay.usableVouchers(user).get(0).name);
        // the gift is the day's: a second share the same day finds none
        sharePopup(invite).getContentView().findViewById(R.id.weixin_friend).performClick();
        controller.pause().resume();
        // Waits for the second give_goods.php request, since no dialog follows when the gift is
        // already taken.
        screens.waitFor(() -> Collections.frequency(backend.requests(), "share/give_goods.php") == 2);
        assertEquals(1, backend.pay.usableVouchers(user).size());
        controller.pause().stop().destroy();
    }

    @Test
    public void weixinShareResultReachesTheAppsEntryScreen() throws Exception {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle bundle = new Bundle();
        // Packs the response the way the SDK's reply carries it, with the token and command-type
        // keys the receiving side reads.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        bundle.putInt("_wxapi_command_type", ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        AppConstants.needRefresh = true;
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // The message targets an activity alias whose targetActivity is WXEntryActivity, so the
        // manifest's resolution is checked as well as the class.
        assertEquals("com.myt.zeus.wxapi.WXEntryActivity", intent.getComponent().getClassName());
        assertEquals(WXEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);

        // The entry screen handles the reply during setup: it finishes, clears needRefresh and
        // shows errcode_success.
        WXEntryActivity entry = screens.start(WXEntryActivity.class, intent);
        assertTrue(entry.isFinishing());
        assertFalse(AppConstants.needRefresh);
        assertEquals(entry.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageShareGivesOneTurntableTurnADay() throws Exception {
        Activity host = PayTests.host();
        WebViewActivity.startWithJs(host, backend.baseUrl() + "html/turntable.html", "Turntable", true);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity web = controller.get();
        for (int day = 0; day < 2; day++) {
            // as the page's JavaScript does, on the WebView's bridge thread
            Thread bridge = new Thread(() -> web.new ShareJavaObject(web).share("Spin and win", "Turntable", backend.baseUrl(), ""));
            bridge.start();
            bridge.join();
            PopupWindow popup = shownPopup();
            popup.getContentView().findViewById(R.id.weixin_friend).performClick();
            controller.pause().resume();
            final int turns = day;
            // On the second pass, turntable.php is already logged from the first, so the toast is
            // what shows that the second answer arrived.
            screens.waitFor(() -> backend.requests().lastIndexOf("reward/turntable.php") >= 0 && !PayTests.dialogShowing()
                    && (turns == 0 || ShadowToast.getTextOfLatestToast() != null));
        }
        // Two shares give one turntable chance, and the second share is answered with the server's
        // already-taken message.
        assertEquals(1, backend.money.turntableChances(user));
        assertEquals("today's share turn is taken already", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    @Test
    public void adDialogOpensItsAdAndQqChatCopiesTheNumber() throws Exception {
        AdInfo ad = new AdInfo();
        ad.name = "Spring sale";
        ad.description = "Devices at half price";
        ad.adType = AdInfo.AdType.typeUrl;
        ad.url = backend.baseUrl() + "html/sale.html";
        ShowAdDialogActivity.start(PayTests.host(), ad);
        ShowAdDialogActivity dialog = screens.next(ShowAdDialogActivity.class);
        assertEquals("Spring sale", Screens.text(dialog, R.id.titleView));
        // Tapping textLay on a typeUrl ad starts an ACTION_VIEW intent for the ad's url and
        // finishes the dialog.
        Screens.click(dialog, R.id.textLay);
        Intent view = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ad.url, view.getDataString());
        assertTrue(dialog.isFinishing());

        QQTempChatActivity.start(PayTests.host(), backend.baseUrl() + "html/qq.html");
        QQTempChatActivity chat = screens.next(QQTempChatActivity.class);
        // button1 copies AppConfig.getQqNumber to the clipboard and shows contact_qq5.
        Screens.click(chat, R.id.button1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppConfig.getQqNumber(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(chat.getString(R.string.contact_qq5), ShadowToast.getTextOfLatestToast());
    }
}
