/*
 * Collects app log data away from the calling threads. The public hooks (onEvent,
 * onActivityResumed, onActivityPaused, requestRegister) only wrap their data in an Action and
 * offer it to a bounded queue. BaseActionReaper drains that queue: it keeps the session id and
 * background flag, appends events to pendingEntries for the sender, and registers the device while
 * no device id is known. The JSON header is guarded by its own monitor and carries device data and
 * ids for both registration and the sender. Ids are stored in the applog_stats preferences, and
 * unsent events saved at a crash are restored by initialize.
 */
package com.ss.union.gamecommon.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ss.union.gamecommon.netlib.ApiClient;
import com.ss.union.gamecommon.util.Logger;
import com.ss.union.gamecommon.util.NetworkUtils;
import com.ss.union.gamecommon.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App log core: device identity and header, the action queue worked off by the reaper thread,
 * device registration with retry, sessions, and the hand-over of events to the sender thread.
 */
public abstract class BaseAppLog implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AppLog";
    protected static final String PREFS_NAME = "applog_stats";
    private static final String KEY_PENDING_EVENTS = "pending_events";
    /** A resume more than this long after the last pause starts a new session. */
    private static final long SESSION_INTERVAL = 30 * 1000L;
    /**
     * Retry delays start at 5 s and double up to a cap of 10 min: 5, 10, 20, 40, 80, 160, 320,
     * then 600 s for every further attempt.
     */
    private static final long REGISTER_RETRY_MIN = 5 * 1000L;
    private static final long REGISTER_RETRY_MAX = 10 * 60 * 1000L;
    /**
     * Caps the action queue; enqueueAction drops actions beyond 2000 instead of blocking the
     * caller.
     */
    private static final int MAX_ACTIONS = 2000;
    /**
     * When pendingEntries grows past this size, the oldest events are dropped first.
     */
    private static final int MAX_PENDING_ENTRIES = 2000;

    /**
     * Sent as "ut" in every register request.
     */
    protected static final AtomicInteger clientType = new AtomicInteger(0);
    protected static volatile String openId;
    protected static volatile boolean disabled = false;
    protected static volatile String userAgent;
    protected static volatile String appId;

    /**
     * Copy-on-write lets notifyConfigUpdate iterate on the reaper thread while other threads
     * register listeners.
     */
    private static final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    /**
     * Keeps the object; those implementing ConfigUpdateListener hear of every register attempt.
     */
    public static void register(Object listener) {
        // Null and duplicates, compared by equals, are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called on the reaper thread after each device register attempt, whether it succeeded or not.
     */
    public interface ConfigUpdateListener {
        void onConfigUpdate();
    }

    public enum ActionType {
        UA_UPDATE,
        EVENT,
        PAGE_START,
        PAGE_END,
        REGISTER
    }

    public static class Action {
        public final ActionType type;
        public final long time;
        /**
         * The type of data depends on type: a String for UA_UPDATE and for the page actions, a
         * LogEntry for EVENT, and a Boolean for REGISTER. handleAction ignores data of the wrong
         * type.
         */
        public Object data;

        public Action(ActionType type) {
            this.type = type;
            // The time is taken on the caller's thread when the action is created, so session gaps
            // reflect when a pause or resume happened, not when the reaper handled it.
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * Batches the sender could not deliver; the oldest are dropped beyond MAX_BATCHES.
     */
    public static class LogBuffer {
        private static final int MAX_BATCHES = 20;

        static class Batch {
            final String payload;
            final int count;

            Batch(String payload, int count) {
                this.payload = payload;
                this.count = count;
            }
        }

        private final LinkedList<Batch> batches = new LinkedList<Batch>();

        synchronized void push(Batch batch) {
            // New batches go to the front and poll also takes from the front, so the newest
            // undelivered batch is retried first. Trimming removes from the back: with 20 stored,
            // pushing a 21st drops the oldest one.
            batches.addFirst(batch);
            while (batches.size() > MAX_BATCHES) {
                batches.removeLast();
            }
        }

        synchronized Batch poll() {
            return batches.isEmpty() ? null : batches.removeFirst();
        }
    }

    protected Context appContext;
    protected final JSONObject header;
    protected volatile String openUdid;
    protected volatile String clientUdid;
    protected volatile String installId;
    protected volatile String deviceId;
    protected volatile boolean paramsReady;
    protected volatile boolean reaperStarted;
    protected Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * Guarded by its own monitor. The reaper appends to it and calls notifyAll to wake any thread
     * waiting on the list.
     */
    protected final LinkedList<LogModels.LogEntry> pendingEntries = new LinkedList<LogModels.LogEntry>();
    /**
     * Ensures that at most one sender is started per instance.
     */
    protected final AtomicBoolean senderActive = new AtomicBoolean(false);
    protected final LogBuffer logBuffer = new LogBuffer();
    protected LogModels.SendCallback sendCallback;
    protected BaseAppLogStats statsManager;

    private final LinkedBlockingQueue<Action> actions = new LinkedBlockingQueue<Action>(MAX_ACTIONS);
    /**
     * sessionId, lastPauseTime and appBackground are read and written only on the reaper thread,
     * since registerDevice is called only from doRegister.
     */
    private String sessionId;
    private long lastPauseTime;
    private boolean appBackground = true;

    protected BaseAppLog(Context context) {
        this.appContext = context;
        this.header = new JSONObject();
        this.sendCallback = new LogModels.SendCallback() {
            @Override
            public void onSendFinished(boolean ok, int count) {
                Logger.d(TAG, "send " + (ok ? "ok" : "failed") + ", events: " + count);
            }
        };
        // loadIds runs in the constructor so the ids exist before initParams copies them into the
        // header.
        loadIds();
    }

    private void loadIds() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // openUdid comes from the stored value, else ANDROID_ID, else a random UUID with its
        // dashes removed. clientUdid comes from the stored value, else a UUID with dashes.
        openUdid = sp.getString("openudid", null);
        if (StringUtils.isEmpty(openUdid)) {
            try {
                openUdid = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                openUdid = null;
            }
            if (StringUtils.isEmpty(openUdid)) {
                openUdid = UUID.randomUUID().toString().replace("-", "");
            }
        }
        clientUdid = sp.getString("clientudid", null);
        if (StringUtils.isEmpty(clientUdid)) {
            clientUdid = UUID.randomUUID().toString();
        }
        deviceId = sp.getString("device_id", "");
        installId = sp.getString("install_id", "");
        // Stores the ids right away so that generated ones stay the same on later starts.
        saveConfig();
    }

    /**
     * Fills the device part of the header.
     */
    protected boolean initParams(JSONObject params, Context context) {
        try {
            synchronized (header) {
                String packageName = context.getPackageName();
                params.put("package", packageName);
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                    params.put("app_version", info.versionName);
                    params.put("version_code", info.versionCode);
                    if (info.applicationInfo != null) {
                        params.put("display_name", String.valueOf(info.applicationInfo.loadLabel(context.getPackageManager())));
                    }
                } catch (Exception e) {
                    // A failed package lookup only drops the app fields; the rest of the device
                    // data is still filled in.
                    Logger.w(TAG, "package info exception: " + e);
                }
                params.put("os", "Android");
                params.put("os_version", Build.VERSION.RELEASE);
                params.put("os_api", Build.VERSION.SDK_INT);
                params.put("device_model", Build.MODEL);
                params.put("brand", Build.BRAND);
                params.put("language", Locale.getDefault().getLanguage());
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Written as height*width, for example "1920*1080" on a portrait screen.
                params.put("resolution", dm.heightPixels + "*" + dm.widthPixels);
                params.put("display_density", dm.densityDpi);
                // Whole hours from the raw offset, by integer division and without daylight
                // saving. For example, UTC+5:30 gives 19800000 / 3600000 = 5.
                params.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
                params.put("access", NetworkUtils.getNetworkAccessType(context));
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    params.put("carrier", tm.getNetworkOperatorName());
                }
                params.put("openudid", openUdid);
                params.put("clientudid", clientUdid);
                params.put("build_serial", Build.UNKNOWN);
                // aid is added only if the static appId was set before this call.
                if (appId != null) {
                    params.put("aid", appId);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "initParams exception: " + e);
            return false;
        }
    }

    /**
     * Puts the stored ids into the header and takes back the events a crash left unsent.
     */
    protected void initialize() {
        // The stats manager comes from the subclass through the abstract factory.
        statsManager = createStatsManager(appContext);
        try {
            synchronized (header) {
                // Empty ids are left out of the header, which is the state on a first start before
                // registration.
                if (!StringUtils.isEmpty(deviceId)) {
                    header.put("device_id", deviceId);
                }
                if (!StringUtils.isEmpty(installId)) {
                    header.put("install_id", installId);
                }
            }
        } catch (Exception e) {
        }
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = sp.getString(KEY_PENDING_EVENTS, null);
        if (saved != null) {
            // The key is removed before parsing, so a saved array that cannot be parsed is dropped
            // instead of failing again at every start.
            sp.edit().remove(KEY_PENDING_EVENTS).apply();
            try {
                JSONArray array = new JSONArray(saved);
                synchronized (pendingEntries) {
                    // Entries are appended in saved order. If one fails to parse, those already
                    // added are kept and the rest are skipped.
                    for (int i = 0; i < array.length(); i++) {
                        pendingEntries.add(LogModels.LogEntry.fromJson(array.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                Logger.w(TAG, "restore events exception: " + e);
            }
        }
    }

    protected abstract BaseAppLogStats createStatsManager(Context context);

    protected abstract BaseAppLogSender createEventSender(JSONObject header);

    protected abstract String[] getReportKeys();

    protected abstract String getRegisterUrl();

    /**
     * Called on the reaper thread when a session starts (config holds session_id) and after a
     * successful device register (config is the server's answer).
     */
    protected void onSessionUpdated(JSONObject config, boolean appBackground) {
        if (Logger.debug()) {
            Logger.d(TAG, "session updated: " + config + " background=" + appBackground);
        }
    }

    protected void saveConfig() {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("openudid", openUdid);
        editor.putString("clientudid", clientUdid);
        // A null id is stored as "", which loadIds reads back as empty, so the reaper registers
        // again.
        editor.putString("device_id", deviceId != null ? deviceId : "");
        editor.putString("install_id", installId != null ? installId : "");
        editor.apply();
    }

    /**
     * Asks the reaper to register the device; without force a device that has an id is left as it is.
     */
    protected void requestRegister(boolean force) {
        Action action = new Action(ActionType.REGISTER);
        // Stored as a boxed Boolean; handleAction tests it with Boolean.TRUE.equals, so any other
        // value counts as false.
        action.data = force;
        enqueueAction(action);
    }

    protected void enqueueAction(Action action) {
        // offer never blocks. A null action is ignored, and when the queue is full the action is
        // lost with a warning.
        if (action != null && !actions.offer(action)) {
            Logger.w(TAG, "action queue full, dropped " + action.type);
        }
    }

    protected void onEvent(String category, String tag, String label, long value, long ext, boolean isAd, JSONObject extra) {
        LogModels.LogEntry entry = new LogModels.LogEntry();
        entry.category = category;
        entry.tag = tag;
        entry.label = label;
        entry.value = value;
        entry.extValue = ext;
        entry.isAd = isAd;
        entry.timestamp = System.currentTimeMillis();
        // extra is turned into text now, so changes the caller makes to it afterwards do not alter
        // the event.
        entry.extJson = extra != null ? extra.toString() : null;
        Action action = new Action(ActionType.EVENT);
        action.data = entry;
        enqueueAction(action);
    }

    protected void onActivityResumed(Activity activity) {
        Action action = new Action(ActionType.PAGE_START);
        // Carries the class name; handleAction uses only the action's time.
        action.data = activity.getClass().getName();
        enqueueAction(action);
    }

    protected void onActivityPaused(Activity activity) {
        Action action = new Action(ActionType.PAGE_END);
        action.data = activity.getClass().getName();
        enqueueAction(action);
    }

    /**
     * Posts a JSON body (gzipped by the client's interceptor) and returns the answer's text.
     */
    static String postJson(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(NetworkUtils.JSON, json);
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = ApiClient.getInstance().getClient().newCall(request).execute();
        // The HTTP status is not checked. A body that is not JSON makes registerDevice's parse
        // throw, which counts as a failed attempt.
        return response.body().string();
    }

    private void startSender() {
        // compareAndSet lets only the first caller, from run or from doRegister, start the sender.
        if (senderActive.compareAndSet(false, true)) {
            createEventSender(header).start();
        }
    }

    private void notifyConfigUpdate() {
        for (Object listener : listeners) {
            if (listener instanceof ConfigUpdateListener) {
                // Listeners are isolated from each other: one that throws is logged and the rest
                // are still called.
                try {
                    ((ConfigUpdateListener) listener).onConfigUpdate();
                } catch (Throwable e) {
                    Logger.w(TAG, "onConfigUpdate exception: " + e);
                }
            }
        }
    }

    /**
     * Sends the header to the register url; true when the answer carries a device id.
     */
    private boolean registerDevice() {
        try {
            JSONObject copy;
            synchronized (header) {
                // ut and open_id are written into the shared header under its lock. The header is
                // then copied as text, so the network call runs without holding the lock.
                header.put("ut", clientType.get());
                if (openId != null) {
                    header.put("open_id", openId);
                }
                copy = new JSONObject(header.toString());
            }
            JSONObject body = new JSONObject();
            body.put("magic_tag", "ss_app_log");
            body.put("header", copy);
            body.put("_gen_time", System.currentTimeMillis());
            String result = postJson(getRegisterUrl(), body.toString());
            JSONObject json = new JSONObject(result);
            JSONObject data = json.optJSONObject("data");
            // Accepts the ids either under "data" or at the top level of the answer.
            if (data == null) {
                data = json;
            }
            String did = data.optString("device_id", "");
            String iid = data.optString("install_id", "");
            // An empty or "0" device id counts as a failure. The install id is replaced only by a
            // value that is not empty and not "0", so otherwise the old one is kept.
            if (StringUtils.isEmpty(did) || "0".equals(did)) {
                Logger.w(TAG, "register answer without device_id");
                return false;
            }
            deviceId = did;
            if (!StringUtils.isEmpty(iid) && !"0".equals(iid)) {
                installId = iid;
            }
            synchronized (header) {
                header.put("device_id", deviceId);
                header.put("install_id", installId);
            }
            // The new ids are stored before the subclass hook runs.
            saveConfig();
            onSessionUpdated(data, appBackground);
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "register exception: " + e);
            return false;
        }
    }

    /**
     * Worker thread of the action queue. It registers the device when there is no id yet (retrying
     * with a growing delay), then starts the sender.
     */
    protected class BaseActionReaper extends Thread {
        /**
         * nextRegisterAt is 0 when no registration is pending, and otherwise the wall-clock time
         * of the next attempt. A retryDelay of 0 makes the next failure start at
         * REGISTER_RETRY_MIN.
         */
        private long nextRegisterAt;
        private long retryDelay;

        public BaseActionReaper() {
            super("AppLogReaper");
            setDaemon(true);
        }

        @Override
        public void run() {
            // With a stored device id the sender starts at once and nothing is registered. Without
            // one, the first attempt is due now, and the sender waits until registration succeeds.
            if (StringUtils.isEmpty(deviceId)) {
                nextRegisterAt = System.currentTimeMillis();
            } else {
                startSender();
            }
            try {
                while (!disabled) {
                    Action action;
                    // While an attempt is pending, the loop polls with a timeout so it wakes on
                    // time even with an empty queue. Otherwise it blocks in take until an action
                    // arrives.
                    if (nextRegisterAt > 0) {
                        long wait = nextRegisterAt - System.currentTimeMillis();
                        action = wait > 0 ? actions.poll(wait, TimeUnit.MILLISECONDS) : actions.poll();
                    } else {
                        action = actions.take();
                    }
                    if (action != null) {
                        handleAction(action);
                    }
                    // This check also runs after every action, so a busy queue cannot push an
                    // attempt past its due time.
                    if (nextRegisterAt > 0 && System.currentTimeMillis() >= nextRegisterAt) {
                        doRegister();
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread. disabled is only checked between actions, so
                // setting it while take blocks takes effect after the next action.
                Logger.w(TAG, "action reaper interrupted");
            }
        }

        private void doRegister() {
            boolean ok = registerDevice();
            if (ok) {
                nextRegisterAt = 0;
                retryDelay = 0;
                startSender();
            } else {
                // Doubles from 5 s up to the cap. The sixth failure in a row gives 160 s, and from
                // the eighth on the delay is 600 s.
                retryDelay = retryDelay == 0 ? REGISTER_RETRY_MIN : Math.min(retryDelay * 2, REGISTER_RETRY_MAX);
                nextRegisterAt = System.currentTimeMillis() + retryDelay;
            }
            // Listeners are told after every attempt, whether it succeeded or failed.
            notifyConfigUpdate();
        }

        private void handleAction(Action action) {
            switch (action.type) {
                case UA_UPDATE:
                    if (action.data instanceof String) {
                        userAgent = (String) action.data;
                        try {
                            synchronized (header) {
                                header.put("user_agent", userAgent);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case EVENT:
                    if (action.data instanceof LogModels.LogEntry) {
                        LogModels.LogEntry entry = (LogModels.LogEntry) action.data;
                        // The session id is stamped when the reaper handles the event, so it is
                        // null for events handled before the first PAGE_START.
                        entry.sessionId = sessionId;
                        synchronized (pendingEntries) {
                            pendingEntries.add(entry);
                            // The 2001st entry pushes out the oldest one, and notifyAll wakes any
                            // thread waiting on the list.
                            while (pendingEntries.size() > MAX_PENDING_ENTRIES) {
                                pendingEntries.removeFirst();
                            }
                            pendingEntries.notifyAll();
                        }
                    }
                    break;
                case PAGE_START:
                    appBackground = false;
                    // A new session starts on the first resume, or when a resume comes more than
                    // 30 s after the last pause. A pause at 100000 and a resume at 131000 give
                    // 31000, so a new id is made; a resume at 130000 gives exactly 30000 and keeps
                    // the session.
                    if (sessionId == null || (lastPauseTime > 0 && action.time - lastPauseTime > SESSION_INTERVAL)) {
                        sessionId = UUID.randomUUID().toString();
                        JSONObject session = new JSONObject();
                        try {
                            session.put("session_id", sessionId);
                            session.put("datetime", action.time);
                        } catch (Exception e) {
                        }
                        onSessionUpdated(session, false);
                    }
                    break;
                case PAGE_END:
                    appBackground = true;
                    lastPauseTime = action.time;
                    break;
                case REGISTER:
                    boolean force = Boolean.TRUE.equals(action.data);
                    // Resets the backoff and makes an attempt due at once. Without force, a known
                    // device id makes this a no-op.
                    if (force || StringUtils.isEmpty(deviceId)) {
                        retryDelay = 0;
                        nextRegisterAt = System.currentTimeMillis();
                    }
                    break;
            }
        }
    }

    /**
     * Keeps the unsent events for the next start, then hands the exception on.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            JSONArray array = new JSONArray();
            // The entries are copied under the list's lock so the reaper cannot change the list
            // during the copy.
            synchronized (pendingEntries) {
                Iterator<LogModels.LogEntry> it = pendingEntries.iterator();
                while (it.hasNext()) {
                    array.put(it.next().toJson());
                }
            }
            if (array.length() > 0) {
                // commit writes synchronously, so the events are stored before the process goes
                // down; apply might not finish in time.
                appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString(KEY_PENDING_EVENTS, array.toString()).commit();
            }
        } catch (Throwable e) {
            Log.w(TAG, "flush events exception: " + e);
        }
        // Hands the crash on to the previous handler so the default crash behaviour still happens;
        // without one, the crash is only logged.
        if (previousExceptionHandler != null) {
            previousExceptionHandler.uncaughtException(thread, ex);
        } else {
            Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        }
    }
}
