package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the full-screen (video) view a WebChromeClient hands out; BACK while it is shown asks the
 * listener to leave full screen, and touches do not fall through to the page beneath.
 */
public class FullscreenVideoFrame extends FrameLayout {

    public interface Listener {
        void onExitFullscreen();
    }

    private Listener listener;

    public FullscreenVideoFrame(Context context) {
        super(context);
    }

    public FullscreenVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up of BACK are consumed while visible, so the activity never sees
        // the press. The listener fires once, on up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getVisibility() == VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                listener.onExitFullscreen();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always claims the touch so it never reaches views beneath.
        super.onTouchEvent(event);
        return true;
    }
}
