// Stand-in for the native LG player (com.pelvevik.lgplayer.LGPlayer), a video renderer and remote
// control client whose native library is not in this tree. This plain stand-in draws no video.
// start() opens one TCP connection to the host of the URL it is given, on the port set with
// setoptInt("port_ctrl", ...) (the URL's own port when none is set), and sends "auth <user> <pass>"
// (with setoptInt("auth", 1)) and "start <key>=<value>..." from the start parameters. Once connected
// it reports onControlStart and onPlayPrepare status 2 (control channel ready); onPlayStart comes
// when the other end answers "play", as the real player reports it when the stream begins. Each
// input call goes out as one text line ("cmd 257 5", "text <url-encoded>", "points ...", ...).
// Lines the other end sends back ("rotate 1", "ime 1", "size 720 1280", "busy") reach the remote,
// video-size and play listeners; a closed connection reports stop. Listeners run on the main thread.
package com.pelvevik.lgplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LGPlayer extends SurfaceView implements ILGPlayer {

    /** onPlayPrepare status while the connection is being opened. */
    public static final int STATUS_CONNECTING = 1;
    /** onPlayPrepare status once the connection is open and input can be sent. */
    public static final int STATUS_CONNECTED = 2;

    /** No host or port to connect to. */
    public static final int ERR_ADDRESS = -1;
    /** The connection could not be opened. */
    public static final int ERR_CONNECT = -2;
    /** The open connection failed. */
    public static final int ERR_IO = -3;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> options = new HashMap<String, String>();
    private final Map<String, String> startParams = new TreeMap<String, String>();

    private String url = null;
    private ExecutorService sender = null;
    private Socket socket = null;
    private volatile Writer out = null;
    /** Each start, reconnect and stop begins a new session; an older session reports nothing. */
    private volatile int session = 0;
    private boolean running = false;

    private volatile OnPlayListener playListener = null;
    private volatile OnControlListener controlListener = null;
    private volatile OnNotifyVideoSizeListener videoSizeListener = null;
    private volatile OnNotifyRemoteListener remoteListener = null;

    public LGPlayer(Context context) {
        super(context);
    }

    @Override
    public synchronized int prepare() {
        if (sender == null) {
            sender = Executors.newSingleThreadExecutor();
        }
        return 0;
    }

    @Override
    public synchronized void start(String url, HashMap<String, String> params) {
        this.url = url;
        startParams.clear();
        if (params != null) {
            startParams.putAll(params);
        }
        connect();
    }

    @Override
    public void stop() {
        boolean wasRunning;
        synchronized (this) {
            session++;
            wasRunning = running;
            running = false;
            closeSocket();
        }
        if (wasRunning) {
            reportStop();
        }
    }

    @Override
    public void release() {
        stop();
        playListener = null;
        controlListener = null;
        videoSizeListener = null;
        remoteListener = null;
        synchronized (this) {
            if (sender != null) {
                sender.shutdown();
                sender = null;
            }
        }
    }

    @Override
    public synchronized void setopt(String key, String value) {
        options.put(key, value);
    }

    @Override
    public synchronized void setoptInt(String key, int value) {
        options.put(key, String.valueOf(value));
    }

    /**
     * Opens the connection again with the given image level.
     */
    @Override
    public synchronized int setReconnect(int imageLevel) {
        startParams.put("imagelevel", String.valueOf(imageLevel));
        if (url == null) {
            return -1;
        }
        connect();
        return 0;
    }

    @Override
    public void setImageClarity(int imageLevel) {
        synchronized (this) {
            startParams.put("imagelevel", String.valueOf(imageLevel));
        }
        send("clarity " + imageLevel, new Runnable() {
            @Override
            public void run() {
                OnPlayListener l = playListener;
                if (l != null) {
                    l.onSetImageClarityRet(true);
                }
            }
        });
    }

    @Override
    public int sendCmd(int cmd, int arg) {
        return send("cmd " + cmd + " " + arg, null);
    }

    @Override
    public int clipText(String text) {
        return send("clip " + encode(text), null);
    }

    @Override
    public void sendText(String text) {
        send("text " + encode(text), null);
    }

    @Override
    public void mouseKey(boolean down, int button, float x, float y, float width, float height) {
        send("mousekey " + (down ? 1 : 0) + " " + button + " " + x + " " + y + " " + width + " "
                + height, null);
    }

    @Override
    public void mouseMotion(float x, float y, float width, float height) {
        send("mousemotion " + x + " " + y + " " + width + " " + height, null);
    }

    @Override
    public void pointsEvent(int action, int pointerCount, int[] x, int[] y, float width,
            float height) {
        StringBuilder line = new StringBuilder("points ");
        line.append(action).append(' ').append(pointerCount).append(' ').append(width).append(' ')
                .append(height);
        for (int i = 0; i < pointerCount; i++) {
            line.append(' ').append(x[i]).append(' ').append(y[i]);
        }
        send(line.toString(), null);
    }

    @Override
    public void setOnPlayListener(OnPlayListener listener) {
        playListener = listener;
    }

    @Override
    public void setOnControlListener(OnControlListener listener) {
        controlListener = listener;
    }

    @Override
    public void setOnNotifyVideoSizeListener(OnNotifyVideoSizeListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public void setOnNotifyVideoRotate(OnNotifyRemoteListener listener) {
        remoteListener = listener;
    }

    /** Must hold the lock. Drops the current connection and opens a new one. */
    private void connect() {
        prepare();
        final int id = ++session;
        running = true;
        closeSocket();
        final String target = url;
        final int ctrlPort = getOptInt("port_ctrl");
        final boolean auth = getOptInt("auth") == 1;
        final String hello = buildHello(auth);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayListener l = playListener;
                if (l != null && id == session) {
                    l.onPlayPrepare(LGPlayer.this, STATUS_CONNECTING, 0);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(id, target, ctrlPort, hello);
            }
        }, "LGPlayer-" + id).start();
    }

    private String buildHello(boolean auth) {
        StringBuilder hello = new StringBuilder();
        if (auth) {
            hello.append("auth ").append(encode(options.get("user"))).append(' ')
                    .append(encode(options.get("pass"))).append('\n');
        }
        hello.append("start");
        for (Map.Entry<String, String> e : startParams.entrySet()) {
            hello.append(' ').append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return hello.toString();
    }

    private void runSession(int id, String target, int ctrlPort, String hello) {
        String host = null;
        int port = ctrlPort;
        try {
            URI uri = new URI(target);
            host = uri.getHost();
            if (port <= 0) {
                port = uri.getPort();
            }
        } catch (Exception e) {
            host = null;
        }
        if (host == null || port <= 0) {
            reportError(id, ERR_ADDRESS);
            return;
        }
        Socket s = new Socket();
        BufferedReader in;
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            synchronized (this) {
                if (id != session) {
                    closeQuietly(s);
                    return;
                }
                socket = s;
                out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
            }
        } catch (IOException e) {
            closeQuietly(s);
            reportError(id, ERR_CONNECT);
            return;
        }
        // Queued before the start callbacks, so it goes out before any input they cause.
        send(hello, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id != session) {
                    return;
                }
                OnControlListener c = controlListener;
                if (c != null) {
                    c.onControlStart(LGPlayer.this);
                }
                OnPlayListener l = playListener;
                if (l != null) {
                    l.onPlayPrepare(LGPlayer.this, STATUS_CONNECTED, 0);
                }
            }
        });
        try {
            String line;
            while ((line = in.readLine()) != null) {
                onRemoteLine(id, line.trim());
            }
            if (endSession(id)) {
                reportStop();
            }
        } catch (IOException e) {
            reportError(id, ERR_IO);
        }
    }

    /** Lines from the other end. */
    private void onRemoteLine(final int id, String line) {
        final String[] parts = line.split("\\s+");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id != session) {
                    return;
                }
                try {
                    if ("play".equals(parts[0])) {
                        OnPlayListener l = playListener;
                        if (l != null) {
                            l.onPlayStart(LGPlayer.this);
                        }
                    } else if ("rotate".equals(parts[0]) && parts.length > 1) {
                        OnNotifyRemoteListener r = remoteListener;
                        if (r != null) {
                            r.onVideoRotate(LGPlayer.this, Integer.parseInt(parts[1]));
                        }
                    } else if ("ime".equals(parts[0]) && parts.length > 1) {
                        OnNotifyRemoteListener r = remoteListener;
                        if (r != null) {
                            r.onImePopup(LGPlayer.this, "1".equals(parts[1]));
                        }
                    } else if ("size".equals(parts[0]) && parts.length > 2) {
                        OnNotifyVideoSizeListener v = videoSizeListener;
                        if (v != null) {
                            v.onVideoSize(LGPlayer.this, Integer.parseInt(parts[1]),
                                    Integer.parseInt(parts[2]));
                        }
                    } else if ("busy".equals(parts[0])) {
                        OnPlayListener l = playListener;
                        if (l != null) {
                            l.onNotifyNetBusy();
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** True when the session was still the current one; it is then ended. */
    private synchronized boolean endSession(int id) {
        if (id != session) {
            return false;
        }
        session++;
        running = false;
        closeSocket();
        return true;
    }

    private void reportError(final int id, final int errCode) {
        if (!endSession(id)) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayListener l = playListener;
                if (l != null) {
                    l.onPlayError(LGPlayer.this, errCode);
                }
                OnControlListener c = controlListener;
                if (c != null) {
                    c.onControlError(LGPlayer.this, errCode);
                }
            }
        });
    }

    private void reportStop() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayListener l = playListener;
                if (l != null) {
                    l.onPlayStop(LGPlayer.this);
                }
                OnControlListener c = controlListener;
                if (c != null) {
                    c.onControlStop(LGPlayer.this);
                }
            }
        });
    }

    /**
     * Queues one line for the open connection. Returns -1 when there is none. A failed write closes
     * the connection, which the reading thread then reports.
     */
    private int send(final String line, final Runnable afterWrite) {
        final Writer w;
        final ExecutorService s;
        synchronized (this) {
            w = out;
            s = sender;
        }
        if (w == null || s == null) {
            return -1;
        }
        try {
            s.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        w.write(line);
                        w.write('\n');
                        w.flush();
                        if (afterWrite != null) {
                            mainHandler.post(afterWrite);
                        }
                    } catch (IOException e) {
                        synchronized (LGPlayer.this) {
                            if (w == out) {
                                closeSocket();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /** Must hold the lock. */
    private void closeSocket() {
        closeQuietly(socket);
        socket = null;
        out = null;
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    private int getOptInt(String key) {
        try {
            return Integer.parseInt(options.get(key));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
