package com.ss.union.gamecommon.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files from storage.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * maxSide &lt;= 0 decodes at full size; otherwise the image is subsampled by powers of two
     * until its longer side fits maxSide. Null when the file is missing, not an image, or memory
     * runs out.
     */
    public static Bitmap getBitmapFromSD(String path, int maxSide) {
        if (StringUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSide > 0) {
                // Reads only the size, without loading pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // When the bounds decode fails both sizes are -1, so sampleSize stays 1 and the
                // full decode returns null.
                int side = Math.max(options.outWidth, options.outHeight);
                int sampleSize = 1;
                // A 4000 px side with maxSide 1000 gives sampleSize 4 and 1000 px; a 3000 px side
                // also gives 4 and 750 px.
                while (side / sampleSize > maxSide) {
                    sampleSize *= 2;
                }
                // New options, so inJustDecodeBounds is false for the real decode.
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
            }
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.w("BitmapUtils", "decode oom: " + path);
            return null;
        } catch (Exception e) {
            Logger.w("BitmapUtils", "decode exception: " + e);
            return null;
        }
    }
}
