/*
 * Rewrites outgoing requests whose body is a form so that the common parameters from NetworkUtils
 * follow the caller's own fields. Requests with any other body or no body pass through untouched,
 * as does every request when NetworkUtils supplies no parameters.
 */
package com.ss.union.gamecommon.netlib;

import com.ss.union.gamecommon.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommonParamsInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        RequestBody body = request.body();
        if (body instanceof FormBody) {
            List<NameValuePair> nameValuePairs=new ArrayList<>();
            NetworkUtils.putCommonParams(nameValuePairs,true,true);
            if(nameValuePairs.isEmpty()){
                return chain.proceed(request);
            }
            FormBody formBody= (FormBody) body;
            List<NameValuePair> formNameValuePairList=new ArrayList<>();
            // Copies the existing fields in order so the originals come first. Duplicate names are
            // not merged, so a field can appear twice.
            for (int i=0;i<formBody.size();i++) {
                formNameValuePairList.add(new NameValuePair(formBody.name(i),formBody.value(i)));
            }
            formNameValuePairList.addAll(nameValuePairs);
            // Rebuilt through buildFormBody, which drops pairs whose name and value are both
            // empty, and set with post().
            request = request.newBuilder()
                    .post(ApiClient.buildFormBody(formNameValuePairList))
                    .build();
        }
        return chain.proceed(request);
    }
}
