/*
 * Replacement for the repackaged HTTP library bundled in the SDK: Call under its obfuscated
 * name, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

import java.io.IOException;

public class e {
    final okhttp3.Call real;

    e(okhttp3.Call real) {
        this.real = real;
    }

    /** execute */
    public ab a() throws IOException {
        return new ab(real.execute());
    }

    /**
     * enqueue: the callback runs on the client's dispatcher thread. An IOException thrown from
     * the response callback goes back to the client, which only logs it. The response is closed
     * after the callback.
     */
    public void a(final f callback) {
        real.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException exception) {
                callback.a(e.this, exception);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                try {
                    callback.a(e.this, new ab(response));
                } finally {
                    response.close();
                }
            }
        });
    }
}
