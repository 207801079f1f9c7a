/*
 * Replacement for the zoomable image view repackaged in the SDK: fits the image into the view (or
 * to its width), double tap toggles 1x/2x zoom, pinch zooms, drag pans a zoomed image, single tap
 * calls the click listener.
 */
package com.ss.union.sdk.common.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
    /** Called after a double tap has zoomed the image in or out. */
    public interface OnImageViewTouchDoubleTapListener {
        void onDoubleTap();
    }

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private boolean fitToWidth;
    private View.OnClickListener myOnClickListener;
    private OnImageViewTouchDoubleTapListener doubleTapListener;
    private ValueAnimator zoomAnimator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (myOnClickListener != null) {
                    myOnClickListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() > 1f ? 1f : DOUBLE_TAP_SCALE;
                zoomTo(target, e.getX(), e.getY(), 200f);
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() <= 1f) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(1f, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                float factor = target / getScale();
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
        updateBaseMatrix();
    }

    public void setMyOnClickListener(View.OnClickListener listener) {
        myOnClickListener = listener;
    }

    public void setDoubleTapListener(OnImageViewTouchDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /** Clears the view: drops the drawable and resets the zoom. */
    public void clear() {
        stopAnimation();
        suppMatrix.reset();
        setImageDrawable(null);
    }

    /** Zooms to scale about the view centre, animated over durationMs (immediate when 0). */
    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set a drawable before this class's fields exist.
        if (suppMatrix != null) {
            suppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** A zoomed image that is not at its edge scrolls itself rather than the pager. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = displayRect();
        if (rect == null || getScale() <= 1f) {
            return false;
        }
        return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, final float focusX, final float focusY, float durationMs) {
        stopAnimation();
        final float target = Math.max(1f, Math.min(MAX_SCALE, scale));
        if (durationMs <= 0f || getDrawable() == null) {
            setScaleAbout(target, focusX, focusY);
            return;
        }
        zoomAnimator = ValueAnimator.ofFloat(getScale(), target);
        zoomAnimator.setDuration((long) durationMs);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setScaleAbout((Float) animation.getAnimatedValue(), focusX, focusY);
            }
        });
        zoomAnimator.start();
    }

    private void setScaleAbout(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private void stopAnimation() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            float scale = fitToWidth ? viewWidth / width : Math.min(viewWidth / width, viewHeight / height);
            baseMatrix.postScale(scale, scale);
            float top = fitToWidth && height * scale > viewHeight ? 0f : (viewHeight - height * scale) / 2f;
            baseMatrix.postTranslate((viewWidth - width * scale) / 2f, top);
        }
        applyMatrix();
    }

    /** Keeps the image over the view (centred when smaller) and shows base x zoom. */
    private void applyMatrix() {
        RectF rect = displayRect();
        if (rect != null) {
            float dx = 0f;
            float dy = 0f;
            int width = getWidth();
            int height = getHeight();
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    private RectF displayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }
}
