package net.rentarex;

import android.os.Handler;

import java.util.concurrent.Future;

public interface RequestSender {
    Response sendSync(Request paramRequest, Object paramObject);

    anetwork.channel.aidl.Connection send(Request paramRequest, Object paramObject);

    Future<Response> sendAsync(Request paramRequest, Object paramObject, Handler paramHandler, RequestListener paramIUrlRequestCallback);
}
