/*
 * Replacement for Glide's RequestBuilder (see Glide): one load, its options and its target view.
 */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

public class RequestBuilder {
    private final String url;
    private boolean circleCrop;

    RequestBuilder(String url) {
        this.url = url;
    }

    public RequestBuilder apply(RequestOptions options) {
        circleCrop = options != null && options.isCircleCrop();
        return this;
    }

    public void into(final ImageView view) {
        if (url == null || url.length() == 0) {
            return;
        }
        final String key = url + (circleCrop ? "#circle" : "");
        Glide.WANTED.put(view, key);
        Bitmap cached = Glide.CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        int width = view.getWidth() > 0 ? view.getWidth() : Glide.MAX_SIZE;
        int height = view.getHeight() > 0 ? view.getHeight() : Glide.MAX_SIZE;
        final int target = Math.min(Glide.MAX_SIZE, Math.max(width, height));
        final Handler main = new Handler(Looper.getMainLooper());
        Glide.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Glide.fetch(url, target, circleCrop);
                if (bitmap == null) {
                    return;
                }
                Glide.CACHE.put(key, bitmap);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(Glide.WANTED.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
