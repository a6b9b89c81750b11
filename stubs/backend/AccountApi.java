/* Part of the backend stand-in (see BackendServer): users, login and the account endpoints. */
package backend;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {
    private final BackendServer server;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private int nextUid = 10001;

    public static class User {
        public String uid;
        public String account;
        public String pwdMd5;
        public String token;
        public String nick;
        public int score;
        public boolean vip;
        public String vipExpireTime = "";
        /** When set, a login must carry the SMS code sent to the phone (the server answers 2011 first). */
        public boolean needCode;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("uid", uid);
            o.put("uname", nick);
            o.put("token", token);
            o.put("score", score);
            o.put("pushmsg", "1");
            JSONObject vipInfo = new JSONObject();
            vipInfo.put("is_vip", vip);
            vipInfo.put("vip_extime", vipExpireTime);
            o.put("vip_info", vipInfo);
            return o;
        }
    }

    AccountApi(BackendServer server) {
        this.server = server;
        server.route(AppConstants.LOGIN_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return login(call);
            }
        });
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

    private synchronized Object login(BackendServer.Call call) throws JSONException {
        User u = users.get(call.param("uname"));
        if (u == null) {
            return BackendServer.fail("1002", "account does not exist");
        }
        if (!u.pwdMd5.equals(call.param("pwd"))) {
            return BackendServer.fail("1003", "wrong password");
        }
        if (u.needCode && call.param("vcode").isEmpty()) {
            return BackendServer.fail("2011", "verification code required");
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        return BackendServer.ok(u.toJson());
    }
}
