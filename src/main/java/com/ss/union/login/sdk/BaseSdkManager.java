package com.ss.union.login.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ss.union.game.sdk.TTGameConfig;
import com.ss.union.game.sdk.VerifyCallback;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.AnnounceInfo;

import java.util.ArrayList;

/**
 * Manager base between the game manager and the login layer. Login starts with the announcement
 * query; a completed login attaches the float view, and the ID verification result reaches the
 * VerifyCallback set at that moment.
 */
public abstract class BaseSdkManager extends BaseLoginSdk {
    private VerifyCallback verifyCallback;

    protected BaseSdkManager(Context context, TTGameConfig config) {
        super(context, config);
        // Every action code from the login layer goes to the VerifyCallback set when the action
        // arrives. With none set, the action is dropped.
        setActionCallback(new ActionCallback() {
            @Override
            public void onAction(int actionCode, String msg) {
                if (verifyCallback != null) {
                    verifyCallback.onVerifyResult(actionCode, msg);
                }
            }
        });
    }

    public abstract int getSdkVersionCode();

    protected abstract void attachFloatView(Activity activity);

    public void setVerifyCallback(VerifyCallback callback) {
        // Replaces any earlier callback; null stops delivery of later actions.
        this.verifyCallback = callback;
    }

    /**
     * The announcement reply decides the next page: onNoAnnounce or showAnnounce.
     */
    public void login(Activity activity, StatusCallback statusCallback) {
        loadAnnouncement(activity, statusCallback);
    }

    protected void onNoAnnounce() {
        launchLoginPage();
    }

    protected void showAnnounce(ArrayList<AnnounceInfo> announces) {
        showAnnouncement(announces);
    }

    /**
     * True when a saved session with a login id exists, so the auto login page can be offered.
     */
    public boolean isAutoLogin() {
        // Both conditions are needed: a logged-in session and a non-empty login id.
        return isLoggedIn() && !TextUtils.isEmpty(SpipeData.instance().getLogin_id());
    }

    @Override
    protected void onLoginCompleted(Activity activity) {
        // With a null activity the login still completes, only without the float view.
        if (activity != null) {
            attachFloatView(activity);
        }
    }
}
