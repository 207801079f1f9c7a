/*
 * Replacement for the repackaged HTTP library bundled in the SDK: Callback under its obfuscated
 * name (okhttp3 3.14.9 adapter).
 */
package com.ss.union.b;

import java.io.IOException;

public interface f {
    /** onFailure */
    void a(e call, IOException exception);

    /** onResponse */
    void a(e call, ab response) throws IOException;
}
