package com.ss.union.gamecommon.netlib;

import com.ss.union.b.aa;
import com.ss.union.b.ab;
import com.ss.union.b.q;
import com.ss.union.b.u;
import com.ss.union.b.z;
import com.ss.union.gamecommon.util.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends the common parameters to form bodies only; any other body type, or no body, passes
 * through unchanged.
 */
public class CommonParamsInterceptor implements u {
    @Override
    public ab a(a chain) throws IOException {
        z request = chain.a();

        aa body = request.d();
        if (body instanceof q) {
            List<NameValuePair> nameValuePairs=new ArrayList<>();
            NetworkUtils.putCommonParams(nameValuePairs,true,true);
            // Nothing to add, so the original request goes on untouched instead of having its form
            // rebuilt.
            if(nameValuePairs.isEmpty()){
                return chain.a(request);
            }
            q formBody= (q) body;
            List<NameValuePair> formNameValuePairList=new ArrayList<>();
            // Existing fields are copied first so the common parameters come after them in the
            // rebuilt form.
            for (int i=0;i<formBody.c();i++) {
                formNameValuePairList.add(new NameValuePair(formBody.b(i),formBody.d(i)));
            }
            formNameValuePairList.addAll(nameValuePairs);
            request = request.e()
                    .a(ApiClient.buildFormBody(formNameValuePairList))
                    .b();
        }
        return chain.a(request);
    }
}
