/*
 * Replacement for the repackaged HTTP library bundled in the SDK: Request and Request.Builder
 * under their obfuscated names, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

public class z {
    final okhttp3.Request real;

    z(okhttp3.Request real) {
        this.real = real;
    }

    /** url */
    public okhttp3.HttpUrl a() {
        return real.url();
    }

    /** method */
    public String b() {
        return real.method();
    }

    /** body: the same aa that was put in, a q for a form, else a wrapper. */
    public aa d() {
        return aa.from(real.body());
    }

    /** newBuilder */
    public a e() {
        return new a(real.newBuilder());
    }

    @Override
    public String toString() {
        return real.toString();
    }

    /** Request.Builder. A null header value is sent as an empty one. */
    public static class a {
        private final okhttp3.Request.Builder real;

        public a() {
            this(new okhttp3.Request.Builder());
        }

        a(okhttp3.Request.Builder real) {
            this.real = real;
        }

        /** url */
        public a a(String url) {
            real.url(url);
            return this;
        }

        /** header: replaces any value of that name */
        public a a(String name, String value) {
            real.header(name, value == null ? "" : value);
            return this;
        }

        /** addHeader */
        public a b(String name, String value) {
            real.addHeader(name, value == null ? "" : value);
            return this;
        }

        /** get */
        public a a() {
            real.get();
            return this;
        }

        /** post */
        public a a(aa body) {
            real.post(body.toOk());
            return this;
        }

        /** method */
        public a a(String method, aa body) {
            real.method(method, body == null ? null : body.toOk());
            return this;
        }

        /** build */
        public z b() {
            return new z(real.build());
        }
    }
}
