package com.ss.union.gamecommon.netlib;

import com.ss.union.b.aa;
import com.ss.union.b.ab;
import com.ss.union.b.u;
import com.ss.union.b.v;
import com.ss.union.b.z;
import com.ss.union.util.k;
import com.ss.union.util.n;
import com.ss.union.gamecommon.util.NetworkUtils;

import java.io.IOException;

/**
 * Gzips JSON request bodies; any other body, or a request with none, is sent as is.
 */
final class GzipRequestInterceptor implements u {
    private aa wrapGzip(final aa body) {
        return new aa() {
            @Override
            public v a() {
                return body.a();
            }

            @Override
            public long b() {
                // -1 marks the length as unknown, since it is only known after compressing.
                return -1; // We don't know the compressed length in advance!
            }

            @Override
            public void a(com.ss.union.c.d sink) throws IOException {
                com.ss.union.c.d gzipSink = n.a(new k(sink));
                body.a(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the server receives a
                // truncated stream.
                gzipSink.close();
            }
        };
    }

    @Override
    public ab a(a chain) throws IOException {
        z originalRequest = chain.a();
        if (originalRequest.d() == null || !originalRequest.d().a().equals(NetworkUtils.JSON)) {
            return chain.a(originalRequest);
        }

        z compressedRequest = originalRequest.e()
                .a("Content-Encoding", "gzip")
                .a(originalRequest.b(), wrapGzip(originalRequest.d()))
                .b();
        return chain.a(compressedRequest);
    }
}
