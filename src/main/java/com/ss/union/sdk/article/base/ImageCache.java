/*
 * Maps an image key to file locations and publishes a finished image to the gallery. Each path
 * method joins a directory with getSaveName(key), so overriding getSaveName or a directory method
 * changes every path built from it. saveImage finds its source file by the MD5 hex of the url, the
 * same key that ImageItem stores as cacheKey.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ss.union.gamecommon.util.DigestUtils;
import com.ss.union.gamecommon.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where downloaded full-size images live: finished files in the app's "images" directory under
 * the key as name, partial downloads in the cache's "images_tmp" directory.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private final Context context;

    public ImageCache(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getSaveName(String key) {
        return key;
    }

    public String getSaveDir(String key) {
        // External files storage can be unavailable, and then getExternalFilesDir returns null, so
        // the internal files directory is used instead.
        File dir = context.getExternalFilesDir("images");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "images");
        }
        return dir.getAbsolutePath();
    }

    public String getSavePath(String key) {
        return new File(getSaveDir(key), getSaveName(key)).getAbsolutePath();
    }

    public String getCacheDir(String key) {
        return new File(context.getCacheDir(), "images_tmp").getAbsolutePath();
    }

    public String getCachePath(String key) {
        return new File(getCacheDir(key), getSaveName(key)).getAbsolutePath();
    }

    /**
     * Copies the downloaded image of url to the public Pictures directory as name.jpg and has the
     * media scanner index it.
     */
    public void saveImage(Context context, String name, String url) {
        // Only a file already present in the save directory is copied; a missing download is
        // logged and the method returns.
        File source = new File(getSavePath(DigestUtils.md5Hex(url)));
        if (!source.isFile()) {
            Logger.w(TAG, "image not downloaded yet: " + url);
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File target = new File(dir, name + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            // Pictures may not exist yet on a fresh device; if mkdirs fails, opening the
            // FileOutputStream throws an IOException, which is caught below.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, so the file is copied in 8 KB chunks until
            // then.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The broadcast is sent only after the whole copy has finished without an IOException.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
        } catch (IOException e) {
            Logger.w(TAG, "save image exception: " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
