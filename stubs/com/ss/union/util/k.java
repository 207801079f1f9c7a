/*
 * Replacement for the repackaged I/O library bundled in the SDK: GzipSink under its obfuscated
 * name, a thin adapter onto okio 1.17.2.
 */
package com.ss.union.util;

import com.ss.union.c.d;

import okio.ForwardingSink;
import okio.GzipSink;

public final class k extends ForwardingSink {

    public k(d sink) {
        super(new GzipSink(sink));
    }
}
