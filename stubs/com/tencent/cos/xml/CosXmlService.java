/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): the storage client of one
 * region. There is no storage service to reach, so every upload reports failure through its listener,
 * on the main thread.
 */
package com.tencent.cos.xml;

import android.content.Context;
import android.os.Handler;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;

public class CosXmlService {
    private final Context context;
    private final String region;

    public CosXmlService(Context context, String region) {
        this.context = context;
        this.region = region;
    }

    public void putObjectAsync(final CosXmlRequest request, final CosXmlResultListener listener) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(request, new CosXmlClientException("cloud storage in " + region + " not available"), null);
            }
        });
    }
}
