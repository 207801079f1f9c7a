package com.ss.union.gamecommon.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its receiver weakly, so a pending message does not keep a finished screen
 * alive; messages for a collected receiver are dropped.
 */
public class WeakHandler extends Handler {

    public interface IHandler {
        void handleMsg(Message msg);
    }

    /**
     * Only the receiver is weak; queued messages still hold this handler itself.
     */
    private final WeakReference<IHandler> mRef;

    public WeakHandler(IHandler handler) {
        super();
        mRef = new WeakReference<>(handler);
    }

    public WeakHandler(Looper looper, IHandler handler) {
        super(looper);
        mRef = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        IHandler handler = mRef.get();
        // Once the receiver has been collected, the message is dropped without any notice.
        if (handler != null && msg != null) {
            handler.handleMsg(msg);
        }
    }
}
