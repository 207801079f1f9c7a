package host;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/**
 * The start (README "Start"): runs one flavour under Robolectric with the server stand-in and
 * drives it from standard input, one line per step: an engine call (a public method of the
 * flavour's CustomUnityPlayerActivity and its arguments, e.g. "SDK_doPayment 6 p1 Gold o1 ext"),
 * "tap TEXT", "type VIEW-ID-NAME TEXT", "back" or "wait MS". After each step it prints the visible
 * texts of the screen on top and the page of each web view on it as "page URL" (and the SMS code the
 * stand-in sent to a typed phone number, and the captcha it issued); UnityPlayer prints each
 * UnitySendMessage as it is sent. Each argument after the flavour, and each step line
 * "standin NAME WORDS...", calls a public static switch of ServerStandIn (the arguments before the
 * program starts).
 */
public class Start {

    public static void main(String[] args) {
        // Anything but "bd" or "jrtt" as the first argument is a usage error with exit code 2.
        Class<?> flavour = args.length > 0 && args[0].equals("bd") ? Bd.class
                : args.length > 0 && args[0].equals("jrtt") ? Jrtt.class : null;
        if (flavour == null) {
            System.err.println("usage: ./run jrtt|bd");
            System.exit(2);
        }
        // The test classes run in Robolectric's own class loader: the switches reach them as a property.
        System.setProperty(SWITCHES, String.join("\n", Arrays.copyOfRange(args, 1, args.length)));
        Result result = JUnitCore.runClasses(flavour);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Jrtt {
        @Test
        public void run() throws Exception {
            session(com.pelviria.bridetra.jrtt.CustomUnityPlayerActivity.class);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = com.quarazo.bd.BridetraApplication.class)
    public static class Bd {
        @Test
        public void run() throws Exception {
            session(com.quarazo.bd.CustomUnityPlayerActivity.class);
        }
    }

    private static final String SWITCHES = "host.start.switches";

    static void session(Class<? extends Activity> activityClass) throws Exception {
        ServerStandIn.start();
        // An unset property gives one empty line, which is skipped. The switches run before
        // Host.start, so they apply from the program's start.
        for (String line : System.getProperty(SWITCHES, "").split("\n")) {
            if (!line.trim().isEmpty()) {
                step(() -> call(null, ServerStandIn.class, line.trim().split("\\s+")));
            }
        }
        Host host = Host.start(activityClass);
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Set<String> typed = new LinkedHashSet<>();
        // Holds the "number code" pairs already printed. A code is printed once, but a new code
        // for the same number is printed too.
        Set<String> codes = new LinkedHashSet<>();
        String captcha = null;
        String read;
        while ((read = in.readLine()) != null) {
            String line = read.trim();
            if (line.isEmpty()) {
                continue;
            }
            // At most three words, so the TEXT of "type ID TEXT" keeps its inner spaces; all holds
            // every word, for calls.
            String[] words = line.split("\\s+", 3);
            String[] all = line.split("\\s+");
            step(() -> {
                if (words[0].equals("tap")) {
                    host.tap(line.substring(4).trim());
                } else if (words[0].equals("type") && words.length == 3) {
                    host.type(words[1], words[2]);
                    typed.add(words[2]);
                } else if (words[0].equals("back")) {
                    host.back();
                } else if (words[0].equals("wait") && words.length == 2) {
                    host.waitFor(Long.parseLong(words[1]));
                } else if (words[0].equals("standin") && words.length > 1) {
                    call(null, ServerStandIn.class, Arrays.copyOfRange(all, 1, all.length));
                } else {
                    call(host.main(), host.main().getClass(), all);
                }
            });
            // Settle first, so the end check and the printout see the screen after the step's
            // work.
            host.settle();
            if (host.top() == null) {
                System.out.println("the program has ended");
                return;
            }
            for (String text : typed) {
                String code = ServerStandIn.smsCode(text);
                if (code != null && codes.add(text + " " + code)) {
                    System.out.println("SMS to " + text + ": " + code);
                }
            }
            // Printed only when it differs from the last captcha printed.
            if (ServerStandIn.captcha() != null && !ServerStandIn.captcha().equals(captcha)) {
                captcha = ServerStandIn.captcha();
                System.out.println("captcha: " + captcha);
            }
            print(host);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs one step; a failure prints an error line and the session goes on. */
    private static void step(Step step) {
        try {
            step.run();
        } catch (Throwable e) {
            // A reflective call wraps whatever the method threw, so print that instead.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println("error: " + cause);
        }
    }

    /**
     * Calls the public method of that name and arity of the target (null: a static one of the class),
     * converting the words to its parameter types.
     */
    private static void call(Object target, Class<?> type, String[] words) throws Exception {
        for (Method method : type.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The first public method whose name and arity match is called. Among overloads of
            // equal arity, getMethods order decides.
            if (!method.getName().equals(words[0]) || types.length != words.length - 1
                    || target == null && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words[i + 1];
                Class<?> t = types[i];
                // A word that is not a number throws NumberFormatException, which step reports.
                // Booleans are true only for "true" in any case, and other types get the word
                // itself.
                args[i] = t == int.class || t == Integer.class ? Integer.valueOf(word)
                        : t == long.class || t == Long.class ? Long.valueOf(word)
                        : t == float.class || t == Float.class ? Float.valueOf(word)
                        : t == double.class || t == Double.class ? Double.valueOf(word)
                        : t == boolean.class || t == Boolean.class ? Boolean.valueOf(word) : word;
            }
            Object result = method.invoke(target, args);
            if (method.getReturnType() != void.class) {
                System.out.println("=> " + result);
            }
            return;
        }
        throw new NoSuchMethodException(words[0] + " with " + (words.length - 1) + " arguments");
    }

    private static int toasts;

    private static void print(Host host) {
        // Only the latest toast is printed, even if several were shown since the last print.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<String> shown = new ArrayList<>(host.texts());
        for (String page : host.pages()) {
            shown.add("page " + page);
        }
        // For two texts and one web view this prints "screen NAME: A | B | page URL".
        System.out.println("screen " + (host.top() == null ? "(none)" : host.top().getClass().getSimpleName())
                + ": " + String.join(" | ", shown));
        System.out.flush();
    }
}
