/* Part of the backend stand-in (see BackendServer): the endpoints and state for FRP boxes and NPS windows (HttpHelper.postWithType types). */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's FRP boxes (user_term hands out each box's address), and the NPS side: window groups, windows,
 * the user's NPS clients with their hosts and terminals, and the binding of a window to a terminal
 * through the relay (bind_window_yun). NpsRequest sends {act, data:"<json>"} for window_group and window.
 */
public class BoxApi {
    private final BackendServer server;
    private final List<Box> boxes = new ArrayList<Box>();
    private final List<Group> groups = new ArrayList<Group>();
    private final List<Window> windows = new ArrayList<Window>();
    private final List<Client> clients = new ArrayList<Client>();
    private final Random random = new Random();
    private int nextId = 1;

    /** A box of an account: its type ("1" or "2"), name and address. */
    public static class Box {
        public String id;
        public String uid;
        public String type;
        public String notes;
        public String ip;
        public int apiPort;
    }

    public static class Group {
        public String id;
        public String uid;
        public String name;
        public String ctime;
        public final Set<String> windowIds = new LinkedHashSet<String>();
    }

    public static class Window {
        public String id;
        public String uid;
        public String type = "";
        public String name;
        public String ctime;
        /** The relay entry once bound (bind_window_yun), else null. */
        public JSONObject yunInfo;
    }

    /** An NPS client of the user (user_devid) and its hosts (devid_host). */
    public static class Client {
        public String id;
        public String uid;
        public String devid;
        public String vkey;
        public boolean connected = true;
        public final List<Host> hosts = new ArrayList<Host>();

        public Host addHost(String name) {
            Host h = new Host();
            h.name = name;
            hosts.add(h);
            return h;
        }
    }

    /** A host reached through a client, with its terminals (devid_host_term). */
    public static class Host {
        public String name;
        public final List<Terminal> terminals = new ArrayList<Terminal>();

        public Terminal addTerminal(String id, int number, String ip, int tcp, int udp) {
            Terminal t = new Terminal();
            t.id = id;
            t.number = number;
            t.name = "T" + number;
            t.ip = ip;
            t.tcp = tcp;
            t.udp = udp;
            terminals.add(t);
            return t;
        }
    }

    public static class Terminal {
        public String id;
        public int number;
        public String name;
        public String ip;
        public int tcp;
        public int udp;
        public boolean bound;
    }

