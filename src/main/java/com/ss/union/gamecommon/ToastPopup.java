/*
 * Shows a toast-like popup built from the "layout_toast" layout, putting a non-empty constructor
 * message into its "text" view. setUp then makes it full width, 80dp tall and non-focusable, with
 * a transparent background and the "mypopwindow_anim_style" animation. release dismisses it and
 * drops the context and view references.
 */
package com.ss.union.gamecommon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.union.gamecommon.util.ResourcesId;

public class ToastPopup extends PopupWindow {

    private Context context;
    private View contentView;

    public ToastPopup(Context context,String message){
        this.context = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Resource ids are looked up at runtime by type and name through ResourcesId.
        contentView = layoutInflater.inflate(ResourcesId.inst().getId("layout", "layout_toast"), null);
        TextView textView = contentView.findViewById(ResourcesId.inst().getId("id", "text"));
        // A null or empty message leaves the layout's own text in place.
        if(textView != null && !TextUtils.isEmpty(message)){
            textView.setText(message);
        }
        // Runs last because it installs the contentView inflated above.
        setUp();
    }

    public static int dpToPx(Context c, float dp) {
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        // At density 2.75, 80dp gives 220.0 + 0.5 = 220.5, which the cast truncates to 220. The
        // 0.5 makes the cast round to the nearest pixel instead of always down.
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    public void setUp(){

        this.setContentView(contentView);//设置菜单的View

        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);//设置宽，FILL_PARENT:全屏，WRAP_CONTENT：自适应，也可以设置固定宽度

        this.setHeight(dpToPx(context,80));//设置高

        this.setFocusable(false);//设置可点击，为false的话，就算你弹出输入法PopupWindow还是占满屏幕，为true的话，输入法弹出的时候，输入法会移动到PopupWindow上层

        int resId = ResourcesId.inst().getId("style", "mypopwindow_anim_style");
        this.setAnimationStyle(resId);//设置动画

        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//设置背景
    }

    public void release(){
        super.dismiss();
        // setUp reads both of these references, so the popup is not reusable after release.
        context = null;
        contentView = null;
    }
}
