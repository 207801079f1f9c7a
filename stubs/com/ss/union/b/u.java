/*
 * Replacement for the repackaged HTTP library bundled in the SDK: Interceptor and
 * Interceptor.Chain under their obfuscated names (okhttp3 3.14.9 adapter).
 */
package com.ss.union.b;

import java.io.IOException;

public interface u {
    /** intercept */
    ab a(a chain) throws IOException;

    /** Interceptor.Chain */
    interface a {
        /** request */
        z a();

        /** proceed */
        ab a(z request) throws IOException;
    }
}
