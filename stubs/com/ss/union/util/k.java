/*
 * Replacement for the repackaged I/O library bundled in the SDK: GzipSink under its obfuscated
 * name, a thin adapter onto okio 1.17.2.
 */
package com.ss.union.util;

import com.ss.union.c.d;

import java.io.IOException;

import okio.Buffer;
import okio.GzipSink;
import okio.Sink;
import okio.Timeout;

public final class k implements Sink {
    private final GzipSink real;

    public k(d sink) {
        this.real = new GzipSink(sink);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        real.write(source, byteCount);
    }

    @Override
    public void flush() throws IOException {
        real.flush();
    }

    @Override
    public Timeout timeout() {
        return real.timeout();
    }

    @Override
    public void close() throws IOException {
        real.close();
    }
}
