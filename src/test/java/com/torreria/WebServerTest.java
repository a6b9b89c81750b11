package com.torreria;

import static com.pelvevik.autorun.DeviceTestSupport.nextStarted;
import static com.pelvevik.autorun.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.pelvevik.autorun.DeviceTestSupport;
import com.pelvevik.autorun.LocalWebServerActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.AppItem;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * LAN upload: the phone shares the file on its own web server (port 18082, fixed by the code, so it
 * is not opened here: its request handling is asked directly) and tells the device to fetch it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest extends DeviceTestSupport {

    /** The upload screen on a phone whose Wi-Fi address is 127.0.0.1. */
    public static class OnLoopbackWifi extends LocalWebServerActivity {
        @Override
        public String getLocalIp() {
            return "127.0.0.1";
        }
    }

    private static HttpResponse get(UriHttpRequestHandlerMapper handlers, String path) throws Exception {
        BasicHttpRequest request = new BasicHttpRequest("GET", path);
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        handlers.lookup(request).handle(request, response, new BasicHttpContext());
        return response;
    }

    @Test
    public void theDeviceIsToldToFetchTheSharedFileWhichTheServerServes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File apk = new File(app.getFilesDir(), "game-1.0.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("apk bytes".getBytes("UTF-8"));
        out.close();
        AppItem item = new AppItem();
        item.name = "My Game";
        item.packageName = "com.example.game";
        item.version = "1.0";
        item.path = apk.getPath();

        Activity select = Robolectric.buildActivity(Activity.class).setup().get();
        LocalWebServerActivity.start(select, item, backend.devices.deviceAddress(), null);
        final LocalWebServerActivity screen = Robolectric.buildActivity(OnLoopbackWifi.class, nextStarted()).setup().get();
        assertEquals("My Game", ((TextView) screen.findViewById(R.id.fileName)).getText().toString());
        waitFor(() -> backend.devices.hostRequests().contains("upload http://127.0.0.1:18082/My+Game.apk"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        UriHttpRequestHandlerMapper handlers = new WebServer(app, "server").handlers();
        HttpResponse file = get(handlers, "/My+Game.apk");
        assertEquals(200, file.getStatusLine().getStatusCode());
        assertEquals("apk bytes", EntityUtils.toString(file.getEntity()));
        assertTrue(EntityUtils.toString(get(handlers, "/" + PathConstants.ROOT_PATH).getEntity())
                .contains("href=\"/My+Game.apk\""));
        assertEquals(404, get(handlers, "/other.apk").getStatusLine().getStatusCode());
    }
}
