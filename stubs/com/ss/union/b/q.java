/*
 * Replacement for the repackaged HTTP library bundled in the SDK: FormBody and FormBody.Builder
 * under their obfuscated names, a thin adapter onto okhttp3 3.14.9.
 */
package com.ss.union.b;

public class q extends aa.Wrapped {
    private final okhttp3.FormBody form;

    q(okhttp3.FormBody form) {
        super(form);
        this.form = form;
    }

    /** size */
    public int c() {
        return form.size();
    }

    /** name(i), decoded */
    public String b(int index) {
        return form.name(index);
    }

    /** value(i), decoded */
    public String d(int index) {
        return form.value(index);
    }

    /** FormBody.Builder */
    public static class a {
        private final okhttp3.FormBody.Builder real = new okhttp3.FormBody.Builder();

        /** add */
        public a a(String name, String value) {
            real.add(name, value);
            return this;
        }

        /** build */
        public q a() {
            return new q(real.build());
        }
    }
}
