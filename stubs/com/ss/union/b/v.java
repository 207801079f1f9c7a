/*
 * Replacement for the repackaged HTTP library bundled in the SDK: MediaType under its obfuscated
 * name, a thin adapter onto okhttp3 3.14.9. Equality is that of the whole media type string.
 */
package com.ss.union.b;

public final class v {
    final okhttp3.MediaType real;

    private v(okhttp3.MediaType real) {
        this.real = real;
    }

    static v wrap(okhttp3.MediaType real) {
        return real == null ? null : new v(real);
    }

    /** parse; null when the string is not a media type */
    public static v a(String string) {
        return wrap(okhttp3.MediaType.parse(string));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof v && ((v) other).real.equals(real);
    }

    @Override
    public int hashCode() {
        return real.hashCode();
    }

    @Override
    public String toString() {
        return real.toString();
    }
}
