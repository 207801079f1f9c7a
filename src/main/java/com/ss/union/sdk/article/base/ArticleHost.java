package com.ss.union.sdk.article.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.ss.union.gamecommon.applog.BaseAppLog;
import com.ss.union.gamecommon.lifecycle.Callbacks;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.StringUtils;
import com.ss.union.sdk.article.base.image.WebBridge;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.AppEnvironment;
import com.ss.union.sdk.common.applog.AppLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Process-wide settings host of the SDK (one instance, installed by BaseSdk): persisted settings
 * in the "app_setting" preferences, web view and dialog defaults, and the init wait that screens
 * use until the app log has a device id.
 */
public class ArticleHost implements Callbacks.ContextListener, Callbacks.ActivityLifecycleListener,
        BaseAppLog.ConfigUpdateListener {

    private static final String TAG = "ArticleHost";
    private static final String PREFS_NAME = "app_setting";
    /** Screens waiting in startInit go on after this long even without a device id. */
    private static final long INIT_TIMEOUT_MILLIS = 10 * 1000L;

    /**
     * Null until setInstance is called; getInstance returns whatever was set last.
     */
    protected static ArticleHost sInstance;

    /** Bytes of images downloaded in this process. */
    public static final AtomicLong downloadedBytes = new AtomicLong();

    /**
     * Told on the main thread once init has finished (device registered, register failed, or
     * timed out).
     */
    public interface Callback {
        void onInitFinished();
    }

    private final AppEnvironment appEnvironment;
    /**
     * Copy-on-write, so a callback may add or remove itself from onInitFinished while the list is
     * iterated, without a ConcurrentModificationException.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    /**
     * Main looper handler, so the timeout and the callbacks run on the main thread whatever thread
     * calls startInit or onConfigUpdate.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable initTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.w(TAG, "init timed out without a device id");
            notifyInitFinished();
        }
    };
    private Context context;
    private boolean dataLoaded;

    /** Set when a setting changed outside updateSettings; the settings are saved on the next pause. */
    protected boolean dirty;

    public ArticleHost(AppEnvironment environment) {
        this.appEnvironment = environment;
    }

    public static ArticleHost getInstance() {
        return sInstance;
    }

    public static void setInstance(ArticleHost host) {
        sInstance = host;
    }

    public AppEnvironment getAppEnvironment() {
        return appEnvironment;
    }

    /**
     * Loads the persisted settings the first time a context is available.
     */
    @Override
    public void onContextReady(Context context) {
        if (context == null) {
            return;
        }
        // Only the application context is kept, so this process-wide instance retains no Activity.
        this.context = context.getApplicationContext();
        // Settings load at most once per instance. Later contexts only replace the stored context.
        if (!dataLoaded) {
            dataLoaded = true;
            loadData(this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        }
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
        // Before any context is ready, dirty stays set and the save waits for a later pause.
        if (dirty && context != null) {
            // Cleared before saving; apply() writes in the background so the pause is not blocked.
            dirty = false;
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            saveData(editor);
            editor.apply();
        }
    }

    protected void saveData(SharedPreferences.Editor editor) {
    }

    protected void loadData(SharedPreferences preferences) {
    }

    /**
     * @return true if a setting changed
     */
    protected boolean updateSettings(JSONObject json) {
        return false;
    }

    public void addCallback(Callback callback) {
        // Duplicates are ignored, so each notify reaches a callback once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Starts the app log (its reaper registers the device) and tells the callbacks when the device
     * id is there, when a register attempt failed, or after INIT_TIMEOUT_MILLIS.
     */
    public void startInit(Context context) {
        // If no AppLog instance comes back, the wait below still ends on a device id or the
        // timeout.
        AppLog appLog = AppLog.getInstance(context);
        if (appLog != null) {
            appLog.startActionReaper();
        }
        // A device id that is already known finishes init at once, with no timeout.
        if (!StringUtils.isEmpty(AppLog.getDeviceId())) {
            notifyInitFinished();
        } else {
            // Removing first means repeated startInit calls restart the 10 s window instead of
            // stacking several timeouts.
            mainHandler.removeCallbacks(initTimeout);
            mainHandler.postDelayed(initTimeout, INIT_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onConfigUpdate() {
        notifyInitFinished();
    }

    private void notifyInitFinished() {
        // Posted even from the main thread, so callbacks run after the current caller returns.
        // Notify can happen more than once, and a callback still registered hears each one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels a pending timeout so it does not notify again after a device id or
                // config update.
                mainHandler.removeCallbacks(initTimeout);
                for (Callback callback : callbacks) {
                    callback.onInitFinished();
                }
            }
        });
    }

    public boolean isNightMode() {
        return false;
    }

    public AlertDialog.Builder createDialogBuilder(Context context) {
        // The dialog theme follows isNightMode, which this base host always reports as false.
        return AppUtil.createAlertDialogBuilder(context, isNightMode());
    }

    public boolean skipDownloadConfirm(String url) {
        return false;
    }

    public String getReferer() {
        return null;
    }

    public boolean isCustomViewAllowed() {
        return true;
    }

    public WebBridge createWebBridge(Context context) {
        return new WebBridge(this, context);
    }

    public boolean isHwAccelerationDisabled() {
        return false;
    }

    public void configureWebView(WebView webView) {
    }

    /**
     * @return true if the host handled a non-http url itself
     */
    public boolean interceptUrl(String url) {
        return false;
    }
}
