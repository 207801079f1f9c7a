/*
 * Replacement for the repackaged I/O library bundled in the SDK: Okio under its obfuscated name,
 * a thin adapter onto okio 1.17.2.
 */
package com.ss.union.util;

import com.ss.union.c.d;

import okio.Okio;

public final class n {
    private n() {
    }

    /** buffer */
    public static d a(k sink) {
        return new d(Okio.buffer(sink));
    }
}
