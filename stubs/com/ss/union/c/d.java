/*
 * Replacement for the repackaged I/O library bundled in the SDK: BufferedSink under its
 * obfuscated name, a thin adapter onto okio 1.17.2.
 */
package com.ss.union.c;

import okio.BufferedSink;
import okio.ForwardingSink;

public final class d extends ForwardingSink {

    public d(BufferedSink real) {
        super(real);
    }
}
