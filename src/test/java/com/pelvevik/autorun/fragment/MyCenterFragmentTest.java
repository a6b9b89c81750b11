/*
 * Exercises MainActivity's centre tab against a local BackendServer, whose account gets a nickname
 * and VIP details during setup. The tests log in and compare the texts the tab shows with that
 * account. They then click rows and assert on the next started Intent, the clipboard, the visible
 * fragment or the server's stored account. Teardown closes the screens before stopping the
 * backend.
 */
package com.pelvevik.autorun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import backend.AccountApi;
import backend.BackendServer;

import com.pelvevik.autorun.AboutUsActivity;
import com.pelvevik.autorun.BackUpDeviceSystemActivity;
import com.pelvevik.autorun.MainActivity;
import com.pelvevik.autorun.MyDeviceActivity;
import com.pelvevik.autorun.MyInviteActivity;
import com.pelvevik.autorun.MyOrderRecordActivity;
import com.pelvevik.autorun.MyWalletActivity;
import com.pelvevik.autorun.QQTempChatActivity;
import com.pelvevik.autorun.QuestionActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.Screens;
import com.pelvevik.autorun.SystemSettingActivity;
import com.pelvevik.autorun.VipCenterActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorunmarket.HuangFileManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The centre tab: the user as the server knows them, and the screen each row opens. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterFragmentTest {
    private static final String PHONE = "13800000001";

    private final Screens screens = new Screens();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        // These fields are set before any login, so the login reply carries them to the tab.
        AccountApi.User u = backend.accounts.addUser(PHONE, "123456");
        u.nick = "Bob";
        u.vip = true;
        u.vipName = "Gold";
        u.vipExpireTime = "2030-01-01";
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    @Test
    public void showsTheServersUserAndEveryRowOpensItsScreen() throws Exception {
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        assertEquals("Bob", Screens.text(main, R.id.nameView));
        assertEquals("Gold", Screens.text(main, R.id.vipDes1));
        // The expiry text is the server's value followed by a fixed suffix.
        assertEquals("2030-01-01日到期", Screens.text(main, R.id.vipDes2));

        // Each row pairs a view id with the activity its click must start; both agreement rows
        // start WebViewActivity.
        Object[][] rows = {
                {R.id.look_order, MyOrderRecordActivity.class},
                {R.id.look_history_device, MyDeviceActivity.class},
                {R.id.myWallet, MyWalletActivity.class},
                {R.id.centerInviteLay, MyInviteActivity.class},
                {R.id.myDownloadLay, HuangFileManagerActivity.class},
                {R.id.myBackUpLay, BackUpDeviceSystemActivity.class},
                {R.id.settingLay, SystemSettingActivity.class},
                {R.id.aboutUsLay, AboutUsActivity.class},
                {R.id.agreementLay, WebViewActivity.class},
                {R.id.agreementLay2, WebViewActivity.class},
                {R.id.look_question, QuestionActivity.class},
        };
        // Declared outside the loop so the last intent, the FAQ's, can be opened afterwards.
        Intent opened = null;
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            opened = screens.next();
            assertNotNull(opened);
            assertEquals(((Class<?>) row[1]).getName(), opened.getComponent().getClassName());
            // Web rows pass a URL under the backend's others/ path, which is checked through the
            // extras' string form.
            if (row[1] == WebViewActivity.class) {
                assertTrue(opened.getExtras().toString(), opened.getExtras().toString().contains(backend.baseUrl() + "others/"));
            }
        }
        // the FAQ page comes from the stand-in
        QuestionActivity faq = screens.open(opened);
        WebView page = (WebView) faq.findViewById(R.id.webview);
        // The help page is loaded with a time query parameter appended.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith(backend.baseUrl() + "html/help.html?time="));

        // the VIP button takes the user to the devices tab
        main.findViewById(R.id.goVip).performClick();
        // Flushes the pending fragment transaction so the hidden states read below are final.
        main.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only MyDevicesFragment may be visible; the class name serves as the failure message.
            assertEquals(f.getClass().getSimpleName(), f instanceof MyDevicesFragment, !f.isHidden());
        }
        // the VIP state beside it opens the VIP centre
        main.findViewById(R.id.vipDes3).performClick();
        screens.next(VipCenterActivity.class);
    }

    @Test
    public void theServersControlInfoShowsCustomerServiceWhoseQqChatCopiesTheNumber() throws Exception {
        // The control info is set before login, because the tab reads it from the server after
        // logging in.
        backend.accounts.control.gate = true;
        backend.accounts.control.serviceMode = 1;
        backend.accounts.control.qq = "800123456";
        backend.accounts.control.qqUrl = backend.baseUrl() + "html/qq.html";
        final MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        // Polls until the customer service row turns visible, since the control info arrives after
        // the tab is first drawn.
        screens.waitFor(() -> main.findViewById(R.id.qq_service).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.qq_service) + " 800123456", Screens.text(main, R.id.qiyeQQ));

        main.findViewById(R.id.qq_service).performClick();
        QQTempChatActivity chat = screens.next(QQTempChatActivity.class);
        // This button copies the service number to the clipboard.
        Screens.click(chat, R.id.button1);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theNameRowSavesANewNicknameOnTheServer() throws Exception {
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        main.findViewById(R.id.name_lay).performClick();
        // The name editor is the popup most recently shown by the app.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((EditText) popup.getContentView().findViewById(R.id.editName)).setText("Bob Li");
        popup.getContentView().findViewById(R.id.save).performClick();

        // The toast marks the end of the save, after which both the screen and the server must
        // hold the new name.
        screens.waitForToast(main.getString(R.string.save_succ));
        assertEquals("Bob Li", Screens.text(main, R.id.nameView));
        assertEquals("Bob Li", backend.accounts.byAccount(PHONE).nick);
    }
}
