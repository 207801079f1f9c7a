/*
 * Wraps one shared OkHttpClient in a lazily created singleton and offers synchronous and
 * asynchronous GET and form POST helpers on top of it. Every call goes through the client built in
 * the constructor, so the common-parameter, gzip and cookie interceptors apply to all of them. The
 * synchronous helpers that return a String pass the body through readBody, which adds a "logid"
 * field to non-success JSON. The async helpers check the same "message" field themselves and route
 * the outcome to a ResponseCallback. The sync string helpers also report timing and IO failures to
 * NetworkUtils.
 */
package com.ss.union.gamecommon.netlib;

import android.text.TextUtils;
import android.util.Log;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public static String TAG = ApiClient.class.getSimpleName();

    /**
     * Built once in the constructor and shared by every request method; nothing reassigns it.
     */
    private OkHttpClient client;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialisation makes that happen only once, even across threads.
     */
    private static class InstanceHolder {
        private static ApiClient INSTANCE = new ApiClient();
    }


    private ApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // All three timeouts are 10 seconds. A request that stalls longer fails with an
        // IOException, which the sync helpers rethrow and the async ones turn into onFailure.
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        // The default config uses the platform trust store and no client certificate; OkHttp takes
        // the socket factory and the trust manager as a matching pair.
        SslUtils.SslConfig sslConfig = SslUtils.defaultSslConfig();
        builder.sslSocketFactory(sslConfig.socketFactory, sslConfig.trustManager);
        CommonParamsInterceptor commonParamsInter = new CommonParamsInterceptor();
        GzipRequestInterceptor gzipRequestInterceptor = new GzipRequestInterceptor();
        CookieInterceptor cookieInterceptor = new CookieInterceptor();
        // Application interceptors run in the order added. Common parameters are merged into form
        // bodies first, then JSON bodies are gzipped, then cookies are attached. On the way back,
        // cookies are saved before the response reaches the caller.
        builder.addInterceptor(commonParamsInter);
        builder.addInterceptor(gzipRequestInterceptor);
        builder.addInterceptor(cookieInterceptor);
        client = builder.build();
    }

    /**
     * Turns pairs into a URL-encoded form body, and a null or empty list yields an empty body. A
     * pair is skipped only when both its name and its value are empty, so a pair with just one of
     * them empty is still added. CommonParamsInterceptor also uses this to rebuild bodies.
     */
    public static RequestBody buildFormBody(List<NameValuePair> requestParams) {
        FormBody.Builder builder = new FormBody.Builder();
        if (requestParams != null && !requestParams.isEmpty()) {
            for (NameValuePair nameValuePair : requestParams) {
                if (TextUtils.isEmpty(nameValuePair.getName()) && TextUtils.isEmpty(nameValuePair.getValue())) {
                    continue;
                }
                builder.add(nameValuePair.getName(), nameValuePair.getValue());
            }
        }

        return builder.build();
    }

    public static ApiClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns obj unchanged so it can be used inline, and throws NullPointerException carrying
     * errorMessage when obj is null.
     */
    private static <T> T checkNotNull(T obj, String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        }
        return obj;
    }

    /**
     * Exposes the shared client so callers can build their own calls with the same interceptors,
     * timeouts and SSL setup.
     */
    public OkHttpClient getClient() {
        return checkNotNull(client, "please call OkHttpUtils.getInstance() for OkHttpClient!");
    }

    /**
     * Blocks the calling thread until the response arrives, then hands it to readBody, so a
     * non-JSON body surfaces as JSONException. The HTTP status code is not checked here. The full
     * body is logged only when Logger.debug() is true.
     */
    private String executeSync(Request request) throws IOException, JSONException {
        OkHttpClient clientTemp = client;
        Call call = clientTemp.newCall(request);
        Response response = call.execute();
        String body = readBody(response);
        if (Logger.debug()) {
            Log.e(TAG, "syncPost: url-" + request.url() + "  result--" + body);
        }
        return body;
    }

    /**
     * Unlike the String helpers, this returns the raw Response without reading it, so closing the
     * body is left to the caller. Headers with an empty name or value are skipped. Because
     * header() replaces earlier values, the last pair wins when names repeat.
     */
    public Response getWithHeaders(String url, List<NameValuePair> headers) throws IOException {
        Request.Builder builder = new Request.Builder();
        if (headers != null && !headers.isEmpty()) {
            for (NameValuePair nameValuePair : headers) {
                if (TextUtils.isEmpty(nameValuePair.getName()) || TextUtils.isEmpty(nameValuePair.getValue())) {
                    continue;
                }
                builder.header(nameValuePair.getName(), nameValuePair.getValue());
            }
        }
        Request request = builder.url(url).build();
        OkHttpClient clientTemp = client;
        Call call = clientTemp.newCall(request);
        Response response = call.execute();
        return response;
    }

    /**
     * Works like getWithHeaders: the list entries are sent as headers, not query parameters. A
     * non-empty ua is set last, so it replaces any User-Agent entry from the list. An empty ua
     * leaves the list's value or OkHttp's default in place.
     */
    public Response getWithUserAgent(String url, List<NameValuePair> requestParams, String ua) throws IOException {
        Request.Builder builder = new Request.Builder();
        if (requestParams != null && !requestParams.isEmpty()) {
            for (NameValuePair nameValuePair : requestParams) {
                if (TextUtils.isEmpty(nameValuePair.getName()) || TextUtils.isEmpty(nameValuePair.getValue())) {
                    continue;
                }
                builder.header(nameValuePair.getName(), nameValuePair.getValue());

            }
        }
        if (!TextUtils.isEmpty(ua)) {
            builder.header("User-Agent", ua);
        }
        // The extra get() call before building marks this request as a GET.
        Request request = builder.url(url).get().build();
        OkHttpClient clientTemp = client;
        Call call = clientTemp.newCall(request);
        Response response = call.execute();
        return response;
    }

    /**
     * Reads the whole body as a string, which consumes it, and requires it to be a JSON object,
     * otherwise it throws JSONException. When "message" is not exactly "success", the log id
     * header is copied into a "logid" field. For example, {"message":"fail"} with header
     * x-tt-logid: abc becomes {"message":"fail","logid":"abc"}. If neither header is present, put
     * with a null value leaves the object without a "logid" key. A success body is returned
     * exactly as received.
     */
    public String readBody(Response response) throws IOException, JSONException {
        String syncResult = response.body().string();
        JSONObject jsonObject = new JSONObject(syncResult);
        String message = jsonObject.optString("message");
        if (!"success".equals(message)) {
            String error_logID = response.header("x-tt-logid");
            if (TextUtils.isEmpty(error_logID)) {
                error_logID = response.header("X-TT-LOGID");
            }
            jsonObject.put("logid", error_logID);
            syncResult = jsonObject.toString();
            return syncResult;
        } else {
            return syncResult;
        }
    }

    /**
     * Sends one optional header, ignored when the pair is null or its name or value is empty. The
     * elapsed time is reported to NetworkUtils: a start at 1000 ms and a result at 1250 ms reports
     * 250. Only an IOException is reported as an API error and rethrown. A JSONException from
     * readBody propagates without being reported.
     */
    public String getWithHeader(String url, NameValuePair nameValuePair) throws IOException, JSONException {
        long start = System.currentTimeMillis();
        Request.Builder builder = new Request.Builder();

        if (nameValuePair != null && !TextUtils.isEmpty(nameValuePair.getName()) && !TextUtils.isEmpty(nameValuePair.getValue())) {
            builder.header(nameValuePair.getName(), nameValuePair.getValue());
        }

        Request request = builder.url(url).build();
        String result = null;
        try {
            result = executeSync(request);

            long duration = System.currentTimeMillis() - start;
            NetworkUtils.handleApiOk(url, duration);
        } catch (IOException e) {
            Logger.d(TAG, "IOException:" + e.getMessage());
            long duration = System.currentTimeMillis() - start;

            NetworkUtils.handleApiError(url, e, duration);
            throw e;
        }
        return result;
    }

    /**
     * Appends common query parameters to the URL through NetworkUtils and returns at once. The
     * callback later runs on an OkHttp dispatcher thread, so UI work must be moved to the main
     * thread by the caller. A null callback is allowed and simply drops the result.
     */
    public void getAsync(String url, ResponseCallback callback) {
        final String finalUrl = NetworkUtils.addCommonParams(url, true, false);
        Request request = new Request.Builder()
                .url(finalUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {

            public void onFailure(Call call, IOException exception) {
                if (callback != null) {
                    // Transport failures carry the final URL, including the added parameters, in
                    // the message.
                    callback.onFailure(new HttpException(finalUrl + " request exception:" + exception.getMessage()));
                }
            }


            public void onResponse(Call call, Response response) {
                try {
                    String syncResult = response.body().string();
                    JSONObject jsonObject = new JSONObject(syncResult);
                    String message = jsonObject.optString("message");
                    // A "message" other than "success" counts as a failure even when the HTTP
                    // status is 2xx.
                    if (!"success".equals(message)) {
                        String error_logID = response.header("x-tt-logid");
                        if (TextUtils.isEmpty(error_logID)) {
                            error_logID = response.header("X-TT-LOGID");
                        }
                        // The exception gets the log id when either header has one. It also gets
                        // error_msg and error_code from "data" when that object exists; otherwise
                        // the top-level message becomes error_msg. The opt getters give "" and 0
                        // for absent fields.
                        HttpException exception = new HttpException();
                        if (!TextUtils.isEmpty(error_logID)) {
                            exception.setError_logID(error_logID);
                        }
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String error_msg = data.optString("error_msg");
                            int error_code = data.optInt("error_code");
                            exception.setError_msg(error_msg);
                            exception.setError_code(error_code);
                            if (null != callback) {
                                callback.onFailure(exception);
                            }
                        } else {
                            exception.setError_msg(message);
                            if (null != callback) {
                                callback.onFailure(exception);
                            }
                        }
                    } else {
                        if (null != callback) {
                            callback.onSuccess(syncResult);
                        }
                    }


                } catch (IOException e) {
                    // Read errors and JSON parse errors both end in onFailure, with the URL in the
                    // message.
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onFailure(new HttpException(finalUrl + " request exception :" + e.getMessage()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onFailure(new HttpException(finalUrl + " request exception :" + e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Posts requestParams as a form body, to which CommonParamsInterceptor then appends the common
     * parameters. The outcome mapping matches getAsync, except that transport and parse failures
     * carry only the exception message, without the URL.
     */
    public void postFormAsync(String url, List<NameValuePair> requestParams, ResponseCallback callback) {
        RequestBody body = buildFormBody(requestParams);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {

            public void onFailure(Call call, IOException exception) {
                if (callback != null) {
                    callback.onFailure(new HttpException(exception.getMessage()));
                }
            }


            // A body that cannot be read or parsed reaches the callback as a failure.
            public void onResponse(Call call, Response response) {
                try {
                    //Get the report data - json string
                    String syncResult = response.body().string();
                    JSONObject jsonObject = new JSONObject(syncResult);
                    String message = jsonObject.optString("message");
                    if (!"success".equals(message)) {
                        String error_logID = response.header("x-tt-logid");
                        if (TextUtils.isEmpty(error_logID)) {
                            error_logID = response.header("X-TT-LOGID");
                        }
                        jsonObject.put("logid", error_logID);
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String error_msg = data.optString("error_msg");
                            int error_code = data.optInt("error_code");
                            if (null != callback) {
                                // Here the error code and message go through the constructor. The
                                // log id is attached only when one of the headers had a value.
                                HttpException exception = new HttpException(error_code, error_msg);
                                if (!TextUtils.isEmpty(error_logID)) {
                                    exception.setError_logID(error_logID);
                                }
                                callback.onFailure(exception);
                            }
                        } else {
                            if (null != callback) {
                                // Without a "data" object, the top-level message alone describes
                                // the failure.
                                callback.onFailure(new HttpException(message));
                            }
                        }
                    } else {
                        //success

                        if (null != callback) {
                            callback.onSuccess(syncResult);
                        }
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.onFailure(new HttpException(e.getMessage()));
                    }
                }


            }
        });
    }

    /**
     * Like getWithHeader, this reports the elapsed time both on success and on IOException,
     * rethrowing the latter. The common form parameters are added by the interceptor, not here.
     */
    public String postFormSync(String url, List<NameValuePair> requestParams) throws IOException, JSONException {
        long start = System.currentTimeMillis();

        RequestBody body = buildFormBody(requestParams);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        String result = null;
        try {
            result = executeSync(request);

            long end = System.currentTimeMillis();
            long duration = end - start;
            NetworkUtils.handleApiOk(url, duration);
        } catch (IOException e) {

            long end = System.currentTimeMillis();
            long duration = end - start;
            NetworkUtils.handleApiError(url, e, duration);
            throw e;
        }
        return result;
    }
}
