/*
 * Groups listener interfaces, each extending RequestListener, for separate stages of a response:
 * the body input stream, status and headers, a retry decision from the code and headers, and
 * chunks of body data.
 */
package net.rentarex;

import java.util.List;
import java.util.Map;

public class Callbacks {

    public interface ResponseCallback extends RequestListener {
        void onResponse(anetwork.channel.aidl.ParcelableInputStream inputStream, Object context);
    }

    public interface HeaderCallback extends RequestListener {
        void onHeaders(ResponseTypes.StatusInfo statusInfo, Object context);
    }

    public interface RetryCallback extends RequestListener {
        boolean shouldRetry(int code, Map<String, List<String>> headers, Object context);
    }

    public interface DataCallback extends RequestListener {
        void onData(ResponseTypes.BodyData data, Object context);
    }

}
