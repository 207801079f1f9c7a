/*
 * Replacement for the repackaged HTTP library bundled in the SDK: OkHttpClient under its
 * obfuscated name, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class w {
    final okhttp3.OkHttpClient real;

    w(okhttp3.OkHttpClient real) {
        this.real = real;
    }

    /** newCall */
    public e a(z request) {
        return new e(real.newCall(request.real));
    }

    /** OkHttpClient.Builder */
    public static class a {
        private final okhttp3.OkHttpClient.Builder real = new okhttp3.OkHttpClient.Builder();

        /** connectTimeout */
        public a a(long timeout, TimeUnit unit) {
            real.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout */
        public a b(long timeout, TimeUnit unit) {
            real.readTimeout(timeout, unit);
            return this;
        }

        /** writeTimeout */
        public a c(long timeout, TimeUnit unit) {
            real.writeTimeout(timeout, unit);
            return this;
        }

        /** sslSocketFactory */
        public a a(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            real.sslSocketFactory(sslSocketFactory, trustManager);
            return this;
        }

        /** addInterceptor: an application interceptor, run in the order added. */
        public a a(final u interceptor) {
            real.addInterceptor(new okhttp3.Interceptor() {
                @Override
                public okhttp3.Response intercept(final Chain chain) throws IOException {
                    ab response = interceptor.a(new u.a() {
                        @Override
                        public z a() {
                            return new z(chain.request());
                        }

                        @Override
                        public ab a(z request) throws IOException {
                            return new ab(chain.proceed(request.real));
                        }
                    });
                    return response.real;
                }
            });
            return this;
        }

        /** build */
        public w a() {
            return new w(real.build());
        }
    }
}
