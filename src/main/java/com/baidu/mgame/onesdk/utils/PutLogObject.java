package com.baidu.mgame.onesdk.utils;

import android.app.Activity;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;

/**
 * Upload of the SDK log file to cloud storage. This app has no cloud-storage client, so every
 * upload ends in onFail, delivered on the UI thread.
 */
public class PutLogObject {

    private final QServiceCfg cfg;

    public PutLogObject(QServiceCfg cfg) {
        this.cfg = cfg;
    }

    public void startAsync(Activity activity, final CosXmlResultListener listener) {
        LogUtils.d("upLoadLogFile", "upload " + cfg.getUploadFilePath() + " to " + cfg.getBucket());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onFail(new CosXmlRequest(),
                        new CosXmlClientException("cloud storage not available"), null);
            }
        });
    }
}
