/*
 * Extends the OneSDK application class so that, after its own startup runs, the process also
 * initialises the TT ad SDK with a fixed configuration. That configuration plays video without
 * TextureView, allows notifications and lock-screen landing pages, and supports a single process
 * only.
 */
package com.pelviria.bridetra.jrtt;

import com.baidu.mgame.onesdk.application.OneApplication;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class BridetraApplication extends OneApplication{
    @Override
    public void onCreate() {
        // The OneSDK application setup in the parent runs before the ad SDK is initialised.
        super.onCreate();
        TTAdSdk.init(this,
                new TTAdConfig.Builder()
                        .appId("TT_APP_ID_PLACEHOLDER")
                        .useTextureView(false) //是否使用TextureView控件播放视频
                        .appName("开心大厨")
                        .titleBarTheme(1)
                        .allowShowNotify(true)  //是否允许sdk展示通知栏提示
                        .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                        .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                        .supportMultiProcess(false)//是否支持多进程
                        .build());
    }


}
