/*
 * Replacement for the repackaged HTTP library bundled in the SDK: Response under its obfuscated
 * name, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

import java.util.List;

public class ab {
    final okhttp3.Response real;

    ab(okhttp3.Response real) {
        this.real = real;
    }

    /** body */
    public ac e() {
        okhttp3.ResponseBody body = real.body();
        return body == null ? null : new ac(body);
    }

    /** headers(name) */
    public List<String> a(String name) {
        return real.headers(name);
    }

    /** header(name) */
    public String b(String name) {
        return real.header(name);
    }
}
