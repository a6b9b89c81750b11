/* Part of the backend stand-in (see BackendServer): the endpoints and state for the user's devices. */
package backend;

import com.pelvevik.autorun.config.AppConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import device.CloudPhoneStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud phones of each account, in groups, with their remaining time, name, firmware, shares,
 * backups and start-up apps; activation and time codes; each account's device history. Every
 * device is reached at one small "device host" (see {@link #deviceHost()}): an HTTP endpoint on
 * 127.0.0.1 that answers the device commands (GET /restart: 204), screenshots
 * (GET /task=snap&level=1: a PNG) and LAN upload tasks (GET /?task=upload&file=url, after which it
 * fetches the file from that url as a phone does) and records what it was asked and what it fetched.
 * The player's stream and control port of each device is its own cloud phone stand-in
 * (device.CloudPhoneStub), which starts no stream while the device is offline. The device list
 * ends with the entry of empty id that the app shows as its buy cell.
 */
public class DeviceApi {
    /** Rows per page of the term list, the history and the restore records. */
    public static final int PAGE_SIZE = 10;
    private static final long DAY = 24 * 60 * 60;

    private final BackendServer server;
    private final List<Device> devices = new ArrayList<Device>();
    private final Map<String, String> groupIds = new LinkedHashMap<String, String>();
    private final Map<String, Long> activationCodes = new LinkedHashMap<String, Long>();
    private final Map<String, Long> timeCodes = new LinkedHashMap<String, Long>();
    private final List<History> history = new ArrayList<History>();
    private final List<Backup> backups = new ArrayList<Backup>();
    private final List<Restore> restores = new ArrayList<Restore>();
    private final List<String> hostRequests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, CloudPhoneStub> phones = new LinkedHashMap<String, CloudPhoneStub>();
    private final Map<String, String> fetchedFiles = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private HttpServer host;
    private int nextId = 1001;

    /** Device types, cheapest first: id, name, price a month. */
    private static final String[][] TYPES = {{"1", "Standard", "30"}, {"2", "Pro", "50"}, {"3", "Max", "80"}};
    /** Firmware versions, oldest first. */
    private static final String[] FIRMWARES = {"6.0", "7.1", "8.1", "9.0"};

    public static class Device {
        public String id;
        public String ownerUid;
        public String name;
        public String groupName;
        public String devType = "1";
        /** Package type of its renewals: "11" a regular device (PayApi's packages). */
        public String payType = "11";
        /** Milliseconds; the remaining time is computed from it. */
        public long expireAt;
        public long createTime = System.currentTimeMillis() / 1000;
        public int state = 1;
        public String firmware = "8.1";
        /** Shared to this account (uname), or an unused share code. */
        public String authUser;
        public String authCode;
        public long authEnd;
        public List<String> startupApps = new ArrayList<String>();

        public long remainSeconds() {
            return Math.max(0, (expireAt - System.currentTimeMillis()) / 1000);
        }
    }

    public static class History {
        public String uid;
        public String id;
        public long ctime;
        public long etime;
    }

    public static class Backup {
        public String uid;
        public String taskId;
        public String nfsName;
        public String tid;
        public String tname;
        public long ctime;
        /** "0" creating, "1" create failed, "2" available, "3" disabled, "4" syncing. */
        public String state;
    }

    public static class Restore {
        public String uid;
        public String nfsName;
        public String tid;
        public String tname;
        public long ctime;
        /** "0" done, "1" running, "2" failed. */
        public String state;
    }

    DeviceApi(BackendServer server) {
        this.server = server;
        server.route(AppConstants.USER_INFO_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return userInfo(call);
            }
        });
        server.route(AppConstants.DEVICE_DETAIL_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return detail(call);
            }
        });
        server.route(AppConstants.SET_EQUIP_NAME_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return setName(call);
            }
        });
        server.route(AppConstants.DESTROY_EXPIRE_TERM_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return destroy(call);
            }
        });
        server.route(AppConstants.USER_SWITCH_TERM_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return switchDevice(call);
            }
        });
        server.route(AppConstants.GET_USER_TERM_LIST_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return termList(call);
            }
        });
        server.route(AppConstants.USER_TERM_HISTORY_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return history(call);
            }
        });
        server.route(AppConstants.EXCHANGE_EQUIPMENT_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return exchange(call);
            }
        });
        server.route(AppConstants.EXCHANGE_EQUIPMENT_BATCH_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return exchangeBatch(call);
            }
        });
        server.route(AppConstants.EXCHANGE_TERM_TIME_CODE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return exchangeTime(call);
            }
        });
        server.route(AppConstants.USER_TERM_UPGRADE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return upgradeTypes(call);
            }
        });
        server.route(AppConstants.TERM_FIRMWARE_VERSION_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return firmware(call);
            }
        });
        server.route(AppConstants.TERM_STARTUP_APP_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return startupApps(call);
            }
        });
        server.route(AppConstants.TERM_MIRROR_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return mirror(call);
            }
        });
        server.route(AppConstants.TERM_AUTH_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return auth(call);
            }
        });
    }

    // ---------------- state, for seeding and checks ----------------

    /** A device of owner with this much time left (seconds; 0 or less: expired). */
    public synchronized Device addDevice(AccountApi.User owner, String name, String groupName, long remainSeconds) {
        Device d = new Device();
        d.id = String.valueOf(nextId++);
        d.ownerUid = owner.uid;
        d.name = name;
        d.groupName = groupName;
        d.expireAt = System.currentTimeMillis() + remainSeconds * 1000;
        devices.add(d);
        groupId(groupName);
        return d;
    }

    public synchronized Device device(String id) {
        for (Device d : devices) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    public synchronized List<Device> devices(AccountApi.User owner) {
        List<Device> list = new ArrayList<Device>();
        for (Device d : devices) {
            if (d.ownerUid.equals(owner.uid)) {
                list.add(d);
            }
        }
        return list;
    }

    /** An activation code that gives a new device with this many seconds. */
    public synchronized void addActivationCode(String code, long seconds) {
        activationCodes.put(code, seconds);
    }

    /** A code that adds this many seconds to one device. */
    public synchronized void addTimeCode(String code, long seconds) {
        timeCodes.put(code, seconds);
    }

    public synchronized History addHistory(AccountApi.User owner, String id, long ctime, long etime) {
        History h = new History();
        h.uid = owner.uid;
        h.id = id;
        h.ctime = ctime;
        h.etime = etime;
        history.add(h);
        return h;
    }

    public synchronized List<Backup> backups() {
        return new ArrayList<Backup>(backups);
    }

    public synchronized Restore addRestore(AccountApi.User owner, Device device, String nfsName, String state) {
        Restore r = new Restore();
        r.uid = owner.uid;
        r.nfsName = nfsName;
        r.tid = device.id;
        r.tname = device.name;
        r.ctime = System.currentTimeMillis() / 1000;
        r.state = state;
        restores.add(r);
        return r;
    }

    public synchronized List<Restore> restores() {
        return new ArrayList<Restore>(restores);
    }

    /** What the device host was asked for, in order ("restart", "task=snap&level=1", "upload url"). */
    public List<String> hostRequests() {
        return new ArrayList<String>(hostRequests);
    }

    /** The files the device fetched for its upload tasks: url to content. */
    public Map<String, String> fetchedFiles() {
        return new LinkedHashMap<String, String>(fetchedFiles);
    }

    /** The address of the device host, as a LAN device's address ("http://127.0.0.1:port/"). */
    public String deviceAddress() throws IOException {
        return "http://127.0.0.1:" + deviceHost() + "/";
    }

    /** The cloud phone the player of this device connects to, started on first use. */
    public synchronized CloudPhoneStub phone(Device d) throws IOException {
        CloudPhoneStub phone = phones.get(d.id);
        if (phone == null) {
            phone = new CloudPhoneStub();
            phones.put(d.id, phone);
        }
        return phone;
    }

    /** Stops the device host and the cloud phones (BackendServer.stop does not know them). */
    public synchronized void stop() {
        if (host != null) {
            host.stop(0);
            host = null;
        }
        for (CloudPhoneStub phone : phones.values()) {
            phone.close();
        }
        phones.clear();
    }

    // ---------------- the device host ----------------

    /** Port of the device host, started on first use. */
    private synchronized int deviceHost() throws IOException {
        if (host == null) {
            host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            host.createContext("/", new com.sun.net.httpserver.HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getRawPath().substring(1);
                    String query = exchange.getRequestURI().getRawQuery();
                    byte[] body = null;
                    int status = 404;
                    if ("restart".equals(path)) {
                        status = 204;
                    } else if ("task=snap&level=1".equals(path)) {
                        status = 200;
                        body = screenshot();
                    } else if (path.isEmpty() && query != null && query.startsWith("task=upload&file=")) {
                        // the device fetches the file from the phone's own web server; the app sends that
                        // address as it is, not encoded
                        path = "upload " + query.substring("task=upload&file=".length());
                        status = 200;
                        body = BackendServer.ok(null).toString().getBytes("UTF-8");
                        fetch(query.substring("task=upload&file=".length()));
                    }
                    hostRequests.add(path);
                    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
                    OutputStream os = exchange.getResponseBody();
                    if (body != null) {
                        os.write(body);
                    }
                    os.close();
                }
            });
            host.start();
        }
        return host.getAddress().getPort();
    }

    /** Downloads url in the background, as the phone does once it has taken the task. */
    private void fetch(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.io.InputStream in = new java.net.URL(url).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    fetchedFiles.put(url, out.toString("UTF-8"));
                } catch (IOException e) {
                    // the phone's web server did not answer: nothing arrives
                }
            }
        }, "DeviceHost-fetch").start();
    }

    /** A landscape PNG the size of a small screen; the app turns it by 270 degrees. */
    private static byte[] screenshot() throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, (x * 4) << 16 | (y * 7) << 8 | 0x80);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------- helpers ----------------

    private String groupId(String groupName) {
        String id = groupIds.get(groupName);
        if (id == null) {
            id = String.valueOf(groupIds.size() + 1);
            groupIds.put(groupName, id);
        }
        return id;
    }

    private static JSONObject loginInvalid() {
        return BackendServer.fail("3030", "login invalid");
    }

    /** A device the caller owns or holds a share of. */
    private Device usable(AccountApi.User user, String id) {
        Device d = device(id);
        if (d == null || user == null) {
            return null;
        }
        return d.ownerUid.equals(user.uid) || user.account.equals(d.authUser) ? d : null;
    }

    private Device owned(AccountApi.User user, String id) {
        Device d = device(id);
        return d != null && user != null && d.ownerUid.equals(user.uid) ? d : null;
    }

    /** The data= member that the app sends as a JSON text (TERM_AUTH_API, TERM_MIRROR_API). */
    private static JSONObject dataJson(BackendServer.Call call, boolean urlEncoded) throws JSONException {
        String text = call.param("data");
        if (urlEncoded) {
            text = decode(text);
        }
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static int page(BackendServer.Call call) {
        try {
            return Math.max(1, Integer.parseInt(call.param("page")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static int pageCount(int rows) {
        return (rows + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private static <T> List<T> pageOf(List<T> rows, int page) {
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    private static String typeName(String type) {
        for (String[] t : TYPES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return "";
    }

    private JSONObject deviceJson(Device d) throws JSONException, IOException {
        int port = deviceHost();
        long remain = d.remainSeconds();
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("name", d.name);
        JSONObject group = new JSONObject();
        group.put("id", groupId(d.groupName));
        group.put("name", d.groupName);
        o.put("group", group);
        o.put("atime", remain);
        o.put("ctime", String.valueOf(d.createTime));
        o.put("utime", String.valueOf(remain));
        o.put("state", d.state);
        o.put("dev_type", d.devType);
        o.put("dev_type_name", typeName(d.devType));
        o.put("backup", "1");
        o.put("ip", "127.0.0.1");
        CloudPhoneStub phone = phone(d);
        phone.setAnswerPlay(d.state == 1);
        o.put("img_port", String.valueOf(port));
        o.put("tcp_port", String.valueOf(phone.getPort()));
        o.put("udp_port", String.valueOf(phone.getPort()));
        o.put("cmd_port", String.valueOf(port));
        if (remain > 0) {
            JSONObject stream = new JSONObject();
            stream.put("token", "u" + d.id + "#p" + Integer.toHexString(d.id.hashCode()));
            stream.put("session_key", "s" + d.id + "-" + d.expireAt);
            o.put("stream", stream);
        }
        if (d.authUser != null || d.authCode != null) {
            JSONObject auth = new JSONObject();
            if (d.authUser != null) {
                auth.put("uname", d.authUser);
            }
            auth.put("auth_code", d.authCode == null ? "" : d.authCode);
            auth.put("end_time", String.valueOf(d.authEnd));
            auth.put("code_state", d.authCode != null && d.authUser == null ? 1 : 0);
            o.put("auth", auth);
        }
        return o;
    }

    private void toHistory(Device d) {
        History h = new History();
        h.uid = d.ownerUid;
        h.id = d.id;
        h.ctime = d.createTime;
        h.etime = System.currentTimeMillis() / 1000;
        history.add(h);
        devices.remove(d);
    }

    // ---------------- the device list and one device ----------------

    /**
     * data: {groupId: {deviceId: device}}, the last group ending with the buy entry {id: "", group},
     * or [] without devices.
     */
    private synchronized Object userInfo(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return loginInvalid();
        }
        JSONObject groups = new JSONObject();
        JSONObject last = null;
        for (Device d : devices) {
            if (usable(call.user, d.id) == null) {
                continue;
            }
            String gid = groupId(d.groupName);
            JSONObject group = groups.optJSONObject(gid);
            if (group == null) {
                group = new JSONObject();
                groups.put(gid, group);
                last = group;
            }
            group.put(d.id, deviceJson(d));
        }
        if (last == null) {
            return BackendServer.ok(new JSONArray());
        }
        JSONObject buy = new JSONObject();
        buy.put("id", "");
        buy.put("group", last.getJSONObject(last.keys().next()).getJSONObject("group"));
        last.put("", buy);
        return BackendServer.ok(groups);
    }

    /** rabbet: the device's group name; seat: its id. data: {id: device}. */
    private synchronized Object detail(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = usable(call.user, call.param("seat"));
        if (d == null || !d.groupName.equals(call.param("rabbet"))) {
            return BackendServer.fail("2001", "no such device");
        }
        JSONObject data = new JSONObject();
        data.put(d.id, deviceJson(d));
        return BackendServer.ok(data);
    }

    /** pid, name (URL-encoded once more by the app before signing). */
    private synchronized Object setName(BackendServer.Call call) {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("pid"));
        String name = decode(call.param("name")).trim();
        if (d == null || name.isEmpty()) {
            return BackendServer.fail("2002", "cannot rename");
        }
        d.name = name;
        return BackendServer.ok(d.id);
    }

    /** tid: only a device whose time is up can be destroyed; it goes to the history. */
    private synchronized Object destroy(BackendServer.Call call) {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("tid"));
        if (d == null) {
            return BackendServer.fail("2001", "no such device");
        }
        if (d.remainSeconds() > 0) {
            return BackendServer.fail("2003", "device has time left");
        }
        toHistory(d);
        return BackendServer.ok(d.id);
    }

    /** term_id: the device goes to the history and a new one takes its group, name and time. */
    private synchronized Object switchDevice(BackendServer.Call call) {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("term_id"));
        if (d == null || d.remainSeconds() <= 0) {
            return BackendServer.fail("2004", "cannot switch this device");
        }
        Device n = new Device();
        n.id = String.valueOf(nextId++);
        n.ownerUid = d.ownerUid;
        n.name = d.name;
        n.groupName = d.groupName;
        n.devType = d.devType;
        n.expireAt = d.expireAt;
        devices.add(devices.indexOf(d), n);
        toHistory(d);
        return BackendServer.ok(n.id);
    }

    /** page, stype 1 all, 2 expiring within 3 days, 3 expired. data: {allpage, data: [...]} */
    private synchronized Object termList(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        String stype = call.param("stype");
        List<Device> rows = new ArrayList<Device>();
        for (Device d : devices(call.user)) {
            long remain = d.remainSeconds();
            if ("1".equals(stype) || ("2".equals(stype) && remain > 0 && remain <= 3 * DAY)
                    || ("3".equals(stype) && remain <= 0)) {
                rows.add(d);
            }
        }
        JSONArray list = new JSONArray();
        for (Device d : pageOf(rows, page(call))) {
            JSONObject o = new JSONObject();
            o.put("id", d.id);
            o.put("t_name", d.name);
            o.put("u_name", call.user.account);
            o.put("time", d.createTime);
            o.put("extime", d.expireAt / 1000);
            o.put("atime", d.remainSeconds());
            o.put("time_state", d.remainSeconds() > 0 ? 0 : 2);
            o.put("dev_type", d.devType);
            o.put("dev_type_name", typeName(d.devType));
            o.put("type", d.payType);
            list.put(o);
        }
        JSONObject data = new JSONObject();
        data.put("allpage", pageCount(rows.size()));
        data.put("data", list);
        return BackendServer.ok(data);
    }

    /** page. data: [{id, ctime, etime}], newest first. */
    private synchronized Object history(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        List<History> rows = new ArrayList<History>();
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i).uid.equals(call.user.uid)) {
                rows.add(history.get(i));
            }
        }
        JSONArray list = new JSONArray();
        for (History h : pageOf(rows, page(call))) {
            JSONObject o = new JSONObject();
            o.put("id", h.id);
            o.put("ctime", String.valueOf(h.ctime));
            o.put("etime", String.valueOf(h.etime));
            list.put(o);
        }
        return BackendServer.ok(list);
    }

    // ---------------- codes ----------------

    /** A new device in the caller's first group (or "Default"); null for an unknown code. */
    private Device redeem(AccountApi.User user, String code) {
        Long seconds = activationCodes.remove(code);
        if (seconds == null) {
            return null;
        }
        String group = "Default";
        for (Device d : devices) {
            if (d.ownerUid.equals(user.uid)) {
                group = d.groupName;
                break;
            }
        }
        Device d = new Device();
        d.id = String.valueOf(nextId++);
        d.ownerUid = user.uid;
        d.name = "Device " + d.id;
        d.groupName = group;
        d.expireAt = System.currentTimeMillis() + seconds * 1000;
        devices.add(d);
        groupId(group);
        return d;
    }

    /** code. data: the new device's id. */
    private synchronized Object exchange(BackendServer.Call call) {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = redeem(call.user, call.param("code").trim());
        if (d == null) {
            return BackendServer.fail("2010", "invalid activation code");
        }
        return BackendServer.ok(d.id);
    }

    /** codelist: a JSON array of codes. data: {failedCode: reason}, or [] when all were redeemed. */
    private synchronized Object exchangeBatch(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        JSONArray codes = new JSONArray(call.param("codelist"));
        JSONObject failed = new JSONObject();
        for (int i = 0; i < codes.length(); i++) {
            String code = codes.optString(i).trim();
            if (redeem(call.user, code) == null) {
                failed.put(code, "invalid activation code");
            }
        }
        return BackendServer.ok(failed.length() == 0 ? new JSONArray() : failed);
    }

    /** code, tid: the code's time is added to the device (from now when it had run out). */
    private synchronized Object exchangeTime(BackendServer.Call call) {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("tid"));
        if (d == null) {
            return BackendServer.fail("2001", "no such device");
        }
        Long seconds = timeCodes.remove(call.param("code").trim());
        if (seconds == null) {
            return BackendServer.fail("2011", "invalid time code");
        }
        d.expireAt = Math.max(d.expireAt, System.currentTimeMillis()) + seconds * 1000;
        return BackendServer.ok(d.id);
    }

    // ---------------- type upgrade, firmware, start-up apps ----------------

    /**
     * tid: the types above the device's, each with the price difference for the time it has left
     * (a month of the new type less a month of the old one, per 30 days). 5035 when there is none.
     */
    private synchronized Object upgradeTypes(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("tid"));
        if (d == null) {
            return BackendServer.fail("2001", "no such device");
        }
        int from = Integer.parseInt(d.devType) - 1;
        double days = Math.max(1, Math.ceil(d.remainSeconds() / (double) DAY));
        JSONArray list = new JSONArray();
        for (int i = from + 1; i < TYPES.length; i++) {
            JSONObject info = new JSONObject();
            info.put("id", TYPES[i][0]);
            info.put("name", TYPES[i][1]);
            info.put("enable", "1");
            JSONArray des = new JSONArray();
            des.put(TYPES[from][1] + " -> " + TYPES[i][1]);
            info.put("upgrade_des", des);
            double gap = (Double.parseDouble(TYPES[i][2]) - Double.parseDouble(TYPES[from][2])) * days / 30;
            JSONObject item = new JSONObject();
            item.put("dev_info", info);
            item.put("gap_money", String.format(java.util.Locale.US, "%.2f", gap));
            list.put(item);
        }
        if (list.length() == 0) {
            return BackendServer.fail("5035", "no higher device type");
        }
        return BackendServer.ok(list);
    }

    private static JSONObject firmwareJson(String version) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ver", version);
        o.put("feature", "Android " + version);
        o.put("date", "20" + (15 + java.util.Arrays.asList(FIRMWARES).indexOf(version)) + "-01-01");
        return o;
    }

    /** act list: data {cur, up: [newer], down: [older]}; act add, ver: the device takes that firmware. */
    private synchronized Object firmware(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        Device d = owned(call.user, call.param("tid"));
        if (d == null) {
            return BackendServer.fail("2001", "no such device");
        }
        List<String> all = java.util.Arrays.asList(FIRMWARES);
        if ("add".equals(call.param("act"))) {
            if (!all.contains(call.param("ver")) || call.param("ver").equals(d.firmware)) {
                return BackendServer.fail("2020", "no such firmware");
            }
            d.firmware = call.param("ver");
            return BackendServer.ok(d.firmware);
        }
        int cur = all.indexOf(d.firmware);
        JSONArray up = new JSONArray();
        JSONArray down = new JSONArray();
        for (int i = 0; i < FIRMWARES.length; i++) {
            if (i > cur) {
                up.put(firmwareJson(FIRMWARES[i]));
            } else if (i < cur) {
                down.put(firmwareJson(FIRMWARES[i]));
            }
        }
        JSONObject data = new JSONObject();
        data.put("cur", firmwareJson(d.firmware));
        data.put("up", up);
        data.put("down", down);
        return BackendServer.ok(data);
    }

    /** oper set, app: JSON array of package names, tidlist: JSON array of device ids. */
    private synchronized Object startupApps(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return loginInvalid();
        }
        if (!"set".equals(call.param("oper")) || call.param("tidlist").isEmpty()) {
            return BackendServer.fail("2030", "no device given");
        }
        JSONArray apps = new JSONArray(call.param("app"));
        JSONArray tids = new JSONArray(call.param("tidlist"));
        List<Device> targets = new ArrayList<Device>();
        for (int i = 0; i < tids.length(); i++) {
            Device d = owned(call.user, tids.optString(i));
            if (d == null) {
                return BackendServer.fail("2001", "no such device");
            }
            targets.add(d);
        }
        for (Device d : targets) {
            d.startupApps.clear();
            for (int i = 0; i < apps.length(); i++) {
                d.startupApps.add(apps.optString(i));
            }
        }
        return BackendServer.ok(new JSONArray());
    }

    // ---------------- backups ----------------

    private Backup backup(AccountApi.User user, String taskId) {
        for (Backup b : backups) {
            if (b.taskId.equals(taskId) && b.uid.equals(user.uid)) {
                return b;
            }
        }
        return null;
    }

    private static JSONObject backupJson(Backup b) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("task_id", b.taskId);
        o.put("nfs_name", b.nfsName);
        o.put("server_id", "1");
        o.put("tid", b.tid);
        o.put("tname", b.tname);
        o.put("ctime", String.valueOf(b.ctime));
        o.put("msize", "2.0G");
        o.put("state", b.state);
        o.put("des", "");
        return o;
    }

    /**
     * act with data (URL-encoded JSON): mirrorList; backup_img {tid, nfs_name}; re_backup_img,
     * del_mirror {task_id}; rename_mirror {task_id, nfs_name}; get_task_state {task_id: [...]}, which
     * also moves each creating backup on: available, or failed when its device is offline;
     * restore_img {task_id, tid}, 2054 while the backup is not available; restore_mirrorList
     * {type (-1 all, else the record state), page}.
     */
    private synchronized Object mirror(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return loginInvalid();
        }
        String act = call.param("act");
        JSONObject data = dataJson(call, true);
        if ("mirrorList".equals(act)) {
            JSONArray person = new JSONArray();
            for (Backup b : backups) {
                if (b.uid.equals(call.user.uid)) {
                    person.put(backupJson(b));
                }
            }
            JSONObject list = new JSONObject();
            list.put("person", person);
            list.put("sys", new JSONArray());
            return BackendServer.ok(list);
        }
        if ("backup_img".equals(act)) {
            Device d = owned(call.user, data.optString("tid"));
            if (d == null) {
                return BackendServer.fail("2001", "no such device");
            }
            Backup b = new Backup();
            b.uid = call.user.uid;
            b.taskId = "b" + (nextId++);
            b.nfsName = data.optString("nfs_name");
            b.tid = d.id;
            b.tname = d.name;
            b.ctime = System.currentTimeMillis() / 1000;
            b.state = "0";
            backups.add(b);
            return BackendServer.ok(b.taskId);
        }
        if ("get_task_state".equals(act)) {
            JSONArray ids = data.optJSONArray("task_id");
            JSONObject states = new JSONObject();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Backup b = backup(call.user, ids.optString(i));
                if (b != null) {
                    if ("0".equals(b.state)) {
                        Device d = device(b.tid);
                        b.state = d != null && d.state == 1 ? "2" : "1";
                    }
                    states.put(b.taskId, b.state);
                }
            }
            return BackendServer.ok(states);
        }
        if ("restore_mirrorList".equals(act)) {
            String type = data.optString("type", "-1");
            List<Restore> rows = new ArrayList<Restore>();
            for (int i = restores.size() - 1; i >= 0; i--) {
                Restore r = restores.get(i);
                if (r.uid.equals(call.user.uid) && ("-1".equals(type) || type.equals(r.state))) {
                    rows.add(r);
                }
            }
            int page = Math.max(1, data.optInt("page", 1));
            JSONArray list = new JSONArray();
            for (Restore r : pageOf(rows, page)) {
                JSONObject o = new JSONObject();
                o.put("nfs_name", r.nfsName);
                o.put("tid", r.tid);
                o.put("tname", r.tname);
                o.put("ctime", String.valueOf(r.ctime));
                o.put("state", r.state);
                list.put(o);
            }
            JSONObject result = new JSONObject();
            result.put("all_page", pageCount(rows.size()));
            result.put("data", list);
            return BackendServer.ok(result);
        }
        Backup b = backup(call.user, data.optString("task_id"));
        if (b == null) {
            return BackendServer.fail("2040", "no such backup");
        }
        if ("re_backup_img".equals(act)) {
            b.state = "0";
            b.ctime = System.currentTimeMillis() / 1000;
        } else if ("rename_mirror".equals(act)) {
            if (data.optString("nfs_name").isEmpty()) {
                return BackendServer.fail("2041", "empty name");
            }
            b.nfsName = data.optString("nfs_name");
        } else if ("del_mirror".equals(act)) {
            backups.remove(b);
        } else if ("restore_img".equals(act)) {
            Device d = owned(call.user, data.optString("tid"));
            if (d == null) {
                return BackendServer.fail("2001", "no such device");
            }
            if (!"2".equals(b.state)) {
                return BackendServer.fail("2054", "backup is not ready");
            }
            Restore r = new Restore();
            r.uid = call.user.uid;
            r.nfsName = b.nfsName;
            r.tid = d.id;
            r.tname = d.name;
            r.ctime = System.currentTimeMillis() / 1000;
            r.state = "0";
            restores.add(r);
        } else {
            return BackendServer.fail("2042", "unknown act");
        }
        return BackendServer.ok(b.taskId);
    }

    // ---------------- sharing ----------------

    /**
     * act with data (JSON): user_auth {tid, uname, utime (hours)}: the device is shared to that
     * account; get_auth_code {tid, utime}: a share code; code_auth {auth_code}: the caller takes the
     * share of that code; get_auth_info {tid}: the device with its share; cancel_auth {tid}.
     */
    private synchronized Object auth(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return loginInvalid();
        }
        String act = call.param("act");
        JSONObject data = dataJson(call, false);
        if ("code_auth".equals(act)) {
            String code = data.optString("auth_code");
            for (Device d : devices) {
                if (code.equals(d.authCode) && d.authUser == null && d.authEnd > System.currentTimeMillis() / 1000) {
                    if (d.ownerUid.equals(call.user.uid)) {
                        return BackendServer.fail("2052", "own device");
                    }
                    d.authUser = call.user.account;
                    return BackendServer.ok(d.id);
                }
            }
            return BackendServer.fail("2051", "invalid share code");
        }
        if ("get_auth_info".equals(act)) {
            Device d = usable(call.user, data.optString("tid"));
            if (d == null) {
                return BackendServer.fail("2001", "no such device");
            }
            return BackendServer.ok(deviceJson(d));
        }
        Device d = owned(call.user, data.optString("tid"));
        if (d == null) {
            return BackendServer.fail("2001", "no such device");
        }
        if ("cancel_auth".equals(act)) {
            if (d.authUser == null && d.authCode == null) {
                return BackendServer.fail("2053", "device is not shared");
            }
            d.authUser = null;
            d.authCode = null;
            d.authEnd = 0;
            return BackendServer.ok(d.id);
        }
        long hours;
        try {
            hours = Long.parseLong(data.optString("utime"));
        } catch (NumberFormatException e) {
            hours = 0;
        }
        if (hours <= 0 || hours * 3600 > d.remainSeconds()) {
            return BackendServer.fail("2050", "share time out of range");
        }
        JSONObject result = new JSONObject();
        if ("user_auth".equals(act)) {
            AccountApi.User to = server.accounts.byAccount(data.optString("uname"));
            if (to == null || to.uid.equals(call.user.uid)) {
                return BackendServer.fail("1002", "account does not exist");
            }
            d.authUser = to.account;
            d.authCode = null;
        } else if ("get_auth_code".equals(act)) {
            d.authUser = null;
            d.authCode = Long.toString(Math.abs((d.id + System.nanoTime()).hashCode()), 36).toUpperCase();
            result.put("auth_code", d.authCode);
        } else {
            return BackendServer.fail("2042", "unknown act");
        }
        d.authEnd = System.currentTimeMillis() / 1000 + hours * 3600;
        result.put("is_auth", "1");
        return BackendServer.ok(result);
    }
}
