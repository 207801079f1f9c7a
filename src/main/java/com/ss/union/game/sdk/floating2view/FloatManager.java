/*
 * Process-wide singleton that shows and hides the floating icon by binding FloatService. attach
 * stores the activity, then binds through the application context. When the connection comes up,
 * the returned binder builds the float over that stored activity. detach unbinds and clears the
 * connection and activity, so each attach starts a fresh binding.
 */
package com.ss.union.game.sdk.floating2view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class FloatManager {
    private static FloatManager instance;
    private Intent serviceIntent;
    private ServiceConnection connection;
    private FloatService.FloatBinder binder;
    private boolean bound = false;
    private Activity activity;

    public static synchronized FloatManager getInstance() {
        if (instance == null) {
            instance = new FloatManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        // A connection already bound gets no second onServiceConnected, so it is released first
        // and the float is shown again over this activity.
        detach();
        // This must be set before bindService, because onServiceConnected reads this field and not
        // the method parameter.
        this.activity = activity;
        // The service intent is built once and reused; later activities only change which activity
        // the float is shown over.
        if (serviceIntent == null) {
            serviceIntent = new Intent(activity, FloatService.class);
        }
        // detach always nulls the connection, so in practice every attach creates a new one here.
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    binder = (FloatService.FloatBinder) service;
                    binder.showFloat(FloatManager.this.activity);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (binder != null) {
                        binder.hideFloat();
                    }
                }
            };
        }
        // Binding through the application context ties the binding to the application context
        // rather than to this activity. BIND_AUTO_CREATE starts the service if it is not already
        // running.
        activity.getApplicationContext().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void detach() {
        // A non-null connection means attach already stored an activity, so dereferencing it here
        // is sound; when nothing is bound this does nothing.
        if (connection != null) {
            activity.getApplicationContext().unbindService(connection);
            connection = null;
            bound = false;
            activity = null;
        }
    }
}
