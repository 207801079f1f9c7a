/*
 * Shows a dialog that inflates either a privacy layout or a notice layout and fills in its title
 * and content. In the content, text inside 《…》 becomes a clickable link that opens a web-view
 * dialog for the given url. Callers call setRootView, pass its result to setContentView, set a
 * callback, then call show. The agree button dismisses the dialog and then runs the callback. show
 * widens the window to full width after the base class shows it.
 */
package com.baidu.mgame.onesdk.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mgame.onesdk.utils.ViewUtils;
import com.baidu.mgame.onesdklib.R;

public class PopupCustomDialog extends Dialog implements View.OnClickListener{

    /**
     * Set by setRootView; null until then.
     */
    public View rootView;
    public DialogCallBack dialogCallBack;

    public static final String SHOW_DISAGREE_BTN = "1";
    /**
     * Type codes for setRootView. PRIVACY picks the privacy layout; any other value, NOTICEPOPUP
     * included, gets the notice layout.
     */
    public static final int PRIVACY = 100001;
    public static final int NOTICEPOPUP = 100002;

    interface DialogCallBack {
        void onCallBack();
    }

    public void setDialogCallBack(DialogCallBack dialogCallBack) {
        this.dialogCallBack = dialogCallBack;
    }

    /**
     * Only this constructor calls setOwnerActivity; setRootView hands getOwnerActivity() to the
     * link spans.
     */
    protected PopupCustomDialog(Activity activity) {
        super(activity, R.style.dialog);
        setOwnerActivity(activity);
    }

    protected PopupCustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected PopupCustomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = this.getWindow();
        // A transparent window background leaves the inflated layout as the only visible surface.
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void show(){
        super.show();
        // Runs after super.show(). Full width, wrap-content height and zero decor padding make the
        // dialog span the screen horizontally, centered.
        WindowManager.LayoutParams window_lp = getWindow().getAttributes();
        window_lp.gravity = Gravity.CENTER;
        window_lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window_lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().getDecorView().setPadding(0,0,0,0);
        getWindow().setAttributes(window_lp);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * disagreeBtn is read only for PRIVACY and must be non-null then: "1" shows the disagree
     * button and any other value hides it. url is the target of every 《》 link in content.
     */
    public View setRootView(int type, String title, String content, final String url, String disagreeBtn){
        if(type == PRIVACY){
            rootView = getLayoutInflater().inflate(R.layout.privacy_dialog, null);
            Button mButton = rootView.findViewById(R.id.privacy_disagree_btn);
            if(disagreeBtn.equals(SHOW_DISAGREE_BTN)) {
                mButton.setVisibility(View.VISIBLE);
            } else {
                mButton.setVisibility(View.GONE);
            }
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disagree ends the whole process at once, without dismissing or running the
                    // callback.
                    System.exit(0);
                }
            });

        } else{
            rootView = getLayoutInflater().inflate(R.layout.notice_popout_dialog, null);
        }

        // Both layouts must contain privacy_agree_btn, privacy_content and privacy_title, because
        // these lookups run for either type.
        rootView.findViewById(R.id.privacy_agree_btn).setOnClickListener(this);
        TextView mContent = rootView.findViewById(R.id.privacy_content);
        TextView mTitle = rootView.findViewById(R.id.privacy_title);

        // Only StringIndexOutOfBoundsException is caught. If it occurs, the title is already set
        // but the content may stay as the layout left it.
        try {
            mTitle.setText(title);
            popupContentBuilding(getOwnerActivity(), mContent, content, url);
            mContent.setMovementMethod(LinkMovementMethod.getInstance());
        }catch (StringIndexOutOfBoundsException e){
        }
        return rootView;
    }

    /**
     * 公告组装,当文本带有《》时，与web连接
     * */
    public static void popupContentBuilding(Activity activity, TextView textView, String textContent, String clickContent) throws RuntimeException{
        // Null, empty or text under 3 characters returns early, leaving the TextView's existing
        // text.
        if(TextUtils.isEmpty(textContent)){
            return;
        }else if(textContent.length()<3){
            return;
        }
        int index1 = textContent.indexOf("《");
        // The closing bracket is searched from the first opening one. For "见《协议》", index1=1 and
        // index2=4, so the span covers [1,5) with both brackets included.
        int index2 = textContent.indexOf("》", index1);
        int lastIndex1 = textContent.lastIndexOf("《");
        int lastIndex2 = textContent.lastIndexOf("》");
        // With no 《, or no 》 after it, the content is shown as plain text without links.
        if(index1 < 0 || index2 < 0) {
            textView.setText(textContent);
            return;
        }else{
            SpannableString spannableString = new SpannableString(textContent);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#28A2FF")); //设置字体颜色
            spannableString.setSpan(foregroundColorSpan, index1, index2+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            TextClickableSpan textClickableSpan = new TextClickableSpan(activity, clickContent);
            spannableString.setSpan(textClickableSpan, index1,index2+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // A second link is added only for a later 《 whose last 》 follows it. For "《A》和《B》",
            // the spans are [0,3) and [4,7). A third bracketed part in the middle stays plain, and
            // both links open the same clickContent.
            if(index1 != lastIndex1 && lastIndex2 > lastIndex1){
                ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#28A2FF")); //设置字体颜色
                spannableString.setSpan(foregroundColorSpan2, lastIndex1, lastIndex2+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                TextClickableSpan textClickableSpan2 = new TextClickableSpan(activity, clickContent);
                spannableString.setSpan(textClickableSpan2, lastIndex1, lastIndex2+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(spannableString);
        }
    }


    @Override
    public void onClick(View v) {
        dismiss();
        if(dialogCallBack != null) {
            dialogCallBack.onCallBack();
        }
    }

    static class TextClickableSpan  extends ClickableSpan {

        private Activity activity;
        private String url;

        public TextClickableSpan(Activity activity, String url){
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // 去掉下划线
        }

        @Override
        public void onClick(View widget) {
            // Opens url on the activity captured at construction; cancelling the web view runs an
            // empty callback.
            ViewUtils.showH5WebViewDialogNothing(activity, url, new PopupUtil.H5ShowCallBack() {
                @Override
                public void onCancelShow() {

                }
            });
        }

    }
}
