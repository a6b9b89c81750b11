/*
 * Part of the backend stand-in (see BackendServer): the endpoints and state for wallet, score, rewards, invite and share.
 * Each user's score changes are logged; score buys VIP days or device days; the day's share gift (vouchers), the share
 * turntable chance and the reward answer can each be taken once; invites the user made count towards the invite page.
 */
package backend;

import com.pelvevik.autorun.config.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoneyApi {
    /** Where RewardActivity reports the button the user chose (the reward's respons_url). */
    public static final String REWARD_REPORT_API = "reward/report.php";

    /** Score for one day of a device, and for one VIP day. */
    public int deviceDayScore = 100;
    public int vipDayScore = 50;
    /** Score an invite earns the inviter. */
    public int inviteScore = 100;

    private static class ScoreChange {
        final String des;
        final int score;
        final long ctime;

        ScoreChange(String des, int score) {
            this.des = des;
            this.score = score;
            this.ctime = System.currentTimeMillis() / 1000L;
        }
    }

    private final BackendServer server;
    private final Map<String, List<ScoreChange>> scoreLog = new HashMap<String, List<ScoreChange>>();
    private final Map<String, List<AccountApi.User>> invited = new HashMap<String, List<AccountApi.User>>();
    private final Map<String, List<PayApi.Voucher>> gifts = new HashMap<String, List<PayApi.Voucher>>();
    private final Map<String, Integer> deviceDays = new HashMap<String, Integer>();
    private final Map<String, String> shareGiftDay = new HashMap<String, String>();
    private final Map<String, String> turntableDay = new HashMap<String, String>();
    private final Map<String, Integer> turntableChances = new HashMap<String, Integer>();
    private final Set<String> rewarded = new HashSet<String>();
    /** The reward RewardActivity shows, handed out with the share gift until the user answers it. */
    private JSONObject reward;

    MoneyApi(BackendServer server) {
        this.server = server;
        server.route(AppConstants.QUERY_USER_INFO_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return scoreAndInvite(call);
            }
        });
        server.route(AppConstants.GET_SCORE_DETAIL_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return scoreDetail(call);
            }
        });
        server.route(AppConstants.SCORE_EXCHANGE_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return exchangeDeviceDays(call);
            }
        });
        server.route(AppConstants.VIP_SCORE_INFO_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return vipScoreInfo(call);
            }
        });
        server.route(AppConstants.VIP_EXCHANGE_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return exchangeVipDays(call);
            }
        });
        server.route(AppConstants.GIVE_USER_GOODS_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return shareGift(call);
            }
        });
        server.route(AppConstants.POP_TURNTABLE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return turntable(call);
            }
        });
        server.route(AppConstants.CHECK_CAN_SHARE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return canShare(call);
            }
        });
        server.route(REWARD_REPORT_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return reportReward(call);
            }
        });
    }

    /** From now on the share gift comes with this reward: a title, a text, and the buttons "1" take and "0" later. */
    public synchronized void offerReward(String title, String content) throws JSONException {
        reward = new JSONObject();
        reward.put("id", "r1");
        reward.put("title", title);
        reward.put("content", content);
        reward.put("respons_url", server.baseUrl() + REWARD_REPORT_API);
        reward.put("btn", new JSONArray().put(new JSONObject().put("id", "1").put("text", "Take"))
                .put(new JSONObject().put("id", "0").put("text", "Later")));
    }

    /** Adds delta (negative to spend) to the user's score and logs the change. */
    public synchronized void addScore(AccountApi.User user, int delta, String des) {
        user.score += delta;
        List<ScoreChange> log = scoreLog.get(user.uid);
        if (log == null) {
            log = new ArrayList<ScoreChange>();
            scoreLog.put(user.uid, log);
        }
        log.add(new ScoreChange(des, delta));
    }

    /** The invitee registered with the inviter's code: the inviter earns score and a voucher. */
    public synchronized void invite(AccountApi.User inviter, AccountApi.User invitee) {
        List<AccountApi.User> list = invited.get(inviter.uid);
        if (list == null) {
            list = new ArrayList<AccountApi.User>();
            invited.put(inviter.uid, list);
        }
        list.add(invitee);
        addScore(inviter, inviteScore, "invite " + invitee.account);
        gift(inviter, server.pay.giveVoucher(inviter, "Invite voucher", 5f, 30f, 30));
    }

    /** Days added to a device with score. */
    public synchronized int deviceDays(String deviceId) {
        Integer days = deviceDays.get(deviceId);
        return days == null ? 0 : days;
    }

    /** Turns of the turntable the user earned by sharing. */
    public synchronized int turntableChances(AccountApi.User user) {
        Integer n = turntableChances.get(user.uid);
        return n == null ? 0 : n;
    }

    private void gift(AccountApi.User user, PayApi.Voucher v) {
        List<PayApi.Voucher> list = gifts.get(user.uid);
        if (list == null) {
            list = new ArrayList<PayApi.Voucher>();
            gifts.put(user.uid, list);
        }
        list.add(v);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
    }

    private static JSONObject loginFirst() {
        return BackendServer.fail("3030", "please log in again");
    }

    private static JSONObject notEnoughScore(int need, int have) {
        return BackendServer.fail("5030", "not enough score: " + need + " needed, " + have + " held");
    }

    // ---------------- score and invite ----------------

    private synchronized Object scoreAndInvite(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        List<AccountApi.User> list = invited.get(user.uid);
        int paying = 0;
        for (int i = 0; list != null && i < list.size(); i++) {
            for (PayApi.Order o : server.pay.ordersOf(list.get(i))) {
                if (o.state == PayApi.PAID) {
                    paying++;
                    break;
                }
            }
        }
        int inviteScoreTotal = 0;
        List<ScoreChange> log = scoreLog.get(user.uid);
        for (int i = 0; log != null && i < log.size(); i++) {
            if (log.get(i).des.startsWith("invite ")) {
                inviteScoreTotal += log.get(i).score;
            }
        }
        float money = 0f;
        List<PayApi.Voucher> got = gifts.get(user.uid);
        for (int i = 0; got != null && i < got.size(); i++) {
            money += got.get(i).content;
        }
        JSONObject data = new JSONObject();
        data.put("score", user.score);
        data.put("inv_code", "Z" + user.uid);
        data.put("inv_num", list == null ? 0 : list.size());
        data.put("invnum_pay", String.valueOf(paying));
        data.put("total_invscore", String.valueOf(inviteScoreTotal));
        data.put("score_onehour", deviceDayScore);
        JSONObject goods = new JSONObject();
        goods.put("all_nums", String.valueOf(got == null ? 0 : got.size()));
        goods.put("all_money", PayApi.money(money));
        data.put("goods", goods);
        return BackendServer.ok(data);
    }

    private synchronized Object scoreDetail(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        JSONArray list = new JSONArray();
        List<ScoreChange> log = scoreLog.get(call.user.uid);
        for (int i = log == null ? -1 : log.size() - 1; i >= 0; i--) {
            JSONObject o = new JSONObject();
            o.put("des", log.get(i).des);
            o.put("score", log.get(i).score);
            o.put("ctime", log.get(i).ctime);
            list.put(o);
        }
        return BackendServer.ok(list);
    }

    private synchronized Object exchangeDeviceDays(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        int days = Integer.parseInt(call.param("days"));
        String deviceId = call.param("tid");
        if (days <= 0 || deviceId.isEmpty()) {
            return BackendServer.fail("5031", "nothing to exchange");
        }
        int cost = days * deviceDayScore;
        if (user.score < cost) {
            return notEnoughScore(cost, user.score);
        }
        addScore(user, -cost, "device " + deviceId + " +" + days + " days");
        deviceDays.put(deviceId, deviceDays(deviceId) + days);
        return BackendServer.ok(new JSONObject().put("score", user.score).toString());
    }

    private Object vipScoreInfo(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        JSONObject data = new JSONObject();
        data.put("score", call.user.score);
        data.put("val", vipDayScore);
        return BackendServer.ok(data);
    }

    private synchronized Object exchangeVipDays(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        int days = Integer.parseInt(call.param("day"));
        if (days <= 0) {
            return BackendServer.fail("5031", "nothing to exchange");
        }
        int cost = days * vipDayScore;
        if (user.score < cost) {
            return notEnoughScore(cost, user.score);
        }
        addScore(user, -cost, "VIP +" + days + " days");
        server.pay.addVipDays(user, days);
        return BackendServer.ok(new JSONObject().put("score", user.score).toString());
    }

    // ---------------- share ----------------

    /**
     * scope "share": "give" lists the day's share gift while it is still to be taken, "recv" takes it; a second
     * "recv" the same day is refused with the server's message.
     */
    private synchronized Object shareGift(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        if (!"share".equals(call.param("scope"))) {
            return BackendServer.fail("5050", "no gift for this");
        }
        boolean taken = today().equals(shareGiftDay.get(user.uid));
        JSONArray ret = new JSONArray();
        if ("recv".equals(call.param("act"))) {
            if (taken) {
                return BackendServer.fail("5042", "today's share reward is taken already");
            }
            shareGiftDay.put(user.uid, today());
            PayApi.Voucher v = server.pay.giveVoucher(user, "Share voucher", 3f, 20f, 7);
            gift(user, v);
            ret.put(v.toJson());
            JSONObject o = BackendServer.reply("200", "a 3 off voucher is in your wallet",
                    reward != null && !rewarded.contains(user.uid) ? reward : null);
            o.put("ret", ret);
            return o;
        } else if ("give".equals(call.param("act"))) {
            if (!taken) {
                PayApi.Voucher v = new PayApi.Voucher();
                v.rid = "";
                v.gid = "G3";
                v.name = "Share voucher";
                v.content = 3f;
                v.cval = 20f;
                ret.put(v.toJson());
            }
        } else {
            return BackendServer.fail("5050", "unknown act");
        }
        JSONObject o = BackendServer.ok(null);
        o.put("ret", ret);
        return o;
    }

    /** A share made from the turntable page gives one more turn, once a day. */
    private synchronized Object turntable(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        if (!"share".equals(call.param("act"))) {
            return BackendServer.fail("5050", "unknown act");
        }
        if (today().equals(turntableDay.get(user.uid))) {
            return BackendServer.fail("5040", "today's share turn is taken already");
        }
        turntableDay.put(user.uid, today());
        int chances = turntableChances(user) + 1;
        turntableChances.put(user.uid, chances);
        return BackendServer.ok(new JSONObject().put("chance", chances));
    }

    /** After a paid order the user is asked to share for a reward; the reward itself is the day's share gift. */
    private synchronized Object canShare(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        boolean paid = false;
        for (PayApi.Order o : server.pay.ordersOf(user)) {
            paid |= o.state == PayApi.PAID;
        }
        JSONObject data = new JSONObject();
        data.put("ret", paid ? 1 : 0);
        data.put("title", paid ? "Share reward" : "");
        data.put("context", paid ? "Share with your friends and get a voucher" : "");
        return BackendServer.ok(data);
    }

    // ---------------- reward ----------------

    /** btnid "1" takes the reward (score), any other button declines it; each user answers once. */
    private synchronized Object reportReward(BackendServer.Call call) {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        if (!rewarded.add(user.uid)) {
            return BackendServer.fail("5041", "this reward has been answered already");
        }
        if ("1".equals(call.param("btnid"))) {
            addScore(user, 20, "reward");
            return BackendServer.reply("200", "20 score received", null);
        }
        return BackendServer.reply("200", "maybe next time", null);
    }
}
