/*
 * Parses a popup-config JSON whose "list" array holds a privacy entry at index 0, a notice at
 * index 1 and an H5 page at index 2. It shows them strictly in sequence: the privacy dialog, then
 * the notice dialog, then the H5 web view. Each step starts from the previous step's callback.
 * Show-or-skip decisions and the records of past shows go through PopUpUtil. The caller's
 * initPopupCallBack is reached at the end of the chain, whether or not each step was shown.
 */
package com.baidu.mgame.onesdk.notice;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mgame.onesdk.OneSDKPopupCallBack;
import com.baidu.mgame.onesdk.model.RequestResultGetNoticePopup;
import com.baidu.mgame.onesdk.model.RequestResultGetPrivacyMsg;
import com.baidu.mgame.onesdk.model.RequestResultH5BeforePopup;
import com.baidu.mgame.onesdk.utils.LogUtils;
import com.baidu.mgame.onesdk.utils.PopUpUtil;
import com.baidu.mgame.onesdk.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupUtil {

    public static void showPopup(final OneSDKPopupCallBack oneSDKAbstract, final Activity activity,String str){
        // All three parses run up front on the same string; each returns a default object rather
        // than null when parsing fails.
        final RequestResultGetPrivacyMsg privacy = parsePrivacyPop(str);
        final RequestResultGetNoticePopup notice = parseNoticePop(str);
        final RequestResultH5BeforePopup h5Before = parseH5BeforePop(str);

        checkPrivacyProtectionVersion(activity, privacy, new CallBack() {
            @Override
            public void onCallBack() {
                checkNoticePopup(activity, notice, new CallBack() {
                    @Override
                    public void onCallBack() {
                        // An empty or missing url at index 2 ends the chain here.
                        if(TextUtils.isEmpty(h5Before.getUrl())){
                            //认为该开关没有打开
                            if (oneSDKAbstract != null){
                                oneSDKAbstract.initPopupCallBack();
                            }
                            return;
                        }

                        // The show is recorded with the current time before the web view opens;
                        // the listener is then reached only through onCancelShow.
                        if(PopUpUtil.checkShowPopup(activity, PopUpUtil.H5BEFOREPOPUP_TYPE, h5Before.getId(), h5Before.getFrequency())){
                            PopUpUtil.pushH5BeforePopup(activity, h5Before.getId(), System.currentTimeMillis(), h5Before.getFrequency());
                            ViewUtils.showH5WebViewDialog(activity, h5Before.getUrl(), new H5ShowCallBack() {
                                @Override
                                public void onCancelShow() {
                                    if (oneSDKAbstract != null){
                                        oneSDKAbstract.initPopupCallBack();
                                    }
                                }
                            });
                        }else {
                            if (oneSDKAbstract != null){
                                oneSDKAbstract.initPopupCallBack();
                            }
                        }

                    }
                });
            }
        });
    }

    static interface CallBack{
        void onCallBack();
    }

    public static RequestResultGetPrivacyMsg parsePrivacyPop(String str){
        RequestResultGetPrivacyMsg msg = new RequestResultGetPrivacyMsg();
        try{
            // A malformed str, a missing "list" (optJSONArray gives null) or an empty array throws
            // inside the try, so msg comes back with no fields set.
            JSONObject jsonObj = new JSONObject(str);
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            JSONObject object = jsonArray.getJSONObject(0);
            msg.setIs_open(object.optString("is_open"));
            msg.setTitle(object.optString("title"));
            msg.setContent(object.optString("content"));
            msg.setUrl(object.optString("url"));
            // Defaults to "0", so the disagree button stays hidden unless the server sends "1".
            msg.setDisagreeBtn(object.optString("show_disagree","0"));

        }catch (Exception exception){
        }
        return msg;
    }

    public static RequestResultGetNoticePopup parseNoticePop(String str){
        RequestResultGetNoticePopup msg = new RequestResultGetNoticePopup();
        try{
            JSONObject jsonObj = new JSONObject(str);
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            JSONObject object = jsonArray.getJSONObject(1);
            // id falls back to -1 when absent, and frequency to 0.
            msg.setId(object.optInt("id", -1));
            msg.setTitle(object.optString("title"));
            msg.setText(object.optString("text"));
            msg.setUrl(object.optString("url"));
            msg.setFrequency(object.optInt("frequency"));
        }catch (Exception exception){
        }
        return msg;
    }

    public static RequestResultH5BeforePopup parseH5BeforePop(String str){
        RequestResultH5BeforePopup msg = new RequestResultH5BeforePopup();
        try{
            JSONObject jsonObj = new JSONObject(str);
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            JSONObject object = jsonArray.getJSONObject(2);
            // Here id falls back to 0, unlike the notice default of -1.
            msg.setId(object.optInt("id"));
            msg.setFrequency(object.optInt("frequency"));
            msg.setUrl(object.optString("url"));
        }catch (Exception exception){
        }
        return msg;
    }

    public static void checkPrivacyProtectionVersion(final Activity activity, RequestResultGetPrivacyMsg msg, final CallBack callBack){
        //true 弹窗 false 跳过
        if(PopUpUtil.checkShowPrivacyProtection(activity, msg.getIs_open())) {
            final PopupCustomDialog customDialog = new PopupCustomDialog(activity);
            // Not cancelable, so the back key cannot skip it; only agree, which continues, or
            // disagree, which exits the process, closes it.
            customDialog.setCancelable(false);
            View view = customDialog.setRootView(PopupCustomDialog.PRIVACY, msg.getTitle(), msg.getContent(), msg.getUrl(), msg.getDisagreeBtn());
            customDialog.setContentView(view);
            customDialog.setDialogCallBack(new PopupCustomDialog.DialogCallBack() {
                @Override
                public void onCallBack() {
                    // Reached from the agree button: the chain continues first, then the privacy
                    // flag is stored as true, the same value as on the skip path.
                    callBack.onCallBack();
                    LogUtils.i("refuse private policy");
                    PopUpUtil.pushPrivacyProtectionContent(activity, true);
                }
            });
            customDialog.show();
        } else{
            // When the dialog is skipped, the chain continues at once and the same true flag is
            // stored.
            callBack.onCallBack();
            LogUtils.i("agree or skip private policy");
            PopUpUtil.pushPrivacyProtectionContent(activity, true);
        }
    }

    public static void checkNoticePopup(Activity activity, final RequestResultGetNoticePopup popup, final CallBack callBack){

        if(PopUpUtil.checkShowPopup(activity, PopUpUtil.NOTICEPOPUP_TYPE, popup.getId(), popup.getFrequency())){
            // The show is recorded before the dialog appears, so it counts toward frequency even
            // if the user never taps agree.
            PopUpUtil.pushNoticePopup(activity, popup.getId(), System.currentTimeMillis(), popup.getFrequency());
            final PopupCustomDialog customDialog = new PopupCustomDialog(activity);
            customDialog.setCancelable(false);
            // The disagree flag is passed as "", which setRootView ignores for the notice type;
            // the notice text becomes the content and url the link target.
            View view = customDialog.setRootView(PopupCustomDialog.NOTICEPOPUP, popup.getTitle(), popup.getText(), popup.getUrl(), "");
            customDialog.setContentView(view);
            customDialog.setDialogCallBack(new PopupCustomDialog.DialogCallBack() {
                @Override
                public void onCallBack() {
                    callBack.onCallBack();
                }
            });
            customDialog.show();
        } else {
            callBack.onCallBack();
        }
    }


    /**
     * Passed to the web-view dialogs; onCancelShow is how the H5 step hands control back to the
     * chain.
     */
    public interface H5ShowCallBack{
        void onCancelShow();
    }

}
