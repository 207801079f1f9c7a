/*
 * Copies the MTA key, version and channel from Config into BaseApplication before super.onCreate,
 * then points the network host at Config.hostUrl and initialises the Toutiao game SDK with the
 * Toutiao client and pay keys and the Douyin client key.
 */
package com.baidu.mgame.onesdk.application;

import com.baidu.mgame.onesdk.Config;
import com.baidu.mgame.onesdk.net.NConstants;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.game.sdk.TTGameConfig;

public class OneApplication extends BaseApplication {
    @Override
    public void onCreate() {
        setMTAKey(Config.mtaAppKey);
        setCustomVersion(Config.customVersion);
        setInstallChannel(Config.channelName);
        // Must come after the three setters, because BaseApplication.initMTA reads those static
        // values only during this call.
        super.onCreate();
        NConstants.refreshHost(Config.hostUrl);
        initToutiao();
    }

    private void initToutiao() {
        TTGameConfig.Builder builder = new TTGameConfig.Builder();
        TTGameConfig config = builder.buildClientKeyForTouTiao(Config.clientIdToutiao)
                .buildPayKeyForTouTiao(Config.payKeyToutiao)
                .buildClientKeyForDouYin(Config.clientIdDouyin)
                .build();
        SsGameApi.init(getApplicationContext(), config);
    }
}
