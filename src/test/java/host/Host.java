package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ServerStandIn;

/**
 * The host's part that Robolectric leaves to a test: starts a flavour's activity next to the server
 * stand-in, launches the activities the code starts (returning their results to the caller when they
 * finish), binds the manifest's services, and reads and touches the screen on top.
 */
public final class Host {
    /**
     * settle() gives up after 20 s without failing.
     */
    private static final long TIMEOUT_MS = 20000;
    /**
     * 150 ms with nothing happening and no busy thread counts as settled.
     */
    private static final long QUIET_MS = 150;

    /**
     * One activity on the host's back stack, with the request that started it.
     */
    private static final class Rec {
        ActivityController<? extends Activity> controller;
        Activity caller;
        ShadowActivity.IntentForResult request;
        /**
         * The host tracks pausing itself, so pause() and resume() are never called twice in a row
         * on one controller.
         */
        boolean paused;
        /** Who (activity or fragment) asked for the result, and its request code. */
        String who;
        int requestCode;
    }

    /**
     * Bottom first; the last entry is the top activity.
     */
    private final List<Rec> stack = new ArrayList<>();
    private Activity main;

    /** How the user answers permission requests. */
    public boolean grantPermissions = true;

    private Host() {
    }

    /**
     * Starts the stand-in, presents external storage as mounted (as a phone does), binds the services
     * and starts the activity; returns after settle().
     */
    public static Host start(Class<? extends Activity> activityClass) {
        ServerStandIn.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host();
        // Bound before the activity is built, so a bind made in its onCreate already finds its
        // service.
        host.bindServices();
        Rec rec = new Rec();
        rec.controller = Robolectric.buildActivity(activityClass).setup();
        host.stack.add(rec);
        host.main = rec.controller.get();
        host.settle();
        return host;
    }

