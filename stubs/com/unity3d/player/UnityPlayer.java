/*
 * Stand-in for the Unity engine's player view (the game engine is not part of this project).
 * Keeps the activity it was created with in currentActivity (never cleared, as late SDK callbacks
 * use it), and records every UnitySendMessage: it prints
 * "UnitySendMessage <object> <method> <message>" to System.out and keeps it for getSentMessages().
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private static final List<String[]> SENT = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Message from Java to a game object's script method; never throws. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (SENT) {
            SENT.add(new String[] {gameObject, method, message});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    /** Copy of the messages sent so far, in order; each is {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (SENT) {
            List<String[]> copy = new ArrayList<>();
            for (String[] sent : SENT) {
                copy.add(sent.clone());
            }
            return copy;
        }
    }

    /** Forgets the messages sent so far. */
    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }
}
