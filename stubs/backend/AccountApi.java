/* Part of the backend stand-in (see BackendServer): users, login, SMS codes and the account endpoints (nickname
 * included), and the start area's other answers: the app's control info, splash and main-screen ads, notices, the
 * app release that the update check offers, web pages. */
package backend;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {
    /** The file the update check points at. */
    static final String APK_PATH = "update/app.apk";

    private final BackendServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** vkey -> {phone, code} of each SMS code sent. */
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    /** phone -> the last code sent to it (what the phone received). */
    private final Map<String, String> lastCodes = new HashMap<String, String>();
    private final List<JSONObject> ads = new ArrayList<JSONObject>();
    private final List<Notice> notices = new ArrayList<Notice>();
    private final Random random = new Random();
    private int nextUid = 10001;
    private int nextNoticeId = 1;
    private Release release;
    /** What the app's control info request is answered with. */
    public final Control control = new Control();

    public static class User {
        public String uid;
        public String account;
        public String pwdMd5;
        public String token;
        public String nick;
        public int score;
        public boolean vip;
        /** The VIP level's name, shown by the centre when vip is set. */
        public String vipName = "";
        public String vipExpireTime = "";
        /** "1" on, "2" off. */
        public String pushMsg = "1";
        /** When set, a login must carry the SMS code sent to the phone (the server answers 2011 first). */
        public boolean needCode;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("uname", nick);
            o.put("token", token);
            o.put("score", score);
            o.put("pushmsg", pushMsg);
            JSONObject vipInfo = new JSONObject();
            vipInfo.put("is_vip", vip);
            vipInfo.put("vip_extime", vipExpireTime);
            vipInfo.put("img", new JSONObject().put("cur_vip", vipName).toString());
            o.put("vip_info", vipInfo);
            return o;
        }
    }

    /** A notice for everyone (user null) or for one user. */
    public static class Notice {
        public int id;
        public User user;
        public String title;
        public String content;
        public long time;
    }

    /** The app's control info: customer service, QQ/WeChat contacts, switches and the share entries. */
    public static class Control {
        public boolean gate;
        /** Customer service: 1 QQ temp chat, 2 web page in the app, 3 browser. */
        public int serviceMode;
        public String qq = "";
        public String qqUrl = "";
        public String wechat = "";
        public String wechatQr = "";
        public boolean showDownload = true;
        public int maxBuy = 10;
        public int idleSeconds = 600;
        /** {title, des, url, icon} of each share entry. */
        public final List<String[]> shares = new ArrayList<String[]>();
    }

    /** The release the update check offers: "ver minVer url size md5 log". */
    public static class Release {
        public String version;
        public String minVersion;
        public String log;
        /** The file served for download; md5 is taken when it is published. */
        public String apk;
        public String md5;
    }

    AccountApi(BackendServer server) {
        this.server = server;
        server.route(AppConstants.LOGIN_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return login(call);
            }
        });
        server.route(AppConstants.GET_PHONE_VCODE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return sendCode(call);
            }
        });
        server.route(AppConstants.REGISTER_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return register(call);
            }
        });
        server.route(AppConstants.FIND_PASSWORD_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return findPassword(call);
            }
        });
        server.route(AppConstants.ACCOUNT_CANCEL_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return cancelAccount(call);
            }
        });
        server.route(AppConstants.CHANGE_PUSH_STATE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return changePush(call);
            }
        });
        server.route(AppConstants.UPDATE_NICK_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return changeNick(call);
            }
        });
        server.route(AppConstants.APP_CONTROL_INFO_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return controlInfo();
            }
        });
        server.route(AppConstants.GET_ADVERT_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return ads(call);
            }
        });
        server.route(AppConstants.GET_NEW_MSG_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return newNotices(call);
            }
        });
        // UPDATE_CHECK_URL and the file are read as plain text
        server.route("update/check.php", false, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return checkUpdate();
            }
        });
        server.route(APK_PATH, false, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                Release r = currentRelease();
                return r == null ? 404 : r.apk;
            }
        });
        BackendServer.Handler page = new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return "<html><body><h1>" + call.path + "</h1><p>spid " + call.param("spid") + "</p></body></html>";
            }
        };
        server.route(AppConstants.AGREEMENT_PAGE, false, page);
        server.route(AppConstants.HELP_PAGE, false, page);
        server.route(AppConstants.HELP_HTML_PAGE, false, page);
        server.route("others/get_agreement.php", false, page);
        server.route("others/get_policy.php", false, page);
    }

    /** Adds a user that can log in with this account and password. */
    public synchronized User addUser(String account, String password) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.account = account;
        u.nick = account;
        u.pwdMd5 = NetworkUtils.md5(password);
        users.put(account, u);
        return u;
    }

    public synchronized User byAccount(String account) {
        return users.get(account);
    }

    public synchronized User byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    /** The last SMS code sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return lastCodes.get(phone);
    }

    /**
     * A splash/popup ad of this placement (AdLoader's ptype: "loading", the main screen's "float" and "popup");
     * stype as AdInfo.AdType. Returned so that more of its values (att.is_show, des) can be put in.
     */
    public synchronized JSONObject addAd(String ptype, String id, String name, int stype, String url, String img) {
        try {
            JSONObject ad = new JSONObject();
            ad.put("ptype", ptype);
            ad.put("id", id);
            ad.put("name", name);
            ad.put("stype", stype);
            ad.put("url", url);
            ad.put("img", img);
            ads.add(ad);
            return ad;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a notice to everyone (user null) or to one user. */
    public synchronized Notice addNotice(User user, String title, String content) {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.user = user;
        n.title = title;
        n.content = content;
        n.time = System.currentTimeMillis() / 1000;
        notices.add(n);
        return n;
    }

    /** Publishes the release that the update check offers from now on. */
    public synchronized Release publishRelease(String version, String minVersion, String apk, String log) {
        release = new Release();
        release.version = version;
        release.minVersion = minVersion;
        release.apk = apk;
        release.md5 = NetworkUtils.md5(apk);
        release.log = log;
        return release;
    }

    private synchronized Release currentRelease() {
        return release;
    }

    /** True when code is the one sent with vkey to this phone; a code is good once. */
    private boolean codeOk(String vkey, String phone, String code) {
        String[] sent = codes.get(vkey);
        if (sent == null || !sent[0].equals(phone) || !sent[1].equals(code)) {
            return false;
        }
        codes.remove(vkey);
        return true;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Object expired() {
        return BackendServer.fail("3030", "login expired");
    }

    private synchronized Object login(BackendServer.Call call) throws JSONException {
        User u = users.get(call.param("uname"));
        if (u == null) {
            return BackendServer.fail("1002", "account does not exist");
        }
        if (!u.pwdMd5.equals(call.param("pwd"))) {
            return BackendServer.fail("1003", "wrong password");
        }
        if (u.needCode) {
            if (call.param("vcode").isEmpty()) {
                return BackendServer.fail("2011", "verification code required");
            }
            if (!codeOk(call.param("vkey"), u.account, call.param("vcode"))) {
                return BackendServer.fail("1004", "wrong verification code");
            }
        }
        u.token = newToken();
        return BackendServer.ok(u.toJson());
    }

    private synchronized Object sendCode(BackendServer.Call call) throws JSONException {
        String phone = call.param("phone");
        if (phone.isEmpty()) {
            return BackendServer.fail("1001", "phone required");
        }
        String vkey = newToken();
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(vkey, new String[] {phone, code});
        lastCodes.put(phone, code);
        return BackendServer.ok(new JSONObject().put("vkey", vkey));
    }

    private synchronized Object register(BackendServer.Call call) throws Exception {
        String phone = call.param("phone");
        if (users.containsKey(phone)) {
            return BackendServer.fail("1005", "account already exists");
        }
        if (!codeOk(call.param("vkey"), phone, call.param("vcode"))) {
            return BackendServer.fail("1004", "wrong verification code");
        }
        User u = addUser(phone, call.param("pwd"));
        // RegisterActivity encodes the nick once more than the query does
        String nick = URLDecoder.decode(call.param("nick"), "UTF-8");
        if (!nick.isEmpty()) {
            u.nick = nick;
        }
        u.token = newToken();
        return BackendServer.ok(u.toJson());
    }

    private synchronized Object findPassword(BackendServer.Call call) {
        User u = users.get(call.param("account"));
        if (u == null) {
            return BackendServer.fail("1002", "account does not exist");
        }
        if (!codeOk(call.param("vkey"), u.account, call.param("vcode"))) {
            return BackendServer.fail("1004", "wrong verification code");
        }
        u.pwdMd5 = NetworkUtils.md5(call.param("pwd"));
        u.token = null;
        return BackendServer.ok(null);
    }

    private synchronized Object cancelAccount(BackendServer.Call call) {
        User u = call.user;
        if (u == null) {
            return expired();
        }
        if (!codeOk(call.param("vkey"), u.account, call.param("vcode"))) {
            return BackendServer.fail("1004", "wrong verification code");
        }
        users.remove(u.account);
        return BackendServer.ok(null);
    }

    private synchronized Object changePush(BackendServer.Call call) {
        if (call.user == null) {
            return expired();
        }
        String state = call.param("state");
        if (!"1".equals(state) && !"2".equals(state)) {
            return BackendServer.fail("1001", "bad state");
        }
        call.user.pushMsg = state;
        return BackendServer.ok(null);
    }

    /** The new nick comes URL-encoded once more than the query. */
    private synchronized Object changeNick(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return expired();
        }
        String nick = URLDecoder.decode(call.param("new_nick"), "UTF-8").trim();
        if (nick.isEmpty()) {
            return BackendServer.fail("1001", "nickname required");
        }
        call.user.nick = nick;
        return BackendServer.ok(null);
    }

    private synchronized Object controlInfo() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("gate", control.gate ? 1 : 0);
        data.put("kefu_type", control.serviceMode);
        data.put("qq", control.qq);
        data.put("qq_url", control.qqUrl);
        data.put("wx", control.wechat);
        data.put("wx_qr", control.wechatQr);
        data.put("show_down", control.showDownload ? 1 : 0);
        data.put("max_buy", control.maxBuy);
        data.put("idle_sec", control.idleSeconds);
        JSONArray shares = new JSONArray();
        for (String[] s : control.shares) {
            shares.put(new JSONObject().put("title", s[0]).put("des", s[1]).put("url", s[2]).put("icon", s[3]));
        }
        data.put("share", shares);
        return BackendServer.ok(data);
    }

    private synchronized Object ads(BackendServer.Call call) {
        int nums = 1;
        try {
            nums = Integer.parseInt(call.param("nums"));
        } catch (NumberFormatException e) {
            // one
        }
        JSONArray list = new JSONArray();
        for (JSONObject ad : ads) {
            if (list.length() < nums && ad.optString("ptype").equals(call.param("ptype"))) {
                list.put(ad);
            }
        }
        return BackendServer.ok(list);
    }

    private synchronized Object newNotices(BackendServer.Call call) throws JSONException {
        int sysId = parseInt(call.param("sys_msgid"));
        int personId = parseInt(call.param("person_msgid"));
        JSONArray system = new JSONArray();
        JSONArray person = new JSONArray();
        for (Notice n : notices) {
            if (n.user == null && n.id > sysId) {
                system.put(noticeJson(n));
            } else if (n.user != null && n.user == call.user && n.id > personId) {
                person.put(noticeJson(n));
            }
        }
        // NoticeManager reads the lists under "ret"
        JSONObject reply = BackendServer.ok(null);
        reply.put("ret", new JSONObject().put("system", system).put("person", person));
        return reply;
    }

    private static JSONObject noticeJson(Notice n) throws JSONException {
        return new JSONObject().put("id", n.id).put("title", n.title).put("content", n.content).put("stime", n.time);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object checkUpdate() {
        Release r = currentRelease();
        if (r == null) {
            return 404;
        }
        // the log is one word: "title##line##line"
        return r.version + " " + r.minVersion + " " + server.baseUrl() + APK_PATH + " "
                + r.apk.getBytes(Charset.forName("UTF-8")).length + " " + r.md5 + " " + r.log;
    }
}
