package com.ss.union.sdk.article.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.sdk.common.app.AbsActivity;

/**
 * Screen base: sets the layout getLayoutId() names (none for 0), then calls init(); can switch the
 * window to full screen for a page's video.
 */
public abstract class BaseActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        // 0 leaves the content view to the subclass.
        if (layoutId != 0) {
            setContentView(layoutId);
        }
        // init runs after setContentView, so findViewById works inside it.
        init();
    }

    public void init() {
    }

    public int getLayoutId() {
        return 0;
    }

    public void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky: a swipe shows the system bars briefly, then they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SYSTEM_UI_FLAG_VISIBLE clears every flag enterFullscreen set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
