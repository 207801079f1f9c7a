/*
 * Shares videos or images into the Douyin app through TTOpenApi and reports the outcome to a
 * DouYinShareCallback and the event logger. Construction registers a broadcast receiver for the
 * stay-in-Douyin action, and an activity lifecycle listener that removes both once the sharing
 * activity is destroyed. share stores the callback and DTO, then checks conditions in order, and
 * each failure gets its own errno from -1001 to -1005. Default recording files are renamed to
 * timestamped paths before the request is sent. The broadcast reports success and hands cleanup to
 * VideoShareManager. release unregisters everything and clears the callback and DTO.
 */
package com.ss.union.sdk.videoshare;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bytedance.sdk.account.open.aweme.api.TTOpenApi;
import com.bytedance.sdk.account.open.aweme.base.DYImageObject;
import com.bytedance.sdk.account.open.aweme.base.DYMediaContent;
import com.bytedance.sdk.account.open.aweme.base.DYVideoObject;
import com.bytedance.sdk.account.open.aweme.impl.TTOpenApiFactory;
import com.bytedance.sdk.account.open.aweme.share.Share;
import com.ss.union.gamecommon.util.FileUtils;
import com.ss.union.gamecommon.util.GameUtils;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.UIUtils;
import com.ss.union.login.sdk.app.EventLogger;
import com.ss.union.sdk.videoshare.recorder.ScreenRecorder;
import com.ss.union.sdk.videoshare.callback.DouYinShareCallback;
import com.ss.union.sdk.videoshare.dto.DouYinShareDTO;
import com.ss.union.sdk.videoshare.result.DouYinShareResult;

import java.io.File;
import java.util.ArrayList;

