/*
 * Loads large images on TaskLoader worker threads and hands the decoded bitmaps to a LoadCallback.
 * load keys each url by its MD5 hex. The worker's loadImage reuses a saved file or downloads one
 * through AppUtil, reporting progress to the publisher, and loadLocalBitmap then decodes it in a
 * compact form. Results pass through onLoaded only while enabled; pause and resume hold and
 * release the queue, and cancel stops both the queue and later callbacks.
 */
package com.ss.union.sdk.article.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.union.gamecommon.loader.TaskLoader;
import com.ss.union.gamecommon.util.BitmapUtils;
import com.ss.union.gamecommon.util.DigestUtils;
import com.ss.union.gamecommon.util.IDownloadPublisher;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.TaskInfo;
import com.ss.union.sdk.article.base.ImageCache;
import com.ss.union.sdk.article.base.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LargeImageLoader {
   /**
    * Set false only by cancel; it is checked both before queuing and before a result is delivered.
    */
   boolean enabled;
   TaskLoader<String, String, String, Void, Object> loader;
   TaskLoader.Worker<String, String, String, Void, Object> loaderCallback;
   final Context context;
   final TaskInfo taskInfo;
   final ImageCache cache;
   final IDownloadPublisher<String> publisher;
   final LargeImageLoader.LoadCallback callback;

   /**
    * Defaults to a queue size of 16 and 2 worker threads for the TaskLoader.
    */
   public LargeImageLoader(Context context, TaskInfo taskInfo, ImageCache cache, IDownloadPublisher<String> publisher, LargeImageLoader.LoadCallback callback) {
      this(context, taskInfo, cache, publisher, callback, 16, 2);
   }

   public LargeImageLoader(Context context, TaskInfo taskInfo, ImageCache cache, IDownloadPublisher<String> publisher, LargeImageLoader.LoadCallback callback, int queueSize, int threadCount) {
      // Keeps the application context instead of the caller's context.
      this.context = context.getApplicationContext();
      this.taskInfo = taskInfo;
      this.cache = cache;
      this.callback = callback;
      this.publisher = publisher;
      this.loaderCallback = new TaskLoader.Worker<String, String, String, Void, Object>() {
         public Object doLoad(String key, String url, String name) {
            return LargeImageLoader.this.loadImage(key, url, name);
         }

         // Only Bitmap results are forwarded, so a failed load (null) produces no callback and the
         // page keeps its progress view.
         public void onLoadDone(String key, String url, String name, Void extraParams, Object result) {
            if(result instanceof Bitmap) {
               LargeImageLoader.this.onLoaded(url, (Bitmap)result);
            }

         }
      };
      this.loader = new TaskLoader<>(queueSize, threadCount, this.loaderCallback);
      this.enabled = true;
   }

   /**
    * Re-encodes the file as JPEG at quality 80 and decodes it again as RGB_565, which uses 2 bytes
    * per pixel instead of 4, so a 1000x1000 image takes about 2 MB instead of 4 MB. Any error,
    * including running out of memory, is logged and gives null.
    */
   Bitmap loadLocalBitmap(String local) {
      Bitmap bitmap = null;

      try {
         Bitmap source = BitmapUtils.getBitmapFromSD(local, -1);
         if(source != null) {
            ByteArrayOutputStream oos = new ByteArrayOutputStream();
            source.compress(Bitmap.CompressFormat.JPEG, 80, oos);
            // The full-size source is freed before the second decode, so the two are not held in
            // memory at once.
            source.recycle();
            byte[] bytes = oos.toByteArray();
            oos.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
         }
      } catch (Exception e) {
         Logger.w("LargeImageLoader", "loadLocal exception " + e);
      } catch (Throwable e) {
         Logger.d("LargeImageLoader", "loadLocal oom:" + e);
      }

      return bitmap;
   }

   /**
    * Returns a Bitmap or null; download and decode failures are logged, not thrown.
    */
   Object loadImage(String key, String url, String name) {
      try {
         String filePath = this.cache.getSavePath(key);
         String fname = this.cache.getCachePath(key);
         File f = new File(filePath);
         File tmpf = new File(filePath);
         boolean success = false;
         if(f.isFile() || tmpf.isFile()) {
            success = true;
         }

         // Downloads into the save and cache directories for this key, reporting progress through
         // the publisher.
         if(!success) {
            String saveDir = this.cache.getSaveDir(key);
            String saveName = this.cache.getSaveName(key);
            String cacheDir = this.cache.getCacheDir(key);
            success = AppUtil.downloadImages(this.context, -1, url, name, saveDir, cacheDir, saveName, this.publisher, this.taskInfo);
         }

         if(success) {
            // falls back to the cache path when the saved file is missing
            if(!new File(filePath).isFile()) {
               new File(fname);
            } else {
               fname = filePath;
            }

            return this.loadLocalBitmap(fname);
         }
      } catch (Throwable e) {
         Logger.d("LargeImageLoader", "loadImage exception " + e);
      }

      return null;
   }

   public void resume() {
      this.enabled = true;
      this.loader.resume();
   }

   /**
    * Called when a worker task finishes; results that arrive after cancel are dropped.
    */
   void onLoaded(String url, Bitmap bitmap) {
      if(this.enabled) {
         this.callback.onLoaded(url, bitmap);
      }

   }

   /**
    * Ignored after cancel; when no key can be derived from the url, the load is reported at once
    * as failed.
    */
   public void load(String url, String name) {
      if(!this.enabled) {
         return;
      }

      String key = DigestUtils.md5Hex(url);
      if(key == null) {
         this.callback.onLoaded(url, null);
      } else {
         this.loader.loadData(key, url, name, null);
      }
   }

   public void pause() {
      this.loader.pause();
   }

   /**
    * Also marks the shared TaskInfo as canceled; resume sets enabled back to true.
    */
   public void cancel() {
      this.enabled = false;
      this.loader.stop();
      if(this.taskInfo != null) {
         this.taskInfo.setCanceled();
      }

   }

   public interface LoadCallback {
      void onLoaded(String url, Bitmap bitmap);
   }
}
