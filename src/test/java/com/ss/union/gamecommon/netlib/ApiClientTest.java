/*
 * Runs ApiClient against a MockWebServer, with NetworkUtils given an ApplogWorker that adds
 * device_id 42 and client_key ck. It checks what reaches the server and what reaches callers. A
 * form post must carry the caller's form first and client_key last. A cookie set by one answer
 * must come back on the next request. A JSON body must go out gzipped. An error answer or a body
 * cut off midway must end in onFailure.
 */
package com.ss.union.gamecommon.netlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ss.union.gamecommon.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.GzipSource;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ApiClient's requests through its interceptor chain (common parameters, gzip, cookies) against a
 * local server, and its error path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    /**
     * A new server per test, so takeRequest sees only that test's requests, in the order they were
     * sent.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // The worker is static state in NetworkUtils; tearDown sets it back to null so that later
        // tests do not get these parameters.
        NetworkUtils.setApplogWoker(new NetworkUtils.ApplogWorker() {
            @Override
            public void getSSIDs(Map<String, String> map) {
                // The device_id filled in here shows up in the form right after the caller's own
                // field.
                map.put("device_id", "42");
            }

            @Override
            public void appendCommonParams(List<NameValuePair> pairs, boolean isPost) {
                // The client_key added here is what the sent form must end with.
                pairs.add(new NameValuePair("client_key", "ck"));
            }

            @Override
            public void onApiSample(boolean success, String apiName, long duration, Throwable e) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        NetworkUtils.setApplogWoker(null);
        server.shutdown();
    }

    @Test
    public void formPostGetsCommonParamsAndSendsBackTheCookieItWasGiven() throws Exception {
        String ok = "{\"message\":\"success\"}";
        // Only the first answer sets the cookie; the second request must still carry it, so
        // ApiClient has to keep cookies between calls.
        server.enqueue(new MockResponse().setBody(ok).addHeader("Set-Cookie", "sessionid=abc; Path=/"));
        server.enqueue(new MockResponse().setBody(ok));
        String url = server.url("/game_sdk/login").toString();
        List<NameValuePair> form = Collections.singletonList(new NameValuePair("user", "u1"));

        assertEquals(ok, ApiClient.getInstance().postFormSync(url, form));
        ApiClient.getInstance().postFormSync(url, form);

        String sent = server.takeRequest().getBody().readUtf8();
        // Expected order: user=u1 from the form, then device_id=42 from getSSIDs, then
        // device_platform=android, then further parameters.
        assertTrue(sent, sent.startsWith("user=u1&device_id=42&device_platform=android&"));
        assertTrue(sent, sent.endsWith("&client_key=ck"));
        RecordedRequest second = server.takeRequest();
        assertTrue(second.getHeader("Cookie"), second.getHeader("Cookie").contains("sessionid=abc"));
        assertEquals(second.getHeader("Cookie"), second.getHeader("X-SS-Cookie"));
    }

    @Test
    public void jsonBodyIsSentGzipped() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        String json = "{\"event\":\"launch\"}";
        Request request = new Request.Builder().url(server.url("/service/2/app_log/").toString())
                .post(RequestBody.create(NetworkUtils.JSON, json)).build();

        // Goes through getClient() directly, so the gzip comes from the client's interceptor chain
        // and not from postFormSync.
        ApiClient.getInstance().getClient().newCall(request).execute().body().string();

        RecordedRequest recorded = server.takeRequest();
        assertEquals("gzip", recorded.getHeader("Content-Encoding"));
        assertEquals(json, Okio.buffer(new GzipSource(recorded.getBody())).readUtf8());
    }

    @Test
    public void serverErrorAndACutBodyReachTheCallbackAsFailures() throws Exception {
        // An HTTP 200 whose message is error: error_code and error_msg from its data, and the
        // X-TT-LOGID header, must become the HttpException's fields.
        server.enqueue(new MockResponse().addHeader("X-TT-LOGID", "log1")
                .setBody("{\"message\":\"error\",\"data\":{\"error_code\":1001,\"error_msg\":\"bad code\"}}"));
        HttpException failure = postFormAsyncFailure();
        assertEquals(1001, failure.getError_code());
        assertEquals("bad code", failure.getMessage());
        assertEquals("log1", failure.getError_logID());

        // A body that starts out as success but whose connection drops partway through must still
        // reach onFailure, not onSuccess.
        server.enqueue(new MockResponse().setBody("{\"message\":\"success\"}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertNotNull(postFormAsyncFailure());
    }

    /** Posts an empty form asynchronously; the callback must report a failure within 10 s, which is returned. */
    private HttpException postFormAsyncFailure() throws Exception {
        final AtomicReference<HttpException> failure = new AtomicReference<>();
        final AtomicReference<String> success = new AtomicReference<>();
        // The latch lets the test wait for whichever callback runs, because each callback counts
        // it down once.
        final CountDownLatch done = new CountDownLatch(1);

        ApiClient.getInstance().postFormAsync(server.url("/game_sdk/login").toString(),
                new ArrayList<NameValuePair>(), new ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        success.set(body);
                        done.countDown();
                    }

                    @Override
                    public void onFailure(HttpException e) {
                        failure.set(e);
                        done.countDown();
                    }
                });

        // Fails if no callback ran within 10 s or if onSuccess ran at all; a null return would
        // mean onFailure was given null.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(success.get());
        return failure.get();
    }
}