    @SuppressWarnings("unchecked")
    private void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo[] services = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            // A manifest with no services gives a null array; it is treated as empty.
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                Intent intent = new Intent().setClassName(app, info.name);
                // Each service is created once, and the binder its onBind returns answers every
                // later bind to that component.
                Service service = Robolectric.buildService((Class<Service>) Class.forName(info.name), intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), service.onBind(intent));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity the flavour started with. */
    public Activity main() {
        return main;
    }

    /** The topmost live activity. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper, launches started activities and closes finished ones until nothing has
     * happened for a short while and no other thread is inside app code (a network call), or the
     * timeout passes. Delayed main-looper tasks do not run: advance the clock with waitFor(ms).
     */
    public void settle() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // Work that was pending before idling counts as activity.
            boolean acted = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Non-short-circuit | so both launchStarted and closeFinished run every round.
            acted |= launchStarted() | closeFinished();
            long now = System.currentTimeMillis();
            if (acted || busy()) {
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets ms of main-looper time pass (delayed tasks run), then settles. */
    public void waitFor(long ms) {
        // Advances the main looper's clock, so delayed tasks due within ms run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /**
     * Framework, library, test-runner and host packages. A thread counts as busy as soon as one of
     * its frames is outside these.
     */
    private static final Pattern IDLE_CODE = Pattern.compile(
            "(java|javax|jdk|sun|com\\.sun|android|com\\.android|libcore|dalvik|org\\.robolectric|org\\.junit|junit|org\\.apache\\.maven|host)\\..*");

    /** Whether another thread is running (or blocked) inside app code, e.g. waiting on a network answer. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            // Skips this thread and any thread that is waiting or sleeping; only running or
            // lock-blocked threads count.
            if (e.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                if (!IDLE_CODE.matcher(frame.getClassName()).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean launchStarted() {
        boolean acted = false;
        ShadowActivity.IntentForResult started;
        // Drains every start recorded on the current top; the top changes as each new activity is
        // pushed.
        while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            acted = true;
            Intent intent = started.intent;
            // Permission requests launch nothing; the user's answer is given directly.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answerPermissions(started);
                continue;
            }
            ResolveInfo resolved = top().getPackageManager().resolveActivity(intent, 0);
            // An intent nothing resolves is printed and dropped, and the test goes on.
            if (resolved == null) {
                System.out.println("Host: no activity for " + intent);
                continue;
            }
            ActivityInfo info = resolved.activityInfo;
            Rec running = find(info.name);
            Rec top = stack.get(stack.size() - 1);
            // Reuse rules: singleTask and singleInstance reuse the activity anywhere on the stack;
            // singleTop or FLAG_ACTIVITY_SINGLE_TOP reuse it only when it is on top. The
            // activities above it are finished and closed, and then it gets onNewIntent.
            if (running != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || (running == top && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)))) {
                while (stack.get(stack.size() - 1) != running) {
                    stack.get(stack.size() - 1).controller.get().finish();
                    close(stack.get(stack.size() - 1));
                }
                running.controller.newIntent(intent);
                resumeTop();
                continue;
            }
            Rec rec = new Rec();
            rec.caller = top.controller.get();
            rec.request = started;
            // A plain startActivity has a negative request code and gets no result back.
            if (started.requestCode >= 0) {
                // Robolectric keys this record by intent filter, so a later start of an equal intent (an
                // entry activity reopening this one) would replace it: keep it now.
                Object target = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()),
                        "getTargetAndRequestCodeForIntent", ClassParameter.from(Intent.class, intent));
                rec.who = ReflectionHelpers.getField(target, "target");
                rec.requestCode = ReflectionHelpers.<Integer>getField(target, "requestCode");
            }
            // The caller is paused before the new activity is created, as on a device.
            if (!top.paused) {
                top.controller.pause();
                top.paused = true;
            }
            try {
                rec.controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            stack.add(rec);
            rec.controller.setup();
        }
        return acted;
    }

    /** The user's answer to a permission request: all granted, or all refused when grantPermissions is false. */
    private void answerPermissions(ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Filled with zeros, which is PERMISSION_GRANTED, so only a refusal needs filling.
        int[] results = new int[names.length];
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Always RESULT_OK; the answer for each permission is carried in the results array.
        shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private Rec find(String className) {
        for (Rec rec : stack) {
            // Matches by class name, and the lowest instance on the stack wins.
            if (rec.controller.get().getClass().getName().equals(className)) {
                return rec;
            }
        }
        return null;
    }

    private boolean closeFinished() {
        // Closes only the topmost finishing activity per call; settle() keeps calling until none
        // is left.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                close(stack.get(i));
                return true;
            }
        }
        return false;
    }

    /** Pauses the finished activity, gives its result to its caller, resumes the new top, destroys it. */
    private void close(Rec rec) {
        Activity activity = rec.controller.get();
        stack.remove(rec);
        // Order as on a device: the finished activity pauses, its caller gets the result and
        // resumes, and only then does the finished one stop and get destroyed.
        if (!rec.paused) {
            rec.controller.pause();
        }
        // No result goes to a plain start or to a caller already destroyed.
        if (rec.request != null && rec.request.requestCode >= 0 && !rec.caller.isDestroyed()) {
            shadowOf(rec.caller).internalCallDispatchActivityResult(rec.who, rec.requestCode,
                    shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        resumeTop();
        rec.controller.stop().destroy();
    }

    private void resumeTop() {
        Rec top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.paused) {
            top.controller.resume();
            top.paused = false;
        }
    }

    /**
     * Root views of the screen on top, topmost first: the top activity's windows above and including
     * its topmost focusable one (the activity itself, a Dialog or a focusable PopupWindow), so
     * non-focusable overlays (the float icon, toast popups) come with it.
     */
    public List<View> windows() {
        List<View> result = new ArrayList<>();
        // A copy of the list in the order windows were added, so a later entry lies above an
        // earlier one; it is walked from the end.
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int r = stack.size() - 1; r >= 0; r--) {
            Activity owner = stack.get(r).controller.get();
            for (int i = all.size() - 1; i >= 0; i--) {
                View root = all.get(i);
                // A window belongs to an activity if it is that activity's decor or its context
                // unwraps to that activity.
                if (!root.isShown() || (root != owner.getWindow().getDecorView() && activityOf(root.getContext()) != owner)) {
                    continue;
                }
                result.add(root);
                // The walk stops at the first focusable window; a root without WindowManager
                // params counts as focusable.
                if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                        || (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    return result;
                }
            }
        }
        return result;
    }

    private static Activity activityOf(Context context) {
        // Unwraps ContextWrappers down to an activity; the application context gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The visible views of the top screen, window by window (topmost first), in tree order. */
    public List<View> views() {
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            collect(root, views);
        }
        return views;
    }

    /** Addresses the visible web views on the top screen last loaded, in the order of views(). */
    public List<String> pages() {
        List<String> pages = new ArrayList<>();
        for (View view : views()) {
            if (view instanceof WebView) {
                pages.add(shadowOf((WebView) view).getLastLoadedUrl());
            }
        }
        return pages;
    }

    /** Texts of the visible TextViews on the top screen, in the order of views(). */
    public List<String> texts() {
        return textsOf(views());
    }

    /** Texts of the visible TextViews in every window of the app (popups on the application context too). */
    public static List<String> shownTexts() {
        List<View> views = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            collect(root, views);
        }
        return textsOf(views);
    }

    private static List<String> textsOf(List<View> views) {
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            // Texts are trimmed, and blank ones are skipped.
            if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
                texts.add(((TextView) view).getText().toString().trim());
            }
        }
        return texts;
    }

    private static void collect(View view, List<View> out) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The visible view on the top screen whose id has this resource name, or null. */
    public View view(String idName) {
        for (View view : views()) {
            // Only positive ids can have a resource name; ids made in code throw NotFoundException
            // and are passed over.
            if (view.getId() > 0) {
                try {
                    if (idName.equals(view.getResources().getResourceEntryName(view.getId()))) {
                        return view;
                    }
                } catch (android.content.res.Resources.NotFoundException e) {
                    // an id made in code
                }
            }
        }
        return null;
    }

    /**
     * Touches (press and release) the visible view whose text or content description is this text,
     * else the first whose text contains it, else the one with this id name; the touch goes to its
     * nearest clickable ancestor-or-self (an AdapterView gets an item click). Settles.
     */
    public void tap(String text) {
        List<View> views = views();
        View hit = null;
        // The first pass looks for a trimmed exact match; the second looks for the text contained
        // in the untrimmed text.
        for (int pass = 0; pass < 2 && hit == null; pass++) {
            for (View view : views) {
                CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
                if (shown != null && (pass == 0 ? shown.toString().trim().equals(text) : shown.toString().contains(text))) {
                    hit = view;
                    break;
                }
            }
        }
        hit = hit == null ? view(text) : hit;
        if (hit == null) {
            throw new AssertionError("no view with text \"" + text + "\" on " + texts());
        }
        View target = hit;
        // Climbs to the nearest clickable view. A non-clickable child of an AdapterView gets an
        // item click at its position instead.
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            target = (View) target.getParent();
        }
        // With no clickable ancestor, the view that was found is touched itself.
        touch(target.isClickable() ? target : hit);
    }

    /** Presses and releases a finger on the middle of the view; settles. */
    public void touch(View view) {
        long time = android.os.SystemClock.uptimeMillis();
        // Coordinates are local to the view: its centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Down and up share one time, so the touch is a tap, never a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Sets the text of the view with this id name on the top screen; settles. */
    public void type(String idName, String text) {
        View view = view(idName);
        if (!(view instanceof TextView)) {
            throw new AssertionError("no text field \"" + idName + "\" on " + texts());
        }
        // Focus first, as a user would, so focus listeners run before the text changes.
        view.requestFocus();
        ((TextView) view).setText(text);
        settle();
    }

    /** Presses the back key on the top screen; settles. */
    public void back() {
        List<View> windows = windows();
        // The last of windows() is the topmost focusable window, the one a device would give the
        // key to.
        View root = windows.get(windows.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }
}
