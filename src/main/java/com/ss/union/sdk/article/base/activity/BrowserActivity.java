/*
 * init() reads the intent extras, wires up the back view and the swipe detector, and installs a
 * BrowserFragment under the tag "browser_fragment". The web view used for BACK is filled in only
 * when the fragment calls onWebViewConfigured, so until then BACK closes the screen. Every touch
 * passes through the gesture detector before any view sees it, and finish() adds the slide
 * transition when use_anim was set.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.image.BrowserFragment;
import com.ss.union.sdk.article.base.image.SwipeControl;

/**
 * In-app browser screen: shows the intent's data url in a BrowserFragment. Extras: "title" (else
 * the page title is shown), "referer", "use_anim" (slide out on close), "use_swipe" (a swipe to
 * the right closes the screen; pages may switch it through SwipeControl). BACK goes back in the
 * page history first.
 */
public class BrowserActivity extends BaseActivity implements SwipeControl {

    /**
     * Minimum rightward travel, in pixels, between the down and up events of a fling.
     */
    private static final int MIN_SWIPE_DISTANCE = 200;

    private boolean useAnim;
    private boolean swipeEnabled;
    private TextView titleView;
    private WebView webView;
    private GestureDetector swipeDetector;

    @Override
    public int getLayoutId() {
        return ResourcesId.inst().getId("layout", "browser_activity");
    }

    @Override
    public void init() {
        super.init();
        Intent intent = getIntent();
        Uri data = intent.getData();
        String title = intent.getStringExtra("title");
        useAnim = intent.getBooleanExtra("use_anim", false);
        swipeEnabled = intent.getBooleanExtra("use_swipe", false);

        // May be null when the layout has no title view; onTitleChanged checks for that.
        titleView = (TextView) findViewById(ResourcesId.inst().getId("id", "title"));
        View back = findViewById(ResourcesId.inst().getId("id", "back"));
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (!StringUtils.isEmpty(title)) {
            // setTitle goes through onTitleChanged below, which writes the text into titleView.
            setTitle(title);
        }

        swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (swipeEnabled && e1 != null && e2 != null) {
                    float dx = e2.getX() - e1.getX();
                    float dy = e2.getY() - e1.getY();
                    // The fling must be mostly horizontal. With dx 300 and dy 100, 300 > 200 and
                    // 300 > 200, so the screen closes. With dy 160 the second test fails (300 <
                    // 320). Leftward flings never count.
                    if (dx > MIN_SWIPE_DISTANCE && Math.abs(dx) > 2 * Math.abs(dy)) {
                        finish();
                        return true;
                    }
                }
                return false;
            }
        });

        Bundle args = new Bundle();
        // A missing data url becomes an empty string rather than null.
        args.putString("bundle_url", data != null ? data.toString() : "");
        args.putString("referer", intent.getStringExtra("referer"));
        // Tells the fragment to show the page's own title only when no "title" extra was given.
        args.putBoolean("bundle_user_webview_title", StringUtils.isEmpty(title));
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        // commitAllowingStateLoss keeps the transaction from throwing if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(ResourcesId.inst().getId("id", "browser_fragment"), fragment, "browser_fragment")
                .commitAllowingStateLoss();
    }

    /**
     * Called by the BrowserFragment once its web view is set up.
     */
    public void onWebViewConfigured() {
        BrowserFragment fragment = (BrowserFragment) getSupportFragmentManager().findFragmentByTag("browser_fragment");
        webView = fragment != null ? fragment.webView : null;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before the child views; only a recognised closing fling is
        // consumed, and everything else reaches the web view as usual.
        if (swipeDetector != null && swipeDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to follow finish() directly so that the transition applies
        // to this close.
        if (useAnim) {
            overridePendingTransition(ResourcesId.inst().getId("anim", "slide_in_left"),
                    ResourcesId.inst().getId("anim", "slide_out_right"));
        }
    }

    @Override
    public void enableSwipe() {
        swipeEnabled = true;
    }

    @Override
    public void disableSwipe() {
        swipeEnabled = false;
    }
}
