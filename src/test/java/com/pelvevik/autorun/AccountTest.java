/*
 * Drives the account screens end to end under Robolectric against a local BackendServer that is
 * built fresh before each test, seeded with one user and stopped afterwards. Each test starts
 * screens through the shared Screens helper, types into fields and clicks buttons. It then checks
 * which screen comes next, the toasts shown, what the backend recorded, and what AppConstants,
 * UserInfo and UserAccountStore hold. The helpers loginScreen and requestCode wrap the
 * splash-to-login hop and the SMS-code request that several tests repeat.
 */
package com.pelvevik.autorun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import backend.BackendServer;

import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.SettingsPrefs;
import com.pelvevik.autorun.config.UserAccountStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, SMS-code login, reset password, saved accounts, logout and cancel account, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The one account every test can log in with; setup seeds it with password "123456", and tests
     * that need a second number create it themselves.
     */
    private static final String PHONE = "13800000001";

    /**
     * Tracks the activities each test starts; stop() closes it before the backend goes down.
     */
    private final Screens screens = new Screens();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so accounts, SMS codes and recorded requests start empty apart from
     * the seeded user.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        backend.start();
        backend.accounts.addUser(PHONE, "123456");
        // With the first-run guide switched off, the splash goes to the login screen instead of
        // the guide pages, which loginScreen and the logout test rely on.
        SettingsPrefs.setFirstRunGuide(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() {
        screens.close();
        backend.stop();
    }

    /** Start without a saved account: the splash opens the login screen. */
    private LoginActivity loginScreen() throws Exception {
        // Every test that calls this gets its own splash; with no saved credentials, the next
        // screen it opens must be LoginActivity.
        screens.start(WelcomeActivity.class, new Intent());
        return screens.next(LoginActivity.class);
    }

    /** Asks for an SMS code on this screen and returns the one the stand-in sent to the phone. */
    private String requestCode(android.app.Activity screen, final String phone) {
        Screens.click(screen, R.id.sendCode);
        // Waits on both sides of the code request: the server has issued a code for this number,
        // and the app has cached the session the later submit needs. Submitting before the second
        // is set gives the "please get code" toast seen in the register checks.
        assertTrue(screens.waitFor(() -> backend.accounts.smsCode(phone) != null && UserInfo.cachedSession != null));
        // The code is read from the backend's record, the way a user would read it from the SMS.
        return backend.accounts.smsCode(phone);
    }

    @Test
    public void registerFromTheLoginScreenLogsTheNewUserIn() throws Exception {
        LoginActivity login = loginScreen();
        Screens.click(login, R.id.register);
        RegisterActivity register = screens.next(RegisterActivity.class);

        Screens.type(register, R.id.numberInput, "13800000002");
        String code = requestCode(register, "13800000002");
        Screens.type(register, R.id.codeInput, code);
        Screens.type(register, R.id.nickInput, "Alice Li");
        Screens.type(register, R.id.pwdInput, "abcdef");
        Screens.type(register, R.id.pwdInputAgain, "abcdef");
        Screens.click(register, R.id.register);

        // Registering leads straight to the main screen, with no separate login step.
        screens.next(MainActivity.class);
        assertTrue(register.isFinishing());
        // The nickname and the server-issued token are compared with the values these two getters
        // return, whatever their names suggest.
        assertEquals("Alice Li", AppConstants.getCurrentUserSession());
        assertEquals(backend.accounts.byAccount("13800000002").token, AppConstants.getCurrentUserName());
        // The password that was typed is the one saved for the next start.
        assertEquals("abcdef", UserInfo.getSavedPassword(app));
    }

    @Test
    public void registerChecksTheCodeAndPasswordsBeforeAskingTheServer() throws Exception {
        // Opening RegisterActivity directly skips the splash, and no code has been requested, so
        // the last case below has no session to send.
        RegisterActivity register = screens.start(RegisterActivity.class, new Intent());
        Screens.type(register, R.id.numberInput, "13800000002");
        Screens.type(register, R.id.pwdInput, "abcdef");
        Screens.type(register, R.id.pwdInputAgain, "abcdef");
        // Each row holds the code, the password, the repeat and the expected toast. The length
        // rows show the bounds: "abcde" (5 characters) is too short, "abcdef" (6) passes, and the
        // 21-letter string is too long. The last row passes every local check and fails only
        // because no code was requested.
        String[][] cases = {
                // code, password, again, expected toast
                {"", "abcdef", "abcdef", register.getString(R.string.please_input_phone_code)},
                {"123456", "abcde", "abcde", register.getString(R.string.password_too_short)},
                {"123456", "abcdefghijklmnopqrstu", "abcdefghijklmnopqrstu", register.getString(R.string.password_too_long)},
                {"123456", "abcdef", "abcdeg", register.getString(R.string.password_no_same)},
                {"123456", "abcdef", "", register.getString(R.string.input_password_hint_again)},
                // the code was never asked for, so there is no vkey
                {"123456", "abcdef", "abcdef", register.getString(R.string.please_get_code)},
        };
        // All three fields are retyped in every round, so each case stands alone and no earlier
        // input carries over.
        for (String[] c : cases) {
            Screens.type(register, R.id.codeInput, c[0]);
            Screens.type(register, R.id.pwdInput, c[1]);
            Screens.type(register, R.id.pwdInputAgain, c[2]);
            Screens.click(register, R.id.register);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the six cases reached the server; each was rejected on the device.
        assertTrue(backend.requests().isEmpty());

        String code = requestCode(register, "13800000002");
        // Types a code certain to differ from the real one: "000001" if the server issued
        // "000000", otherwise "000000".
        Screens.type(register, R.id.codeInput, code.equals("000000") ? "000001" : "000000");
        Screens.click(register, R.id.register);
        screens.waitForToast("wrong verification code");
        // A wrong code leaves the register screen open, and the server creates no account.
        assertFalse(register.isFinishing());
        assertNull(backend.accounts.byAccount("13800000002"));
    }

    @Test
    public void registerAndResetSendThePasswordInThePostBodyNotTheUrl() throws Exception {
        // Collects the intercepted requests in order: the register submit first, then the reset
        // submit.
        final List<BackendServer.Call> calls = new ArrayList<BackendServer.Call>();
        // The handler records the call and answers with a failure, so the screen shows the
        // server's message and no account is created.
        backend.route(AppConstants.REGISTER_API, true, call -> {
            calls.add(call);
            return BackendServer.fail("1005", "account already exists");
        });
        backend.route(AppConstants.FIND_PASSWORD_API, true, call -> {
            calls.add(call);
            return BackendServer.fail("1004", "wrong verification code");
        });
        RegisterActivity register = screens.start(RegisterActivity.class, new Intent());
        Screens.type(register, R.id.numberInput, "13800000002");
        Screens.type(register, R.id.codeInput, requestCode(register, "13800000002"));
        Screens.type(register, R.id.pwdInput, "abcdef");
        Screens.type(register, R.id.pwdInputAgain, "abcdef");
        Screens.click(register, R.id.register);
        screens.waitForToast("account already exists");

        FindPasswordActivity find = screens.start(FindPasswordActivity.class, new Intent());
        Screens.type(find, R.id.numberInput, PHONE);
        Screens.type(find, R.id.codeInput, requestCode(find, PHONE));
        Screens.type(find, R.id.pwdInput, "newpass1");
        Screens.type(find, R.id.pwdInputAgain, "newpass1");
        Screens.click(find, R.id.find_pwd);
        screens.waitForToast("wrong verification code");

        // Exactly one request per submit reached the two routes.
        assertEquals(2, calls.size());
        String[] passwords = {"abcdef", "newpass1"};
        for (int i = 0; i < 2; i++) {
            assertEquals("POST", calls.get(i).method);
            // The trailing "&" checks that the value ends there, as a whole form field followed by
            // another, not just a prefix of something longer.
            assertTrue(new String(calls.get(i).body, "UTF-8").contains("pwd=" + passwords[i] + "&"));
        }
    }

    @Test
    public void loginAsksForTheSmsCodeWhenTheServerWantsIt() throws Exception {
        // Marks the seeded account so that a login with its password alone is answered by asking
        // for an SMS code.
        backend.accounts.byAccount(PHONE).needCode = true;
        // With saved credentials the splash does not simply open a blank login screen: the checks
        // below expect the code row to be visible and the number filled in.
        UserInfo.saveCredentials(app, PHONE, "123456");

        screens.start(WelcomeActivity.class, new Intent());
        LoginActivity login = screens.next(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.codeLay).getVisibility());
        assertEquals(PHONE, Screens.text(login, R.id.numberInput));

        String code = requestCode(login, PHONE);
        Screens.type(login, R.id.codeInput, code);
        Screens.click(login, R.id.login);

        screens.next(MainActivity.class);
        // After the code step, the logged-in user must carry complete data.
        assertTrue(UserInfo.isComplete(AppConstants.currentUser));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        LoginActivity login = loginScreen();
        Screens.click(login, R.id.forget_pwd);
        FindPasswordActivity find = screens.next(FindPasswordActivity.class);

        Screens.type(find, R.id.numberInput, PHONE);
        Screens.type(find, R.id.codeInput, requestCode(find, PHONE));
        Screens.type(find, R.id.pwdInput, "newpass1");
        Screens.type(find, R.id.pwdInputAgain, "newpass1");
        Screens.click(find, R.id.find_pwd);
        // Waits for the success toast before checking that the reset screen is finishing, which
        // uncovers the login screen below it.
        screens.waitForToast(find.getString(R.string.find_pwd_succ));
        assertTrue(find.isFinishing());

        // This is the login screen opened before the reset, still alive under it; no new one is
        // started.
        Screens.type(login, R.id.numberInput, PHONE);
        Screens.type(login, R.id.pwdInput, "newpass1");
        Screens.click(login, R.id.login);
        screens.next(MainActivity.class);
        assertEquals("newpass1", UserInfo.getSavedPassword(app));
    }

    @Test
    public void savedAccountsCanBePickedAndDeleted() throws Exception {
        backend.accounts.addUser("13800000002", "222222");
        UserAccountStore.saveUserAccount(app, PHONE, "123456");
        // Two saved accounts, PHONE saved first; the list shows the newest first, so index 0 is
        // the second number.
        UserAccountStore.saveUserAccount(app, "13800000002", "222222");
        LoginActivity login = loginScreen();

        Screens.click(login, R.id.more_account);
        // The account list opens in a popup, so the test waits for one to be showing before
        // reading its ListView.
        assertTrue(screens.waitFor(() -> latestPopup() != null && latestPopup().isShowing()));
        ListView list = (ListView) latestPopup().getContentView().findViewById(R.id.user_listview);
        assertEquals(2, list.getAdapter().getCount());
        // the newest first; deleting it leaves the other one
        list.getAdapter().getView(0, null, list).findViewById(R.id.accountDeleteView).performClick();
        // The delete removes the entry from storage as well as from the adapter; the remaining one
        // keeps the phone number in its remark.
        List<UserInfo> left = UserAccountStore.getAccountList(app);
        assertEquals(1, left.size());
        assertEquals(PHONE, left.get(0).remark);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the remaining row closes the popup and fills in its number; the login that
        // follows types no password, so the saved one is used.
        list.getAdapter().getView(0, null, list).performClick();
        assertFalse(latestPopup().isShowing());
        assertEquals(PHONE, Screens.text(login, R.id.numberInput));
        Screens.click(login, R.id.login);
        screens.next(MainActivity.class);
        // After this login, the current account holds the server's uid for the user.
        assertEquals(backend.accounts.byAccount(PHONE).uid, AppConstants.getCurrentUserAccount());
    }

    private PopupWindow latestPopup() {
        // Robolectric remembers the most recently shown popup for the whole application, so this
        // returns the account list only while it is the latest one.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void logoutFromTheCentreForgetsTheSavedLogin() throws Exception {
        // Starts MainActivity already logged in as PHONE, through the shared helper.
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        main.findViewById(R.id.change_account).performClick();

        screens.next(LoginActivity.class);
        assertTrue(main.isFinishing());
        // Logging out clears the in-memory user and the saved credentials alike.
        assertNull(AppConstants.currentUser);
        assertFalse(UserInfo.hasSavedCredentials(app));
        // A fresh start now lands on the login screen, which shows that nothing was kept for an
        // automatic login.
        screens.start(WelcomeActivity.class, new Intent());
        screens.next(LoginActivity.class);
    }

    @Test
    public void cancelAccountFromSettingsLogsTheCentreOut() throws Exception {
        MainActivity main = screens.loggedIn(PHONE, "123456", 3);
        main.findViewById(R.id.settingLay).performClick();
        SystemSettingActivity settings = screens.next(SystemSettingActivity.class);
        Screens.click(settings, R.id.cancelAccount);
        CancelAccountActivity cancel = screens.next(CancelAccountActivity.class);
        // The cancel screen fills in the number of the logged-in user.
        assertEquals(PHONE, Screens.text(cancel, R.id.numberInput));

        Screens.type(cancel, R.id.codeInput, requestCode(cancel, PHONE));
        Screens.click(cancel, R.id.button);
        // Submitting shows a confirmation dialog; the test accepts it with the positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        screens.waitForToast(cancel.getString(R.string.cancel_account_succ));
        assertTrue(cancel.isFinishing());
        // The account is gone on the server once the success toast has shown.
        assertNull(backend.accounts.byAccount(PHONE));
        // the centre heard the EventBus event: login cleared and the main screen started afresh
        Intent fresh = screens.next();
        // next() here returns the started Intent rather than an activity, so the target is checked
        // by class name.
        assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());
        assertNull(AppConstants.currentUser);
        assertFalse(UserInfo.hasSavedCredentials(app));
    }
}
