package net.rentarex;

import java.util.List;
import java.util.Map;

public class Callbacks {

    public interface ResponseCallback extends RequestListener {
        void onResponse(anetwork.channel.aidl.ParcelableInputStream paramIResponse, Object paramObject);
    }

    public interface HeaderCallback extends RequestListener {
        void onHeaders(ResponseTypes.StatusInfo paramStatusInfo, Object paramObject);
    }

    public interface RetryCallback extends RequestListener {
        boolean shouldRetry(int paramInt, Map<String, List<String>> paramMapV, Object paramObject);
    }

    public interface DataCallback extends RequestListener {
        void onData(ResponseTypes.BodyData paramBodyData, Object paramObject);
    }

}
