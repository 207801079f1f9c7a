/*
 * Draggable floating icon added as a window through the activity's WindowManager. init runs in a
 * fixed order: build layout params from the saved position, add the view, install the touch
 * handler, then start the hide timer. A touch pulls the icon fully back on screen. Moving drags
 * the window. Release snaps it to the nearer side edge, saves the position and restarts the timer.
 * A release within 150 ms of the press opens a browser page. About 1 s after each timer start, the
 * icon slides half its width off its edge.
 */
package com.ss.union.game.sdk.floating2view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

public class FloatView implements View.OnClickListener {

    EventLogger logger = new EventLogger("SDK_GAME");

    private Activity activity;
    //icon窗口布局
    private View rootView;
    //拖拽悬浮球的布局参数
    private WindowManager.LayoutParams layoutParams;

    private SharedPreferences prefs;

    /**
     * These 0/1 values are also what is persisted under "mHintLocation".
     */
    private int LOCATION_LEFT = 0;
    private int LOCATION_RIGHT = 1;

    private int currentSide = LOCATION_LEFT;

    //悬浮球移动到屏幕边缘
    private CountDownTimer hideTimer;
    private boolean dragging;//是否正在拖动

    //icon窗口管理
    private ImageView iconView;
    private int iconSize = 50;
    private float downRawX;//初始触摸点
    private float downRawY;
    private float currentRawX;//当前触摸点
    private float currentRawY;
    /**
     * Press time, compared against on release by isClick.
     */
    private long touchDownTime;

    /**
     * Touch point inside the icon view, so the window can follow the finger without jumping.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    /**
     * Static, so every instance shares it. Each new FloatView overwrites it in initLayoutParams,
     * as it does statusBarHeight below.
     */
    private static WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private static int statusBarHeight;
    private int halfIconWidth;

