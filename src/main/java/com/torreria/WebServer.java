/*
 * Wraps an Apache HttpCore server built with ServerBootstrap on a fixed port, with three handlers
 * picked by request path. start and shutdown are synchronized on the instance and keyed on the
 * server field. A second start while running does nothing, and after shutdown a new start builds a
 * fresh server. The list and file handlers read BaseTorreRiaActivity.shareName and sharePath on
 * every request, so changing those static fields changes what is served without a restart.
 */
package com.torreria;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Personal WebServer: a small HTTP server on port 18082. "/" is the welcome page, "/" + ROOT_PATH
 * lists the shared file, and the shared file itself is served at BaseTorreRiaActivity.shareName
 * from BaseTorreRiaActivity.sharePath. Anything else is 404.
 */
public class WebServer {

    public static final int PORT = 18082;

    /**
     * name becomes the Server header value through setServerInfo. context is only handed to the
     * welcome handler.
     */
    private final String logTag = WebServer.class.getSimpleName();
    private final Context context;
    private final String name;
    /**
     * Non-null from a successful create until shutdown, and the only guard against double start or
     * stop.
     */
    private HttpServer server = null;

    public WebServer(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // create only builds the server. The port is bound by start, which throws IOException if
        // the port is taken.
        server = ServerBootstrap.bootstrap()
                .setListenerPort(PORT)
                .setServerInfo(name)
                .setHandlerMapper(handlers())
                .create();
        server.start();
        LogUtil.log(logTag, "started on port " + PORT);
    }

    /**
     * The request handlers by path.
     */
    UriHttpRequestHandlerMapper handlers() {
        // UriHttpRequestHandlerMapper tries exact paths before patterns. So "/" and "/dir" go to
        // their own handlers, and every other path falls to "*", which decides between the file
        // and a 404.
        UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
        mapper.register("/", new WelcomeRequestHandler(context));
        mapper.register("/" + PathConstants.ROOT_PATH, new DirRequestHandler());
        mapper.register("*", new FileRequestHandler());
        return mapper;
    }

    public synchronized void shutdown() {
        if (server != null) {
            // Stops the listener and gives in-flight requests up to one second before the field is
            // cleared.
            server.shutdown(1, TimeUnit.SECONDS);
            server = null;
            LogUtil.log(logTag, "shutdown");
        }
    }

    // 请求路径(不含参数)
    private static String getPath(HttpRequest request) {
        // The raw request-line URI with any query cut off, for example "/game.apk?x=1" becomes
        // "/game.apk". Percent-escapes are not decoded, so shareName has to equal the path exactly
        // as sent.
        String uri = request.getRequestLine().getUri();
        int index = uri.indexOf('?');
        return index >= 0 ? uri.substring(0, index) : uri;
    }

    /**
     * 共享文件列表
     */
    private static class DirRequestHandler implements HttpRequestHandler {
        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext)
                throws HttpException, IOException {
            // The name is read once per request, so the page is built from one value even if the
            // field changes while it is written.
            final String shareName = BaseTorreRiaActivity.shareName;
            // The body is produced while the response is written. EntityTemplate reports length
            // -1, so the length is not known in advance.
            EntityTemplate body = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                    StringBuilder page = new StringBuilder("<html><head></head><body>");
                    // A null or empty shareName gives a page with an empty body. The status is not
                    // set here, so the default 200 is used.
                    if (!TextUtils.isEmpty(shareName)) {
                        // htmlEncode escapes quotes and angle brackets, so the name cannot break
                        // out of the href. With shareName "/game.apk" the link is "/game.apk",
                        // which FileRequestHandler then matches.
                        String html = TextUtils.htmlEncode(shareName);
                        page.append("<p><a href=\"").append(html).append("\">").append(html).append("</a></p>");
                    }
                    page.append("</body></html>");
                    writer.write(page.toString());
                    writer.flush();
                }
            });
            body.setContentType("text/html; charset=UTF-8");
            response.setEntity(body);
        }
    }

    /**
     * 共享文件下载
     */
    private static class FileRequestHandler implements HttpRequestHandler {
        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext)
                throws HttpException, IOException {
            String shareName = BaseTorreRiaActivity.shareName;
            String sharePath = BaseTorreRiaActivity.sharePath;
            // Both fields must be non-empty, and the request path must equal shareName exactly. A
            // shareName without a leading slash never matches, because getPath always keeps it.
            if (!TextUtils.isEmpty(shareName) && !TextUtils.isEmpty(sharePath)
                    && shareName.equals(getPath(request))) {
                File file = new File(sharePath);
                // A missing path or a directory fails isFile and ends in the 404 below.
                if (file.isFile()) {
                    response.setStatusCode(HttpStatus.SC_OK);
                    // FileEntity sends the file's bytes with its length known and the type set to
                    // application/octet-stream.
                    response.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
                    return;
                }
            }
            // Every other case answers 404 with no body.
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
        }
    }
}
