/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): the storage client of one
 * region. The buckets are local folders: an upload copies the request's local file to
 * cos/<bucket>/<name> under the app's files directory and reports the copy's file URI as the
 * object's address; a file it cannot read is reported as a client failure. The listener is called
 * on the main thread.
 */
package com.tencent.cos.xml;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CosXmlService {
    private final Context context;
    private final String region;

    public CosXmlService(Context context, String region) {
        this.context = context;
        this.region = region;
    }

    public void putObjectAsync(final PutObjectRequest request, final CosXmlResultListener listener) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                File source = new File(request.getSrcPath());
                File copy = new File(context.getFilesDir(), "cos/" + request.getBucket() + "/" + request.getCosPath());
                try {
                    copy.getParentFile().mkdirs();
                    Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // Every failure is reported as a client exception with a null service
                    // exception, because no COS server is ever asked.
                    listener.onFail(request, new CosXmlClientException("cannot read " + source + " for "
                            + request.getBucket() + " in " + region), null);
                    return;
                }
                CosXmlResult result = new CosXmlResult();
                result.accessUrl = Uri.fromFile(copy).toString();
                listener.onSuccess(request, result);
            }
        });
    }
}