    BoxApi(BackendServer server) {
        this.server = server;
        server.routeType("user_term", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return userTerm(call);
            }
        });
        server.routeType("window_group", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return windowGroup(call);
            }
        });
        server.routeType("window", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return window(call);
            }
        });
        server.routeType("user_devid", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return userDevid(call);
            }
        });
        server.routeType("devid_host", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return devidHost(call);
            }
        });
        server.routeType("devid_host_term", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return devidHostTerm(call);
            }
        });
        server.routeType("bind_window_yun", true, new BackendServer.Handler() {
            @Override
            public Object handle(BackendServer.Call call) throws Exception {
                return bindWindowYun(call);
            }
        });
    }

    // ---------------- state, for seeding and checks ----------------

    public synchronized Box addBox(AccountApi.User owner, String type, String notes, String ip, int apiPort) {
        Box b = new Box();
        b.id = newId();
        b.uid = owner.uid;
        b.type = type;
        b.notes = notes;
        b.ip = ip;
        b.apiPort = apiPort;
        boxes.add(b);
        return b;
    }

    public synchronized Group addGroup(AccountApi.User owner, String name) {
        Group g = new Group();
        g.id = newId();
        g.uid = owner.uid;
        g.name = name;
        g.ctime = now();
        groups.add(g);
        return g;
    }

    public synchronized Window addWindow(AccountApi.User owner, String name) {
        Window w = new Window();
        w.id = newId();
        w.uid = owner.uid;
        w.name = name;
        w.ctime = now();
        windows.add(w);
        return w;
    }

    public synchronized Client addClient(AccountApi.User owner, String devid) {
        Client c = new Client();
        c.id = newId();
        c.uid = owner.uid;
        c.devid = devid;
        c.vkey = Integer.toHexString(random.nextInt());
        clients.add(c);
        return c;
    }

    public synchronized List<Group> groups(AccountApi.User owner) {
        List<Group> list = new ArrayList<Group>();
        for (Group g : groups) {
            if (g.uid.equals(owner.uid)) {
                list.add(g);
            }
        }
        return list;
    }

    public synchronized List<Window> windows(AccountApi.User owner) {
        List<Window> list = new ArrayList<Window>();
        for (Window w : windows) {
            if (w.uid.equals(owner.uid)) {
                list.add(w);
            }
        }
        return list;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Object notLoggedIn() {
        return BackendServer.fail("3030", "login invalid");
    }

    /** The NPS calls carry their values as the JSON text of "data". */
    private static JSONObject dataOf(BackendServer.Call call) throws JSONException {
        String data = call.param("data");
        return data.isEmpty() ? new JSONObject() : new JSONObject(data);
    }

    // ---------------- boxes ----------------

    private synchronized Object userTerm(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        JSONArray list = new JSONArray();
        for (Box b : boxes) {
            if (b.uid.equals(call.user.uid) && b.type.equals(call.param("type"))) {
                JSONObject o = new JSONObject();
                o.put("id", b.id);
                o.put("optcode", b.id);
                o.put("notes", b.notes);
                o.put("ip", b.ip);
                o.put("api_port", String.valueOf(b.apiPort));
                list.put(o);
            }
        }
        return BackendServer.ok(new JSONObject().put("data", list));
    }

    // ---------------- window groups and windows ----------------

    private Group group(BackendServer.Call call, String id) {
        for (Group g : groups) {
            if (g.id.equals(id) && g.uid.equals(call.user.uid)) {
                return g;
            }
        }
        return null;
    }

    private Window window(BackendServer.Call call, String id) {
        for (Window w : windows) {
            if (w.id.equals(id) && w.uid.equals(call.user.uid)) {
                return w;
            }
        }
        return null;
    }

    private synchronized Object windowGroup(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        String act = call.param("act");
        JSONObject data = dataOf(call);
        if ("get".equals(act)) {
            JSONArray list = new JSONArray();
            for (Group g : groups(call.user)) {
                list.put(new JSONObject().put("id", g.id).put("name", g.name).put("ctime", g.ctime));
            }
            return BackendServer.ok(list);
        }
        if ("add".equals(act)) {
            String name = data.optString("name").trim();
            if (name.isEmpty()) {
                return BackendServer.fail("1", "group name is empty");
            }
            addGroup(call.user, name);
            return BackendServer.ok(null);
        }
        Group g = group(call, data.optString("id"));
        if (g == null) {
            return BackendServer.fail("1", "no such group");
        }
        if ("update".equals(act)) {
            String name = data.optString("name").trim();
            if (name.isEmpty()) {
                return BackendServer.fail("1", "group name is empty");
            }
            g.name = name;
        } else if ("del".equals(act)) {
            groups.remove(g);
        } else if ("bind".equals(act)) {
            JSONArray wids = data.optJSONArray("wid");
            Set<String> members = new LinkedHashSet<String>();
            for (int i = 0; wids != null && i < wids.length(); i++) {
                if (window(call, wids.optString(i)) == null) {
                    return BackendServer.fail("1", "no such window " + wids.optString(i));
                }
                members.add(wids.optString(i));
            }
            g.windowIds.clear();
            g.windowIds.addAll(members);
        } else {
            return BackendServer.fail("1", "unknown act " + act);
        }
        return BackendServer.ok(null);
    }

    private synchronized Object window(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        String act = call.param("act");
        JSONObject data = dataOf(call);
        if ("get".equals(act)) {
            String gid = data.optString("gid");
            Group g = "0".equals(gid) ? null : group(call, gid);
            if (!"0".equals(gid) && g == null) {
                return BackendServer.fail("1", "no such group");
            }
            JSONArray list = new JSONArray();
            for (Window w : windows(call.user)) {
                if (g == null || g.windowIds.contains(w.id)) {
                    JSONObject o = new JSONObject().put("id", w.id).put("type", w.type).put("name", w.name).put("ctime", w.ctime);
                    if (w.yunInfo != null) {
                        o.put("yun_info", w.yunInfo);
                    }
                    list.put(o);
                }
            }
            return BackendServer.ok(list);
        }
        if ("add".equals(act)) {
            String name = data.optString("name").trim();
            if (name.isEmpty()) {
                return BackendServer.fail("1", "window name is empty");
            }
            addWindow(call.user, name).type = data.optString("type");
            return BackendServer.ok(null);
        }
        Window w = window(call, data.optString("wid"));
        if (w == null) {
            return BackendServer.fail("1", "no such window");
        }
        if ("update".equals(act)) {
            String name = data.optString("name").trim();
            if (name.isEmpty()) {
                return BackendServer.fail("1", "window name is empty");
            }
            w.name = name;
        } else if ("del".equals(act)) {
            windows.remove(w);
            for (Group g : groups) {
                g.windowIds.remove(w.id);
            }
        } else {
            return BackendServer.fail("1", "unknown act " + act);
        }
        return BackendServer.ok(null);
    }

    // ---------------- NPS clients, hosts, terminals ----------------

    private Client client(BackendServer.Call call, String devid) {
        for (Client c : clients) {
            if (c.uid.equals(call.user.uid) && c.devid.equals(devid)) {
                return c;
            }
        }
        return null;
    }

    private synchronized Object userDevid(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        JSONArray list = new JSONArray();
        for (Client c : clients) {
            if (c.uid.equals(call.user.uid)) {
                list.put(new JSONObject().put("id", c.id).put("devid", c.devid).put("vkey", c.vkey)
                        .put("clientid", c.id).put("status", true).put("is_connect", c.connected));
            }
        }
        return BackendServer.ok(list);
    }

    private synchronized Object devidHost(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        Client c = client(call, call.param("devid"));
        if (c == null) {
            return BackendServer.fail("1", "no such device");
        }
        JSONArray hosts = new JSONArray();
        for (Host h : c.hosts) {
            hosts.put(h.name);
        }
        return BackendServer.ok(new JSONObject().put("clientid", c.id).put("host_list", hosts));
    }

    private synchronized Object devidHostTerm(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        Client c = client(call, call.param("devid"));
        Host host = null;
        for (int i = 0; c != null && i < c.hosts.size(); i++) {
            if (c.hosts.get(i).name.equals(call.param("deviceId"))) {
                host = c.hosts.get(i);
            }
        }
        if (host == null) {
            return BackendServer.fail("1", "no such host");
        }
        JSONArray list = new JSONArray();
        for (Terminal t : host.terminals) {
            list.put(new JSONObject().put("id", t.id).put("number", t.number).put("name", t.name).put("ip", t.ip)
                    .put("tcp", String.valueOf(t.tcp)).put("udp", String.valueOf(t.udp)).put("is_bind", t.bound));
        }
        return BackendServer.ok(list);
    }

    /** Binds a window to a terminal (bind_window_yun). */
    private synchronized Object bindWindowYun(BackendServer.Call call) throws JSONException {
        if (call.user == null) {
            return notLoggedIn();
        }
        Window w = window(call, call.param("wid"));
        Client client = null;
        Terminal term = null;
        for (Client c : clients) {
            if (c.uid.equals(call.user.uid) && c.id.equals(call.param("nps_id"))) {
                for (Host h : c.hosts) {
                    for (Terminal t : h.terminals) {
                        if (t.id.equals(call.param("yun"))) {
                            client = c;
                            term = t;
                        }
                    }
                }
            }
        }
        if (w == null || term == null) {
            return BackendServer.fail("1", w == null ? "no such window" : "no such terminal");
        }
        if (!call.param("tcp_target").equals(term.ip) || !call.param("tcp_port").equals(String.valueOf(term.tcp))
                || !call.param("udp_port").equals(String.valueOf(term.udp))) {
            return BackendServer.fail("1", "target is not the terminal's address");
        }
        bind(w, client, term);
        return BackendServer.ok(null);
    }

    /**
     * The relay forwards the window's stream and control ports to the terminal's and gives the window a fresh auth
     * key; the stand-in relay keeps the terminal's address and ports.
     */
    public synchronized void bind(Window w, Client client, Terminal term) {
        try {
            JSONObject yun = new JSONObject();
            yun.put("nps_id", Integer.parseInt(client.id));
            yun.put("ip", term.ip);
            yun.put("tcp_port", term.tcp);
            yun.put("udp_port", term.udp);
            yun.put("tcp_indexid", nextId++);
            yun.put("udp_indexid", nextId++);
            yun.put("screenshot_url", "http://" + term.ip + ":" + term.tcp + "/task=snap&level=1");
            yun.put("auth_key", "u" + w.id + "#" + Integer.toHexString(random.nextInt(0xffffff) + 0x1000000));
            w.yunInfo = yun;
            term.bound = true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
