/*
 * Bound service that owns one FloatView at a time. Its binder lets FloatManager create the view
 * over a given activity or remove it. onDestroy removes any remaining view, so the icon disappears
 * when the last client unbinds and the service is torn down.
 */
package com.ss.union.game.sdk.floating2view;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;

public class FloatService extends Service {

    private FloatBinder binder = new FloatBinder();
    private FloatView floatView;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Inner (non-static) binder, so its calls read and write the enclosing service's floatView
     * field.
     */
    class FloatBinder extends Binder {
        void showFloat(Activity activity) {
            floatView = new FloatView(activity);
        }

        /**
         * Removes the view and nulls the field, so a repeated call, or onDestroy afterwards, does
         * nothing.
         */
        void hideFloat() {
            if (floatView != null) {
                floatView.remove();
                floatView = null;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (floatView != null) {
            floatView.remove();
            floatView = null;
        }
    }
}
