/*
 * Runs background work in order of priority, then of submission. submit() accepts each task only
 * once and stamps it with a process-wide sequence number. The first submission of any task starts
 * the one shared ApiQueue, and every accepted task is added to it. compareTo delegates to
 * comparePriority, which ranks a higher Priority first and equal priorities by earliest
 * submission. Subclasses override run(), and isSuccess and optFlag read fields from JSON results.
 */
package com.ss.union.gamecommon;

import com.ss.union.gamecommon.util.ApiQueue;
import com.ss.union.gamecommon.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class PriorityTask implements Comparable, Runnable {

    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private static ApiQueue queue = new ApiQueue();
    private static AtomicBoolean queueStarted = new AtomicBoolean(false);
    /**
     * Shared by all tasks, and incremented before use, so the first submitted task gets order 1.
     */
    private static AtomicInteger orderCounter = new AtomicInteger();

    private final AtomicBoolean submitted = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    private final Priority priority;
    private final String name;

    /**
     * Stays 0 until submit(), so two unsubmitted tasks of equal priority compare as equal.
     */
    private int submitOrder;

    protected PriorityTask() {
        this(null, Priority.NORMAL);
    }

    protected PriorityTask(String name, Priority priority) {
        this.priority = priority;
        this.name = StringUtils.isEmpty(name) ? getClass().getSimpleName() : name;
    }

    protected static boolean isSuccess(JSONObject result) {
        return result != null && "success".equals(result.optString("message"));
    }

    /**
     * A missing key or JSON null gives defValue. An int of 1 or more gives true and 0 gives false.
     * Anything else, such as a negative number or the string "true" (optInt returns -1 for it),
     * falls back to optBoolean.
     */
    public static boolean optFlag(JSONObject result, String name, boolean defValue) {
        boolean flag = defValue;
        if (result != null && !result.isNull(name)) {
            int flagInt = result.optInt(name, -1);
            if (flagInt >= 1) {
                flag = true;
            } else if (flagInt == 0) {
                flag = false;
            } else {
                flag = result.optBoolean(name, defValue);
            }
        }
        return flag;
    }

    private Priority getPriority() {
        return priority;
    }

    /**
     * A HIGH task (ordinal 2) against a LOW one (ordinal 0) gives 0 - 2 = -2, so the HIGH task
     * sorts first. Two NORMAL tasks submitted 3rd and 5th give 3 - 5 = -2, so the earlier one
     * sorts first.
     */
    public int comparePriority(PriorityTask another) {
        Priority priority = getPriority();
        Priority anotherPriority = another.getPriority();
        // The constructor accepts a null priority, and it is ranked as NORMAL here.
        if (priority == null) {
            priority = Priority.NORMAL;
        }
        if (anotherPriority == null) {
            anotherPriority = Priority.NORMAL;
        }
        return priority == anotherPriority ? submitOrder - another.submitOrder : anotherPriority.ordinal() - priority.ordinal();
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public String getName() {
        return name;
    }

    public boolean isCancelable() {
        return false;
    }

    @Override
    public int compareTo(Object another) {
        return comparePriority((PriorityTask) another);
    }

    public boolean isExclusive() {
        return false;
    }

    @Override
    public void run() {
    }

    public final void submit() {
        // compareAndSet turns a second submit into a no-op, so a task is queued at most once and
        // keeps its first order number.
        if (submitted.compareAndSet(false, true)) {
            submitOrder = orderCounter.incrementAndGet();
            // Only the first submit of any task in the process starts the queue.
            if (queueStarted.compareAndSet(false, true)) {
                queue.start();
            }
            queue.add(this);
        }
    }

}
