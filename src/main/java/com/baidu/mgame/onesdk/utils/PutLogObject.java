package com.baidu.mgame.onesdk.utils;

import android.app.Activity;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.object.PutObjectRequest;

import java.io.File;

/**
 * Upload of the SDK log file to cloud storage: the file goes to the configured bucket and region,
 * under its own name; the storage client reports the result to the listener.
 */
public class PutLogObject {

    private final QServiceCfg cfg;

    public PutLogObject(QServiceCfg cfg) {
        this.cfg = cfg;
    }

    public void startAsync(Activity activity, final CosXmlResultListener listener) {
        String path = cfg.getUploadFilePath();
        LogUtils.d("upLoadLogFile", "upload " + path + " to " + cfg.getBucket());
        new CosXmlService(activity, cfg.getRegion())
                .putObjectAsync(new PutObjectRequest(cfg.getBucket(), new File(path).getName(), path), listener);
    }
}
