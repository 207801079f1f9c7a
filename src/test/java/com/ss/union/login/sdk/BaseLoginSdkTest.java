package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.login.sdk.app.AccountApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ServerStandIn;

/**
 * The account requests as AccountApi sends them: the common "sign" parameter (Base64 HMAC-SHA1,
 * keyed with the client key, over the url-encoded sorted string), the XOR-hex encoding of phone
 * and code, and the answers handed back through the caller's WeakHandler on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseLoginSdkTest {
    /**
     * Serves both as the client_key parameter and as the HMAC key in assertSigned, so changing it
     * changes the expected sign.
     */
    private static final String CLIENT_KEY = "test_client_key";
    private static final String PHONE = "13800138000";
    /** PHONE as the account server expects it: each byte XOR 5, as two hex digits. */
    private static final String PHONE_ENCODED = "34363d353534363d353535";

    /**
     * Filled in step with threads: entry i of threads is the thread that delivered message i.
     */
    private final List<Message> received = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    /** Held here: the WeakHandler keeps its receiver only weakly, as for a login fragment. */
    private final WeakHandler.IHandler receiver = new WeakHandler.IHandler() {
        @Override
        public void handleMsg(Message msg) {
            // The looper may recycle a dispatched Message once handleMsg returns, so a copy is
            // kept rather than the message itself.
            received.add(Message.obtain(msg));
            threads.add(Thread.currentThread());
        }
    };
    private AccountApi api;
    private WeakHandler handler;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ServerStandIn.start();
        SsGameApi.init(app, new TTGameConfig.Builder().buildClientKeyForTouTiao(CLIENT_KEY)
                .buildClientKeyForDouYin("dy_key").build());
        // Lets any work that init queued on the main looper run before the api is built.
        shadowOf(Looper.getMainLooper()).idle();
        api = new AccountApi(app);
        handler = new WeakHandler(receiver);
    }

    @Test
    public void postIsSignedAndCarriesPhoneAndCodeEncoded() throws Exception {
        long before = System.currentTimeMillis();
        // The 24 goes out as the type parameter, encoded like the phone: '2' (0x32) XOR 5 is 0x37
        // and '4' (0x34) XOR 5 is 0x31, giving the "3731" checked below.
        api.sendSmsCode(handler, PHONE, null, 24);
        Message sent = awaitMessage();

        // what 10 is the success message and 11 the error message; the answer object's retryTime
        // is expected to be 60.
        assertEquals(10, sent.what);
        assertEquals(60, ((AccountApi.ApiResponse) sent.obj).retryTime);
        // Shows that the answer is delivered on the main thread, whatever thread made the request.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        Map<String, String> params = ServerStandIn.lastRequest("/oauth/send_code/").params;
        assertEquals(PHONE_ENCODED, params.get("mobile"));
        assertEquals("3731", params.get("type"));
        long timestamp = Long.parseLong(params.get("timestamp"));
        // The timestamp must fall between the time taken before the call and now, so it is in
        // milliseconds taken at send time.
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
        assertSigned(params, "post");

        // A wrong code: encoded the same way, and the server's error comes back as message 11.
        api.loginByMobileCode(handler, PHONE, "1234");
        Message failed = awaitMessage();

        // "1234" XOR 5 per byte: 0x31→0x34, 0x32→0x37, 0x33→0x36, 0x34→0x31, which gives
        // "34373631".
        assertEquals("34373631", ServerStandIn.lastRequest("/oauth/sms/authorize/").params.get("code"));
        assertEquals(PHONE_ENCODED, ServerStandIn.lastRequest("/oauth/sms/authorize/").params.get("mobile"));
        assertEquals(11, failed.what);
        AccountApi.CaptchaRequiredMessage error = (AccountApi.CaptchaRequiredMessage) failed.obj;
        assertEquals(10002, error.errorCode);
        assertEquals("wrong verification code", error.description);
    }

    @Test
    public void getIsSignedInItsQuery() throws Exception {
        api.getBindStatus(handler);

        assertEquals(10, awaitMessage().what);
        ServerStandIn.Request request = ServerStandIn.lastRequest("/game_sdk/has_bound/");
        assertEquals("GET", request.method);
        assertSigned(request.params, "get");
    }

    /** The sign the server recomputes from the client key, timestamp and sdk_version it received. */
    private static void assertSigned(Map<String, String> params, String method) throws Exception {
        assertEquals(CLIENT_KEY, params.get("client_key"));
        // Builds the key=value pairs in sorted key order (client_key, magic, method, timestamp,
        // version) joined by '&' and then url-encoded, so '=' appears as %3D and '&' as %26.
        // version takes the value sent as sdk_version, and method is lowercase.
        String signed = "client_key%3D" + CLIENT_KEY + "%26magic%3DYOUR_SIGN_MAGIC%26method%3D" + method
                + "%26timestamp%3D" + params.get("timestamp") + "%26version%3D" + params.get("sdk_version");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // HMAC-SHA1 yields 20 bytes, which Base64 turns into a 28-character sign.
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        assertNotNull(params.get("sdk_version"));
        assertEquals(expected, params.get("sign"));
    }

    /**
     * Waits up to 10 s for received to grow past its size at entry, polling every 20 ms, and
     * returns the newest message.
     */
    private Message awaitMessage() throws InterruptedException {
        int before = received.size();
        long end = System.currentTimeMillis() + 10000;
        while (received.size() == before) {
            if (System.currentTimeMillis() > end) {
                fail("no answer reached the handler");
            }
            Thread.sleep(20);
            // Robolectric's main looper is paused, so an answer posted from a worker thread
            // reaches receiver only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.get(received.size() - 1);
    }
}
