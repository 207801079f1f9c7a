/*
 * Replacement for the repackaged HTTP library bundled in the SDK: RequestBody under its
 * obfuscated name, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

import com.ss.union.c.d;

import java.io.IOException;

public abstract class aa {
    /** contentType */
    public abstract v a();

    /** contentLength; -1 when unknown */
    public long b() throws IOException {
        return -1;
    }

    /** writeTo */
    public abstract void a(d sink) throws IOException;

    /** create */
    public static aa a(v contentType, String content) {
        return new Wrapped(okhttp3.RequestBody.create(contentType == null ? null : contentType.real, content));
    }

    okhttp3.RequestBody toOk() {
        return new Bridge(this);
    }

    static aa from(okhttp3.RequestBody body) {
        if (body == null) {
            return null;
        }
        if (body instanceof Bridge) {
            return ((Bridge) body).source;
        }
        if (body instanceof okhttp3.FormBody) {
            return new q((okhttp3.FormBody) body);
        }
        return new Wrapped(body);
    }

    /** An okhttp3 body that writes through an aa. */
    private static final class Bridge extends okhttp3.RequestBody {
        final aa source;

        Bridge(aa source) {
            this.source = source;
        }

        @Override
        public okhttp3.MediaType contentType() {
            v type = source.a();
            return type == null ? null : type.real;
        }

        @Override
        public long contentLength() throws IOException {
            return source.b();
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            source.a(new d(sink));
        }
    }

    /** An aa over an okhttp3 body. */
    static class Wrapped extends aa {
        final okhttp3.RequestBody real;

        Wrapped(okhttp3.RequestBody real) {
            this.real = real;
        }

        @Override
        public v a() {
            return v.wrap(real.contentType());
        }

        @Override
        public long b() throws IOException {
            return real.contentLength();
        }

        @Override
        public void a(d sink) throws IOException {
            okio.BufferedSink buffer = okio.Okio.buffer(sink);
            real.writeTo(buffer);
            buffer.emit();
        }

        @Override
        okhttp3.RequestBody toOk() {
            return real;
        }
    }
}
