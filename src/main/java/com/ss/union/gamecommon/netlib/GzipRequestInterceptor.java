/*
 * Gzip-compresses request bodies whose content type equals NetworkUtils.JSON and marks them with a
 * Content-Encoding header. Every other request, including form posts and requests without a body,
 * is sent as is. Compression is streamed: wrapGzip wraps the original body so its bytes are
 * compressed while they are written to the connection.
 */
package com.ss.union.gamecommon.netlib;

import com.ss.union.gamecommon.util.NetworkUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

final class GzipRequestInterceptor implements Interceptor {
    private RequestBody wrapGzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // A length of -1 makes OkHttp send the body with chunked transfer encoding.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the server would
                // receive an incomplete stream.
                gzipSink.close();
            }
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (originalRequest.body() == null || !originalRequest.body().contentType().equals(NetworkUtils.JSON)) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), wrapGzip(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }
}
