/*
 * Replacement for the Android support library's android.support.v4.view.ViewCompat (only the
 * members this project calls), delegating to the platform View.
 */
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

public class ViewCompat {
    protected ViewCompat() {
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
