/*
 * Stand-in for an FRP box: the machine that runs Android containers (cloud phones) in numbered slots and
 * answers the app's container API (net.lorvalor.ContainerApi: http://ip:api_port/api/v1/..., header
 * Authorization = the owner's token, replies {code, message, data} with code "0" for success). The box is
 * not rebuilt: this plain stand-in is an HTTP server on 127.0.0.1 that keeps its slots and containers in
 * memory and answers from that state. Each slot's mapped port (listed by remote/link) is a cloud phone stand-in
 * (device.CloudPhoneStub): the player's stream and control connection of the container running there, and a
 * placeholder snapshot image at /task=snap&level=1.
 */
package box;

import android.util.Base64;

import backend.AccountApi;

import device.CloudPhoneStub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrpBoxStub {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** A 1x1 PNG: the placeholder snapshot. */
    private static final byte[] SNAPSHOT = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
            Base64.DEFAULT);

    /** One container of a slot. */
    public static class Container {
        public String id;
        public String name;
        public String deviceId;
        public int number;
        /** "user#pass" of the container's stream. */
        public String token;
        public String rentUser = "";
        /** yyyy-MM-dd HH:mm:ss, or "" for no expiry. */
        public String extime = "";
        /** "Up ...", "Exited", "Created", "Creating". */
        public String status;
        public String imageName = "base";

        public boolean isUp() {
            return status != null && status.startsWith("Up");
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name);
            o.put("deviceId", deviceId);
            o.put("number", String.valueOf(number));
            o.put("token", token);
            o.put("rentUser", rentUser);
            o.put("extime", extime);
            o.put("status", status);
            o.put("imageName", imageName);
            return o;
        }
    }

    /** A slot: its number and the cloud phone at its mapped port. */
    private static class Slot {
        final int number;
        CloudPhoneStub phone;
        boolean linked = true;

        Slot(int number) {
            this.number = number;
        }
    }

    private final AccountApi.User owner;
    private final Map<Integer, Slot> slots = new TreeMap<Integer, Slot>();
    private final List<Container> containers = new ArrayList<Container>();
    private final Random random = new Random();
    private final List<String> log = new ArrayList<String>();
    private HttpServer server;
    private int nextId = 1;

    /** The container API version the box reports; create and the slot control list need 1118 or newer. */
    public volatile int apiVersion = 1118;
    public volatile String deviceName = "box";
    public final String deviceId = "BX" + Integer.toHexString(new Random().nextInt(0xfffff) + 0x100000);

    /** A box owned by this account: requests must carry the account's current token. */
    public FrpBoxStub(AccountApi.User owner, int slotCount) {
        this.owner = owner;
        for (int n = 1; n <= slotCount; n++) {
            slots.put(n, new Slot(n));
        }
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveApi(exchange);
            }
        });
        server.start();
        for (Slot slot : slots.values()) {
            slot.phone = new CloudPhoneStub();
            slot.phone.setSnapshot(SNAPSHOT);
        }
        return "127.0.0.1:" + port();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        for (Slot slot : slots.values()) {
            if (slot.phone != null) {
                slot.phone.close();
            }
        }
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The mapped port of a slot (its stream, control and snapshot port). */
    public int slotPort(int number) {
        return slots.get(number).phone.getPort();
    }

    /** The cloud phone at a slot's mapped port: what the player sent to the container running there. */
    public CloudPhoneStub phone(int number) {
        return slots.get(number).phone;
    }

    /** Takes a slot out of remote/link (its port is not mapped). */
    public synchronized void unlink(int number) {
        slots.get(number).linked = false;
    }

    /** The API paths requested so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(log);
    }

    public int snapshots(int number) {
        return slots.get(number).phone.getSnapshotCount();
    }

    /** Adds a container to a slot, running (Up) or stopped (Exited). */
    public synchronized Container addContainer(int number, String name, boolean up) {
        Container c = new Container();
        c.id = "c" + (nextId++);
        c.name = name;
        c.number = number;
        c.deviceId = newDeviceId();
        c.token = newToken();
        c.status = up ? "Up 1 minute" : "Exited";
        containers.add(c);
        return c;
    }

    public synchronized List<Container> containers(int number) {
        List<Container> list = new ArrayList<Container>();
        for (Container c : containers) {
            if (c.number == number) {
                list.add(c);
            }
        }
        return list;
    }

    public synchronized Container container(String id) {
        for (Container c : containers) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private Container running(int number) {
        for (Container c : containers) {
            if (c.number == number && c.isUp()) {
                return c;
            }
        }
        return null;
    }

    private String newDeviceId() {
        return "D" + Long.toHexString(random.nextLong() & 0xffffffffffL);
    }

    private String newToken() {
        return "u" + Integer.toHexString(random.nextInt(0xffff)) + "#p" + Integer.toHexString(random.nextInt(0xffffff));
    }

    // ---------------- HTTP ----------------

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject reply;
        try {
            if (owner.token == null || !owner.token.equals(auth)) {
                reply = reply("401", "unauthorized", null);
            } else {
                JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
                reply = answer(path, query, json);
            }
        } catch (Exception e) {
            reply = reply("500", String.valueOf(e), null);
        }
        if (reply == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, reply.toString().getBytes(UTF_8));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> query, JSONObject json) throws JSONException {
        log.add(path);
        if (path.equals("/api/v1/containers/list")) {
            return list("true".equals(query.get("online")), "number".equals(query.get("searchType")) ? query.get("searchValue") : null);
        }
        if (path.equals("/api/v1/remote/link")) {
            JSONArray list = new JSONArray();
            for (Slot slot : slots.values()) {
                if (slot.linked) {
                    JSONObject o = new JSONObject();
                    o.put("number", String.valueOf(slot.number));
                    o.put("port", slot.phone.getPort());
                    list.put(o);
                }
            }
            return ok(new JSONObject().put("list", list));
        }
        if (path.equals("/api/v1/devices/container/create")) {
            return create(json);
        }
        if (path.equals("/api/v1/devices/container/") || path.equals("/api/v1/devices/container/cmd")) {
            return command(json);
        }
        if (path.equals("/api/v1/connect/auth")) {
            Container c = container(json.optString("id"));
            if (c == null) {
                return reply("1", "no such container", null);
            }
            return c.isUp() ? ok(null) : reply("1", "container is not running", null);
        }
        if (path.equals("/api/v1/systemInfo")) {
            return ok(systemInfo());
        }
        if (path.equals("/api/v1/systemInfo/deviceName")) {
            String name = json.optString("deviceName").trim();
            if (name.isEmpty()) {
                return reply("1", "empty name", null);
            }
            deviceName = name;
            return ok(null);
        }
        return null;
    }

    /** online: one entry a slot, its running container or a free entry; else every container (of one slot). */
    private JSONObject list(boolean online, String number) throws JSONException {
        JSONArray list = new JSONArray();
        if (online) {
            for (Slot slot : slots.values()) {
                Container up = running(slot.number);
                if (up != null) {
                    list.put(up.toJson());
                } else {
                    JSONObject free = new JSONObject();
                    free.put("number", String.valueOf(slot.number));
                    free.put("id", "");
                    free.put("name", "");
                    list.put(free);
                }
            }
        } else {
            for (Container c : containers) {
                if (number == null || number.equals(String.valueOf(c.number))) {
                    list.put(c.toJson());
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("apiVersion", apiVersion);
        data.put("list", list);
        return ok(data);
    }

    private JSONObject command(JSONObject json) throws JSONException {
        Container c = container(json.optString("id"));
        if (c == null) {
            return reply("1", "no such container", null);
        }
        String command = json.optString("command");
        if ("start".equals(command) || "restart".equals(command)) {
            Container up = running(c.number);
            if (up != null && up != c) {
                return reply("1", "another container is running in slot " + c.number, null);
            }
            c.status = "Up 1 second";
        } else if ("stop".equals(command)) {
            c.status = "Exited";
        } else if ("rename".equals(command)) {
            JSONObject config = json.optJSONObject("config");
            String name = config == null ? "" : config.optString("name").trim();
            if (name.isEmpty()) {
                return reply("1", "empty name", null);
            }
            c.name = name;
        } else if ("remove".equals(command)) {
            containers.remove(c);
        } else if ("randomDevice".equals(command)) {
            c.deviceId = newDeviceId();
        } else if ("reset".equals(command)) {
            c.deviceId = newDeviceId();
            c.token = newToken();
        } else {
            return reply("1", "unknown command " + command, null);
        }
        return ok(null);
    }

    private JSONObject create(JSONObject json) throws JSONException {
        if (apiVersion < 1118) {
            return reply("1", "not supported", null);
        }
        int number;
        try {
            number = Integer.parseInt(json.optString("caseNumber"));
        } catch (NumberFormatException e) {
            return reply("1", "bad caseNumber", null);
        }
        if (!slots.containsKey(number)) {
            return reply("1", "no slot " + number, null);
        }
        int num = Math.max(1, json.optInt("num", 1));
        for (int i = 0; i < num; i++) {
            Container c = addContainer(number, "T" + number + "-" + nextId, false);
            c.status = json.optBoolean("power") ? "Up 1 second" : "Created";
            c.imageName = json.optString("imageType", "base");
        }
        return ok(null);
    }

    private JSONObject systemInfo() throws JSONException {
        int up = 0;
        for (Container c : containers) {
            if (c.isUp()) {
                up++;
            }
        }
        JSONObject o = new JSONObject();
        o.put("cpuPercent", String.valueOf(5 * up));
        o.put("cpuTemp", String.valueOf(40 + 2 * up));
        o.put("memTotal", "16");
        o.put("memFree", String.valueOf(16 - 2 * up));
        o.put("diskTotal", "256");
        o.put("diskFree", String.valueOf(256 - 8 * containers.size()));
        o.put("platform", "arm64");
        o.put("ip", host());
        o.put("deviceId", deviceId);
        o.put("version", String.valueOf(apiVersion));
        o.put("deviceName", deviceName);
        o.put("sysVersion", "Android 10");
        return o;
    }

    private static JSONObject ok(Object data) {
        return reply("0", "success", data);
    }

    private static JSONObject reply(String code, String message, Object data) {
        JSONObject o = new JSONObject();
        try {
            o.put("code", code);
            o.put("message", message);
            if (data != null) {
                o.put("data", data);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] out) throws IOException {
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
