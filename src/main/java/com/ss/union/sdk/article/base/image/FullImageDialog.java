/*
 * Shows a list of images full screen in a dialog, one per swipeable page, with a page counter and
 * a button that saves the current image. A PageAdapter builds and recycles page views, and tags
 * each one with a PageHolder. bindHolder shows a cached bitmap or asks the LargeImageLoader.
 * Loaded bitmaps come back through onLoaded, and download progress arrives through
 * publishProgress, is posted to the handler and is applied in handleMsg. Callers call setImages,
 * and usually setLoader, before showing the dialog; the show listener then runs refreshPages, and
 * onStop empties the pages and clears their images.
 */
package com.ss.union.sdk.article.base.image;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.gamecommon.loader.MemoryCache;
import com.ss.union.gamecommon.util.DigestUtils;
import com.ss.union.gamecommon.util.IDownloadPublisher;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.gamecommon.util.WeakHandler;
import com.ss.union.sdk.article.base.ImageCache;
import com.ss.union.sdk.article.base.data.ImageItem;
import com.ss.union.sdk.common.imagezoom.ImageViewTouch;
import com.ss.union.sdk.common.ui.view.ImageViewTouchViewPager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FullImageDialog extends Dialog implements IDownloadPublisher, WeakHandler.IHandler, LargeImageLoader.LoadCallback {
   /**
    * Carries download progress from publishProgress onto this handler's thread, where handleMsg
    * updates the views; the handler refers to the dialog weakly.
    */
   final WeakHandler handler = new WeakHandler(this);
   final Context context;
   ImageViewTouchViewPager pager;
   View downloadButton;
   TextView pageNumberView;
   PageAdapter adapter;
   /**
    * Images to show, copied in setImages. The adapter gets its own copy in refreshPages, while
    * createPage indexes this list directly.
    */
   final List<ImageItem> images = new ArrayList<>();
   /**
    * Page to open on the next refreshPages; -1 keeps the pager's current page, and refreshPages
    * sets it back to -1 after use.
    */
   int initialPosition = -1;
   /**
    * Last selected page, kept so onPageChanged can find the page being left.
    */
   int currentPosition = -1;
   final boolean fitToWidth;
   final ImageCache cache;
   private boolean pageNumberEnabled = true;
   final View.OnClickListener dismissListener = new View.OnClickListener() {
      public void onClick(View v) {
         FullImageDialog.this.dismiss();
      }
   };
   /**
    * Optional; when it is null, pages without a cached bitmap go straight to the retry view.
    */
   LargeImageLoader loader;
   /**
    * Looked up by image url in bindHolder before the loader is asked.
    */
   MemoryCache<String, Bitmap> bitmapCache;

   /**
    * LoadCallback entry point: hands the bitmap to the attached page whose image url matches, and
    * drops it once the dialog is no longer showing.
    */
   public void onLoaded(String url, Bitmap bitmap) {
      if(this.isShowing() && this.adapter != null) {
         this.adapter.showBitmapForUrl(url, bitmap);
      }

   }

   /**
    * Uses a full-screen theme without a title bar; fitToWidth is passed on to each page's
    * ImageViewTouch.
    */
   public FullImageDialog(Context context, ImageCache cache, boolean fitToWidth) {
      super(context, android.R.style.Theme_NoTitleBar);
      this.context = context;
      this.cache = cache;
      this.fitToWidth = fitToWidth;
      this.bitmapCache = new MemoryCache<>();
   }

   public void onDismissed() {
   }

   /**
    * Updates the counter, then resets the zoom of the page being left so that swiping back shows
    * it at scale 1.0. That page is found among the pager's attached children by comparing
    * ImageItem references. Nothing is reset on the first selection, while currentPosition is still
    * -1.
    */
   void onPageChanged(int page) {
      if(this.pager != null) {
         this.updatePageNumber(page);
         int prevPage = this.currentPosition;
         this.currentPosition = page;
         if(prevPage >= 0 && prevPage < this.adapter.getCount()) {
            ImageItem prevImage = this.adapter.getItem(prevPage);
            ImageItem curImage = this.adapter.getItem(page);
            if(prevImage != null && curImage != null) {
               PageHolder curHolder = null;
               PageHolder prevHolder = null;
               int count = this.pager.getChildCount();

               for(int i = 0; i < count; ++i) {
                  View child = this.pager.getChildAt(i);
                  Object tag = child.getTag();
                  PageHolder holder = null;
                  if(tag instanceof PageHolder) {
                     holder = (PageHolder)tag;
                  }

                  if(holder != null) {
                     if(holder.image == prevImage) {
                        prevHolder = holder;
                     }

                     if(holder.image == curImage) {
                        curHolder = holder;
                     }
                  }
               }

               // Pages that are still loading have no drawable and are skipped.
               if(prevHolder != null && prevHolder.imageView.getDrawable() != null) {
                  prevHolder.imageView.zoomTo(1.0F, 300.0F);
               }

            }
         }
      }
   }

   /**
    * Progress may be reported from a download thread, so it is posted as message 257 with the
    * percent in arg1 and the url in obj instead of being applied here.
    */
   public void updateProgress(int p, String url) {
      Message m = this.handler.obtainMessage(257);
      m.arg1 = p;
      m.obj = url;
      this.handler.sendMessage(m);
   }

   /**
    * Used by a page's retry view to bind the page again.
    */
   void loadPageView(PageHolder holder) {
      if(this.adapter != null) {
         this.adapter.bindHolder(holder);
      }

   }

   public void setLoader(LargeImageLoader l) {
      this.loader = l;
   }

   public void onAction(String act) {
   }

   /**
    * Copies the list, so later changes to the caller's list don't reach the dialog; a null list
    * leaves it empty. Takes effect at the next refreshPages, which runs when the dialog is shown.
    */
   public void setImages(List<ImageItem> images, int initPos) {
      this.images.clear();
      if(images != null) {
         this.images.addAll(images);
      }

      this.initialPosition = initPos;
   }

   /**
    * Emptying the adapter first makes getItemPosition return POSITION_NONE for every page, so the
    * pager drops all old page views before the new list is set and the pages are created again.
    * Example: initialPosition 2 with 5 images opens on the third page and shows "3/5"; with no
    * images the download button is hidden.
    */
   void refreshPages() {
      if(this.pager != null) {
         this.adapter.setItems(null);
         this.adapter.notifyDataSetChanged();
         this.adapter.setItems(this.images);
         this.adapter.notifyDataSetChanged();
         int count = this.adapter.getCount();
         if(this.initialPosition >= 0 && this.initialPosition < count) {
            this.pager.setCurrentItem(this.initialPosition, false);
         }

         int page = this.pager.getCurrentItem();
         this.updatePageNumber(page);
         this.initialPosition = -1;
         if(count > 0) {
            this.downloadButton.setVisibility(View.VISIBLE);
         } else {
            this.downloadButton.setVisibility(View.GONE);
         }

      }
   }

   /**
    * Shows page+1 over the count, so page 0 of 4 gives "1/4"; an out-of-range page or an empty
    * adapter clears the text.
    */
   void updatePageNumber(int page) {
      if(this.adapter != null && this.pageNumberView != null && this.pageNumberEnabled) {
         int count = this.adapter.getCount();
         String text = "";
         int num = page + 1;
         if(num > 0 && num <= count && count > 0) {
            text = num + "/" + count;
         }

         this.pageNumberView.setText(text);
      }

   }

   /**
    * The file name is the MD5 hex of the url, the same key LargeImageLoader derives in load; items
    * without a url are ignored.
    */
   void downloadCurrentImage() {
      if(this.pager != null) {
         int pos = this.pager.getCurrentItem();
         ImageItem item = this.adapter.getItem(pos);
         if(item != null) {
            String url = item.url;
            if(!StringUtils.isEmpty(url)) {
               String fileName = DigestUtils.md5Hex(url);
               this.cache.saveImage(this.context, fileName, url);
            }
         }
      }

   }

   /**
    * Only message 257 is handled. Progress is clamped to 0..99, so 120 shows "99%". It is applied
    * to each attached page whose holder.url equals the reported url, and messages that arrive
    * after the dialog is hidden are dropped.
    */
   public void handleMsg(Message m) {
      if(m.what == 257 && this.pager != null && this.adapter != null) {
         int progress = m.arg1;
         String url = null;
         if(m.obj instanceof String) {
            url = (String)m.obj;
         }

         if(url != null && this.isShowing()) {
            if(progress < 0) {
               progress = 0;
            }

            if(progress >= 100) {
               progress = 99;
            }

            int childCount = this.pager.getChildCount();

            for(int i = 0; i < childCount; ++i) {
               View child = this.pager.getChildAt(i);
               Object tag = child.getTag();
               PageHolder holder = null;
               if(tag instanceof PageHolder) {
                  holder = (PageHolder)tag;
               }

               if(holder != null && url.equals(holder.url)) {
                  holder.progressBar.setProgress(progress);
                  holder.progressText.setText(progress + "%");
               }
            }

         }
      }
   }

   /**
    * Layout and view ids are looked up by name through ResourcesId. The adapter is attached here
    * but filled only by refreshPages, which the show listener runs.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(ResourcesId.inst().getId("layout", "full_image_dlg"));
      this.setCancelable(true);
      this.downloadButton = this.findViewById(ResourcesId.inst().getId("id", "download"));
      this.pageNumberView = (TextView)this.findViewById(ResourcesId.inst().getId("id", "page_number"));
      this.pager = (ImageViewTouchViewPager)this.findViewById(ResourcesId.inst().getId("id", "image_pager"));
      this.adapter = new PageAdapter(this.context);
      this.pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         public void onPageSelected(int position) {
            FullImageDialog.this.onPageChanged(position);
         }
      });
      this.pager.setAdapter(this.adapter);
      this.downloadButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            FullImageDialog.this.downloadCurrentImage();
            FullImageDialog.this.onAction("download");
         }
      });
      this.setOnShowListener(new DialogInterface.OnShowListener() {
         public void onShow(DialogInterface dialog) {
            FullImageDialog.this.refreshPages();
         }
      });
   }

   /**
    * Empties both lists and notifies the adapter so the pager drops its pages. It then clears the
    * image of each page still attached, letting its bitmap go.
    */
   protected void onStop() {
      super.onStop();
      if(this.pager != null) {
         this.images.clear();
         this.adapter.setItems(this.images);
         this.adapter.notifyDataSetChanged();
         int childCount = this.pager.getChildCount();

         for(int i = 0; i < childCount; ++i) {
            View child = this.pager.getChildAt(i);
            Object tag = child.getTag();
            PageHolder holder = null;
            if(tag instanceof PageHolder) {
               holder = (PageHolder)tag;
            }

            if(holder != null && holder.image != null && holder.image.url != null) {
               holder.imageView.clear();
            }
         }

      }
   }

   /**
    * IDownloadPublisher callback; the url object is cast to String, so a non-null value of another
    * type throws ClassCastException.
    */
   @Override
   public void publishProgress(int progress, Object url) {
      this.updateProgress(progress, (String)url);
   }

   /**
    * Page views are reused: destroyItem pushes a removed view onto the front of recycledViews, and
    * instantiateItem takes the first one back before inflating a new view.
    */
   class PageAdapter extends PagerAdapter {
      final LinkedList<View> recycledViews = new LinkedList<>();
      final List<ImageItem> items = new ArrayList<>();
      LayoutInflater inflater;

      public PageAdapter(Context context) {
         this.inflater = LayoutInflater.from(context);
      }

      /**
       * Reuses child when one is given, otherwise inflates a page and tags it with a new
       * PageHolder. holder.url is the save name derived from the item's cacheKey, or null when
       * there is none; handleMsg matches progress against it.
       */
      View createPage(int pos, View child, ViewGroup container) {
         PageHolder holder = null;
         if(child == null) {
            holder = FullImageDialog.this.new PageHolder();
            child = this.inflater.inflate(ResourcesId.inst().getId("layout", "full_image_page"), container, false);
            holder.bindView(child, FullImageDialog.this.fitToWidth);
            child.setTag(holder);
         } else {
            holder = (PageHolder)child.getTag();
         }

         ImageItem item = FullImageDialog.this.images.get(pos);
         holder.bound = false;
         holder.image = item;
         holder.url = null;
         if(item.cacheKey != null) {
            holder.url = FullImageDialog.this.cache.getSaveName(item.cacheKey);
         }

         this.bindHolder(holder);
         return child;
      }

      /**
       * Returns the first attached page whose image url equals url, or null for an empty url or no
       * match.
       */
      PageHolder findHolder(String url) {
         if(FullImageDialog.this.pager != null && !StringUtils.isEmpty(url)) {
            int childCount = FullImageDialog.this.pager.getChildCount();
            PageHolder holder = null;

            for(int i = 0; i < childCount; ++i) {
               View child = FullImageDialog.this.pager.getChildAt(i);
               Object tag = child.getTag();
               if(tag instanceof PageHolder) {
                  holder = (PageHolder)tag;
               }

               if(holder != null && holder.image != null && url.equals(holder.image.url)) {
                  return holder;
               }
            }

            return null;
         } else {
            return null;
         }
      }

      public ImageItem getItem(int pos) {
         return pos >= 0 && pos < this.items.size()?this.items.get(pos):null;
      }

      /**
       * Detaches the holder from its item and clears the image, so a reused view never shows the
       * previous picture.
       */
      void recycleView(View child) {
         if(child != null) {
            Object tag = child.getTag();
            PageHolder holder = null;
            if(tag instanceof PageHolder) {
               holder = (PageHolder)tag;
            }

            if(holder != null) {
               holder.image = null;
               holder.url = null;
               holder.imageView.clear();
            }

         }
      }

      /**
       * Resets the page to its loading state. It then uses a bitmap from bitmapCache if one is
       * there, shows the retry view when there is no loader, or asks the loader, whose result
       * later arrives through onLoaded and showBitmapForUrl. An item with no url shows neither
       * image nor progress bar.
       */
      void bindHolder(PageHolder holder) {
         holder.imageView.setVisibility(View.GONE);
         holder.retryView.setVisibility(View.GONE);
         if(holder.image != null && holder.image.url != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText("");
            Bitmap bitmap = null;
            if(FullImageDialog.this.bitmapCache != null) {
               bitmap = FullImageDialog.this.bitmapCache.get(holder.image.url);
            }

            if(bitmap != null) {
               this.showBitmap(holder, bitmap);
            } else if(FullImageDialog.this.loader == null) {
               this.showBitmap(holder, null);
            } else {
               FullImageDialog.this.loader.load(holder.image.url, holder.image.name);
            }
         } else {
            holder.progressBar.setVisibility(View.GONE);
         }

      }

      /**
       * A null bitmap means the load failed, so the retry view is shown instead of the image.
       */
      void showBitmap(PageHolder holder, Bitmap bitmap) {
         holder.progressBar.setVisibility(View.GONE);
         holder.progressText.setVisibility(View.GONE);
         if(bitmap == null) {
            holder.imageView.setVisibility(View.GONE);
            holder.retryView.setVisibility(View.VISIBLE);
         } else {

            holder.retryView.setVisibility(View.GONE);
            holder.imageView.setImageBitmap(bitmap);
            holder.imageView.setVisibility(View.VISIBLE);
         }

      }

      void showBitmapForUrl(String url, Bitmap bitmap) {
         PageHolder holder = this.findHolder(url);
         if(holder != null) {
            this.showBitmap(holder, bitmap);
         }

      }

      void setItems(List<ImageItem> items) {
         this.items.clear();
         if(items != null) {
            this.items.addAll(items);
         }

      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         // instantiateItem returns the page view itself as the key object.
         return view == object;
      }

      @Override
      public int getCount() {
         return this.items.size();
      }

      @Override
      public int getItemPosition(Object object) {
         // Returning POSITION_NONE while the list is empty lets refreshPages and onStop remove
         // every existing page; otherwise PagerAdapter's default keeps pages in place.
         return this.items.isEmpty()?POSITION_NONE:super.getItemPosition(object);
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         View child = this.createPage(position, this.recycledViews.size() > 0?this.recycledViews.removeFirst():null, container);
         container.addView(child);
         return child;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         if(object != null) {
            View child = (View)object;
            container.removeView(child);
            this.recycledViews.addFirst(child);
            this.recycleView(child);
         }

      }
   }

   class PageHolder {
      ImageViewTouch imageView;
      View retryView;
      ProgressBar progressBar;
      TextView progressText;
      String url;
      ImageItem image;
      boolean bound = false;

      /**
       * Taps on the page or the image dismiss the dialog, a double tap reports "zoom_in" to
       * onAction, and the retry view rebinds the page. The image view is given a software layer.
       */
      public void bindView(View child, boolean fitToWidth) {
         child.setOnClickListener(FullImageDialog.this.dismissListener);
         this.progressBar = (ProgressBar)child.findViewById(ResourcesId.inst().getId("id", "progress"));
         this.progressText = (TextView)child.findViewById(ResourcesId.inst().getId("id", "progress_text"));
         this.retryView = child.findViewById(ResourcesId.inst().getId("id", "retry"));
         this.imageView = (ImageViewTouch)child.findViewById(ResourcesId.inst().getId("id", "full_image"));
         if(fitToWidth) {
            this.imageView.setFitToWidth(true);
         }

         ViewCompat.setLayerType(this.imageView, View.LAYER_TYPE_SOFTWARE, null);
         this.progressBar.setVisibility(View.GONE);
         this.imageView.setMyOnClickListener(FullImageDialog.this.dismissListener);
         this.imageView.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener() {
            @Override
            public void onDoubleTap() {
               FullImageDialog.this.onAction("zoom_in");
            }
         });
         this.retryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               FullImageDialog.this.loadPageView(PageHolder.this);
            }
         });
      }
   }
}
