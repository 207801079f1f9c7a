/*
 * Replacement for the Android support library's android.support.v4.view.ViewPager (only the
 * members this project calls): keeps the current page and its neighbours instantiated, lays each
 * page out at full size side by side so only the current one is in view, and turns a horizontal
 * drag into a move to the next or previous page. No scrolling animation.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }

    private static final class ItemInfo {
        Object object;
        int position;
    }

    private final List<ItemInfo> mItems = new ArrayList<>();
    private final int mTouchSlop;
    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurItem;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setPager(null);
            for (ItemInfo item : mItems) {
                mAdapter.destroyItem(this, item.position, item.object);
            }
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (mAdapter != null) {
            mAdapter.setPager(this);
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        if (changed && mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo item = mItems.get(i);
            int newPos = mAdapter.getItemPosition(item.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, item.position, item.object);
            } else if (newPos != PagerAdapter.POSITION_UNCHANGED) {
                item.position = newPos;
            }
        }
        int count = mAdapter.getCount();
        // The current item is clamped without calling the listener, so a count of 0 gives 0 and
        // populate keeps no pages; the library moves it through setCurrentItem and reports
        // onPageSelected if it changes.
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        populate();
    }

    /** Destroys pages outside current +-1 and instantiates the missing ones there. */
    private void populate() {
        int count = mAdapter.getCount();
        int first = Math.max(0, mCurItem - 1);
        int last = Math.min(count - 1, mCurItem + 1);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo item = mItems.get(i);
            if (item.position < first || item.position > last) {
                mItems.remove(i);
                mAdapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (findItem(position) == null) {
                ItemInfo item = new ItemInfo();
                item.position = position;
                item.object = mAdapter.instantiateItem(this, position);
                mItems.add(item);
            }
        }
        requestLayout();
        invalidate();
    }

    private ItemInfo findItem(int position) {
        for (ItemInfo item : mItems) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private ItemInfo itemForChild(View child) {
        for (ItemInfo item : mItems) {
            if (mAdapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = itemForChild(child);
            // Pages sit relative to the current one with no scrolling, and a child matching no
            // item lands over the current page; the library places page n at n widths, scrolls to
            // the current one and skips unmatched children.
            int offset = item == null ? 0 : (item.position - mCurItem) * width;
            int left = getPaddingLeft() + offset;
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // A scrollable view anywhere in the current page keeps the drag, not only one
                // under the finger as in the library, which also needs the horizontal distance to
                // exceed twice the vertical.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                        && !canScrollPage(currentPage(), dx > 0 ? -1 : 1)) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                return mAdapter != null && mAdapter.getCount() > 0;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mDragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Any drag past the touch slop moves exactly one page, to the next when the
                    // finger went left; the library weighs fling speed and distance and snaps back
                    // from a short slow drag.
                    setCurrentItem(ev.getX() < mDownX ? mCurItem + 1 : mCurItem - 1, true);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    private View currentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            ItemInfo item = itemForChild(getChildAt(i));
            if (item != null && item.position == mCurItem) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the page, or a view in it, can still scroll in that direction itself. */
    private static boolean canScrollPage(View view, int direction) {
        if (view == null) {
            return false;
        }
        if (view.canScrollHorizontally(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollPage(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
