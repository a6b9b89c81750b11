/*
 * Sends a Request three ways: blocking for a Response, returning a Connection, or asynchronously
 * as a Future with a Handler and listener.
 */
package net.rentarex;

import android.os.Handler;

import java.util.concurrent.Future;

public interface RequestSender {
    Response sendSync(Request request, Object context);

    anetwork.channel.aidl.Connection send(Request request, Object context);

    Future<Response> sendAsync(Request request, Object context, Handler handler, RequestListener listener);
}
