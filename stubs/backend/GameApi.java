/* Part of the backend stand-in (see BackendServer): the endpoints and state for games, ads, downloads and uploads. */
package backend;

import com.pelvevik.autorun.config.AppConstants;
import com.pelvevik.autorun.tools.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Games (detail, platforms, try-play lists) and their download files; trial devices; uploads to a
 * device (state, sign, the object-storage PUT target, result, free upload, the user's records);
 * installing a game on a device of the user and the install tasks. Files are kept as text.
 */
public class GameApi {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Cloud space of each user for uploaded files. */
    public long uploadQuota = 64L * 1024 * 1024;

    private final BackendServer server;
    private final Map<String, Game> games = new LinkedHashMap<String, Game>();
    private final Map<String, String> files = new LinkedHashMap<String, String>();
    private final List<TrialDevice> trialDevices = new ArrayList<TrialDevice>();
    private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
    private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
    private int nextTaskId = 5001;

    /** A game, which is also one platform entry of the games sharing its short name. */
    public static class Game {
        public String id;
        public String name;
        public String sname;
        public String typename = "";
        public String icon = "";
        public String des = "";
        public String launchPackage = "";
        public String score = "4.5";
        public int downNum;
        /** "1": may be tried on a cloud device (is_sj). */
        public String tryPlay = "1";
        /** Name of the file served under files/, or null. */
        public String file;
        public final List<String> images = new ArrayList<String>();
    }

    /** A cloud device lent for trying games: its stream (RTSP) and control ports. */
    public static class TrialDevice {
        public String id;
        public String ip;
        public int rtspPort;
        public int controlPort;
        public String holder;
    }

    /** An upload of a user's file for a device; a record once its result is reported. */
    public static class Upload {
        public String taskId;
        public String uid;
        public String tid;
        public String fileName;
        public String md5;
        public long size;
        public String cosPath;
        public String token;
        public String content;
        /** 0 signed, 1 stored, 2 cancelled */
        public int result;
        public long ctime;
    }

    public static class Task {
        public String cmd;
        /** 1 running, 2 failed, 3 done */
        public int state;
        public String failMsg = "";
    }

    GameApi(BackendServer server) {
        this.server = server;
        server.route(AppConstants.GET_GAME_INFO_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return gameInfo(call);
            }
        });
        server.route(AppConstants.VR_GAME_LIST_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return gameList(call);
            }
        });
        server.route(AppConstants.TRY_PLAY_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return tryPlay(call);
            }
        });
        server.route(AppConstants.UPLOAD_STATE_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return uploadState(call);
            }
        });
        server.route(AppConstants.UPLOAD_SIGN_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return uploadSign(call);
            }
        });
        server.route(AppConstants.UPLOAD_RESULT_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return uploadResult(call);
            }
        });
        server.route(AppConstants.CHECK_FREE_UPLOAD_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return checkFreeUpload(call);
            }
        });
        server.route(AppConstants.FREE_UPLOAD_PATH, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return freeUpload(call);
            }
        });
        server.route(AppConstants.GET_UPLOAD_LIST_TOKEN_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return uploadList(call);
            }
        });
        server.route(AppConstants.DELETE_UPLOAD_BY_TASK_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return deleteUpload(call);
            }
        });
        server.route(AppConstants.MANAGE_SOFTWARE_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return manageSoftware(call);
            }
        });
        server.route(AppConstants.GET_TASK_INFO_API, true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return taskInfo(call);
            }
        });
    }

    // ------------------------------------------------------------------ state set-up

    public synchronized Game addGame(String id, String name, String sname) {
        Game g = new Game();
        g.id = id;
        g.name = name;
        g.sname = sname;
        games.put(id, g);
        return g;
    }

    /** Serves the text under files/name; returns its URL. */
    public synchronized String addFile(final String name, String content) {
        files.put(name, content);
        server.route("files/" + name, false, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) {
                return file(name);
            }
        });
        return fileUrl(name);
    }

    public String fileUrl(String name) {
        return server.baseUrl() + "files/" + name;
    }

    public synchronized TrialDevice addTrialDevice(String id, String ip, int rtspPort, int controlPort) {
        TrialDevice d = new TrialDevice();
        d.id = id;
        d.ip = ip;
        d.rtspPort = rtspPort;
        d.controlPort = controlPort;
        trialDevices.add(d);
        return d;
    }

    /** An install task the client may ask about by key. */
    public synchronized Task putTask(String key, String cmd, int state, String failMsg) {
        Task t = new Task();
        t.cmd = cmd;
        t.state = state;
        t.failMsg = failMsg;
        tasks.put(key, t);
        return t;
    }

    /** A finished upload of the user's file for a device, as after state, sign, PUT and result 1. */
    public synchronized Upload storeUpload(AccountApi.User user, String tid, String fileName, String content) {
        Upload u = new Upload();
        u.taskId = String.valueOf(nextTaskId++);
        u.uid = user.uid;
        u.tid = tid;
        u.fileName = fileName;
        u.content = content;
        u.md5 = NetworkUtils.md5(content);
        u.size = content.getBytes(UTF_8).length;
        u.cosPath = "u" + u.uid + "/" + u.taskId;
        u.token = UUID.randomUUID().toString();
        u.result = 1;
        u.ctime = System.currentTimeMillis() / 1000;
        uploads.put(u.taskId, u);
        routeCos(u);
        return u;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<Upload>(uploads.values());
    }

    // ------------------------------------------------------------------ games

    private synchronized Object file(String name) {
        String content = files.get(name);
        return content == null ? Integer.valueOf(404) : content;
    }

    private synchronized Object gameInfo(BackendServer.Call call) throws JSONException {
        JSONArray ids = new JSONArray(call.param("id").isEmpty() ? "[]" : call.param("id"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Game g = games.get(ids.optString(i));
            if (g == null) {
                continue;
            }
            JSONObject o = toJson(g);
            o.put("imgs", new JSONArray(g.images));
            JSONArray recom = new JSONArray();
            for (Game other : games.values()) {
                if (other != g) {
                    recom.put(toJson(other));
                }
            }
            o.put("recom", recom);
            data.put(o);
        }
        return BackendServer.ok(data);
    }

    /** With sname: the platforms of that game; with p: one page {page, recom} of all games; otherwise all games. */
    private synchronized Object gameList(BackendServer.Call call) throws JSONException {
        String sname = decode(call.param("sname"));
        JSONArray list = new JSONArray();
        for (Game g : games.values()) {
            if (sname.isEmpty() || sname.equals(g.sname)) {
                list.put(toJson(g));
            }
        }
        if (!call.params.containsKey("p")) {
            return BackendServer.ok(list);
        }
        int pageSize = 10;
        int page = Integer.parseInt(call.param("p"));
        JSONArray recom = new JSONArray();
        for (int i = page * pageSize; i < Math.min(list.length(), (page + 1) * pageSize); i++) {
            recom.put(list.get(i));
        }
        JSONObject data = new JSONObject();
        data.put("page", (list.length() + pageSize - 1) / pageSize);
        data.put("recom", recom);
        return BackendServer.ok(data);
    }

    private JSONObject toJson(Game g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("title", g.name);
        o.put("sname", g.sname);
        o.put("typename", g.typename);
        o.put("icon", g.icon);
        o.put("des", g.des);
        o.put("down_num", String.valueOf(g.downNum));
        o.put("g_score", g.score);
        o.put("is_sj", g.tryPlay);
        o.put("l_pack", g.launchPackage);
        String content = g.file == null ? null : files.get(g.file);
        o.put("down_url", content == null ? "" : fileUrl(g.file));
        o.put("bsize", content == null ? "" : String.valueOf(content.getBytes(UTF_8).length));
        return o;
    }

    /** act get_term: a free trial device for the game; act get_downurl: its file. */
    private synchronized Object tryPlay(BackendServer.Call call) throws JSONException {
        Game g = games.get(call.param("gameid"));
        if (g == null) {
            return BackendServer.fail("2044", "no such game");
        }
        if ("get_downurl".equals(call.param("act"))) {
            JSONObject data = new JSONObject();
            data.put("url", g.file == null ? "" : fileUrl(g.file));
            return BackendServer.ok(data);
        }
        String holder = call.user != null ? call.user.uid : "guest";
        for (TrialDevice d : trialDevices) {
            if (d.holder == null || d.holder.equals(holder)) {
                d.holder = holder;
                JSONObject term = new JSONObject();
                term.put("id", d.id);
                term.put("name", g.name);
                term.put("atime", 600);
                term.put("ip", d.ip);
                term.put("tcp_port", String.valueOf(d.rtspPort));
                term.put("udp_port", String.valueOf(d.controlPort));
                JSONObject stream = new JSONObject();
                stream.put("token", "try" + d.id + "#" + holder);
                stream.put("session_key", UUID.randomUUID().toString());
                term.put("stream", stream);
                JSONObject data = new JSONObject();
                data.put("termcfg", term);
                data.put("timelen", 600);
                return BackendServer.ok(data);
            }
        }
        return BackendServer.fail("2050", "no trial device free");
    }

    // ------------------------------------------------------------------ uploads

    /** 200 already stored for this device, 5050 not enough cloud space, 2031 to be uploaded. */
    private synchronized Object uploadState(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        for (Upload u : uploads.values()) {
            if (u.result == 1 && u.uid.equals(call.user.uid) && u.tid.equals(call.param("tid"))
                    && u.md5.equals(call.param("file_md5"))) {
                JSONObject data = new JSONObject();
                data.put("taskid", u.taskId);
                return BackendServer.reply("200", "file already on the device", data);
            }
        }
        if (usedSpace(call.user.uid) + Long.parseLong(call.param("file_size")) > uploadQuota) {
            return BackendServer.fail("5050", "not enough cloud space, the file will not be kept");
        }
        return BackendServer.fail("2031", "upload needed");
    }

    private long usedSpace(String uid) {
        long used = 0;
        for (Upload u : uploads.values()) {
            if (u.result == 1 && u.uid.equals(uid)) {
                used += u.size;
            }
        }
        return used;
    }

    /** A task and a one-time object-storage target (cos/region/bucket/path) for its file. */
    private synchronized Object uploadSign(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        Upload u = new Upload();
        u.taskId = String.valueOf(nextTaskId++);
        u.uid = call.user.uid;
        u.tid = call.param("tid");
        u.fileName = decode(call.param("filename"));
        u.md5 = call.param("file_md5");
        u.size = Long.parseLong(call.param("file_size"));
        u.cosPath = "u" + u.uid + "/" + u.taskId;
        u.token = UUID.randomUUID().toString();
        uploads.put(u.taskId, u);
        routeCos(u);
        JSONObject data = new JSONObject();
        data.put("appid", "zeus");
        data.put("bucket", "uploads");
        data.put("region", "local");
        data.put("token", u.token);
        data.put("taskid", u.taskId);
        data.put("path", u.cosPath);
        data.put("expiretime", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        return BackendServer.ok(data);
    }

    private void routeCos(final Upload u) {
        server.route(cosRoute(u), false, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) {
                return cosObject(u, call);
            }
        });
    }

    private static String cosRoute(Upload u) {
        return "cos/local/uploads/" + u.cosPath;
    }

    /** PUT with the task's token stores the file; GET reads a stored one. */
    private synchronized Object cosObject(Upload u, BackendServer.Call call) {
        if ("PUT".equals(call.method)) {
            if (!u.token.equals(call.header("x-cos-security-token")) || u.result != 0) {
                return 403;
            }
            u.content = new String(call.body, UTF_8);
            return 200;
        }
        return u.content == null ? Integer.valueOf(404) : u.content;
    }

    /** result 1: the upload is stored (its file must have arrived); 2: cancelled. */
    private synchronized Object uploadResult(BackendServer.Call call) {
        Upload u = uploads.get(call.param("taskid"));
        if (call.user == null || u == null || !u.uid.equals(call.user.uid)) {
            return BackendServer.fail("404", "no such upload");
        }
        if ("1".equals(call.param("result"))) {
            if (u.content == null || !NetworkUtils.md5(u.content).equals(u.md5)) {
                return BackendServer.fail("2032", "file not received");
            }
            u.result = 1;
            u.ctime = System.currentTimeMillis() / 1000;
        } else {
            u.result = 2;
        }
        return BackendServer.ok(null);
    }

    /** The server has the app itself when a game launches that package. */
    private synchronized Object checkFreeUpload(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        JSONObject data = new JSONObject();
        data.put("result", findByPackage(call.param("apk")) != null);
        data.put("tips", "this app can be installed without uploading it");
        return BackendServer.ok(data);
    }

    private synchronized Object freeUpload(BackendServer.Call call) {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        if (findByPackage(call.param("apk")) == null) {
            return BackendServer.fail("2033", "app not available");
        }
        return BackendServer.ok(null);
    }

    private Game findByPackage(String pkg) {
        for (Game g : games.values()) {
            if (!g.launchPackage.isEmpty() && g.launchPackage.equals(pkg)) {
                return g;
            }
        }
        return null;
    }

    private synchronized Object uploadList(BackendServer.Call call) throws Exception {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        JSONArray data = new JSONArray();
        for (Upload u : uploads.values()) {
            if (u.result == 1 && u.uid.equals(call.user.uid)) {
                JSONObject o = new JSONObject();
                o.put("taskid", u.taskId);
                o.put("sha1", sha1(u.content));
                o.put("fname", u.fileName);
                o.put("cos_url", server.baseUrl() + cosRoute(u));
                o.put("filelen", String.valueOf(u.size));
                o.put("ctime", u.ctime);
                data.put(o);
            }
        }
        return BackendServer.ok(data);
    }

    private synchronized Object deleteUpload(BackendServer.Call call) {
        Upload u = uploads.get(call.param("taskid"));
        if (call.user == null || u == null || u.result != 1 || !u.uid.equals(call.user.uid)) {
            return BackendServer.fail("404", "no such upload record");
        }
        uploads.remove(u.taskId);
        return BackendServer.ok(null);
    }

    // ------------------------------------------------------------------ tasks

    /**
     * Installs the game ex_data on the user's device term_id as a task of type task_key; its key is
     * returned. The install is done when the game has a file and the device has time left and is
     * online, and failed otherwise.
     */
    private synchronized Object manageSoftware(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return BackendServer.fail("3030", "please log in");
        }
        DeviceApi.Device d = server.devices.device(call.param("term_id"));
        if (d == null || !d.ownerUid.equals(call.user.uid)) {
            return BackendServer.fail("2040", "no such device");
        }
        Game g = games.get(call.param("ex_data"));
        if (g == null) {
            return BackendServer.fail("2044", "no such game");
        }
        String key = "install" + nextTaskId++;
        Task t = putTask(key, call.param("task_key"), 3, "");
        if (g.file == null) {
            t.state = 2;
            t.failMsg = "the game has no file to install";
        } else if (d.remainSeconds() <= 0 || d.state != 1) {
            t.state = 2;
            t.failMsg = "the device is not running";
        }
        JSONObject data = new JSONObject();
        data.put("key", key);
        return BackendServer.ok(data);
    }

    private synchronized Object taskInfo(BackendServer.Call call) throws JSONException {
        Task t = tasks.get(call.param("key"));
        if (t == null) {
            return BackendServer.fail("404", "no such task");
        }
        JSONObject data = new JSONObject();
        data.put("task_id", call.param("key"));
        data.put("task_cmd", t.cmd);
        data.put("state", t.state);
        data.put("fcode", t.state == 2 ? 1 : 0);
        data.put("fmsg", t.failMsg);
        return BackendServer.ok(data);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String sha1(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
