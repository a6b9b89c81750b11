// Stand-in for the cloud phone at the far end of the player's control connection: the device that
// the LGPlayer stand-in (com.pelvevik.lgplayer.LGPlayer) connects to. It listens on 127.0.0.1 on a
// port it picks, accepts each connection, keeps every line it receives (auth, start, cmd, points,
// text, clip, ...) so a run can see which touches and keys arrived, answers each "start ..." line
// with "play" (the stream begins) unless told not to, and sends back the lines the LGPlayer stand-in
// understands (rotate, ime, size, busy) on the latest connection. Given a snapshot, the port also
// answers an HTTP "GET /task=snap..." with that image, as the mapped port of a box's slot does.
package device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CloudPhoneStub implements Closeable {

    private final ServerSocket server = new ServerSocket();
    private final List<String> received = new ArrayList<String>();
    private final List<Socket> connections = new ArrayList<Socket>();
    private int taken = 0;
    private volatile boolean answerPlay = true;
    private volatile byte[] snapshot = null;
    private int snapshots = 0;

    public CloudPhoneStub() throws IOException {
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "CloudPhoneStub").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether a "start ..." line is answered with "play"; a silent device never starts the stream. */
    public void setAnswerPlay(boolean answerPlay) {
        this.answerPlay = answerPlay;
    }

    /** The PNG that an HTTP GET of /task=snap... on this port gets. */
    public void setSnapshot(byte[] png) {
        snapshot = png;
    }

    public synchronized int getSnapshotCount() {
        return snapshots;
    }

    public synchronized int getConnectionCount() {
        return connections.size();
    }

    public synchronized List<String> getLines() {
        return new ArrayList<String>(received);
    }

    /**
     * Waits for the next line, after those already returned, that starts with prefix; lines passed
     * over on the way are skipped. Null when none arrives in time.
     */
    public synchronized String awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            while (taken < received.size()) {
                String line = received.get(taken++);
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Sends one line on the latest connection; false when there is none or it is closed. */
    public boolean send(String line) {
        Socket s;
        synchronized (this) {
            s = connections.isEmpty() ? null : connections.get(connections.size() - 1);
        }
        return s != null && write(s, line);
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // ignored
        }
        synchronized (this) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (this) {
                    connections.add(s);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop(s);
                    }
                }, "CloudPhoneStub-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("GET ") && snapshot != null) {
                    answerGet(s, in, line);
                    return;
                }
                synchronized (this) {
                    received.add(line);
                    notifyAll();
                }
                if (line.startsWith("start") && answerPlay) {
                    write(s, "play");
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** Answers one HTTP GET (the snapshot, else 404) and closes that connection. */
    private void answerGet(Socket s, BufferedReader in, String requestLine) throws IOException {
        String header;
        do {
            header = in.readLine();
        } while (header != null && !header.isEmpty());
        boolean snap = requestLine.startsWith("GET /task=snap");
        byte[] body = snap ? snapshot : new byte[0];
        synchronized (this) {
            connections.remove(s);
            if (snap) {
                snapshots++;
            }
        }
        OutputStream out = s.getOutputStream();
        out.write(((snap ? "HTTP/1.1 200 OK\r\nContent-Type: image/png" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
        s.close();
    }

    private static boolean write(Socket s, String line) {
        try {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
