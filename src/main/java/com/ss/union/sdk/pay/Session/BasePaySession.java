/*
 * Shared base for payment sessions: it holds the parsed order parameters and a weak callback,
 * checks the order's signature before paying, and tells the manager when the session ends. pay
 * stores its argument, validates, then calls the subclass's doPay; any PaySessionException ends
 * the session and is rethrown. Subclasses later report through onResult, which passes the status
 * to their handleResult if the callback is still alive and then ends the session.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.ResourcesId;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * 支付过程的操作，包括支付、成功及失败的回调等
 */

abstract class BasePaySession implements SSPaySession {
    protected PayParams payParams;
    /**
     * Weak, so a session does not keep the caller's callback alive; once it is collected, results
     * are dropped with only a debug warning.
     */
    private WeakReference<SSPayCallback> callbackRef;
    /**
     * Set in pay() before doPay runs; subclasses read it when tracking a successful payment.
     */
    protected int payWay;

    BasePaySession(PayParams payParams, SSPayCallback callback) {
        this.payParams = payParams;
        callbackRef = new WeakReference<>(callback);
    }

    /**
     * 验签算法
     *
     * @param content   签名参数
     * @param sign      返回的签名
     * @param publicKey 公钥
     */
    private boolean verifySign(String publicKey, String sign, String content) {
        PublicKey mPublicKey = null;
        boolean isVerified = false;

        // Decodes the Base64 X.509 public key, then checks the Base64 signature over content with
        // SHA1withRSA. Any failure, such as bad Base64 or a bad key format, is caught and leaves
        // the result false.
        try {
            byte[] keyBytes = null;
            keyBytes = Base64.decode(publicKey.getBytes("utf-8"), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            mPublicKey = keyFactory.generatePublic(keySpec);

            java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
            signature.initVerify(mPublicKey);
            signature.update(content.getBytes());
            isVerified = signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isVerified;
    }

    @Override
    public final void pay(int payWay) throws PaySessionException {
        // Stored before validation, so it is set even when the session fails.
        this.payWay = payWay;

        try {
            if (isParamsValid()) {
                doPay();
            } else {
                throw new PaySessionException(ResourcesId.inst().getId("string", "error_param"));
            }
        } catch (PaySessionException e) {
            // Ends the session on a validation failure and on any PaySessionException from doPay
            // before the caller sees the exception.
            SSPayManager.getInstance().onSessionEnd(this);
            throw e;
        }
    }

    @Override
    public final void onResult(String resultStatus) {
        if (callbackRef != null && callbackRef.get() != null) {
            handleResult(resultStatus, callbackRef.get());
        } else {
            if (Logger.debug()) {
                Logger.w("PaySession", "callback is null or destroyed");
            }
        }
        // Runs whether or not the callback was reached, so the manager learns the session ended
        // even when no one receives the result.
        SSPayManager.getInstance().onSessionEnd(this);
    }

    protected abstract void doPay() throws PaySessionException;

    protected abstract void handleResult(String resultStatus, SSPayCallback callback);

    /**
     * Requires non-empty sign and signString, then verifies ttSign against signString with the RSA
     * key embedded here; signString comes from PayParams.parse.
     */
    protected boolean isParamsValid() {
        if (payParams == null) {
            return false;
        } else if (TextUtils.isEmpty(payParams.sign) || TextUtils.isEmpty(payParams.signString)) {
            return false;
        } else {
            //验证签名是否正确
            return verifySign("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOZZ7iAkS3oN970+yDONe5TPhPrLHoNOZOjJjackEtgbptdy4PYGBGdeAUAz75TO7YUGESCM+JbyOz1YzkMfKl2HwYdoePEe8qzfk5CPq6VAhYJjDFA/M+BAZ6gppWTjKnwMcHVK4l2qiepKmsw6bwf/kkLTV9l13r6Iq5U+vrmwIDAQAB",
                    payParams.ttSign, payParams.signString);
        }
    }

}
