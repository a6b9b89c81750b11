/*
 * Part of the backend stand-in (see BackendServer): the endpoints and state for orders and payments.
 * Packages, the vouchers each user holds and the orders, whose state the server keeps: an order waits for its payment
 * for a pay window, then closes; the pay SDK stand-in never pays, so only payWith (the payment channel's notice) or a
 * voucher that covers the whole price marks an order paid.
 */
package backend;

import com.pelvevik.autorun.config.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayApi {
    /** Order list of the order record tabs. */
    public static final String ORDER_LIST_API = "pay/order_list.php?";

    // 订单状态
    public static final int WAITING = 0, PAID = 1, CLOSED = 2;

    /** Seconds an order may wait for its payment. */
    public int payWindowSeconds = 15 * 60;
    /** A user with this many orders waiting for payment must pay or cancel one first (5024). */
    public int maxWaitingOrders = 3;

    public static class Package {
        public final String id, name, type;
        public final float price;
        /** "1" = off sale */
        public String state = "0";
        /** "ctr": offered to renewals only; "com" otherwise */
        public final String group;

        Package(String id, String name, String type, float price, String group) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.price = price;
            this.group = group;
        }
    }

    public static class Voucher {
        public String rid, gid, name;
        public float content, cval;
        public long endTime;
        public String orderId;

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("rid", rid);
            o.put("gid", gid);
            o.put("name", name);
            o.put("etime", endTime);
            o.put("content", money(content));
            o.put("cmin", money(content));
            o.put("cmax", money(content));
            o.put("con", "满" + money(cval) + "可用");
            o.put("cval", money(cval));
            return o;
        }
    }

    public static class Order {
        public String id, uid, packageId, packageName, type = "", gid = "", rid = "";
        public AccountApi.User user;
        public int num, state = WAITING;
        public float total, minus, cashPay;
        public long ctime, deadline;
        public final List<String> terms = new ArrayList<String>();

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("ctime", ctime / 1000L);
            o.put("package_name", packageName);
            o.put("num", String.valueOf(num));
            o.put("total", money(total));
            o.put("cash_pay", money(cashPay));
            o.put("minus", money(minus));
            o.put("state", state);
            o.put("left_time", state == WAITING ? Math.max(0L, (deadline - now()) / 1000L) : 0L);
            o.put("type", type);
            o.put("terms", new JSONArray(terms));
            return o;
        }
    }

    private final BackendServer server;
    private final Map<String, Package> packages = new LinkedHashMap<String, Package>();
    private final Map<String, List<Voucher>> vouchers = new LinkedHashMap<String, List<Voucher>>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Long> vipUntil = new LinkedHashMap<String, Long>();
    private final Map<String, List<JSONObject>> services = new LinkedHashMap<String, List<JSONObject>>();
    private int nextId = 1;

    PayApi(BackendServer server) {
        this.server = server;
        // 云手机套餐（type 11 常规, 12 专属），游戏工具套餐（type 4），VIP 与 VIP 服务套餐
        addPackage(new Package("101", "Month", "11", 30f, "com"));
        addPackage(new Package("102", "Week", "11", 9.9f, "com"));
        addPackage(new Package("103", "Quarter", "11", 80f, "com")).state = "1";
        addPackage(new Package("104", "Day", "11", 2f, "ctr"));
        addPackage(new Package("121", "Game month", "12", 45f, "com"));
        addPackage(new Package("401", "Tool month", "4", 6f, "com"));
        addPackage(new Package("402", "Tool pro", "4", 12f, "ctr"));
        addPackage(new Package("501", "VIP month", "vip", 20f, "com"));
        addPackage(new Package("502", "VIP year", "vip", 200f, "com"));
        addPackage(new Package("601", "Speed up month", "speed", 15f, "com"));

        server.route(AppConstants.GET_PACKAGE_TYPE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return packageTypes(call);
            }
        });
        server.route(AppConstants.GET_ALL_PACKAGE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return devicePackages(call);
            }
        });
        server.route(AppConstants.GET_VIP_PACKAGE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return vipPackages(call);
            }
        });
        server.route(AppConstants.vipServiceTypeListPath, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return serviceTypes(call);
            }
        });
        server.route(AppConstants.URL_VIP_INFO, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return vipInfo(call);
            }
        });
        server.route(AppConstants.GET_MY_GOODS_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return myGoods(call);
            }
        });
        server.route(AppConstants.URL_GET_DEVICE_ID, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return newDeviceId(call);
            }
        });
        server.route(AppConstants.URL_DEVICE_ORDER, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return deviceOrder(call);
            }
        });
        server.route(AppConstants.URL_DEVICE_ORDER_BATCH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return batchOrder(call);
            }
        });
        server.route(AppConstants.GET_ORDER_VIP_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return vipOrder(call);
            }
        });
        server.route(AppConstants.GET_ORDER_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return gameOrder(call);
            }
        });
        server.route(ORDER_LIST_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return orderList(call);
            }
        });
        server.route(AppConstants.ORDER_DETAIL_URL, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return orderDetail(call);
            }
        });
        server.route(AppConstants.CANCEL_ORDER_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return cancelOrder(call);
            }
        });
        server.route(AppConstants.CHECK_CAN_PAY_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return checkCanPay(call);
            }
        });
    }

    private Package addPackage(Package p) {
        packages.put(p.id, p);
        return p;
    }

    /** Gives a user a voucher: content off an order of at least cval, valid for days. */
    public synchronized Voucher giveVoucher(AccountApi.User user, String name, float content, float cval, int days) {
        Voucher v = new Voucher();
        v.rid = "R" + (nextId++);
        v.gid = "G" + (int) content;
        v.name = name;
        v.content = content;
        v.cval = cval;
        v.endTime = now() / 1000L + days * 86400L;
        vouchersOf(user.uid).add(v);
        return v;
    }

    /** The vouchers the user holds and can still use. */
    public synchronized List<Voucher> usableVouchers(AccountApi.User user) {
        List<Voucher> list = new ArrayList<Voucher>();
        for (Voucher v : vouchersOf(user.uid)) {
            if (v.orderId == null && v.endTime > now() / 1000L) {
                list.add(v);
            }
        }
        return list;
    }

    public synchronized Order order(String id) {
        Order o = orders.get(id);
        if (o != null) {
            refresh(o);
        }
        return o;
    }

    public synchronized List<Order> ordersOf(AccountApi.User user) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders.values()) {
            if (o.uid.equals(user.uid)) {
                refresh(o);
                list.add(0, o);
            }
        }
        return list;
    }

    /** An order the user placed earlier (on another device) for these devices, waiting for payment; null if refused. */
    public synchronized Order placeOrder(AccountApi.User user, String packageId, String... deviceIds)
            throws JSONException {
        Package p = packages.get(packageId);
        Order o = new Order();
        o.packageId = p.id;
        o.packageName = p.name;
        for (String id : deviceIds) {
            o.terms.add(id);
        }
        o.num = deviceIds.length;
        o.total = p.price * o.num;
        createOrder(user, o, "", "");
        return orders.get(o.id);
    }

    /** The payment channel reports the order paid (what the pay SDK's server does after a real payment). */
    public synchronized boolean payWith(String orderId) {
        Order o = order(orderId);
        if (o == null || o.state != WAITING) {
            return false;
        }
        complete(o);
        return true;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    static String money(float v) {
        if (v == (long) v) {
            return String.valueOf((long) v);
        }
        return String.valueOf(Math.round(v * 100f) / 100f);
    }

    private List<Voucher> vouchersOf(String uid) {
        List<Voucher> list = vouchers.get(uid);
        if (list == null) {
            list = new ArrayList<Voucher>();
            vouchers.put(uid, list);
        }
        return list;
    }

    // A waiting order whose pay window has passed is closed, and its voucher is free again
    private void refresh(Order o) {
        if (o.state == WAITING && now() >= o.deadline) {
            close(o);
        }
    }

    private void close(Order o) {
        o.state = CLOSED;
        for (Voucher v : vouchersOf(o.uid)) {
            if (o.id.equals(v.orderId)) {
                v.orderId = null;
            }
        }
    }

    private void complete(Order o) {
        o.state = PAID;
        if ("vip".equals(o.type)) {
            Package p = packages.get(o.packageId);
            addVipDays(o.user, p != null && p.price >= 100f ? 365 : 30);
        } else if (o.type.startsWith("service:")) {
            JSONObject s = new JSONObject();
            try {
                s.put("icon", "");
                s.put("name", o.packageName);
                s.put("desc", "");
                s.put("val", "");
                s.put("extime", now() / 1000L + 30 * 86400L);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            List<JSONObject> list = services.get(o.uid);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                services.put(o.uid, list);
            }
            list.add(s);
        }
    }

    /** Extends the user's VIP by days (paid VIP orders and score exchanges). */
    public synchronized void addVipDays(AccountApi.User user, int days) {
        Long until = vipUntil.get(user.uid);
        long from = until == null || until < now() ? now() : until;
        long end = from + days * 86400000L;
        vipUntil.put(user.uid, end);
        user.vip = true;
        user.vipExpireTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date(end));
    }

    private int waitingOrders(AccountApi.User user) {
        int n = 0;
        for (Order o : ordersOf(user)) {
            if (o.state == WAITING) {
                n++;
            }
        }
        return n;
    }

    private static JSONObject loginFirst() {
        return BackendServer.fail("3030", "please log in again");
    }

    // ---------------- packages ----------------

    private Object packageTypes(BackendServer.Call call) throws JSONException {
        JSONArray list1 = new JSONArray();
        list1.put(deviceType("1", "Standard", "1", "", "720x1280", "2G"));
        list1.put(deviceType("5", "High resolution", "1", "", "1080x1920", "4G"));
        list1.put(deviceType("3", "Big memory", "0", "Coming soon", "720x1280", "8G"));
        JSONArray list2 = new JSONArray();
        JSONObject special = new JSONObject();
        special.put("id", "7");
        special.put("name", "Game phone");
        special.put("intro", "Pre-installed games");
        special.put("type", "12");
        special.put("dev_type", "7");
        list2.put(special);
        JSONObject data = new JSONObject();
        data.put("list1", list1);
        data.put("list2", list2);
        return BackendServer.ok(data);
    }

    private static JSONObject deviceType(String id, String name, String enable, String tag, String resolution,
                                         String memory) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("id", id);
        t.put("name", name);
        t.put("enable", enable);
        t.put("tag", tag);
        JSONArray des = new JSONArray();
        JSONObject resolutionEntry = new JSONObject();
        resolutionEntry.put("key", "fenbianlv");
        resolutionEntry.put("name", resolution);
        resolutionEntry.put("val", resolution);
        des.put(resolutionEntry);
        JSONObject memoryEntry = new JSONObject();
        memoryEntry.put("key", "memory");
        memoryEntry.put("name", memory);
        memoryEntry.put("val", memory);
        des.put(memoryEntry);
        t.put("des", des);
        return t;
    }

    private synchronized Object devicePackages(BackendServer.Call call) throws JSONException {
        String type = call.param("type");
        boolean renew = "repay".equals(call.param("tyrecharge_type"));
        JSONArray com = new JSONArray();
        JSONArray ctr = new JSONArray();
        for (Package p : packages.values()) {
            if (!p.type.equals(type)) {
                continue;
            }
            // 续期的可选项只对续期（以及游戏工具）提供
            if ("ctr".equals(p.group)) {
                if (renew || "4".equals(type)) {
                    ctr.put(productJson(p));
                }
            } else {
                com.put(productJson(p));
            }
        }
        JSONObject data = new JSONObject();
        data.put("com", com);
        data.put("ctr", ctr);
        return BackendServer.ok(data);
    }

    private static JSONObject productJson(Package p) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("name", p.name);
        o.put("type", p.type);
        o.put("state", p.state);
        o.put("price", money(p.price));
        o.put("cut_price", money(p.price));
        o.put("des", p.name);
        return o;
    }

    private synchronized Object vipPackages(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        JSONArray list = new JSONArray();
        for (Package p : packages.values()) {
            if (p.type.equals(call.param("ptype"))) {
                list.put(productJson(p));
            }
        }
        return BackendServer.ok(list);
    }

    private Object serviceTypes(BackendServer.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject speed = new JSONObject();
        speed.put("id", "1");
        speed.put("name", "Speed up");
        speed.put("skey", "speed");
        speed.put("des", "Faster connection");
        speed.put("bimg", "");
        list.put(speed);
        return BackendServer.ok(list);
    }

    private synchronized Object vipInfo(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        Long until = vipUntil.get(user.uid);
        boolean vip = until != null && until > now();
        user.vip = vip;
        JSONObject info = new JSONObject();
        info.put("is_vip", vip);
        info.put("vip_extime", user.vipExpireTime);
        info.put("ex_day", until != null && !vip ? (now() - until) / 86400000L + 1 : 0);
        JSONObject gval = new JSONObject();
        gval.put("d_gval", 0);
        gval.put("gval", user.score);
        gval.put("up_gval", 1000);
        gval.put("up_vip", "VIP2");
        info.put("gval", gval);
        JSONArray privileges = new JSONArray();
        if (vip) {
            JSONObject p = new JSONObject();
            p.put("icon", "");
            p.put("name", "Backup");
            p.put("desc", "{val} backups");
            p.put("val", "3");
            privileges.put(p);
        }
        info.put("vip_service", privileges);
        JSONArray mine = new JSONArray();
        List<JSONObject> list = services.get(user.uid);
        for (int i = 0; list != null && i < list.size(); i++) {
            mine.put(list.get(i));
        }
        info.put("service", mine);
        JSONArray goods = new JSONArray();
        for (Voucher v : usableVouchers(user)) {
            goods.put(v.toJson());
        }
        JSONObject data = new JSONObject();
        data.put("vip_info", info);
        data.put("vip_goods", goods);
        return BackendServer.ok(data);
    }

    // ---------------- vouchers ----------------

    private synchronized Object myGoods(BackendServer.Call call) throws JSONException {
        AccountApi.User user = call.user;
        if (user == null) {
            return loginFirst();
        }
        List<Voucher> held = usableVouchers(user);
        if (held.isEmpty()) {
            return BackendServer.fail("5002", "no vouchers");
        }
        JSONArray goods = new JSONArray();
        for (Voucher v : held) {
            goods.put(v.toJson());
        }
        JSONObject ret = new JSONObject();
        ret.put("goods_list", goods);
        // 传了套餐时，标出这次购买可以用的券
        Package p = packages.get(call.param("pid"));
        if (p != null) {
            int count = 1;
            if (!call.param("term_str").isEmpty()) {
                count = new JSONArray(call.param("term_str")).length();
            } else if (!call.param("term_num").isEmpty()) {
                count = Integer.parseInt(call.param("term_num"));
            }
            JSONArray usable = new JSONArray();
            for (Voucher v : held) {
                if (p.price * count >= v.cval) {
                    usable.put(new JSONObject().put("rid", v.rid));
                }
            }
            ret.put("use", new JSONObject().put("usable", usable));
        }
        JSONObject o = BackendServer.ok(null);
        o.put("ret", ret);
        return o;
    }

    // ---------------- orders ----------------

    private synchronized Object newDeviceId(BackendServer.Call call) {
        if (call.user == null) {
            return loginFirst();
        }
        Package p = packages.get(call.param("pid"));
        if (p == null || "1".equals(p.state)) {
            return BackendServer.fail("5003", "this package is not on sale");
        }
        return BackendServer.reply("200", "ok", "D" + (nextId++));
    }

    /**
     * Creates an order waiting for payment. A voucher (gid, rid) the user holds takes its value off when the total
     * reaches its threshold; when nothing is left to pay the order is paid at once (2012).
     */
    private Object createOrder(AccountApi.User user, Order o, String gid, String rid) throws JSONException {
        if (waitingOrders(user) >= maxWaitingOrders) {
            return BackendServer.fail("5024", "you have orders waiting for payment: pay or cancel them first");
        }
        o.id = "O" + (nextId++);
        o.uid = user.uid;
        o.user = user;
        o.ctime = now();
        o.deadline = o.ctime + payWindowSeconds * 1000L;
        o.cashPay = o.total;
        if (!rid.isEmpty()) {
            Voucher voucher = null;
            for (Voucher v : usableVouchers(user)) {
                if (v.rid.equals(rid) && v.gid.equals(gid)) {
                    voucher = v;
                }
            }
            if (voucher == null) {
                return BackendServer.fail("5004", "this voucher can not be used");
            }
            if (o.total < voucher.cval) {
                return BackendServer.fail("5004", "the order does not reach the voucher's threshold");
            }
            voucher.orderId = o.id;
            o.gid = gid;
            o.rid = rid;
            o.minus = Math.min(o.total, voucher.content);
            o.cashPay = o.total - o.minus;
        }
        orders.put(o.id, o);
        if (o.cashPay <= 0f) {
            complete(o);
            return BackendServer.fail("2012", "paid with your voucher");
        }
        JSONObject reply = BackendServer.reply("200", "ok", o.id);
        reply.put("cash_pay", money(o.cashPay));
        reply.put("gmoney", money(o.minus));
        reply.put("gid", o.gid);
        reply.put("rid", o.rid);
        reply.put("pid", o.terms.isEmpty() ? "" : o.terms.get(0));
        return reply;
    }

    private synchronized Object deviceOrder(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        Order o = new Order();
        JSONArray ids = new JSONArray(call.param("pid").startsWith("[") ? call.param("pid") : "[]");
        for (int i = 0; i < ids.length(); i++) {
            o.terms.add(ids.getString(i));
        }
        if ("-1".equals(call.param("package"))) {
            // 升级：差价由升级页算好
            o.packageId = "-1";
            o.packageName = "Upgrade";
            o.num = 1;
            o.total = Float.parseFloat(call.param("price"));
            if (o.terms.isEmpty()) {
                o.terms.add(call.param("pid"));
            }
        } else {
            Package p = packages.get(call.param("package"));
            if (p == null || "1".equals(p.state)) {
                return BackendServer.fail("5003", "this package is not on sale");
            }
            if (o.terms.isEmpty()) {
                return BackendServer.fail("5001", "no device chosen");
            }
            o.packageId = p.id;
            o.packageName = p.name;
            o.num = o.terms.size();
            o.total = p.price * o.num;
        }
        return createOrder(call.user, o, call.param("gid"), call.param("rid"));
    }

    private synchronized Object batchOrder(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        Package p = packages.get(call.param("package"));
        if (p == null || "1".equals(p.state)) {
            return BackendServer.fail("5003", "this package is not on sale");
        }
        int count = Integer.parseInt(call.param("tnum"));
        if (count <= 0) {
            return BackendServer.fail("5001", "no device chosen");
        }
        Order o = new Order();
        o.packageId = p.id;
        o.packageName = p.name;
        o.num = count;
        o.total = p.price * count;
        for (int i = 0; i < count; i++) {
            o.terms.add("D" + (nextId++));
        }
        return createOrder(call.user, o, call.param("gid"), call.param("rid"));
    }

    private synchronized Object vipOrder(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        Package p = packages.get(call.param("package"));
        if (p == null || "11".equals(p.type) || "4".equals(p.type)) {
            return BackendServer.fail("5003", "this package is not on sale");
        }
        Order o = new Order();
        o.packageId = p.id;
        o.packageName = p.name;
        o.num = 1;
        o.total = p.price;
        o.type = "vip".equals(p.type) ? "vip" : "service:" + p.type;
        Object reply = createOrder(call.user, o, call.param("gid"), call.param("rid"));
        // VIP 下单的回复把订单放在 data 里
        JSONObject r = (JSONObject) reply;
        if ("200".equals(r.optString("code"))) {
            JSONObject data = new JSONObject();
            data.put("oid", r.getString("data"));
            data.put("cash_pay", r.getString("cash_pay"));
            data.put("gmoney", r.getString("gmoney"));
            data.put("gid", r.getString("gid"));
            data.put("rid", r.getString("rid"));
            return BackendServer.ok(data);
        }
        return r;
    }

    private synchronized Object gameOrder(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        Package p = packages.get(call.param("package"));
        if (p == null || !"4".equals(p.type) || "1".equals(p.state)) {
            return BackendServer.fail("5003", "this package is not on sale");
        }
        Order o = new Order();
        o.packageId = p.id;
        o.packageName = p.name;
        o.num = 1;
        o.total = p.price;
        o.type = "game:" + call.param("pid");
        return createOrder(call.user, o, "", "");
    }

    private synchronized Object orderList(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        int state = Integer.parseInt(call.param("state").isEmpty() ? "-1" : call.param("state"));
        JSONArray list = new JSONArray();
        for (Order o : ordersOf(call.user)) {
            // -1 全部，0 待支付，1 已支付，2 未支付（待支付和已关闭的）
            boolean match = state == -1 || o.state == state || (state == CLOSED && o.state == WAITING);
            if (match) {
                list.put(o.toJson());
            }
        }
        return BackendServer.ok(list);
    }

    private Order ownOrder(BackendServer.Call call, String key) {
        Order o = order(call.param(key));
        return o != null && o.uid.equals(call.user.uid) ? o : null;
    }

    private synchronized Object orderDetail(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginFirst();
        }
        Order o = ownOrder(call, "id");
        if (o == null) {
            return BackendServer.fail("5010", "no such order");
        }
        return BackendServer.ok(o.toJson());
    }

    private synchronized Object cancelOrder(BackendServer.Call call) {
        if (call.user == null) {
            return loginFirst();
        }
        Order o = ownOrder(call, "id");
        if (o == null) {
            return BackendServer.fail("5010", "no such order");
        }
        if (o.state != WAITING) {
            return BackendServer.fail("5011", "this order can no longer be cancelled");
        }
        close(o);
        return BackendServer.ok(null);
    }

    private synchronized Object checkCanPay(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return loginFirst();
        }
        Order o = ownOrder(call, "oid");
        if (o == null) {
            return BackendServer.fail("5010", "no such order");
        }
        if (o.state == PAID) {
            return BackendServer.fail("5012", "this order is paid already");
        }
        if (o.state != WAITING) {
            return BackendServer.fail("5012", "this order is closed");
        }
        JSONObject ext = new JSONObject();
        ext.put("rid", o.rid);
        ext.put("gid", o.gid);
        ext.put("cash_pay", money(o.cashPay));
        ext.put("gmoney", money(o.minus));
        JSONObject data = new JSONObject();
        data.put("cash_pay", money(o.cashPay));
        data.put("product_id", (o.terms.isEmpty() ? o.uid : o.terms.get(0)) + "_" + o.packageId);
        data.put("package_name", o.packageName);
        data.put("ext", Base64.encodeToString(ext.toString().getBytes("UTF-8"), Base64.NO_WRAP));
        return BackendServer.ok(data);
    }
}
