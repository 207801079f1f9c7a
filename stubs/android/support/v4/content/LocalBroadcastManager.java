/*
 * Replacement for the Android support library's android.support.v4.content.LocalBroadcastManager
 * (only the members this project calls): one instance per process on the application context;
 * broadcasts are delivered posted to the main looper, to receivers still registered by then.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final List<Registration> mRegistrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    /** Unregistering a receiver that is not registered does nothing. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            for (int i = mRegistrations.size() - 1; i >= 0; i--) {
                if (mRegistrations.get(i).receiver == receiver) {
                    mRegistrations.get(i).dead = true;
                    mRegistrations.remove(i);
                }
            }
        }
    }

    /** Returns whether any registered receiver matched the intent. */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matched = new ArrayList<>();
        synchronized (mRegistrations) {
            for (Registration registration : mRegistrations) {
                int match = registration.filter.match(intent.getAction(),
                        intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(),
                        "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matched) {
                    if (!registration.dead) {
                        // Each receiver gets its own copy of the intent, made at delivery; the
                        // library hands every receiver the same Intent object.
                        registration.receiver.onReceive(mAppContext, new Intent(intent));
                    }
                }
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
