/*
 * Stores the user's answer to the privacy agreement in a private SharedPreferences file and builds
 * the agreement text. checkPrivacyProtectionVersion opens the agreement screen when no consent is
 * stored and the server data has is_open equal to "1". That screen writes the answer through
 * pushPrivacyProtectionContent, and checkShowPrivacyProtection reads the same flag back.
 * privacyContentBuilding colors the first 《…》 span and links it to the dialog URL.
 */
package com.baidu.mgame.onesdk.privacy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.baidu.mgame.onesdk.model.RequestResultGetPrivacyMsg;
import com.baidu.mgame.onesdk.utils.LogUtils;

public class PrivacyProtectionUtil {

    /**
     * Name of the preferences file that holds the consent flag; every method here opens this same
     * file.
     */
    private final static String PrivacyProtection = "PrivacyProtection";

    /**
     * Boolean consent key. When it is absent it reads as false, meaning not yet agreed.
     */
    private final static String PrivacyProtection_assent = "PrivacyProtection_assent";
    //用户同意的协议版本号
    private final static String PrivacyProtection_version = "PrivacyProtection_version";

    public static void checkPrivacyProtectionVersion(Activity activity, RequestResultGetPrivacyMsg json) {


        final SharedPreferences mPrivacySp = activity.getSharedPreferences(PrivacyProtection, Activity.MODE_PRIVATE);
        boolean assent = mPrivacySp.getBoolean(PrivacyProtection_assent, false);
        String is_open = json.getIs_open();
        LogUtils.d("onesdk", "privacy data : " + json.toString());
        // Both conditions must hold. Stored consent false with is_open "1" shows the screen, while
        // is_open "0" or a stored true skips it. An empty title, content or URL falls back to the
        // Builder defaults.
        if (!assent && "1".equals(is_open)) {

            new PrivacyDialog.Builder(activity).setPrivacyTitle(json.getTitle()).setPrivacyContent(json.getContent()).setPrivacyUrl(json.getUrl()).build().show();
        }
    }

    /**
     * Returns true when the agreement has not been accepted, including when the flag was never
     * written or has been cleared.
     */
    public static boolean checkShowPrivacyProtection(Activity activity) {
        final SharedPreferences mPrivacySp = activity.getSharedPreferences(PrivacyProtection, Activity.MODE_PRIVATE);
        boolean assent = mPrivacySp.getBoolean(PrivacyProtection_assent, false);
        return !assent;
    }

    public static void pushPrivacyProtectionContent(Activity activity, boolean privacyProtection) {
        // Writes false as well as true, so a refusal is stored but still counts as not agreed.
        // apply commits the change asynchronously.
        SharedPreferences sp = activity.getSharedPreferences(PrivacyProtection, activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PrivacyProtection_assent, privacyProtection);
        edit.apply();
    }

    public static void cleanPrivacyProtectionContent(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(PrivacyProtection, activity.MODE_PRIVATE);
        // Removes every key in the file, so the next check treats the user as never having agreed.
        sp.edit().clear().apply();
    }

    public static void privacyContentBuilding(Activity activity, TextView privacyMsgNoticeTv, PrivacyDialog privacyDialog) throws RuntimeException{
        String privacyContentStr = privacyDialog.getmPrivacyContent();
        final String TITLE_OPEN = "《";
        final String TITLE_CLOSE = "》";
        // Text that is empty or shorter than three characters is not set at all, so the view keeps
        // its current text.
        if (!TextUtils.isEmpty(privacyContentStr) && privacyContentStr.length() >= 3) {
            // Only the first 《 and the first 》 are used. For "请阅读《隐私政策》", start is 3 and end is 8,
            // so the spans cover indices 3 to 8 with the brackets included, because end + 1 is
            // exclusive.
            int start = privacyContentStr.indexOf(TITLE_OPEN);
            int end = privacyContentStr.indexOf(TITLE_CLOSE);
            SpannableString ss = new SpannableString(privacyContentStr);
            // 仅在找到成对的书名号时设置链接样式
            if (start >= 0 && end > start) {
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#28A2FF"));
                ss.setSpan(span, start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // Tapping the span opens the dialog's URL.
                TextClickableSpan textClickableSpan = new TextClickableSpan(activity, privacyDialog.getmPrivacyUrl());
                ss.setSpan(textClickableSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // Without LinkMovementMethod, taps would never reach the ClickableSpan's onClick.
            privacyMsgNoticeTv.setMovementMethod(LinkMovementMethod.getInstance());
            privacyMsgNoticeTv.setText(ss);
        }
    }

    static class TextClickableSpan extends ClickableSpan {
        private Activity activity;
        private String url;

        public TextClickableSpan(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the underline is turned off; the link color comes from the foreground span.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Starts an ACTION_VIEW intent on the parsed URL from the given Activity, and the
            // system picks the app that handles it.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            activity.startActivity(intent);
        }
    }
}
