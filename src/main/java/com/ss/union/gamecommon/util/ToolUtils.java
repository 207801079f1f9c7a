package com.ss.union.gamecommon.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * Package, process and intent checks against the PackageManager.
 */
public class ToolUtils {

    private ToolUtils() {
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when some installed activity can handle the intent.
     */
    public static boolean isInstalledApp(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    /**
     * The push/message process is named "&lt;package&gt;:push" or "&lt;package&gt;:message"; the
     * main process is not one of them.
     */
    public static boolean isMessageProcess(Context context) {
        String processName = getCurProcessName(context);
        // Gives false when the current process name cannot be found.
        return processName != null && (processName.endsWith(":push") || processName.endsWith(":message"));
    }

    private static String getCurProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        // Matches on this process's pid; the result is null when the running list does not contain
        // it.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info != null && info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static boolean isClass(String className) {
        if (StringUtils.isEmpty(className)) {
            return false;
        }
        try {
            // Class.forName also runs static initializers. Errors from them or from linking are
            // caught and mean false.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The launcher intent of the package, started as a new task; null when it has none.
     */
    public static Intent getLaunchIntentForPackage(Context context, String packageName) {
        if (context == null || StringUtils.isEmpty(packageName)) {
            return null;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Finds the first installed package of the set that provides the given service class:
     * (true, package) if found, else (false, null).
     */
    public static Pair<Boolean, String> isWxSupport(Context context, Set<String> packages, String serviceClass) {
        if (context != null && packages != null && !StringUtils.isEmpty(serviceClass)) {
            PackageManager pm = context.getPackageManager();
            // The set is walked in its own iteration order, so when several packages match, which
            // one is returned depends on the set type.
            for (String pkg : packages) {
                if (!isInstalledApp(context, pkg)) {
                    continue;
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(pkg, serviceClass));
                List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    return new Pair<>(true, pkg);
                }
            }
        }
        return new Pair<>(false, null);
    }

    /**
     * Opens the dialer with the number filled in; the user still has to place the call.
     */
    public static void startPhoneScreen(Context context, String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        // NEW_TASK lets a non-Activity context start the dialer. ACTION_DIAL needs no call
        // permission. context must not be null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
