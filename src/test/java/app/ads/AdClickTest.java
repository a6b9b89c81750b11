package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.VipCenterActivity;
import com.pelvevik.autorun.WebViewActivity;
import com.pelvevik.autorun.bean.UserInfo;
import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.config.UserAccountStore;
import com.pelvevik.autorun.game.GameDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What a tap on an ad opens, by its stype (as GET_ADVERT_API sends it and AdLoader parses it). */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
    private static final String PAGE = "https://example.com/sale";
    private Activity host;

    @Before
    public void setUp() throws Exception {
        AppConstants.currentUser = UserInfo.parseUser(new JSONObject().put("uid", "7").put("token", "token-demo"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppConstants.currentUser = null;
    }

    private static AdInfo ad(int stype, String url, String isShow) throws Exception {
        JSONObject o = new JSONObject().put("id", "g7").put("name", "Spring sale").put("stype", stype);
        if (url != null) {
            o.put("url", url);
        }
        if (isShow != null) {
            o.put("att", new JSONObject().put("is_show", isShow));
        }
        return AdInfo.fromJson("test", o);
    }

    /** Taps the ad; returns the screen it started, or null. */
    private Intent tap(AdInfo ad) {
        AdInfo.handleAdClick("test", host, ad);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachKindOfAdOpensItsTarget() throws Exception {
        Intent game = tap(ad(AdInfo.AdType.typeGame, null, null));
        assertEquals(GameDetailActivity.class.getName(), screen(game));
        assertEquals("g7", game.getStringExtra("gameId"));

        // the browser gets the address with the user's token, the platform and the version filled in
        Intent browser = tap(ad(AdInfo.AdType.typeUrl, PAGE + "?t={token}&p={plat}&v={ver}", null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE + "?t=token-demo&p=" + AppConstants.PLATFORM_ID + "&v=" + AppConstants.APP_VERSION,
                browser.getDataString());

        // a web ad opens in the app's WebView; one marked is_show 1 gets the share script
        Intent web = tap(ad(AdInfo.AdType.typeWeb, PAGE + "?t={token}", "1"));
        assertEquals(WebViewActivity.class.getName(), screen(web));
        assertEquals(PAGE + "?t=token-demo", web.getStringExtra("intent_web_url"));
        assertEquals("Spring sale", web.getStringExtra("intent_title"));
        assertTrue(web.getBooleanExtra("intent_need_js", false));
        assertFalse(tap(ad(AdInfo.AdType.typeWeb, PAGE, "0")).getBooleanExtra("intent_need_js", true));

        assertEquals(VipCenterActivity.class.getName(),
                screen(tap(ad(AdInfo.AdType.typeActivity, VipCenterActivity.class.getName(), null))));

        // the login ad asks for a login only on a phone that has never logged in
        assertEquals(LoginActivity.class.getName(), screen(tap(ad(AdInfo.AdType.typeLogin, null, null))));
        UserAccountStore.saveUserAccount(host, "13800000001", "123456");
        assertNull(tap(ad(AdInfo.AdType.typeLogin, null, null)));
    }

    @Test
    public void adsWithNothingToOpenStartNothing() throws Exception {
        assertNull(tap(ad(AdInfo.AdType.typeUrl, "", null)));
        assertNull(tap(ad(AdInfo.AdType.typeWeb, null, "1")));
        assertNull(tap(ad(AdInfo.AdType.typeActivity, "", null)));
        // a screen the app does not have: the system refuses it, as on a phone
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(tap(ad(AdInfo.AdType.typeActivity, "com.pelvevik.autorun.NoSuchActivity", null)));
        assertNull(tap(ad(AdInfo.AdType.typeNone, PAGE, null)));
        assertNull(tap(ad(AdInfo.AdType.typeReserved2, PAGE, null)));
        assertNull(tap(ad(AdInfo.AdType.typeReserved4, PAGE, null)));
        assertNull(tap(AdInfo.fromJson("test", new JSONObject().put("id", "g7").put("url", PAGE))));
        assertNull(tap(null));
    }
}
