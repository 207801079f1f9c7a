/*
 * Replacement for the repackaged HTTP library bundled in the SDK: ResponseBody (the type that
 * ab.e() returns), a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

import java.io.IOException;

public class ac {
    private final okhttp3.ResponseBody real;

    ac(okhttp3.ResponseBody real) {
        this.real = real;
    }

    /** string: reads the whole body and closes it */
    public String e() throws IOException {
        return real.string();
    }
}
