/*
 * Replacement for the repackaged I/O library bundled in the SDK: BufferedSink under its
 * obfuscated name, a thin adapter onto okio 1.17.2.
 */
package com.ss.union.c;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.Sink;
import okio.Timeout;

public final class d implements Sink {
    private final BufferedSink real;

    public d(BufferedSink real) {
        this.real = real;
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
