/*
 * Tests the request layer against an in-process JDK HttpServer on a free port of 127.0.0.1. Each
 * test sets the reply body, calls HttpHelper or ServerApi, and then inspects the raw path, query
 * and body that the handler recorded. Setup clears the current user before pointing AppConstants
 * at the server, so no token or uid enters a signature. The last test checks UserInfo's JSON
 * defaults and needs no server.
 */
package com.pelvevik.autorun.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelvevik.autorun.bean.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules every backend call rests on: signing, query building, reply decoding, JSON defaults. */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test after the call returns.
     */
    private String lastUri;
    private String lastBody;
    /**
     * Each test must set this before its call, because the handler encodes it for every request.
     */
    private String reply;

    @Before
    public void startServer() throws Exception {
        AppConstants.currentUser = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Raw path and query keep encodings such as + visible for the assertions.
            lastUri = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            lastBody = read(exchange.getRequestBody());
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        AppConstants.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSignsSortedNonEmptyValuesAndDecodesTheReply() throws Exception {
        // POST replies arrive as unwrapped Base64, and postWithType decodes them to the plain JSON
        // asserted below.
        reply = Base64.encodeToString("{\"code\":\"200\",\"msg\":\"ok\",\"data\":[]}".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "box");
        params.put("act", "get");
        params.put("page", "0");
        params.put("note", "");

        String result = HttpHelper.postWithType("window", params);

        assertEquals("{\"code\":\"200\",\"msg\":\"ok\",\"data\":[]}", result);
        // The type goes in the query string, while the parameters travel in the body as data=
        // followed by JSON.
        assertTrue(lastUri, lastUri.endsWith("type=window"));
        assertTrue(lastBody.startsWith("data="));
        JSONObject data = new JSONObject(lastBody.substring("data=".length()));
        // keys sort as _ts, act, name, note, page, token, uid; "", "0" and the logged-out token/uid are skipped
        String expected = md5(data.getString("_ts") + "#get#box#" + AppConstants.SIGN_KEY);
        assertEquals(expected, data.getString("_sign"));
        // "0" is still sent even though it is left out of the signature.
        assertEquals("0", data.getString("page"));
    }

    @Test
    public void queryCarriesItsValuesAndASignThatDoesNotCoverItself() throws Exception {
        // A GET reply is plain JSON and is returned unchanged.
        reply = "{\"code\":\"200\",\"data\":{\"vkey\":\"k1\"}}";

        String result = ServerApi.getRegisterCode("138 0000");

        assertEquals(reply, result);
        String query = lastUri.substring(lastUri.indexOf('?') + 1);
        String[] parts = query.split("&");
        // Expected order is _ts, act, phone, then _sign last, since the sign covers only the
        // values before it.
        assertEquals(4, parts.length);
        assertTrue(parts[0].startsWith("_ts="));
        assertEquals("act=reg", parts[1]);
        // The space in the phone number is form-encoded as +.
        assertEquals("phone=138+0000", parts[2]);
        String ts = parts[0].substring("_ts=".length());
        String sign = parts[3].substring("_sign=".length());
        // GET requests sign with SIGN_SALT where POST uses SIGN_KEY, and the phone is decoded back
        // to "138 0000" before hashing.
        assertEquals(md5(ts + "#reg#" + URLDecoder.decode("138+0000", "UTF-8") + "#" + AppConstants.SIGN_SALT), sign);
    }

    @Test
    public void getDataKeepsAPlusInAValue() throws Exception {
        reply = "{\"code\":\"200\"}";
        Map<String, String> params = new HashMap<String, String>();
        params.put("app", "C++ Notes");

        // The parameters are appended as a data= JSON after the query the URL already carries.
        HttpHelper.httpGetWithParams(AppConstants.getBaseUrl() + "x?type=t", params);

        String data = lastUri.substring(lastUri.indexOf("&data=") + "&data=".length());
        // The plus signs must be percent-encoded, otherwise decoding would turn them into spaces.
        assertEquals("C++ Notes", new JSONObject(URLDecoder.decode(data, "UTF-8")).getString("app"));
    }

    @Test
    public void missingOrMistypedKeysGiveDefaults() throws Exception {
        // score holds non-numeric text and vip_info has the wrong type, while token is missing
        // entirely.
        UserInfo user = UserInfo.parseUser(new JSONObject("{\"uid\":\"7\",\"score\":\"many\",\"vip_info\":5}"));

        assertNotNull(user);
        assertEquals("7", user.uid);
        assertEquals("", user.token);
        assertEquals(0, user.score);
        // A user parsed with these defaults does not count as complete.
        assertFalse(UserInfo.isComplete(user));
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies until read returns 0 or -1.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex, two digits per byte, in the same form as the _sign values it is compared
     * against.
     */
    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