public class DouYinShareManager {
    //上下文Context
    private Context context;
    //视频分享的结果回调
    private DouYinShareCallback callback;
    //分享相关的信息实体
    private DouYinShareDTO shareDto;
    //埋点事件上报
    protected EventLogger reporter = new EventLogger("SDK_GAME");
    //生命周期的回调，主要判断Activity的销毁，否则会造成内存泄露
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    //停留在抖音的广播回调
    private BroadcastReceiver stayInDouYinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is treated as a successful share whatever the intent carries.
            onStayInDouYin();
        }
    };

    //构造函数
    DouYinShareManager(Context context) {
        this.context = context;
        // Registration happens at construction, before share is called, so the receiver listens
        // for as long as this manager lives.
        registerCallbacks();
    }

    //录屏过程中会产生默认的文件名的视频，所以分享到抖音这里需要特殊处理一下
    private ArrayList<String> renameVideosForShare(DouYinShareDTO shareDto) {
        ArrayList<String> pathList;
        // Non-video shares return the DTO's own list unchanged. For videos each default recording
        // path is renamed and any other path is copied as it is.
        if (shareDto.type != DouYinShareDTO.Type.VIDEO) {
            pathList = shareDto.pathList;
        } else {
            pathList = new ArrayList<>();
            boolean moved = false;
            for (String filePath : shareDto.pathList) {
                if (ScreenRecordManager.isDefaultPath(filePath)) {
                    String newPath = ScreenRecorder.getTimestampedPath();
                    // renameTo reports failure by returning false, and in that case the original
                    // path is kept. For example, ["<default>", "a.mp4"] becomes ["<timestamped>",
                    // "a.mp4"] when the rename succeeds.
                    if (new File(filePath).renameTo(new File(newPath))) {
                        pathList.add(newPath);
                    } else {
                        pathList.add(filePath);
                    }
                    moved = true;
                } else {
                    pathList.add(filePath);
                }
            }
            // moved is set whenever a default path was seen, even if its rename failed, so
            // onSaveAlbum still receives the list.
            if (moved && callback != null) {
                callback.onSaveAlbum(pathList);
            }
        }
        return pathList;
    }

    //上报失败的错误码到打点平台
    private void reportFailure(Activity activity, DouYinShareResult result, String eventBody) {
        // Common failure path: a toast of the result message, an error event carrying the errno,
        // then onFail. callback is used without a null check, so share must be given a non-null
        // callback.
        UIUtils.displayToast(activity, result.getErrMsg());
        reporter.reportEvent(context, "share_douyin_error_code", eventBody, result.getErrNo());
        callback.onFail(result);
    }

    //判断路径列表中是否包含默认的录屏文件
    private boolean hasRecordFile(ArrayList<String> pathList) {
        // Returns false for a null or empty list. One default recording path anywhere in the list
        // is enough to return true.
        if (pathList != null && !pathList.isEmpty()) {
            for (String path : pathList) {
                if (ScreenRecordManager.isDefaultPath(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    //校验是否存在权限问题
    private boolean hasStoragePermission(DouYinShareDTO shareDto) {
        // Both the read and the write storage permission must be granted.
        return GameUtils.checkPermission(shareDto.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                && GameUtils.checkPermission(shareDto.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    //判断是否至少有一个文件存在
    private boolean hasExistingFile(DouYinShareDTO shareDto) {
        // One existing file is enough to continue. Entries that do not exist are still passed to
        // Douyin.
        for (String path : shareDto.pathList) {
            if (FileUtils.exists(path)) {
                return true;
            }
        }
        return false;
    }

    //当在抖音页面过程中分享成功的回调
    private void onStayInDouYin() {
        // callback may already be null after release, so the success result is built only when
        // someone is listening.
        if (callback != null) {
            DouYinShareResult result = new DouYinShareResult();
            result.stayInDouYin = true;
            result.setErrno(0);
            callback.onSuc(result);
        }

        String typeValue;
        // With no DTO, for example after release, the event is reported as a video success.
        if (shareDto != null) {
            typeValue = (shareDto.type == DouYinShareDTO.Type.VIDEO) ?
                    "douyin_share_type_video_success" : "douyin_share_type_image_success";
        } else {
            typeValue = "douyin_share_type_video_success";
        }
        reporter.reportEvent(context, "share_douyin", typeValue);
        VideoShareManager.getInstance().releaseDouYinShare();
    }

    //注册生命周期回调
    private void registerCallbacks() {
        registerStayReceiver();
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the destruction of the activity held in the current DTO unregisters
                // anything. Before share runs, shareDto is null and every destruction is ignored.
                // The callback and DTO are not cleared here.
                if (shareDto != null && shareDto.activity == activity) {
                    ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    unregisterStayReceiver();
                }
            }
        };
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    //注册分享事件的回调
    private void registerStayReceiver() {
        try {
            // A registration failure is only logged, so the manager still works without
            // stay-in-Douyin notifications.
            context.registerReceiver(stayInDouYinReceiver, new IntentFilter(
                    "com.aweme.opensdk.action.stay.in.dy"));
        } catch (Exception e) {
            Logger.e("ShareManager", e.getMessage());
        }
    }

    //注销分享事件的回调
    private void unregisterStayReceiver() {
        try {
            // Unregistering a receiver that is already removed throws IllegalArgumentException. It
            // is caught here, so calling release after the lifecycle listener already unregistered
            // does not fail.
            context.unregisterReceiver(stayInDouYinReceiver);
        } catch (Exception e) {
            Logger.e("ShareManager", e.getMessage());
        }
    }

    //获取要分享到抖音的信息
    DouYinShareDTO getShareDto() {
        return this.shareDto;
    }

    //外部真正分享的方法
    void share(DouYinShareCallback callback, DouYinShareDTO shareDto) {
        this.callback = callback;
        this.shareDto = shareDto;
        DouYinShareResult result = new DouYinShareResult();
        // The checks run in a fixed order, and the first one that fails decides the errno: -1001
        // for not installed, -1002 for no share support, -1003 for an empty path list.
        TTOpenApi openApi = TTOpenApiFactory.create(shareDto.activity);
        if (!openApi.isAppInstalled()) {
            result.setErrno(-1001);
            reportFailure(shareDto.activity, result, "douyin_app_un_installed");
        } else if (!openApi.isAppSupportShare()) {
            result.setErrno(-1002);
            reportFailure(shareDto.activity, result, "douyin_app_un_sup");
        } else if (shareDto.pathList.isEmpty()) {
            result.setErrno(-1003);
            UIUtils.displayToast(shareDto.activity, result.getErrMsg());
            // This failure repeats reportFailure's steps inline, using the activity's application
            // context for the event.
            reporter.reportEvent(shareDto.activity.getApplicationContext(), "share_douyin_error_code",
                    "douyin_error_other", result.getErrNo());
            callback.onFail(result);
        } else {
            // Storage permission (-1005) is checked only when a default recording file will have
            // to be renamed.
            if (hasRecordFile(shareDto.pathList)) {
                if (!hasStoragePermission(shareDto)) {
                    result.setErrno(-1005);
                    reportFailure(shareDto.activity, result, "douyin_error_other");
                    return;
                }
                // The DTO's list is replaced, so getShareDto later returns the renamed paths.
                shareDto.pathList = renameVideosForShare(shareDto);
            }

            // This runs after renaming, so it checks the new paths and fails with -1004 when none
            // of them exist.
            if (!hasExistingFile(shareDto)) {
                result.setErrno(-1004);
                reportFailure(shareDto.activity, result, "douyin_error_other");
            } else {
                Share.Request shareRequest = new Share.Request();
                DYMediaContent dyMediaContent = new DYMediaContent();
                if (shareDto.type == DouYinShareDTO.Type.VIDEO) {
                    DYVideoObject videoObject = new DYVideoObject();
                    videoObject.mVideoPaths = shareDto.pathList;
                    dyMediaContent.mMediaObject = videoObject;
                } else {
                    DYImageObject imageObject = new DYImageObject();
                    imageObject.mImagePaths = shareDto.pathList;
                    dyMediaContent.mMediaObject = imageObject;
                }
                shareRequest.mMediaContent = dyMediaContent;
                // mState carries the share type's name, and callerLocalEntry names the activity
                // class the request passes as its caller entry.
                shareRequest.mState = shareDto.type.getName();
                shareRequest.callerLocalEntry = "com.ss.union.sdk.videoshare.activity.BdEntryActivity";
                // The share event is logged when the request is dispatched. Success is reported
                // only later, by onStayInDouYin.
                openApi.share(shareRequest);
                reporter.reportEvent(shareDto.activity.getApplicationContext(), "share_douyin",
                        shareDto.type == DouYinShareDTO.Type.VIDEO ? "douyin_share_type_video" : "douyin_share_type_image");
            }
        }
    }

    //获取视频分享结果的回调方法
    DouYinShareCallback getCallback() {
        return this.callback;
    }

    //清空引用
    public void release() {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Unregistering twice is tolerated because unregisterStayReceiver catches the exception.
        // Clearing callback makes onStayInDouYin skip the callback.
        unregisterStayReceiver();
        callback = null;
        shareDto = null;
    }
}