    FloatView(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Stores the y position both as pixels and as a fraction of screen height. Example: y=600 with
     * screenHeight=1800 stores 0.333, and loadPosition prefers that fraction. Any exception is
     * swallowed, so a failed save is silent.
     */
    private void savePosition(int x, int y, int currentSide) {
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("float_point", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("float_point_x", x);
            editor.putInt("float_point_y", y);
            editor.putFloat("float_point_percent", (float) y / screenHeight);
            editor.putInt("mHintLocation", currentSide);
            editor.apply();
        } catch (Exception e) {
        }
    }

    // 拖动开始时的回调，当前不做任何处理
    private void onDragStart() {
    }

    private void onTouchDown(MotionEvent event) {
        touchOffsetX = event.getX();
        touchOffsetY = event.getY();
        downRawX = event.getRawX();
        // Raw y is taken relative to the area below the status bar, matching how layoutParams.y is
        // computed when moving.
        downRawY = event.getRawY() - statusBarHeight;
        currentRawX = event.getRawX();
        currentRawY = event.getRawY() - statusBarHeight;

        // Stops a pending collapse so the icon is not pushed off screen while it is being touched.
        hideTimer.cancel();
        //伸出来
        if (currentSide == LOCATION_LEFT) {
            // A zero-distance translate with fillAfter replaces any half-hidden offset the timer
            // applied, showing the whole icon again. Both branches do the same.
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, 0);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            translate.setDuration(300);
            translate.setInterpolator(linearInterpolator);
            translate.setFillAfter(true);
            iconView.startAnimation(translate);
        } else {
            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, 0);
            translate.setDuration(300);
            translate.setInterpolator(new LinearInterpolator());
            translate.setFillAfter(true);
            iconView.startAnimation(translate);
        }
    }

    private void onTouchMove(MotionEvent event) {
        currentRawX = event.getRawX();
        currentRawY = event.getRawY() - statusBarHeight;
        // onDragStart fires only when both axes differ from the press point.
        if (currentRawX != downRawX && currentRawY != downRawY) {
            onDragStart();
        }
        // Window origin equals the finger position minus the offset inside the icon. Example:
        // touch at (20,30) in the view, raw (500,830), status bar 80 gives currentRawY=750, so the
        // window moves to x=480, y=720.
        layoutParams.x = (int) (currentRawX - touchOffsetX);
        layoutParams.y = (int) (currentRawY - touchOffsetY);
        updateLayout();
    }

    private void init() {
        initLayoutParams();
        addIconView();
        setupTouchListener();
        startHideTimer();
    }

    private void initLayoutParams() {
        // Screen size must be known before loadPosition, which scales the saved y fraction and
        // picks a side from it.
        windowManager = activity.getWindowManager();
        //获取屏幕宽高
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        int flag = activity.getWindow().getAttributes().flags;
        // In a fullscreen activity no status bar takes up the top, so no offset is subtracted from
        // touch y.
        if ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            statusBarHeight = 0;
        } else {
            statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        }

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input with the activity below. No window type is set, so
        // the default application type is used.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With TOP|LEFT gravity, x and y are pixel offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        int[] startLocation = loadPosition();
        layoutParams.x = startLocation[0];
        layoutParams.y = startLocation[1];
        currentSide = startLocation[2];
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    private void addIconView() {
        // Converts the 50 dp default to pixels once. startHideTimer depends on this having run,
        // since it halves the converted size.
        iconSize = ScreenUtils.dpToPx(activity, iconSize);
        // Layout and view ids are looked up by name at runtime through ResourcesId.
        rootView = LayoutInflater.from(activity).inflate(ResourcesId.inst().getId("layout", "game_relative_layout"), null);
        iconView = rootView.findViewById(ResourcesId.inst().getId("id", "icon"));
        windowManager.addView(rootView, layoutParams);
    }

    private void startHideTimer() {
        halfIconWidth = iconSize / 2;
        // The total time of 1000 ms is shorter than the 2000 ms interval, so onTick does nothing
        // useful and onFinish fires about 1 s after each start() call.
        hideTimer = new CountDownTimer(1000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!dragging) {
                    // The left side shifts by -halfIconWidth and the right side by +halfIconWidth.
                    // fillAfter keeps the shift, so half the icon sits past its edge. Example: 150
                    // px icon gives 75 px hidden. Nothing happens if dragging is set.
                    if (currentSide == LOCATION_LEFT) {
                        //缩回去
                        TranslateAnimation translate = new TranslateAnimation(-halfIconWidth, -halfIconWidth, 0, 0);
                        LinearInterpolator linearInterpolator = new LinearInterpolator();
                        translate.setDuration(300);
                        translate.setInterpolator(linearInterpolator);
                        translate.setFillAfter(true);
                        iconView.startAnimation(translate);
                        windowManager.updateViewLayout(rootView, layoutParams);
                    } else {
                        //缩回去
                        TranslateAnimation translate = new TranslateAnimation(halfIconWidth, halfIconWidth, 0, 0);
                        translate.setDuration(300);
                        translate.setInterpolator(new LinearInterpolator());
                        translate.setFillAfter(true);
                        iconView.startAnimation(translate);
                        windowManager.updateViewLayout(rootView, layoutParams);
                    }
                }
            }
        };
        hideTimer.start();
    }

    private void jumpToBrowser() {
        try {
            Context context = activity;
            Intent intent = new Intent(context, BrowserActivity.class);
            // Appending the current time makes the URL different on each click.
            String url = "https://portal.example/game_sdk/fe/homePage?time=" + System.currentTimeMillis();
            intent.setData(Uri.parse(url));
            intent.putExtra("use_anim", true);
            intent.putExtra("use_swipe", false);
            intent.putExtra("title", "今日游戏");
            // NEW_TASK lets the browser activity start as its own task from the activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            logger.reportEvent(activity, "floating_btn", "btn_click");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the click listener set below never
                // fires; clicks are detected on ACTION_UP instead.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        onTouchDown(event);
                        hideTimer.cancel();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Snapping runs on every release, including short taps, so a tap also
                        // saves the position and restarts the hide timer.
                        snapToEdge();
                        if (isClick()) {
                            jumpToBrowser();
                        }
                        break;
                }
                return true;
            }
        };

        iconView.setOnTouchListener(onTouchListener);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The side is picked from the last raw touch x. Example with screenWidth=1080: x=400 is under
     * 540, giving left with x=0; x=700 gives right with x set to 1180.
     */
    private void snapToEdge() {
        if (currentRawX < (screenWidth / 2)) {
            //贴到左边，并隐藏一半
            layoutParams.x = 0;
            currentSide = LOCATION_LEFT;
        } else {
            //贴到右边，并隐藏一半
            layoutParams.x = screenWidth + 100;
            currentSide = LOCATION_RIGHT;
        }

        // Restarting the timer schedules the half-hide about 1 s after release.
        hideTimer.start();
        updateLayout();
        savePosition(layoutParams.x, layoutParams.y, currentSide);
    }

    /**
     * @return points: 存储坐标x,y，auto_side = 1表示自动停靠右边0表示停靠左边
     */
    private int[] loadPosition() {
        // If any exception is thrown, the array stays {0, 0, 0}: top-left corner on the left side.
        int[] points = new int[3];
        try {
            if (prefs == null) {
                prefs = activity.getSharedPreferences("float_point", Context.MODE_PRIVATE);
            }
            int locationX = prefs.getInt("float_point_x", -1);
            int locationY = prefs.getInt("float_point_y", -1);
            float locationPrecent = prefs.getFloat("float_point_percent", -1);
            int auto_side = prefs.getInt("mHintLocation", -1);

            // With no saved y, the icon starts one third down plus the status bar. Example: 1800/3
            // + 80 = 680. A saved fraction overrides the saved pixel y.
            if (locationY == -1) {
                locationY = screenHeight / 3 + statusBarHeight;
            } else {
                if (locationPrecent != -1) {
                    locationY = (int) (screenHeight * locationPrecent);
                }
            }

            // With no saved side, it is inferred from x; a missing x of -1 falls under half the
            // width, which gives left.
            if (auto_side == -1) {
                if (locationX < screenWidth / 2) {//靠左
                    auto_side = LOCATION_LEFT;
                } else {//靠右
                    auto_side = LOCATION_RIGHT;
                }
            }

            // Saved x is discarded and replaced by the edge of the chosen side; for right this is
            // screenWidth, not the +100 used when snapping.
            if (auto_side == LOCATION_LEFT) {
                locationX = 0;
            } else {
                locationX = screenWidth;
            }
            points[0] = locationX;
            points[1] = locationY;
            points[2] = auto_side;
        } catch (Exception e) {
        }
        return points;
    }


    /**
     * Only the press duration counts; a drag released under 150 ms also counts as a click.
     */
    private boolean isClick() {
        return (System.currentTimeMillis() - touchDownTime) < 150;
    }



    private void updateLayout() {
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The timer is cancelled first so a later onFinish cannot animate a detached view.
     * removeViewImmediate takes the window off at once, and any exception, for example from an
     * already removed view, is swallowed.
     */
    public void remove() {
        try {
            hideTimer.cancel();
            onDragStart();
            windowManager.removeViewImmediate(rootView);
        } catch (Exception e) {
        }
    }

}
